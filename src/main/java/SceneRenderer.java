/*
 * Keeps a lazily loaded image table, a fixed ring of draw commands and loaders for packed scene
 * and image data. Each queue method tests a world-space box against the 240x320 view shifted by
 * MapScene.scrollX and scrollY, writes one slot across the parallel arrays at queueWriteIndex, and
 * calls pushSlot to append that slot to queueOrder. renderQueued later draws one slot by index,
 * subtracting the scroll again to get screen coordinates. Images are named by one int: below 300
 * an entry of imageNames, 300 to 999 a bank image filled by loadImageMap, 1000 and up a second
 * cache. readMapEntry and loadImageMap read the same packed header of a magic short, a name table
 * and start/end offsets.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//图像绘制相关接口
public final class SceneRenderer {

	public static final int UP = 0;

	public static final int RIGHT = 1;

	public static final int DOWN = 2;

	public static final int LEFT = 3;

	/**
	 * Equals Graphics.TOP | Graphics.LEFT (16 + 4), so (x, y) is the top-left corner; isOnScreen
	 * and the shape branches of renderQueued treat it as the top-left case.
	 */
	public static final int TOP = 20;

	/**
	 * Equals Graphics.BOTTOM | Graphics.LEFT (32 + 4), so y is the bottom edge; renderQueued
	 * shifts shapes up by their height for this anchor, and isOnScreen uses a separate bottom-edge
	 * test for it.
	 */
	public static final int BOTTOM = 36;

	/**
	 * Equals Graphics.BOTTOM | Graphics.HCENTER (32 + 1). renderQueued moves text with this anchor
	 * down by half of GameScreen.lineHeight. isOnScreen accepts only TOP and BOTTOM, so queue
	 * methods that test visibility drop anything passed with this anchor.
	 */
	public static final int anchorCenter = 33;

	public static final byte modeCode0 = 0;

	public static final byte modeCode1 = 1;

	public static final byte modeCode2 = 2;

	public static final byte modeCode3 = 3;

	public static final byte kindCode0 = 0;

	public static final byte kindCode1 = 1;

	public static final byte kindCode2 = 2;

	public static final byte kindCode3 = 3;

	public static final byte kindCode4 = 4;

	public static final byte kindCode5 = 5;

	/**
	 * Size of the draw-queue ring.
	 */
	public static final int queueCapacity = 600;

    /**
     * Divides the int image index space used by drawImage. Example: index 605 is bank 605 / 300 =
     * 2, slot 605 % 300 = 5, while 120 is imageNames[120]. With three banks the bank range ends at
     * 899.
     */
    public static final int imageBankBase = 300;

	/**
	 * Position in this array is the image index passed to getImage, queueImage and drawImage, and
	 * imageCache is sized from it. Inserting or removing a name shifts every later index. Each
	 * name is loaded as /images/<name>.png.
	 */
	public static final String[] imageNames = { "a_biaoqing", "bbg1",
			"bbg2", "bbg3_fire", "bbg4", "bbg6", 
			"bing", "bomb", "bomb1", 
			"bt_actbar", "bt_arrow1", "bt_arrow2", 
			"bt_boxwen", "bt_head", "bt_headbox", 
			"bt_line", "bt_mainbox", "bt_menuword", 
			"bt_num1", "bt_num2", "bt_uinum", 
			"cg1", "cg2", "clutch", 
			"cp", "eft1", "eft10", 
			"eft11", "eft13", "eft14", 
			"eft15", "eft16", "eft17", 
			"eft18", "eft19", "eft2", 
			"eft20", "eft21", "eft22",
             "eft23", "eft24", "eft25", 
             "eft26", "eft28", "eft29", 
             "eft3", "eft30", "eft31", 
             "eft32", "eft33", "eft34",
             "eft36", "eft37", "eft38",
             "eft39", "eft4", "eft40", 
             "eft41", "eft42", "eft44", 
             "eft5", "eft6", "eft7", 
             "eft9", "equicon", 
            "f0", "f1", "f10", 
            "f11", "f12", "f13",
            "f14", "f15", "f16", 
            "f17", "f18", "f19", 
            "f2", "f20", "f21", 
            "f3", "f4", "f5",
             "f6", "f7", "f8", 
             "f9", "fog",
            "guang", 
            "head0",
            "head1",
            "head2", "head3",
            "head4",
            "head5",
             "head6", "head7", 
             "head8",
            "headbg",
            "headicon",  
            "i_baishu",
            "i_bajiao", "i_baoxiang",
            "i_bingdiao", "i_bingshi",
            "i_bingshi2", "i_bingzhu", 
            "i_bingzhu2",
            "i_buttom",
            "i_canju",
             "i_caodui", "i_caoren", 
             "i_chazi",
            "i_chengmen",
            "i_chezi",
            "i_chuang",
             "i_chuang1", "i_chuang2",
             "i_chuang3", 
             "i_dl", "i_door","i_fangzi1",
             "i_fangzi2", "i_fangzi3","i_fangzi4",
             "i_gudongdian",
            "i_guizi1",
             "i_guizi2", "i_hongshu","i_house", 
             "i_huangshu", "i_huo","i_huozhu","i_jing",
             "i_kulou1", "i_kulou2", "i_lajiao",
             "i_liushu", "i_luzi", "i_lvhuo",
             "i_lvshu", "i_maparrow", "i_mc", 
             "i_menb","i_menliang",
            "i_menz",
            "i_paizi1", "i_paizi2","i_paizi3",
            "i_qizhi2",
            "i_sb", "i_shixiang", "i_shiy",
            "i_shizhu", "i_stone",
            "i_taizi1",
             "i_taizi2", "i_tanzi","i_tingzi",
            "i_tizi",
            "i_xianyu", "i_yaobao",
             "i_yaojia", "i_yijia","i_yizi",
             "i_zaotai", "i_zhuzi", "iceStone",
             "iscon", "itemicon", "kj_f", 
             "kj_w", "lianhua", "loading",  
            "menuarrow", "menuword", "mingwen", "money",
                                                       "moneyicon", "more_0", "more_1",
		                                       "more_2", "more_3", "more_arrow",
			                              "more_info", "more_line", "more_word",
			                              "noescape", "nu", "numbutton",
			                              "openimg", "r0", "r1", "r2",
				                      "s0", "s1", "s10", "s11", "s12", "s13",
					              "s14", "s15", "s16", "s17", "s18",
					              "s19", "s2", "s20", "s21", "s22", "s23",
					              "s24", "s25", "s26", "s27", "s28",
						      "s29", "s3", "s30", "s31", "s32", "s33",
                                                      "s34", "s35", "s36", "s38", "s39",
						      "s4", "s40", "s41", "s42", "s43", "s44", 
                                                      "s45", "s46", "s47", "s48", "s49", "s5",
						      "s50", "s51", "s52", "s53", "s54", "s55", 
                                                      "s56", "s57", "s58", "s6", "s60", "s61",
						      "s62", "s63", "s64", "i_chuangsong", "s66",
						      "s67", "s7", "s8", "s9", 
					      "snows",  
					      "sp", "t1", "t2", "ui_arrow1", "ui_arrow2", "ui_back", "ui_expbar",
					      "ui_head", "ui_info", "ui_line", "ui_more", 
					      "ui_name", "ui_sel", "ui_selection", "ui_skillIcon", "ui_stup",
					      "ui_tile1", "ui_tile2", "ui_title", "ui_up", 
					      "ui_use", "ui_vaule", "ui_vauleicon", "ui_word", 
					      "ui_word1", "ui_word2", "ui_word3" };

	// 图像缓存
	private static Image[] imageCache = new Image[imageNames.length];
	
	// 索引 1000 起的图像缓存
	private static Image[] bigImageCache = new Image[imageNames.length];

	// 地图中使用的图像合集
	private static Image[][] bankImageCache = new Image[3][];

	//渲染队列

	static int queueWriteIndex = 0;

	/**
	 * Slot indexes in the order they were pushed. Entries 0 to queueCount - 1 are valid; a caller
	 * walks these and hands each one to renderQueued.
	 */
	public static int[] queueOrder = new int[queueCapacity];
	
	/**
	 * Number of pushes recorded in queueOrder. pushSlot only increments it and nothing in this
	 * class resets it, so whoever draws the queue must set it back to 0. Pushes between resets
	 * must stay below queueCapacity or queueOrder overflows.
	 */
	public static short queueCount = 0;
	
	/**
	 * srcX, srcY, srcW and srcH hold the source rectangle in pixels inside the image, and are read
	 * only for draw type 5.
	 */
	static short[] srcX = new short[queueCapacity];
	
	static short[] srcY = new short[queueCapacity];
	
	static short[] srcW = new short[queueCapacity];
	
	static short[] srcH = new short[queueCapacity];
	
	/**
	 * posX and posY are world coordinates; renderQueued subtracts MapScene.scrollX and scrollY
	 * when it draws.
	 */
	static short[] posX = new short[queueCapacity];
	
	static short[] posY = new short[queueCapacity];
	
	/**
	 * Width and height of a queued shape; for images srcW and srcH serve instead.
	 */
	static short[] boxW = new short[queueCapacity];
	
	static short[] boxH = new short[queueCapacity];
	
	/**
	 * For type 0 these are the corner arc width and height; for type 2 they go to fillArc and
	 * drawArc as start angle and arc angle in degrees.
	 */
	static short[] arcW = new short[queueCapacity];
	
	static short[] arcH = new short[queueCapacity];
	
	static short[] depth = new short[queueCapacity];
	
	static short[] imageId = new short[queueCapacity];
	
	/**
	 * A Graphics anchor value per slot; queueRect stores TOP whatever it is given.
	 */
	static int[] anchor = new int[queueCapacity];
	
	/**
	 * Game transform code 0 to 3, turned into a Sprite transform in drawImage.
	 */
	static byte[] transform = new byte[queueCapacity];
	
	static boolean[] filled = new boolean[queueCapacity];
	
	static int[] color = new int[queueCapacity];
	
	/**
	 * Holds a text reference until renderQueued draws it and sets the slot to null.
	 */
	static String[] text = new String[queueCapacity];
	
	/**
	 * 0 round rect, 1 rect, 2 arc, 4 text, 5 image; any other value draws nothing in renderQueued.
	 */
	static byte[] drawType = new byte[queueCapacity];
	
	public static final int[] levelBreaks = { 0, 174, 342, 500, 643, 766, 866,
		940, 985, 1000 };
	
	public static final short actionCode20 = 20;
	
	public static final short actionCode21 = 21;
	
	public static final short actionCode22 = 22;
	
	public static final short actionCode23 = 23;
	
	public static final short actionCode24 = 24;
	
	public static final short actionCode25 = 25;
	
	public static final short actionCode26 = 26;
	
	public static final short actionCode27 = 27;
	
	public static final short actionCode28 = 28;
	
	public static final short actionCode29 = 29;
	
	public static final short actionCode30 = 30;
	
	public static final short actionCode31 = 31;
	
	public static final short actionCode32 = 32;
	
	public static final short actionCode33 = 33;
	
	public static final short actionCode34 = 34;
	
	public static final short actionCode35 = 35;
	
	public static final short actionCode36 = 36;
	
	public static final short actionCode37 = 37;
	
	public static final short actionCode38 = 38;
	
	public static final short actionCode39 = 39;
	
	public static final short actionCode40 = 40;
	
	public static final short actionCode41 = 41;
	
	public static final short actionCode42 = 42;
	
	public static final short actionCode43 = 43;
	public static final short actionCode44 = 44;
	public static final short actionCode45 = 45;
	
	public static final short actionCode0 = 0;
	
	public static final short actionCode1 = 1;
	public static final short actionCode2 = 2;
	public static final short actionCode3 = 3;
	public static final short actionCode4 = 4;
	public static final short actionCode5 = 5;
	public static final short actionCode6 = 6;
	public static final short actionCode7 = 7;
	public static final short actionCode8 = 8;
	public static final short actionCode9 = 9;
	public static final short actionCode10 = 10;
	public static final short actionCode11 = 11;
	public static final short actionCode12 = 12;
	public static final short actionCode13 = 13;
	public static final short actionCode14 = 14;
	public static final short actionCode15 = 15;
	public static final short actionCode16 = 16;
	public static final short actionCode17 = 17;
	public static final short actionCode18 = 18;
	public static final short actionCode19 = 19;
	
	public static final short spriteCode72 = 72;
	public static final short spriteCode73 = 73;	
	public static final short spriteCode74 = 74;
	public static final short spriteCode75 = 75;
	public static final short spriteCode76 = 76;
	public static final short spriteCode77 = 77;
	public static final short spriteCode78 = 78;	
	public static final short spriteCode79 = 79;
	public static final short spriteCode80 = 80;
	public static final short spriteCode81 = 81;
	public static final short spriteCode82 = 82;
	public static final short spriteCode83 = 83;		
	public static final short spriteCode84 = 84;
	public static final short spriteCode85 = 85;
	public static final short spriteCode86 = 86;
	public static final short spriteCode87 = 87;
	public static final short spriteCode88 = 88;		
	public static final short spriteCode89 = 89;
	public static final short spriteCode90 = 90;
	public static final short spriteCode91 = 91;
	public static final short spriteCode92 = 92;
	public static final short spriteCode93 = 93;		
	public static final short spriteCode94 = 94;
	public static final short spriteCode95 = 95;
	public static final short spriteCode96 = 96;
	public static final short spriteCode97 = 97;
	
	public static final short actionCode46 = 46;
	public static final short actionCode47 = 47;
	public static final short actionCode48 = 48;
	public static final short actionCode49 = 49;
	public static final short actionCode50 = 50;
	public static final short actionCode51 = 51;
	public static final short actionCode52= 52;
	public static final short actionCode53 = 53;
	public static final short actionCode54 = 54;
	public static final short actionCode55 = 55;
	public static final short actionCode56 = 56;
	public static final short actionCode57 = 57;		
	public static final short actionCode58 = 58;
	public static final short actionCode59 = 59;
	public static final short actionCode60 = 60;
	public static final short actionCode61= 61;
	public static final short actionCode62 = 62;			
	public static final short actionCode63 = 63;
	public static final short actionCode64 = 64;
	public static final short actionCode65 = 65;
	public static final short actionCode66 = 66;
	public static final short actionCode67 = 67;
	public static final short actionCode68 = 68;							
	public static final short actionCode69 = 69;
	public static final short actionCode70 = 70;
	public static final short actionCode71 = 71;
	
	public static final short effectCode124 = 124;
	public static final short effectCode125 = 125;
	public static final short effectCode126 = 126;
	public static final short effectCode127 = 127;
	public static final short effectCode128 = 128;
	public static final short effectCode129 = 129;
	public static final short effectCode130= 130;
	public static final short effectCode131 = 131;
	public static final short effectCode132 = 132;
	public static final short effectCode133 = 133;
	public static final short effectCode134 = 134;
	public static final short effectCode135 = 135;		
	public static final short effectCode136 = 136;
	public static final short effectCode137 = 137;
	public static final short effectCode138 = 138;
	public static final short effectCode139 = 139;
	public static final short effectCode140 = 140;		
	public static final short effectCode141 = 141;
	public static final short effectCode142 = 142;
	public static final short effectCode143 = 143;
	public static final short effectCode144 = 144;
	public static final short effectCode145 = 145;		
	public static final short effectCode146 = 146;
	public static final short effectCode147 = 147;
	public static final short effectCode148 = 148;
	public static final short effectCode149 = 149;		
	public static final short effectCode98 = 98;
	public static final short effectCode99 = 99;	
	public static final short effectCode100 = 100;
	public static final short effectCode101 = 101;
	public static final short effectCode102= 102;
	public static final short effectCode103 = 103;
	public static final short effectCode104 = 104;	
	public static final short effectCode105 = 105;
	public static final short effectCode106 = 106;
	public static final short effectCode107 = 107;
	public static final short effectCode108 = 108;
	public static final short effectCode109 = 109;		
	public static final short effectCode110 = 110;
	public static final short effectCode111 = 111;
	public static final short effectCode112 = 112;
	public static final short effectCode113 = 113;
	public static final short effectCode114 = 114;			
	public static final short effectCode115 = 115;
	public static final short effectCode116 = 116;
	public static final short effectCode117 = 117;
	public static final short effectCode118 = 118;
	public static final short effectCode119 = 119;		
	public static final short effectCode120 = 120;	
	public static final short effectCode121= 121;
	public static final short effectCode122 = 122;
	
	public static final short effectCode123 = 123;
	
	
	
	public static final short itemCode176 = 176;
	public static final short itemCode177 = 177;	
	public static final short itemCode178 = 178;
	public static final short itemCode179 = 179;
	public static final short itemCode180= 180;
	public static final short itemCode181 = 181;
	public static final short itemCode182 = 182;	
	public static final short itemCode183 = 183;
	public static final short itemCode184 = 184;
	public static final short itemCode185= 185;
	public static final short itemCode186 = 186;
	public static final short itemCode187 = 187;		
	public static final short itemCode188 = 188;
	public static final short itemCode189 = 189;
	public static final short itemCode190= 190;
	public static final short itemCode191 = 191;
	public static final short itemCode192 = 192;		
	public static final short itemCode193 = 193;
	public static final short itemCode194 = 194;
	public static final short itemCode195= 195;
	public static final short itemCode196 = 196;
	public static final short itemCode197 = 197;		
	public static final short itemCode198 = 198;
	public static final short itemCode199 = 199;
	public static final short itemCode200= 200;
	public static final short itemCode201 = 201;
	
	
	public static final short itemCode150 = 150;
	public static final short itemCode151 = 151;	
	public static final short itemCode152 = 152;
	public static final short itemCode153 = 153;
	public static final short itemCode154= 154;
	public static final short itemCode155 = 155;
	public static final short itemCode156 = 156;	
	public static final short itemCode157 = 157;
	public static final short itemCode158 = 158;
	public static final short itemCode159= 159;
	public static final short itemCode160 = 160;
	public static final short itemCode161 = 161;		
	public static final short itemCode162 = 162;
	public static final short itemCode163 = 163;
	public static final short itemCode164= 164;
	public static final short itemCode165 = 165;
	public static final short itemCode166 = 166;		
	public static final short itemCode167 = 167;
	public static final short itemCode168 = 168;
	public static final short itemCode169= 169;
	public static final short itemCode170 = 170;
	public static final short itemCode171 = 171;		
	public static final short itemCode172 = 172;
	public static final short itemCode173 = 173;
	public static final short itemCode174= 174;
	public static final short itemCode175= 175;
	
	public static final short skillCode228 = 228;
	public static final short skillCode229 = 229;	
	public static final short skillCode230 = 230;
	public static final short skillCode231 = 231;
	public static final short skillCode232= 232;
	public static final short skillCode233 = 233;
	public static final short skillCode234 = 234;	
	public static final short skillCode235 = 235;
	public static final short skillCode236 = 236;
	public static final short skillCode237= 237;
	public static final short skillCode238 = 238;
	public static final short skillCode239 = 239;		
	public static final short skillCode240 = 240;
	public static final short skillCode241 = 241;
	public static final short skillCode242= 242;
	public static final short skillCode243 = 243;
	public static final short skillCode244 = 244;		
	public static final short skillCode245 = 245;
	public static final short skillCode246 = 246;
	public static final short skillCode247= 247;
	public static final short skillCode248 = 248;
	public static final short skillCode249 = 249;		
	public static final short skillCode250 = 250;
	public static final short skillCode251 = 251;
	public static final short skillCode252= 252;
	public static final short skillCode253 = 253;
	
	
	public static final short skillCode202 = 202;
	public static final short skillCode203 = 203;	
	public static final short skillCode204 = 204;
	public static final short skillCode205 = 205;
	public static final short skillCode206= 206;
	public static final short skillCode207 = 207;
	public static final short skillCode208 = 208;	
	public static final short skillCode209 = 209;
	public static final short skillCode210 = 210;
	public static final short skillCode211= 211;
	public static final short skillCode212 = 212;
	public static final short skillCode213 = 213;		
	public static final short skillCode214 = 214;
	public static final short skillCode215 = 215;
	public static final short skillCode216= 216;
	public static final short skillCode217 = 217;
	public static final short skillCode218 = 218;		
	public static final short skillCode219 = 219;
	public static final short skillCode220 = 220;
	public static final short skillCode221= 221;
	public static final short skillCode222 = 222;
	public static final short skillCode223 = 223;		
	public static final short skillCode224 = 224;
	public static final short skillCode225 = 225;
	public static final short skillCode226= 226;
	public static final short skillCode227 = 227;
	
	public static final short stateCode280 = 280;
	public static final short stateCode281 = 281;	
	public static final short stateCode282= 282;
	public static final short stateCode283 = 283;
	public static final short stateCode284 = 284;
	public static final short stateCode285= 285;
	public static final short stateCode286 = 286;	
	public static final short stateCode287 = 287;
	
	
	public static final short stateCode254 = 254;
	public static final short stateCode255 = 255;
	public static final short stateCode256 = 256;
	public static final short stateCode257 = 257;
	public static final short stateCode258 = 258;
	public static final short stateCode259 = 259;
	public static final short stateCode260 = 260;	
	public static final short stateCode261 = 261;
	public static final short stateCode262 = 262;
	public static final short stateCode263 = 263;
	public static final short stateCode264 = 264;
	public static final short stateCode265 = 265;
	public static final short stateCode266 = 266;							
	public static final short stateCode267 = 267;
	public static final short stateCode268 = 268;
	public static final short stateCode269= 269;	
	
	public static final short stateCode270 = 270;
	public static final short stateCode271 = 271;	
	public static final short stateCode272= 272;
	public static final short stateCode273= 273;
	
	
	public static final short stateCode274 = 274;
	public static final short stateCode275 = 275;
	public static final short stateCode276= 276;
	public static final short stateCode277 = 277;
	public static final short stateCode278 = 278;
	public static final short stateCode279 = 279;
	
	
	
	/**
	 * Returns null when the resource is missing or cannot be decoded, after printing the name and
	 * stack trace.
	 */
	private static Image loadImage(String imgName) {
		Image img = null;
		try {
			img = Image.createImage("/images/"+imgName+".png");
		} catch (Exception e) {
			System.out.println("imgName:"+imgName);
			e.printStackTrace();
		}
		return img;
	}

	/**
	 * Loads on first use and caches the result. A failed load stores null, so the next call tries
	 * the file again; callers that read getWidth on the result need the image to exist.
	 */
	public static Image getImage(int index) {
		Image img = imageCache[index];
		if (img == null) {
			imageCache[index] = loadImage(imageNames[index]);
			img = imageCache[index];
		}
		return img;
	}

	/**
	 * Drops only the reference; the next getImage for this index reads the file again.
	 */
	public static void clearImage(int i) {
		imageCache[i] = null;
	}

	public static final byte flagCode7 =7;
	
	public static final byte flagCode6 =6;

	public static final byte flagCode5 =5;

	public static final byte flagCode4 =4;

    public static final byte flagCode3 =3;

	public static final byte flagCode2 =2;

	public static final byte flagCode1 =1;
	public static final byte flagCode0 =0;
		
	public static final byte flagCode15 =15;
	
	public static final byte flagCode14 =14;

	public static final byte flagCode13 =13;

	public static final byte flagCode12 =12;

    public static final byte flagCode11 =11;

	public static final byte flagCode10 =10;

	public static final byte flagCode9 =9;

	public static final byte flagCode8 =8;
	
	
	/**
	 * Shifts the wanted bit down to bit 0 and masks it. Example: flags 5 (binary 101) with bit 2
	 * gives 5 >> 2 = 1, so true; bit 1 gives 2 & 1 = 0, so false.
	 */
	public static boolean isFlagSet(short flags, byte bit) {
		return (flags >> bit & 0x01) ==1;
	}
	
	/**
	 * Multiplies 1 by 10 exponent times, so the result is 10 to that power whatever base_ holds;
	 * base_ is not read. Example: exponent 3 gives 1000, exponent 0 gives 1.
	 */
	private static int powerOfTen(int base_, int exponent) {
		int result = 1;
		for (int i = 0; i < exponent; i++) {
			result *= 10;
		}
		return result;
	}
	
	/**
	 * Counts how often the value can be divided by 10 before the quotient reaches 0. Example: 345
	 * goes 34, 3, 0, so 3 digits. Zero and negative values return 1 because the loop test fails at
	 * once.
	 */
	static int digitCount(int value) {
		int result = 1;
		int remaining = value;
		while (remaining / 10 > 0) {
			result++;
			remaining /= 10;
		}
		return result;
	}
	
	// 第一个矩形按点处理（宽高不参与），第二个矩形以底边 otherBottom 为基准向上延伸
	public static boolean pointInRect(int left, int top, int width, int height, int otherLeft, int otherBottom, int otherWidth, int otherHeight) {
		// Top edge of the second box; adding otherHeight back gives otherBottom, so the vertical
		// test below is otherTopEdge < top < otherBottom.
		int otherTopEdge= otherBottom - otherHeight;
		
		
		// Both tests are strict, so a point on any edge counts as outside. Example: second box
		// with otherLeft 10, otherBottom 50, width 20, height 30 spans x 10 to 30 and y 20 to 50;
		// point (15, 30) is inside, point (10, 30) is not.
		if((left< otherLeft+ otherWidth && otherLeft< left)) {
			
			if((top < otherTopEdge+ otherHeight && otherTopEdge< top)) {
			  return true;
			}
			
		}
		return false;
	}
	
	/**
	 * True when GameMain.nextInt(100) is at most p, so a larger p passes more often.
	 */
	public static boolean randomChance(int p) {
		return GameMain.nextInt(100) <= p;
	}
	
	/**
	 * Returns the bytes stored under sceneKey in /scene.dat, or null on a format or read failure.
	 */
	public static byte[] loadScene(String sceneKey) {
		return readMapEntry("/scene.dat", sceneKey);
	}
	
	/**
	 * shapeType becomes the draw type in renderQueued: 0 for a round rect, 1 for a rect, 2 for an
	 * arc. The visibility test and the stored anchor are always TOP, so (x, y) is the top-left
	 * corner whatever anchor is passed.
	 */
	public static void queueRect(byte shapeType, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled, int anchor, int color, int depth) {
		// The box and the stored anchor use TOP, so visibility is tested with (x, y) as the
		// top-left corner.
		if (isOnScreen(x, y, width, height, TOP)) {
            SceneRenderer.drawType[queueWriteIndex] = shapeType;
            SceneRenderer.posX[queueWriteIndex] = (short) x;
            SceneRenderer.posY[queueWriteIndex] = (short) y;
            SceneRenderer.boxW[queueWriteIndex] = (short) width;
            SceneRenderer.boxH[queueWriteIndex] = (short) height;
            SceneRenderer.arcW[queueWriteIndex] = (short) arcWidth;
            SceneRenderer.arcH[queueWriteIndex] = (short) arcHeight;
            SceneRenderer.filled[queueWriteIndex] = filled;
            SceneRenderer.anchor[queueWriteIndex] = TOP;
            SceneRenderer.color[queueWriteIndex] = color;
            SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();
		}
	}
	
	
	
	/**
	 * Records the current slot in queueOrder, then moves the write position on. At 600 the write
	 * position wraps to 0, so slot data is overwritten once more than 600 entries are written,
	 * while queueOrder keeps the older slot numbers.
	 */
	private static void pushSlot() {
		queueOrder[queueCount++] = queueWriteIndex;
		if (++queueWriteIndex == queueCapacity) {
			queueWriteIndex = 0;
		}
	}

	/**
	 * Always queued as draw type 1, a plain rectangle. fill selects filled or
	 * outline.
	 */
	public static void queueBox(byte sceneType, int x, int y, int width, int height, boolean fill, int anchor, int color,
			int depth) {
		// sceneType is not read; a box with an anchor other than TOP or BOTTOM fails this test and
		// is never queued.
		if (isOnScreen(x, y, width, height, anchor)) {
			drawType[queueWriteIndex] = 1;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			boxW[queueWriteIndex] = (short) width;
			boxH[queueWriteIndex] = (short) height;
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			filled[queueWriteIndex] = fill;
			SceneRenderer.color[queueWriteIndex] = color;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();
		}
	}

	/**
	 * No visibility test, so every call takes a slot; sceneType is not read.
	 */
	public static void queueText(byte sceneType, String text, int x, int y, int anchor, int color,
			int depth) {
		SceneRenderer.text[queueWriteIndex] = text;
		drawType[queueWriteIndex] = 4;
		posX[queueWriteIndex] = (short) x;
		posY[queueWriteIndex] = (short) y;
		SceneRenderer.anchor[queueWriteIndex] = anchor;
		SceneRenderer.color[queueWriteIndex] = color;
		SceneRenderer.depth[queueWriteIndex] = (short) depth;
		pushSlot();
	}

	public static void queueTextOutlined(byte sceneType, String text, final int x, final int y, int anchor,
			int glowColor, int textColor, int depth) {
		// Writes five text slots at one depth: four copies in glowColor moved one pixel right,
		// left, down and up, then the text itself in textColor at (x, y). The centre copy is
		// pushed last, so when slots are drawn in push order it covers the glow. No visibility
		// test is made and each call uses five slots.
		int offset = 1;
			SceneRenderer.text[queueWriteIndex] = text;
			drawType[queueWriteIndex] = 4;
			posX[queueWriteIndex] = (short) (x + offset);
			posY[queueWriteIndex] = (short) y;
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.color[queueWriteIndex] = glowColor;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();
			SceneRenderer.text[queueWriteIndex] = text;
			drawType[queueWriteIndex] = 4;
			posX[queueWriteIndex] = (short) (x - offset);
			posY[queueWriteIndex] = (short) y;
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.color[queueWriteIndex] = glowColor;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();
			SceneRenderer.text[queueWriteIndex] = text;
			drawType[queueWriteIndex] = 4;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) (y + offset);
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.color[queueWriteIndex] = glowColor;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();
			SceneRenderer.text[queueWriteIndex] = text;
			drawType[queueWriteIndex] = 4;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) (y - offset);
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.color[queueWriteIndex] = glowColor;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();
			SceneRenderer.text[queueWriteIndex] = text;
			drawType[queueWriteIndex] = 4;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.color[queueWriteIndex] = textColor;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			pushSlot();

	}
	
	

	/**
	 * Tests the whole image against the view and queues its full area with source origin 0, 0. The
	 * image is fetched through getImage, so it loads here if it has not yet.
	 */
	public static void queueImage(int imgIndex, int x, int y, int anchor, byte trans, int depth) {
		if (isOnScreen(x, y, getImage(imgIndex).getWidth(), getImage(imgIndex).getHeight(), anchor)) {

			imageId[queueWriteIndex] = (short) imgIndex;
			posX[queueWriteIndex] = (short) x;
			posY[queueWriteIndex] = (short) y;
			srcX[queueWriteIndex] = 0;
			srcY[queueWriteIndex] = 0;
			srcW[queueWriteIndex] = (short) getImage(imgIndex).getWidth();
			srcH[queueWriteIndex] = (short) getImage(imgIndex).getHeight();
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			transform[queueWriteIndex] = trans;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			drawType[queueWriteIndex] = 5;
			pushSlot();
		}
	}
	
	public static void queueImageRegion(int imgIndex, int x, int y, int srcX, int srcY,int srcW, int srcH, int anchor, byte trans, int depth) {
		// The source region size is used as the on-screen size for the visibility test, since the
		// region is drawn without scaling.
		if (isOnScreen(x, y, srcW, srcH, anchor)) {
			SceneRenderer.imageId[queueWriteIndex] = (short) imgIndex;
			SceneRenderer.posX[queueWriteIndex] = (short) x;
			SceneRenderer.posY[queueWriteIndex] = (short) y;
			SceneRenderer.srcX[queueWriteIndex] = (short) srcX;
			SceneRenderer.srcY[queueWriteIndex] = (short) srcY;
			SceneRenderer.srcW[queueWriteIndex] = (short) srcW;
			SceneRenderer.srcH[queueWriteIndex] = (short) srcH;
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.transform[queueWriteIndex] = trans;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;
			SceneRenderer.drawType[queueWriteIndex] = 5;
			pushSlot();
		}
	}

	/**
	 * Digits are cut from one strip image with digit d at source x d * digitW; offset is the gap
	 * between digits and anchor is BOTTOM.
	 */
	public static void queueNumber(int number, int imgIndex, int x, int y, int digitW, int digitH, int offset,
			int align, int depth) {
		// Right-aligned: the last digit goes at x and the call recurses on number / 10 one step to
		// the left. Example: 345 with digitW 8 and offset 1 places 5 at x, 4 at x - 9, 3 at x -
		// 18. Zero still draws one 0.
		if (align == 1) {
			queueImageRegion(imgIndex, x, y, number% 10 * digitW, 0, digitW, digitH, BOTTOM, (byte) 0, depth);
			if (number/ 10 > 0) {
				queueNumber(number/ 10, imgIndex, x - digitW - offset, y, digitW, digitH, offset, 1, depth);
			}
		} else {
			// Left-aligned: takes digits from the highest power of ten down. Example: 345 has 3
			// digits; i = 2 gives 345 / 100 = 3 at x, remaining 45; i = 1 gives 4 at x + 9; i = 0
			// gives 5 at x + 18 with digitW 8 and offset 1.
			int dx = 0;
			int remaining = number;
			for (int i = digitCount(remaining) - 1; i >= 0; i--) {
				queueImageRegion(imgIndex, x+ dx, y, remaining/ powerOfTen(10, i) * digitW,
						0, digitW, digitH, BOTTOM, (byte) 0, depth);
				remaining %= powerOfTen(10, i);
				dx += digitW + offset;
			}
		}
	}
	
	public static void queueImageFromData(int imgIndex, int x, int y, byte[] frameData, int anchor, byte trans, int depth) {
		// frameData holds source x, source y, width and height as single bytes read unsigned, so
		// each ranges 0 to 255. Example: byte -56 becomes -56 + 256 = 200.
		int width = frameData[2];
		if (width < 0) {
			width += 256;
		}
		int height = frameData[3];
		if (height < 0) {
			height += 256;
		}
		if (isOnScreen(x, y, width, height, anchor)) {
			// Source origin is only decoded after the visibility test passes.
			short srcX = frameData[0];
			if (srcX < 0) {
				srcX += 256;
			}
			short srcY = frameData[1];
			if (srcY < 0) {
				srcY += 256;
			}
			SceneRenderer.imageId[queueWriteIndex] = (short) imgIndex;
			SceneRenderer.posX[queueWriteIndex] = (short) x;
			SceneRenderer.posY[queueWriteIndex] = (short) y;
			SceneRenderer.srcX[queueWriteIndex] = srcX;
			SceneRenderer.srcY[queueWriteIndex] = srcY;
			SceneRenderer.srcW[queueWriteIndex] = (short) width;
			SceneRenderer.srcH[queueWriteIndex] = (short) height;
			SceneRenderer.anchor[queueWriteIndex] = anchor;
			SceneRenderer.transform[queueWriteIndex] = trans;
			SceneRenderer.depth[queueWriteIndex] = (short) depth;		
			drawType[queueWriteIndex] = 5;			
			pushSlot();
		}
	}

	public static void drawImage(Graphics g, int imgIndex, int x, int y,
			int sx, int sy, int width, int height, int anchor, int trans) {
		Image image;
		// Picks the image store by index range; see imageBankBase. Example: 1003 reads
		// bigImageCache[3].
		if (imgIndex >= imageBankBase) {
			if (imgIndex < 1000) {
				image = bankImageCache[imgIndex/ imageBankBase][imgIndex% imageBankBase];
			} else {
				image = bigImageCache[imgIndex%1000];
			}
		} else {
			image = getImage(imgIndex);
		}
		// Maps the game transform code to the MIDP Sprite constants: 1 becomes TRANS_MIRROR (2), 2
		// becomes TRANS_MIRROR_ROT180 (1), 3 stays TRANS_ROT180, and every other value draws
		// untransformed.
		int regionTrans = 0;
		switch(trans){
		case 1:
			regionTrans=2;
			break;
		case 2:
			regionTrans=1;
			break;
		case 3:
			regionTrans=3;
			break;
		}
		// A region with no area or a negative source origin is skipped rather than passed to
		// drawRegion.
		if (!(width <= 0 || height <= 0 || sx < 0 || sy < 0)) {
			
			// Clips the region to the image so drawRegion is never asked to read past its edge.
			// Example: a 100-pixel-wide image with sx 90 and width 20 draws 100 - 90 = 10 columns.
			g.drawRegion(image, sx, sy, sx + width > image.getWidth() ? image.getWidth()
					- sx : width, sy + height > image.getHeight() ? image
					.getHeight()
					- sy : height, regionTrans, x, y, anchor);
		}

	}

	/**
	 * Each frame row holds groups of 5 values: index into imgData, x offset, y offset, x offset
	 * used when flipped, transform code. Each group queues one part at the frame position,
	 * anchored BOTTOM.
	 */
	public static void queueFrame(short imageId,  byte[][] sprData, byte[][] imgData, int x, int y, int frameIndex,
			boolean flipped, int depth) {
		byte[] sprite = sprData[frameIndex];
		for (int i = 0; i < sprite.length; i = i + 5) {
			// When flipped, the x offset comes from the fourth value and bit 0 of the transform is
			// toggled, so 0 and 1 swap, as do 2 and 3; drawImage turns 1 into a horizontal mirror.
			queueImageFromData(imageId, x + sprite[(flipped ? 3 : 1)+ i], y+ sprite[i + 2], imgData[sprite[i]],
					BOTTOM, (byte) (flipped?sprite[i+4]^ 0x1 : sprite[i+4]), depth);
		}
	}
	
	/**
	 * Same layout and flip rule as queueFrame, with offsets held as shorts so they can exceed the
	 * byte range.
	 */
	public static void queueFrameShort(short imageId,  short[][] sprData, byte[][] imgData, int x, int y, int frameIndex,
			boolean flipped, int depth) {
		short[] sprite = sprData[frameIndex];
		for (int i = 0; i < sprite.length; i = i + 5) {
			queueImageFromData(imageId, x + sprite[(flipped ? 3 : 1)+ i], y+ sprite[i + 2], imgData[sprite[i]],
					BOTTOM, (byte) (flipped?sprite[i+4]^ 0x1 : sprite[i+4]), depth);
		}
	}

	/**
	 * Reads two bytes big-endian. read() returns -1 at end of stream, which makes the result -1.
	 */
	private static short readShort(InputStream s) throws IOException {
		return (short) (s.read() << 8 | s.read());
	}
	
	/**
	 * Reads four bytes big-endian into one int.
	 */
	private static int readInt(InputStream s) throws IOException {
		return s.read() << 24 | s.read() << 16 | s.read() << 8 | s.read();
	}
	
	// 判断绘制区域是否落在 240x320 屏幕内（按锚点区分）
	private static boolean isOnScreen(int x, int y, int width, int height, int anchor) {
		// Any anchor other than TOP or BOTTOM falls through to false. Example for TOP with scroll
		// (0, 0) and a 32x32 box: x from -31 to 239 and y from -31 to 319 pass.
		switch (anchor) {
		case TOP:
			if (x - MapScene.scrollX > -width && x - MapScene.scrollX < 240
					&& y - MapScene.scrollY > -height && y - MapScene.scrollY < 320) {
				return true;
			}
			break;
		// For BOTTOM y is the bottom edge, so it must be below the top of the view and no more
		// than height + 319 pixels down. Example: a box 40 high passes for screen y from 1 to 359.
		case BOTTOM:
			if (x - MapScene.scrollX > -width && x - MapScene.scrollX < 240
					&& y - MapScene.scrollY > 0 && y - MapScene.scrollY < height + 320) {
				return true;
			}
			break;
		}
		return false;
	}
	
	/**
	 * Format: a short equal to 'A' (65), a short entry count, then per entry a length byte and
	 * that many UTF-8 name bytes, then per entry an int start and an int end offset. Offsets are
	 * counted from the end of that table. Any exception returns null; a bad magic prints a message
	 * and returns null.
	 */
	private static byte[] readMapEntry(String mapDataFilePath, String entrykey) {
		byte [] entrydata = null;
		String[] toc = null;
		
		InputStream stream = MIDPHelper.C(mapDataFilePath);
		try {
			if (readShort(stream) == 'A') {
				short entryCount = readShort(stream);
				toc = new String[entryCount];
				int entrykeyindex = 0;
				// Scans every name; with duplicate names the last match wins, and a key that
				// matches none leaves the index at 0, so the first entry is returned.
				for (int i = 0; i < toc.length; i++) {
					byte[] tmp = new byte[stream.read()];
					stream.read(tmp);
					toc[i] = new String(tmp, "UTF-8");
					if(toc[i].equals(entrykey)) {
						entrykeyindex = i;
						
					}
					
				}
				// Each entry gets two ints: its start offset and its size, found as end minus
				// start.
				int[] tocEntryOffsets = new int[entryCount * 2];
				for (int i = 0; i < entryCount; i++) {
					tocEntryOffsets[i * 2] = readInt(stream);
					tocEntryOffsets[i * 2 + 1] = readInt(stream) - tocEntryOffsets[i * 2];
				}
				
				
				
				int offset = tocEntryOffsets[entrykeyindex*2];
				int size = tocEntryOffsets[entrykeyindex*2+1];
				entrydata = new byte[size];
				// The stream is positioned right after the offset table, so skipping the start
				// offset lands on the entry.
				stream.skip(offset);
				new DataInputStream(stream).readFully(entrydata, 0, size);
				stream.close();
			} else {
				System.out.println("map file format error");
			}
		} catch (Exception e) {
			return null;
		}
		
		return entrydata;
	}
	
	/**
	 * Loads the named images from /imgMapPackage.dat into the given bank (0 to 2). Slot j of
	 * the bank holds imgNames[j]. The package uses the same header as readMapEntry, with start and
	 * end offsets counted from the end of the offset table.
	 */
	public static void loadImageMap(String[] imgNames, int bank) {
		// MIDPHelper.C supplies the package stream. The header parse here matches readMapEntry up
		// to the offset table, which is read further down.
		InputStream stream = MIDPHelper.C("/imgMapPackage.dat");
		String[] toc = null;
		short entryCount=0;
		try {
			if (readShort(stream) == 'A') {
				entryCount = readShort(stream);
				toc = new String[entryCount];
				for (int i = 0; i < toc.length; i++) {
					byte[] tmp = new byte[stream.read()];
					stream.read(tmp);
					toc[i] = new String(tmp, "UTF-8");
				}
				
			} else {
				System.out.println("map file format error");
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The bank array is replaced before any image is read, so earlier images in this bank are
		// dropped even if loading then fails.
		bankImageCache[bank] = null;
		bankImageCache[bank] = new Image[imgNames.length];
		
		// A name missing from the table leaves its index at 0, so that slot takes the image of
		// entry 0.
		int[] sortedIndexes = new int[imgNames.length];
		int[] slotIndexes = new int[imgNames.length];
		
		for(int i=0; i<sortedIndexes.length;i++){
			for(int j=0; j<toc.length;j++){
				if(imgNames[i].equals(toc[j])){
					slotIndexes[i] = j;
					sortedIndexes[i] = j;
				}		
			}
		}
		
		// A sorted copy of the table indexes lets the stream be read front to back with forward
		// skips only. slotIndexes keeps the caller's order so each image can be put back in its
		// own slot. Here i and j always differ, so the XOR swap cannot zero a value.
		for (int i = 0; i < sortedIndexes.length; i++) {
			for (int j= i+1; j < sortedIndexes.length; j++) {
				if(sortedIndexes[i] > sortedIndexes[j]){
					sortedIndexes[i] = sortedIndexes[i] ^ sortedIndexes[j];
					sortedIndexes[j] = sortedIndexes[i] ^ sortedIndexes[j];
					sortedIndexes[i] = sortedIndexes[i] ^ sortedIndexes[j];
				}
			}
		}
		
		try {
			int position = 0;
			// The offset table is read as start/end pairs right after the name table, leaving the
			// stream at the origin that the offsets count from.
			int[] tocEntryOffsets = new int[entryCount * 2];
			for (int i = 0; i < tocEntryOffsets.length; i++) {
				tocEntryOffsets[i] = readInt(stream);
			}
			int start = 0;
			int size=0;
			for (int i = 0; i < sortedIndexes.length; i++) {
				// Names that resolve to the same entry sort next to each other; it is read once.
				if (i > 0 && sortedIndexes[i] == sortedIndexes[i - 1]) {
					continue;
				}
				// Example: entry start 1200 and end 1500 give a 300-byte image; with position 900
				// from the previous entry, 300 bytes are skipped first.
				start = tocEntryOffsets[sortedIndexes[i] * 2];
				size =  tocEntryOffsets[sortedIndexes[i] * 2 + 1] - start;
				byte[] tmp = new byte[size];
				// position is where the previous read stopped, relative to the same origin, so only
				// the gap between entries is skipped.
				stream.skip(start-position);
				new DataInputStream(stream).readFully(tmp, 0, size);
				
				// Every slot whose name maps to this table index takes the image.
				for(int j=0; j<slotIndexes.length; j++){
					if(slotIndexes[j] == sortedIndexes[i]){
						bankImageCache[bank][j] = Image.createImage(tmp, 0, tmp.length);	
					}
				}
				// Records where this read ended so the next skip is measured from here.
				position = start+size;
			}
			
			stream.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
	}
	
	/**
	 * Nulls every imageCache entry whose index is not listed. Example: exclusions {3, 7} keeps
	 * images 3 and 7 loaded; an empty array clears them all. Cleared images load again through
	 * getImage.
	 */
	public static void clearImageCache(int[] exclusions) {
		for (int i = 0; i < imageCache.length; i++) {
			boolean clear = true;
			for (int j = 0; j < exclusions.length; j++) {
				if (exclusions[j] == i) {
					clear = false;
					break;
				}
			}
			if(clear)imageCache[i] = null;
		}
	}
	
	/**
	 * Same rule for the three banks: banks whose number is in exclusions keep their images, every
	 * other bank array is dropped until loadImageMap fills it again.
	 */
	public static void clearSceneImages(int[]exclusions) {
		for (int i = 0; i < bankImageCache.length; i++) {
			boolean clear = true;
			for (int j = 0; j < exclusions.length; j++) {
				if (exclusions[j] == i) {
					clear = false;
					break;
				}
			}
			if (clear) {
				bankImageCache[i] = null;
			}
		}
	}
	/**
	 * Reads a byte as 0 to 255. Example: -1 gives 255, 100 stays 100.
	 */
	public static int unsignedByte(byte v) {
		return v < 0 ? v + 256 : v;
	}
	/**
	 * Draws queued slot i. Shapes and text reset the clip to the full 240x320 screen first; images
	 * draw under whatever clip the Graphics already has.
	 */
	public static void renderQueued(Graphics g, int i) {
		// Slots hold world coordinates; subtracting the scroll gives screen coordinates.
		int x = posX[i] - MapScene.scrollX;
		int y = posY[i] - MapScene.scrollY;
		switch (drawType[i]) {
		case 0:
			g.setClip(0, 0, 240, 320);
			// Any anchor other than TOP treats y as the bottom edge and moves the shape up by its
			// height. Example: BOTTOM at y 200 with height 30 draws from y 170.
			if (anchor[i] != TOP) {
				y -= boxH[i];
			}
			g.setColor(color[i]);
			if (filled[i]) {
				g.fillRoundRect(x, y, boxW[i], boxH[i], arcW[i], arcH[i]);
				break;
			}
			g.drawRoundRect(x, y, boxW[i], boxH[i], arcW[i], arcH[i]);
			break;
		case 1:
			g.setClip(0, 0, 240, 320);
			if (anchor[i] != TOP) {
				y -= boxH[i];
			}
			g.setColor(color[i]);
			if (filled[i]) {
				g.fillRect(x, y, boxW[i], boxH[i]);
				break;
			}
			g.drawRect(x, y, boxW[i], boxH[i]);
			break;
		// Draws the arc inside the box, from start angle arcW through arcH degrees.
		case 2:
			g.setClip(0, 0, 240, 320);
			if (anchor[i] != TOP) {
				y -= boxH[i];
			}
			g.setColor(color[i]);
			if (filled[i]) {
				g.fillArc(x, y, boxW[i], boxH[i], arcW[i], arcH[i]);
				break;
			}
			g.drawArc(x, y, boxW[i], boxH[i], arcW[i], arcH[i]);
			break;
		case 4: {
			// With anchorCenter the text is drawn half a line lower, so the given y sits at the
			// middle of the line rather than its bottom.
			int textY = (anchor[i] == anchorCenter ? GameScreen.lineHeight / 2 : 0) + y;
			g.setClip(0, 0, 240, 320);
			g.setColor(color[i]);
			g.drawString(text[i], x, textY, anchor[i]);
			// Releases the string once drawn so the ring does not hold on to it until the slot is
			// reused.
			text[i] = null;
			break;
		}
		case 5:
			// Passes the slot's image index, source region, anchor and game transform code to
			// drawImage, which finds the image and maps the transform.
			drawImage(g, imageId[i], x, y, srcX[i], srcY[i], srcW[i], srcH[i], anchor[i], transform[i]);
			break;
		default:
			break;
		}
	}

}
