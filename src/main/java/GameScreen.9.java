/**
 * Key handling for all menus and screens. The static byte `state` selects the screen, and
 * `backState` is the target for the back key in many of them.
 */
public final class GameScreen extends EffectQueue {
    static GameMain game;

    protected static final byte ITEMS_PER_PAGE = 11;

    static int pageCount;
    static int selectedIndex;
    static String[] menuItems;
    static boolean backAllowed;
    static boolean confirmed;
    static boolean active;
    static boolean gameStarted;
    public static byte scrollStep;
    static byte cooldown;
    public static boolean autoMode;
    static byte pageIndex;
    /**
     * Both start at -4, the first screen handled in handleKey.
     */
    static byte state = -4;
    static byte backState = -4;
    static int index = 0;
    static byte animTimer;
    public static boolean dirty;
    static byte[] bufferBytes;
    static byte borderWidth;
    static byte tier;
    boolean needsLevel;
    byte mapId;
    byte[][] itemRows;
    byte cellIndex;
    byte buyCount;
    byte actionIndex;
    byte actionCount;
    byte confirmIndex;
    byte charIndex;
    boolean actionDone;
    byte skillSlot;
    byte missCount;
    byte archiveSelected;
    boolean actionPending;
    byte actionId;
    String[] actionNames;
    byte optionIndex;
    byte equipSlot;
    byte listIndex;
    private byte recipeIndex;
    boolean scrollUp;
    boolean scrollDown;
    private byte listSize;
    int cursorX2;
    int cursorY2;
    int[] optionIds;
    boolean atLastItem;
    byte equipSlot2;
    byte equipLevel;
    Cursor helper = new Cursor();
    /**
     * The length of this array sets how many entries the main menu (31) wraps over.
     */
    byte[] menuOrder = {0, 1, 2, 3, 4, 5};
    int columns = 6;
    int count = 0;
    boolean menuOpen = false;
    boolean exitRequested = false;
    String[] menuTitles = {"神女天魔剑", "魔仙剑缘-桃花劫", "风流武状元苏乞儿", "口袋西游-伏魔录"};

    @Override
    public final void handleKey(int keyCode) {
        // Every key is dropped while animTimer or cooldown is above zero, in autoMode, or while
        // MapScene.counter is positive. The check runs before dirty and active are set, so a
        // swallowed key changes no state.
        if (GameScreen.animTimer > 0 || GameScreen.cooldown > 0 || GameScreen.autoMode || MapScene.counter > 0) {
            return;
        }

        // The confirm and soft keys mark the screen dirty in every state. Keypad digits arrive as
        // their character codes (48 = '0' ... 57 = '9'), as with MIDP's Canvas.KEY_NUM constants.
        switch (keyCode) {
            case -6:
            case 53:
            case -5: {
                dirty = true;
                break;
            }
        }

        // active stays true until resetKeys runs for the key release.
        active = true;
        switch (GameScreen.state) {
            case -5: {
                // Keys are ignored here until index reaches 5. After that, any key moves on to
                // state 2.
                if (GameScreen.index >= 5) {
                    setState((byte) 2);
                    break;
                }

                break;
            }

            case -4: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5:
                        this.helper.playMusic(0, -1);
                        setState((byte) (-5));
                        break;
                    case -7:
                        // -7 sets volume to 0 before starting music 0, so play starts muted. The
                        // confirm keys start it at the current volume.
                        this.helper.setVolume(0);
                        this.helper.playMusic(0, -1);
                        setState((byte) (-5));
                        break;
                }

                break;
            }

            // The intro states -3, -2 and -1 advance on any key and end back at -4.
            case -3: {
                setState((byte) (-2));
                break;
            }
            case -2: {
                setState((byte) (-1));
                // Image 261 is released when the screen leaves -2.
                SceneRenderer.clearImage(261);
                break;
            }
            case -1: {
                setState((byte) (-4));
                break;
            }

