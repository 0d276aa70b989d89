/*
 * Static resource helpers for the game: loadTables fills localizedStrings and functionTable from
 * two XML resources, and initStrings must run after it because it copies fixed indices of
 * localizedStrings into menu labels, slot defaults, textLabels and static fields of other classes.
 * loadSprites reads a sprite index table and builds the sprite sheets that the instance methods
 * drawGlyph, glyphWidth and glyphHeight resolve ids through. The rest are readers for
 * length-prefixed binary resources, RecordStore persistence keyed by store name, text templates
 * kept in GameScreen's two hashtables, shadowed text drawing, and small math and string helpers.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.Card;
import unnamed.Character;
import unnamed.ContainerNode;
import unnamed.Image2;
import unnamed.MapItem;
import unnamed.Scheduler;
import unnamed.SpriteSheet;
import unnamed.StringUtil;
import unnamed.Widget;
import unnamed.WorldMap;

// Providing some static functions which are not belong to standard lib
public final class GameResources extends StringUtil {

	// resource: spriteTable id-frame ==> id-frame
	private static byte spriteTable[];
	public static short rhasMenuCodes[] = {59, 0, 55, 2, 3, 1, 58};
	public static short otherMenuCodes[] = {0, 60, 3, 1, 53};
	public static short kznetMenuCodes[] = {0, 60, 3, 1};
	public static short rhdxMenuCodes[] = {0, 58, 57, 56, 55, 1, 2, 3};
	public static final short skillTypeCodes[] = {34, 35, 36};
	// number of uiId resource
	private static int spriteCount = 13;

	/**
	 * Indexed by the sheet number stored at even positions of spriteTable; an entry stays null
	 * when its SpriteSheet constructor threw, and drawGlyph then falls back to config icon 61.
	 */
	private static SpriteSheet sprites[];

	/**
	 * Filled by loadTables in child order of the parsed root, with null where a child is null;
	 * initStrings reads indices up to 343 and saveStrings reads 303, so the table needs at least
	 * 344 entries.
	 */
	public static String[] localizedStrings;
	/**
	 * Seven label arrays built by initStrings, sized 5, 7, 4, 2, 2, 5 and 2; menu 2 has one
	 * localized heading followed by three literal percentages.
	 */
	public static String[][] menuLabels = new String[7][]; // menu's items
	/**
	 * 62 labels set by initStrings and read through getLabel and getLabels; stays null until
	 * initStrings runs.
	 */
	private static String[] textLabels;
	/**
	 * One row per child of /xml/function.xml, each holding the first four '|'-separated fields of
	 * that child's caption; a null child leaves its row as four nulls.
	 */
	public static String[][] functionTable;
	/**
	 * Three rows of nine strings; a filled entry joins three numbers and a localized string with
	 * ':', the others are the literal -1:-1:-1:-1.
	 */
	public static String[][] defaultSlots;
	public static String[][] defaultTouchSlots;

	public static final short[] chatTagFmt = { 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51 };

	/**
	 * Single generator shared by every randomInt call.
	 */
	private static Random random = new Random();

	// loads the string table and the function table
	static void loadTables() {
		// A failure reading the string table is only printed and leaves localizedStrings as it
		// was, null on a first run; the function table below is read outside this try, so its
		// exceptions reach the caller.
		try {
			// Each child caption of the parsed root becomes one string at the same index.
			ContainerNode node = (ContainerNode) Widget.parse(GameScreen.openEncodedResource("/xml/Chinese.xml"), GameScreen.instance, GameScreen.instance);
			String nodes[] = new String[node.getChildCount()];
			for (int i = 0; i < node.getChildCount(); i++) {
				if (node.getChild(i) != null) {
					nodes[i] = node.getChild(i).getCaption();
				}
			}
			localizedStrings = nodes;
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContainerNode cNode = (ContainerNode) Widget.parse(GameScreen.openEncodedResource("/xml/function.xml"), GameScreen.instance, GameScreen.instance);
		functionTable = new String[cNode.getChildCount()][4];
		for (int i = 0; i < cNode.getChildCount(); i++) {
			if (cNode.getChild(i) != null) {
				// splitLiteral keeps empty fields, so a caption a||c|d yields a, empty, c, d; a
				// caption with fewer than four fields throws ArrayIndexOutOfBoundsException out of
				// loadTables.
				String values[] = splitLiteral(cNode.getChild(i).getCaption(), "|");
				functionTable[i][0] = values[0];
				functionTable[i][1] = values[1];
				functionTable[i][2] = values[2];
				functionTable[i][3] = values[3];
			}
		}
	}

	/**
	 * Requires loadTables to have filled localizedStrings; it writes fixed indices into menus,
	 * slot defaults, textLabels and static fields of ChatPanel, WorldMap, Card and Image2, so
	 * running it again after a reload replaces all of them.
	 */
	static void initStrings() {
		// set values from string stored in string table
		String entryHead = "<tr><td><a nm='$v'>$pd</a><a>$d</a><a nm='$id'" + "cmd='$md'>$name</a><a>$e</a><a c='$c'>";
		String entryTail = "$text</a></td></tr>";
		// The chat template is the fixed head, localizedStrings[8], then the tail; the $-tokens
		// are kept as literal text here.
		ChatPanel.entryTemplate = entryHead + localizedStrings[8] + entryTail;

		WorldMap.title = localizedStrings[309];
		Card.defaultRightKey = localizedStrings[333];
		Card.defaultLeftKey = localizedStrings[334];
		Card.imageLeftKey = localizedStrings[335];
		Image2.defaultLabel = localizedStrings[343];

		// Menus 0, 1 and 3 to 6 take consecutive strings 95 to 118, with 107 going to menu 2's
		// heading in between.
		menuLabels[0] = new String[5];
		menuLabels[0][0] = localizedStrings[95];
		menuLabels[0][1] = localizedStrings[96];
		menuLabels[0][2] = localizedStrings[97];
		menuLabels[0][3] = localizedStrings[98];
		menuLabels[0][4] = localizedStrings[99];

		menuLabels[1] = new String[7];
		menuLabels[1][0] = localizedStrings[100];
		menuLabels[1][1] = localizedStrings[101];
		menuLabels[1][2] = localizedStrings[102];
		menuLabels[1][3] = localizedStrings[103];
		menuLabels[1][4] = localizedStrings[104];
		menuLabels[1][5] = localizedStrings[105];
		menuLabels[1][6] = localizedStrings[106];

		menuLabels[2] = new String[4];
		menuLabels[2][0] = localizedStrings[107];
		// These three entries are literal and do not change with the string table.
		menuLabels[2][1] = "20%";
		menuLabels[2][2] = "50%";
		menuLabels[2][3] = "80%";

		menuLabels[3] = new String[2];
		menuLabels[3][0] = localizedStrings[108];
		menuLabels[3][1] = localizedStrings[109];

		menuLabels[4] = new String[2];
		menuLabels[4][0] = localizedStrings[110];
		menuLabels[4][1] = localizedStrings[111];

		menuLabels[5] = new String[5];
		menuLabels[5][0] = localizedStrings[112];
		menuLabels[5][1] = localizedStrings[113];
		menuLabels[5][2] = localizedStrings[114];
		menuLabels[5][3] = localizedStrings[115];
		menuLabels[5][4] = localizedStrings[116];

		menuLabels[6] = new String[2];
		menuLabels[6][0] = localizedStrings[117];
		menuLabels[6][1] = localizedStrings[118];

		// Rows 0 and 1 end their entries with strings 209 to 225 in order; row 1 slot 7 and row 2
		// slots 0 to 7 are -1:-1:-1:-1, and slot 8 of every row shares the prefix 2:79:577 with
		// strings 217, 225 and 226.
		defaultSlots = new String[3][9];
		defaultSlots[0][0] = "2:56:142:" + localizedStrings[209];
		defaultSlots[0][1] = "2:65:28:" + localizedStrings[210];
		defaultSlots[0][2] = "2:52:138:" + localizedStrings[211];
		defaultSlots[0][3] = "2:67:7:" + localizedStrings[212];
		defaultSlots[0][4] = "2:59:145:" + localizedStrings[213];
		defaultSlots[0][5] = "2:68:29:" + localizedStrings[214];
		defaultSlots[0][6] = "2:64:150:" + localizedStrings[215];
		defaultSlots[0][7] = "2:66:10:" + localizedStrings[216];
		defaultSlots[0][8] = "2:79:577:" + localizedStrings[217];
		defaultSlots[1][0] = "2:63:149:" + localizedStrings[218];
		defaultSlots[1][1] = "2:50:136:" + localizedStrings[219];
		defaultSlots[1][2] = "2:62:148:" + localizedStrings[220];
		defaultSlots[1][3] = "2:76:130:" + localizedStrings[221];
		defaultSlots[1][4] = "2:77:133:" + localizedStrings[222];
		defaultSlots[1][5] = "2:78:131:" + localizedStrings[223];
		defaultSlots[1][6] = "2:58:144:" + localizedStrings[224];
		defaultSlots[1][7] = "-1:-1:-1:-1";
		defaultSlots[1][8] = "2:79:577:" + localizedStrings[225];

		defaultSlots[2][0] = "-1:-1:-1:-1";
		defaultSlots[2][1] = "-1:-1:-1:-1";
		defaultSlots[2][2] = "-1:-1:-1:-1";
		defaultSlots[2][3] = "-1:-1:-1:-1";
		defaultSlots[2][4] = "-1:-1:-1:-1";
		defaultSlots[2][5] = "-1:-1:-1:-1";
		defaultSlots[2][6] = "-1:-1:-1:-1";
		defaultSlots[2][7] = "-1:-1:-1:-1";
		defaultSlots[2][8] = "2:79:577:" + localizedStrings[226];

		// Touch defaults use strings 227 to 241; row 1 slots 6 to 8 and all of row 2 are
		// -1:-1:-1:-1, and prefixes repeat within row 0, e.g. 2:64:150 at slots 1 and 6 and
		// 2:58:144 at slots 3 and 8.
		defaultTouchSlots = new String[3][9];
		defaultTouchSlots[0][0] = "2:56:142:" + localizedStrings[227];
		defaultTouchSlots[0][1] = "2:64:150:" + localizedStrings[228];
		defaultTouchSlots[0][2] = "2:59:145:" + localizedStrings[229];
		defaultTouchSlots[0][3] = "2:58:144:" + localizedStrings[230];
		defaultTouchSlots[0][4] = "2:52:138:" + localizedStrings[231];
		defaultTouchSlots[0][5] = "2:68:29:" + localizedStrings[232];
		defaultTouchSlots[0][6] = "2:64:150:" + localizedStrings[233];
		defaultTouchSlots[0][7] = "2:66:10:" + localizedStrings[234];
		defaultTouchSlots[0][8] = "2:58:144:" + localizedStrings[235];
		defaultTouchSlots[1][0] = "2:63:149:" + localizedStrings[236];
		defaultTouchSlots[1][1] = "2:50:136:" + localizedStrings[237];
		defaultTouchSlots[1][2] = "2:62:148:" + localizedStrings[238];
		defaultTouchSlots[1][3] = "2:76:130:" + localizedStrings[239];
		defaultTouchSlots[1][4] = "2:77:133:" + localizedStrings[240];
		defaultTouchSlots[1][5] = "2:78:131:" + localizedStrings[241];
		defaultTouchSlots[1][6] = "-1:-1:-1:-1";
		defaultTouchSlots[1][7] = "-1:-1:-1:-1";
		defaultTouchSlots[1][8] = "-1:-1:-1:-1";

		defaultTouchSlots[2][0] = "-1:-1:-1:-1";
		defaultTouchSlots[2][1] = "-1:-1:-1:-1";
		defaultTouchSlots[2][2] = "-1:-1:-1:-1";
		defaultTouchSlots[2][3] = "-1:-1:-1:-1";
		defaultTouchSlots[2][4] = "-1:-1:-1:-1";
		defaultTouchSlots[2][5] = "-1:-1:-1:-1";
		defaultTouchSlots[2][6] = "-1:-1:-1:-1";
		defaultTouchSlots[2][7] = "-1:-1:-1:-1";
		defaultTouchSlots[2][8] = "-1:-1:-1:-1";

		// strings for labels
		textLabels = new String[62];
		// Label i comes from localizedStrings[242 + i], so label 0 is string 242 and label 61 is
		// string 303; string 260 is never used because label 18 is forced to the empty string.
		for (int i = 0; i <= 17; i++) {
			textLabels[i] = localizedStrings[242 + i];
		}
		textLabels[18] = "";// index 18 stays empty
		for (int i = 19; i <= 61; i++) {
			textLabels[i] = localizedStrings[242 + i];
		}
	}

	// loads the sprite index table once, then the ".png" sprite sheets
	public static void loadSprites(String pakName) {
		// The index table is read only while spriteTable is null, but the sheets are rebuilt on
		// every call.
		try {
			if (spriteTable == null) {
				InputStream spriteTableIn = GameScreen.instance.midlet.getClass().getResourceAsStream("/uiId1.dat");
				DataInputStream dataIn = new DataInputStream(spriteTableIn);
				// File layout: int sheet count, int table length, then that many bytes; the count
				// replaces spriteCount and later sizes sprites[].
				spriteCount = dataIn.readInt();
				// The table holds byte pairs per sprite id: the even byte is a sheet index, the
				// odd byte a frame within that sheet.
				spriteTable = new byte[dataIn.readInt()];
				for (int i = 0; i < spriteTable.length; i++) {
					spriteTable[i] = dataIn.readByte();
				}
				spriteTableIn.close();
				spriteTableIn = null;
				dataIn.close();
			}
		} catch (IOException ex) {
			// An IOException is printed and loading continues; if it came after the table was
			// allocated, the unread bytes stay zero.
			ex.printStackTrace();
		}
		loadPak(pakName);

		// deviceLevel 0 selects variant B and any other value variant A; the two assign frame
		// sizes to different sheet numbers.
		if (GameScreen.deviceLevel == 0) {
			loadSpritesVariantB();
		} else {
			loadSpritesVariantA();
		}
	}

	/**
	 * Builds spriteCount sheets named by index plus .png; the listed indices get the given pair of
	 * int arguments and all others use the one-argument constructor. A sheet whose constructor
	 * throws is printed, stays null, and the loop moves on.
	 */
	private static void loadSpritesVariantA() {
		sprites = new SpriteSheet[spriteCount];
		for (int i = 0, len = sprites.length; i < len; i++) {
			try {
				// Index 16 is only reached when the table declares more than 16 sheets.
				if (i == 2 || i == 6 || i == 7 || i == 16) {
					sprites[i] = new SpriteSheet(i + ".png", 10, 12);
				} else if (i == 1) {
					sprites[i] = new SpriteSheet(i + ".png", 19, 14);
				} else if (i == 3) {
					sprites[i] = new SpriteSheet(i + ".png", 9, 8);
				} else if (i == 4) {
					sprites[i] = new SpriteSheet(i + ".png", 5, 7);
				} else if (i == 5) {
					sprites[i] = new SpriteSheet(i + ".png", 5, 6);
				} else if (i == 10) {
					sprites[i] = new SpriteSheet(i + ".png", 40, 27);
				} else if (i == 0) {
					sprites[i] = new SpriteSheet(i + ".png", 16, 16);
				} else if (i == 12) {
					sprites[i] = new SpriteSheet(i + ".png", 10, 18);
				} else if (i == 13) {
					sprites[i] = new SpriteSheet(i + ".png", 20, 13);
				} else if (i == 14) {
					sprites[i] = new SpriteSheet(i + ".png", 57, 15);
				} else if (i == 15) {
					sprites[i] = new SpriteSheet(i + ".png", 46, 15);
				} else {
					sprites[i] = new SpriteSheet(i + ".png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same scheme as variant A, but sheets 6, 7 and 8 take the sizes A gives to 13, 14 and 15,
	 * sheet 9 shares sheet 2's 10 and 12, sheet 5 uses 8 and 10, and sheets 10 and 12 fall back to
	 * the one-argument constructor.
	 */
	private static void loadSpritesVariantB() {
		sprites = new SpriteSheet[spriteCount];
		for (int i = 0, len = sprites.length; i < len; i++) {
			try {
				if (i == 2 || i == 9) {
					sprites[i] = new SpriteSheet(i + ".png", 10, 12);
				} else if (i == 1) {
					sprites[i] = new SpriteSheet(i + ".png", 19, 14);
				} else if (i == 3) {
					sprites[i] = new SpriteSheet(i + ".png", 9, 8);
				} else if (i == 4) {
					sprites[i] = new SpriteSheet(i + ".png", 5, 7);
				} else if (i == 5) {
					sprites[i] = new SpriteSheet(i + ".png", 8, 10);
				} else if (i == 0) {
					sprites[i] = new SpriteSheet(i + ".png", 16, 16);
				} else if (i == 6) {
					sprites[i] = new SpriteSheet(i + ".png", 20, 13);
				} else if (i == 7) {
					sprites[i] = new SpriteSheet(i + ".png", 57, 15);
				} else if (i == 8) {
					sprites[i] = new SpriteSheet(i + ".png", 46, 15);
				} else {
					sprites[i] = new SpriteSheet(i + ".png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Draws the sprite with the given id; ids in the icon range are drawn by
	 * Character, all others come from the sprites[] array.
	 * 
	 * @param spriteID :id of requested sprite
	 */
	public final void drawGlyph(Graphics g, int spriteID, int x, int y, int align) {
		// Ids of 4160 and above cross 5000 after the shift and go to Character with 4160 removed,
		// e.g. 4200 becomes icon 40; smaller ids are restored by subtracting 840 again.
		spriteID += 840;
		if (spriteID >= 5000) {
			spriteID = spriteID - 5000;
			Character.drawIconAt(g, spriteID, x, y);
			return;
		}

		spriteID = spriteID - 840;
		try {
			// Id n reads sheet spriteTable[2n] and frame spriteTable[2n + 1], e.g. id 5 uses bytes
			// 10 and 11; any exception, from a negative or out-of-range id or a null sheet, draws
			// config icon 61 at x, y instead.
			sprites[spriteTable[spriteID << 1]].drawFrame(g, x, y, spriteTable[(spriteID << 1) + 1], align);
		} catch (Exception e) {
			GameScreen.config.drawIcon(g, 61, x, y, 0);
		}
	}

	/**
	 * Uses the same id split as drawGlyph but measures instead of drawing. An icon index of 1000
	 * or more measures motionData[sortTable[0][1]][0] with npcData[0]; a smaller one is mapped
	 * through MapItem.getTileSet and measured at that tile set's current frame. Sheet ids return
	 * the mapped sheet's frame width and, with no catch here, throw on an id outside the table.
	 */
	public final int glyphWidth(int spriteID) {
		spriteID += 840;
		if (spriteID >= 5000) {
			int iconIdx = spriteID % 5000;
			if (iconIdx >= 1000) {
				int defIconID = Character.motionData[Character.sortTable[0][1]][0];
				return Character.spriteWidth(defIconID, Character.npcData[0]);
			}
			int realId = MapItem.getTileSet((short) iconIdx);
			// The frame is the first short of the motion entry selected by element 1 of sortList's
			// array for this tile set.
			int currentFrame = ((short[]) Character.getMotionSet((short) realId).elementAt(((short[]) Character.sortList.elementAt(realId))[1]))[0];
			return Character.spriteWidthForSet(currentFrame, (short) realId);
		}

		spriteID = spriteID - 840;
		return sprites[spriteTable[spriteID << 1]].frameWidth;
	}

	/**
	 * Height counterpart of glyphWidth with the same branches, taking the icon index by
	 * subtraction.
	 */
	public final int glyphHeight(int spriteID) {
		spriteID += 840;
		if (spriteID >= 5000) {
			int iconIdx = spriteID - 5000;
			if (iconIdx >= 1000) {
				int defIconID = Character.motionData[Character.sortTable[0][1]][0];
				return Character.spriteHeight(defIconID, Character.npcData[0]);
			}
			int realId = MapItem.getTileSet((short) iconIdx);
			int currentFrame = ((short[]) Character.getMotionSet((short) realId).elementAt(((short[]) Character.sortList.elementAt(realId))[1]))[0];
			return Character.spriteHeightForSet(currentFrame, (short) realId);
		}

		spriteID = spriteID - 840;
		return sprites[spriteTable[spriteID << 1]].frameHeight;
	}

	/**
	 * The last element of motionSet selects the renderer: 0 draws a figure at x, y, any other
	 * value draws a portrait, whose call takes no coordinates.
	 */
	public final void paintShape(Graphics g, short motionSet[], int layerIdx, int exValue, int x, int y, int active) {
		if (motionSet[motionSet.length - 1] == 0) {
			Character.drawFigure(g, motionSet, layerIdx, exValue, x, y);
		} else {
			Character.drawPortrait(g, motionSet, layerIdx, exValue);
		}
	}

	/**
	 * Uses the same last-element test as paintShape, so the flag must be the final element of
	 * every set passed to the draw and measure methods.
	 */
	public final int measureShapeWidth(short motionSet[]) {
		if (motionSet[motionSet.length - 1] == 0) {
			return Character.spriteWidth(motionSet);
		} else {
			return Character.getPortraitWidth(motionSet);
		}
	}

	public final int measureShapeHeight(short motionSet[]) {
		if (motionSet[motionSet.length - 1] == 0) {
			return Character.spriteHeight(motionSet);
		} else {
			return Character.getPortraitHeight(motionSet);
		}
	}

	/**
	 * Valid only after initStrings; index 18 returns the empty string and indices outside 0 to 61
	 * throw.
	 */
	public static final String getLabel(int index) {
		return textLabels[index];
	}

	/**
	 * Maps each index through textLabels in order; null input gives null, an empty array gives an
	 * empty array, and any index outside 0 to 61 throws.
	 */
	public static final String[] getLabels(short[] indices) {
		if (indices == null) {
			return null;
		}
		String labels[] = new String[indices.length];
		for (int i = 0; i < indices.length; i++) {
			labels[i] = textLabels[indices[i]];
		}
		return labels;
	}

	/**
	 * Skips a four-byte header, then decodes characters with StringUtil.readUtfChar until it
	 * returns -1. Any exception, including a missing resource, ends reading silently and returns
	 * what was gathered, possibly the empty string.
	 */
	public static String readTextResource(String path) {
		StringBuffer sb = new StringBuffer();
		InputStream is = GameScreen.instance.midlet.getClass().getResourceAsStream(path);
		try {
			for (int i = 0; i < 4; i++) {
				is.read(); // skip header
			}
			int ch;
			while ((ch = StringUtil.readUtfChar(is)) != -1)
			{
				sb.append((char) ch);
			}
			is.close();
		} catch (Exception ex) {
		}
		is = null;
		return sb.toString();
	}

	/**
	 * Splits on ',' only: adjacent commas give an empty token, a leading comma an empty first
	 * token, a trailing comma no extra token, and the empty string an empty array; e.g. ",a,,b,"
	 * gives "", a, "", b.
	 */
	public static String[] splitComma(String str, char delimiter) {
		if (str == null) {
			return null;
		}

		StringBuffer lineBuf = new StringBuffer(str);
		StringBuffer wordBuf = new StringBuffer();
		Vector tokens = new Vector();
		char ch;

		while (lineBuf.length() > 0) {
			ch = lineBuf.charAt(0);
			lineBuf.deleteCharAt(0);
			if (ch != ',') {
				wordBuf.append(ch);
				if (lineBuf.length() == 0) {
					tokens.addElement(wordBuf.toString());
				}
			} else {
				tokens.addElement(wordBuf.toString());
				wordBuf = new StringBuffer();
			}
		}

		String retValue[] = new String[tokens.size()];

		for (int i = 0; i < tokens.size(); i++) {
			retValue[i] = (String) tokens.elementAt(i);
		}
		return retValue;
	}

	/**
	 * Puts ',' between elements only; a null element is appended as the text null, and an empty
	 * array gives the empty string.
	 */
	public static String joinComma(String[] strs, char delimiter) {
		if (strs == null) {
			return null;
		}
		StringBuffer bufs = new StringBuffer();
		int length = strs.length;
		for (int i = 0; i < length; i++) {
			bufs.append(strs[i]);
			if (i != length - 1) {
				bufs.append(',');
			}
		}
		return bufs.toString();
	}

	/**
	 * The inner loop advances i itself, so each token runs up to and including the next delimiter
	 * or the last character. The delimiter is then turned into a space and trimmed away with
	 * surrounding whitespace. E.g. with ',' the input "a,,b" gives a, "", b, a trailing delimiter
	 * adds no empty token, and null input throws.
	 */
	public static String[] splitAndTrim(String str, char delimiter) {
		String tmpStr = "";
		int len = str.length();
		Vector<String> vec = new Vector<String>();

		for (int i = 0; i < len; i++) {
			tmpStr = "";
			for (int k = 0; k < len; k++) {
				char ch = str.charAt(i);
				tmpStr += ch;
				if (i == len - 1) {
					vec.addElement(tmpStr);
					break;
				}

				if (ch == delimiter) {
					vec.addElement(tmpStr);
					break;
				}
				i++;
			}
		}

		String token[] = new String[vec.size()];
		for (int i = 0; i < token.length; i++) {
			String str1 = vec.elementAt(i);
			str1 = str1.replace(delimiter, ' ');// 去掉间隔符
			str1 = str1.trim();
			token[i] = str1;
		}
		return token;
	}

	// key for identifying record store by name
	private static byte[] accessRecord(boolean doLoad, byte[] data, String recordKey) {
		// Reads record 1 when doLoad is true, or replaces the store's content with data when
		// false; returns the read bytes, or null for a save, an empty or missing store, or any
		// exception, which is swallowed.
		byte[] record = null;
		if (data == null && doLoad == false) {
			return null;
		}

		try {
			// A save deletes the whole store first, so afterwards data is its only record.
			if (doLoad == false) {
				try {
					RecordStore.deleteRecordStore(recordKey);
				} catch (RecordStoreNotFoundException e) {
				}
			}

			// Opening with create set to true means a load from a missing store leaves an empty
			// store behind and returns null.
			RecordStore recordStore = RecordStore.openRecordStore(recordKey, true);
			// After the delete above, a save finds zero records and adds data as the first record,
			// which gets id 1 in a new store and is what a load fetches.
			if (recordStore.getNumRecords() == 0) {
				if (doLoad == false) {
					recordStore.addRecord(data, 0, data.length);
				}
			} else {
				if (doLoad) {
					record = recordStore.getRecord(1);
				} else {
					recordStore.setRecord(1, data, 0, data.length);
				}
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return record;
	}

	/**
	 * Replaces the named store's content with data; null data changes nothing.
	 */
	public static void saveRecord(byte[] data, String recordKey) {
		accessRecord(false, data, recordKey);
	}

	/**
	 * Writes the strings with writeUTF back to back and no count, so loadStrings must be told how
	 * many to read. A null element makes writeUTF throw NullPointerException, which is not caught
	 * here; after an IOException b stays null and nothing is saved.
	 */
	static void saveStrings(String[] strs, String recordKey) {
		byte[] b = null;
		if (strs == null) {
			return;
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			for (int i = 0; i < strs.length; i++) {
				dos.writeUTF(strs[i]);
			}
			b = bos.toByteArray();
			bos.close();
			dos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		accessRecord(false, b, recordKey);
		// Needs localizedStrings loaded, since it prints string 303 followed by the key.
		System.out.println(localizedStrings[303] + recordKey);
	}

	/**
	 * A missing store, or any other failure, is only printed.
	 */
	static void deleteRecord(String recordKey) {
		try {
			RecordStore.deleteRecordStore(recordKey);
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns record 1 of the store, or null when it is missing, empty or unreadable.
	 */
	public static byte[] loadRecord(String recordKey) {
		return accessRecord(true, null, recordKey);
	}

	/**
	 * Reads num strings in the order saveStrings wrote them and returns null when no record
	 * exists. If the record holds fewer than num strings, reading stops with a printed exception
	 * and the remaining slots stay null.
	 */
	static String[] loadStrings(String recordKey, int num) {
		String[] strs = new String[num];
		byte[] b = accessRecord(true, null, recordKey);

		if (b == null) {
			return null;
		}

		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bis);
		try {
			for (int i = 0; i < num; i++) {
				strs[i] = dis.readUTF();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strs;
	}

	/**
	 * Draws the shadow colour one pixel right and one pixel down, then the text colour on top at
	 * x, y, so the shadow shows along the right and lower edges; null or empty text draws nothing,
	 * and the graphics colour is left at textColor.
	 */
	public static void drawOutlinedString(Graphics g, String s, int x, int y, int shadowColor, int textColor, int anchor) {
		if (s == null || "".equals(s)) {
			return;
		}

		g.setColor(shadowColor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Same two shadow passes as drawOutlinedString for a single character, without any empty
	 * check.
	 */
	public static void drawOutlinedChar(Graphics g, char ch, int x, int y, int shadowColor, int textColor, int anchor) {

		g.setColor(shadowColor);
		g.drawChar(ch, x + 1, y, anchor);
		g.drawChar(ch, x, y + 1, anchor);
		g.setColor(textColor);
		g.drawChar(ch, x, y, anchor);
	}

	/**
	 * Parses three-digit decimal groups into shorts and appends a 1 before the device adjustments,
	 * e.g. "012345" gives 12, 345, 1. Null or a length not divisible by 3 returns null, "" gives
	 * just the appended entry, and a non-numeric group throws NumberFormatException.
	 */
	public static short[] parseCodes(String codes) {
		byte[][] iconPlayer = { { 0, 7, 8, 4, 5, 15 }, { 1, 2, 3, 11, 9, 14 } };
		byte[][] iconNPC = { { 0, 2 }, { 3, 5 }, { 6, 8 }, { 9, 11 }, { 12, 14 }, { 15, 17 }, { 18, 20 }, { 21, 23 }, { 24, 26 }, { 27, 43 } };

		if (codes != null && codes.length() % 3 == 0) {
			short[] codeTable = new short[codes.length() / 3 + 1];

			for (int i = 0, len = codeTable.length; i < len; i++) {
				if (i != len - 1) {
					codeTable[i] = Short.parseShort(codes.substring(i * 3, i * 3 + 3), 10);
				} else {
					codeTable[i] = 1;
				}

				// On deviceLevel 0 the first code becomes 0 or 1 depending on which iconPlayer row
				// holds it at the earliest column, e.g. 7 gives 0 and 2 gives 1, and codes in
				// neither row pass through. The second code is folded into an iconNPC range
				// number, and later codes except the last become 0; with one group the appended
				// entry sits at position 1 and is folded too.
				if (GameScreen.deviceLevel == 0) {
					switch (i) {
					case 0:
						for (int k = 0; k < iconPlayer[0].length; k++) {
							if (iconPlayer[0][k] == codeTable[i]) {
								codeTable[i] = 0;
								break;
							} else if (iconPlayer[1][k] == codeTable[i]) {
								codeTable[i] = 1;
								break;
							}
						}
						break;

					// Codes above 43 become 3 first, which lies in range 3 to 5 and so maps to 1;
					// e.g. 25 lies in 24 to 26 and becomes 8, and 44 becomes 1, while negative
					// codes match no range and stay as parsed.
					case 1:
						if (codeTable[i] > 43) {
							codeTable[i] = 3;
						}

						for (short index = 0; index < iconNPC.length; index++) {
							if (codeTable[i] >= iconNPC[index][0] && codeTable[i] <= iconNPC[index][1]) {
								codeTable[i] = index;
								break;
							}
						}
						break;

					default:
						if (i != codeTable.length - 1) {
							codeTable[i] = 0;
						}
						break;
					}
				} else if (GameScreen.deviceLevel == 1) {
					switch (i) {
					case 1:
						if (codeTable[i] > 43) {
							codeTable[i] = 42;
						}
						break;

					case 4:
						codeTable[i] = 0;
						break;
					}
				}
			}

			return codeTable;
		} else {
			return null;
		}
	}

	/**
	 * Shifting left and then unsigned right clears the sign bit, so the result lies in 0 to num -
	 * 1 for positive num; a negative num still gives a non-negative result below its magnitude,
	 * and 0 throws ArithmeticException.
	 */
	public static int randomInt(int num) {
		int randomNum = random.nextInt() << 1;
		randomNum = randomNum >>> 1;
		return randomNum % num;
	}

	/**
	 * Layout: int row count, then per row an int group count followed by four shorts per group
	 * stored flat, so a count of 2 gives a row of 8 shorts; after an IOException the partly filled
	 * matrix is returned.
	 */
	public static short[][] readShortMatrix(String fileName) {
		short[][] value = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new short[dis.readInt()][];
			for (int i = 0; i < value.length; i++) {
				value[i] = new short[dis.readInt() << 2];
				for (int k = 0; k < value[i].length >> 2; k++) {
					value[i][k << 2] = dis.readShort();
					value[i][(k << 2) + 1] = dis.readShort();
					value[i][(k << 2) + 2] = dis.readShort();
					value[i][(k << 2) + 3] = dis.readShort();
				}
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Layout: int count, then three shorts per entry; the result is always a fresh Vector of
	 * short[3] rather than the one passed in.
	 */
	public static Vector readTripleList(String fileName, Vector value) {
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new Vector();
			short[] tmp = null;
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				tmp = new short[3];
				tmp[0] = dis.readShort();
				tmp[1] = dis.readShort();
				tmp[2] = dis.readShort();
				value.addElement(tmp);
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;

	}

	/**
	 * Appends to value, creating it when null, from a stream the caller opened, and closes that
	 * stream afterwards, so nothing more can be read from it.
	 */
	public static Vector readTriples(DataInputStream dis, Vector value) {
		try {
			if (value == null) {
				value = new Vector();
			}
			short[] tmp = null;
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				tmp = new short[3];
				tmp[0] = dis.readShort();
				tmp[1] = dis.readShort();
				tmp[2] = dis.readShort();
				value.addElement(tmp);
			}
			dis.close();
			dis = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	// read binary file, and create byte array from input stream
	public static byte[] readByteArray(String fileName) {
		// Layout: int length then that many bytes; a file that ends early leaves the remaining
		// bytes zero after the printed EOFException.
		byte[] array = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(is);
		try {
			array = new byte[in.readInt()];
			for (int i = 0; i < array.length; i++) {
				array[i] = in.readByte();
			}
			in.close();
			in = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return array;
	}

	/**
	 * Same layout as readShortMatrix but with groups of three shorts, so a count of 2 gives a row
	 * of 6.
	 */
	public static short[][] readShortGroups(String fileName) {
		short[][] value = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new short[dis.readInt()][];
			for (int i = 0; i < value.length; i++) {
				value[i] = new short[dis.readInt() * 3];
				for (int k = 0; k < value[i].length / 3; k++) {
					value[i][k * 3] = dis.readShort();
					value[i][k * 3 + 1] = dis.readShort();
					value[i][k * 3 + 2] = dis.readShort();
				}
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Vector form of readShortGroups: each element is a short[] of count * 3 values, in file
	 * order.
	 */
	public static Vector readShortArrayList(String fileName, Vector value) {
		short[] tmp = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new Vector();
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				tmp = new short[dis.readInt() * 3];
				for (int k = 0; k < tmp.length / 3; k++) {
					tmp[k * 3] = dis.readShort();
					tmp[k * 3 + 1] = dis.readShort();
					tmp[k * 3 + 2] = dis.readShort();
				}
				value.addElement(tmp);
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Appends triple rows to value and rewrites the first short of each triple using the number of
	 * elements value held before this call; the stream is closed afterwards.
	 */
	public static Vector readShortArrayListStream(DataInputStream is, Vector value) {
		try {
			if (value == null) {
				value = new Vector();
			}

			short[] tmp = null;
			int len = is.readInt();
			int length = value.size();
			for (int i = 0; i < len; i++) {
				tmp = new short[is.readInt() * 3];
				for (int k = 0; k < tmp.length / 3; k++) {
					tmp[k * 3] = is.readShort();
					// The part above the low 6 bits is shifted right by length and put back above
					// them; with length 0 nothing changes, and with length 1 the word 0x0105
					// (upper part 4, low bits 5) becomes 0x0085 (upper part 2, low bits 5).
					tmp[k * 3] = (short) ((((tmp[k * 3] >> (length + 6)) << 6) | (tmp[k * 3] & 63)));
					tmp[k * 3 + 1] = is.readShort();
					tmp[k * 3 + 2] = is.readShort();
				}
				value.addElement(tmp);
			}
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Layout: int row count, then per row an int length and that many shorts.
	 */
	public static short[][] readShortRows(String fileName) {
		short[][] value = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new short[dis.readInt()][];
			for (int i = 0; i < value.length; i++) {
				value[i] = new short[dis.readInt()];
				for (int k = 0; k < value[i].length; k++) {
					value[i][k] = dis.readShort();
				}
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same file layout as readShortRows, returned as a fresh Vector of short[].
	 */
	public static Vector readShortVectors(String fileName, Vector value) {
		short[] tmp = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new Vector();
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				tmp = new short[dis.readInt()];
				for (int k = 0; k < tmp.length; k++) {
					tmp[k] = dis.readShort();
				}
				value.addElement(tmp);
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Each short read is offset by the element count value had before the call, e.g. with 3
	 * elements present a stored 5 becomes 8; the stream is closed afterwards.
	 */
	public static Vector readShortVectorsStream(DataInputStream is, Vector value) {
		try {
			if (value == null) {
				value = new Vector();
			}

			short[] tmp = null;
			int len = is.readInt();
			int length = value.size();
			for (int i = 0; i < len; i++) {
				tmp = new short[is.readInt()];
				for (int k = 0; k < tmp.length; k++) {
					tmp[k] = (short) (is.readShort() + length);
				}
				value.addElement(tmp);
			}
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Same layout as readShortRows with bytes instead of shorts; masking with 255 makes a stored
	 * byte -1 read as 255.
	 */
	public static short[][] readUnsignedByteRows(String fileName) {
		short[][] value = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new short[dis.readInt()][];
			for (int i = 0; i < value.length; i++) {
				value[i] = new short[dis.readInt()];
				for (int k = 0; k < value[i].length; k++) {
					value[i][k] = (short) (dis.readByte() & 255);
				}
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Reads the same layout as readShortVectors into a fresh Vector.
	 */
	public static Vector readShortList(String fileName, Vector value) {
		short[] tmp = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new Vector();
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				tmp = new short[dis.readInt()];
				for (int j = 0; j < tmp.length; j++) {
					tmp[j] = dis.readShort();
				}
				value.addElement(tmp);
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Counts are single signed bytes, so at most 127 rows of 127 values, and values keep their
	 * sign; a negative count throws NegativeArraySizeException.
	 */
	public static short[][] readByteShortRows(String fileName) {
		short[][] value = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			byte len = dis.readByte();
			value = new short[len][];
			for (byte i = 0; i < len; i++) {
				value[i] = new short[dis.readByte()];
				for (byte k = 0; k < value[i].length; k++) {
					value[i][k] = dis.readByte();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Appends rows to value, creating it when null, and closes the caller's stream afterwards, as
	 * readTriples does.
	 */
	public static Vector readShortListStream(DataInputStream dis, Vector value) {
		try {
			if (value == null) {
				value = new Vector();
			}

			short[] tmp = null;
			int len = dis.readInt();
			for (int i = 0; i < len; i++) {
				tmp = new short[dis.readInt()];
				for (int j = 0; j < tmp.length; j++) {
					tmp[j] = dis.readShort();
				}
				value.addElement(tmp);
			}
			dis.close();
			dis = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Layout: three nested int counts with bytes at the innermost level; each byte is stored with
	 * its sign as read.
	 */
	public static byte[][][] readByteCube(String fileName) {
		byte[][][] value = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			value = new byte[dis.readInt()][][];
			for (int i = 0; i < value.length; i++) {
				value[i] = new byte[dis.readInt()][];
				for (int k = 0; k < value[i].length; k++) {
					value[i][k] = new byte[dis.readInt()];
					for (int l = 0; l < value[i][k].length; l++) {
						short px = dis.readByte();
						if (px < 0) {
							value[i][k][l] = (byte) px;
						} else {
							value[i][k][l] = (byte) px;
						}
					}
				}
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Layout: int pair count, then two bytes per pair.
	 */
	public static byte[][] readByteCodePairs(String fileName) {
		byte[][] codes = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream in = new DataInputStream(is);
		try {
			codes = new byte[in.readInt()][2];
			for (int i = 0; i < codes.length; i++) {
				codes[i][0] = in.readByte();
				codes[i][1] = in.readByte();
			}
			in.close();
			in = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return codes;
	}

	/**
	 * The leading byte goes into Scheduler.headerByte before the int length and data, so it is set
	 * even when reading the data later fails.
	 */
	public static byte[] readByteBlob(String fileName) {
		byte[] blob = null;
		InputStream is = null;
		is = GameScreen.instance.midlet.getClass().getResourceAsStream(fileName);
		DataInputStream dis = new DataInputStream(is);
		try {
			Scheduler.headerByte = dis.readByte();
			blob = new byte[dis.readInt()];
			for (int i = 0; i < blob.length; i++) {
				blob[i] = dis.readByte();
			}
			dis.close();
			dis = null;
			is.close();
			is = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return blob;
	}

	/**
	 * Each frame is a short[] of triples: packed word, x, y. The word holds the tile index in bits
	 * 6 to 15, a flip flag in bit 3 and a rotation in bits 0 to 2; e.g. 0x0109 is tile 4, flipped,
	 * rotation 1. The flag counts only when bits 4 and 5 are clear.
	 */
	public static void drawSpriteSet(Graphics g, Image image, Vector frames, short frameIndex, Vector tiles, int dx, int dy, boolean isLeft) {
		// Row 0 holds the plain transforms by quarter turn and row 1 the mirrored ones, indexed by
		// rotation 0 to 3; a rotation of 4 to 7 is past the row and throws.
		final int transforms[][] = { { 0, TRANS_ROT90, TRANS_ROT180, TRANS_ROT270 }, { TRANS_MIRROR, TRANS_MIRROR_ROT90, TRANS_MIRROR_ROT180,
				TRANS_MIRROR_ROT270 } };

		int length = ((short[]) frames.elementAt(frameIndex)).length / 3;
		for (int i = 0; i < length; i++) {
			short tileIndex = (short) (((short[]) frames.elementAt(frameIndex))[i * 3] >> 6 & 1023);
			// Index 1023, all ten bits set, draws nothing for that triple and the loop goes on.
			if (tileIndex == 1023) {
				continue;
			}
			if (tileIndex == -1) {
				return;
			}
			boolean flipped = (((short[]) frames.elementAt(frameIndex))[i * 3] & 63) >> 3 == 1;
			byte rotation = (byte) (((short[]) frames.elementAt(frameIndex))[i * 3] & 7);

			// Tile entries hold source x, source y and a size word with width in the high byte and
			// height in the low byte, both read as signed bytes, e.g. 0x1008 is 16 wide and 8
			// high.
			byte tileWidth = (byte) (((short[]) tiles.elementAt(tileIndex))[2] >> 8);
			byte tileHeight = (byte) ((short[]) tiles.elementAt(tileIndex))[2];
			short dstX = ((short[]) frames.elementAt(frameIndex))[i * 3 + 1];
			short dstY = ((short[]) frames.elementAt(frameIndex))[i * 3 + 2];
			byte offsetX = 0, offsetY = 0, drawnWidth = tileWidth, drawnHeight = tileHeight;

			// Rotations 1 and 3 swap the drawn width and height. The switch then overwrites both
			// offsets for rotations 1 to 3, so the flip's offsetX holds only at rotation 0; e.g.
			// rotation 2 on a 16 by 8 tile draws it 16 left and 8 up of its dx + dstX, dy + dstY
			// point.
			if (rotation == 1 || rotation == 3) {
				drawnWidth = tileHeight;
				drawnHeight = tileWidth;
			}
			if (flipped) {
				offsetX = drawnWidth;
			}

			switch (rotation) {
			case 1:
				offsetX = drawnWidth;
				offsetY = 0;
				break;
			case 2:
				offsetX = drawnWidth;
				offsetY = drawnHeight;
				break;

			case 3:
				offsetX = 0;
				offsetY = drawnHeight;
				break;
			}

			drawImageClipped(g, image, ((short[]) tiles.elementAt(tileIndex))[0], ((short[]) tiles.elementAt(tileIndex))[1], tileWidth,
					tileHeight, transforms[flipped ? 1 : 0][rotation], dx + dstX - offsetX, dy + dstY - offsetY, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * Splits text at {key} markers: the literal pieces go to settingsTable and the keys to
	 * cacheTable under uid, with keys at even positions of an array twice their count and the odd
	 * value slots left null. E.g. "Hi {name}, lv {lv}" stores pieces "Hi ", ", lv ", "" and keys
	 * name, null, lv, null.
	 */
	public static void putTextTemplate(String uid, String text) {
		if (GameScreen.settingsTable == null) {
			GameScreen.settingsTable = new Hashtable<String, String[]>(10);
		}

		if (GameScreen.cacheTable == null) {
			GameScreen.cacheTable = new Hashtable<String, String[]>(10);
		}

		Vector fixedVec = new Vector();
		Vector keyVec = new Vector();
		int pos = 0;
		int nextPos = 0;
		do {
			pos = text.indexOf('{');
			if (pos == -1) {
				break;
			}
			fixedVec.addElement(text.substring(0, pos));
			nextPos = text.indexOf('}', pos + 1);
			// An unclosed '{' keeps the rest, brace included, as literal text, e.g. "a{b" gives
			// pieces a, {b and a final empty piece, with no keys.
			if (nextPos == -1) {
				fixedVec.addElement(text.substring(pos));
				text = "";
				break;
			}
			keyVec.addElement(text.substring(pos + 1, nextPos));
			text = text.substring(nextPos + 1);
		} while (true);

		fixedVec.addElement(text);

		String tmpFixed[] = new String[fixedVec.size()];
		String tmpKey[] = new String[keyVec.size() << 1];
		fixedVec.copyInto(tmpFixed);
		for (int i = 0, len = keyVec.size(); i < len; i++) {
			tmpKey[i << 1] = (String) keyVec.elementAt(i);
		}

		GameScreen.settingsTable.put(uid, tmpFixed);
		GameScreen.cacheTable.put(uid, tmpKey);
	}

	/**
	 * Appends each literal piece followed by the value slot at the same position, so "Hi {name}"
	 * with value Bo builds "Hi Bo"; a value still null is appended as the text null. Returns the
	 * empty string when either table is empty or uid has no entry in one of them.
	 */
	public static String buildText(String uid) {
		StringBuffer sb = new StringBuffer();
		if (GameScreen.settingsTable == null || GameScreen.settingsTable.size() <= 0) {
			return sb.toString();
		}

		String strs[] = (String[]) GameScreen.settingsTable.get(uid);
		String keys[] = null;
		if (GameScreen.cacheTable != null && GameScreen.cacheTable.size() > 0) {
			keys = (String[]) GameScreen.cacheTable.get(uid);
		}

		if (strs == null || keys == null) {
			return sb.toString();
		}

		int len = strs.length;
		for (int i = 0; i < len; i++) {
			sb.append(strs[i]);
			if (i < keys.length / 2) {
				sb.append(keys[(i << 1) + 1]);
			}
		}
		return sb.toString();
	}

	public static void readTextSegments(String uid, DataInputStream dis) {
		try {
			if (GameScreen.cacheTable == null) {
				GameScreen.cacheTable = new Hashtable<String, String[]>(10);
			}
			// Replaces uid's entry with a new array of count * 2 slots, the read values at odd
			// positions and null at even ones.
			short count = dis.readShort();
			String keyValue[] = new String[count << 1];
			for (int i = 0; i < count; i++) {
				keyValue[(i << 1) + 1] = dis.readUTF();
			}
			GameScreen.cacheTable.put(uid, keyValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads count pairs of key and value and stores each value in the odd slot after a matching
	 * even-slot key; does nothing when cacheTable is null, and a uid with no entry throws inside
	 * the try, which is printed, once at least one pair follows.
	 */
	public static void updateTextSegments(String uid, DataInputStream dis) {
		try {
			if (GameScreen.cacheTable != null) {
				String key = null;
				int idx = 0;
				int len = dis.readShort();
				String[] keyValue = (String[]) GameScreen.cacheTable.get(uid);
				for (int i = 0; i < len; i++) {
					key = dis.readUTF();
					idx = -1;
					for (int k = 0; k < keyValue.length / 2; k++) {
						if (key.equals(keyValue[k << 1])) {
							idx = k;
							break;
						}
					}
					// The value is read before the idx test so that a pair for an unknown key is
					// consumed in full and the next pair stays aligned.
					String value = dis.readUTF();
					if (idx != -1) {
						keyValue[(idx << 1) + 1] = value;
					}
				}
				GameScreen.cacheTable.put(uid, keyValue);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** current time in milliseconds, taken from Date when an emulator was detected */
	public static long now() {
		if (GameScreen.emulatorDetected) {
			return new Date().getTime();
		}
		return System.currentTimeMillis();
	}

	/** 快速计算平方根 */
	public static int isqrt(int input) {
		// Runs ten Newton steps from (input + 1) / 2, e.g. 10 gives 5 then 3 and stays 3, and 16
		// gives 8, 5, 4; the result is the root only when ten steps converge, so 1,000,000 returns
		// 1033.
		final int iterations = 10;
		int output = (input + 1) >> 1;// 快速平移1位除2，并+1(防止output变0，影响迭代)
		if (output == 0)
			return 0; // 解决分母为0的除法错误

		int next;
		for (int i = 0; i < iterations; i++) {
			next = (output + input / output) >> 1;// 快速平移1位除2
			output = next;
		}
		return output;
	}

	/** a plain image from the jar ("/..." path), or null when it cannot be read */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Copies the ARGB pixels with the top (alpha) byte cleared into a new image of the same size,
	 * built with processAlpha set to true.
	 */
	public static Image stripAlpha(Image img, int color) {
		final int width = img.getWidth();
		final int height = img.getHeight();
		final int newArray[] = new int[width * height];
		final int oldArray[] = new int[width * height];
		img.getRGB(oldArray, 0, width, 0, 0, width, height);
		// 屏蔽掉alpha值，这样就可忽略alpha值
		// 逐个像素转换
		for (int i = 0; i < width * height; i++) {
			newArray[i] = oldArray[i] & 0x00FFFFFF;
		}
		return Image.createRGBImage(newArray, width, height, true);
	}

	/**
	 * 字符串分割
	 * 
	 * @param s 源字符串
	 * @param p 分割的标识
	 * @return 分割之后的字符串数组
	 */
	public static String[] splitLiteral(String s, String p) {
		// Compares one character at a time with p, so only a one-character p can match; each match
		// closes a part, e.g. "a||c|d" gives a, "", c, d, and a trailing separator gives a final
		// empty part. s must be non-empty, since the final store into parts fails when parts has
		// length zero.
		String[] parts = new String[s.length()];
		int start = 0;
		int count = 0;
		String current;
		for (int i = 0; i < s.length(); i++) {
			current = s.substring(i, i + 1);
			if (current.equals(p)) {
				parts[count] = s.substring(start, i);
				count++;
				start = i + 1;
			}
		}
		// lastIndexOf never returns s.length(), so this branch always runs and the text after the
		// last match, possibly empty, becomes the last part.
		if (s.lastIndexOf((p).charAt(0)) != s.length()) {
			parts[count] = s.substring(start, s.length());
			count++;
		}
		String[] result = new String[count];
		System.arraycopy(parts, 0, result, 0, count);
		return result;
	}

	// text resources (readTextResource format) of the tips shown while a map loads (state 3); one is picked at random
	public static String[] loadingTips = {"/txt/tip0.txt", "/txt/tip1.txt", "/txt/tip2.txt"};
}
