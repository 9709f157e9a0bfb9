/*
 * Runs a turn-based battle between a party of allies and a group of enemies as a frame-driven
 * state machine. loadUnits places the units. update advances the byte field state once per frame
 * through turn order, status ticks, enemy choice, action animation and item use. handleKey moves
 * the player through the command, skill, item, target and purchase states, and paint draws the
 * scene and also drives the result screen. A skill is normally set up by loadSkill,
 * buildTargetList and prepareTargets before state 5 applies the precomputed hits. The static index
 * and phase are shared cursors and frame counters, and enemies are identified as slot plus 10.
 */
import java.util.Vector;

public final class BattleScene {

   /**
    * Values are assigned in the static initializer at the end of the class rather than inline.
    */
   protected static final byte MODE_TARGET;
   protected static final byte MODE_SKILL;
   protected static final byte MODE_ITEM;
   protected static final byte MODE_ANIMATE;
   protected static final byte MODE_WAIT;
   protected static final byte MODE_MENU;
   protected static final byte MODE_RESULT;
   protected static final byte MODE_ESCAPE;
   protected static final byte MODE_PLAN;
   protected static final byte MODE_SUMMARY;
   protected static final byte MODE_EXIT;
   /**
    * Unit x positions: enemies stand at these x values from the left edge and allies at viewWidth
    * minus them, so the ally side mirrors the enemy side. Column 2 is used only for the middle
    * unit of a three-unit side.
    */
   public static final short COLUMN_2_X = 40;
   public static final short COLUMN_1_X = 65;
   /**
    * Unit y rows: a lone unit takes row 2, a pair takes rows 1 and 3, and a trio takes rows 1, 2
    * and 3 with the middle one in column 2.
    */
   public static final short ROW_1_Y = 140;
   public static final short ROW_2_Y = 170;
   public static final short ROW_3_Y = 210;

   static final byte STATE_SUMMARY = 5;
   static final byte STATE_PREPARE = 3;
   /**
    * Static and written by every constructor call, so the most recently built scene's GameMain is
    * the one used for hasReachedCap and the skill effect calls.
    */
   static GameMain game;
   /**
    * Static and rebuilt by loadUnits with fresh Creature objects each battle; slot i of this array
    * is unit id i + ENEMY_ID_OFFSET.
    */
   static Creature[] enemyUnits;
   /**
    * When set, state 2 starts a basic attack on a random living enemy instead of waiting for the
    * menu. loadUnits clears it, and handleKey clears it on the '0' key before dispatching.
    */
   static boolean autoBattle;
   /**
    * Counts completed rounds: it rises when every living unit on both sides has acted. The enemy
    * aiPatterns in update pick skill slots from turnCount modulo a cycle length.
    */
   static int turnCount;
   /**
    * Unit ids below 10 are ally slots and 10 or more are enemy slots, so 12 means enemyUnits[2].
    * currentUnit and findCounterAttacker use this encoding, which holds only while there are fewer
    * than 10 allies.
    */
   static final byte ENEMY_ID_OFFSET = 10;
   /**
    * Written by the result screen: 1 after victory, and 0 or 2 on the defeat path, chosen by
    * isPartyDefeated.
    */
   public static int battleResult;
   /**
    * While set, update still animates every unit but skips the state machine, and paint hides the
    * status slots and darkens the view after the units are drawn.
    */
   static boolean paused;
   protected static final byte NO_ID = -1;
   protected static final byte ZERO_ID = 0;
   protected static final byte ONE_ID = 1;
   /**
    * Shared cursor whose meaning depends on state: menu entry in 2, target slot in 4, frame count
    * in 0 and on the defeat screen, stage number in 11. setState resets it to 0.
    */
   static int index;
   /**
    * Second slot for target modes 7 and 8, or -1 when there is none. drawTargetSelection rewrites
    * it on every paint of target selection, and the confirm key copies it into secondTargetIndex.
    */
   static int secondaryIndex;
   /**
    * Step or frame counter inside the current state. setState leaves it alone, so each transition
    * that needs a fresh timeline sets phase = 0 itself.
    */
   static int phase;
   /**
    * Gates menu entry 4 (escape) and is also read by category 5 skills, which fail with a message
    * when it is false. paint covers the escape icon with another image while it is false.
    */
   static boolean canEscape;
   /**
    * Shows enemy levels as ?? during target selection. When all allies are dead and this is false,
    * update leaves through GameScreen state 13 without the result screen.
    */
   static boolean hideLevels;
   /**
    * Set by the single escape roll during the escape animation and read on later frames of the
    * same action.
    */
   static boolean escapeSucceeded;
   static byte lastSkill;
   /**
    * Reward multipliers applied to the summed enemy exp and goldDrop; the result screen sets both
    * to 4 right before using them.
    */
   static byte expGain;
   static byte moneyGain;
   /**
    * Indexed by GameMain.view.battleBg in paint to choose the background image.
    */
   public static final short[] BACKGROUND_IMAGE_IDS;
   /**
    * The same Creature objects as the GameMain.fighters entries named in loadUnits, so hp, exp and
    * level changes made here stay on those fighters after the battle.
    */
   Creature[] allyUnits;
   /**
    * Counts message box frames, advanced by drawMessageBox and held at 3; a key press on the
    * result screen sets it back to 0.
    */
   int scrollStep;
   /**
    * Slot of the chosen target on the side the target mode points at, relative to the actor;
    * buildTargetList reads it for single and paired modes.
    */
   byte targetIndex;
   /**
    * Partner slot for modes 7 and 8, or -1 for a single target.
    */
   byte secondTargetIndex;
   /**
    * Ticks once per applySkillEffects call; a hit lands when it equals an entry of the skill's
    * hitSteps. endUnitTurn and a repeat attack set it back to 0.
    */
   private int actionCounter;
   /**
    * Set only by loadSkill; its category, targetMode, hitSteps and powers drive prepareTargets and
    * applySkillEffects.
    */
   private Skill currentSkill;
   /**
    * The GameMain.items entry chosen in state 7, read by runItemUse and by the usefulness check in
    * target confirmation.
    */
   private SpriteDef currentItem;
   /**
    * Copied from the skill or item, and switched on by drawTargetSelection, firstValidTarget,
    * isValidTarget and buildTargetList.
    */
   public byte targetMode;
   /**
    * Lines for the result box; null during a level-up or skill stage means nobody qualified and
    * the stage is skipped.
    */
   String[] messages;
   /**
    * Units the current action affects, built by buildTargetList. A counter action reuses it, and
    * after an action whose first target holds counterPending, targets[0] is replaced by the
    * attacker.
    */
   private Creature[] targets;
   /**
    * Party totals of hpNow, spiritNow and their maxima, recomputed on item confirmation so a mode
    * 2 item is refused only when the whole party is full.
    */
   int sumHp;
   int sumMp;
   int sumMaxHp;
   int sumMaxMp;
   /**
    * Battle state: 0 intro, 1 choose next unit, 2 command menu, 3 enemy choice, 4 target
    * selection, 5 action, 6 turn-start status, 7 item list, 9 item use, 10 skill list, 11 result
    * screen, 12 purchase table, 13 buy dialog. Change it only through setState, which also resets
    * index.
    */
   byte state;
   /**
    * Saved by setState; state 4 returns here on cancel and uses it to tell a skill target (from 2
    * or 10) from an item target (from 7).
    */
   byte previousState;
   /**
    * Set by every setState; state 2 handles keys only while it is true.
    */
   private boolean menuActive;
   /**
    * Chance passed to randomChance after a victory for one extra item drop.
    */
   byte rewardChance;
   /**
    * Row 0 is the x offset and row 1 the y offset of a floating number or banner for each of its 9
    * frames: it rises 25 pixels, quickly at first, then holds. The row length sets how many paints
    * an effect lives.
    */
   byte[][] animOffsets;
   /**
    * Entries are int[5] {value, kind, x, y, frame}, added by addEffect and advanced and removed by
    * paint.
    */
   Vector effectQueue;
   /**
    * Id of the acting unit, below 10 for an ally slot and 10 plus the slot for an enemy.
    */
   byte currentUnit;
   /**
    * Captured from GameScreen.instance when the scene is built.
    */
   GameScreen ui;


   /**
    * Sets the scene to state 0 with an empty effect queue; loadUnits must run before update or
    * paint, since both walk allyUnits and enemyUnits.
    */
   public BattleScene(GameMain gameMain) {
      this.state = 0;
      this.previousState = 0;
      this.menuActive = true;
      this.rewardChance = 8;
      this.animOffsets = new byte[][]{{0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -8, -15, -20, -23, -24, -25, -25, -25}};
      this.effectQueue = new Vector();
      this.currentUnit = 0;
      game = gameMain;
      this.ui = GameScreen.instance;
   }

   /**
    * Picks the basic attack for a unit by its kind: kind 1 takes the highest of skills 37, 36, 35
    * that it has, else 2; kind 2 likewise 54, 53, 52, else 3; kind 0 takes 1 when
    * GameMain.isLoaded is set, else 0; any other kind gets 0. Used for the first menu entry, auto
    * battle and ally counters.
    */
   private static byte chooseSkillOf(Creature unit) {
      byte skillId = 0;
      switch(unit.kind) {
      case 0:
         if(GameMain.isLoaded) {
            skillId = 1;
         }
         break;
      case 1:
         if(GameMain.hasSkill(unit, 37)) {
            skillId = 37;
         } else if(GameMain.hasSkill(unit, 36)) {
            skillId = 36;
         } else if(GameMain.hasSkill(unit, 35)) {
            skillId = 35;
         } else {
            skillId = 2;
         }
         break;
      case 2:
         if(GameMain.hasSkill(unit, 54)) {
            skillId = 54;
         } else if(GameMain.hasSkill(unit, 53)) {
            skillId = 53;
         } else if(GameMain.hasSkill(unit, 52)) {
            skillId = 52;
         } else {
            skillId = 3;
         }
      }

      return skillId;
   }

   /**
    * Subtracts half the defense from attack, scales by power percent, removes reduction percent,
    * then multiplies by 1.7 on a critical, truncating at each step. Attack 72, defense 40, power
    * 150, reduction 10: base 52*150/100 = 78, reduced 90*78/100 = 70, critical 119. The result
    * goes negative once defense exceeds twice attack; callers floor it.
    */
   private static int computeDamage(int attack, int defense, int reduction, int power, boolean critical) {
      int base = (attack - defense / 2) * power / 100;
      int reduced = (100 - reduction) * base / 100;
      return (critical?170:100) * reduced / 100;
   }

   /**
    * Zero values are dropped, so an empty restore shows no number. Kind 0 is a damage
    * number, 1 a restored amount, 2 the repeat-attack banner and 3 the out-of-turn banner.
    */
   private void addEffect(int value, int kind, int x, int y) {
      if(value != 0) {
         // last slot is the animation frame
         this.effectQueue.addElement(new int[]{value, kind, x, y, 0});
      }

   }

   /**
    * Draws the bouncing cursor from image 10: the 8-entry table holds each of the frames 0, 1, 2,
    * 1 for two animation ticks, and the frame picks a 16 by 13 cell at x = frame * 16.
    */
   private void drawCursor(int x, int y, boolean ally) {
      byte[] frames = new byte[]{0, 0, 1, 1, 2, 2, 1, 1};
      SceneRenderer.queueImageRegion(10, x - 8, y + 9, frames[GameScreen.animFrame % frames.length] * 16, 0, 16, 13, SceneRenderer.BOTTOM, ally?(byte)1:(byte)0, y + 40);
   }

   /**
    * Calls setState only when the mode changes, so per-frame code in update can request the same
    * mode on every frame and reach setState once.
    */
   private static void setUnitMode(Creature unit, byte mode) {
      if(unit.state != mode) {
         unit.setState(mode);
      }

   }