            case 3: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // index wraps over five entries, 0..4.
                        GameScreen.index = ((GameScreen.index == 0) ? 4 : (GameScreen.index - 1));
                        break;
                    }
                    case 56:
                    case -2: {
                        GameScreen.index = ((GameScreen.index == 4) ? 0 : (GameScreen.index + 1));
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 31);
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        switch (GameScreen.index) {
                            case 0: {
                                setState((byte) 7);
                                break;
                            }
                            case 1: {
                                this.archiveSelected = 0;
                                setState((byte) 11);
                                break;
                            }
                            case 2: {
                                setState((byte) 5);
                                this.count = 0;
                                break;
                            }
                            case 3: {
                                setState((byte) 4);
                                break;
                            }
                            case 4: {
                                setState((byte) 17);
                                break;
                            }
                        }

                        break;
                    }
                }

                break;
            }

            case 4: {
                switch (keyCode) {
                    case 52:
                    case -3: {
                        if (GameScreen.index == 0) {
                            // Volume moves in steps of 20 and is clamped only when it equals 0 or
                            // 100 exactly. The clamp relies on volume staying a multiple of 20 in
                            // 0..100, for example 40 -> 20 -> 0 -> 0.
                            Cursor.volume = (byte) ((Cursor.volume == 0) ? 0 : (Cursor.volume - 20));
                            this.helper.setVolume(Cursor.volume);
                        }
                        break;
                    }
                    case 54:
                    case -4: {
                        if (GameScreen.index == 0) {
                            Cursor.volume = (byte) ((Cursor.volume == 100) ? 100 : (Cursor.volume + 20));
                            this.helper.setVolume(Cursor.volume);
                        }
                        break;
                    }
                    case -7:
                    case -11: {
                        setState(backState);
                        break;
                    }
                }

                break;
            }

            case 18: {
                game.battle.handleKey(keyCode);
                break;
            }

            case 2: {
                switch (keyCode) {
                    case 52:
                    case -3: {
                        // index wraps over six entries, 0..5.
                        GameScreen.index = ((GameScreen.index == 0) ? 5 : (GameScreen.index - 1));
                        break;
                    }
                    case 54:
                    case -4: {
                        GameScreen.index = ((GameScreen.index == 5) ? 0 : (GameScreen.index + 1));
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        switch (GameScreen.index) {
                            case 0: {
                                this.archiveSelected = 0;
                                setState((byte) 41);
                                break;
                            }

                            case 1: {
                                // initNewGame runs before gameStarted and state 1 are set.
                                // needsReload is raised last so that the main loop reloads.
                                GameScreen.game.initNewGame();
                                gameStarted = true;
                                setState((byte) 1);
                                GameMain.needsReload = true;
                                break;
                            }

                            case 2: {
                                setState((byte) 4);
                                break;
                            }
                            case 3: {
                                setState((byte) 5);
                                this.count = 0;
                                break;
                            }

                            case 4: {
                                setState((byte) 6);
                                break;
                            }

                            case 5: {
                                setState((byte) 16);
                                break;
                            }

                            case 6: {
                                GameMIDlet.instance.openAdPage();
                                break;
                            }
                        }

                        break;
                    }
                }

                break;
            }

            case 5: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // These flags only request a scroll. resetKeys clears them on release, so
                        // scrolling lasts while the key is held.
                        this.scrollUp = true;
                        break;
                    }
                    case 56:
                    case -2: {
                        this.scrollDown = true;
                        break;
                    }
                    case 52:
                    case -3: {
                        // count selects the tab in the list screen. index goes back to 0 only when
                        // count actually changes. For example, count 2 -> 1 resets index, while
                        // left at count 0 leaves index as it was.
                        GameScreen.index = ((this.count == 0) ? GameScreen.index : 0);
                        this.count = ((this.count == 0) ? 0 : (this.count - 1));

                        break;

                    }
                    case 54:
                    case -4: {
                        // The right edge clamps at listSize - 1, and index resets only when count
                        // moves.
                        GameScreen.index = ((this.count == this.listSize - 1) ? GameScreen.index : 0);
                        this.count = ((this.count == this.listSize - 1) ? (this.listSize - 1) : (this.count + 1));

                        break;
                    }
                    case -7: {
                        setState(backState);
                        break;
                    }

                }

                break;
            }

            case 6: {
                switch (keyCode) {
                    case -4:
                    case 54: {
                        // index is clamped to 0..pageCount - 1 and does not wrap.
                        if (GameScreen.index < GameScreen.pageCount - 1) {
                            GameScreen.index++;
                            break;
                        }

                        break;
                    }
                    case -3:
                    case 52: {
                        if (GameScreen.index > 0) {
                            GameScreen.index--;
                            break;
                        }
                        break;
                    }

                    case -7: {
                        setState(backState);
                        break;
                    }

                }

                break;
            }

            case 7: {
                // The NPC trigger gets every key first. The shortcuts below run on top of it, and
                // only while controlEnabled.
                game.triggerNpc(keyCode);

                if (Config.controlEnabled) {
                    switch (keyCode) {
                        case -6: {
                            // mapId is written after setState(43) returns, so setState still sees
                            // the previous mapId. States 31, 65 and 7 all use this same pairing.
                            if (game.npcs[game.activeIndex].atHome) {
                                setState((byte) 43);
                                mapId = 31;
                                break;
                            }
                            break;
                        }

                        case 48: {
                            // Key '0' opens state 42 only on map 103, with flag 150 set to 1 and
                            // flag 152 still 0. The cursor starts at (32, 416).
                            if (Config.flags[150] == 1) {
                                if (game.view.mapId == 103) {
                                    if (Config.flags[152] == 0) {
                                        this.cursorX2 = 32;
                                        this.cursorY2 = 416;
                                        setState((byte) 42);
                                    }
                                }
                            }
                            break;
                        }

                        case 42: {
                            if (game.npcs[game.activeIndex].atHome) {
                                setState((byte) 43);
                                mapId = 65;
                                break;
                            }
                            break;
                        }

                        case 55: {
                            if (game.npcs[game.activeIndex].atHome) {
                                // The toggle is possible only while npcs[0].action is -1 and the
                                // active NPC is at home.
                                if (game.npcs[0].action == -1) {
                                    // Key '7' toggles between the player NPC and the special NPC
                                    // through isTalking. This needs bufferBytes[8] and flag 22
                                    // both equal to 1. Otherwise, once borderWidth is 3 or more, a
                                    // hint explains that the flying ability must first be bought
                                    // in the shop.
                                    if (GameScreen.bufferBytes[8] == 1 && Config.flags[22] == 1) {
                                        if (GameMain.isTalking) {
                                            GameMain.initPlayerNpc();
                                            GameMain.isTalking = false;
                                            break;
                                        }
                                        GameMain.initSpecialNpc();
                                        GameMain.isTalking = true;

                                    } else if (GameScreen.borderWidth >= 3) {
                                        showMessages(new String[]{"您尚未学习到“驭", "剑飞行”口诀。您", "可以到【商城】中",
                                                "购买口诀后，开启", "“驭剑飞行”功能"});
                                    }
                                }
                            }
                            break;
                        }


                    }
                }
                break;
            }

            case 8: {
                setState((byte) 17);
                break;
            }

            case 9: {
                // This state returns straight to the state stored in equipLevel without going
                // through setState, then resumes the helper.
                GameScreen.state = this.equipLevel;
                this.helper.resume();
                break;
            }

            case 10:
            case 20: {
                switch (keyCode) {
                    case 53:
                    case -5: {
                        // Only 53 and -5 confirm here; -6 is ignored.
                        GameScreen.confirmed = true;
                        break;
                    }
                }

                break;
            }

            case 11:
            case 41: {
                switch (keyCode) {
                    case -2:
                    case -1:
                    case 50:
                    case 56: {
                        if (!this.actionPending) {
                            this.archiveSelected = ((this.archiveSelected == 0) ? (byte) 1 : 0);
                        }
                        break;
                    }

                    case -6:
                    case 53:
                    case -5: {
                        // In state 11 the confirm key only raises actionPending. Slot switching
                        // and -7 are ignored while actionPending is set. In state 41 the chosen
                        // slot is loaded at once.
                        if (GameScreen.state == 11) {
                            this.actionPending = true;
                        } else if (GameScreen.state == 41) {
                            // When loadSlot reports failure, "no record" is shown and the screen
                            // stays on slot selection.
                            if (loadSlot(this.archiveSelected, true)) {
                                GameMain.needsReload = true;
                                setState((byte) 1);
                            } else {
                                final String[] array;
                                (array = new String[1])[0] = "没有记录";
                                setScrollText(array);
                            }
                        }
                        break;
                    }
                    case -7: {
                        if (!this.actionPending) {
                            setState(backState);
                            break;
                        }
                        break;
                    }
                }

                break;
            }

            case 21: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // equipSlot wraps over three slots, 0..2.
                        this.equipSlot = ((byte) ((this.equipSlot == 0) ? 2 : (this.equipSlot - 1)));
                        break;
                    }
                    case 56:
                    case -2: {
                        this.equipSlot = ((byte) ((this.equipSlot == 2) ? 0 : (this.equipSlot + 1)));
                        break;
                    }
                    case 52:
                    case -3: {
                        // activeMember wraps over partyIndices. partyIndices must not be empty;
                        // with one member the index stays at 0.
                        GameMain.activeMember = (byte) (((GameMain.activeMember == 0)
                                ? (GameMain.partyIndices.length - 1)
                                : (GameMain.activeMember - 1)));
                        break;
                    }
                    case 54:
                    case -4: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == GameMain.partyIndices.length - 1)
                                ? 0 : (GameMain.activeMember + 1));
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        // The upgrade menu (30) opens only when tier is above 1.
                        if (GameScreen.tier > 1) {
                            setState((byte) 30);
                            this.optionIndex = 0;
                        }
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 31);
                        break;
                    }
                }

                break;
            }

            case 22:
            case 32:
            case 34: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        // The bag is a grid of `columns` (6) cells per row. Down adds 6 only if
                        // the result stays below bagCapacity, so cell 9 with capacity 14 stays at
                        // 9. Any cell move resets pageIndex, because description pages belong to
                        // the previous cell.
                        this.cellIndex = (byte) ((this.cellIndex + this.columns < GameMain.bagCapacity)
                                ? (this.cellIndex + this.columns) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case -1:
                    case 50: {
                        this.cellIndex = (byte) ((this.cellIndex - this.columns >= 0)
                                ? (this.cellIndex - this.columns) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case 52:
                    case -3: {
                        // Left and right step through the linear index. Left from 6 lands on 5,
                        // the end of the previous row, and the move stops only at 0 or bagCapacity
                        // - 1.
                        this.cellIndex = (byte) ((this.cellIndex - 1 >= 0) ? (this.cellIndex - 1) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case 54:
                    case -4: {
                        this.cellIndex = (byte) ((this.cellIndex + 1 < GameMain.bagCapacity)
                                ? (this.cellIndex + 1) : this.cellIndex);
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        if (GameScreen.state == 22) {
                            this.actionIndex = 0;
                            this.actionCount = 0;
                            setState((byte) 26);
                        } else if (GameScreen.state == 32) {
                            setState((byte) 33);
                            this.confirmIndex = 0;
                        } else if (GameScreen.state == 34) {
                            this.buyCount = 1;
                            setState((byte) 35);
                        }

                        break;
                    }
                    case -11:
                    case -7: {
                        if (GameScreen.state == 22) {
                            // Back from the bag returns to battle (18) when loadedFlag is set,
                            // otherwise to the main menu (31). The shop (34) falls back to 7
                            // instead.
                            setState(GameMain.loadedFlag ? (byte) 18 : 31);
                        } else if (GameScreen.state == 32) {
                            setState((byte) 7);
                        } else if (GameScreen.state == 34) {
                            setState(GameMain.loadedFlag ? (byte) 18 : 7);
                        }
                        break;
                    }

                    case 48: {
                        // Key '0' cycles description pages and wraps to 0 after pageCount - 1.
                        GameScreen.pageIndex = (byte) ((GameScreen.pageIndex == GameScreen.pageCount - 1)
                                ? 0 : (GameScreen.pageIndex + 1));
                        break;
                    }

                }

                break;
            }

            case 23: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // missCount is the length of the skill list. With 0 skills, up and down do
                        // nothing. Otherwise skillSlot is clamped to 0..missCount - 1 with no
                        // wrap.
                        if (this.missCount != 0) {
                            this.skillSlot = ((byte) ((this.skillSlot == 0) ? 0 : (this.skillSlot - 1)));
                            GameScreen.pageIndex = 0;
                            break;
                        }

                        break;
                    }
                    case 56:
                    case -2: {
                        if (this.missCount != 0) {
                            this.skillSlot = (byte) ((this.skillSlot == this.missCount - 1) ? (this.missCount - 1) : (this.skillSlot + 1));
                            GameScreen.pageIndex = 0;
                            break;
                        }
                        break;
                    }
                    case 52:
                    case -3: {
                        // Switching member resets skillSlot and pageIndex, because the list now
                        // belongs to another fighter.
                        GameMain.activeMember = (byte) ((GameMain.activeMember == 0) ? (GameMain.partyIndices.length - 1) : (GameMain.activeMember - 1));
                        this.skillSlot = 0;
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case 54:
                    case -4: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == GameMain.partyIndices.length - 1) ? 0 : (GameMain.activeMember + 1));
                        this.skillSlot = 0;
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 31);
                        break;
                    }

                    case -6:
                    case 53:
                    case -5: {
                        // Training is offered only to fighters that have a frameTable. When
                        // needsLevel is false but tier is above 0, the skill is reported as
                        // already maxed.
                        if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].frameTable != null) {
                            if (needsLevel && GameScreen.tier > 0) {
                                setState((byte) 48);
                            } else if (GameScreen.tier > 0) {
                                final String[] array = new String[1];
                                array[0] = "该技能已经修炼满了";
                                setScrollText(array);
                            }
                        }
                        GameScreen.pageIndex = 0;
                        break;
                    }
                    case 48: {
                        GameScreen.pageIndex = (byte) ((GameScreen.pageIndex == GameScreen.pageCount - 1)
                                ? 0 : (GameScreen.pageIndex + 1));
                        break;
                    }

                }

                break;
            }

            case 24: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // selectedIndex is clamped to 0..menuItems.length - 1. Confirm keeps the
                        // selection. -7 works only when backAllowed and leaves -1 as the
                        // selection.
                        GameScreen.selectedIndex = Math.max(GameScreen.selectedIndex - 1, 0);
                        break;
                    }

                    case 56:
                    case -2: {
                        GameScreen.selectedIndex = Math.min(GameScreen.selectedIndex + 1, GameScreen.menuItems.length - 1);
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        setState((byte) 7);
                        break;
                    }

                    case -7: {
                        if (GameScreen.backAllowed) {
                            setState((byte) 7);
                            GameScreen.selectedIndex = -1;
                        }
                        break;
                    }
                }

                break;
            }

            case 25: {
                switch (keyCode) {

                    case -4:
                    case 54: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == GameMain.partyIndices.length - 1) ? 0 : (GameMain.activeMember + 1));
                        break;
                    }
                    case 52:
                    case -3: {
                        GameMain.activeMember = (byte) ((GameMain.activeMember == 0) ? (GameMain.partyIndices.length - 1) : (GameMain.activeMember - 1));
                        break;
                    }
                    case -7: {
                        setState((byte) 31);
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        // Confirm advances to 45 only once moveBase has reached levelSkill.
                        if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].moveBase >=
                                GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].levelSkill) {
                            setState((byte) 45);
                        }

                        break;
                    }
                }

                break;
            }

            case 26: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // actionIndex runs from 0 to actionCount inclusive, so actionCount is the
                        // last index, not a length. With actionCount 2 there are three entries,
                        // and up from 0 goes to 2.
                        this.actionIndex = (byte) ((this.actionIndex == 0) ? this.actionCount : (this.actionIndex - 1));
                        break;
                    }
                    case -2:
                    case 56: {
                        this.actionIndex = (byte) ((this.actionIndex == this.actionCount) ? 0 : (this.actionIndex + 1));
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        switch (this.actionIndex) {
                            case 1: {
                                // When actionCount is 1, entry 1 opens the discard confirmation
                                // (27) instead of "use". With more entries, entry 1 uses the item
                                // and entry 2 discards it.
                                if (this.actionCount == 1) {
                                    setState((byte) 27);
                                    this.confirmIndex = 0;
                                    break;
                                }
                                // Only items of group 0, 1 or 5 move on to picking a party member
                                // (28). For other groups, confirming entry 1 does nothing.
                                switch (GameMain.items[GameMain.bag[this.cellIndex][2]].group) {
                                    case 1:
                                    case 5:
                                    case 0: {
                                        setState((byte) 28);
                                        this.charIndex = 0;
                                        this.actionDone = false;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 0: {
                                setState(backState);
                                break;
                            }
                            case 2: {
                                setState((byte) 27);
                                this.confirmIndex = 0;
                                break;
                            }
                        }

                        break;
                    }
                    case -7: {
                        setState(backState);
                        break;
                    }
                }

                break;
            }

            case 27: {
                switch (keyCode) {
                    case -4:
                    case -3:
                    case 52:
                    case 54: {
                        // The two choices toggle on any left or right key.
                        this.confirmIndex = ((this.confirmIndex == 0) ? (byte) 1 : 0);
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        // 1 removes the bag row at cellIndex and 0 cancels. Both return to the bag
                        // grid (22).
                        switch (this.confirmIndex) {
                            case 0: {
                                setState((byte) 22);
                                break;
                            }
                            case 1: {
                                GameMain.removeBagRow(this.cellIndex, GameMain.bag);
                                setState((byte) 22);
                                break;
                            }
                            case -7: {
                                setState((byte) 22);
                                break;
                            }
                        }

                        break;
                    }
                }

                break;
            }

            case 28: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        this.charIndex = ((byte) ((this.charIndex == 0) ? (GameMain.partyIndices.length - 1) : (this.charIndex - 1)));
                        break;
                    }
                    case 56:
                    case -2: {
                        this.charIndex = ((byte) ((this.charIndex == GameMain.partyIndices.length - 1) ? 0 : (this.charIndex + 1)));
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        if (GameScreen.state == 28) {
                            // This only raises actionDone for the member at charIndex. The item is
                            // applied where that flag is read.
                            this.actionDone = true;
                            break;
                        }

                        break;
                    }

                    case -7: {
                        setState((byte) 22);
                        break;
                    }
                }

                break;
            }

            case 29: {
                switch (keyCode) {
                    case -4:
                    case 54: {
                        if (this.itemRows != null) {
                            // listIndex is clamped to 0..itemRows.length - 1. Down is undone when
                            // it would go below 0, which gives the same clamp as up.
                            this.listIndex = ((this.listIndex == this.itemRows.length - 1) ? (byte) (this.itemRows.length - 1) : (byte) (this.listIndex + 1));
                        }
                        break;
                    }
                    case -3:
                    case 52: {
                        if (this.itemRows != null) {
                            this.listIndex -= 1;
                            if (this.listIndex < 0) {
                                this.listIndex += 1;
                            }
                        }
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        if (this.itemRows != null) {
                            setState((byte) 47);
                        }
                        break;
                    }

                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                    case 48: {
                        GameScreen.pageIndex = (byte) ((GameScreen.pageIndex == GameScreen.pageCount - 1)
                                ? 0 : (GameScreen.pageIndex + 1));
                        break;
                    }
                }
                break;
            }

            case 30: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        this.optionIndex = ((this.optionIndex == this.actionNames.length - 1) ? (byte) (this.actionNames.length - 1) : (byte) (this.optionIndex + 1));
                        break;
                    }
                    case -1:
                    case 50: {
                        // The decrement is reversed when it drops below 0, so optionIndex never
                        // goes negative.
                        this.optionIndex -= 1;
                        if (this.optionIndex < 0) {
                            this.optionIndex += 1;
                        }
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        switch (this.optionIndex) {
                            case 0: {
                                // Element [1] of the selected slot must be below 10 for an
                                // upgrade. Values of 10 and above get the "already at top level"
                                // message.
                                if (GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]].sprites[this.equipSlot][1] < 10) {
                                    setState((byte) 46);
                                } else {
                                    final String[] array = new String[1];
                                    array[0] = "装备已升至顶级！";
                                    setScrollText(array);
                                }
                                break;
                            }
                            case 1: {
                                // Entry 1 opens the list of soul items only when actionNames has
                                // more than two entries. Otherwise it returns to the equipment
                                // screen.
                                if (this.actionNames.length > 2) {
                                    collectSoulItems();
                                    this.listIndex = 0;
                                    setState((byte) 29);
                                    break;
                                }
                                setState((byte) 21);
                                break;
                            }
                            case 2: {
                                if (canUseSoulEquip()) {
                                    setState((byte) 53);
                                    break;
                                }
                                break;
                            }
                            case 3: {
                                setState((byte) 21);
                                break;
                            }
                        }
                        break;
                    }

                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                }
                break;
            }

            case 31: {
                switch (keyCode) {
                    case -1:
                    case 50: {
                        // actionId wraps over menuOrder.length (6 entries, 0..5). The entries are:
                        // 0 status, 1 bag, 2 equipment, 3 skills, 4 state 65, 5 crafting or state
                        // 3.
                        this.actionId = (byte) ((this.actionId == 0) ? (this.menuOrder.length - 1) : (this.actionId - 1));
                        break;
                    }
                    case -2:
                    case 56: {
                        this.actionId = (byte) ((this.actionId == this.menuOrder.length - 1) ? 0 : (this.actionId + 1));
                        break;
                    }


                    case 53:
                    case -6:
                    case -5: {
                        switch (this.actionId) {
                            case 0: {
                                game.selectActive(0);
                                setState((byte) 25);
                                break;
                            }

                            case 2: {
                                game.selectActive(1);
                                setState((byte) 21);
                                this.listIndex = 0;
                                break;
                            }
                            case 1: {
                                setState((byte) 22);
                                this.cellIndex = 0;
                                break;
                            }
                            case 3: {
                                game.selectActive(2);
                                setState((byte) 23);
                                this.skillSlot = 0;
                                break;
                            }

                            case 4: {
                                setState((byte) 65);
                                break;
                            }
                            case 5: {
                                // Crafting (55) needs tier above 3. Below that, entry 5 leads to
                                // state 3.
                                if (tier > 3) {
                                    setState((byte) 55);
                                } else {
                                    setState((byte) 3);
                                }
                                break;
                            }

                            case 6: {
                                setState((byte) 3);
                                this.actionId = 0;
                                break;

                            }
                        }
                        break;
                    }

                    case -7: {
                        setState((byte) 43);
                        this.mapId = 7;
                        this.actionId = 0;
                        break;
                    }
                }

                break;
            }

            case 33:
            case 35: {
                switch (keyCode) {
                    case -4:
                    case -3:
                    case 52:
                    case 54: {
                        this.confirmIndex = ((this.confirmIndex == 0) ? (byte) 1 : 0);
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        // confirmIndex 0 means "yes" and only raises actionDone. 1 returns to
                        // backState and resets the choice to 0.
                        switch (this.confirmIndex) {
                            case 1: {
                                setState(backState);
                                this.confirmIndex = 0;
                                break;
                            }
                            case 0: {
                                this.actionDone = true;
                                break;
                            }
                        }

                        break;
                    }

                    case 56:
                    case -2: {
                        if (GameScreen.state == 35) {
                            // buyCount cycles through 1..9. Down wraps 1 to 9 and up wraps 9 to 1.
                            // The count is only changed in state 35.
                            this.buyCount = (byte) ((this.buyCount == 1) ? 9 : (this.buyCount - 1));
                            break;
                        }
                        break;
                    }
                    case 50:
                    case -1: {
                        if (GameScreen.state == 35) {
                            this.buyCount = (byte) ((this.buyCount == 9) ? 1 : (this.buyCount + 1));
                            break;
                        }
                        break;
                    }
                    case -7: {
                        setState(backState);
                        break;
                    }
                }

                break;
            }


            case 39: {
                switch (keyCode) {
                    case 56:
                    case -2: {
                        GameScreen.index--;
                        break;
                    }
                    case 50:
                    case -1: {
                        GameScreen.index++;
                        break;
                    }
                    case -6: { // Go to GameScreen.state = 7
                        setState((byte) 7);
                        break;
                    }
                }

                break;
            }

            case 40: {
                // Any key raises scrollStep from 4 to 10. Other values are left alone.
                if (GameScreen.scrollStep == 4) {
                    GameScreen.scrollStep = 10;
                    break;
                }
                break;
            }

            case 45: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        setState((byte) 49);

                        break;
                    }
                    case -7: {
                        setState((byte) 25);
                        break;
                    }
                }
                break;
            }
            case 46: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        if (checkLevel(GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]])) {
                            setState((byte) 50);
                            break;
                        }
                        break;
                    }
                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                }

                break;
            }
            case 47: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        setState((byte) 51);
                        break;
                    }
                    case -7: {
                        setState((byte) 29);
                        break;
                    }
                }

                break;
            }

            case 48: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        boolean b2 = true;
                        final Creature creature = GameMain.fighters[GameMain.partyIndices[GameMain.activeMember]];
                        // The skill at frameTable[skillSlot] can be trained only when the
                        // fighter's moveBase reaches that skill's requiredLevel. Otherwise a
                        // "cultivation too low" message is shown.
                        if (creature.moveBase < GameMain.skills[creature.frameTable[this.skillSlot]].requiredLevel) {
                            b2 = false;
                            final String[] array = new String[1];
                            array[0] = "角色修为不够";
                            setScrollText(array);
                        }
                        if (b2) {
                            setState((byte) 52);
                        }
                        break;
                    }
                    case -7:
                    case -11: {
                        setState((byte) 23);
                        break;
                    }
                }

                break;
            }

            case 53: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        setState((byte) 54);
                        break;
                    }
                    case -7: {
                        setState((byte) 21);
                        break;
                    }
                }
                break;
            }

            case 55: {
                switch (keyCode) {
                    case -2:
                    case 56: {
                        // recipeIndex wraps over inventorySlots. An entry of 1 marks a learned
                        // recipe, and any other value shows "recipe not learned yet".
                        this.recipeIndex = (byte) ((this.recipeIndex == GameMain.inventorySlots.length - 1) ? 0 : (this.recipeIndex + 1));
                        break;
                    }
                    case -1:
                    case 50: {
                        this.recipeIndex = (byte) ((this.recipeIndex == 0) ? GameMain.inventorySlots.length - 1 : (this.recipeIndex - 1));
                        break;
                    }

                    case 53:
                    case -6:
                    case -5: {
                        if (GameMain.inventorySlots[this.recipeIndex] == 1) {
                            setState((byte) 56);
                            break;
                        }
                        final String[] array = new String[1];
                        array[0] = "尚未学会这个配方";
                        setScrollText(array);
                        break;
                    }
                    case -7: {
                        setState((byte) 31);
                        break;
                    }
                }

                break;
            }

            case 56: {
                switch (keyCode) {
                    case 53:
                    case -6:
                    case -5: {
                        // each recipe entry is an (item id, amount) pair that the bag must hold
                        boolean haveAll = true;
                        // Only the first bag row that holds at least the required amount counts.
                        // Amounts split across rows are not added up, so rows of 2 and 1 do not
                        // cover a need of 3. The search stops at the first missing ingredient and
                        // shows its item name.
                        for (int i = 1; i < GameData.recipes[this.recipeIndex].length; i += 2) {
                            // Index 0 of a recipe row is skipped and the pairs start at index 1.
                            // For example, {x, 5, 2, 7, 1} needs 2 of item 5 and 1 of item 7.
                            final byte itemId = GameData.recipes[this.recipeIndex][i];
                            final byte amount = GameData.recipes[this.recipeIndex][i + 1];
                            int row;
                            for (row = 0; row < GameMain.bag.length; ++row) {
                                if (GameMain.bag[row][2] == itemId && GameMain.bag[row][0] >= amount) {
                                    break;
                                }
                            }
                            if (row == GameMain.bag.length) {
                                haveAll = false;
                                final String[] array = new String[1];
                                array[0] = new StringBuffer().append("缺少").append(GameMain.items[GameData.recipes[this.recipeIndex][i]].name).toString();
                                setScrollText(array);
                                break;
                            }
                        }
                        if (haveAll) {
                            setState((byte) 57);
                            break;
                        }
                        break;
                    }
                    case -7: {
                        setState((byte) 55);
                        break;
                    }
                }
                break;
            }

            case 65: {
                switch (keyCode) {
                    case 54:
                    case -4: {
                        if (GameScreen.pageIndex < GameScreen.pageCount - 1) {
                            GameScreen.pageIndex++;
                            break;
                        }
                        break;
                    }

                    case 52:
                    case -3: {
                        if (GameScreen.pageIndex > 0) {
                            GameScreen.pageIndex--;
                            break;
                        }
                        break;
                    }


                    case -7: {
                        // Leaving 65 returns to the map view (43, mapId 7) when it was entered
                        // from there. Otherwise it returns to the main menu (31).
                        if (this.backState == 43) {
                            setState((byte) 43);
                            this.mapId = 7;
                            break;
                        }
                        setState((byte) 31);
                        break;
                    }
                }

                break;
            }

            case 98: {
                switch (keyCode) {
                    case 50:
                    case -1: {
                        // index wraps over borderWidth entries. Confirm queues the id stored in
                        // optionIds at that position.
                        GameScreen.index = ((GameScreen.index == 0) ? (GameScreen.borderWidth - 1) : (GameScreen.index - 1));
                        break;
                    }
                    case 56:
                    case -2: {
                        GameScreen.index = ((GameScreen.index == GameScreen.borderWidth - 1) ? 0 : (GameScreen.index + 1));
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        queueSlot(this.optionIds[GameScreen.index]);
                        break;
                    }

                    case -7: {
                        setState((byte) (GameMain.loadedFlag ? 18 : 7));
                        break;
                    }
                }

                break;
            }

            case 99: {
                switch (keyCode) {

                    case 52:
                    case -3: {
                        if (GameScreen.pageIndex > 0) {
                            GameScreen.pageIndex--;
                            break;
                        }
                        break;
                    }
                    case 54:
                    case -4: {
                        if (GameScreen.pageIndex < GameScreen.pageCount - 1) {
                            GameScreen.pageIndex++;
                            break;
                        }
                        break;
                    }
                    case -7: {
                        // -6 on the last page sets atLastItem. After that, -7 no longer closes the
                        // pages. Before it, -7 closes them from any page.
                        if (!this.atLastItem) {
                            closePages();
                        }
                        break;
                    }

                    case -6: {
                        if (GameScreen.pageIndex == GameScreen.pageCount - 1) {
                            this.atLastItem = true;
                            break;
                        }
                        break;
                    }
                }

                break;
            }

            case 115: {
                switch (keyCode) {
                    case 54:
                    case -4: {
                        this.equipSlot2 = 0;
                        // index wraps over the four menuTitles. Each move resets equipSlot2, and
                        // -6 opens the download page for the chosen entry.
                        GameScreen.index = ((GameScreen.index == this.menuTitles.length - 1) ? 0 : (GameScreen.index + 1));
                        break;
                    }

                    case 52:
                    case -3: {
                        this.equipSlot2 = 0;
                        GameScreen.index = ((GameScreen.index == 0) ? (this.menuTitles.length - 1) : (GameScreen.index - 1));
                        break;
                    }

                    case -7: {
                        setState((byte) 2);
                        break;
                    }

                    case -6: {
                        GameMIDlet.instance.openDownloadPage(GameScreen.index);
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Clears the flags set for a single key press. In state 7 it also resets the NPC state once
     * the key is released.
     */
    @Override
    public final void resetKeys(int keyCode) {
        active = false;
        this.menuOpen = false;
        this.exitRequested = false;
        dirty = false;
        this.scrollUp = false;
        this.scrollDown = false;

        switch (state) {
            case 7: {
                game.resetNpcState();
                break;
            }
        }
    }
}
