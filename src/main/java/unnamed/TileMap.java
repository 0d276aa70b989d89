/*
 * Loads an isometric tile map from a compressed byte array into per-cell arrays and draws it each
 * frame through a resource table of draw records that the constructor reads. loadMap fills
 * tileFlags, tileInfo, tileLayer and entityData, loads every image those records need through
 * loadTileImages, and keeps the map in the recently used list savedMaps. render works out the
 * visible cell range from viewX and viewY and blits the scroll buffer, which setView keeps current
 * through drawArea. It then draws non-static cells, objects and labels through drawTileRange. The
 * constructor must run before loadMap, since it reads the table and creates puzzle and levelData.
 * pickTile maps screen points back to cells, and findPath runs a bounded A* search over cells
 * numbered x * mapHeight + y.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.CacheItem;
import main.Decompressor;
import main.Flags;
import main.GameResources;
import main.GameScreen;
import main.ObjectCache;

/**
 * Isometric tile map: loading, rendering, tile picking, pathfinding
 * and the list of recently loaded maps.
 */
public final class TileMap {

    // --- Tile map data arrays ---
    public static short[][] tileFlags;    // [x][y] -> bits 0-9=tile id, 10-11=transform, 12-13=animation frame, 14=passable, 15=static (drawn by drawArea)
    /**
     * getHeightLevel reads the low four bits, so levels run 0 to 15; setOccupied writes bit 4,
     * which makes drawTileRange look for objects on that cell.
     */
    public static byte[][] tileInfo;      // [x][y] -> bits 0-3=height level, bit 4=has objects
    /**
     * getTileId shifts this byte left by 10 and ORs in the low ten bits of tileFlags, so layer 1
     * with low bits 5 gives id 1029; it stays zero unless the map carries a full layer block.
     */
    public static byte[][] tileLayer;     // [x][y] -> upper tile id bits
    /**
     * Each record is read as tile x at byte 0, tile y at byte 1, the transform at byte 3 and a
     * big-endian table index in bytes 4 and 5; loadMap rejects transforms outside 0 to 3.
     */
    public static byte[] entityData = null;   // entity tile placements (6 bytes per entry)

    /** Map dimensions and tile pixel sizes */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * render, drawArea, tileXAt and tileYAt divide by tileWidth and tileHeight, so a map must be
     * loaded first; before that both are zero and the division throws.
     */
    public static int tileWidth = 0;
    public static int tileHeight = 0;
    /**
     * Pixels a cell is lifted per height level; level 3 with a step of 8 draws a cell 24 pixels
     * higher.
     */
    public static int heightStep = 0;

    /** When true, the map header has no extra byte and the map carries no entity data */
    public static boolean legacyFormat;

    /** Random source for the initial tile animation frames */
    private static Random random = new Random();

    /** Image indices used by the loaded map (filled in render mode 1) */
    public static short[] seenTiles = null;

    // --- Tile images ---
    public static Image[] tileImages;
    /**
     * Two bytes per image index, width then height, filled by loadTileImages; drawTileEntries
     * reads the width back masked with 0xFF.
     */
    private static byte[] tileImageSizes;

    // --- View/scroll state ---
    public static int originX = 0;
    /** Camera position and viewport size */
    public static int viewX, viewY, viewWidth, viewHeight;

    // --- Map name, mode and background color ---
    public static String currentName = "1";
    /**
     * loadMap and loadTileImages compare it with localized strings to set Flags.visible and to
     * decide whether new images go into the object cache.
     */
    public static String currentMode = "";
    /**
     * Fill colour of drawArea, and the key updateBackground looks up among its colour groups.
     */
    public static int backgroundColor;

    // --- Level/object state ---
    public static String descriptionText = "description";
    public static int[][] objectPositions;   // label positions as {tileX, tileY}
    /**
     * Parallel to objectPositions: label idx is drawn at the cell in objectPositions[idx], so both
     * arrays need the same length.
     */
    public static String[] objectLabels;
    public static byte skinType;

    public static int worldNode = 10;
    public static int worldLevel = 10;

    /** Image transforms indexed by a tile entry's transform bits (0 = none) */
    private int[] directionFlips;

    /**
     * Off-screen copy of the static cells that setView keeps current and render blits; it exists
     * only when hasScroll was set at construction, and while it is null render calls drawArea for
     * the whole screen every frame.
     */
    private static GameState scrollBuffer;

    /** When set, a scroll buffer is created for rendering */
    public static boolean hasScroll;

    /** Puzzle state; its lists are cleared when a map is loaded */
    public static Puzzle puzzle;

    /** Level chunking data */
    public static LevelData levelData;

    /** 0 = all labels, 1 = visited labels only, 2 = chunked level where the player moves between chunks */
    public static byte renderMode;

    public static int pendingCount;

    /** True until the player has been placed in the first chunked level */
    public static boolean firstLoad = true;
    /**
     * Global chunk-grid position set by isPassable when the player steps off a chunk edge;
     * applyPlayerPosition writes savedX back to mapTileY and savedY to mapTileX, the same order
     * isPassable read them in.
     */
    public static short savedX, savedY;

    /** Recently loaded maps (Loader objects), most recently used last */
    public static Vector savedMaps = new Vector();
    private static Image background = null;
    /**
     * Colour group of the loaded background; -1 matches no group, so the first updateBackground
     * call always loads an image.
     */
    private static int bgIndex = -1;

    // --- Resource file loading (.refx binary format) ---
    private static byte[] resourceData;
    /**
     * Number of four-byte offset entries at the start of resourceData; readIntAt indexes this
     * table.
     */
    private static short tableCount = 0;
    /**
     * Start of the records, right after the offset table: 100 entries put it at byte 400. Offsets
     * read from the table count from here.
     */
    private static int dataOffset = 0;
    /**
     * Size of a static draw entry: image index (2 bytes), x offset (1), y offset (2) and transform
     * (1).
     */
    private static byte entryStride = 6;

    /**
     * Set by loadMap and consumed by render, which marks the scroll buffer dirty so the next
     * setView repaints it whole.
     */
    public static boolean needsRefresh;

    // --- Scratch buffers for tile picking ---
    private static int[] candidateCache = new int[16];
    /**
     * Two triangle errors per sampled row of pickTile, upper then lower half of that cell's
     * diamond, so row r uses slots 2r and 2r + 1; candidateCache holds the cell of each of the 16
     * rows.
     */
    private static int[] sampleCache = new int[32];

    /**
     * Runs only on device level 2 and picks the first colour group containing backgroundColor,
     * group 0 when none does; a backgroundColor of 668773 lies in group 1 and loads "/bg1.png".
     * The image is loaded again only when the group changes.
     */
    public static void updateBackground() {
        if (GameScreen.deviceLevel != 2) {
            return;
        }
        int colorGroup = 0;
        boolean found = false;
        int[][] groups = {
            { 1328900, 5069337, 8166457 },
            { 668773 },
            { 6570774, 8811622, 4140313, 4923407, 6047039, 7425047 },
            { 75321, 47086, 410959, 5752535, 12839665 }
        };

        for (int i = 0; i < groups.length && !found; i++) {
            for (int j = 0; j < groups[i].length; j++) {
                if (groups[i][j] == backgroundColor) {
                    colorGroup = i;
                    found = true;
                    break;
                }
            }
        }
        if (bgIndex != colorGroup) {
            bgIndex = colorGroup;
            background = null;
            background = GameResources.loadImage("/bg" + bgIndex + ".png");
        }
        // Also covers a group whose image failed on an earlier call: bgIndex already matches then,
        // so no reload is tried and "/bg0.png" is used.
        if (background == null) {
            background = GameResources.loadImage("/bg0.png");
        }
    }

    /**
     * Linear scan by name; a match is moved to the end of savedMaps as the most recently used and
     * returned, otherwise a packet is sent and null returned.
     */
    public static Loader selectSavedMap(String mapName) {
        Loader result = null;
        int mapCount = savedMaps.size();

        for (int i = 0; i < mapCount; i++) {
            result = (Loader) savedMaps.elementAt(i);
            if (mapName.equals(result.name)) {
                savedMaps = moveToEnd(i);
                return result;
            }
            result = null;
        }

        // Reached only when no entry matched, so result is null here and the packet goes out on
        // every miss, an empty list included.
        if (result == null) {
            GameScreen.connection.sendPacket(33554439, null);
        }

        return result;
    }

