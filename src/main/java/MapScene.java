/*
 * MapScene loads and runs the current map: two tile layers, decoration objects, puzzle objects and
 * arrow markers. It answers walkability and hit queries, moves the scroll position toward a
 * target, and queues all map drawing each frame. Most state is static and shared with the rest of
 * the game: mapLayers, mapSize, tile sizes, scroll position and the object tables. setProperty
 * must supply mapId and datName before loadMap reads the files. After that, draw, scrollTo and
 * isWalkable run against the loaded data. Tile layers are stored column-major, so a cell's index
 * is column * mapSize[1] + row.
 */
import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;

public final class MapScene {
    /**
     * Shared game instance used for file loading, the npcs array, screen shake and player
     * targeting. Each constructor call replaces it.
     */
    static GameMain game;
    /**
     * Fixed at 240 by the constructor, whatever width is passed in.
     */
    static int viewWidth;
    public static final byte stateIdle = 0;
    public static final byte stateActive = 1;
    public static final byte stateDone = 2;
    /**
     * Fixed at 320 by the constructor; particles and scroll clamping use it.
     */
    static int viewHeight;
    /**
     * Read from each map file header. tileAt and draw divide by these sizes, so a map must be
     * loaded before those calls.
     */
    static byte tileWidth;
    static byte tileHeight;
    public static final byte kindEmpty = 0;
    public static final byte kindWall = 1;
    public static final byte kindDoor = 2;
    public static final byte kindWater = 3;
    public static final byte kindGrass = 4;
    public static final byte kindRock = 5;
    public static final byte facingRight = 1;
    public static final byte facingLeft = 0;
    public static final byte facingDown = 2;
    /**
     * Pixel position of the view's top-left corner in map space. scrollTo keeps it between 0 and
     * map width minus viewWidth.
     */
    static int scrollX;
    static int scrollY;
    public static final byte eventNone = 0;
    public static final byte eventPlayer = 1;
    public static final byte eventCoin = 2;
    public static final byte eventEnemy = 3;
    public static final byte eventChest = 4;
    public static final byte itemNone = 0;
    public static final byte itemKey = 1;
    public static final byte itemBomb = 2;
    public static final byte itemShield = 3;
    public static final byte itemHeal = 4;
    public static final byte itemFood = 5;
    public static final byte itemGem = 6;
    /**
     * Rows loaded from /data/sg<mapId>.bin. Column 0 is the type (0, 1 or 2), 1 and 2 are x and
     * the bottom y, 4 is the state, and 5 is the armed flag used by type 0.
     */
    static short[][] puzzleObjects;
    /**
     * Rows loaded from /data/ck<mapId>.bin. A non-zero column 0 shifts directions 0 and 2 right by
     * 8 pixels, columns 1 and 2 are the position, and column 3 is the direction 0 to 3.
     */
    static short[][] mapArrows;
    static short[][] flags;
    static boolean particlesActive;
    /**
     * Fifteen rows of x, y, sprite row, direction, rise speed and depth offset. initParticles
     * creates the rows.
     */
    static short[][] particles;
    static int bannerX;
    /**
     * Rows as the loader returned them. objects holds per-row copies, so marking an object (for
     * example, direction 10) leaves these values untouched.
     */
    public static short[][] decorations;
    static int bgmId;
    static int bannerY;
    /**
     * Column 0 is a sprite id looked up in spriteTable, columns 1 and 2 are x and the bottom y,
     * and column 3 is passed as the draw direction.
     */
    static short[][] objects;
    public static byte cgMode;
    static boolean scrolling;
    /**
     * Index 0 is the column count and index 1 the row count. Both are read as unsigned bytes, so
     * each lies between 0 and 255.
     */
    static int[] mapSize = new int[2];
    /**
     * Layer 0 comes from "<dat>b.dat" and layer 1 from "<dat>a.dat". In each byte the low 6 bits
     * pick a tile and bits 6 to 7 are passed to drawImage as its last argument. -1 marks an empty
     * cell.
     */
    static byte[][] mapLayers = new byte[2][];
    static boolean showPoem = false;
    public static boolean cgShowing = false;
    public static byte scrollSpeed = 10;
    /**
     * Counts up on map 66 while the player stays on trap tiles. It returns to 0 when the player
     * steps off them.
     */
    static int trapCounter = 0;
    /**
     * Index into game.npcs that gets a light column drawn around it, or -1 for none.
     */
    static byte lightNpc = -1;
    static byte fengYingNpc = -1;
    /**
     * Map id on which the banner at (bannerX, bannerY) is drawn, or -1 for no banner.
     */
    static int bannerMapId = -1;
    /**
     * Notified once by scrollTo when a scroll flagged by scrolling reaches its target; pendingPath
     * is the argument passed.
     */
    EventScript listener;
    String pendingPath;
    byte mapId;
    String mapName;
    String datName;
    byte[] enemyIds;
    String[] enemyNames;
    int enemyLevel;
    short battleBg;
    int openEffect;
    int closeEffect;
    int offsetX;
    int offsetY;
    /**
     * Per-layer flag words, indexed by the tile number in a cell's low 6 bits and loaded alongside
     * tileNames.
     */
    short[][] tileFlags = new short[2][];
    String[][] tileNames = new String[2][];
    /**
     * Rows of sprite id, image id, x offset, y offset, hit width and hit height. Each id equals
     * its row index (0 to 71), so the row index from spriteIndexOf, which draw switches on,
     * matches the id. A zero width or height makes findObjectAt ignore the object.
     */
    final short[][] spriteTable = { 
            {0,100,-26,0,16,16},
            {1,101,-16,0,16,16},
            {2,102,3,-3,64,64},
            {3,109,2,0,0,0},
            {4,110,0,0,64,48},
            {5,111,-1,-4,16,16},
            {6,112,0,0,16,16},
            {7,113,-8,2,16,32},
            {8,114,0,0,48,32},
            {9,115,-2,2,32,48},
            {10,116,0,0,96,48},
            {11,117,0,0,0,0},
            {12,118,0,0,0,0},
            {13,262,0,0,0,0},
            {14,262,0,0,0,0},
            {15,262,0,0,0,0},
            {16,119,-8,-3,16,16},
            {17,121,0,0,144,48},
            {18,122,0,0,176,64},
            {19,123,0,0,128,64},
            {20,124,0,0,96,80},
            {21,126,0,0,48,16},
            {22,127,0,0,32,16},
            {23,128,-26,0,16,16},
            {24,129,0,0,48,16},
            {25,130,-26,0,16,16},
            {26,131,1,0,0,0},
            {27,132,-1,-2,16,16},
            {28,133,0,0,32,32},
            {29,134,2,-2,32,32},
            {30,135,2,-2,32,32},
            {31,136,0,0,0,0},
            {32,137,-32,0,32,32},
            {33,138,0,0,32,16},
            {34,140,-16,0,32,32},
            {35,142,0,0,112,16},
            {36,143,2,0,16,16},
            {37,144,0,0,0,0},
            {38,145,0,0,16,16},
            {39,146,-5,1,0,0},
            {40,147,-5,1,0,0},
            {41,148,-5,1,0,0},
            {42,262,0,0,0,0},
            {43,149,0,0,0,0},
            {44,262,0,0,0,0},
            {45,262,0,0,0,0},
            {46,150,0,0,16,16},
            {47,151,0,0,32,16},
            {48,152,5,0,48,32},
            {49,153,5,0,48,32},
            {50,155,0,0,48,10},
            {51,156,0,0,48,10},
            {52,157,8,-2,0,0},
            {53,159,0,0,0,0},
            {54,160,0,0,0,0},
            {55,161,0,0,0,0},
            {56,162,-2,0,16,16},
            {57,163,2,0,48,16},
            {58,164,0,0,48,32},
            {59,165,0,0,32,16},
            {60,166,-26,0,32,32},
            {61,262,0,0,32,16},
            {62,158,0,0,0,0},
            {63,262,0,0,0,0},
            {64,263,0,0,0,0},
            {65,125,10,0,0,0},
            {66,103,1,0,48,32},
            {67,104,-12,5,32,16},
            {68,105,2,0,32,15},
            {69,106,0,2,32,16},
            {70,107,0,3,16,16},
            {71,254,0,0,0,0}};
    /**
     * Four x, y, width, height regions of image 139, cycled by animFrame % 4 above sprite row 27.
     */
    byte[][] cycleFrames = { {0,0,13,20},{13,0,16,20},{0,20,14,20},{14,20,15,20}};
    /**
     * Six 17x17 regions of image 141. Rows 0 to 2 serve arrow directions 0 and 2, and rows 3 to 5
     * serve directions 1 and 3.
     */
    byte[][] arrowFrames = { {0,0,17,17},{17,0,17,17},{34,0,17,17},{0,17,17,17},{17,17,17,17},{34,17,17,17}};
    short idleTimer = 0;
    /**
     * Set in draw when all four corners of the player's box lie inside object cells; cleared when
     * they do not.
     */
    boolean onTrigger = false;
    boolean triggered = false;
    /**
     * Source regions in image 0xa7, chosen by each particle's column 2.
     */
    private byte[][] particleSprites = { {0, 0, 44, 51}, {44, 0, 13, 14}, {44, 14, 18, 21}};
    