   /**
    * Any nonzero damage wipes slot 3, turns and strength alike, so a unit in that state is freed
    * by being hit, including by damage-over-time at turn start.
    */
   private static void resetSleep(Creature unit, int damage) {
      if(damage != 0 && unit.effectTimers[3][0] != 0) {
         unit.effectTimers[3] = new short[2];
      }

   }

   // Applies the current skill's status effect to the targets it hit.
   private void applyStatusEffects(Creature[] units) {
      for(int i = 0; i < units.length; ++i) {
         Creature unit = units[i];
         boolean applies = false;
         // Applies only when all of these hold: the skill names a status slot, the target was hit
         // and is alive, and the chance roll passes. The slot must also be empty or hold a
         // strength no higher than the new strength. hasImmunity blocks every slot except 5.
         if(this.currentSkill.statusSlot != 0 && unit.affected && SceneRenderer.randomChance(this.currentSkill.chance) && (unit.effectTimers[this.currentSkill.statusSlot][0] == 0 || unit.effectTimers[this.currentSkill.statusSlot][1] <= this.currentSkill.statusStrength) && unit.hpNow > 0) {
            switch(this.currentSkill.statusSlot) {
            case 5:
               applies = true;
               break;
            default:
               applies = !unit.hasImmunity;
            }
         }

         if(!applies) {
            continue;
         }

         // Turns and strength are both overwritten, so reapplying an effect of equal or higher
         // strength restarts its countdown at statusTurns.
         units[i].effectTimers[this.currentSkill.statusSlot][0] = (short)this.currentSkill.statusTurns;
         units[i].effectTimers[this.currentSkill.statusSlot][1] = this.currentSkill.statusStrength;
      }

   }

   /**
    * Answers whether the cursor may rest on a slot: modes 1 and 8 need a living ally, 3 and 7 a
    * living enemy, 5 a fallen ally; any other mode and any out-of-range slot give false. Slots
    * index allyUnits and enemyUnits directly, since only the player's selection calls this.
    */
   private boolean canTarget(byte mode, int slot) {
      boolean result = false;
      switch(mode) {
      case 1:
      case 8:
         if(slot >= 0 && slot <= this.allyUnits.length - 1 && this.allyUnits[slot].hpNow > 0) {
            result = true;
         }
         break;
      case 3:
      case 7:
         if(slot >= 0 && slot <= enemyUnits.length - 1 && enemyUnits[slot].hpNow > 0) {
            result = true;
         }
         break;
      case 5:
         if(slot >= 0 && slot <= this.allyUnits.length - 1 && this.allyUnits[slot].hpNow <= 0) {
            result = true;
         }
      }

      return result;
   }

   /**
    * Sizes the targets array for modes 2 and 4 in buildTargetList.
    */
   private static byte countAlive(Creature[] units) {
      int count = 0;

      for(int i = 0; i < units.length; ++i) {
         if(units[i].hpNow > 0) {
            ++count;
         }
      }

      return (byte)count;
   }

   /**
    * Marks the acting ally: frames 0, 1, 2, 1 advance one per animation tick, each an 8-pixel row
    * of image 11, drawn at fixed depth 31.
    */
   private void drawSelectionBox(int x, int y) {
      byte[] frames = new byte[]{0, 1, 2, 1};
      byte frame = frames[GameScreen.animFrame % frames.length];
      SceneRenderer.queueImageRegion(11, x - 11, y + 4, 0, 8 * frame, 22, 8, SceneRenderer.BOTTOM, (byte)0, 31);
   }

   /**
    * Fresh 8 by 2 timer table, all zero. [slot][0] counts down once per turn and [slot][1] is read
    * as the strength; applyStatusEffects fills them from the skill's statusTurns and statusStrength.
    */
   private static void initStatus(Creature unit) {
      unit.effectTimers = new short[8][2];
   }

   /**
    * Checked when the player confirms a target. Modes 0, 2, 4 and 6 ignore the slot and pass; 1,
    * 3, 5, 7 and 8 apply the same rules as canTarget; unknown modes fail.
    */
   private boolean isValidTarget(byte mode, int slot) {
      boolean result = true;
      switch(mode) {
      case 0:
      case 2:
      case 4:
      case 6:
         break;
      case 1:
      case 8:
         if(slot >= 0 && slot <= this.allyUnits.length - 1) {
            if(this.allyUnits[slot].hpNow <= 0) {
               result = false;
            }
         } else {
            result = false;
         }
         break;
      case 3:
      case 7:
         if(slot >= 0 && slot <= enemyUnits.length - 1) {
            if(enemyUnits[slot].hpNow <= 0) {
               result = false;
            }
         } else {
            result = false;
         }
         break;
      case 5:
         if(slot >= 0 && slot <= this.allyUnits.length - 1) {
            if(this.allyUnits[slot].hpNow > 0) {
               result = false;
            }
         } else {
            result = false;
         }
         break;
      default:
         result = false;
      }

      return result;
   }

   /**
    * Zeroes the strength of every slot whose turn count has reached 0. prepareTargets reads the
    * strength of slots 5 and 6 regardless of their turn count, so an expired effect there would
    * keep adding its strength until cleared here.
    */
   private static void resetStatusArray(Creature unit) {
      for(int i = 0; i < unit.effectTimers.length; ++i) {
         if(unit.effectTimers[i][0] == 0) {
            unit.effectTimers[i] = new short[2];
         }
      }

   }

   /**
    * Called from paint in state 4. For modes 7 and 8 it picks a neighbour for the selected slot:
    * slot 0 pairs with 1, else 2; slot 1 with 2, else 0; slot 2 with 0, else 1; -1 when neither
    * can be targeted. It then names the selection and places cursors left of allies and right of
    * enemies.
    */
   private void drawTargetSelection(int mode) {
      // Starting at 2 lets the slot 0 case keep 2 by simply breaking when slot 2 is targetable,
      // and lets the slot 1 case keep 2 when it is.
      int partner = 2;
      this.drawSelectionBox(this.allyUnits[this.currentUnit].x, this.allyUnits[this.currentUnit].y);
      byte byteMode = (byte)mode;
      // two-target modes also mark a neighbour of the selected slot
      if(byteMode == 8 || byteMode == 7) {
         switch(index) {
         case 0:
            if(this.canTarget(byteMode, 1)) {
               partner = 1;
               break;
            }

            if(this.canTarget(byteMode, 2)) {
               break;
            }

            partner = -1;
            break;
         case 1:
            if(!this.canTarget(byteMode, 2)) {
               if(!this.canTarget(byteMode, 0)) {
                  partner = -1;
                  break;
               }

               partner = 0;
            }
            break;
         case 2:
            if(this.canTarget(byteMode, 0)) {
               partner = 0;
            } else if(this.canTarget(byteMode, 1)) {
               partner = 1;
            } else {
               partner = -1;
            }
            break;
         default:
            partner = -1;
         }
      } else {
         partner = -1;
      }

      // Every mode writes secondaryIndex, so a single-target mode leaves -1 behind for the confirm
      // key.
      secondaryIndex = partner;

      switch(mode) {
      case 0:
         this.ui.showMessage(this.allyUnits[this.currentUnit].name);
         this.drawCursor(this.allyUnits[this.currentUnit].x - 30, this.allyUnits[this.currentUnit].y - 15, true);
         break;
      case 1:
      case 5:
      case 8:
         this.ui.showMessage(this.allyUnits[index].name);
         this.drawCursor(this.allyUnits[index].x - 30, this.allyUnits[index].y - 15, true);
         if(secondaryIndex != -1) {
            this.drawCursor(this.allyUnits[secondaryIndex].x - 30, this.allyUnits[secondaryIndex].y - 15, true);
         }
         break;
      case 2:
         this.ui.showMessage("我方全体");

         for(int i = 0; i < this.allyUnits.length; ++i) {
            if(this.allyUnits[i].hpNow > 0) {
               this.drawCursor(this.allyUnits[i].x - 30, this.allyUnits[i].y - 15, true);
            }
         }
         break;
      case 3:
      case 7:
         this.drawEnemyHpBars();
         // The level part becomes ?? while hideLevels is set.
         this.ui.showMessage(enemyUnits[index].name + " " + (hideLevels?"??":"" + enemyUnits[index].level) + "级");
         this.drawCursor(enemyUnits[index].x + 30, enemyUnits[index].y - 15, false);
         if(secondaryIndex != -1) {
            this.drawCursor(enemyUnits[secondaryIndex].x + 30, enemyUnits[secondaryIndex].y - 15, false);
         }
         break;
      case 4:
         this.drawEnemyHpBars();
         this.ui.showMessage("敌方全体");

         for(int i = 0; i < enemyUnits.length; ++i) {
            if(enemyUnits[i].hpNow > 0) {
               this.drawCursor(enemyUnits[i].x + 30, enemyUnits[i].y - 15, false);
            }
         }
         break;
      case 6:
         this.ui.showMessage("全部");

         for(int i = 0; i < enemyUnits.length; ++i) {
            if(enemyUnits[i].hpNow > 0) {
               this.drawCursor(enemyUnits[i].x + 30, enemyUnits[i].y - 15, false);
            }
         }

         for(int i = 0; i < this.allyUnits.length; ++i) {
            if(this.allyUnits[i].hpNow > 0) {
               this.drawCursor(this.allyUnits[i].x - 30, this.allyUnits[i].y - 15, true);
            }
         }
      }

   }

   /**
    * Target slot for an enemy's skill, in buildTargetList's actor-relative terms: mode 0 the
    * enemy's own slot, mode 1 a random living enemy, mode 3 a random living ally, redrawn until
    * the slot is alive. Every other mode gives 0, which modes 2, 4 and 6 ignore.
    */
   private byte pickTarget(byte mode) {
      byte target = 0;
      switch(mode) {
      case 0:
         target = (byte)(this.currentUnit - ENEMY_ID_OFFSET);
         break;
      case 1:
         for(target = (byte)GameMain.nextInt(enemyUnits.length - 1); enemyUnits[target].hpNow <= 0; target = (byte)GameMain.nextInt(enemyUnits.length - 1)) {
            ;
         }
         break;
      case 3:
         for(target = (byte)GameMain.nextInt(this.allyUnits.length - 1); this.allyUnits[target].hpNow <= 0; target = (byte)GameMain.nextInt(this.allyUnits.length - 1)) {
            ;
         }
      }

      return target;
   }

   /**
    * Auto battle's turn: the unit's basic skill at a random living enemy, straight into state 5.
    * Unlike the manual confirm it calls no applySkillCost.
    */
   private void startAutoAttack() {
      this.loadSkill(chooseSkillOf(this.allyUnits[this.currentUnit]));
      byte target;
      for(target = (byte)GameMain.nextInt(enemyUnits.length - 1); enemyUnits[target].hpNow <= 0; target = (byte)GameMain.nextInt(enemyUnits.length - 1)) {
         ;
      }

      this.targetIndex = target;
      this.buildTargetList(this.targetMode);
      this.prepareTargets(this.allyUnits[this.currentUnit]);
      this.setState((byte)5);
      phase = 0;
   }

   /**
    * Marks the unit as having acted this round, unless it acted out of turn through counterPending; then
    * its regular turn is kept. Also clears per-action hit data and returns to turn selection.
    */
   private void endUnitTurn(Creature unit) {
      if(!unit.counterPending) {
         unit.acted = true;
      }

      unit.counterPending = false;
      this.setState((byte)1);
      this.actionCounter = 0;
      this.clearUnitFlags();
      phase = 0;
   }