    /**
     * Builds a new Vector with the entry at index moved last and the rest in order, so [A, B, C]
     * with index 0 becomes [B, C, A]; an index already last returns the same Vector. The list
     * itself is unchanged, so callers must store the result in savedMaps.
     */
    private static Vector moveToEnd(int index) {
        int total = savedMaps.size();
        if (index == total - 1) {
            return savedMaps;
        }
        Vector temp = new Vector();
        Loader moved = null;
        for (int i = 0; i < total; i++) {
            if (i == index) {
                moved = (Loader) savedMaps.elementAt(i);
            } else {
                temp.addElement((Loader) savedMaps.elementAt(i));
            }
        }
        temp.addElement(moved);
        return temp;
    }

    public static String[] getSavedMapNames() {
        String[] names = new String[savedMaps.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((Loader) savedMaps.elementAt(i)).name;
        }
        return names;
    }

    /**
     * Index of the named map, or the last index when absent (-1 for an empty list); loadMap calls
     * it only after hasSavedMap has found the name.
     */
    private static int indexOfMap(String mapName) {
        String[] names = getSavedMapNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(mapName)) {
                return i;
            }
        }
        return names.length - 1;
    }

    /**
     * Tests by name only, without reordering or sending anything, unlike selectSavedMap.
     */
    public static boolean hasSavedMap(String mapName) {
        int total = savedMaps.size();
        for (int i = 0; i < total; i++) {
            Loader entry = (Loader) savedMaps.elementAt(i);
            if (mapName.equals(entry.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the resource table and creates the scroll buffer, Puzzle and LevelData that loadMap,
     * isPassable and drawTileRange use, so it must run before any map loads.
     */
    public TileMap() {
        // Indexed by transforms 1 to 3; transform 0 is drawn with plain drawImage and never
        // reaches this table.
        directionFlips = new int[] { 0, StringUtil.TRANS_MIRROR, StringUtil.TRANS_MIRROR_ROT180, StringUtil.TRANS_ROT180 };
        loadMapResource("/localrefe.refx");
        GameScreen.isDemo();
        if (hasScroll) {
            scrollBuffer = new GameState(this);
        }
        puzzle = new Puzzle();
        levelData = new LevelData();
    }

    /**
     * The header is a short count of offset entries and a short count of image slots, which sizes
     * tileImages and tileImageSizes at two bytes each. Every byte after it is copied into
     * resourceData, whose first tableCount * 4 bytes form the offset table.
     */
    private final void loadMapResource(String resourcePath) {
        try {
            InputStream is = getClass().getResourceAsStream(resourcePath);
            DataInputStream dis = new DataInputStream(is);
            tableCount = dis.readShort();
            dataOffset = tableCount << 2;
            short entryCount = dis.readShort();
            tileImages = new Image[entryCount];
            tileImageSizes = new byte[entryCount << 1];
            // The rest comes from the underlying stream rather than dis; DataInputStream keeps no
            // buffer of its own, so reading resumes right after the two shorts.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[2048];
            while (true) {
                int bytesRead = is.read(chunk);
                if (bytesRead > 0) {
                    buffer.write(chunk, 0, bytesRead);
                }
                if (bytesRead <= 0) {
                    break;
                }
            }
            resourceData = buffer.toByteArray();
            dis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Big-endian int of offset entry index, bytes index * 4 to index * 4 + 3: index 3 reads bytes
     * 12 to 15.
     */
    private static final int readIntAt(int index) {
        return (resourceData[index << 2] & 0xFF) << 24
            | (resourceData[(index << 2) + 1] & 0xFF) << 16
            | (resourceData[(index << 2) + 2] & 0xFF) << 8
            | (resourceData[(index << 2) + 3] & 0xFF);
    }

    /**
     * Draws the record a table entry points to at (screenX, screenY). Records with animCount 0
     * list 6-byte draw entries; any other record lists one 2-byte table index per frame and the
     * loop follows the one for animFrame, so frames can lead to further records. A frame at or
     * past the count draws nothing.
     */
    private void drawTileEntries(Graphics g, int tileEntryPtr, int screenX, int screenY, int animFrame, int variant) {
        while (true) {
            int offset = readIntAt(tileEntryPtr);
            // Record layout: byte 0 is the animation flag, bytes 2 and 3 the span values
            // drawTileRange reads, byte 4 the entry or frame count, and entries start at byte 5.
            byte animCount = resourceData[offset + dataOffset];
            byte entryCount = resourceData[offset + dataOffset + 4];
            int entryPtr = offset + dataOffset + 4 + 1;

            if (animCount == 0) {
                for (int e = 0; e < entryCount; e++) {
                    // The cell's variant is XORed with the entry's transform, so variant 1 on an
                    // entry with transform 1 gives 0 and draws plain; both must lie in 0 to 3 to
                    // index directionFlips.
                    int transform = variant ^ resourceData[entryPtr + (e * entryStride) + (entryStride - 1)];
                    // A signed byte, so entries reach 128 pixels left or 127 right of the anchor;
                    // the y offset is a signed 16-bit value.
                    int drawX = resourceData[entryPtr + (e * entryStride) + 2];
                    short drawY = (short)((resourceData[entryPtr + (e * entryStride) + 3] & 0xFF) << 8 | (resourceData[entryPtr + (e * entryStride) + 4] & 0xFF));
                    short imageIdx = (short)((resourceData[entryPtr + (e * entryStride)] & 0xFF) << 8 | (resourceData[entryPtr + (e * entryStride) + 1] & 0xFF));
                    Image img = tileImages[imageIdx];
                    int imgWidth = tileImageSizes[imageIdx << 1] & 0xFF;
                    // With bit 0 of the transform set, the offset is mirrored about the anchor:
                    // offset 10 with a 30-pixel-wide image becomes -40, covering -40 to -10
                    // instead of 10 to 40.
                    if ((transform & 1) != 0) {
                        drawX = -drawX - imgWidth;
                    }
                    if (transform == 0) {
                        g.drawImage(img, screenX + drawX, screenY + drawY, 0);
                    } else {
                        StringUtil.drawImageMode(g, img, 0, 0, directionFlips[transform], screenX + drawX, screenY + drawY);
                    }
                }
                return;
            } else if (animFrame >= entryCount) {
                return;
            } else {
                // The frame's 2-byte value is another table index; the loop reads that record
                // instead of recursing.
                tileEntryPtr = (short)((resourceData[entryPtr + (animFrame << 1)] & 0xFF) << 8 | (resourceData[entryPtr + (animFrame << 1) + 1] & 0xFF));
            }
        }
    }

    /**
     * Main per-frame tile map render method.
     * Draws the scroll buffer, entity tiles, linked entities, path markers,
     * the visible tile range and the object labels.
     */
    public final void render(Graphics g) {
        // Runs before setView below, so in state 4 a newly loaded map is repainted into the buffer
        // in this same frame.
        if (needsRefresh) {
            if (scrollBuffer != null) {
                scrollBuffer.dirty = true;
            }
            needsRefresh = false;
        }

        int heightOffset = heightStep * getHeightLevel(GameScreen.instance.player.tileX, GameScreen.instance.player.tileY);
        if (ActionBar.getInstance().fixedView) {
            heightOffset = 0;
        }

        // Centres the view on the player: a 240-pixel-wide view puts its left edge 120 pixels left
        // of worldX, and the lift above keeps a raised player centred.
        if (GameScreen.state == 4) {
            setView(
                GameScreen.instance.player.worldX - (viewWidth >> 1),
                GameScreen.instance.player.worldY - (viewHeight >> 1) - heightOffset
            );
        }

        // On device level 0 a fixed view shows only the action bar and a localized message, no
        // map.
        if (GameScreen.deviceLevel == 0 && ActionBar.getInstance().fixedView) {
            ActionBar.getInstance().draw(g);
            g.setColor(65535);
            g.drawString(GameResources.localizedStrings[304], GameCanvas2.screenWidth >> 1, GameCanvas2.screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            return;
        }

        // Cells below the view can be lifted into it by up to 15 levels, the most four bits hold,
        // so the lower edges of the range are pushed down by 15 height steps.
        int extendedY = viewY + heightStep * 15; // extra rows for raised tiles

        // The inverse projection of tileXAt and tileYAt applied to the corners: top-left gives the
        // least x, bottom-right the greatest x, top-right the least y, bottom-left the greatest y.
        // With tileWidth 64, tileHeight 32, originX 0, viewX 64 and viewY 0, minTileX is (0 + 32)
        // / 32 = 1.
        int minTileX = (viewY + (viewX - originX) * tileHeight / tileWidth) / tileHeight;
        int maxTileX = (extendedY + viewHeight + (viewX + viewWidth - originX) * tileHeight / tileWidth) / tileHeight;
        int minTileY = (viewY - (viewX + viewWidth - originX) * tileHeight / tileWidth) / tileHeight;
        int maxTileY = (extendedY + viewHeight - (viewX - originX) * tileHeight / tileWidth) / tileHeight;

        // The maxima may equal mapWidth and mapHeight: drawTileRange treats them as exclusive, the
        // checks below as inclusive.
        if (minTileX < 0) {
            minTileX = 0;
        }
        if (minTileY < 0) {
            minTileY = 0;
        }
        if (maxTileX > mapWidth) {
            maxTileX = mapWidth;
        }
        if (maxTileY > mapHeight) {
            maxTileY = mapHeight;
        }

        // Scroll buffer, drawn in four wrapped parts; without one the area is drawn directly
        GameState buf = scrollBuffer;
        if (buf == null) {
            drawArea(g, 0, 0, viewX, viewY, GameCanvas2.screenWidth, GameCanvas2.screenHeight);
        } else {
            // The buffer is split at (wrapX, wrapY) and the four calls draw its four parts on
            // either side of that split, so scrolling never has to move its contents.
            int wrapX = buf.wrapX;
            int restX = buf.width - wrapX;
            int wrapY = buf.wrapY;
            int restY = buf.height - wrapY;
            buf.drawWrapped(g, buf.buffer, restX, restY, restX, restY, wrapX, wrapY);
            buf.drawWrapped(g, buf.buffer, 0, restY, -wrapX, restY, restX, wrapY);
            buf.drawWrapped(g, buf.buffer, restX, 0, restX, -wrapY, wrapX, restY);
            buf.drawWrapped(g, buf.buffer, 0, 0, -wrapX, -wrapY, restX, restY);
        }

        // Only non-legacy maps have placements; the condition idx + 5 < length leaves out a
        // trailing partial record. Each is drawn at frame 0 with its own transform, projected like
        // a cell and lifted by its cell's height.
        if (!legacyFormat) {
            for (int idx = 0; entityData != null && idx < entityData.length && idx + 5 < entityData.length; idx += 6) {
                int srcTileX = entityData[idx] & 0xFF;
                int srcTileY = entityData[idx + 1] & 0xFF;
                if (srcTileX >= minTileX && srcTileX <= maxTileX && srcTileY >= minTileY && srcTileY <= maxTileY) {
                    int entryId = (entityData[idx + 4] & 0xFF) << 8 | (entityData[idx + 5] & 0xFF);
                    byte transform = entityData[idx + 3];
                    drawTileEntries(
                        g,
                        entryId,
                        ((tileWidth * (srcTileX - srcTileY)) >> 1) + originX - viewX,
                        ((tileHeight * (srcTileX + srcTileY)) >> 1) + tileHeight - viewY
                            - getHeightLevel(srcTileX, srcTileY) * heightStep,
                        0,
                        transform
                    );
                }
            }
        }

        // Linked entities
        int entityCount = EntityManager.linkedEntities.size();
        // Type-0 linked entities in range are drawn before the cells, so cells drawn later can
        // cover them.
        for (int idx = 0; idx < entityCount; idx++) {
            ObjectEntry entity = (ObjectEntry) EntityManager.linkedEntities.elementAt(idx);
            if (entity.type == 0
                && entity.tileX >= minTileX
                && entity.tileX <= maxTileX
                && entity.tileY >= minTileY
                && entity.tileY <= maxTileY) {
                entity.draw(g);
            }
        }

        // Path markers
        Vector path = GameScreen.instance.player.path;

        // While loginBusy is set, each path node gets a 3x3 mark; cells decode as x = cell /
        // mapHeight and y = cell % mapHeight, so with mapHeight 20 cell 47 is (2, 7).
        if (GameScreen.loginBusy) {
            int pathLength = path.size();
            if (pathLength > 0) {
                for (int idx = 0; idx < pathLength; idx++) {
                    Span node = (Span) path.elementAt(idx);
                    int nodeY = node.cell % mapHeight;
                    int nodeX = node.cell / mapHeight;
                    g.setColor(16711680);
                    g.fillRect(
                        screenXFor(nodeX, nodeY) - viewX - 2,
                        screenYFor(nodeX, nodeY) - viewY
                            - getHeightLevel(nodeX, nodeY) * heightStep - 1,
                        3,
                        3
                    );
                }
            }
        }

        drawTileRange(g, minTileX, minTileY, maxTileX, maxTileY);
        g.setColor(16777215);

        // Object labels
        if (renderMode == 0) {
            // Mode 0 labels every object in range, mode 1 only visited ones, mode 2 none; labels
            // sit 50 pixels above the cell centre after the height lift.
            int labelCount = objectPositions.length;
            for (int idx = 0; idx < labelCount; idx++) {
                if (objectPositions[idx][0] >= minTileX
                    && objectPositions[idx][0] <= maxTileX
                    && objectPositions[idx][1] >= minTileY
                    && objectPositions[idx][1] <= maxTileY) {
                    GameResources.drawOutlinedString(
                        g,
                        objectLabels[idx],
                        screenXFor(objectPositions[idx][0], objectPositions[idx][1]) - viewX,
                        screenYFor(objectPositions[idx][0], objectPositions[idx][1]) - viewY
                            - 50 - getHeightLevel(objectPositions[idx][0], objectPositions[idx][1]) * heightStep,
                        0,
                        16777215,
                        17
                    );
                }
            }
        } else if (renderMode == 1) {
            int labelCount = objectPositions.length;
            for (int idx = 0; idx < labelCount; idx++) {
                // visited is indexed in parallel with objectPositions, so it must be at least as
                // long.
                if (levelData.visited[idx]
                    && objectPositions[idx][0] >= minTileX
                    && objectPositions[idx][0] <= maxTileX
                    && objectPositions[idx][1] >= minTileY
                    && objectPositions[idx][1] <= maxTileY) {
                    GameResources.drawOutlinedString(
                        g,
                        objectLabels[idx],
                        screenXFor(objectPositions[idx][0], objectPositions[idx][1]) - viewX,
                        screenYFor(objectPositions[idx][0], objectPositions[idx][1]) - viewY
                            - 50 - getHeightLevel(objectPositions[idx][0], objectPositions[idx][1]) * heightStep,
                        0,
                        16777215,
                        17
                    );
                }
            }
        }
    }

    /**
     * Renders the static tiles of the map area starting at world position
     * (viewLeft, viewTop) into the clip rectangle at (x, y).
     */
    public final void drawArea(Graphics g, int x, int y, int viewLeft, int viewTop, int viewW, int viewH) {
        // The start cell is the one under the top-left corner, moved two steps back along x so
        // cells whose tops reach into the area from above are included.
        int startTileX = ((viewTop + (((viewLeft - originX) * tileHeight) / tileWidth)) / tileHeight) - 2;
        int startTileY = (viewTop - (((viewLeft - originX) * tileHeight) / tileWidth)) / tileHeight;

        // The area is clipped and filled first; at the end the clip is reset to the whole
        // viewport, not to its earlier value.
        g.setColor(0);
        g.setColor(backgroundColor);
        g.setClip(x, y, viewW, viewH);
        g.fillRect(x, y, viewW, viewH);

        // The background is tiled in 100-pixel steps over the screen size, not the area size; the
        // clip keeps it inside the area.
        if (GameScreen.deviceLevel == 2 && background != null) {
            for (int bgX = 0; bgX < GameCanvas2.screenWidth; bgX += 100) {
                for (int bgY = 0; bgY < GameCanvas2.screenHeight; bgY += 100) {
                    g.drawImage(background, bgX, bgY, 0);
                }
            }
        }

        // Projected left corner of the start cell; columnX then holds its centre x and baseY its
        // bottom corner y, both in area coordinates.
        int startWorldX = originX + (((tileWidth * (startTileX - startTileY)) >> 1) - (tileWidth >> 1));
        int startWorldY = (tileHeight * (startTileX + startTileY)) >> 1;
        int columnX = x - (viewLeft - startWorldX) + (tileWidth >> 1);
        int baseY = y + tileHeight - (viewTop - startWorldY);

        // Each column runs downwards: step moves to (x + 1, y + 1), one cell height lower at the
        // same x, and half adds (x + 1, y) half a cell right and lower. The next column starts at
        // (x + 1, y - 1), one cell width right; viewW / tileWidth + 3 columns leave spares at the
        // edges.
        for (int column = 0; column < (viewW / tileWidth) + 3; column++) {
            boolean more = true;
            int step = 0;
            while (more) {
                for (int half = 0; half < 2; half++) {
                    int tileX = startTileX + step + half;
                    int tileY = startTileY + step;

                    // Cells before the map edge are skipped while the walk goes on, since later
                    // steps can enter the map; past the far edge the column ends, as both
                    // coordinates only grow.
                    if (tileX >= 0 && tileY >= 0) {
                        if (tileX >= mapWidth || tileY >= mapHeight) {
                            more = false;
                        } else {
                            int tileId = getTileId(tileX, tileY);
                            if (tileId != 0) {
                                int drawY = (baseY + step * tileHeight + half * (tileHeight >> 1))
                                    - getHeightLevel(tileX, tileY) * heightStep;

                                // Only static cells go into this area, always at frame 0;
                                // drawTileRange draws the others every frame.
                                if (isStaticTile(tileX, tileY)) {
                                    drawTileEntries(
                                        g, tileId,
                                        columnX + half * (tileWidth >> 1),
                                        drawY,
                                        0,
                                        getTileVariant(tileX, tileY)
                                    );
                                }
                                // The column ends when a right-hand cell lies more than viewH +
                                // tileHeight + 4 below baseY, measured after its lift; empty cells
                                // never end it.
                                if (half > 0 && drawY - baseY - tileHeight - 4 > viewH) {
                                    more = false;
                                }
                            }
                        }
                    }
                }
                step += 1;
            }
            columnX += tileWidth;
            startTileX += 1;
            startTileY -= 1;
        }

        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Converts the start from world pixels to a cell the way tileXAt and tileYAt do, while the
     * destination is already a cell, and tests only those two endpoints.
     */
    public static final boolean hasLineOfSight(int startX, int startY, int destX, int destY) {
        return isClearBetween(
            (startY + (((startX - originX) * tileHeight) / tileWidth)) / tileHeight,
            (startY - (((startX - originX) * tileHeight) / tileWidth)) / tileHeight,
            destX, destY
        );
    }

    /**
     * A drop of more than two levels from the first cell to the second fails, such as 5 to 2,
     * while a climb of any size passes; the answer then rests on the first cell's passability,
     * which in render mode 2 can move the player when that cell is off the map.
     */
    private static boolean isClearBetween(int fromX, int fromY, int toX, int toY) {
        if (fromX == toX && fromY == toY) {
            return true;
        }
        if (getHeightLevel(fromX, fromY) - getHeightLevel(toX, toY) > 2) {
            return false;
        }
        return isPassable(fromX, fromY);
    }

    /**
     * With tileWidth 64, tileHeight 32 and originX 320, point (352, 60) gives (60 + 16) / 32 = 2.
     * Division truncates toward zero, so points just above or left of the map give 0, not -1.
     */
    public static final short tileXAt(int screenX, int screenY) {
        return (short)((screenY + (((screenX - originX) * tileHeight) / tileWidth)) / tileHeight);
    }

    /**
     * The same point gives (60 - 16) / 32 = 1, so it lies on cell (2, 1).
     */
    public static final short tileYAt(int screenX, int screenY) {
        return (short)((screenY - (((screenX - originX) * tileHeight) / tileWidth)) / tileHeight);
    }

    /**
     * Transform bits 10 and 11 as 0 to 3; cells off the map give 0.
     */
    private static int getTileVariant(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            return (tileFlags[tileX][tileY] & 0xC00) >> 10;
        }
        return 0;
    }

    /** Whether the tile can be entered; outside the map in render mode 2 this moves the player to the next chunk */
    public static final boolean isPassable(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            if (((tileFlags[tileX][tileY] & 0x4000) >> 14) != 0) {
                return true;
            }
            return false;
        }
        byte edge;
        // Off the map, only render mode 2 with edge type 4 at the player's chunk-grid position is
        // treated as a move into another chunk; every other off-map cell is impassable.
        if (renderMode == 2 && (edge = levelData.edgeType(ActionBar.getInstance().mapTileY, ActionBar.getInstance().mapTileX)) == 4) {
            savedX = ActionBar.getInstance().mapTileY;
            savedY = ActionBar.getInstance().mapTileX;

            // Adds the step from the player's local cell to the tested one: mapTileY 40, local
            // tileX 19 and a tested x of 20 give savedX 41.
            savedX += tileX - ActionBar.getInstance().tileX;
            savedY += tileY - ActionBar.getInstance().tileY;
            puzzle.currentIndex = levelData.chunkIndexOf(savedX, savedY);
            if (ActionBar.getInstance().fixedView) {
                // With a fixed view the player moves at once, the global position taken modulo the
                // chunk size, so savedX 41 with chunkWidth 20 gives local x 1, and the step counts
                // as passable.
                ActionBar.getInstance().tileX = (short)(savedX % levelData.chunkWidth);
                ActionBar.getInstance().tileY = (short)(savedY % levelData.chunkHeight);
                ActionBar.getInstance().worldX = screenXFor(ActionBar.getInstance().tileX, ActionBar.getInstance().tileY);
                ActionBar.getInstance().worldY = screenYFor(ActionBar.getInstance().tileX, ActionBar.getInstance().tileY);
                return true;
            }
            // Otherwise a packet is sent, the sub-state set to 1 and the cell reported impassable.
            if (!ActionBar.getInstance().fixedView) {
                GameScreen.connection.sendPacket(33554448, null);
                GameScreen.setSubState((byte) 1);
            }
        }
        return false;
    }

    public static final byte getHeightLevel(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return 0;
        }
        return (byte)(tileInfo[tileX][tileY] & 0xF);
    }

    /**
     * Empty cells and cells off the map both give 0.
     */
    public static final int getTileId(int tileX, int tileY) {
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return 0;
        }
        return tileLayer[tileX][tileY] << 10 | tileFlags[tileX][tileY] & 0x3FF;
    }

    /**
     * Bounds come from the chunk size, the low bits from the caller's array and the high bits
     * still from the current tileLayer.
     */
    public static final int getTileIdFrom(int tileX, int tileY, short[][] tileArray) {
        if (tileX < 0 || tileX >= levelData.chunkWidth || tileY < 0 || tileY >= levelData.chunkHeight) {
            return 0;
        }
        return tileLayer[tileX][tileY] << 10 | tileArray[tileX][tileY] & 0x3FF;
    }

    /**
     * Wraps into two bits, 4 becoming 0 and -1 becoming 3; cells off the map are left alone.
     */
    private static void setAnimationFrame(int tileX, int tileY, int frame) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            if (frame > 3) {
                frame = 0;
            }
            if (frame < 0) {
                frame = 3;
            }
            tileFlags[tileX][tileY] = (short)(tileFlags[tileX][tileY] & ~0x3000 | frame << 12);
        }
    }

    /**
     * No bounds check, so the rectangle must lie inside the map; level must be 0 to 15, since it
     * is ORed in and larger values would also set bit 4, the object flag.
     */
    public static final void setHeightLevels(int startX, int startY, int width, int height, byte level) {
        for (int x = startX; x < startX + width; x++) {
            for (int y = startY; y < startY + height; y++) {
                tileInfo[x][y] = (byte)(tileInfo[x][y] & ~0xF | level);
            }
        }
    }

    /**
     * drawTileRange draws objects only on cells with this bit set.
     */
    public static final void setOccupied(int tileX, int tileY, boolean value) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            tileInfo[tileX][tileY] = (byte)(tileInfo[tileX][tileY] & ~0x10 | ((value ? 1 : 0) << 4));
        }
    }

    /**
     * Bit 15: such cells are drawn by drawArea and skipped by drawTileRange.
     */
    private static boolean isStaticTile(int tileX, int tileY) {
        if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
            return ((tileFlags[tileX][tileY] & 0x8000) >> 15) != 0;
        }
        return false;
    }

    /**
     * Draws the non-static tiles in the given range, advancing tile animations,
     * drawing objects standing on flagged tiles and recursing for tiles that
     * span more than one cell.
     */
    private final void drawTileRange(Graphics g, int rangeStartX, int rangeStartY, int rangeEndX, int rangeEndY) {
        // In render mode 1, when no cell listed in puzzle.neighbors[3] holds a value of 0 or more,
        // cells with y below levelData.chunkHeight are skipped.
        if (renderMode == 1) {
            boolean emptyLeft = true;
            int neighborCount = puzzle.neighbors[3].length;
            for (int idx = 0; idx < neighborCount; idx++) {
                if (puzzle.cells[puzzle.neighbors[3][idx]] >= 0) {
                    emptyLeft = false;
                    break;
                }
            }
            if (emptyLeft && rangeStartY <= levelData.chunkHeight) {
                rangeStartY = levelData.chunkHeight;
            }
        }

        for (int x = rangeStartX; x < rangeEndX; x++) {
            for (int y = rangeStartY; y < rangeEndY; y++) {
                int tileId = getTileId(x, y);

                // An empty cell is skipped unless the next cell along y spans two or more cells,
                // in which case the steps below still run for it; at the last y of the range the
                // column ends.
                if (tileId == 0) {
                    int nextY = y + 1;
                    if (nextY >= rangeEndY) {
                        break;
                    }
                    int nextId = getTileId(x, nextY);
                    if (nextId == 0) {
                        continue;
                    }
                    int nextOffset = readIntAt(nextId);
                    byte spanA = resourceData[nextOffset + dataOffset + 2];
                    byte spanB = resourceData[nextOffset + dataOffset + 3];
                    int nextVariant = getTileVariant(x, nextY);
                    // Here variants 1 and 3 read spanA and variants 0 and 2 read spanB; for a
                    // cell's own span further down the choice is the other way round.
                    if ((nextVariant != 0 && nextVariant != 2 ? spanA : spanB) < 2) {
                        continue;
                    }
                }

                // Static cells are already drawn by drawArea, but objects on them are still drawn
                // below.
                boolean drawTile = !isStaticTile(x, y);

                if (drawTile) {
                    int offset = readIntAt(tileId);
                    byte animated = resourceData[offset + dataOffset];
                    byte frameCount = resourceData[offset + dataOffset + 4];
                    int variant = getTileVariant(x, y);
                    int drawX = ((tileWidth * (x - y)) >> 1) + originX - viewX;
                    int drawY = ((tileHeight * (x + y)) >> 1) + tileHeight - viewY;
                    byte level = getHeightLevel(x, y);
                    int frame = 0;

                    // Flag 1 advances the stored frame on every call, so animation speed follows
                    // the frame rate: 3 frames run 0, 1, 2, 0. Two stored bits cap it at four
                    // frames.
                    if (animated == 1) {
                        frame = x >= 0 && x < mapWidth && y >= 0 && y < mapHeight ? (tileFlags[x][y] & 0x3000) >> 12 : 0;
                        if (++frame >= frameCount) {
                            frame = 0;
                        }
                        setAnimationFrame(x, y, frame);
                    }

                    drawTileEntries(g, tileId, drawX, drawY - level * heightStep, frame, variant);
                }

                // Each visible object standing on this cell is drawn right after it, so later
                // cells can cover it; every flagged cell scans the whole entity list.
                if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight && ((tileInfo[x][y] & 0x10) >> 4) != 0) {
                    int objectCount = EntityManager.count();
                    for (int idx = 0; idx < objectCount; idx++) {
                        GameObject object = EntityManager.getAt(idx);
                        if (object.isVisible() && x == object.tileX && y == object.tileY) {
                            object.draw(g);
                        }
                    }
                }

                // A cell spanning several cells redraws cells x - span + 1 to x - 1 from y + 1 to
                // the range end over it: span 3 at (10, 4) redraws x 8 and 9 from y 5.
                if (drawTile) {
                    int offset = readIntAt(tileId);
                    int variant = getTileVariant(x, y);
                    byte spanA = resourceData[offset + dataOffset + 2];
                    byte spanB = resourceData[offset + dataOffset + 3];
                    byte span = variant != 0 && variant != 2 ? spanB : spanA;
                    if (span > 1) {
                        drawTileRange(g, x - span + 1, y + 1, x, rangeEndY);
                    }
                }
            }
        }
    }

    /** Loads, decodes (Decompressor), and parses a map file; returns true on success */
    public static final boolean loadMap(byte[] data) {
        // Old arrays are dropped before decoding, so after a failure tileFlags and tileInfo are
        // null or partly filled.
        puzzle.recordedMoves.removeAllElements();
        puzzle.recentTiles.removeAllElements();
        tileInfo = null;
        tileFlags = null;
        entityData = null;

        try {
            byte[] decompressed = new Decompressor().decompress(data);
            ByteArrayInputStream bais = new ByteArrayInputStream(decompressed);
            DataInputStream dis = new DataInputStream(bais);
            GameScreen.isDemo();
            // Rebuilt at its old length so no image of the previous map is kept; loadTileImages
            // fetches them again from the cache or the pak.
            int oldSlotCount = tileImages.length;
            tileImages = null;
            tileImages = new Image[oldSlotCount];
            System.gc();

            // setLegacyFlag decides from the tag whether one extra header byte follows, which is
            // skipped.
            String formatTag = dis.readUTF();
            if (!setLegacyFlag(formatTag)) {
                dis.readByte();
            }

            int width = dis.readInt();
            int height = dis.readInt();
            // Every tile takes three bytes of the remaining map data
            if (width < 0 || height < 0 || (long) width * height * 3 > dis.available()) {
                throw new IOException("Invalid map size");
            }
            mapWidth = width;
            mapHeight = height;
            tileWidth = dis.readInt();
            tileHeight = dis.readInt();
            heightStep = dis.readInt();
            // Places the left corner of cell (0, mapHeight - 1) at x 0: tileWidth 64 with
            // mapHeight 30 gives 960.
            originX = (tileWidth * mapHeight) >> 1;
            tileFlags = new short[mapWidth][mapHeight];
            tileLayer = new byte[mapWidth][mapHeight];
            tileInfo = new byte[mapWidth][mapHeight];

            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    // Cells are stored x-major; the file's frame bits are replaced by a random
                    // frame 0 to 3, so animated cells do not run in step.
                    short tileId = dis.readShort();
                    byte info = dis.readByte();
                    tileFlags[x][y] = tileId;
                    tileInfo[x][y] = info;
                    tileLayer[x][y] = 0;
                    setAnimationFrame(x, y, Math.abs(random.nextInt() % 4));
                }
            }

            if (!legacyFormat) {
                entityData = null;
                // A negative count throws and fails the load; the layer block is read only when
                // exactly one byte per cell remains.
                short entityCount = dis.readShort();
                entityData = new byte[entityCount * 6];
                dis.read(entityData);

                if (dis.available() > 0 && dis.available() == mapWidth * mapHeight) {
                    for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                            byte layerByte = dis.readByte();
                            tileLayer[x][y] = layerByte;
                        }
                    }
                }
            }

            GameScreen.isDemo();
            StringUtil.loadPak("png");

            // Load the images of all tiles and entity tiles
            for (int x = 0; x < mapWidth; x++) {
                for (int y = 0; y < mapHeight; y++) {
                    // Empty cells are included, so entry 0's images are loaded too.
                    int tileId = getTileId(x, y);

                    loadTileImages(tileId);
                }
            }

            for (int idx = 0; entityData != null && idx < entityData.length && idx + 5 < entityData.length; idx += 6) {
                // Transforms are XORed with a variant in drawTileEntries and index directionFlips,
                // so only 0 to 3 are accepted.
                if ((entityData[idx + 3] & ~3) != 0) {
                    throw new IOException("Invalid entity transform");
                }
                short entityTileId = (short)((entityData[idx + 4] & 0xFF) << 8 | (entityData[idx + 5] & 0xFF));

                loadTileImages(entityTileId);
            }

            StringUtil.clearPak();
            dis.close();
            bais.close();
        } catch (Exception ex) {
            // Any failure returns false before the player or the saved-map list is touched.
            ex.printStackTrace();
            return false;
        }

        if (renderMode == 2) {
            applyPlayerPosition();
        }

        needsRefresh = true;
        EntityManager.addEntity(ActionBar.getInstance());
        ActionBar.getInstance().snapTilesToPosition();

        // While serverLocked is set, the map becomes the newest entry of savedMaps, capped at
        // memoryLevel entries; with a cap of 3, [A, B, C] plus D gives [B, C, D], and a cap of 0
        // or less adds nothing. The compressed bytes are stored.
        if (GameScreen.serverLocked) {
            int savedCount = savedMaps.size();

            if (hasSavedMap(currentName)) {
                // Existing map moves to the end of the list as most recently used
                savedMaps = moveToEnd(indexOfMap(currentName));
            } else if (GameScreen.memoryLevel > 0) {
                if (savedCount < GameScreen.memoryLevel) {
                    // The limit of saved maps is not reached yet
                    Loader entry = new Loader();
                    entry.name = currentName;
                    entry.backgroundColor = backgroundColor;
                    entry.mapData = data;
                    savedMaps.addElement(entry);
                } else {
                    // The limit is reached, so the oldest map is dropped
                    savedMaps.removeElementAt(0);
                    Loader entry = new Loader();
                    entry.name = currentName;
                    entry.backgroundColor = backgroundColor;
                    entry.mapData = data;
                    savedMaps.addElement(entry);
                }
            }
        }

        // Two localized mode names turn Flags.visible on; other modes leave it as it was.
        if (currentMode.equals(GameResources.localizedStrings[305])
            || currentMode.equals(GameResources.localizedStrings[306])
        ) {
            Flags.visible = true;
        }

        return true;
    }

    /**
     * The first call converts the player's map pixel position through levelData, later calls take
     * savedX and savedY from isPassable. visited is rewritten so only entries on the current page
     * are set, and the global position modulo the chunk size gives the local cell: 41 with
     * chunkWidth 20 gives x 1.
     */
    private static void applyPlayerPosition() {
        if (firstLoad) {
            ActionBar.getInstance().mapTileX = levelData.screenToTileY(ActionBar.getInstance().mapX, ActionBar.getInstance().mapY);
            ActionBar.getInstance().mapTileY = levelData.screenToTileX(ActionBar.getInstance().mapX, ActionBar.getInstance().mapY);
            firstLoad = false;
        } else {
            ActionBar.getInstance().mapTileY = savedX;
            ActionBar.getInstance().mapTileX = savedY;
        }

        int pageCount = levelData.pointChunks.length;
        for (int idx = 0; idx < pageCount; idx++) {
            if (levelData.currentPage == levelData.pointChunks[idx]) {
                levelData.visited[idx] = true;
            } else {
                levelData.visited[idx] = false;
            }
        }

        ActionBar.getInstance().tileX = (short)(ActionBar.getInstance().mapTileY % levelData.chunkWidth);
        ActionBar.getInstance().tileY = (short)(ActionBar.getInstance().mapTileX % levelData.chunkHeight);
        ActionBar.getInstance().worldX = screenXFor(ActionBar.getInstance().tileX, ActionBar.getInstance().tileY);
        ActionBar.getInstance().worldY = screenYFor(ActionBar.getInstance().tileX, ActionBar.getInstance().tileY);
    }

    /**
     * Records with flag 1 hold a 2-byte table index per frame, each loaded recursively; others
     * hold draw entries whose images come from ObjectCache or else the open pak. Sizes are stored
     * once per index, and a failing entry is printed and skipped so the rest still load.
     */
    public static void loadTileImages(int tileId) {
        int offset = readIntAt(tileId);
        byte animType = resourceData[offset + dataOffset];
        byte entryCount = resourceData[offset + dataOffset + 4];
        int entryBase = offset + dataOffset + 4 + 1;
        for (int idx = 0; idx < entryCount; idx++) {
            if (animType == 1) {
                loadTileImages((short)((resourceData[entryBase + (idx << 1)] & 0xFF) << 8 | (resourceData[entryBase + (idx << 1) + 1] & 0xFF)));
            } else
                try {
                    int highByte = resourceData[entryBase + (idx * entryStride)] & 0xFF;
                    int lowByte = resourceData[entryBase + (idx * entryStride) + 1] & 0xFF;
                    short imgIdx = (short)(highByte << 8 | lowByte);
                    if (tileImages[imgIdx] == null) {
                        CacheItem cached = ObjectCache.getEntry("MAPIMG", "p" + imgIdx);
                        if (cached != null) {
                            tileImages[imgIdx] = (Image) cached.value;
                        } else {
                            tileImages[imgIdx] = StringUtil.getPakImage("p" + imgIdx + ".png");
                            // New images are cached only with Flags.cacheMapImages set and a mode
                            // matching one of two localized names.
                            if (Flags.cacheMapImages
                                && (currentMode.equals(GameResources.localizedStrings[307]) || currentMode.equals(GameResources.localizedStrings[308]))
                            ) {
                                ObjectCache.putEntry("MAPIMG", "p" + imgIdx, new CacheItem(tileImages[imgIdx]));
                            }
                        }
                        // Single bytes read back masked, so only sizes below 256 come back
                        // unchanged.
                        tileImageSizes[imgIdx << 1] = (byte) tileImages[imgIdx].getWidth();
                        tileImageSizes[(imgIdx << 1) + 1] = (byte) tileImages[imgIdx].getHeight();
                    }
                    // In render mode 1, seenTiles must already cover every image slot with -1 in
                    // unseen slots; removeEmpty can compact it afterwards.
                    if (renderMode == 1 && seenTiles[imgIdx] == -1) {
                        seenTiles[imgIdx] = imgIdx;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Counts, then copies, dropping every -1 in order: {3, -1, 7} becomes {3, 7}, and all -1 gives
     * an empty array.
     */
    public static short[] removeEmpty(short[] in) {
        int count = 0;
        int outIdx = 0;
        for (int i = 0; i < in.length; i++) {
            if (in[i] != -1) {
                count++;
            }
        }
        short[] out = new short[count];
        for (int i = 0; i < in.length; i++) {
            if (in[i] != -1) {
                out[outIdx] = in[i];
                outIdx++;
            }
        }
        return out;
    }

    /**
     * Each short is widened to int before comparing, so target -1 matches a stored -1.
     */
    public static boolean containsShort(short[] a, int target) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the camera position and updates the scroll buffer, repainting it
     * fully when it is dirty or the camera moved further than one buffer size.
     */
    public static void setView(int newX, int newY) {
        viewX = newX;
        viewY = newY;
        if (scrollBuffer != null) {
            GameState gs = scrollBuffer;
            int camX = viewX;
            int camY = viewY;
            // A dirty buffer, or a move larger than its width or height, leaves no reusable
            // content, so it is repainted whole and the wrap reset.
            if (gs.dirty || Math.abs(camX - gs.lastX) > gs.width || Math.abs(camY - gs.lastY) > gs.height) {
                gs.wrapX = 0;
                gs.wrapY = 0;
                gs.offsetX = camX;
                gs.offsetY = camY;
                gs.painter.drawArea(gs.bufferGraphics, 0, 0, camX, camY, gs.width, gs.height);
                gs.dirty = false;
            } else {
                // Repaint the newly exposed horizontal band
                int rightX = camX + gs.width;
                // Rows between the old and new edges: moving down from lastY 100 to 110 with
                // height 200 gives 300 to 310, moving up to 90 gives 90 to 100; no vertical move
                // makes both equal and skips the band.
                int bandTop = camY > gs.lastY ? gs.lastY + gs.height : camY;
                int bandBottom = camY > gs.lastY ? camY + gs.height : gs.lastY;
                // Column where the buffer's wrap falls inside the view; bands are painted in two
                // pieces around it. Width 240, offsetX 0 and camX 50 give 50 + 190 = 240; when
                // camX - offsetX is a multiple of the width the left piece is empty.
                int splitX = camX + (gs.width - (camX - gs.offsetX)) % gs.width;
                int wrapRowY = gs.lastY;
                int newOffsetY = gs.lastY;
                boolean wrappedY = false;

                // When the band crosses a row a whole number of buffer heights from offsetY, it is
                // split at wrapRowY and wrapY advances between the halves, so each half is painted
                // with the wrap state on its side.
                if (bandTop != bandBottom) {
                    if (camY > gs.lastY) {
                        if (camY - (gs.offsetY + gs.height) > 0 && gs.lastY - (gs.offsetY + gs.height) < 0) {
                            wrapRowY = gs.offsetY + (gs.height << 1);
                            newOffsetY = gs.offsetY + gs.height;
                            wrappedY = true;
                        } else if (camY - gs.offsetY > 0 && gs.lastY - gs.offsetY < 0) {
                            wrapRowY = gs.offsetY + gs.height;
                            newOffsetY = gs.offsetY;
                            wrappedY = true;
                        }
                        if (wrappedY) {
                            gs.repaintRegion(camX, bandTop, splitX, wrapRowY);
                            gs.repaintRegion(splitX, bandTop, rightX, wrapRowY);
                            // wrapY moves by newOffsetY - lastY modulo the height; when it returns
                            // to 0, offsetY is rebased onto the boundary.
                            gs.wrapY = (gs.wrapY + (newOffsetY - gs.lastY) + gs.height) % gs.height;

                            if (gs.wrapY == 0) {
                                gs.offsetY = newOffsetY;
                            }
                            gs.repaintRegion(camX, wrapRowY, splitX, bandBottom);
                            gs.repaintRegion(splitX, wrapRowY, rightX, bandBottom);
                        }
                    } else if (camY < gs.lastY) {
                        // Scrolling up mirrors this: the boundary is offsetY or offsetY - height,
                        // and the part below it is painted first.
                        if ((gs.offsetY - camY) > 0 && (gs.lastY - gs.offsetY) > 0) {
                            newOffsetY = wrapRowY = gs.offsetY;
                            wrappedY = true;
                        } else if ((gs.offsetY - gs.height) - camY > 0 && gs.lastY - (gs.offsetY - gs.height) > 0) {
                            newOffsetY = wrapRowY = gs.offsetY - gs.height;
                            wrappedY = true;
                        }
                        if (wrappedY) {
                            gs.repaintRegion(camX, wrapRowY, splitX, bandBottom);
                            gs.repaintRegion(splitX, wrapRowY, rightX, bandBottom);
                            gs.wrapY = (gs.wrapY + (newOffsetY - gs.lastY) + gs.height) % gs.height;

                            if (gs.wrapY == 0) {
                                gs.offsetY = newOffsetY;
                            }
                            gs.repaintRegion(camX, bandTop, splitX, wrapRowY);
                            gs.repaintRegion(splitX, bandTop, rightX, wrapRowY);
                        }
                    }
                    // A band crossing no boundary is painted in one pass, still split at splitX.
                    if (!wrappedY) {
                        gs.repaintRegion(camX, bandTop, splitX, bandBottom);
                        gs.repaintRegion(splitX, bandTop, rightX, bandBottom);
                    }
                }

                // Repaint the newly exposed vertical band
                int bottomY = camY + gs.height;
                // The same steps for the column band from horizontal movement, split at splitY and
                // spanning the camera's new rows.
                int bandLeft = camX > gs.lastX ? gs.lastX + gs.width : camX;
                int bandRight = camX > gs.lastX ? camX + gs.width : gs.lastX;
                int splitY = camY + (gs.height - (camY - gs.offsetY)) % gs.height;
                int wrapColX = gs.lastX;
                int newOffsetX = gs.lastX;
                boolean wrappedX = false;

                if (bandLeft != bandRight) {
                    if (camX > gs.lastX) {
                        if (camX - (gs.offsetX + gs.width) > 0 && gs.lastX - (gs.offsetX + gs.width) < 0) {
                            wrapColX = gs.offsetX + (gs.width << 1);
                            newOffsetX = gs.offsetX + gs.width;
                            wrappedX = true;
                        } else if (camX - gs.offsetX > 0 && gs.lastX - gs.offsetX < 0) {
                            wrapColX = gs.offsetX + gs.width;
                            newOffsetX = gs.offsetX;
                            wrappedX = true;
                        }
                        if (wrappedX) {
                            gs.repaintRegion(bandLeft, camY, wrapColX, splitY);
                            gs.repaintRegion(bandLeft, splitY, wrapColX, bottomY);
                            gs.wrapX = (gs.wrapX + (newOffsetX - gs.lastX) + gs.width) % gs.width;

                            if (gs.wrapX == 0) {
                                gs.offsetX = newOffsetX;
                            }
                            gs.repaintRegion(wrapColX, camY, bandRight, splitY);
                            gs.repaintRegion(wrapColX, splitY, bandRight, bottomY);
                        }
                    } else if (camX < gs.lastX) {
                        if (gs.offsetX - camX > 0 && gs.lastX - gs.offsetX > 0) {
                            newOffsetX = wrapColX = gs.offsetX;
                            wrappedX = true;
                        } else if (gs.offsetX - gs.width - camX > 0 && gs.lastX - (gs.offsetX - gs.width) > 0) {
                            newOffsetX = wrapColX = gs.offsetX - gs.width;
                            wrappedX = true;
                        }
                        if (wrappedX) {
                            gs.repaintRegion(wrapColX, camY, bandRight, splitY);
                            gs.repaintRegion(wrapColX, splitY, bandRight, bottomY);
                            gs.wrapX = (gs.wrapX + (newOffsetX - gs.lastX) + gs.width) % gs.width;

                            if (gs.wrapX == 0) {
                                gs.offsetX = newOffsetX;
                            }
                            gs.repaintRegion(bandLeft, camY, wrapColX, splitY);
                            gs.repaintRegion(bandLeft, splitY, wrapColX, bottomY);
                        }
                    }
                    if (!wrappedX) {
                        gs.repaintRegion(bandLeft, camY, bandRight, splitY);
                        gs.repaintRegion(bandLeft, splitY, bandRight, bottomY);
                    }
                }

                // Over both steps wrapX advances by camX - lastX modulo the width: wrapX 200, a
                // move of 60 and width 240 give 20. A wrap landing on 0 resets the origin to the
                // camera.
                gs.wrapX = (gs.wrapX + (camX - newOffsetX) + gs.width) % gs.width;
                gs.wrapY = (gs.wrapY + (camY - newOffsetY) + gs.height) % gs.height;
                if (gs.wrapX == 0) {
                    gs.offsetX = camX;
                }
                if (gs.wrapY == 0) {
                    gs.offsetY = camY;
                }
            }
            // Both branches store this, and the next call measures every band from it.
            gs.lastX = camX;
            gs.lastY = camY;
        }
    }

    /**
     * Finds the tile under a screen point, taking tile heights into account.
     * Returns the tile packed as (tileX << 16 | tileY).
     */
    public static int pickTile(int pixelX, int pixelY) {
        // Samples 16 rows downwards, one cell height apart, since a cell further down can be
        // lifted up to 15 levels into the point; each row's candidate is the cell under (pixelX,
        // sampleY), tested at its lifted position.
        for (int row = 0; row < 16; row++) {
            int sampleY = pixelY + row * tileHeight;
            short tileX = tileXAt(pixelX, sampleY);
            short tileY = tileYAt(pixelX, sampleY);
            int raise = heightStep * getHeightLevel(tileX, tileY);
            int halfWidth = tileWidth >> 1;
            int halfHeight = tileHeight >> 1;
            int[][] upper = new int[3][2];
            int[][] lower = new int[3][2];

            // The lifted diamond is split into an upper triangle (top, left and right corners) and
            // a lower one (left, right and bottom). With tileWidth 64, tileHeight 32, originX 320
            // and no lift, cell (2, 1) has top (352, 48), sides (320, 64) and (384, 64), bottom
            // (352, 80).
            upper[0][0] = halfWidth * (tileX - tileY) + originX;
            upper[0][1] = halfHeight * (tileX + tileY) - raise;
            lower[0][0] = upper[1][0] = upper[0][0] - halfWidth;
            lower[0][1] = upper[1][1] = upper[0][1] + halfHeight;
            lower[1][0] = upper[2][0] = upper[0][0] + halfWidth;
            lower[1][1] = upper[2][1] = upper[0][1] + halfHeight;
            lower[2][0] = upper[0][0];
            lower[2][1] = upper[0][1] + tileHeight;

            sampleCache[row * 2] = triangleError(pixelX, pixelY, upper);
            sampleCache[row * 2 + 1] = triangleError(pixelX, pixelY, lower);
            candidateCache[row] = tileX << 16 | tileY;

            // The first row whose triangle contains the point is returned at once, so rows nearer
            // the pixel win.
            if (sampleCache[row * 2] == 0
                || sampleCache[row * 2 + 1] == 0
            ) {
                return candidateCache[row];
            }
        }

        // Without an exact hit the smallest of the 32 errors wins, ties going to the earlier row;
        // slot / 2 gives its row.
        int best = 0;
        int bestError = 1000000;

        for (int idx = 0; idx < 32; idx++) {
            if (sampleCache[idx] < bestError) {
                bestError = sampleCache[idx];
                best = idx;
            }
        }

        return candidateCache[best / 2];
    }

    /** Zero when the point lies inside the triangle, growing with the distance outside it */
    private static int triangleError(int pixelX, int pixelY, int[][] vertices) {
        // Each term is twice a signed area: the whole triangle, and the three with the point
        // replacing one corner. Inside or on an edge the parts sum to the whole. For (0,0), (4,0),
        // (0,4) the whole is 16; (1,1) gives 0 and (4,4) gives 48 - 16 = 32.
        int area = (vertices[0][0] - vertices[2][0]) * (vertices[1][1] - vertices[2][1]) - (vertices[0][1] - vertices[2][1]) * (vertices[1][0] - vertices[2][0]);
        int partA = (pixelX - vertices[2][0]) * (vertices[1][1] - vertices[2][1]) - (pixelY - vertices[2][1]) * (vertices[1][0] - vertices[2][0]);
        int partB = (vertices[0][0] - vertices[2][0]) * (pixelY - vertices[2][1]) - (vertices[0][1] - vertices[2][1]) * (pixelX - vertices[2][0]);
        int partC = (vertices[0][0] - pixelX) * (vertices[1][1] - pixelY) - (vertices[0][1] - pixelY) * (vertices[1][0] - pixelX);

        return Math.abs(partA) + Math.abs(partB) + Math.abs(partC) - Math.abs(area);
    }

    /**
     * A null tag or "MAP2" selects the legacy layout; any other tag selects the one with an extra
     * header byte and entity data.
     */
    public static boolean setLegacyFlag(String formatString) {
        if (formatString == null) {
            legacyFormat = true;
        } else if (formatString.equals("MAP2")) {
            legacyFormat = true;
        } else {
            legacyFormat = false;
        }
        return legacyFormat;
    }

    /**
     * Smallest score wins, ties keep the earliest node; the list must not be empty.
     */
    private static Span findLowestCostNode(Vector open) {
        Span bestNode = (Span) open.elementAt(0);
        int listSize = open.size();
        for (int i = 0; i < listSize; i++) {
            Span candidate = (Span) open.elementAt(i);
            if (candidate.score < bestNode.score) {
                bestNode = candidate;
            }
        }
        return bestNode;
    }

    /**
     * Open-list node for a cell, or null; each lookup scans the whole list.
     */
    private static Span findNodeById(Vector open, int cell) {
        Span result = null;
        int listSize = open.size();
        for (int i = 0; i < listSize; i++) {
            Span candidate = (Span) open.elementAt(i);
            if (candidate.cell == cell) {
                result = candidate;
                return candidate;
            }
        }
        return result;
    }

    /**
     * Same lookup on the closed list: null means the cell is not yet expanded.
     */
    private static Span findNodeByIndex(Vector nodes, int cell) {
        Span result = null;
        int listSize = nodes.size();
        for (int i = 0; i < listSize; i++) {
            Span candidate = (Span) nodes.elementAt(i);
            if (candidate.cell == cell) {
                result = candidate;
                return candidate;
            }
        }
        return result;
    }

    /**
     * A* from start to goal: straight steps cost 10, diagonal 14, and the estimate is 10 times the
     * Manhattan distance in cells. At most 501 nodes are expanded. The path runs from the goal
     * back, without the start, and is empty when none is found in time.
     */
    public static final Vector findPath(int startX, int startY, int goalX, int goalY) {
        int startNodeId = startX * mapHeight + startY;
        int goalNodeId = goalX * mapHeight + goalY;
        Vector open = new Vector();
        Vector closed = new Vector();
        Vector path = new Vector();
        open.addElement(new Span(startNodeId, 0, 0));

        boolean solutionFound = false;
        int iterations = 0;

        while (open.size() != 0 && iterations++ <= 500) {
            Span current = findLowestCostNode(open);
            open.removeElement(current);
            closed.addElement(current);

            if (current.cell == goalNodeId) {
                solutionFound = true;
                break;
            }

            // The nine offsets cover the 3x3 block; the centre is the closed current cell and is
            // filtered out. offsetY moves along tile x and offsetX along tile y, since the number
            // grows by mapHeight per x.
            for (int neighbor = 1; neighbor <= 9; neighbor++) {
                int offsetX = ((neighbor - 1) % 3) - 1;
                int offsetY = ((neighbor - 1) / 3) - 1;
                int candId = current.cell + mapHeight * offsetY + offsetX;
                int curTileX = current.cell / mapHeight;
                int curTileY = current.cell % mapHeight;
                int candTileX = candId / mapHeight;
                int candTileY = candId % mapHeight;

                // The tile-y test stops wraps into the next column: with mapHeight 10, cell 19 is
                // (1, 9) and +1 gives 20, tile (2, 0), rejected. The candidate goes first to
                // isClearBetween, so it must be passable and at most two levels above the current
                // cell.
                if (candId > 0
                    && candId < mapHeight * mapWidth
                    && Math.abs(candTileY - curTileY) <= 1
                    && isClearBetween(candTileX, candTileY, curTileX, curTileY)
                    && findNodeByIndex(closed, candId) == null
                ) {
                    Span openExists = findNodeById(open, candId);
                    if (openExists == null) {
                        // Newly discovered node — compute heuristic and cost
                        int candPosX = candId % mapHeight;
                        int candPosY = candId / mapHeight;
                        int targetX = goalNodeId % mapHeight;
                        int targetY = goalNodeId / mapHeight;
                        int heuristic = (Math.abs(targetX - candPosX) + Math.abs(targetY - candPosY)) * 10;
                        Span spanNew;

                        if (Math.abs(offsetX) == Math.abs(offsetY)) {
                            spanNew = new Span(candId, current.cost + 14, heuristic);
                        } else {
                            spanNew = new Span(candId, current.cost + 10, heuristic);
                        }
                        spanNew.next = current;
                        open.addElement(spanNew);
                    } else {
                        // Node already in open list — check if this path is cheaper
                        int moveCost;
                        // The step is diagonal when the cell is one away in both tile x and y; the
                        // node is reparented only for a strictly cheaper route.
                        if (openExists.cell == current.cell - mapHeight - 1
                            || openExists.cell == current.cell - mapHeight + 1
                            || openExists.cell == current.cell + mapHeight - 1
                            || openExists.cell == current.cell + mapHeight + 1
                        ) {
                            moveCost = current.cost + 14;
                        } else {
                            moveCost = current.cost + 10;
                        }
                        if (openExists.cost > moveCost) {
                            openExists.next = current;
                            openExists.cost = moveCost;
                            openExists.score = openExists.cost + openExists.estimate;
                        }
                    }
                }
            }
        }

        if (solutionFound) {
            // The goal was the last node closed before the break.
            Span goalNode = (Span) closed.elementAt(closed.size() - 1);
            path.addElement(goalNode);

            // When start and goal are the same cell, the list holds that single node.
            for (Span node = goalNode.next; node != null && node.cell != startNodeId; node = node.next) {
                path.addElement(node);
            }
        } else {
            // Failure sends a packet only while moveBlocked is clear; the list is empty either
            // way.
            if (!ActionBar.getInstance().moveBlocked) {
                GameScreen.connection.sendPacket(50331657, null);
            }
        }

        return path;
    }

    /**
     * Cell centre x: (2, 1) with tileWidth 64 and originX 320 gives 32 + 320 = 352.
     */
    public static int screenXFor(int tileX, int tileY) {
        return (tileWidth * (tileX - tileY) >> 1) + originX;
    }

    /**
     * Cell centre y, half a cell below the top corner: (2, 1) with tileHeight 32 gives 48 + 16 =
     * 64.
     */
    public static int screenYFor(int tileX, int tileY) {
        return (tileHeight * (tileX + tileY) >> 1) + (tileHeight >> 1);
    }
}