    /**
     * The w and h arguments are not used; the view is always 240x320 and scrolling starts at the
     * origin.
     */
    public MapScene(GameMain g,int w,int h){
    	viewWidth = 240;
        viewHeight = 320;
        resetScroll(0, 0);
        game = g;
    }
    
    /**
     * Reads /data/<fileName>.bin, except on map 59, which always uses a fixed file. If the loader
     * returns null, objects keeps its previous value, which is why loadMap clears it first.
     */
    private void loadDecorations(String fileName) {
        String binFile = "/data/" + fileName + ".bin";
        if (mapId == 59) {
            binFile = "/data/binghu.bin";
        }

        decorations = game.loadMapObjects(binFile);
        if(decorations==null)return;
        // Each row is copied so that draw and trap logic can change objects while decorations
        // keeps the loaded values.
        objects = new short[decorations.length][];
        for (int i = 0; i < objects.length; i++) {
            short[] obj = decorations[i];
            objects[i] = new short[obj.length];
            System.arraycopy(obj, 0, objects[i], 0, obj.length);
        }
    }

    public static void clearMapCache() {
        // Both layers become null, so loadMapLayer must run for both before drawing or
        // walking checks.
        mapLayers = new byte[2][];
        // Requests collection so the previous map's layer arrays can be freed before the new ones
        // are allocated.
        System.gc();
    }

