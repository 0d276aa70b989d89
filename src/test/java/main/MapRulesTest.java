package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.ActionBar;
import unnamed.EntityManager;
import unnamed.MapItem;
import unnamed.Player3;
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
                assertEquals(row << 16 | col, TileMap.pickTriangle(x, y));
                assertEquals(row << 16 | col, TileMap.pickTriangle(x + 12, y + 1));
                assertEquals(row << 16 | col, TileMap.pickTriangle(x - 2, y - 6));
            }
        }
        // cells two levels up (a plateau) are drawn two height steps higher, and picked there
        TileMap.tileInfo[6][3] = 2;
        TileMap.tileInfo[5][2] = 2;
        assertEquals(6 << 16 | 3, TileMap.pickTriangle(TileMap.screenXFor(6, 3), TileMap.screenYFor(6, 3) - 16 + 5));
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
        assertEquals(6 * 8 + 1, ((Span) path.elementAt(0)).position);
        int previous = 2 * 8 + 1;
        for (int i = path.size() - 1; i >= 0; i--) {
            int cell = ((Span) path.elementAt(i)).position;
            assertTrue(TileMap.isPassable(cell / 8, cell % 8));
            assertTrue(Math.abs(cell / 8 - previous / 8) <= 1 && Math.abs(cell % 8 - previous % 8) <= 1);
            previous = cell;
        }
        // through the gap at column 6
        boolean gap = false;
        for (int i = 0; i < path.size(); i++) {
            gap |= ((Span) path.elementAt(i)).position == 4 * 8 + 6;
        }
        assertTrue(gap);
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
            assertNotEquals(6 << 16 | 4, player.tileX << 16 | player.offsetY);
        }
        assertNotEquals(TileMap.screenXFor(7, 5), player.worldX);
        assertTrue(player.worldY < TileMap.screenYFor(7, 5));

        TileMap.tileFlags[6][5] = 2;
        TileMap.tileFlags[7][4] = 2;
        put(player, 7, 5);
        for (int i = 0; i < 3; i++) {
            advance.invoke(player, (byte) 0);
        }
        assertEquals(7 << 16 | 5, player.tileX << 16 | player.offsetY);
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
        assertFalse(ActionBar.getInstance().tryStepDir((byte) 2));
    }

    private static void put(ActionBar player, int row, int col) {
        player.worldX = TileMap.screenXFor(row, col);
        player.worldY = TileMap.screenYFor(row, col);
        player.tileX = (short) row;
        player.offsetY = (short) col;
        player.stepSize[0] = 8;
        player.stepSize[1] = 4;
    }
}
