package main;

import static main.InWorld.call;
import static main.InWorld.get;
import static main.InWorld.press;
import static main.InWorld.thing;
import static main.InWorld.top;
import static main.InWorld.type;
import static main.InWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.GameServer;

/** Jobs 7 to 10 against the stand-in game server: entering the world as a guest, the view, moving, acting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    static GameServer game;
    static boolean sawLoading;

    @Before
    public void closeCards() throws Exception {
        call(InWorld.screen(), "attach", (Object) null);
    }

    @BeforeClass
    public static void enter() throws Exception {
        game = Emulator.startWithStandIns("main.MainMidlet");
        Emulator.apply("g:guest:Guest:0:127.0.0.1:" + game.getPort() + ":phone-w");
        long end = System.currentTimeMillis() + 30000;
        for (int state; (state = ((Number) Emulator.field("main.GameScreen", "state")).intValue()) != 4; Thread.sleep(5)) {
            sawLoading |= state == 3;
            assertTrue("state " + state, System.currentTimeMillis() < end);
        }
        InWorld.waitWorld();
    }

    static Object player() throws Exception {
        return call(type("unnamed.ActionBar"), "getInstance");
    }

    /** The stand-in's map (World.Area) and this phone's role (World.Role) there. */
    static Object area() throws Exception {
        return ((Object[]) get(get(game, "world"), "areas"))[0];
    }

    static Object role() throws Exception {
        for (Object s : InWorld.snapshot(get(get(game, "world"), "sessions"))) {
            Object role = get(s, "role");
            if (role != null && get(role, "uid").equals(get(player(), "uid"))) {
                return role;
            }
        }
        throw new AssertionError("no session");
    }

    static int cell(Object o, String field) throws Exception {
        return ((Number) get(o, field)).intValue();
    }

    /** Job 7: the loading bar until the map is in, then play; the map is the server's, cell by cell. */
    @Test
    public void job07_entersWhenTheMapArrives() throws Exception {
        assertTrue(sawLoading);
        assertEquals(true, Emulator.field("unnamed.MessageCodec", "loaded"));
        Class<?> map = type("unnamed.TileMap");
        assertEquals("Meadow", get(map, "currentName"));
        boolean[][] blocked = (boolean[][]) get(area(), "blocked");
        assertEquals(blocked.length, get(map, "mapWidth"));
        assertEquals(blocked[0].length, get(map, "mapHeight"));
        for (int row = 0; row < blocked.length; row++) {
            for (int col = 0; col < blocked[0].length; col++) {
                assertEquals(row + "," + col, !blocked[row][col], call(map, "isPassable", row, col));
            }
        }
        assertEquals(get(role(), "name"), get(player(), "name"));
        assertSame(player(), ((Vector<?>) Emulator.field("unnamed.EntityManager", "entities")).elementAt(0));
    }

    /** Job 8: every kind of thing on the map decoded and drawn; the minimap's marks and the portal label. */
    @Test
    public void job08_showsWhatStandsOnTheMap() throws Exception {
        String[] kinds = { null, "Beacon", "MapItem", "Player3" };
        for (Object t : InWorld.snapshot(get(area(), "things"))) {
            waitUntil(() -> thing((String) get(t, "name")) != null);
            Object o = thing((String) get(t, "name"));
            assertEquals(kinds[(Byte) get(t, "kind")], o.getClass().getSimpleName());
            assertEquals(get(t, "hostile"), get(o, "hostile"));
        }
        // the other phone's player, its pet and the Guide's glow come in their own messages
        waitUntil(() -> thing("Rover") != null && get(thing("Guide"), "linked") != null);
        assertEquals("OtherItem", thing("Rover").getClass().getSimpleName());
        Object cat = thing(get(player(), "name") + "'s cat");
        assertSame(player(), get(cat, "home"));
        Object glow = get(thing("Guide"), "linked");
        assertEquals((byte) 1, get(glow, "type"));
        assertSame(thing("Guide"), get(glow, "owner"));
        waitUntil(() -> {
            boolean onPortal = false;
            for (Object o : InWorld.snapshot(Emulator.field("unnamed.EntityManager", "linkedEntities"))) {
                onPortal |= get(o, "type").equals((byte) 0) && cell(o, "tileX") == cell(area(), "portalRow");
            }
            return onPortal;
        });

        byte[][] marks = (byte[][]) get(InWorld.screen(), "markers");
        assertEquals(3, marks.length);
        int[][] portal = (int[][]) Emulator.field("unnamed.TileMap", "objectPositions");
        assertEquals(get(area(), "portalRow"), portal[0][0]);

        // drawn: the ground, the player's part and the NPCs' set model in their atlases' colours
        waitUntil(() -> {
            java.util.Set<Integer> colours = new java.util.HashSet<Integer>();
            for (int i = 0; i < 176 * 100; i += 7) {
                colours.add(Emulator.pixel(i % 176, 40 + i / 176));
            }
            return colours.contains(0x408040);
        });
        waitUntil(() -> pixelAt(player(), 0, -20) == 0x3060C0);
        waitUntil(() -> {
            boolean red = false;
            for (Object o : InWorld.snapshot(Emulator.field("unnamed.EntityManager", "entities"))) {
                red |= o.getClass().getSimpleName().equals("MapItem") && pixelAt(o, -6, -12) == 0xC04030;
            }
            return red;
        });
    }

    /** Without the scroll buffer (JAD property buf) the map is drawn straight on, also where a level has no records of things. */
    @Test
    public void job08_drawsTheMapWithoutScrollBuffer() throws Exception {
        Class<?> map = type("unnamed.TileMap");
        java.lang.reflect.Field buffer = map.getDeclaredField("scrollBuffer");
        buffer.setAccessible(true);
        Object kept = buffer.get(null);
        boolean legacy = (Boolean) get(map, "legacyFormat");
        int width = (Integer) get(type("unnamed.GameCanvas2"), "screenWidth");
        Image screen = Image.createImage(width, (Integer) get(map, "viewHeight"));
        buffer.set(null, null);
        map.getDeclaredField("legacyFormat").setBoolean(null, false);
        map.getDeclaredField("entityData").set(null, null);
        try {
            call(get(InWorld.screen(), "tileMap"), "render", screen.getGraphics());
        } finally {
            map.getDeclaredField("legacyFormat").setBoolean(null, legacy);
            buffer.set(null, kept);
        }
        int[] rgb = new int[width * screen.getHeight()];
        screen.getRGB(rgb, 0, width, 0, 0, width, screen.getHeight());
        boolean ground = false;
        for (int c : rgb) {
            ground |= (c & 0xFFFFFF) == 0x408040;
        }
        assertTrue(ground);
    }

    /** A set's frame whose first part is empty draws its other parts; a look whose variant has no tile (-1) shows the first tile as its shadow. */
    @Test
    public void job08_emptyPartsAndTilesLeaveTheRestDrawn() throws Exception {
        Class<?> actor = type("unnamed.Character");
        int[] blue = new int[8 * 8];
        java.util.Arrays.fill(blue, 0xFF3060C0);
        Vector<short[]> frames = new Vector<short[]>();
        frames.addElement(new short[] { -1 << 6, 0, 0, 0, 0, 0 });
        Vector<short[]> regions = new Vector<short[]>();
        regions.addElement(new short[] { 0, 0, 8 << 8 | 8 });
        Image drawn = Image.createImage(16, 16);
        call(actor, "drawComposite", drawn.getGraphics(), Image.createRGBImage(blue, 8, 8, false), frames, (short) 0, regions, 4, 4,
                new int[] { 8, 0 }, new int[] { 8, 0 }, false);
        assertEquals(0x3060C0, rgb(drawn, 6, 6));

        byte[][][] equip = (byte[][][]) get(actor, "equipData");
        byte tile = equip[0][1][0];
        equip[0][1][0] = -1;
        try {
            Image shadow = Image.createImage(32, 48);
            call(actor, "drawPortraitTopLeft", shadow.getGraphics(), new short[] { 1, 0, 0, 0, 0, 0, 1 }, 4, 4);
            assertEquals(0x3060C0, rgb(shadow, 12, 20));
        } finally {
            equip[0][1][0] = tile;
        }
    }

    static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /** The colour drawn at that offset from the actor's feet; -1 off the map's part of the screen. */
    static int pixelAt(Object actor, int dx, int dy) throws Exception {
        int x = (Integer) call(actor, "getScreenX") + dx;
        int y = (Integer) call(actor, "getScreenY") + dy;
        return x < 0 || y < 40 || x >= 120 || y >= (Integer) Emulator.field("unnamed.TileMap", "viewHeight") ? -1 : Emulator.pixel(x, y);
    }

    /** Job 9: direction keys step (and tell the server), a tapped tile is walked to, the server's moves are applied. */
    @Test
    public void job09_movesByKeysAndTaps() throws Exception {
        Object me = player();
        Object x = get(me, "worldX");
        Object y = get(me, "worldY");
        // a rock may stand in one direction
        for (int key : new int[] { Canvas.RIGHT, Canvas.LEFT, Canvas.DOWN }) {
            for (int i = 0; i < 4 && get(me, "worldX").equals(x) && get(me, "worldY").equals(y); i++) {
                InWorld.gameKey(key);
            }
        }
        waitUntil(() -> !get(me, "worldX").equals(x) || !get(me, "worldY").equals(y));
        waitUntil(() -> call(area(), "rowAt", get(role(), "x"), get(role(), "y")).equals(cell(me, "tileX"))
                && call(area(), "colAt", get(role(), "x"), get(role(), "y")).equals(cell(me, "tileY")));

        // a tap on a free tile a few cells away: its path is walked
        Class<?> map = type("unnamed.TileMap");
        int row = cell(me, "tileX");
        int col = cell(me, "tileY");
        for (int d = 0; !(Boolean) call(map, "isPassable", row, col)
                || call(type("unnamed.EntityManager"), "findEntityAt", (short) col, (short) row) != null; d++) {
            row = cell(me, "tileX") + new int[] { 3, 0, -3, 0, 3, -3 }[d];
            col = cell(me, "tileY") + new int[] { 0, 3, 0, -3, 3, -3 }[d];
        }
        tapCell(row, col);
        int r = row;
        int c = col;
        // the walk's last step picks what is ahead in sight, if anything, and stops to open its menu
        waitUntil(() -> ((Vector<?>) get(me, "path")).isEmpty() && Math.abs(cell(me, "tileX") - r) <= 1
                && Math.abs(cell(me, "tileY") - c) <= 1);
        call(InWorld.screen(), "attach", (Object) null);

        // a Slime the server moves walks there on the phone too
        Object slime = null;
        for (Object t : InWorld.snapshot(get(area(), "things"))) {
            slime = "Slime".equals(get(t, "name")) ? t : slime;
        }
        Object server = slime;
        waitUntil(() -> !get(server, "x").equals(get(server, "homeX")) || !get(server, "y").equals(get(server, "homeY")));
        Object phone = InWorld.thing("Slime");
        for (Object o : InWorld.snapshot(Emulator.field("unnamed.EntityManager", "entities"))) {
            phone = get(o, "uid").equals(get(server, "uid")) ? o : phone;
        }
        Object shown = phone;
        waitUntil(() -> call(area(), "rowAt", get(server, "x"), get(server, "y")).equals(cell(shown, "tileX"))
                && call(area(), "colAt", get(server, "x"), get(server, "y")).equals(cell(shown, "tileY")));
    }

    /** Job 10: # targets a Slime, the default slot's skill (autoskill) hits it once per cooldown; the replies show. */
    @Test
    public void job10_targetsAndActs() throws Exception {
        Emulator.apply("g:autoskill:0:strike:Strike:0");
        Object slime = target("Slime");
        Object server = serverThing(slime);
        int hp = (Integer) get(server, "hp");
        Emulator.key(Canvas.KEY_NUM5);
        waitUntil(() -> (Integer) get(server, "hp") < hp);
        waitUntil(() -> get(slime, "hp").equals(get(server, "hp")));
        assertTrue(((int[]) get(slime, "damageValues"))[0] > 0 || ((byte[]) get(slime, "damageAges"))[0] > 0);
        long[][] ready = (long[][]) get(player(), "readyTimes");
        assertTrue(ready[0][4] > (Long) Emulator.field("unnamed.GameCanvas2", "frameTime"));
        // within the cooldown the slot does nothing
        int after = (Integer) get(server, "hp");
        Emulator.key(Canvas.KEY_NUM5);
        Thread.sleep(500);
        assertEquals(after, get(server, "hp"));
    }

    /** Tapping a peaceful NPC (or pet) in sight targets it; none in sight: a tap walks towards the Guide first. */
    @Test
    public void job10_tapTargets() throws Exception {
        Class<?> manager = type("unnamed.EntityManager");
        Object me = player();
        for (int attempt = 0; attempt < 5; attempt++) {
            for (Object o : InWorld.snapshot(Emulator.field("unnamed.EntityManager", "entities"))) {
                String kind = o.getClass().getSimpleName();
                if ((kind.equals("MapItem") || kind.equals("Player3")) && o != get(manager, "target") && !(Boolean) get(o, "hostile")
                        && (Boolean) call(manager, "isWithinRange", o, 80)
                        && call(manager, "findEntityAt", get(o, "tileY"), get(o, "tileX")) == o) {
                    Emulator.tap((Integer) call(o, "getScreenX"), (Integer) call(o, "getScreenY"));
                    waitUntil(() -> get(manager, "target") == o);
                    return;
                }
            }
            // none in sight: walk to the tile below the Guide's
            Object guide = thing("Guide");
            int r = cell(guide, "tileX") + 1;
            int c = cell(guide, "tileY") + 1;
            if (call(manager, "findEntityAt", (short) c, (short) r) == null) {
                tapCell(r, c);
                Thread.sleep(2000);
            }
        }
        throw new AssertionError("nothing to tap in sight");
    }

    static void tapCell(int row, int col) throws Exception {
        Class<?> map = type("unnamed.TileMap");
        Emulator.tap((Integer) call(map, "screenXFor", row, col) - (Integer) get(map, "viewX"),
                (Integer) call(map, "screenYFor", row, col) - (Integer) get(map, "viewY"));
    }

    /**
     * Keys: one held stays held while down is pressed, and the left soft key of a device that reports
     * it as 21 is let go when released.
     */
    @Test
    public void keys_heldAndReleased() throws Exception {
        Object screen = InWorld.screen();
        int down = ((Canvas) Emulator.display().getCurrent()).getKeyCode(Canvas.DOWN);
        Emulator.display().keyPressed(-8);
        Emulator.display().keyPressed(down);
        waitUntil(() -> ((Integer) get(screen, "keyState") & 2048) != 0);
        int held = (Integer) get(screen, "keyState");
        Emulator.display().keyReleased(down);
        Emulator.display().keyReleased(-8);
        assertTrue(Integer.toHexString(held), (held & 1 << 19) != 0);

        Emulator.key(21);
        assertEquals(false, get(screen, "leftHeld"));
    }

    /** A killed NPC: a countdown until it is back, then it stands again; the player killed: the death card, revived. */
    @Test
    public void rules_deathsRespawnAndCountdown() throws Exception {
        // the skill keys' export: Strike on key 1
        String[][] codes = (String[][]) get(player(), "slotCodes");
        StringBuilder keys = new StringBuilder("g:export:0:strike:Strike:0");
        for (int i = 1; i < 27; i++) {
            keys.append(',').append(codes[i / 9][i % 9]);
        }
        Emulator.apply(keys.toString());
        Object slime = strike(() -> false);
        waitUntil(() -> ((Number) get(slime, "state")).intValue() == 2);
        Vector<?> timers = (Vector<?>) Emulator.field("unnamed.CountdownTimer", "entries");
        waitUntil(() -> timers.size() == 1);
        waitUntil(() -> ((Number) get(slime, "state")).intValue() == 0 && timers.isEmpty());

        // one hp left: the next strike back kills the player
        Object role = role();
        java.lang.reflect.Field hp = role.getClass().getDeclaredField("hp");
        hp.setAccessible(true);
        hp.setInt(role, 1);
        Object me = player();
        strike(() -> ((Number) get(me, "state")).intValue() == 2);
        press(top("death"), "Revive");
        waitUntil(() -> ((Number) get(me, "state")).intValue() == 0 && get(me, "hp").equals(get(me, "maxHp")));
    }

    /** Key 1 (Strike) on a Slime in sight, again and again, until one dies or the condition holds; returns the Slime. */
    static Object strike(java.util.concurrent.Callable<Boolean> until) throws Exception {
        // the server's answer to a strike comes later: each Slime struck is looked at again on the next rounds
        java.util.Set<Object> struck = new java.util.HashSet<Object>();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(300)) {
            if (until.call()) {
                return null;
            }
            for (Object slime : struck) {
                if ((Integer) get(serverThing(slime), "hp") == 0) {
                    return slime;
                }
            }
            call(InWorld.screen(), "attach", (Object) null);
            struck.add(target("Slime"));
            Emulator.key(Canvas.KEY_NUM1);
        }
        Object target = Emulator.field("unnamed.EntityManager", "target");
        throw new AssertionError("no Slime struck down; target " + (target == null ? null : get(target, "name") + " hp " + get(target, "hp"))
                + ", slot " + ((String[][]) get(player(), "slotCodes"))[0][0] + ", role hp " + get(role(), "hp") + ", top " + Emulator.top()
                + ", input " + call(InWorld.screen(), "canAccept"));
    }

    /** Items: a bought potion goes to the first free slot (page 2); key 0 turns the page, its key uses it; commands answer. */
    @Test
    public void rules_itemsPagesAndCommands() throws Exception {
        Object me = player();
        Emulator.apply("u:600001A:potion");
        waitUntil(() -> ((String[][]) get(me, "slotCodes"))[1][7].startsWith("1:potion:"));
        top("message");
        Emulator.key(-7);
        Emulator.key(Canvas.KEY_NUM0);
        waitUntil(() -> ((Number) get(me, "pageIndex")).intValue() == 1 && !(Boolean) get(me, "bounceActive"));
        Object role = role();
        java.lang.reflect.Field hp = role.getClass().getDeclaredField("hp");
        hp.setAccessible(true);
        hp.setInt(role, 20);
        Emulator.key(Canvas.KEY_NUM8);
        waitUntil(() -> get(role, "items").toString().equals("{potion=0}"));
        // healed: the number floats over the player, whose hp is the server's
        waitUntil(() -> get(me, "hp").equals(50) && ((byte[]) get(me, "healAges"))[0] > 0);
        // page 2's second slot: command 50; the client waits for the server's answer, a message
        Emulator.key(Canvas.KEY_NUM2);
        top("message");
        Emulator.key(-7);
        waitUntil(() -> (Boolean) call(InWorld.screen(), "canAccept"));
    }

    static Object serverThing(Object phone) throws Exception {
        for (Object t : InWorld.snapshot(get(area(), "things"))) {
            if (get(t, "uid").equals(get(phone, "uid"))) {
                return t;
            }
        }
        throw new AssertionError("not on the server");
    }

    /** Presses # until an entity of that name is the target; walks towards the first such one if none is in sight. */
    static Object target(String name) throws Exception {
        for (int i = 0; i < 40; i++) {
            Object target = Emulator.field("unnamed.EntityManager", "target");
            if (target != null && name.equals(get(target, "name")) && ((Number) get(target, "state")).intValue() == 0) {
                return target;
            }
            Emulator.key(Canvas.KEY_POUND);
            if (i % 8 == 7) {
                // out of sight: a tap on it walks there
                Emulator.tap((Integer) call(thing(name), "getScreenX"), (Integer) call(thing(name), "getScreenY"));
                Thread.sleep(1500);
            }
        }
        throw new AssertionError("no target " + name);
    }
}