    /**
     * Expected format: columns byte, rows byte, tile width, tile height, then columns*rows tile
     * bytes. After that comes a short count, then that many entries, each a length-prefixed name
     * followed by a short flag word. For example, 30 columns by 40 rows gives 1200 tile bytes.
     * mapSize and the tile sizes are shared, so each layer load overwrites those of the one
     * before. Errors are printed and swallowed, which can leave the layer partly filled.
     */
    private void loadMapLayer(String path,int layer){
    	DataInputStream stream = new DataInputStream(MIDPHelper.C(path));
    	try {
    		mapSize[0] = SceneRenderer.unsignedByte(stream.readByte());
		    mapSize[1] = SceneRenderer.unsignedByte(stream.readByte());
		    tileWidth = stream.readByte();
		    tileHeight = stream.readByte();
		    int tileCount = mapSize[0] * mapSize[1];
		    mapLayers[layer] = new byte[tileCount];
		    stream.read(mapLayers[layer]);
        byte[] nameBuf;
        short flagCount = stream.readShort();
        this.tileNames[layer] = new String[flagCount];
        this.tileFlags[layer] = new short[flagCount];
        for (int i=0;i<flagCount;i++){
        	nameBuf = new byte[stream.readByte()];
            stream.read(nameBuf);
            // The name bytes are decoded with the platform's default charset.
            this.tileNames[layer][i] = new String(nameBuf);
            this.tileFlags[layer][i] = stream.readShort();
        }
        stream.close();
    	}catch (Exception e) {
    		System.out.println("map error:" + layer);
			e.printStackTrace();
		}
    }
    
    /**
     * Type 0 returns to state 1 and unarmed, type 1 returns to state 1, and type 2 returns to
     * state 0. Other types are left alone. puzzleObjects must be non-null, since it is not checked
     * here.
     */
    static void resetPuzzleStates() {
        for (int i = 0; i < puzzleObjects.length; i++) {
            switch (puzzleObjects[i][0]) {
            case 0:
                puzzleObjects[i][4] = 1;
                puzzleObjects[i][5] = 0;
                break;
            case 1:
                puzzleObjects[i][4] = 1;
                break;
            case 2:
                puzzleObjects[i][4] = 0;
                break;
            }
        }
    }
    
    /**
     * Each particle starts anywhere inside the view, with a random sprite row, direction, rise
     * speed from randomRange(2, 8) and a depth offset below 10.
     */
    static void initParticles() {
        particles = new short[15][6];
        for (int i = 0; i < particles.length; i++) {
            particles[i][0] = (short)GameMain.nextInt(viewWidth);    
            particles[i][1] = (short)GameMain.nextInt(viewHeight);  
            particles[i][2] = (short)GameMain.nextInt(2);             
            particles[i][3] = (short)GameMain.nextInt(3);                 
            particles[i][4] = (short)GameMain.randomRange(2, 8); 
            particles[i][5] = (short)GameMain.nextInt(10);            
        }
    }

    /**
     * Turns pixel coordinates into a column-major cell index. For example, with 16-pixel tiles and
     * 40 rows, (40, 70) is column 2, row 4, index 84. An index outside the array gives -1, the
     * same value as an empty cell.
     */
    private static byte tileAt(int x, int y,int layer) {
        int cellX = x / tileWidth;
        int cellY = y / tileHeight;
        int idx = cellX * mapSize[1] + cellY;
        return (idx < 0 || idx >= mapLayers[layer].length) ? -1 : mapLayers[layer][idx];
    }
    
    /**
     * Both arguments are ignored; the scroll always goes back to (0, 0).
     */
    public static void resetScroll(int x, int y) {
        scrollX = 0;
        scrollY = 0;
    }
   
    /**
     * Linear search on column 0 that returns the first matching row, or -1 when no row has the id.
     */
    private int spriteIndexOf(int id) {
        int idx = -1;
        for (int i = 0; i < spriteTable.length; i++) {
            if (spriteTable[i][0] == id) {
                idx = i;
                break;
            }
        }
        return idx;
    }
    
    /**
     * Tests a point against each puzzle object's box: x from ox inclusive to ox+width exclusive, y
     * strictly between oy-height and oy. Types 0 and 1 are 16x16 and type 2 is 32x16; other types
     * have zero size and are never hit. Types 0 and 2 can end the scan, but a type-1 hit only
     * changes state and the scan goes on.
     */
    static byte hitObject(int x, int y) {
        int width = 0;
        int height = 0;
        if (puzzleObjects == null) {
            return -1;
        }
        for (int i = 0; i < puzzleObjects.length; i++) {
            short type = puzzleObjects[i][0];
            short ox = puzzleObjects[i][1];
            short oy = puzzleObjects[i][2];
            short state = puzzleObjects[i][4];
            switch (type) {
            case 0: 
            case 1:
                width = 16;
                height = 16;
                break;
            case 2:
                width = 32;
                height = 16;
                break;
            default:
                width = 0;
                height = 0;
            }
            if (x >= ox  && x < ox + width) {
                if (y < oy && y > oy - height) {
                    switch (type) {
                    case 0: 
                        if (state == 1) {
                            puzzleObjects[i][5] = 1;
                            // Return codes: -1 means no hit, a non-negative index is a plain hit,
                            // and -2 - index is an armed type-0 object, so index 0 gives -2 and
                            // index 1 does not give -1. Indices above 126 wrap in the byte cast.
                            return (byte)(-2 - i);
                        }
                        return (byte)i;
                    // A type-2 object in state 0 counts as a hit. In any other state it is skipped
                    // and the scan continues.
                    case 2: 
                        if (state == 0) {
                            return (byte)i;
                        }
                        break;
                    // A type-1 object in state 1 is switched to state 0 with a three-frame shake.
                    // This is not reported as a hit, so repeated calls affect it only once.
                    case 1: 
                        if (state == 1) {
                            game.shakeTimer = 3;
                            puzzleObjects[i][4] = 0;
                        }
                    }
                }
            }
        }
        return -1;
    }
    
    // reports whether the point lies in any object's 16x16 cell; no object counts while flying
    private static byte blockedAt(int x, int y) {
        if (objects != null && !game.flying) {
            for (int i = 0; i < objects.length; i++) {
                short ox = objects[i][1];
                short oy = objects[i][2];
                // As in hitObject, oy is the exclusive bottom edge of the 16-pixel cell.
                if (x >= ox && x < ox + 16 && y < oy && y > oy - 16) {
                    return -1;
                }
            }
        }
        return 0;
    }
    