   /**
    * Runs once per update of the action's hit phase. When actionCounter equals hitSteps[step],
    * every target receives hitAmounts[step]: categories 4 and 6 heal and cure, 5 tries a capture
    * on the first target, and the rest deal damage. Amounts come from prepareTargets, so only
    * capture, counters, rewards and knockback are rolled here.
    */
   private void applySkillEffects(Creature attacker) {
      for(int step = 0; step < this.currentSkill.hitSteps.length; ++step) {
         if(this.actionCounter == this.currentSkill.hitSteps[step]) {
            for(int t = 0; t < this.targets.length; ++t) {
               if(this.currentSkill.category != 4 && this.currentSkill.category != 6) {
                  if(this.currentSkill.category == 5) {
                     // Capture needs canEscape, a target below half its hpMax, and a roll of 100
                     // minus its hp percent: 30 of 100 hp gives a 70 chance. Success adds one of
                     // five bag items, then moves the target to -100, -100 with hpNow 0 so it
                     // counts as defeated.
                     if(!canEscape) {
                        GameScreen.setScrollText(new String[]{"这个敌人太强大", "免疫摄魂！"});
                     } else if(this.targets[0].hpNow >= this.targets[0].hpMax / 2) {
                        GameScreen.setScrollText(new String[]{"这个敌人生命太多", "摄魂失败！"});
                     } else if(SceneRenderer.randomChance(Math.min(100, Math.max(0, 100 - this.targets[0].hpNow * 100 / this.targets[0].hpMax)))) {
                        byte[] rewards = new byte[]{19, 20, 21, 22, 23};
                        byte itemId = rewards[GameMain.nextInt(rewards.length - 1)];
                        GameMain.addToBag(new byte[]{1, 1, itemId}, GameMain.bag);
                        GameScreen.setScrollText(new String[]{"得到" + GameMain.items[itemId].name + "×1"});
                        this.targets[0].hpNow = 0;
                        this.targets[0].y = -100;
                        this.targets[0].x = -100;
                        this.targets[0].setState((byte)4);
                        this.targets[0].index = 16;
                     } else {
                        GameScreen.setScrollText(new String[]{"摄魂失败！"});
                     }
                  } else {
                     Creature target = this.targets[t];
                     int damage = this.targets[t].hitAmounts[step];
                     boolean critical = attacker.critical;
                     boolean lastHit = step == this.currentSkill.hitSteps.length - 1;
                     boolean alreadyHit = attacker.counterPending;
                     // A missed target, with affected false, takes no damage and shows no number.
                     if(target.affected) {
                        target.hpNow -= damage;
                        resetSleep(target, damage);
                        if(this.currentSkill.category == 1) {
                           if(critical) {
                              EffectQueue.enqueue(target.x, target.y, 2, target.faceLeft?0:1, target.y + 31);
                              GameMain.fillView(16711680, 250);
                           }

                           // Only a target mode 3 category 1 skill's last hit can set counterPending on a
                           // surviving target, with its counterChance as the chance, and only if the
                           // attacker isn't itself acting on counterPending. findCounterAttacker then lets
                           // that target act out of turn.
                           if(lastHit && target.hpNow > 0 && !alreadyHit && this.currentSkill.targetMode == 3 && target.counterChance != 0 && SceneRenderer.randomChance(target.counterChance)) {
                              target.counterPending = true;
                           }
                        }

                        if(this.currentSkill.effectId != 0 && this.currentSkill.actionType != 4 && this.currentSkill.actionType != 5) {
                           EffectQueue.enqueue(target.x, target.y, this.currentSkill.effectId, target.faceLeft?0:1, target.y + 31);
                        }

                        // Death is decided only on the last hit step. Earlier steps can leave
                        // hpNow at or below 0 and just play the hit reaction; the last one clamps
                        // it to 0, wipes statuses, and sets a knockback from randomRange(10, 12)
                        // and a signed nextInt(20). A target already in state 4 is not put through
                        // this again.
                        if(target.hpNow <= 0 && lastHit) {
                           target.hpNow = 0;
                           target.effectTimers = new short[8][2];
                           if(target.state != 4) {
                              this.addEffect(Math.abs(damage), 0, target.x, target.y);
                              int knockX = GameMain.randomRange(10, 12);
                              int knockY = GameMain.nextInt(20);
                              target.setTarget(knockX, (GameMain.nextInt(1) == 0?-1:1) * knockY);
                              target.setState((byte)4);
                           }
                        } else {
                           target.setState((byte)2);
                           this.addEffect(Math.abs(damage), 0, target.x, target.y);
                        }
                     }

                     // Drain returns drainPercent percent of each hit's amount to the attacker,
                     // capped at hpMax: 80 damage with drainPercent 25 heals 20.
                     if(this.targets[t].affected && this.currentSkill.category == 1 && attacker.drainPercent != 0) {
                        int drain = this.targets[t].hitAmounts[step] * attacker.drainPercent / 100;
                        attacker.hpNow += drain;
                        attacker.hpNow = Math.min(attacker.hpNow, attacker.hpMax);
                        this.addEffect(Math.abs(drain), 1, attacker.x + 10, attacker.y);
                     }
                  }
               } else {
                  Creature target = this.targets[t];
                  int heal = this.targets[t].hitAmounts[step];
                  if(target.affected) {
                     target.hpNow += heal;
                     target.hpNow = Math.min(target.hpNow, target.hpMax);
                     // Healing is capped at hpMax, but the number shown is the full amount: 50 on
                     // a unit at 180 of 200 shows 50 and adds 20.
                     this.addEffect(Math.abs(heal), 1, target.x, target.y);
                     GameMain.cureStatus(this.currentSkill.cureKind, target);
                  }
               }

               // Only on the first hit step. The attacker of a landed category 1 hit gains 5
               // qiNow, or 10 when its trait 7 sum is 1. The first target, if hit and the action
               // type isn't 4, gains 3, or 9 with the trait. Both are capped at qiMax. This runs
               // once per entry of targets, and always looks at targets[0].
               if(step == 0) {
                  boolean hit = this.targets[step].affected;
                  if(this.currentSkill.category == 1 && hit) {
                     boolean boosted = attacker.sumTrait((byte)7) == 1;
                     int gain = boosted?5:0;
                     gain += 5;
                     attacker.qiNow += gain;
                     attacker.qiNow = (byte)Math.min(attacker.qiMax, attacker.qiNow);
                  }

                  Creature first = this.targets[step];
                  if(first.affected && this.currentSkill.actionType != 4) {
                     boolean boosted = first.sumTrait((byte)7) == 1;
                     int gain = boosted?6:0;
                     gain += 3;
                     first.qiNow += gain;
                     first.qiNow = (byte)Math.min(first.qiMax, first.qiNow);
                  }
               }
            }
         }
      }

      // Counts every call, including updates where no step matches.
      ++this.actionCounter;
   }

   /**
    * Item-use timeline driven by phase: 0 is the cast pose, 9 puts an effect on every target, 14
    * restores hp and 18 restores spiritNow, and 26 ends the turn. A zero restore skips ahead (14
    * to 18, 18 to 26), so an item without that part wastes no frames.
    */
   private void runItemUse(Creature user) {
      if(phase == 0) {
         setUnitMode(user, (byte)12);
      }

      if(phase == 9) {
         setUnitMode(user, (byte)0);

         for(int i = 0; i < this.targets.length; ++i) {
            EffectQueue.enqueue(this.targets[i].x, this.targets[i].y, 13, 0, this.targets[i].y + 31);
         }
      }

      if(phase >= 14) {
         for(int i = 0; i < this.targets.length; ++i) {
            if(phase == 14) {
               short hpGain = (short)GameMain.percentOf(this.currentItem.hpPercent, this.targets[i].hpMax, this.currentItem.amount);
               if(hpGain != 0) {
                  this.addEffect(hpGain, 1, this.targets[i].x, this.targets[i].y);
                  this.targets[i].hpNow += hpGain;
                  this.targets[i].hpNow = Math.min(this.targets[i].hpNow, this.targets[i].hpMax);
               } else {
                  phase = 17;
               }
            }

            if(phase == 18) {
               short mpGain = (short)GameMain.percentOf(this.currentItem.spiritPercent, this.targets[i].spiritMax, this.currentItem.spiritAmount);
               if(mpGain != 0) {
                  this.addEffect(mpGain, 1, this.targets[i].x, this.targets[i].y);
                  this.targets[i].spiritNow += mpGain;
                  this.targets[i].spiritNow = (short)Math.min(this.targets[i].spiritNow, this.targets[i].spiritMax);
               } else {
                  phase = 25;
               }
            }
         }
      }

      ++phase;
      if(phase >= 26) {
         // The cure applies to the first target only, once the timeline has run.
         GameMain.cureStatus(this.currentItem.cureKind, this.targets[0]);
         this.endUnitTurn(user);
      }

   }

