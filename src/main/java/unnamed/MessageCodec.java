/*
 * Decodes incoming messages by numeric type into shared state on TileMap, LevelData, ActionBar and
 * GameScreen, and builds outgoing payloads. Each type reads its fields in a fixed order, so sender
 * and reader must agree exactly. Lengths are checked against the bytes remaining, and negative
 * counts are rejected. The static loaded flag is cleared by buildMessage for type 33554433 and set
 * once a map is in place; the repaint threads started here loop until they see it set. The
 * level-start type must come before frame types, because it allocates the points and the image
 * cache that frames rely on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import main.GameScreen;

public final class MessageCodec {
    /**
     * Shared with the repaint threads, which poll it every 160 ms and stop once it is true.
     */
    public static boolean loaded;

    /**
     * Unknown types read nothing. A short payload throws EOFException, which propagates, and the
     * close calls at the end are then skipped.
     */
    public static void handleMessage(int type, byte[] payload) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(payload);
        DataInputStream dataIn = new DataInputStream(byteIn);

        switch (type) {
            // Order: mode, a skipped byte, weather, marker count, markers as x, y and label, then
            // length-prefixed map bytes.
            case 33558528:
                TileMap.currentMode = dataIn.readUTF();
                dataIn.readByte();
                GameScreen.instance.weatherKind = dataIn.readByte();

                // The count is a signed byte, so values above 127 arrive negative and are
                // rejected.
                int markerCount = checkCount(dataIn.readByte());
                TileMap.objectPositions = null;
                TileMap.objectPositions = new int[markerCount][2];
                TileMap.objectLabels = new String[markerCount];

                for (int i = 0; i < markerCount; i++) {
                    TileMap.objectPositions[i][0] = dataIn.readInt();
                    TileMap.objectPositions[i][1] = dataIn.readInt();
                    TileMap.objectLabels[i] = dataIn.readUTF();
                }

                // markerCount is reused here to hold the map length.
                byte[] mapData = new byte[markerCount = readLength(dataIn)];
                for (int i = 0; i < markerCount; i++) {
                    mapData[i] = dataIn.readByte();
                }

                EntityManager.clearAll();
                // On a nonzero device level, a thread keeps repainting while loadMap runs and ends
                // when loaded is set.
                if (GameScreen.deviceLevel != 0) {
                    new RepaintThread().start();
                }

                TileMap.loadMap(mapData);
                loaded = true;
                break;
            case 33558529:
                TileMap.seenTiles = null;
                // Clears the seen-tile list and returns to render mode 0 before reading the
                // location fields.
                TileMap.renderMode = 0;
                TileMap.currentName = dataIn.readUTF();
                TileMap.currentMode = dataIn.readUTF();
                TileMap.backgroundColor = dataIn.readInt();
                TileMap.updateBackground();
                TileMap.descriptionText = dataIn.readUTF();

                // A text equal to "description" is not wrapped, leaving loadedTexts unchanged.
                if (!"description".equals(TileMap.descriptionText)) {
                    GameScreen.loadedTexts = GameScreen.wrapText(TileMap.descriptionText);
                }

                ActionBar.getInstance().worldX = dataIn.readInt();
                ActionBar.getInstance().worldY = dataIn.readInt();
                // Both world and map coordinates start at the received position.
                ActionBar.getInstance().mapX = ActionBar.getInstance().worldX;
                ActionBar.getInstance().mapY = ActionBar.getInstance().worldY;
                TileMap.worldNode = dataIn.readInt();
                // Stored one higher than sent; 0 becomes 1.
                TileMap.worldLevel = dataIn.readInt() + 1;

                // Moves to state 3 only from states 4 or 7, or from state 2 in guest mode.
                if (GameScreen.state == 4
                        || GameScreen.state == 7
                        || GameScreen.state == 2 && GameScreen.instance.guestMode) {
                    GameScreen.instance.setState((byte) 3);
                }

                // Sends type 33554438 only when a saved copy of the named map exists.
                if (TileMap.hasSavedMap(TileMap.currentName)) {
                    GameScreen.connection.sendPacket(33554438, null);
                }
                break;
            case 33558530:
                GameScreen.setSubState((byte) 0);
                ActionBar.snapToTile(GameScreen.instance.player);
                break;
            case 33558531:
                GameScreen.instance.weatherKind = dataIn.readByte();
                break;
            case 33558532:
                // WorldMap.load consumes the rest of the payload.
                WorldMap.load(dataIn);
                GameScreen.state = 7;
                ((GameCanvas2) GameScreen.instance).setAllActive(true);
                ((GameCanvas2) GameScreen.instance).detachAll();
                break;
            case 33558533:
                TileMap.setHeightLevels(dataIn.readShort(), dataIn.readShort(), dataIn.readByte(), dataIn.readByte(), dataIn.readByte());
                break;
            // Level start: resets the puzzle flags and picks render mode 1, or 2 with firstLoad on
            // device level 0. It then reads names, positions and the layout bytes.
            case 33558544:
                StringUtil.clearPak();
                TileMap.puzzle.trackRemaining = true;
                TileMap.puzzle.loaded = false;
                TileMap.puzzle.loadFailed = false;
                TileMap.puzzle.complete = false;
                TileMap.puzzle.finished = false;
                TileMap.puzzle.pendingCount = 0;
                TileMap.renderMode = 1;
                if (GameScreen.deviceLevel == 0) {
                    TileMap.renderMode = 2;
                    TileMap.firstLoad = true;
                }
                TileMap.puzzle.enabled = true;

                TileMap.levelData.name = dataIn.readUTF();
                LevelData.tileset = dataIn.readUTF();
                TileMap.levelData.background = dataIn.readUTF();

                ActionBar.getInstance().mapX = dataIn.readInt();
                ActionBar.getInstance().mapY = dataIn.readInt();
                TileMap.levelData.startX = dataIn.readInt();
                TileMap.levelData.startY = dataIn.readInt();
                TileMap.levelData.direction = dataIn.readByte();

                byte[] levelBytes = new byte[readLength(dataIn)];
                dataIn.readFully(levelBytes);

                // loadLayout, called below, depends on points and pointChunks, so they must be
                // allocated and filled before it runs.
                markerCount = checkCount(dataIn.readByte());
                TileMap.levelData.points = null;
                TileMap.levelData.points = new int[markerCount][2];
                TileMap.levelData.visited = null;
                TileMap.levelData.visited = new boolean[markerCount];
                TileMap.levelData.pointChunks = new byte[markerCount];
                TileMap.levelData.labels = new String[markerCount];

                for (int i = 0; i < markerCount; i++) {
                    TileMap.levelData.points[i][0] = dataIn.readInt();
                    TileMap.levelData.points[i][1] = dataIn.readInt();
                    TileMap.levelData.labels[i] = dataIn.readUTF();
                }

                TileMap.levelData.loadLayout(levelBytes);
                // Takes the size from the old image array, which must be non-null. The cache keeps
                // that size but loses every image, and each seen-tile slot starts at -1.
                short tileCount = (short) TileMap.tileImages.length;

                TileMap.seenTiles = new short[tileCount];
                for (int i = 0; i < tileCount; i++) {
                    TileMap.seenTiles[i] = -1;
                }

                TileMap.tileImages = null;
                TileMap.tileImages = new Image[tileCount];
                GameScreen.instance.setState((byte) 3);
                break;
            // In render mode 2, a frame is a whole map for loadMap; otherwise applyFrame merges it
            // as a page into the puzzle board.
            case 33558545:
                if (TileMap.renderMode == 2) {
                    GameScreen.instance.setState((byte) 3);
                }

                TileMap.levelData.name = dataIn.readUTF();
                TileMap.levelData.currentPage = dataIn.readShort();
                byte[] frameBuffer = new byte[readLength(dataIn)];
                dataIn.readFully(frameBuffer);

                if (TileMap.renderMode == 2) {
                    EntityManager.clearAll();
                    if (GameScreen.deviceLevel != 0) {
                        new RepaintThreadB().start();
                    }
                    TileMap.loadMap(frameBuffer);
                    loaded = true;
                } else {
                    TileMap.levelData.applyFrame(frameBuffer);
                }

                // Set on both paths, which also stops any repaint thread started above.
                loaded = true;
                break;
            case 33558546:
                TileMap.pendingCount = dataIn.readInt();
                break;
            case 33558547:
                markerCount = readLength(dataIn);
                byte[] mapBuffer = new byte[markerCount];
                for (int i = 0; i < markerCount; i++) {
                    mapBuffer[i] = dataIn.readByte();
                }

                EntityManager.clearAll();
                if (GameScreen.deviceLevel != 0) {
                    new RepaintThreadD().start();
                }

                TileMap.loadMap(mapBuffer);
                loaded = true;
                break;
            // Reads markers like type 33558528, then rebuilds from the saved copy for currentName.
            // With no saved copy, nothing loads and loaded stays as it was.
            case 33558548:
                TileMap.currentMode = dataIn.readUTF();
                dataIn.readByte();
                GameScreen.instance.weatherKind = dataIn.readByte();

                byte objCount = dataIn.readByte();
                // The return value is unused, but a negative count still throws before any array
                // is allocated.
                checkCount(objCount);
                TileMap.objectPositions = null;
                TileMap.objectPositions = new int[objCount][2];
                TileMap.objectLabels = new String[objCount];
                for (int i = 0; i < objCount; i++) {
                    TileMap.objectPositions[i][0] = dataIn.readInt();
                    TileMap.objectPositions[i][1] = dataIn.readInt();
                    TileMap.objectLabels[i] = dataIn.readUTF();
                }

                Loader loader;
                if ((loader = TileMap.selectSavedMap(TileMap.currentName)) != null) {
                    EntityManager.clearAll();
                    TileMap.backgroundColor = loader.backgroundColor;
                    TileMap.updateBackground();
                    if (GameScreen.deviceLevel != 0) {
                        new RepaintThreadC().start();
                    }
                    TileMap.loadMap(loader.mapData);
                    loaded = true;
                }
                break;
            default:
                break;
        }
        dataIn.close();
        byteIn.close();
    }

    /**
     * Rejects a negative length or one larger than the bytes left; e.g. 12 with 10 bytes remaining
     * throws IOException. This keeps allocations bounded by the payload.
     */
    private static int readLength(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0 || length > in.available()) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }

    private static int checkCount(int count) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        return count;
    }

    /**
     * Writes the payload for an outgoing type; unknown types give an empty array. The bytes are
     * taken before the streams close.
     */
    public static byte[] buildMessage(int type) throws IOException {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteOut);
        byte[] result;
        switch (type) {
            case 33554433:
                // Clears loaded so repaint threads started for the next map keep running until it
                // arrives.
                loaded = false;
                dataOut.writeByte(TileMap.skinType);
                break;
            case 33554438:
                // The size is cast to byte, and that many names are written after it.
                byte mapCount = (byte) TileMap.savedMaps.size();
                String[] mapNames = TileMap.getSavedMapNames();
                dataOut.writeByte(mapCount);
                for (int i = 0; i < mapCount; i++) {
                    dataOut.writeUTF(mapNames[i]);
                }
                break;
            case 33554439:
                dataOut.writeUTF(TileMap.currentName);
                break;
            case 33554440:
                dataOut.writeInt(WorldMap.selected);
                break;
            case 33554448:
                // Asks for a page by level name and the puzzle's current index.
                dataOut.writeUTF(TileMap.levelData.name);
                dataOut.writeShort(TileMap.puzzle.currentIndex);
                break;
            default:
                break;
        }

        result = byteOut.toByteArray();
        dataOut.close();
        byteOut.close();
        return result;
    }
}