    /**
     * The listener fires only once scrollTo runs with scrolling set and the view comes within 6
     * pixels of the target. It then clears both fields.
     */
    public final void setListener(EventScript script,String path) {
    	listener = script;
    	pendingPath = path;
    }
    
    /**
     * Needs datName and mapId, which setProperty supplies. Each tile layer is read and its tile
     * images registered right away, because tileNames[layer] is filled only by that layer's load.
     * Decorations, puzzle objects and arrows follow.
     */
    public final void loadMap() {
        MapScene.clearMapCache();
        decorations = null;
        objects = null;
        // With the fixed 240x320 view these are 120 and 180, so the followed point sits centered
        // horizontally and 20 pixels below the vertical middle.
        offsetX = viewWidth / 2;
        offsetY = viewHeight / 2 + 20;
        this.loadMapLayer("/map/" + datName + "b.dat",0);
        SceneRenderer.loadImageMap(tileNames[0], 1);
        this.loadMapLayer("/map/" + datName + "a.dat",1);
        SceneRenderer.loadImageMap(tileNames[1], 2);
	    this.loadDecorations(datName);
	    
	    String path = "/data/sg" + mapId + ".bin";
	    puzzleObjects = null;
	    puzzleObjects = game.loadMapObjects(path);
	    // On map 103, once event flag 15 is set, the map loads with no puzzle objects.
	    if (mapId == 103 && Config.eventFlags[15] == 1) {
	        puzzleObjects = null;
	    }
	    mapArrows = null;
	    path = "/data/ck" + mapId + ".bin";
	    mapArrows = game.loadMapObjects(path);
    }
    
    /**
     * Maps the battleBg index to an image id. Only ids 1, 2, 4 and 5 are fetched ahead; any other
     * id does nothing here.
     */
    public final void preloadBattleBg() {
    	short bgImage = BattleScene.BACKGROUND_IMAGE_IDS[this.battleBg];
    	switch (bgImage) {
    	case 1:
    		   SceneRenderer.getImage(1);
    		  break;
    	case 2:
    		   SceneRenderer.getImage(2);
    		  break;
    	case 4:
    		   SceneRenderer.getImage(4);
    		  break;
    	case 5:
    		   SceneRenderer.getImage(5);
    		  break;
    	}
    }
    