   /**
    * Clears per-action hit data on both sides. After this, prepareTargets must run before
    * applySkillEffects reads hitAmounts.
    */
   private void clearUnitFlags() {
      for(int i = 0; i < this.allyUnits.length; ++i) {
         this.allyUnits[i].critical = false;
         this.allyUnits[i].affected = false;
         this.allyUnits[i].hitAmounts = null;
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i].critical = false;
         enemyUnits[i].affected = false;
         enemyUnits[i].hitAmounts = null;
      }

   }

   /**
    * Result screen, driven from paint in state 11; every unit's status table is wiped each frame.
    * On defeat, index counts 10 frames, then the screen leaves through GameScreen state 13 with
    * battleResult set. On victory, index steps through the stages: 0 rewards, 1 to 49 level-ups, 50
    * to 99 new skills, and 100 or more leaves with battleResult 1.
    */
   private void updateResultScreen() {
      for(int i = 0; i < enemyUnits.length; ++i) {
         initStatus(enemyUnits[i]);
      }

      for(int i = 0; i < this.allyUnits.length; ++i) {
         initStatus(this.allyUnits[i]);
      }

      // On defeat no box is drawn; only the message shows while index counts paints.
      if(this.allAlliesDead()) {
         this.ui.showMessage("战斗失败！");
         ++index;
         if(index >= 10) {
            index = 0;
            if(this.isPartyDefeated()) {
               battleResult = 0;
            } else {
               battleResult = 2;
            }

            GameScreen.setState((byte)13);
         }
      } else {
         this.ui.showMessage("战斗胜利！");
         // Stage 0: phase 0 sets the multipliers, grants rewards once and builds the message
         // lines, and each later paint draws the box. A key press at phase 3 or more moves index
         // to 1, the level-up stage.
         if(index == 0) {
            if(phase == 0) {
               expGain = (byte)4;
               moneyGain = (byte)4;
               if(!game.hasReachedCap()) {
                  // Gold is the enemies' goldDrop total times 4, and each living ally gets their
                  // exp total times 4: drops of 12 and 8 give 80 gold. Nothing is granted
                  // while hasReachedCap reports true.
                  GameMain.gold += sumEnemyMoney() * moneyGain;

                  for(int i = 0; i < this.allyUnits.length; ++i) {
                     if(this.allyUnits[i].hpNow > 0) {
                        this.allyUnits[i].exp += sumEnemyExp() * expGain;
                     }
                  }

                  // The extra item roll happens only when rewards are granted; its id comes from
                  // randomRange(53, 58) and is added to the bag before the message is built.
                  if(SceneRenderer.randomChance(this.rewardChance)) {
                     int itemId = GameMain.randomRange(53, 58);
                     GameMain.addToBag(new byte[]{1, 1, (byte)itemId}, GameMain.bag);
                     this.messages = new String[]{"战斗胜利", "获得修为" + sumEnemyExp() * expGain + "点", "获得金钱" + sumEnemyMoney() * moneyGain + "两", "得到" + GameMain.items[itemId].name + "X1"};
                  } else {
                     this.messages = new String[]{"战斗胜利", "获得修为" + sumEnemyExp() * expGain + "点", "获得金钱" + sumEnemyMoney() * moneyGain + "两"};
                  }
               } else {
                  this.messages = new String[]{"您遇到修炼瓶颈", "不能获得修为"};
               }
            } else {
               this.drawMessageBox();
            }

            ++phase;
         } else if(index > 0 && index < 50) {
            this.updateLevelUp();
         } else if(index >= 50) {
            this.updateLearnSkill();
         }
      }

      // Checked outside the branches, so the skill stage setting index to 100 ends the screen on
      // the same paint.
      if(index >= 100) {
         phase = 0;
         battleResult = 1;
         GameScreen.setState((byte)13);
      }

   }

   /**
    * Draws the 168-pixel-wide box centred in the view with one 20-pixel line per message. phase
    * picks the slide offset: with viewWidth 240, left is 36 and the box starts 102, 51 and 25
    * pixels right of its place on phases 0 to 2, then rests from phase 3, when result-screen keys
    * start to count.
    */
   private void drawMessageBox() {
      if(this.messages != null) {
         int count = this.messages.length;
         int height = count * 20 + 4;
         short left = (short)((MapScene.viewWidth - 168) / 2);
         short top = (short)((MapScene.viewHeight - height) / 2);
         // slide-in offsets, one per frame
         int[] slide = new int[]{(MapScene.viewWidth - left) / 2, (MapScene.viewWidth - left) / 4, (MapScene.viewWidth - left) / 8, 0};
         GameScreen.drawPanel(MapScene.scrollX + left + slide[Math.min(phase, 3)], MapScene.scrollY + top, 168, height, 9999);

         for(int line = 0; line < count; ++line) {
            SceneRenderer.queueText((byte)4, this.messages[line], MapScene.scrollX + left + 84 + slide[Math.min(phase, 3)], MapScene.scrollY + top + 12 + line * 20, SceneRenderer.anchorCenter, 0, 9999);
         }

         ++this.scrollStep;
         if(this.scrollStep >= slide.length) {
            this.scrollStep = slide.length - 1;
         }

      }
   }

   /**
    * One ally levels per pass. Phase 0 picks the first whose exp covers nextLevelExp and whose
    * level is below MAX_LEVEL, spends the cost, and refills hpNow and spiritNow. When nobody
    * qualifies, the next frame moves on to index 50.
    */
   private void updateLevelUp() {
      if(phase == 0) {
         this.messages = null;

         // Each key press on the result screen raises index and resets phase, so the scan reruns
         // from the first ally: an ally with exp for two levels rises once per press until its exp
         // runs short or index reaches 50.
         for(int i = 0; i < this.allyUnits.length; ++i) {
            if(this.allyUnits[i].exp >= this.allyUnits[i].nextLevelExp && this.allyUnits[i].level < Creature.MAX_LEVEL) {
               this.allyUnits[i].exp -= this.allyUnits[i].nextLevelExp;
               this.allyUnits[i].level++;
               this.allyUnits[i].level = (byte)Math.min(this.allyUnits[i].level, Creature.MAX_LEVEL);
               this.allyUnits[i].loadStats();
               this.allyUnits[i].hpNow = this.allyUnits[i].hpMax;
               this.allyUnits[i].spiritNow = this.allyUnits[i].spiritMax;
               this.messages = new String[]{this.allyUnits[i].name + "升到" + this.allyUnits[i].level + "级"};
               break;
            }
         }
      } else {
         // Phase 0 always steps to 1, so an empty scan is noticed one paint later.
         if(this.messages == null) {
            index = 50;
            phase = 0;
            return;
         }

         this.drawMessageBox();
      }

      ++phase;
   }

   /**
    * Same pattern as updateLevelUp for skills: phase 0 grants the skill pickSkill reports for the
    * first ally that has one, and a later paint with no message sets index to 100, ending the
    * screen. Each key press reruns the scan, one skill per press. pickSkill is called twice per
    * ally and must give the same id both times.
    */
   private void updateLearnSkill() {
      if(phase == 0) {
         this.messages = null;

         for(int i = 0; i < this.allyUnits.length; ++i) {
            if(GameMain.pickSkill(this.allyUnits[i]) != -1) {
               byte skillId = GameMain.pickSkill(this.allyUnits[i]);
               GameMain.grantSkill(this.allyUnits[i], skillId);
               this.messages = new String[]{this.allyUnits[i].name + "学会" + GameMain.skills[skillId].name};
               break;
            }
         }
      } else {
         if(this.messages == null) {
            index = 100;
            phase = 0;
            return;
         }

         this.drawMessageBox();
      }

      ++phase;
   }

   /**
    * Modes 0, 1, 2, 5 and 6 start on the actor's slot, 3, 4 and 7 on the first living enemy (0 if
    * none), and 8 on slot 0.
    */
   private int firstValidTarget() {
      byte target = 0;
      switch(this.targetMode) {
      case 0:
      case 1:
      case 2:
      case 5:
      case 6:
         target = this.currentUnit;
         break;
      case 3:
      case 4:
      case 7:
         for(int i = 0; i < enemyUnits.length; ++i) {
            if(enemyUnits[i].hpNow > 0) {
               target = (byte)i;
               break;
            }
         }
      }

      return target;
   }

   /**
    * Draws a 40-pixel bar 4 pixels above each living enemy: a background box, a fill of hpNow * 40
    * / hpMax pixels (30 of 120 hp fills 10) and an outline.
    */
   private void drawEnemyHpBars() {
      for(int i = 0; i < enemyUnits.length; ++i) {
         if(enemyUnits[i].hpNow > 0) {
            Creature enemy = enemyUnits[i];
            int x = enemyUnits[i].x;
            int barY = enemyUnits[i].y - 4;
            int depth = enemyUnits[i].y + 31;
            SceneRenderer.queueBox((byte)1, x - 20, barY, 40, 4, true, SceneRenderer.BOTTOM, 3355443, depth);
            SceneRenderer.queueBox((byte)1, x - 20, barY, enemy.hpNow * 40 / enemy.hpMax, 4, true, SceneRenderer.BOTTOM, 16711680, depth);
            SceneRenderer.queueBox((byte)1, x - 20, barY, 40, 4, false, SceneRenderer.BOTTOM, 6684672, depth);
         }
      }

   }

   /**
    * Totals exp over every enemy slot, defeated or captured alike.
    */
   private static int sumEnemyExp() {
      int total = 0;

      for(int i = 0; i < enemyUnits.length; ++i) {
         total += enemyUnits[i].exp;
      }

      return total;
   }

   /**
    * Totals goldDrop over every enemy slot, defeated or captured alike.
    */
   private static int sumEnemyMoney() {
      int total = 0;

      for(int i = 0; i < enemyUnits.length; ++i) {
         total += enemyUnits[i].goldDrop;
      }

      return total;
   }

   /**
    * True when no ally has hpNow above 0; an empty party counts as all dead.
    */
   private boolean allAlliesDead() {
      for(int i = 0; i < this.allyUnits.length; ++i) {
         if(this.allyUnits[i].hpNow > 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * The last flagged unit wins, and any enemy overrides any ally. Returns -1 when nobody holds
    * counterPending.
    */
   private byte findCounterAttacker() {
      byte unitId = NO_ID;

      for(int i = 0; i < this.allyUnits.length; ++i) {
         if(this.allyUnits[i].counterPending) {
            unitId = (byte)i;
         }
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         if(enemyUnits[i].counterPending) {
            unitId = (byte)(i + ENEMY_ID_OFFSET);
         }
      }

      return unitId;
   }

   /**
    * Drops the battle's units, skill and item; loadUnits must run again before update, paint or a
    * skill call.
    */
   public final void clearUnits() {
      this.allyUnits = null;
      enemyUnits = null;
      this.currentSkill = null;
      this.currentItem = null;
   }

   /**
    * Routes one key press by state. Each action is bound to a negative key code and a GameScreen
    * digit constant; states without a case ignore keys.
    */
   public final void handleKey(int key) {

      // Checked before the state switch, in every state.
      if(key == '0') {
         autoBattle = false;
      }

      switch(this.state) {
      case 2:
         if(this.menuActive) {
            switch(key) {
            case -6:
            case -5:
            case GameScreen.digit5:
               // Menu entries: 0 basic attack to target selection, 1 skill list, 2 item list, 3
               // the purchase table of item ids 0 to 14 at priceRate 150, 4 escape through skill
               // 94 straight to the action state.
               switch(index) {
               case 0:
                  this.loadSkill(chooseSkillOf(this.allyUnits[this.currentUnit]));
                  this.setState((byte)4);
                  index = this.firstValidTarget();
                  break;
               case 1:
                  this.setState((byte)10);
                  this.ui.skillSlot = 0;
                  break;
               case 2:
                  this.ui.cellIndex = 0;
                  this.ui.prepareItemList();
                  this.setState((byte)7);
                  break;
               case 3:
                  this.ui.initItemTable(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
                  this.ui.cellIndex = 0;
                  GameScreen.priceRate = 150;
                  this.setState((byte)12);
                  break;
               case 4:
                  if(canEscape) {
                     this.loadSkill(94);
                     this.setState((byte)5);
                     phase = 0;
                     escapeSucceeded = false;
                  } else {
                     GameScreen.setScrollText(new String[]{"不能逃跑！"});
                  }
                  break;
               case 5:
                  GameScreen.queueSlot(11);
               }
               break;
            case -4:
            case GameScreen.digit6:
               // Right and left wrap over entries 0 to 4, the five icons drawn by paint.
               ++index;
               if(index > 4) {
                  index = 0;
               }
               break;
            case -3:
            case GameScreen.digit4:
               --index;
               if(index < 0) {
                  index = 4;
               }
               break;
            case GameScreen.digit0:
               autoBattle = !autoBattle;
            }
         }
         break;
      case 4:
         switch(key) {
         case -11:
         case -7:
            this.setState(this.previousState);
            break;
         case -6:
         case -5:
         case GameScreen.digit5:
            switch(this.previousState) {
            case 2:
            case 10:
               // The skill cost is paid after prepareTargets and only when the target is valid, so
               // a refused target costs nothing.
               if(this.isValidTarget(this.targetMode, index)) {
                  this.targetIndex = (byte)index;
                  this.secondTargetIndex = (byte)secondaryIndex;
                  this.buildTargetList(this.targetMode);
                  this.prepareTargets(this.allyUnits[this.currentUnit]);
                  this.setState((byte)5);
                  phase = 0;
                  GameMain.applySkillCost(this.allyUnits[this.currentUnit], this.currentSkill);
               } else {
                  GameScreen.setScrollText(new String[]{"目标不符合"});
               }
               break;
            case 7:
               if(this.isValidTarget(this.targetMode, index)) {
                  this.targetIndex = (byte)index;
                  this.secondTargetIndex = (byte)secondaryIndex;

                  this.sumHp = 0;
                  this.sumMp = 0;
                  this.sumMaxHp = 0;
                  this.sumMaxMp = 0;

                  for(int i = 0; i < this.allyUnits.length; ++i) {
                     this.sumHp += this.allyUnits[i].hpNow;
                     this.sumMp += this.allyUnits[i].spiritNow;
                     this.sumMaxHp += this.allyUnits[i].hpMax;
                     this.sumMaxMp += this.allyUnits[i].spiritMax;
                  }

                  // An item is used up only if it would do something. That means the chosen ally,
                  // or for target mode 2 the party total, is short on hp or spiritNow and the item
                  // has a flat restore for it (amount, spiritAmount), or the item has no flat
                  // restore at all.
                  if(this.allyUnits[this.targetIndex].hpNow != this.allyUnits[this.targetIndex].hpMax && this.currentItem.amount != 0 || this.allyUnits[this.targetIndex].spiritNow != this.allyUnits[this.targetIndex].spiritMax && this.currentItem.spiritAmount != 0 || this.targetMode == 2 && this.sumHp != this.sumMaxHp && this.currentItem.amount != 0 || this.targetMode == 2 && this.sumMp != this.sumMaxMp && this.currentItem.spiritAmount != 0 || this.currentItem.amount == 0 && this.currentItem.spiritAmount == 0) {
                     this.buildTargetList(this.targetMode);
                     phase = 0;
                     // Removes one unit from the bag row under the cursor before state 9 plays the
                     // item; runItemUse reads currentItem, so no prepareTargets is needed.
                     GameMain.consumeBagItem(this.ui.battleItemSlots[this.ui.cellIndex], 1, (byte)0, false);
                     this.setState((byte)9);
                     break;
                  }

                  GameScreen.setScrollText(new String[]{"目标状态已满"});
               } else {
                  GameScreen.setScrollText(new String[]{"目标不符合"});
               }
            }
            break;
         case -2:
         case GameScreen.digit8:
            // Down tries the next slot, then two on, then two back, then one back, stopping at the
            // first canTarget pass: at index 0 with slot 1 fallen and slot 2 alive it moves to 2.
            // If none passes, the cursor stays.
            if(this.canTarget(this.targetMode, index + 1)) {
               ++index;
            } else if(this.canTarget(this.targetMode, index + 2)) {
               index += 2;
            } else if(this.canTarget(this.targetMode, index - 2)) {
               index -= 2;
            } else if(this.canTarget(this.targetMode, index - 1)) {
               --index;
            }
            break;
         case -1:
         case GameScreen.digit2:
            // Up tries the same offsets in mirrored order: one back, two back, two on, one on.
            if(this.canTarget(this.targetMode, index - 1)) {
               --index;
            } else if(this.canTarget(this.targetMode, index - 2)) {
               index -= 2;
            } else if(this.canTarget(this.targetMode, index + 2)) {
               index += 2;
            } else if(this.canTarget(this.targetMode, index + 1)) {
               ++index;
            }
         }
         break;
      case 7:
         switch(key) {
         case -11:
         case -7:
            this.setState((byte)2);
            break;
         case -6:
         case -5:
         case GameScreen.digit5:
            // cellHasItem is refreshed by paint from the cell under the cursor, so confirming on
            // an empty cell does nothing.
            if(this.ui.cellHasItem) {
               // Bag rows hold the item id at position 2. currentItem then refers to the
               // GameMain.items entry, and the item's kind replaces targetMode.
               byte itemId = GameMain.bag[this.ui.battleItemSlots[this.ui.cellIndex]][2];
               this.currentItem = GameMain.items[itemId];
               this.targetMode = this.currentItem.kind;
               this.setState((byte)4);
            }
            break;
         case -4:
         case GameScreen.digit6:
            // Right and left move one cell, and down and up move one row of ui.columns; the cursor
            // never goes below 0 or past bagCapacity - 1.
            this.ui.cellIndex = (byte)(this.ui.cellIndex + 1 < GameMain.bagCapacity?this.ui.cellIndex + 1:this.ui.cellIndex);
            GameScreen.pageIndex = 0;
            break;
         case -3:
         case GameScreen.digit4:
            this.ui.cellIndex = (byte)(this.ui.cellIndex - 1 >= 0?this.ui.cellIndex - 1:this.ui.cellIndex);
            break;
         case -2:
         case GameScreen.digit8:
            this.ui.cellIndex = (byte)(this.ui.cellIndex + this.ui.columns < GameMain.bagCapacity?this.ui.cellIndex + this.ui.columns:this.ui.cellIndex);
            GameScreen.pageIndex = 0;
            break;
         case -1:
         case GameScreen.digit2:
            this.ui.cellIndex = (byte)(this.ui.cellIndex - this.ui.columns >= 0?this.ui.cellIndex - this.ui.columns:this.ui.cellIndex);
            GameScreen.pageIndex = 0;
            break;
         case GameScreen.digit0:
            GameScreen.pageIndex = (byte)(GameScreen.pageIndex != GameScreen.pageCount - 1?GameScreen.pageIndex + 1:0);
         }
         break;
      case 10:
         switch(key) {
         case -11:
         case -7:
            this.setState((byte)2);
            break;
         case -6:
         case -5:
         case GameScreen.digit5:
            // Units without a skill list ignore the confirm. A usable skill goes to target
            // selection; otherwise, when costMp is nonzero, spiritCost picks which of two shortage
            // messages appears, and with costMp 0 nothing is shown.
            if(this.allyUnits[this.currentUnit].skillIds != null) {
               if(GameMain.canUseSkill(this.allyUnits[this.currentUnit], GameMain.skills[this.allyUnits[this.currentUnit].skillIds[this.ui.skillSlot]], true)) {
                  this.loadSkill(this.allyUnits[this.currentUnit].skillIds[this.ui.skillSlot]);
                  this.setState((byte)4);
                  index = this.firstValidTarget();
               } else if(GameMain.skills[this.allyUnits[this.currentUnit].skillIds[this.ui.skillSlot]].costMp != 0) {
                  if(GameMain.skills[this.allyUnits[this.currentUnit].skillIds[this.ui.skillSlot]].spiritCost != 0) {
                     GameScreen.setScrollText(new String[]{"神不足！"});
                  } else {
                     GameScreen.setScrollText(new String[]{"气不足！"});
                  }
               }
            }
            break;
         case -2:
         case GameScreen.digit8:
            // Down and up clamp skillSlot to 0 .. skillCount - 1 without wrapping.
            this.ui.skillSlot = (byte)(this.ui.skillSlot == this.ui.skillCount - 1?this.ui.skillCount - 1:this.ui.skillSlot + 1);
            GameScreen.pageIndex = 0;
            break;
         case -1:
         case GameScreen.digit2:
            this.ui.skillSlot = (byte)(this.ui.skillSlot == 0?0:this.ui.skillSlot - 1);
            GameScreen.pageIndex = 0;
            break;
         case GameScreen.digit0:
            GameScreen.pageIndex = (byte)(GameScreen.pageIndex != GameScreen.pageCount - 1?GameScreen.pageIndex + 1:0);
         }
         break;
      case 11:
         // Keys on the result screen are ignored until the box has slid in (phase 3). Any key then
         // moves index on to the next stage; updateResultScreen leaves the screen at 100.
         if(phase >= 3) {
            ++index;
            phase = 0;
            this.scrollStep = 0;
         }
         break;
      case 12:
         switch(key) {
         case -11:
         case -7:
            this.setState((byte)2);
            break;
         case -6:
         case -5:
         case GameScreen.digit5:
            // Only rows whose first value is nonzero open the buy dialog, starting at a count of
            // 1.
            if(this.ui.itemTable[this.ui.cellIndex][0] != 0) {
               this.ui.buyCount = 1;
               this.setState((byte)13);
            }
            break;
         case -4:
         case GameScreen.digit6:
            this.ui.cellIndex = (byte)(this.ui.cellIndex + 1 < GameMain.bagCapacity?this.ui.cellIndex + 1:this.ui.cellIndex);
            break;
         case -3:
         case GameScreen.digit4:
            this.ui.cellIndex = (byte)(this.ui.cellIndex - 1 >= 0?this.ui.cellIndex - 1:this.ui.cellIndex);
            break;
         case -2:
         case GameScreen.digit8:
            this.ui.cellIndex = (byte)(this.ui.cellIndex + this.ui.columns < GameMain.bagCapacity?this.ui.cellIndex + this.ui.columns:this.ui.cellIndex);
            break;
         case -1:
         case GameScreen.digit2:
            this.ui.cellIndex = (byte)(this.ui.cellIndex - this.ui.columns >= 0?this.ui.cellIndex - this.ui.columns:this.ui.cellIndex);
            break;
         case GameScreen.digit0:
            GameScreen.pageIndex = (byte)(GameScreen.pageIndex != GameScreen.pageCount - 1?GameScreen.pageIndex + 1:0);
         }
         break;
      case 13:
         switch(key) {
         case -7:
            this.setState((byte)12);
            break;
         case -6:
         case -5:
         case GameScreen.digit5:
            // Entry 0 confirms by setting ui.actionDone; entry 1 cancels back to the table and
            // resets the choice to 0.
            switch(this.ui.confirmIndex) {
            case 0:
               this.ui.actionDone = true;
               break;
            case 1:
               this.setState((byte)12);
               this.ui.confirmIndex = 0;
            }
            break;
         case -4:
         case -3:
         case GameScreen.digit4:
         case GameScreen.digit6:
            this.ui.confirmIndex = (byte)(this.ui.confirmIndex != 0?0:1);
            break;
         case -2:
         case GameScreen.digit8:
            // The count wraps within 1 to 9: down from 1 gives 9, up from 9 gives 1.
            this.ui.buyCount = (byte)(this.ui.buyCount == 1?9:this.ui.buyCount - 1);
            break;
         case -1:
         case GameScreen.digit2:
            this.ui.buyCount = (byte)(this.ui.buyCount != 9?this.ui.buyCount + 1:1);
         }
      }

   }

   /**
    * Starts a battle: allies are the GameMain.fighters entries named by allyIds, and enemies are
    * new Creatures configured from enemyIds and, slot by slot, GameMain.enemyLevels and
    * enemyNames. Positions are set only for one to three units per side. Allies get faceLeft false
    * and enemies true, which state 6 uses to send a unit to the menu or to the AI.
    */
   public final void loadUnits(byte[] allyIds, byte[] enemyIds) {
      this.allyUnits = new Creature[allyIds.length];
      for(int i = 0; i < allyIds.length; ++i) {
         this.allyUnits[i] = GameMain.fighters[allyIds[i]];
      }

      enemyUnits = new Creature[enemyIds.length];

      for(int i = 0; i < enemyIds.length; ++i) {
         enemyUnits[i] = new Creature(game);
         enemyUnits[i].configure(enemyIds[i], GameMain.enemyLevels[i], GameMain.enemyNames[i]);
      }

      GameMain.superBomb = false;
      switch(this.allyUnits.length) {
      case 1:
         // With a viewWidth of 240, a lone ally stands at x 175 and a lone enemy at x 65, both on
         // row 170.
         this.allyUnits[0].x = MapScene.viewWidth - COLUMN_1_X;
         this.allyUnits[0].y = ROW_2_Y;
         break;
      case 2:
         this.allyUnits[0].x = MapScene.viewWidth - COLUMN_1_X;
         this.allyUnits[0].y = ROW_1_Y;
         this.allyUnits[1].x = MapScene.viewWidth - COLUMN_1_X;
         this.allyUnits[1].y = ROW_3_Y;
         break;
      case 3:
         this.allyUnits[0].x = MapScene.viewWidth - COLUMN_1_X;
         this.allyUnits[0].y = ROW_1_Y;
         this.allyUnits[1].x = MapScene.viewWidth - COLUMN_2_X;
         this.allyUnits[1].y = ROW_2_Y;
         this.allyUnits[2].x = MapScene.viewWidth - COLUMN_1_X;
         this.allyUnits[2].y = ROW_3_Y;
      }

      switch(enemyUnits.length) {
      case 1:
         enemyUnits[0].x = COLUMN_1_X;
         enemyUnits[0].y = ROW_2_Y;
         break;
      case 2:
         enemyUnits[0].x = COLUMN_1_X;
         enemyUnits[0].y = ROW_1_Y;
         enemyUnits[1].x = COLUMN_1_X;
         enemyUnits[1].y = ROW_3_Y;
         break;
      case 3:
         enemyUnits[0].x = COLUMN_1_X;
         enemyUnits[0].y = ROW_1_Y;
         enemyUnits[1].x = COLUMN_2_X;
         enemyUnits[1].y = ROW_2_Y;
         enemyUnits[2].x = COLUMN_1_X;
         enemyUnits[2].y = ROW_3_Y;
      }

      for(int i = 0; i < this.allyUnits.length; ++i) {
         this.allyUnits[i].faceLeft = false;
         this.allyUnits[i].resetCombat();
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i].faceLeft = true;
         enemyUnits[i].resetCombat();
      }

      // Clears leftover hit data and resets the per-battle flags and turnCount; state, index and
      // phase are not touched here.
      this.clearUnitFlags();
      autoBattle = false;
      escapeSucceeded = false;
      GameMain.inBattle = true;
      turnCount = 0;
   }

   /**
    * currentSkill refers to the GameMain.skills entry. targetMode is copied out so item use can
    * override it.
    */
   public final void loadSkill(int skillId) {
      this.currentSkill = GameMain.skills[skillId];
      this.targetMode = this.currentSkill.targetMode;
   }

   /**
    * Advances the battle by one frame: screen shake and every unit's own update run even while
    * paused, then the current state's step runs.
    */
   public final void update() {
      GameMain.updateShake();

      for(int i = 0; i < this.allyUnits.length; ++i) {
         this.allyUnits[i].update();
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i].update();
      }

      if(!paused) {
         switch(this.state) {
         case 0:
            // The intro lasts 10 updates before turn selection.
            ++index;
            if(index >= 10) {
               this.setState((byte)1);
            }
            break;
         case 1:
            done: {
               // Turn selection runs only while both sides have a living unit; otherwise control
               // drops to the end-of-battle choice below.
               if(!this.allAlliesDead()) {
                  boolean enemiesDefeated = true;
                  for(int i = 0; i < enemyUnits.length; ++i) {
                     if(enemyUnits[i].hpNow > 0) {
                        enemiesDefeated = false;
                        break;
                     }
                  }

                  if(!enemiesDefeated) {
                     // A unit holding counterPending acts ahead of the normal order. An ally uses its
                     // basic skill and an enemy its first listed skill, against the targets
                     // already built.
                     if(this.findCounterAttacker() != NO_ID) {
                        this.currentUnit = this.findCounterAttacker();
                        if(this.currentUnit < ENEMY_ID_OFFSET) {
                           this.loadSkill(chooseSkillOf(this.allyUnits[this.currentUnit]));
                           this.prepareTargets(this.allyUnits[this.currentUnit]);
                           this.addEffect(1, 3, this.allyUnits[this.currentUnit].x, this.allyUnits[this.currentUnit].y);
                        } else {
                           this.loadSkill(enemyUnits[this.currentUnit - ENEMY_ID_OFFSET].skillIds[0]);
                           this.prepareTargets(enemyUnits[this.currentUnit - ENEMY_ID_OFFSET]);
                           this.addEffect(1, 3, enemyUnits[this.currentUnit - ENEMY_ID_OFFSET].x, enemyUnits[this.currentUnit - ENEMY_ID_OFFSET].y);
                        }

                        this.setState((byte)5);
                        phase = 0;
                        break done;
                     }

                     // acted marks a unit that has already acted this round. When every living
                     // unit on both sides has acted, turnCount advances and all marks clear.
                     boolean allActed = true;
                     for(int i = 0; i < this.allyUnits.length; ++i) {
                        if(!this.allyUnits[i].acted && this.allyUnits[i].hpNow > 0) {
                           allActed = false;
                           break;
                        }
                     }

                     if(allActed) {
                        for(int i = 0; i < enemyUnits.length; ++i) {
                           if(!enemyUnits[i].acted && enemyUnits[i].hpNow > 0) {
                              allActed = false;
                              break;
                           }
                        }

                        if(allActed) {
                           ++turnCount;
                        }
                     }

                     if(allActed) {
                        for(int i = 0; i < this.allyUnits.length; ++i) {
                           this.allyUnits[i].acted = false;
                        }

                        for(int i = 0; i < enemyUnits.length; ++i) {
                           enemyUnits[i].acted = false;
                        }
                     }

                     // the fastest unit that has not acted this round goes next; enemy ids are offset by 10
                     byte bestSpeed = -1;
                     byte nextUnit = 0;
                     // The comparison is strict, so on equal speed the earlier ally wins over
                     // later allies and over every enemy.
                     for(int i = 0; i < this.allyUnits.length; ++i) {
                        if(!this.allyUnits[i].acted && this.allyUnits[i].hpNow > 0 && this.allyUnits[i].speed > bestSpeed) {
                           bestSpeed = this.allyUnits[i].speed;
                           nextUnit = (byte)i;
                        }
                     }

                     for(int i = 0; i < enemyUnits.length; ++i) {
                        if(!enemyUnits[i].acted && enemyUnits[i].hpNow > 0 && enemyUnits[i].speed > bestSpeed) {
                           bestSpeed = enemyUnits[i].speed;
                           nextUnit = (byte)(i + ENEMY_ID_OFFSET);
                        }
                     }

                     // Each new turn resets the scroll to 0, 0 and goes to state 6, where status
                     // effects run before the unit acts.
                     MapScene.resetScroll(0, 0);
                     this.currentUnit = nextUnit;
                     this.setState((byte)6);
                     phase = 0;
                     System.gc();
                     break done;
                  }
               }

               // Reached when one side is wiped out. A lost battle with hideLevels false leaves at
               // once through GameScreen state 13; a won battle, or a loss with hideLevels set,
               // goes to the result screen.
               if(this.allAlliesDead() && !hideLevels) {
                  GameScreen.setState((byte)13);
               } else {
                  this.setState((byte)11);
                  phase = 0;
               }
            }

            phase = 0;
            break;
         case 2:
            if(autoBattle) {
               this.startAutoAttack();
            }
            break;
         case 3: {
            // Picks the enemy's skill slot from aiPattern, then targets and precomputes hits as
            // the player's confirm does, but pays no skill cost.
            byte enemyIndex = (byte)(this.currentUnit - ENEMY_ID_OFFSET);
            Creature enemy = enemyUnits[enemyIndex];
            byte choice;
            switch(enemy.aiPattern) {
            case 0:
               // Below level 6, while GameMain.encounterBattle is set, the enemy always uses its first
               // skill.
               if(enemy.level < 6 && GameMain.encounterBattle) {
                  choice = 0;
               } else {
                  // The chance of a random skill grows by 4 for every full 6 levels above 6, with
                  // Java's division truncating toward zero: level 18 gives 43, levels 6 to 11 give
                  // 35, and level 0 gives 31.
                  if(SceneRenderer.randomChance((enemy.level - 6) / 6 * 4 + 35)) {
                     choice = (byte)GameMain.nextInt(enemy.skillIds.length - 1);
                  } else {
                     choice = 0;
                  }
               }
               break;
            case 1:
               // Patterns 1 to 9 cycle through skill slots by turnCount: pattern 1 uses slot 1
               // when turnCount % 5 is 0 and slot 2 when it is 3, so with turnCount starting at 0
               // it opens the battle with slot 1.
               if(turnCount % 5 == 0) {
                  choice = 1;
               } else if(turnCount % 5 == 3) {
                  choice = 2;
               } else {
                  choice = 0;
               }
               break;
            case 2:
               if(turnCount % 3 == 1) {
                  choice = 1;
               } else {
                  choice = 0;
               }
               break;
            case 3:
               if(turnCount % 5 == 2) {
                  choice = 1;
               } else if(turnCount % 5 == 3) {
                  choice = 2;
               } else {
                  choice = 0;
               }
               break;
            case 4:
               if(turnCount % 6 == 1) {
                  choice = 1;
               } else if(turnCount % 6 == 3) {
                  choice = 2;
               } else if(turnCount % 6 == 5) {
                  choice = 1;
               } else {
                  choice = 0;
               }
               break;
            case 5:
               if(turnCount % 4 == 2) {
                  choice = 1;
               } else if(turnCount % 4 == 3) {
                  choice = 2;
               } else {
                  choice = 0;
               }
               break;
            case 6:
               if(turnCount % 6 == 2) {
                  choice = 1;
               } else if(turnCount % 6 == 3) {
                  choice = 2;
               } else if(turnCount % 6 == 5) {
                  choice = 3;
               } else {
                  choice = 0;
               }
               break;
            case 7:
               if(turnCount % 4 == 1) {
                  choice = 1;
               } else {
                  choice = 0;
               }
               break;
            case 8:
               if(turnCount % 6 == 1) {
                  choice = 1;
               } else if(turnCount % 6 == 4) {
                  choice = 2;
               } else {
                  choice = 0;
               }
               break;
            case 9:
               if(turnCount % 3 == 2) {
                  choice = 1;
               } else {
                  choice = 0;
               }
               break;
            default:
               choice = 0;
            }

            // A slot beyond the enemy's skill list falls back to slot 0 after a console message.
            if(choice > enemy.skillIds.length - 1) {
               System.out.println(enemy.name + " skillType: " + choice + "   出错！！！");
               choice = 0;
            }

            this.loadSkill(enemy.skillIds[choice]);
            this.targetIndex = this.pickTarget(this.targetMode);
            this.buildTargetList(this.targetMode);
            this.prepareTargets(enemyUnits[enemyIndex]);
            phase = 0;
            this.setState((byte)5);
            break;
         }
         case 5: {
            Creature actor;
            if(this.currentUnit < ENEMY_ID_OFFSET) {
               actor = this.allyUnits[this.currentUnit];
            } else {
               actor = enemyUnits[this.currentUnit - ENEMY_ID_OFFSET];
            }

            // Each action type stages its pose by phase. Types 0 to 2 apply hits while phase is 0
            // and types 3 to 5 while phase is 1, one applySkillEffects tick per update, so
            // hitSteps count updates within that phase. Type 0 moves 40 pixels beside the first
            // target, type 1 70 pixels, and type 2 to the view's centre.
            switch(this.currentSkill.actionType) {
            case 0:
               if(phase == 0) {
                  actor.setTarget((this.targets[0].faceLeft?40:-40) + this.targets[0].x, this.targets[0].y);
                  setUnitMode(actor, (byte)5);
                  // A first target that the category 1 roll missed is put in mode 7 while the
                  // attacker closes in.
                  if(this.currentSkill.category == 1 && !this.targets[0].affected) {
                     setUnitMode(this.targets[0], (byte)7);
                  }

                  this.applySkillEffects(actor);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase == 1) {
                  setUnitMode(actor, (byte)6);
               }
               break;
            case 1:
               if(phase == 0) {
                  actor.setTarget((this.targets[0].faceLeft?70:-70) + this.targets[0].x, this.targets[0].y);
                  setUnitMode(actor, (byte)8);
                  this.applySkillEffects(actor);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase == 1) {
                  setUnitMode(actor, (byte)6);
               }
               break;
            case 2:
               if(phase == 0) {
                  actor.setTarget(MapScene.viewWidth / 2, 170);
                  setUnitMode(actor, (byte)9);
                  this.applySkillEffects(actor);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase == 1) {
                  setUnitMode(actor, (byte)6);
               }
               break;
            case 3:
               if(phase == 0) {
                  setUnitMode(actor, (byte)12);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase == 1) {
                  setUnitMode(actor, (byte)0);
                  if(this.currentSkill.effectId != 0) {
                     game.processSkillEffects(this.currentSkill.effectId, this.targets, actor.faceLeft?1:0);
                  }

                  this.applySkillEffects(actor);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase == 3 && actor.faceLeft) {
                  setUnitMode(actor, (byte)6);
               }
               break;
            case 4:
            case 5:
               if(phase == 0) {
                  setUnitMode(actor, (byte)12);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase == 1) {
                  setUnitMode(actor, (byte)1);
                  if(this.currentSkill.effectId != 0) {
                     // Type 4 sends the effect to the targets through processSkillEffects; type 5
                     // plays it once through playSkillEffect with only the facing.
                     // applySkillEffects adds no per-target effect for either.
                     if(this.currentSkill.actionType == 4) {
                        game.processSkillEffects(this.currentSkill.effectId, this.targets, actor.faceLeft?1:0);
                     } else {
                        game.playSkillEffect(this.currentSkill.effectId, actor.faceLeft?1:0);
                     }
                  }

                  this.applySkillEffects(actor);
                  this.ui.showMessage(this.currentSkill.name);
               } else if(phase >= 2) {
                  // Units with faceLeft set return with mode 6 at phase 3; the others hold mode 0.
                  if(actor.faceLeft) {
                     if(phase == 3) {
                        setUnitMode(actor, (byte)6);
                     }
                  } else {
                     setUnitMode(actor, (byte)0);
                  }
               }
               break;
            case 6:
               if(phase == 0) {
                  setUnitMode(actor, (byte)7);
                  this.ui.showMessage(this.currentSkill.name);
                  // The escape roll happens once, when actor.index is 1, with escapeChance as the
                  // chance; from index 9 on, the result is acted on.
                  if(actor.index == 1) {
                     escapeSucceeded = SceneRenderer.randomChance(actor.escapeChance);
                  }

                  if(actor.index >= 9) {
                     if(escapeSucceeded) {
                        actor.setState((byte)0);
                        GameScreen.setState((byte)13);
                     } else {
                        if(actor.index == 9) {
                           GameScreen.setScrollText(new String[]{"逃跑失败！"});
                        }

                        // After a failed roll, once the escape animation reaches its last frame
                        // the actor returns to homeX, homeY and phase jumps to 3, so the common
                        // block below ends the turn at phase 8.
                        if(actor.index >= actor.frames.length - 1) {
                           actor.setState((byte)0);
                           actor.x = actor.homeX;
                           actor.y = actor.homeY;
                           phase = 3;
                        }
                     }
                  }
               }
            }

            // This block only advances phase from 2 onward. At phase 2 the status effects and
            // the cure is applied once.
            if(phase >= 2) {
               if(phase == 2) {
                  this.applyStatusEffects(this.targets);
                  GameMain.cureStatus(this.currentSkill.cureKind, this.targets[0]);
               }

               ++phase;
            }

            // The update that raises phase from 7 to 8 also ends the turn, six updates after phase
            // 2 began.
            if(phase >= 8) {
               boolean repeatAttack;
               // A hasRepeatAttack unit's category 1 attack on a surviving target that was hit, or has no
               // counterChance, gets a 30 chance to strike again. Hits are re-rolled and the action
               // restarts from phase 0.
               if(this.currentSkill.category == 1 && actor.hasRepeatAttack && this.targets[0].hpNow > 0 && (this.targets[0].affected || this.targets[0].counterChance == 0) && SceneRenderer.randomChance(30)) {
                  this.prepareTargets(actor);
                  phase = 0;
                  this.actionCounter = 0;
                  this.addEffect(1, 2, actor.x, actor.y);
                  repeatAttack = true;
               } else {
                  repeatAttack = false;
               }

               // When the first target was flagged by this action's last hit, targets[0] becomes
               // this actor, so the counter chosen in state 1 strikes whoever hit it.
               if(!repeatAttack) {
                  this.endUnitTurn(actor);
                  if(this.targets != null && this.targets[0].counterPending) {
                     this.targets[0] = actor;
                  }
               }
            }
            break;
         }
         // Turn start for currentUnit in three stages: phases 0 to 14 play damage-over-time from
         // slot 2, phases 15 to 21 show a message for slot 4 or slot 3, and phase 22 ticks timers
         // and either ends the turn or hands the unit to the menu or the AI. A stage with nothing
         // to do jumps straight to the next.
         case 6: {
            Creature unit;
            if(this.currentUnit < ENEMY_ID_OFFSET) {
               unit = this.allyUnits[this.currentUnit];
            } else {
               unit = enemyUnits[this.currentUnit - ENEMY_ID_OFFSET];
            }

            if(phase < 15) {
               if(unit.effectTimers[2][0] == 0) {
                  phase = 15;
               } else {
                  this.ui.showMessage(unit.name + "毒发");
                  if(phase == 1) {
                     EffectQueue.enqueue(unit.x, unit.y, 21, 0, unit.y + 31);
                  }

                  if(phase == 4) {
                     // Loss is hpMax * strength / 100 but at least 1: 200 hp at strength 5 loses
                     // 10, 15 hp loses 1. The slot's turn count drops once, at phase 4.
                     short poison = (short)Math.max(1, unit.hpMax * unit.effectTimers[2][1] / 100);
                     unit.hpNow -= poison;
                     this.addEffect(poison, 0, unit.x, unit.y);
                     setUnitMode(unit, (byte)2);
                     resetSleep(unit, poison);
                     --unit.effectTimers[2][0];
                     if(unit.hpNow <= 0) {
                        int knockX = GameMain.randomRange(10, 12);
                        int knockY = GameMain.nextInt(20);
                        unit.setTarget(knockX, (GameMain.nextInt(1) == 0?-1:1) * knockY);
                        setUnitMode(unit, (byte)4);
                        unit.hpNow = 0;
                        // Dying from it ends the unit's turn here.
                        this.endUnitTurn(unit);
                     } else {
                        setUnitMode(unit, (byte)2);
                     }
                  }
               }
            }

            if(phase >= 15) {
               if(unit.effectTimers[4][0] > 0) {
                  this.ui.showMessage(unit.name + "昏迷中");
               } else if(unit.effectTimers[3][0] > 0) {
                  this.ui.showMessage(unit.name + "睡眠中");
               } else {
                  phase = 22;
               }
            }

            if(phase >= 22) {
               // Slot 4 is checked first, so a unit with both slot 4 and slot 3 running loses the
               // turn to slot 4 and only that timer drops.
               if(unit.effectTimers[4][0] > 0) {
                  --unit.effectTimers[4][0];
                  resetStatusArray(unit);
                  this.endUnitTurn(unit);
                  break;
               }

               if(unit.effectTimers[3][0] > 0) {
                  --unit.effectTimers[3][0];
                  resetStatusArray(unit);
                  this.endUnitTurn(unit);
                  break;
               }

               // Slots 6 and 5 tick only on turns the unit actually acts.
               if(unit.effectTimers[6][0] > 0) {
                  --unit.effectTimers[6][0];
               }

               if(unit.effectTimers[5][0] > 0) {
                  --unit.effectTimers[5][0];
               }

               resetStatusArray(unit);
               // allies open the command menu, enemies pick an action
               this.setState(!unit.faceLeft?(byte)2:(byte)3);
               phase = 0;
            }

            ++phase;
            break;
         }
         case 9:
            // Item use is only started from the ally menu, so the actor is an ally slot.
            this.runItemUse(this.allyUnits[this.currentUnit]);
         }
      }

   }

   /**
    * Every state change resets index and pageIndex and re-enables the menu; calling it with the
    * current state still overwrites previousState with that state.
    */
   public final void setState(byte newState) {
      index = 0;
      this.previousState = this.state;
      this.state = newState;
      this.menuActive = true;
      GameScreen.pageIndex = 0;
   }

   /**
    * Precomputes every hit of the current skill for every target before any animation plays.
    * affected records whether the target is hit at all. hitAmounts holds one amount per entry
    * of skill.powers, and applySkillEffects applies them step by step, so buildTargetList must
    * have filled targets first.
    */
   public final void prepareTargets(Creature attacker) {
      for(int i = 0; i < this.targets.length; ++i) {
         // hitAmounts is allocated fresh on each call, so a repeat attack re-rolls hits and
         // criticals.
         this.targets[i].hitAmounts = new int[this.currentSkill.powers.length];
         boolean critical;
         if(this.currentSkill.category != 1) {
            // Other categories hit every living target, and target mode 5 also reaches fallen ones.
            this.targets[i].affected = this.targets[i].hpNow > 0 || this.targetMode == 5;
            critical = false;
         } else {
            // A category 1 hit lands unless the dodge roll passes, but a target with slot 4 or
            // slot 3 running cannot dodge, and a fallen target is never hit. Critical is rolled
            // only for hits.
            this.targets[i].affected = (!SceneRenderer.randomChance(this.targets[i].dodgeChance) || this.targets[i].effectTimers[4][0] != 0 || this.targets[i].effectTimers[3][0] != 0) && this.targets[i].hpNow > 0;
            if(SceneRenderer.randomChance(attacker.critChance) && this.targets[i].affected) {
               critical = true;
            } else {
               critical = false;
            }
         }

         // attacker.critical is overwritten for each target, so after the loop it holds the
         // critical result of the last target only; the amounts below read it for the current
         // target.
         attacker.critical = critical;
         Creature target = this.targets[i];
         Skill skill = this.currentSkill;

         // Each hit uses its own power percent. For categories 1 to 3, Math.max keeps any nonzero
         // power at 1 or more even when defense outweighs attack, though applySkillEffects never
         // applies a missed target's amount.
         for(int hit = 0; hit < skill.powers.length; ++hit) {
            if(skill.category != 0 && skill.category != 6) {
               switch(skill.category) {
               case 1:
               case 2:
                  // Attack is scaled by the attacker's slot 5 strength plus attackBonus, as a share
                  // of 100. The target's reduction is attackAbsorb plus its slot 6 strength. Example:
                  // attack 60, slot 5 strength 20 and attackBonus 0 give an attack of 60*120/100 =
                  // 72.
                  target.hitAmounts[hit] = Math.max(skill.powers[hit] == 0?0:1, target.affected?computeDamage((short)(attacker.attack * (attacker.effectTimers[5][1] + 100 + attacker.attackBonus) / 100), target.defense, target.attackAbsorb + target.effectTimers[6][1], skill.powers[hit], attacker.critical):0);
                  break;
               case 3:
                  // Magic is scaled by magicBonus and meets resistance and magicAbsorb: magic 50
                  // with magicBonus 20 attacks at 60.
                  target.hitAmounts[hit] = Math.max(skill.powers[hit] == 0?0:1, target.affected?computeDamage((short)(attacker.magic * (attacker.magicBonus + 100) / 100), target.resistance, target.magicAbsorb, skill.powers[hit], attacker.critical):0);
                  break;
               case 4:
                  int amount;
                  if(target.affected) {
                     // Category 4 is a share of the target's hpMax: power 25 on 200 hp gives 50.
                     amount = (attacker.critical?2:1) * (target.hpMax * skill.powers[hit] / 100);
                  } else {
                     amount = 0;
                  }

                  target.hitAmounts[hit] = amount;
                  break;
               default:
                  target.hitAmounts[hit] = 0;
               }
            } else {
               // Categories 0 and 6 use the power itself as a flat amount.
               target.hitAmounts[hit] = target.affected?skill.powers[hit]:0;
            }
         }
      }

   }

   /**
    * Turns a target mode into the targets array; modes are relative to the actor. 0 and 1 take one
    * unit of its own side at targetIndex, and 5 the same slot even if fallen. 2 takes all living
    * own units, 3 one opposing unit, 4 all living opposing units. 6 takes every unit on both
    * sides, alive or not. 7 and 8 take one or two opposing or own units. currentUnit below 10
    * means an ally is acting.
    */
   public final void buildTargetList(int mode) {
      int filled = 0;
      this.targets = null;
      switch(mode) {
      case 0:
      case 1:
      case 5:
         this.targets = new Creature[1];
         this.targets[0] = this.currentUnit < ENEMY_ID_OFFSET?this.allyUnits[this.targetIndex]:enemyUnits[this.targetIndex];
         break;
      case 2: {
         this.targets = new Creature[countAlive(this.currentUnit < ENEMY_ID_OFFSET?this.allyUnits:enemyUnits)];
         if(this.currentUnit < ENEMY_ID_OFFSET) {
            // skipped carries over between picks, so each pick starts after the previous one: with
            // slot 1 fallen, the picks are slots 0 and 2.
            int skipped = 0;
            for(; filled < this.targets.length; ++filled) {
               for(int slot = filled + skipped; slot < this.allyUnits.length; ++slot) {
                  if(this.allyUnits[slot].hpNow > 0) {
                     this.targets[filled] = this.allyUnits[slot];
                     break;
                  }

                  ++skipped;
               }
            }
            break;
         }

         int skipped = 0;
         for(; filled < this.targets.length; ++filled) {
            for(int slot = filled + skipped; slot < enemyUnits.length; ++slot) {
               if(enemyUnits[slot].hpNow > 0) {
                  this.targets[filled] = enemyUnits[slot];
                  break;
               }

               ++skipped;
            }
         }
         break;
      }
      case 3:
         this.targets = new Creature[1];
         this.targets[0] = this.currentUnit < ENEMY_ID_OFFSET?enemyUnits[this.targetIndex]:this.allyUnits[this.targetIndex];
         break;
      case 4: {
         this.targets = new Creature[countAlive(this.currentUnit < ENEMY_ID_OFFSET?enemyUnits:this.allyUnits)];
         if(this.currentUnit < ENEMY_ID_OFFSET) {
            for(int n = 0; n < this.targets.length; ++n) {
               // Here filled counts skipped slots, the role skipped plays in the other branches.
               int slot = n + filled;
               while(slot < enemyUnits.length) {
                  if(enemyUnits[slot].hpNow > 0) {
                     this.targets[n] = enemyUnits[slot];
                     break;
                  }

                  ++filled;
                  ++slot;
               }
            }
            break;
         }

         int skipped = 0;
         for(; filled < this.targets.length; ++filled) {
            int slot = filled + skipped;
            while(slot < this.allyUnits.length) {
               if(this.allyUnits[slot].hpNow > 0) {
                  this.targets[filled] = this.allyUnits[slot];
                  break;
               }

               ++skipped;
               ++slot;
            }
         }
         break;
      }
      case 6:
         // Mode 6 lists allies then enemies, fallen ones included; prepareTargets marks the fallen
         // ones unaffected.
         this.targets = new Creature[this.allyUnits.length + enemyUnits.length];
         for(; filled < this.allyUnits.length; ++filled) {
            this.targets[filled] = this.allyUnits[filled];
         }

         for(int slot = this.allyUnits.length; slot < this.targets.length; ++slot) {
            this.targets[slot] = enemyUnits[slot - this.allyUnits.length];
         }
         break;
      case 7:
         if(this.secondTargetIndex != -1) {
            this.targets = new Creature[2];
            this.targets[0] = this.currentUnit < ENEMY_ID_OFFSET?enemyUnits[this.targetIndex]:this.allyUnits[this.targetIndex];
            this.targets[1] = this.currentUnit < ENEMY_ID_OFFSET?enemyUnits[this.secondTargetIndex]:this.allyUnits[this.secondTargetIndex];
         } else {
            this.targets = new Creature[1];
            this.targets[0] = this.currentUnit < ENEMY_ID_OFFSET?enemyUnits[this.targetIndex]:this.allyUnits[this.targetIndex];
         }
         break;
      case 8:
         if(this.secondTargetIndex != -1) {
            this.targets = new Creature[2];
            this.targets[0] = this.currentUnit < ENEMY_ID_OFFSET?this.allyUnits[this.targetIndex]:enemyUnits[this.targetIndex];
            this.targets[1] = this.currentUnit < ENEMY_ID_OFFSET?this.allyUnits[this.secondTargetIndex]:enemyUnits[this.secondTargetIndex];
         } else {
            this.targets = new Creature[1];
            this.targets[0] = this.currentUnit < ENEMY_ID_OFFSET?this.allyUnits[this.targetIndex]:enemyUnits[this.targetIndex];
         }
      }

   }

   /**
    * Same test as allAlliesDead, visible to the rest of the package.
    */
   final boolean isPartyDefeated() {
      for(int i = 0; i < this.allyUnits.length; ++i) {
         if(this.allyUnits[i].hpNow > 0) {
            return false;
         }
      }

      return true;
   }

   final boolean isCurrentUnit(int unitId) {
      // False during the intro. The range check admits ids up to 10, so enemy slot 0 (id 10) can
      // also match.
      return this.state != 0 && this.currentUnit <= ENEMY_ID_OFFSET && this.currentUnit == unitId;
   }

   /**
    * Queues one frame: background and floor, ally status slots unless paused, floating numbers,
    * units, then the state's overlay. Floating numbers advance one frame per paint, and the result
    * screen and an auto attack's start also run here, so their timing follows paint calls.
    */
   public final void paint() {

      SceneRenderer.queueImage(BACKGROUND_IMAGE_IDS[GameMain.view.battleBg], MapScene.scrollX, MapScene.scrollY, SceneRenderer.TOP, (byte)0, 2);
      GameMain.fillView(0, 1);
      SceneRenderer.queueImage(16, MapScene.scrollX, MapScene.scrollY + MapScene.viewHeight, SceneRenderer.BOTTOM, (byte)0, 620);
      SceneRenderer.queueImage(16, MapScene.scrollX + MapScene.viewWidth / 2, MapScene.scrollY + MapScene.viewHeight, SceneRenderer.BOTTOM, (byte)1, 620);
      if(!paused) {
         // The auto label blinks, visible 3 of every 6 animation frames.
         if(autoBattle && GameScreen.animFrame % 6 < 3) {
            SceneRenderer.queueTextOutlined((byte)4, "自动", MapScene.scrollX + 120, MapScene.scrollY + 50, SceneRenderer.anchorCenter, 0, 16711680, 9999);
         }

         SceneRenderer.queueImage(12, MapScene.scrollX + 3, MapScene.scrollY + MapScene.viewHeight - 2, SceneRenderer.BOTTOM, (byte)0, 620);
         SceneRenderer.queueImage(12, MapScene.scrollX + 215, MapScene.scrollY + MapScene.viewHeight - 2, SceneRenderer.BOTTOM, (byte)1, 620);
         int left = MapScene.scrollX;
         int top = MapScene.scrollY + MapScene.viewHeight - 66;

         for(int i = 0; i < this.allyUnits.length; ++i) {
            // Status slots sit 57 pixels apart, starting 38 pixels in.
            this.ui.drawSlot(this.allyUnits[i], left + 38 + i * 57, top, i, 620);
         }
      }

      for(int i = 0; i < this.effectQueue.size(); ++i) {
         int[] effect = (int[])this.effectQueue.elementAt(i);
         int width = 13;
         int height = 17;
         int image = 0;
         switch(effect[1]) {
         case 0:
            image = 18;
            width = 13;
            height = 17;
            break;
         case 1:
            image = 19;
            width = 13;
            height = 17;
            break;
         case 2:
            image = 168;
            width = 42;
            height = 22;
            break;
         case 3:
            image = 168;
            width = 42;
            height = 22;
         }

         // Kinds 2 and 3 use the left and right 42-pixel halves of image 168.
         if(effect[1] == 2) {
            SceneRenderer.queueImageRegion(image, effect[2] - width / 2, effect[3] + this.animOffsets[1][effect[4]], 0, 0, 42, 22, SceneRenderer.BOTTOM, (byte)0, effect[3] + 31);
         } else if(effect[1] == 3) {
            SceneRenderer.queueImageRegion(image, effect[2] - width / 2, effect[3] + this.animOffsets[1][effect[4]], 42, 0, 42, 22, SceneRenderer.BOTTOM, (byte)0, effect[3] + 31);
         } else {
            // Numbers are centred on x using 13-pixel digits with 1-pixel gaps: 125 has 3 digits,
            // 41 pixels, so it starts at x - 20.
            byte digits = (byte)SceneRenderer.digitCount(effect[0]);
            int left = effect[2] - (width * digits + (digits - 1)) / 2;
            int drawX = this.animOffsets[0][effect[4]] + left;
            SceneRenderer.queueNumber(effect[0], image, drawX, this.animOffsets[1][effect[4]] + effect[3], width, height, 1, 3, effect[3] + 31);
         }

         ++effect[4];
         if(effect[4] >= this.animOffsets[0].length) {
            // Removing at i and stepping i back keeps the next entry from being skipped.
            this.effectQueue.removeElementAt(i);
            --i;
         }
      }

      for(int i = 0; i < enemyUnits.length; ++i) {
         enemyUnits[i].draw();
      }

      for(int i = 0; i < this.allyUnits.length; ++i) {
         this.allyUnits[i].draw();
      }

      if(paused) {
         GameMain.fillView(0, 1);
      }

      switch(this.state) {
      case 0:
         if(!paused) {
            this.ui.showMessage("战斗即将开始！");
         }
         break;
      case 2:
         if(autoBattle) {
            // Auto battle can start from paint as well as from update; whichever runs first moves
            // the state to 5.
            this.startAutoAttack();
         } else {
            this.drawSelectionBox(this.allyUnits[this.currentUnit].x, this.allyUnits[this.currentUnit].y);
            int left = MapScene.scrollX;
            int top = MapScene.scrollY + MapScene.viewHeight - 66;
            SceneRenderer.queueImage(9, left, top, SceneRenderer.BOTTOM, (byte)0, 620);
            SceneRenderer.queueImage(9, left + 120, top, SceneRenderer.BOTTOM, (byte)1, 620);

            // Five 26-pixel icons 29 pixels apart; the selected one uses the lower 13-pixel row.
            for(int i = 0; i < 5; ++i) {
               SceneRenderer.queueImageRegion(17, left + 35 + i * 29, top - 3, i * 26, i == index?13:0, 26, 13, SceneRenderer.BOTTOM, (byte)0, 620);
            }

            if(!canEscape) {
               left += 35;
               top -= 3;
               // Image 187 lands at left + 151, the fifth icon's position, covering the escape
               // entry.
               SceneRenderer.queueImage(187, left + 116, top, SceneRenderer.BOTTOM, (byte)0, 620);
            }

            this.ui.showMessage(this.allyUnits[this.currentUnit].name + "行动中");
         }
         break;
      case 4:
         switch(this.previousState) {
         case 2:
         case 7:
         case 10:
            this.drawTargetSelection(this.targetMode);
            return;
         default:
            return;
         }
      case 7: {
         int left = MapScene.scrollX;
         int top = MapScene.scrollY;
         this.ui.drawInventory(left + 32, top + 58, this.ui.battleItems, 800);
         GameScreen.drawBanner(top + 58 + 3, 1, 800);
         // handleKey reads cellHasItem on the next confirm.
         this.ui.cellHasItem = this.ui.battleItems[this.ui.cellIndex][0] != 0;
         break;
      }
      case 10: {
         Creature unit = this.allyUnits[this.currentUnit];
         int left = MapScene.scrollX;
         int top = MapScene.scrollY;
         this.ui.drawSkillPanel(unit, left + 32, top + 58, 800);
         this.ui.drawSkillList(unit, left + 32, top + 58, 800);
         break;
      }
      case 11:
         // The result screen advances here, once per paint.
         this.updateResultScreen();
         break;
      case 12:
         this.ui.drawTable(MapScene.scrollX, MapScene.scrollY, this.ui.itemTable, 800);
         break;
      case 13:
         this.ui.drawTable(MapScene.scrollX, MapScene.scrollY, this.ui.itemTable, 800);
         this.ui.drawBuyDialog(MapScene.scrollX, MapScene.scrollY, 810);
      }

   }

   static {
      MODE_TARGET = 2;
      MODE_SKILL = 3;
      MODE_ITEM = 4;
      MODE_ANIMATE = 6;
      MODE_WAIT = 5;
      MODE_MENU = 7;
      MODE_RESULT = 9;
      MODE_ESCAPE = 10;
      MODE_PLAN = 11;
      MODE_SUMMARY = 12;
      MODE_EXIT = 13;
      index = 0;
      secondaryIndex = 0;
      phase = 0;
      // Escape is allowed by default and the reward multipliers start at 4.
      canEscape = true;
      hideLevels = false;
      escapeSucceeded = false;
      lastSkill = NO_ID;
      expGain = (byte)4;
      moneyGain = (byte)4;
      BACKGROUND_IMAGE_IDS = new short[]{1, 2, 2, 4, 2, 5};
   }
}
