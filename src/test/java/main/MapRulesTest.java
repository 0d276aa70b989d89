package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ActionBar;
import unnamed.EntityManager;
import unnamed.LevelData;
import unnamed.Loader;
import unnamed.MapItem;
import unnamed.NetworkClient;
import unnamed.Player3;
import unnamed.Puzzle;
import unnamed.Span;
import unnamed.TileMap;

/**
 * The map and target rules the moving and acting rest on, on the real TileMap, ActionBar and
 * EntityManager (no emulator needed).
 */
public class MapRulesTest {
    /** 10 x 8 cells of 32 x 16, ground (passable) within a blocked border, and a wall on row 4 but for column 6. */
    @Before
    public void map() {
        TileMap.renderMode = 0;
        TileMap.mapWidth = 10;
        TileMap.mapHeight = 8;
        TileMap.tileWidth = 32;
        TileMap.tileHeight = 16;
        TileMap.heightStep = 8;
        TileMap.originX = TileMap.tileWidth * TileMap.mapHeight >> 1;
        TileMap.tileFlags = new short[10][8];
        TileMap.tileInfo = new byte[10][8];
        TileMap.tileLayer = new byte[10][8];
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 8; col++) {
                boolean border = row == 0 || col == 0 || row == 9 || col == 7;
                TileMap.tileFlags[row][col] = (short) (border || row == 4 && col != 6 ? 2 : 0xC001);
            }
        }
    }

    @Test
    public void projectionAndPickingFindTheCell() {
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 8; col++) {
                int x = TileMap.screenXFor(row, col);
                int y = TileMap.screenYFor(row, col);
                assertEquals(row, TileMap.tileXAt(x, y));
                assertEquals(col, TileMap.tileYAt(x, y));
                assertEquals(row << 16 | col, TileMap.pickTile(x, y));
                assertEquals(row << 16 | col, TileMap.pickTile(x + 12, y + 1));
                assertEquals(row << 16 | col, TileMap.pickTile(x - 2, y - 6));
            }
        }
        // cells two levels up (a plateau) are drawn two height steps higher, and picked there
        TileMap.tileInfo[6][3] = 2;
        TileMap.tileInfo[5][2] = 2;
        assertEquals(6 << 16 | 3, TileMap.pickTile(TileMap.screenXFor(6, 3), TileMap.screenYFor(6, 3) - 16 + 5));
    }

    @Test
    public void passabilityAndHeights() {
        assertTrue(TileMap.isPassable(3, 3));
        assertFalse(TileMap.isPassable(4, 3));
        assertFalse(TileMap.isPassable(-1, 0));
        assertFalse(TileMap.isPassable(1, 8));
        // a step up more than two levels is refused, two are climbed
        TileMap.tileInfo[6][3] = 3;
        assertFalse(TileMap.hasLineOfSight(TileMap.screenXFor(6, 3), TileMap.screenYFor(6, 3), 6, 2));
        TileMap.tileInfo[6][3] = 2;
        assertTrue(TileMap.hasLineOfSight(TileMap.screenXFor(6, 3), TileMap.screenYFor(6, 3), 6, 2));
    }

    @Test
    public void pathGoesRoundTheWall() {
        Vector path = TileMap.findPath(2, 1, 6, 1);
        assertEquals(6 * 8 + 1, ((Span) path.elementAt(0)).cell);
        int previous = 2 * 8 + 1;
        for (int i = path.size() - 1; i >= 0; i--) {
            int cell = ((Span) path.elementAt(i)).cell;
            assertTrue(TileMap.isPassable(cell / 8, cell % 8));
            assertTrue(Math.abs(cell / 8 - previous / 8) <= 1 && Math.abs(cell % 8 - previous % 8) <= 1);
            previous = cell;
        }
        // through the gap at column 6
        boolean gap = false;
        for (int i = 0; i < path.size(); i++) {
            gap |= ((Span) path.elementAt(i)).cell == 4 * 8 + 6;
        }
        assertTrue(gap);
    }

    /** A path from a cell of the first column never wraps round to the last one; a path to the own cell is that cell. */
    @Test
    public void pathStaysOnTheMapAndMayEndWhereItStarts() {
        TileMap.tileFlags[3][0] = (short) 0xC001;
        TileMap.tileFlags[2][7] = (short) 0xC001;
        Vector path = TileMap.findPath(3, 0, 2, 7);
        assertEquals(2 * 8 + 7, ((Span) path.elementAt(0)).cell);
        int previous = 3 * 8;
        for (int i = path.size() - 1; i >= 0; i--) {
            int cell = ((Span) path.elementAt(i)).cell;
            assertTrue(Math.abs(cell / 8 - previous / 8) <= 1 && Math.abs(cell % 8 - previous % 8) <= 1);
            previous = cell;
        }

        path = TileMap.findPath(3, 3, 3, 3);
        assertEquals(1, path.size());
        assertEquals(3 * 8 + 3, ((Span) path.elementAt(0)).cell);
    }

    /** A map the server names that is not among the saved ones is asked for, not taken from another. */
    @Test
    public void aSavedMapIsTakenOnlyByItsName() throws Exception {
        Loader meadow = new Loader();
        meadow.name = "Meadow";
        TileMap.savedMaps = new Vector();
        TileMap.savedMaps.addElement(meadow);
        TileMap.currentName = "Cave";
        GameScreen.connection = new NetworkClient("socket://127.0.0.1:1");
        GameScreen.connection.close(); // packets only queue up
        assertNull(TileMap.selectSavedMap("Cave"));
        Field queue = NetworkClient.class.getDeclaredField("sendQueue");
        queue.setAccessible(true);
        Vector sent = (Vector) queue.get(GameScreen.connection);
        assertEquals(1, sent.size());
        assertEquals(0x02000007, java.nio.ByteBuffer.wrap((byte[]) sent.elementAt(0)).getInt());
        assertEquals(meadow, TileMap.selectSavedMap("Meadow"));
    }

    /** A level frame (render mode 1) cut short is dropped before it changes the board. */
    @Test
    public void aShortLevelFrameIsDropped() throws Exception {
        TileMap.puzzle = new Puzzle();
        TileMap.levelData = new LevelData();
        Puzzle.cellWidth = 60;
        Puzzle.cellHeight = 60;
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(new DeflaterOutputStream(zlib));
        out.writeUTF("MAP3");
        out.writeByte(0);
        for (int value : new int[] { 60, 60, 32, 16, 8 }) {
            out.writeInt(value);
        }
        out.write(new byte[30]); // 60 x 60 cells of 3 bytes announced
        out.close();
        TileMap.levelData.applyFrame(zlib.toByteArray());
        assertTrue(TileMap.puzzle.enabled);
        assertFalse(TileMap.puzzle.hasMoved);
    }

    /** In render mode 1 a new position on the level moves the world position the same way. */
    @Test
    public void aLevelPositionMovesTheWorldPositionAlong() {
        ActionBar player = ActionBar.getInstance();
        TileMap.renderMode = 1;
        TileMap.levelData = new LevelData();
        TileMap.levelData.tileWidth = 32;
        TileMap.levelData.tileHeight = 16;
        put(player, 5, 3);
        player.mapX = 400;
        player.mapY = 300;
        player.setPosition(432, 316);
        assertEquals(TileMap.screenXFor(5, 3) + 32, player.worldX);
        assertEquals(TileMap.screenYFor(5, 3) + 16, player.worldY);
        assertEquals(7 << 16 | 3, player.tileX << 16 | player.tileY);
    }

    /**
     * A level's records of things (6 bytes: x, y on the board, two flags, tile id; render mode 1): the
     * records of one cell that lie apart are cached and dropped together; with none left the board still shifts.
     */
    @Test
    public void levelRecordsOfACellGoTogether() throws Exception {
        Puzzle.cellWidth = 4;
        Puzzle.cellHeight = 4;
        TileMap.tileFlags = new short[12][12];
        TileMap.tileInfo = new byte[12][12];
        // cell 0, cell 1 (y 5), cell 0 again: an appended record
        TileMap.entityData = new byte[] { 1, 1, 0, 0, 0, 7, 1, 5, 0, 0, 0, 8, 2, 2, 0, 0, 0, 9 };
        Method capture = Puzzle.class.getDeclaredMethod("captureTile", int.class, int.class);
        capture.setAccessible(true);
        Object tile = capture.invoke(new Puzzle(), 0, 0);
        Field records = tile.getClass().getDeclaredField("entityData");
        records.setAccessible(true);
        assertArrayEquals(new byte[] { 1, 1, 0, 0, 0, 7, 2, 2, 0, 0, 0, 9 }, (byte[]) records.get(tile));

        Method remove = Puzzle.class.getDeclaredMethod("removeRecords", byte.class);
        remove.setAccessible(true);
        remove.invoke(null, (byte) 0);
        assertArrayEquals(new byte[] { 1, 5, 0, 0, 0, 8 }, TileMap.entityData);
        remove.invoke(null, (byte) 1);
        assertNull(TileMap.entityData);
        Method shift = Puzzle.class.getDeclaredMethod("shiftRecords", int.class, int.class);
        shift.setAccessible(true);
        shift.invoke(null, 1, 0);
    }

    /** A direction key into a wall slides along a diagonal; with the diagonals blocked too the player stays. */
    @Test
    public void stepsSlideRoundCorners() throws Exception {
        ActionBar player = ActionBar.getInstance();
        Method advance = ActionBar.class.getDeclaredMethod("advance", byte.class);
        advance.setAccessible(true);
        // direction 0 (up the screen) from (7, 5) leads into (6, 4); block it
        TileMap.tileFlags[6][4] = 2;
        put(player, 7, 5);
        for (int i = 0; i < 3; i++) {
            advance.invoke(player, (byte) 0);
            assertNotEquals(6 << 16 | 4, player.tileX << 16 | player.tileY);
        }
        assertNotEquals(TileMap.screenXFor(7, 5), player.worldX);
        assertTrue(player.worldY < TileMap.screenYFor(7, 5));

        TileMap.tileFlags[6][5] = 2;
        TileMap.tileFlags[7][4] = 2;
        put(player, 7, 5);
        for (int i = 0; i < 3; i++) {
            advance.invoke(player, (byte) 0);
        }
        assertEquals(7 << 16 | 5, player.tileX << 16 | player.tileY);
    }

    @After
    public void clearEntities() {
        EntityManager.clearAll();
    }

    /** A record that comes again for a thing on the map replaces it; a pet added keeps the actor that shows its hits. */
    @Test
    public void aThingStandsOnceOnTheMap() {
        EntityManager.addEntity(ActionBar.getInstance());
        MapItem npc = new MapItem();
        npc.uid = 7;
        EntityManager.addEntity(npc);
        MapItem again = new MapItem();
        again.uid = 7;
        EntityManager.addEntity(again);
        assertEquals(2, EntityManager.count());
        assertSame(again, EntityManager.findById(7));

        Player3 pet = new Player3();
        pet.uid = 8;
        pet.kind = 3;
        pet.follower = pet;
        EntityManager.addEntity(pet);
        assertEquals(3, EntityManager.count());
        assertSame(pet, pet.follower);
    }

    /** No target (none yet, or it left the map): # finds none out of sight, and a slot that wants its target in reach is refused. */
    @Test
    public void noTarget() {
        MapItem npc = new MapItem();
        npc.uid = 7;
        npc.kind = 2;
        npc.visible = false;
        EntityManager.addEntity(npc);
        EntityManager.target = null;
        EntityManager.selectNextTarget();
        assertNull(EntityManager.target);
        assertFalse(ActionBar.getInstance().isTargetInRange((byte) 2));
    }

    private static void put(ActionBar player, int row, int col) {
        player.worldX = TileMap.screenXFor(row, col);
        player.worldY = TileMap.screenYFor(row, col);
        player.tileX = (short) row;
        player.tileY = (short) col;
        player.stepSize[0] = 8;
        player.stepSize[1] = 4;
    }
}