    /**
     * Draws tiles straight onto g, or a CG backdrop instead when cgShowing is set. Overlays,
     * objects, puzzle pieces, arrows, particles, light and banner then go to SceneRenderer queues
     * with depth values. Trap and puzzle state also change here, so those rules advance once per
     * drawn frame.
     */
    public final void draw(Graphics g) {
        int cgImage = 0;
        if (mapLayers != null) {
        if (MapScene.cgShowing) {
            switch (cgMode) {
            case 0: 
                cgImage = 21;
                break;
            case 1: 
            	cgImage = 22;
                break;
            }
            game.fillView(0,4800);
            // cgMode -1 queues no backdrop and mode 1 queues image 22 below. This call covers the
            // rest: mode 0 with image 21, other modes with image 0.
            if (cgMode != -1 && cgMode != 1) {
                SceneRenderer.queueImage(cgImage, scrollX, scrollY + 39, SceneRenderer.TOP, (byte)0, 4800);
            }
            if (cgMode == 1) {
                SceneRenderer.queueImage(22, scrollX, scrollY + 39, SceneRenderer.TOP, (byte)0, 4800);
                // Floaters are re-initialised on every draw in cgMode 1.
                GameMain.initFloaters();
                GameMain.updateFloaters();
                game.drawFloaters();
            }
        } else {
            int cellIdx = 0;
            int colCount = 0;
            int rowCount = 0;
            int tx = 0;
            int ty = 0;
            int tileImage = 0;
            // First visible cell, in column-major order. For example, with scroll (100, 50),
            // 16-pixel tiles and 40 rows, this is column 6, row 3, index 243. The loops then cover
            // 240/16+2 = 17 columns and 320/16+2 = 22 rows.
            cellIdx = scrollX / tileWidth * mapSize[1] + scrollY/ tileHeight;
            colCount = viewWidth / tileWidth + 2;
            rowCount = viewHeight / tileHeight + 2;
            for (int j = 0; j < colCount; j++) {
                int base = cellIdx + j * mapSize[1];
                for (int i = base; i < base + rowCount; i++) {
                    if (i < mapLayers[1].length && i >= 0) {
                        // Layer 1 tiles use images 600 plus the tile number. For example, byte 69
                        // gives tile 5 with 1 in bits 6 to 7.
                        tileImage = mapLayers[1][i] & 63;
                        tx = i / mapSize[1] * tileWidth;
                        ty = i % mapSize[1] * tileHeight;
                        int offset = game.shakeOffset();
                        // Empty layer-1 cells are filled black and take no shake offset.
                        if (mapLayers[1][i] == -1) {
                            g.setColor(0);
                            g.fillRect(tx - scrollX, ty - scrollY, tileWidth, tileHeight);
                        } else {
                            SceneRenderer.drawImage(g, tileImage + 600, tx - scrollX, ty - scrollY + offset, 0, 0, tileWidth, tileHeight, SceneRenderer.TOP, mapLayers[1][i] >> 6 & 3);
                        }
                    }
                }
                // Layer 0 is drawn after layer 1 in the same column, so it paints over it. Its
                // empty cells are skipped instead of filled black.
                for (int i = base; i < base + rowCount; i++) {
                    if (!(i >= mapLayers[0].length || i < 0 || mapLayers[0][i] == -1)) {
                        tileImage = mapLayers[0][i] & 63;
                        tx = i / mapSize[1] * tileWidth;
                        ty = i % mapSize[1] * tileHeight;
                        int offset = game.shakeOffset();
                        SceneRenderer.drawImage(g, tileImage + SceneRenderer.imageBankBase, tx - scrollX, ty - scrollY + offset, 0, 0, tileWidth, tileHeight, SceneRenderer.TOP, mapLayers[0][i] >> 6 & 3);
                    }
                }
            }
        }
        }
        if (mapId == 70) {
            SceneRenderer.queueImage(176, 192, 48, SceneRenderer.TOP, (byte)0, 30);
        }
        // On these four maps the particle overlay is updated relative to the scroll, and the
        // slide-in text appears while showPoem is set.
        if (mapId == 108 || mapId == 30 || mapId == 31 || mapId == 32) {
            GameScreen.updateParticles(scrollX - 60, scrollY + 50);
        	if(showPoem){
        		GameScreen.drawSlideIn(scrollX,  scrollY);
        	}
        }
        // Switches on the sprite row index. Most objects use depth y plus a constant, so lower
        // objects cover higher ones; the fixed depths (30, 31, 4800) ignore position.
        if (objects != null) {
            for (int i = 0; i < objects.length; i++) {
                short type = objects[i][0];
                short x = objects[i][1];
                short y = objects[i][2];
                byte dir = (byte)objects[i][3];
                int idx = spriteIndexOf(type);
                if (idx == -1) {
                    continue;
                }
                short dx = spriteTable[idx][2];
                short dy = spriteTable[idx][3];
                short img = spriteTable[idx][1];
                switch (idx) {
                case 26: 
                    // Cycles three 14x22 frames from the image strip, stepping 14 pixels per
                    // frame.
                    SceneRenderer.queueImageRegion(img, x + dx, y + dy, GameScreen.animFrame % 3 * 14, 0, 14, 22, SceneRenderer.BOTTOM, dir, y + 30);
                    break;
                case 49: 
                    // The upper part bobs through 0, 1, 2, 1, 0, -1, -2, -1 pixels over eight
                    // animation frames, while the lower part stays put.
                    byte[] offset = {0,1,2,1,0,-1,-2,-1};
                    SceneRenderer.queueImageRegion(img, x + dx, y + dy, 0, 67, 37, 34, SceneRenderer.BOTTOM, dir,y + 30);
                    SceneRenderer.queueImageRegion(img, x + dx + 6, y - 24 + dy + offset[GameScreen.animFrame % offset.length], 0, 0, 25, 67, SceneRenderer.BOTTOM, dir, y + 30);
                    break;
                case 32: 
                    // Facing 1 uses an x offset of -16 in place of the table's -32.
                    if (dir == 1) {
                        dx = -16;
                    }
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 16);
                    break;
                case 62: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                    // A mirrored second copy is drawn 48 pixels to the right with direction 1.
                    // Rows 17 and 18 do the same at 72 and 88 pixels.
                    SceneRenderer.queueImage(img, x + dx + 48, y + dy, SceneRenderer.BOTTOM, (byte)1, y + 30);
                    break;
                case 20: 
                    if (dir == 1) {
                        dx = -12;
                    }
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                    break;
                case 27: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                    SceneRenderer.queueImageFromData(139, x + dx + 3, y + dy - 30, cycleFrames[GameScreen.animFrame % 4], SceneRenderer.BOTTOM, dir, y + 30);
                    break;
                case 17: 
                    SceneRenderer.queueImage(121, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                    SceneRenderer.queueImage(121, x + dx + 72, y + dy, SceneRenderer.BOTTOM, (byte)1, y + 30);
                    break;
                case 18: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                    SceneRenderer.queueImage(img, x + dx + 88, y + dy, SceneRenderer.BOTTOM, (byte)1, y + 30);
                    break;
                case 71: 
                    // Alternates two 48-pixel-wide frames every two animation frames, at fixed
                    // depth 30.
                    SceneRenderer.queueImageRegion(img, x + dx, y + dy, GameScreen.animFrame % 4 / 2 * 48, 0, 48, 32, SceneRenderer.BOTTOM, dir, 30);
                    break;
                case 23: 
                case 25: 
                case 0: 
                case 1: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 20);
                    break;
                case 11: 
                case 12: 
                case 14: 
                case 15: 
                case 45: 
                case 53: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, 30);
                    break;
                // Row 13 is never drawn.
                case 13: 
                    break;
                case 7: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                    break;
                case 34: 
                case 60: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 16);
                    break;
                case 37: 
                case 42: 
                case 43: 
                case 44: 
                case 65: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, 4800);
                    break;
                case 52: 
                    SceneRenderer.queueImage(157, x + dx, y + dy, SceneRenderer.BOTTOM, dir, 31);
                    break;
                case 63: 
                case 64: {
                    // Position of the player-controlled npc, compared against this trap tile.
                    int px = game.npcs[game.activeIndex].x;
                    int py = game.npcs[game.activeIndex].y;
                    if (onTrigger) {
                        // While onTrigger holds, the player's action is set to -1 and it stops
                        // after the current step.
                        game.npcs[game.activeIndex].setAction(-1);
                        game.npcs[game.activeIndex].stopAfterStep = true;
                        // player stands on this tile or right next to it
                        if (x - px == 16 && y == py || px == x + 16 && y == py || y - py == 16 && x == px
                                || py == y + 16 && x == px || x == px && y == py) {
                            // Reaching trapCounter 6 while on or next to this tile marks it with
                            // direction 10.
                            if (trapCounter == 6) {
                                objects[i][3] = 10;
                            }
                            // The outline blinks: it is shown during two of every four animation
                            // frames.
                            if (GameScreen.animFrame % 4 < 2) {
                                SceneRenderer.queueBox((byte)1, x + dx, y + dy, 16, 16, true, SceneRenderer.BOTTOM, dir, 2);
                            }
                        }
                    }
                    // Direction 10 marks an object reached at trapCounter 6. Its outline stays
                    // drawn while trapCounter is below 7.
                    if (objects[i][3] == 10 && trapCounter < 7) {
                        SceneRenderer.queueBox((byte)1, x + dx, y + dy, 16, 16, true, SceneRenderer.BOTTOM, dir, 2);
                    }
                    break;
                }
                default: 
                    SceneRenderer.queueImage(img, x + dx, y + dy, SceneRenderer.BOTTOM, dir, y + 30);
                }
            }
        }
        if (objects != null) {
            // On map 66 trapCounter rises on every other frame while onTrigger holds. Once it is
            // above 6, the player is sent to (48, 416).
            if (mapId == 66 && GameScreen.animFrame % 2 == 1) {
                if(onTrigger)trapCounter++;
            }
            for (int i = 0; i < objects.length; i++) {
                int idx = spriteIndexOf(objects[i][0]);
            	// Each trap row runs the same test: the player box's four corners, inset by one
            	// pixel, must each lie in some object's cell. Because blockedAt checks every
            	// object, the corners need not all touch this trap. If any corner is outside, the
            	// trap resets and trapCounter goes back to 0.
            	if(idx==63||idx==64){
	            	if (blockedAt(game.npcs[game.activeIndex].x + 1, game.npcs[game.activeIndex].y - 1) == -1 && blockedAt(game.npcs[game.activeIndex].x + 15, game.npcs[game.activeIndex].y - 15) == -1 && blockedAt(game.npcs[game.activeIndex].x + 15, game.npcs[game.activeIndex].y - 1) == -1 && blockedAt(game.npcs[game.activeIndex].x + 1, game.npcs[game.activeIndex].y - 15) == -1) {
	            		game.npcs[game.activeIndex].stopAfterStep = true;
	            		if(trapCounter>6){
	            			game.setTarget(48, 416, 0, true);
	            			game.applyPendingTarget();
	            		}
		            	onTrigger = true;
	            	} else {
		            	onTrigger = false;
		            	trapCounter = 0;
	            	}
            	}
            }
        }
        
        // Once this flag is set on map 103, the puzzle objects are gone until loadMap runs again.
        if (mapId == 103 && Config.eventFlags[152] == 1) {
            puzzleObjects = null;
        }
        // Each puzzle type takes its image and clip rectangle from its state. A state that lies
        // flat gets the fixed depth 29, so objects drawn at y+30 cover it.
        if (puzzleObjects != null) {
            for (int i = 0; i < puzzleObjects.length; i++) {
                byte dir = 0;
                int img;
                short type = puzzleObjects[i][0];
                short x = puzzleObjects[i][1];
                short y = puzzleObjects[i][2];
                short state = puzzleObjects[i][4];
                short trigger = puzzleObjects[i][5];
                int clipX = 0;
                int clipY = 0;
                int clipH = 0;
                int clipW = 0;
                int depth = 0;
                switch (type) {
                case 0: 
                    img = 154;
                    clipY = state == 1 ? 0 : 18;
                    clipW = 16;
                    clipH = state == 1 ? 18 : 36;
                    depth = state == 1 ? 29 : y + 30;
                    // An armed type-0 object in state 1 drops to state 0 with a shake only once
                    // none of the player's four corners touch any puzzle object. So stepping on
                    // arms it, and stepping off collapses it. These hitObject calls can also
                    // switch off type-1 objects under the corners.
                    if (trigger == 1 && state == 1 && hitObject(game.npcs[game.activeIndex].x + 1, game.npcs[game.activeIndex].y - 1) == -1 && hitObject(game.npcs[game.activeIndex].x + 15, game.npcs[game.activeIndex].y - 15) == -1 && hitObject(game.npcs[game.activeIndex].x + 15, game.npcs[game.activeIndex].y - 1) == -1 && hitObject(game.npcs[game.activeIndex].x + 1, game.npcs[game.activeIndex].y - 15) == -1) {
                        puzzleObjects[i][4] = 0;
                        game.shakeTimer = 3;
                    }
                    break;
                case 1: 
                    img = 108;
                    clipX = state == 1 ? 0 : 16;
                    clipY = 0;
                    clipW = 16;
                    clipH = 18;
                    depth = 29;
                    break;
                case 2: 
                    img = 120;
                    clipX = 0;
                    clipY = state == 1 ? 63 : 0;
                    clipW = 32;
                    clipH = state == 1 ? 18 : 63;
                    depth = state == 1 ? 29 : y + 30;
                    // A closed type-2 object opens when no type-1 object is left in state 1. It
                    // shows a message, sets state 1, shakes for five frames and stops the player.
                    // The check repeats every frame until it opens.
                    if (state == 0) {
                        boolean noMonsters = true;
                        int j = 0;
                        for (; j < puzzleObjects.length; j++) {
                            if (puzzleObjects[j][0] == 1 && puzzleObjects[j][4] == 1) {
                                noMonsters = false;
                                break;
                            }
                        }
                        if (noMonsters) {
                            GameScreen.showMessages(new String[]{"成功！"});
                            puzzleObjects[i][4] = 1;
                            game.shakeTimer = 5;
                            game.npcs[game.activeIndex].stopAfterStep = true;
                        }
                    }
                    break;
                default:
                    continue;
                }
                SceneRenderer.queueImageRegion(img, x, y, clipX, clipY, clipW, clipH, SceneRenderer.BOTTOM, dir, depth);
            }
        }
        if (mapArrows != null) {
            byte frameIdx = (byte)(GameScreen.animFrame % 3);
            for (int i = 0; i < mapArrows.length; i++) {
                switch (mapArrows[i][3]) {
                // Case 0 has no break, so a direction-0 arrow is queued twice: once here at depth
                // y+31 and once by case 2 at depth 31.
                case 0: 
                    SceneRenderer.queueImageFromData(141, mapArrows[i][1] + (mapArrows[i][0] == 0 ? 0 : 8), mapArrows[i][2], arrowFrames[frameIdx], SceneRenderer.BOTTOM, (byte)0, mapArrows[i][2] + 31);
                case 2: 
                    SceneRenderer.queueImageFromData(141, mapArrows[i][1] + (mapArrows[i][0] == 0 ? 0 : 8), mapArrows[i][2], arrowFrames[frameIdx], SceneRenderer.BOTTOM, mapArrows[i][3] == 0 ? (byte)0 : (byte)2, 31);
                    break;
                case 1: 
                case 3: 
                    // Directions 1 and 3 use rows 3 to 5 of arrowFrames instead of rows 0 to 2.
                    SceneRenderer.queueImageFromData(141, mapArrows[i][1], mapArrows[i][2], arrowFrames[frameIdx + 3], SceneRenderer.BOTTOM, mapArrows[i][3] == 1 ? (byte)1 : (byte)0, 31);
                    break;
                }
            }
        }
        if (flags != null) {
            for (int i = 0; i < flags.length; i++) {
                switch (flags[i][2]) {
                case 1: 
                    if (flags[i][3] == 1) {
                    }
                    break;
                }
            }
        }
        // The hint shows on map 103 while flag 150 is set and flag 152 is not. It is visible for
        // three of every six animation frames.
        if (Config.eventFlags[150] == 1 && mapId == 103 && Config.eventFlags[152] == 0 && GameScreen.animFrame % 6 < 3) {
            SceneRenderer.queueText((byte)4, "0键施展神原之术", scrollX + viewWidth / 2, scrollY + 30, SceneRenderer.anchorCenter, 16711680, 9999);
        }
        if (particlesActive) {
            for (int i = 0; i < particles.length; i++) {
                // Particles rise by their speed each frame and respawn below with new random
                // values once past the top. initParticles must run before particlesActive is set, or
                // particles is null here.
                particles[i][1] = (short)(particles[i][1] - particles[i][4]);
                // Depth is 1000 plus the particle's offset (0 to 9), so particles sort above
                // objects drawn at y-based depths on most maps.
                SceneRenderer.queueImageFromData(0xa7, scrollX + particles[i][0], scrollY + particles[i][1], particleSprites[particles[i][2]], SceneRenderer.BOTTOM, (byte)particles[i][3], particles[i][5] + 1000);
                if (particles[i][1] < 0) {
                    particles[i][0] = (short)GameMain.nextInt(viewWidth);    
                    // A new particle enters up to 40 pixels below the bottom edge of the view.
                    particles[i][1] = (short)(viewHeight + GameMain.nextInt(40));  
                    particles[i][2] = (short)GameMain.nextInt(2);             
                    particles[i][3] = (short)GameMain.nextInt(3);                 
                    particles[i][4] = (short)GameMain.randomRange(2, 8); 
                    particles[i][5] = (short)GameMain.nextInt(10);            
                }
            }
        }
        // The light spans 80 pixels centered on npc.x + 8, with a cap above the npc and a
        // 240-pixel column below it. Both colour sets swap on every animation frame.
        if (lightNpc != -1) {
            Actor npc = game.npcs[lightNpc];
            int colorIdx = GameScreen.animFrame % 2;
            SceneRenderer.queueRect((byte)2, npc.x + 8 - 40, npc.y - 10, 80, 20, 0, 360, true, SceneRenderer.TOP, colorIdx == 0 ? 7876608 : 16316616, npc.y);
            SceneRenderer.queueBox((byte)1, npc.x + 8 - 40, npc.y, 80, 240, true, SceneRenderer.BOTTOM, colorIdx == 0 ? 8929280 : 16306264, npc.y);
            SceneRenderer.queueBox((byte)1, npc.x - 40 + 8 + 2, npc.y, 76, 240, true, SceneRenderer.BOTTOM, colorIdx == 0 ? 7876608 : 16316616, npc.y);
        }
        if (fengYingNpc != -1) {
            Actor npc = game.npcs[fengYingNpc];
            // One effect is queued every third animation frame, at the npc's feet with depth npc.y
            // + 35.
            if (GameScreen.animFrame % 3 == 0) {
                EffectQueue.enqueue(npc.x + 8, npc.y, 44, 0, npc.y + 35);
            }
        }
        if (bannerMapId == -1) {
            return;
        }
        if (mapId != bannerMapId) {
            return;
        }
        // The banner shows only on the map whose id equals bannerMapId, alternating two 14-pixel
        // frames every two animation frames.
        SceneRenderer.queueImageRegion(253, bannerX + 1, bannerY, GameScreen.animFrame % 4 < 2 ? 0 : 14, 0, 14, 35, SceneRenderer.BOTTOM, (byte)0, 1500);
    }
    
    /**
     * Expects "key value", splits on spaces and uses only the first two tokens; unknown keys are
     * ignored. For example, "enemys 3,5,7" gives enemyIds {3, 5, 7}, and "enemys null" clears both
     * enemyIds and enemyNames. "weather a,b" fills enemyNames with the comma-separated values.
     */
    public final void setProperty(String propertyStr) {
        String properties[] = EventScript.split(propertyStr, " ");
        if (properties[0].equals("id")) {
            // The id is cast to byte, so values above 127 wrap to negative.
            mapId = (byte)EventScript.toInt(properties[1]);
        } else if (properties[0].equals("name")) {
            mapName = properties[1];
        } else if (properties[0].equals("dat")) {
            datName = properties[1];
        } else if (properties[0].equals("BGM")) {
            bgmId = EventScript.toInt(properties[1]);
        } else if (properties[0].equals("enemys")) {
            if (properties[1].equals("null")) {
                enemyIds = null;
                enemyNames = null;
            } else {
                properties = EventScript.split(properties[1], ",");
                enemyIds = new byte[properties.length];
                for (int i = 0; i < enemyIds.length; i++) {
                	enemyIds[i] = (byte)EventScript.toInt(properties[i]);
                }
            }
        } else if (properties[0].equals("battleBg")) {
            battleBg = (short)EventScript.toInt(properties[1]);
        } else if (properties[0].equals("openEffect")) {
            openEffect = EventScript.toInt(properties[1]);
        } else if (properties[0].equals("closeEffect")) {
            closeEffect = EventScript.toInt(properties[1]);
        } else if (properties[0].equals("enemyLevel")) {
            enemyLevel = EventScript.toInt(properties[1]);
        } else if (properties[0].equals("weather")) {
            properties = EventScript.split(properties[1], ",");
            enemyNames = new String[properties.length];
            for (int i = 0; i < enemyNames.length; i++) {
            	enemyNames[i] = properties[i];
            }
        }
    }
    
    /**
     * Scroll x that would center x. For example, with x 500, offsetX 120 and a 30-tile map of
     * 16-pixel tiles, 380 is capped at 480 - 240 = 240. The cap is applied after the floor, so a
     * map narrower than the view gives a negative result.
     */
    public final int clampX(int x) {
        return (short)Math.min(Math.max((short)(x - offsetX), 0),mapSize[0] * tileWidth - viewWidth);
    }
    
    /**
     * Each axis moves at most scrollSpeed pixels toward the point minus its offset, then snaps
     * when it gets closer than that, and is then clamped to the map. For example, with scrollX 0,
     * x 300 and offsetX 120, the gap is 180, so scrollX becomes 10 this frame.
     */
    public final void scrollTo(int x, int y) {
        if (Math.abs(x - scrollX - offsetX) > scrollSpeed) {
            if (x - scrollX - offsetX >= scrollSpeed) {
            	scrollX += scrollSpeed;
            } else {
            	scrollX -= scrollSpeed;
            }
        } else {
        	scrollX = (short)(x - offsetX);
        }
        scrollX = (short)Math.min((short)Math.max(scrollX, 0),mapSize[0] * tileWidth - viewWidth);
        if (Math.abs(y - scrollY - offsetY) > scrollSpeed) {
            if (y - scrollY - offsetY >= scrollSpeed) {
            	scrollY += scrollSpeed;
            } else {
            	scrollY -= scrollSpeed;
            }
        } else {
        	scrollY = (short)(y - offsetY);
        }
        scrollY = (short)Math.min((short)Math.max(scrollY, 0),mapSize[1] * tileHeight - viewHeight);
        if(scrolling)
        {
	        short tx = (short)Math.min(Math.max((short)(x - offsetX), 0), mapSize[0] * tileWidth - viewWidth);
	        short ty = (short)Math.min(Math.max((short)(y - offsetY), 0), mapSize[1] * tileHeight - viewHeight);
	        // Compares against the clamped target, so a point near the map edge still ends the
	        // scroll even though the view cannot center it.
	        boolean closeEnough = Math.abs(scrollX - tx) < 6 && Math.abs(scrollY - ty) < 6;
	        if (closeEnough) {
	            scrolling = false;
	            if(listener!=null){
	            	listener.advanceState(pendingPath);
	            	listener = null;
	            	pendingPath = null;
	            }
	        }
        }
    }
    
    /**
     * Same as clampX on the vertical axis. With offsetY 180, a y of 100 gives -80, which is
     * floored to 0.
     */
    public final int clampY(int y) {
        return (short)Math.min(Math.max((short)(y - offsetY), 0), mapSize[1] * tileHeight - viewHeight);
    }
    
    /**
     * Returns true when the layers are not loaded, and false outside the map or on an empty
     * layer-1 cell. Otherwise the layer-1 tile's flag word must pass isFlagSet with 15. If the
     * layer-0 cell is non-empty, its tile must pass the same test.
     */
    public final boolean isWalkable(int x, int y) {
        boolean walkable = true;
        if (mapLayers == null) {
            return true;
        }
        boolean inside = (x >= 0 && x < mapSize[0] * tileWidth && y >= 0 && y < mapSize[1] * tileHeight);
        if (!inside) {
            walkable = false;
        } else if (tileAt(x, y,1) == -1) {
            walkable = false;
        } else if (!SceneRenderer.isFlagSet(tileFlags[1][tileAt(x, y,1) & 0x3f], (byte)15) || tileAt(x, y,0) != -1 && !SceneRenderer.isFlagSet(tileFlags[0][tileAt(x, y,0) & 0x3f], (byte)15)) {
            walkable = false;
        }
        return walkable;    
    }
    
    /**
     * Returns the index in objects of the first object whose box contains the point. The box is
     * spriteTable width by height, with its left edge at the object's x and its exclusive bottom
     * edge at its y. The table's draw offsets are not applied, and zero-size entries are skipped.
     */
    public final int findObjectAt(int x, int y) {
        if (objects == null) {
            return -1;
        }
        for (int i = 0; i < objects.length; i++) {
            int idx = spriteIndexOf(objects[i][0]);
            if (idx != -1) {
                int w = spriteTable[idx][4];
                int h = spriteTable[idx][5];
                if (w != 0 && h != 0 && x >= objects[i][1] && x < w + objects[i][1] && y < objects[i][2] && y > objects[i][2] - h) {
                    return i;
                }
            }
        }
        return -1;
    }
}
