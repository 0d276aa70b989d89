/*
 * Keeps a multi-level node map read from a data stream and draws it with connecting paths, node
 * icons, a pulsing selection ring and an info panel, while turning keys and touches into selection
 * moves. load fills per-level arrays and then calls restoreState; setLevel points the
 * current-level fields at one level's rows, and paint, findNeighbor, scrollTo and handleTouch read
 * only those. Level 0 is the top map: descend enters level selected+1 and remembers the top node
 * in parentLevel, and ascend returns to it. paint must run every frame, because it also advances
 * the scroll easing and the pulse and polls input.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import main.GameResources;
import main.GameScreen;

public final class WorldMap {
	/**
	 * Drawing offset added to every map coordinate; scrollTo eases it toward the selected node on
	 * each paint.
	 */
	private static int offsetX = 0, offsetY = 0;

	/**
	 * Raw centring target from the latest scrollTo call, before averaging.
	 */
	private static int scrollX = 0;

	private static int scrollY = 0;

	/**
	 * Rows of the current level, [node][0] = x and [node][1] = y; setLevel assigns the same array
	 * held in nodeCoords.
	 */
	public static short[][] nodePositions = null;

	/**
	 * Per-level node coordinates from load; a level read with zero nodes keeps a null row.
	 */
	private static short[][][] nodeCoords = null;

	/**
	 * Per-level path segments of four shorts each: from x, from y, to x, to y.
	 */
	private static short[][][] levelPaths = null;

	private static String[][] nodeLabels = new String[0][];

	private static byte[][] nodeIcons;

	/**
	 * Per-level node flags; on a sub level, 1 draws a square node that returns to the top map when
	 * activated, and other values draw a round node that may carry a mark.
	 */
	private static byte[][] nodeFlags;

	private static short[][] nodeExtras;

	private static String[] currentLabels = new String[0];

	private static byte[] currentIcons;

	private static short[][] currentPaths = null;

	/**
	 * Replaced by the current level's node count in setLevel.
	 */
	private static short nodeCount = 86;

	/**
	 * Each key code minus 10 is the direction given to findNeighbor: 0 up, 1 down, 2 left, 3
	 * right.
	 */
	private static final byte[] directionKeys = new byte[]{10, 11, 12, 13};

	private static byte pulseSize = 15;

	public static int selected = 0;

	private static int levelIndex = 0;

	/**
	 * Index of the top-level node whose sub map is shown; descend stores it and ascend restores
	 * the selection from it.
	 */
	private static int parentLevel = 0;

	public static String title;

	/**
	 * Row of Widget.THEME_COLORS for the background gradient: 0 on the top level, 2 on sub levels.
	 */
	private static byte colorScheme = 0;

	/**
	 * Keyed by level minus one, a dash and the node index, e.g. "0-5" for node 5 on level 1; the
	 * values "-1", "0" and "1" each select an animated mark.
	 */
	public static Hashtable nodeMarks;

	/**
	 * Maps label text as read by load to its replacement text.
	 */
	private static Hashtable stringOverrides = new Hashtable();

	private static int nextNode;

	private static byte animFrame = 0;

	private static int panelHeight;

	/**
	 * The last four scroll targets, oldest first, averaged by scrollTo.
	 */
	private static int[][] scrollHistory = new int[4][2];

	public static void paint(Graphics g) {
		int k;
		// Fills one-pixel rows from y = 14 downward, blending the scheme's two colours by row k
		// over screenHeight - 28 steps.
		for(k = 0; k < GameCanvas2.screenHeight - 28; ++k) {
			g.setColor(Widget.blendColor(Widget.THEME_COLORS[colorScheme][0], Widget.THEME_COLORS[colorScheme][1], k, GameCanvas2.screenHeight - 28));
			g.fillRect(0, k + 14, GameCanvas2.screenWidth, 1);
		}

		// Called every frame, so the offset keeps easing toward the selected node even without
		// input.
		scrollTo(selected);
		g.setClip(5, 5, GameCanvas2.screenWidth - 10, GameCanvas2.screenHeight - 10);
		g.setColor(65280);
		g.setColor(16711734);

		int h;
		int fromX;
		int fromY;
		int toX;
		int toY;
		// Both ends are shifted by -8 and the drawing adds 8 back; ends less than 8 px apart on
		// one axis give a straight 2 px bar, otherwise a three-part elbow is drawn.
		for(h = 0; h < currentPaths.length; ++h) {
			fromX = offsetX + currentPaths[h][0] - 8;
			fromY = offsetY + currentPaths[h][1] - 8;
			toX = offsetX + currentPaths[h][2] - 8;
			toY = offsetY + currentPaths[h][3] - 8;
			if(Math.abs(fromX - toX) < 8) {
				g.fillRect((fromX < toX ? fromX : toX) + 8, fromY > toY ? toY + 8 : fromY + 8, 2, fromY > toY ? fromY - toY : toY - fromY);
			} else if(Math.abs(fromY - toY) < 8) {
				g.fillRect(fromX > toX ? toX + 8 : fromX + 8, (fromY < toY ? fromY : toY) + 8, fromX > toX ? fromX - toX : toX - fromX, 2);
			} else if(Math.abs(fromX - toX) >= 8 && Math.abs(fromY - toY) >= 8) {
				// Wider than tall: the bend is a vertical bar at half the horizontal distance k;
				// ends 40 px apart give k = 20, so two horizontal runs of about 20 px meet that
				// bar.
				if(Math.abs(fromX - toX) > Math.abs(fromY - toY)) {
					if(fromX > toX) {
						k = Math.abs(fromX - toX) >> 1;
						if(fromY > toY) {
							g.fillRect(toX + 8 + k, fromY + 2, k, 2);
							g.fillRect(toX + 8 + k, toY + 13, 2, fromY - toY - 11);
							g.fillRect(toX + 8, toY + 13, k + 2, 2);
						} else {
							g.fillRect(toX + 8 + k, fromY + 13, k, 2);
							g.fillRect(toX + 8 + k, fromY + 13, 2, toY - fromY - 11);
							g.fillRect(toX + 8, toY + 2, k + 2, 2);
						}
					} else {
						k = Math.abs(fromX - toX) >> 1;
						if(fromY > toY) {
							g.fillRect(fromX + 8, fromY + 2, k + 2, 2);
							g.fillRect(fromX + 8 + k, toY + 13, 2, fromY - toY - 11);
							g.fillRect(fromX + 8 + k, toY + 13, k, 2);
						} else {
							g.fillRect(fromX + 8, fromY + 13, k + 2, 2);
							g.fillRect(fromX + 8 + k, fromY + 13, 2, toY - fromY - 11);
							g.fillRect(fromX + 8 + k, toY + 2, k, 2);
						}
					}
				} else if(fromY > toY) {
					k = Math.abs(fromY - toY) >> 1;
					if(fromX > toX) {
						g.fillRect(fromX + 2, toY + 8 + k, 2, k);
						g.fillRect(toX + 13, toY + 8, 2, k);
						g.fillRect(toX + 13, toY + 8 + k, fromX - 11 - toX, 2);
					} else {
						g.fillRect(fromX + 13, toY + 8 + k, 2, k);
						g.fillRect(fromX + 15, toY + 8 + k, toX - fromX - 11, 2);
						g.fillRect(toX + 2, toY + 8, 2, k);
					}
				} else {
					k = Math.abs(fromY - toY) >> 1;
					if(fromX > toX) {
						g.fillRect(fromX + 2, fromY + 8, 2, k + 2);
						g.fillRect(toX + 13, fromY + 8 + k, fromX - toX - 11, 2);
						g.fillRect(toX + 13, fromY + 8 + k, 2, k);
					} else {
						g.fillRect(fromX + 13, fromY + 8, 2, k + 2);
						g.fillRect(fromX + 13, fromY + 8 + k, toX - fromX - 11, 2);
						g.fillRect(toX + 2, fromY + 8 + k, 2, k);
					}
				}
			}
		}

		for(byte node = 0; node < nodeCount; ++node) {
			k = node;
			int x = nodePositions[k][0];
			int y = nodePositions[k][1];
			int boxX = x - 8 - 1 + offsetX;
			int boxY = y - 8 - 1 + offsetY;
			g.setColor(0);
			// Round nodes mark sub-level nodes whose flag is not 1; the top level and flag-1 nodes
			// are drawn as 17 px squares.
			if(levelIndex != 0 && nodeFlags[levelIndex][k] != 1) {
				g.fillArc(boxX, boxY, 17, 17, 0, 360);
			} else {
				g.fillRect(boxX, boxY, 17, 17);
			}

			String mark;
			// The player is shown on the top level at node worldLevel-1, which leads to the
			// player's sub map, or on the player's own level at worldNode.
			if((levelIndex != 0 || k != TileMap.worldLevel - 1) && (levelIndex != TileMap.worldLevel || k != TileMap.worldNode)) {
				// Icon 6 draws icon 68; other values pick 66 or 67 by parity, so 3 gives 67.
				int iconId = currentIcons[k] != 6 ? currentIcons[k] % 2 + 66 : 68;
				GameScreen.config.drawIcon(g, iconId, x - 8 + offsetX, y - 7 + offsetY, 0);
			} else {
				// The player's current node shows the player's own icon.
				ActionBar.getInstance();
				Character.drawPortrait(g, ActionBar.getInstance().offsets, x + offsetX, y + offsetY);
			}

			if(levelIndex != 0 && nodeFlags[levelIndex][k] != 1) {
				mark = (String)nodeMarks.get((levelIndex - 1) + "-" + k);
				if(mark != null) {
					final int drawX = x + offsetX - 3;
					final int drawY = y + offsetY - 2;
					if(mark.equals("-1")) {
						// GameScreen.animFrame % 3 steps through three consecutive icon ids for
						// each mark.
						GameScreen.config.drawIcon(g, 856 + GameScreen.animFrame % 3, drawX, drawY, 0);
					} else if(mark.equals("0")) {
						GameScreen.config.drawIcon(g, 853 + GameScreen.animFrame % 3, drawX, drawY, 0);
					} else if(mark.equals("1")) {
						GameScreen.config.drawIcon(g, 859 + GameScreen.animFrame % 3, drawX, drawY, 0);
					}
				}
			}

			g.setColor(8415039);
			if(levelIndex != 0 && nodeFlags[levelIndex][k] != 1) {
				g.drawArc(boxX, boxY, 17, 17, 0, 360);
			} else {
				g.drawRect(boxX, boxY, 17, 17);
			}

			// Inner outline sits 2 px inside the outer one.
			boxX = x - 6 - 1 + offsetX;
			boxY = y - 6 - 1 + offsetY;
			if(levelIndex != 0 && nodeFlags[levelIndex][k] != 1) {
				g.drawArc(boxX, boxY, 13, 13, 0, 360);
			} else {
				g.drawRect(boxX, boxY, 13, 13);
			}
		}

		g.setClip(0, 0, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
		h = GameCanvas2.screenWidth;
		k = GameCanvas2.screenHeight;
		g.setColor(920069);
		g.drawRect(-1, -1, h + 3, k + 3);
		g.setColor(9466695);
		g.drawRect(0, 0, h, k);

		GameScreen.config.drawBox(g, 0, 0, h, k, 1);
		h = selected;
		// Counts 0 to 14: the mask keeps the value under 16, and 15 is reset to 0.
		++animFrame;
		animFrame = (byte)(animFrame & 15);
		if(animFrame == 15) {
			animFrame = 0;
		}

		// The ring switches between 15 and 17 px every two frames, which makes it pulse.
		if(animFrame % 4 < 2) {
			pulseSize = 15;
		} else {
			pulseSize = 17;
		}

		int x = nodePositions[h][0];
		int y = nodePositions[h][1];
		g.setColor(16770873);
		g.drawArc(x - (pulseSize >> 1) - 1 + offsetX, y - (pulseSize >> 1) - 1 + offsetY, pulseSize, pulseSize, 0, 360);
		int current = h;
		int textY = 30;
		String label = currentLabels[current];
		// One text line plus 6 px padding, plus a second line when the node's flag is 1.
		panelHeight = TextLayout.lineHeight + 6;
		if(nodeFlags[levelIndex][current] == 1) {
			panelHeight += TextLayout.lineHeight;
		}

		// Six pixels per label character with a floor of four characters: "Ice" and "Cave" both
		// give 34, "Forest" gives 46.
		int panelWidth = label.length() < 4 ? 4 : label.length();
		panelWidth = panelWidth * 6 + 10;
		g.setColor(1184274);
		g.fillRect(10, textY, panelWidth, panelHeight);
		g.setColor(15182943);
		if(levelIndex != 0 && nodeFlags[levelIndex][current] == 1) {
			g.drawString(GameResources.localizedStrings[313], 10 + (panelWidth >> 1), textY + 3, Graphics.HCENTER | Graphics.TOP);
			textY += TextLayout.lineHeight;
		}

		g.drawString(label, 10 + (panelWidth >> 1), textY + 3, Graphics.HCENTER | Graphics.TOP);
		if(levelIndex == 0) {
			g.drawString(GameResources.localizedStrings[314], 10 + (panelWidth >> 1), textY + 3 + TextLayout.lineHeight, Graphics.HCENTER | Graphics.TOP);
		}

		g.setColor(8415039);
		g.drawRect(10, 30, panelWidth, panelHeight);
		g.drawRect(12, 32, panelWidth - 4, panelHeight - 4);
		g.setColor(16383622);
		g.drawString(title, GameCanvas2.screenWidth >> 1, 8, Graphics.HCENTER | Graphics.TOP);
		g.drawString(GameResources.localizedStrings[310], GameCanvas2.screenWidth - 36, GameCanvas2.screenHeight - TextLayout.lineHeight - 8, Graphics.TOP | Graphics.LEFT);
		g.drawString(GameResources.localizedStrings[311], 12, GameCanvas2.screenHeight - TextLayout.lineHeight - 8, Graphics.TOP | Graphics.LEFT);
		// Input is read only when no other screen is open and the canvas accepts input.
		if(((GameCanvas2)GameScreen.instance).getScreen() == null && ((GameCanvas2)GameScreen.instance).canAccept()) {
			byte direction;
			// Direction keys are checked before key 18 and before the activation keys 17 and 14.
			if((direction = findPressedKey(directionKeys, (byte)10)) != -1) {
				int target;
				if(direction >= 0 && direction < 4) {
					if((nextNode = findNeighbor(direction)) != -1) {
						target = nextNode;
					} else {
						target = selected;
					}
				} else {
					target = selected;
				}

				// Cleared when the selection moves; the next paint recomputes it for the new node.
				if(target != selected) {
					panelHeight = 0;
				}

				scrollTo(target);
				selected = target;
			} else if(((GameCanvas2)GameScreen.instance).isKeyHeld((byte)18)) {
				GameScreen.state = 4;
			} else {
				if(!((GameCanvas2)GameScreen.instance).isKeyHeld((byte)17) && !((GameCanvas2)GameScreen.instance).isKeyHeld((byte)14)) {
					// With no handled key the method returns here without calling clearKeys.
					return;
				}

				// Activation: the top level loads the search resource, a flag-1 node returns to
				// the top map, and any other node loads the world resource.
				if(levelIndex == 0) {
					GameScreen.instance.loadResource("/xml/searchWorld.xml");
				} else if(nodeFlags[levelIndex][selected] == 1) {
					ascend();
				} else {
					GameScreen.instance.loadResource("/xml/world.xml");
				}
			}

			((GameCanvas2)GameScreen.instance).clearKeys();
		}
	}

	/**
	 * Enters the sub map of the selected top-level node; top node n leads to level n+1.
	 */
	public static void descend() {
		parentLevel = selected;
		setLevel(selected + 1);
	}

	public static void ascend() {
		setLevel(0);
		selected = parentLevel;
	}

	/**
	 * For example "2-4" for node 4 inside the sub map of top node 2.
	 */
	public static String getPositionKey() {
		return "" + parentLevel + "-" + selected;
	}

	/**
	 * Reads in order: an int override count and that many UTF key/value pairs, a byte level count,
	 * then for each level a short node count. For a nonzero count it reads each node's UTF label,
	 * byte icon, two short coordinates and byte flag, then a short path count and four shorts per
	 * path. Any exception is printed and ends reading, leaving the arrays partly filled and
	 * restoreState not called.
	 */
	public static void load(DataInputStream input) {
		try {
			stringOverrides.clear();
			int overrideCount = input.readInt();

			for(int i = 0; i < overrideCount; ++i) {
				String key = input.readUTF();
				String value = input.readUTF();
				stringOverrides.put(key, value);
			}

			int levelCount;
			nodeCoords = new short[levelCount = input.readByte()][][];
			levelPaths = new short[levelCount][][];
			nodeLabels = new String[levelCount][];
			nodeIcons = new byte[levelCount][];
			nodeFlags = new byte[levelCount][];
			nodeExtras = new short[levelCount][];

			for(int level = 0; level < levelCount; ++level) {
				short levelNodes;
				// A level with zero nodes keeps null rows, and no path block is read for it.
				if((levelNodes = input.readShort()) != 0) {
					nodeCoords[level] = new short[levelNodes][2];
					nodeLabels[level] = new String[levelNodes];
					nodeIcons[level] = new byte[levelNodes];
					nodeFlags[level] = new byte[levelNodes];
					nodeExtras[level] = new short[levelNodes];

					for(int node = 0; node < levelNodes; ++node) {
						nodeLabels[level][node] = input.readUTF();
						// Overrides replace a label only when its full text matches a key.
						if(stringOverrides.containsKey(nodeLabels[level][node])) {
							nodeLabels[level][node] = (String)stringOverrides.get(nodeLabels[level][node]);
						}

						nodeIcons[level][node] = input.readByte();

						for(int axis = 0; axis < 2; ++axis) {
							nodeCoords[level][node][axis] = input.readShort();
						}

						nodeFlags[level][node] = input.readByte();
					}

					int pathCount = input.readShort();
					levelPaths[level] = new short[pathCount][4];

					for(int path = 0; path < pathCount; ++path) {
						for(int end = 0; end < 4; ++end) {
							levelPaths[level][path][end] = input.readShort();
						}
					}
				}
			}

			restoreState();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Rebuilds the view from TileMap's saved position; parentLevel = level - 1 mirrors descend's
	 * level = node + 1, so it is -1 on the top level.
	 */
	public static void restoreState() {
		selected = TileMap.worldNode;
		levelIndex = TileMap.worldLevel;
		parentLevel = levelIndex - 1;
		setLevel(levelIndex);
	}

	/**
	 * level must have been read with nodes, because a level read with zero nodes has null rows and
	 * nodePositions.length would throw; a selection out of range for the new level falls back to
	 * node 0.
	 */
	private static void setLevel(int level) {
		nodePositions = nodeCoords[level];
		currentLabels = nodeLabels[level];
		currentIcons = nodeIcons[level];
		currentPaths = levelPaths[level];
		levelIndex = level;
		nodeCount = (short)nodePositions.length;
		if(selected > nodePositions.length - 1) {
			selected = 0;
		}

		if(level == 0) {
			title = GameResources.localizedStrings[312];
			colorScheme = 0;
		} else {
			// A sub level's title is the label of the top-level node that leads to it.
			title = nodeLabels[0][level - 1];
			colorScheme = 2;
		}

	}

	/**
	 * Returns the first held key's code minus 10, or -1 when none of the keys is held.
	 */
	private static byte findPressedKey(byte[] keys, byte index) {
		int i = 0;

		for(int length = keys.length; i < length; ++i) {
			if(((GameCanvas2)GameScreen.instance).isKeyHeld(keys[i])) {
				return (byte)(keys[i] - 10);
			}
		}

		return -1;
	}

	/**
	 * The two bottom strips match the captions drawn by paint: the right strip sets state 4 and
	 * the left strip activates like keys 17 and 14. Any other touch selects the node whose box
	 * contains the point.
	 */
	public static void handleTouch(int x, int y) {
		if(((GameCanvas2)GameScreen.instance).canAccept()) {
			if(x > GameCanvas2.screenWidth - 36 && x < GameCanvas2.screenWidth - 6 && y > GameCanvas2.screenHeight - 5 - GameScreen.instance.font.getHeight() - 6 && y < GameCanvas2.screenHeight - 5) {
				GameScreen.state = 4;
				return;
			}

			if(x > 5 && x < 42 && y > GameCanvas2.screenHeight - 5 - GameScreen.instance.font.getHeight() - 6 && y < GameCanvas2.screenHeight - 5) {
				if(levelIndex == 0) {
					GameScreen.instance.loadResource("/xml/searchWorld.xml");
				} else if(nodeFlags[levelIndex][selected] == 1) {
					ascend();
				} else {
					GameScreen.instance.loadResource("/xml/world.xml");
				}

				((GameCanvas2)GameScreen.instance).clearKeys();
				return;
			}

			// Select the node whose box contains the touch point.
			int hit = -1;
			for(int i = 0; i < nodePositions.length; ++i) {
				int left = nodePositions[i][0] - 8 - 1 + offsetX;
				int top = nodePositions[i][1] - 8 - 1 + offsetY;
				// Boxes whose left or top edge is at or past the screen's left or top edge are
				// skipped; the first box that contains the point wins.
				if(left > 0 && top > 0 && x > left && y > top && x < left + 17 && y < top + 17) {
					hit = i;
					break;
				}
			}

			if(hit != -1) {
				selected = hit;
			}
		}
	}

	/**
	 * Picks the nearest node strictly on the requested side, weighting the perpendicular axis
	 * three times. Going up from (50,50), (60,20) scores 10*3+30 = 60 and (50,10) scores 40, so
	 * (50,10) wins. Only scores below 1000 count, ties keep the lower index, and with no candidate
	 * the current selection is returned.
	 */
	private static int findNeighbor(byte direction) {
		int x = nodePositions[selected][0];
		int y = nodePositions[selected][1];
		int dist = 1000;
		int newDist;
		int best;
		int i;
		switch(direction) {
			case 0:
				best = selected;

				for(i = 0; i < nodePositions.length; ++i) {
					if(i != selected) {
						newDist = Math.abs(x - nodePositions[i][0]) * 3 + Math.abs(y - nodePositions[i][1]);
						if(dist > newDist && y > nodePositions[i][1]) {
							dist = newDist;
							best = i;
						}
					}
				}
				break;
			case 1:
				best = selected;

				for(i = 0; i < nodePositions.length; ++i) {
					if(i != selected) {
						newDist = Math.abs(x - nodePositions[i][0]) * 3 + Math.abs(nodePositions[i][1] - y);
						if(dist > newDist && y < nodePositions[i][1]) {
							dist = newDist;
							best = i;
						}
					}
				}
				break;
			case 2:
				best = selected;

				for(i = 0; i < nodePositions.length; ++i) {
					if(i != selected) {
						newDist = Math.abs(x - nodePositions[i][0]) + Math.abs(y - nodePositions[i][1]) * 3;
						if(dist > newDist && x > nodePositions[i][0]) {
							dist = newDist;
							best = i;
						}
					}
				}
				break;
			case 3:
				best = selected;

				for(i = 0; i < nodePositions.length; ++i) {
					if(i != selected) {
						newDist = Math.abs(x - nodePositions[i][0]) + Math.abs(y - nodePositions[i][1]) * 3;
						if(dist > newDist && x < nodePositions[i][0]) {
							dist = newDist;
							best = i;
						}
					}
				}
				break;
			default:
				best = selected;
		}

		return best;
	}

	private static void scrollTo(int position) {
		int x = nodePositions[position][0];
		int y = nodePositions[position][1];
		// Centres the node in the screen less 13 px: with width 176, (176-13)>>1 = 81, so node x
		// 200 gives scrollX = -119 after the negation below.
		scrollX = x - (GameCanvas2.screenWidth - 13 >> 1);
		scrollY = y - (GameCanvas2.screenHeight - 13 >> 1);
		scrollX = -scrollX;
		scrollY = -scrollY;
		int last = scrollHistory.length - 1;

		// Shifts the history one slot toward the front, dropping the oldest target.
		for(int i = 0; i < last; ++i) {
			scrollHistory[i][0] = scrollHistory[i + 1][0];
			scrollHistory[i][1] = scrollHistory[i + 1][1];
		}

		scrollHistory[last][0] = scrollX;
		scrollHistory[last][1] = scrollY;
		// Ease the offset toward the average of the recent targets.
		int sumX = 0;
		int sumY = 0;

		for(int i = last; i >= 0; --i) {
			sumX += scrollHistory[i][0];
			sumY += scrollHistory[i][1];
		}

		sumX /= last + 1;
		sumY /= last + 1;
		// Moves halfway from the current offset toward the four-target average; with all four
		// targets at -119 and the offset at 0, it becomes -60, then -90, approaching -119.
		offsetX = (sumX + offsetX) >> 1;
		offsetY = (sumY + offsetY) >> 1;
	}
}
