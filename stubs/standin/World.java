/*
 * Stand-in for the game's server side: the world the stand-in game server keeps in memory while it
 * runs -- the roles of each account, two small maps with their NPCs, portals, a pet and effects, and
 * the sessions playing in them. Not the real server's code.
 */
package standin;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

final class World {
    static final int TILE_W = 32;
    static final int TILE_H = 16;
    /** map part ids of the client's /localrefe.refx: 1 ground, 2 block; bit 14 = passable, bit 15 = static
     * (drawn into the client's scroll buffer); id 0 is nothing, and the client draws no actor on it */
    static final int GROUND = 0xC001;
    static final int BLOCK = 2;
    /** effects the stand-in defines (0x07001008): hit, heal, glow */
    static final int FX_HIT = 200;
    static final int FX_HEAL = 201;
    static final int FX_GLOW = 202;

    /** a catalogue entry: name, label, target mode (0 self, 2 a hostile target), mp cost, power, effect,
     * cooldown and cast time in seconds, minimum level */
    static final class Skill {
        final String name;
        final String label;
        final int target;
        final int cost;
        final int power;
        final int effect;
        final int cooldown;
        final int cast;
        final int minLevel;

        Skill(String name, String label, int target, int cost, int power, int effect, int cooldown, int cast, int minLevel) {
            this.name = name;
            this.label = label;
            this.target = target;
            this.cost = cost;
            this.power = power;
            this.effect = effect;
            this.cooldown = cooldown;
            this.cast = cast;
            this.minLevel = minLevel;
        }
    }

    static final Skill[] SKILLS = {
        new Skill("strike", "Strike", 2, 0, 10, FX_HIT, 2, 0, 1),
        new Skill("bolt", "Bolt", 2, 6, 18, FX_GLOW, 4, 1, 2),
        new Skill("heal", "Heal", 0, 8, 25, FX_HEAL, 5, 0, 1),
    };
    /** the wares of the shops (item records, 0x07001006): cost = price in gold, power = hp or mp */
    static final Skill[] ITEMS = {
        new Skill("potion", "Potion", 1, 10, 30, FX_HEAL, 3, 0, 1),
        new Skill("ether", "Ether", 1, 10, 15, FX_GLOW, 3, 0, 1),
    };

    static Skill find(Skill[] list, String name) {
        for (Skill s : list) {
            if (s.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    /** a catalogue record (EntityDef.readFrom order); an item (flags 1: put on the action bar) adds its row.
     * A skill on a target wants a hostile one (extraA 1); param1 is the cast time. */
    static Msg entry(Msg m, Skill s, int icon, boolean item) {
        m.b(s.target).u(s.name).u(s.label).u(s.label + ": " + s.power + (item ? ", " + s.cost + " gold" : ", " + s.cost + " mp"))
                .b(s.minLevel).b(1).b(0).u("-1").b(s.cast).b(0).b(0).s(s.cooldown).s(0).b(s.target == 2 ? 1 : 0).b(-1).s(0).s(0).s(icon)
                .z(false).s(-1).i(s.effect).b(0);
        return item ? m.b(1) : m;
    }

    /** a role of an account; its place and state survive leaving the world */
    static final class Role {
        byte id;
        long uid;
        String name;
        int job;
        int level = 1;
        int exp;
        int hp;
        int mp;
        int area;
        int x;
        int y;
        int loot;
        int gold = 30;
        final Map<String, Integer> items = new HashMap<String, Integer>();

        int count(String item) {
            Integer n = items.get(item);
            return n == null ? 0 : n;
        }

        int maxHp() {
            return 60 + 15 * level;
        }

        int maxMp() {
            return 20 + 5 * level;
        }

        int expMax() {
            return 30 * level;
        }

        /** six three-digit appearance codes (GameResources.parseCodes): class and look */
        String codes() {
            return code(job) + code(level % 4) + code(0) + code(0) + code(0) + code(0);
        }

        static String code(int n) {
            return String.valueOf(1000 + n).substring(1);
        }
    }

    /** something on a map the server moves or the players fight: kinds 1 beacon, 2 NPC, 3 pet */
    static final class Thing {
        long uid;
        byte kind;
        String name;
        int x;
        int y;
        int homeX;
        int homeY;
        boolean hostile;
        int hp;
        int maxHp;
        int power;
        short image;
        long deadUntil;

        boolean dead() {
            return deadUntil != 0;
        }
    }

    /** one map: its cells, what stands on it and where the players arrive */
    static final class Area {
        final int index;
        final String name;
        final int width;
        final int height;
        final boolean[][] blocked;
        final List<Thing> things = new ArrayList<Thing>();
        /** the portal: its first cell of 2 by 2, and the area it leads to */
        int portalRow;
        int portalCol;
        int portalTo;

        Area(int index, String name, int width, int height, int seed) {
            this.index = index;
            this.name = name;
            this.width = width;
            this.height = height;
            blocked = new boolean[width][height];
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    boolean edge = x == 0 || y == 0 || x == width - 1 || y == height - 1;
                    boolean rock = (x * 7 + y * 13 + seed) % 17 == 0 && Math.abs(x - width / 2) + Math.abs(y - height / 2) > 3;
                    blocked[x][y] = edge || rock;
                }
            }
        }

        boolean passable(int row, int col) {
            return row >= 0 && col >= 0 && row < width && col < height && !blocked[row][col];
        }

        /** TileMap.tileXAt / tileYAt / screenXFor / screenYFor with this map's sizes */
        int originX() {
            return TILE_W * height >> 1;
        }

        int rowAt(int px, int py) {
            return (py + (px - originX()) * TILE_H / TILE_W) / TILE_H;
        }

        int colAt(int px, int py) {
            return (py - (px - originX()) * TILE_H / TILE_W) / TILE_H;
        }

        int pixelX(int row, int col) {
            return (TILE_W * (row - col) >> 1) + originX();
        }

        int pixelY(int row, int col) {
            return (TILE_H * (row + col) >> 1) + (TILE_H >> 1);
        }

        int spawnX() {
            return pixelX(width / 2, height / 2);
        }

        int spawnY() {
            return pixelY(width / 2, height / 2);
        }

        Thing find(long uid) {
            for (Thing t : things) {
                if (t.uid == uid) {
                    return t;
                }
            }
            return null;
        }

        /** the map blob of TileMap.loadMap before zlib: "MAP2", sizes, then per cell (short part, byte height) */
        byte[] blob() {
            Msg m = new Msg().u("MAP2").i(width).i(height).i(TILE_W).i(TILE_H).i(8);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    m.s(blocked[x][y] ? BLOCK : GROUND).b(0);
                }
            }
            return Frames.deflate(m.bytes());
        }
    }

    final Area[] areas = { new Area(0, "Meadow", 24, 20, 3), new Area(1, "Cave", 18, 18, 8) };
    /** account name -> its roles */
    final Map<String, List<Role>> accounts = new HashMap<String, List<Role>>();
    final List<Session> sessions = new ArrayList<Session>();
    final Accounts passport;
    final Random random = new Random();
    final Timer timer = new Timer("world", true);
    private long nextId = 1000;

    World(Accounts passport) {
        this.passport = passport;
        for (Area a : areas) {
            int w = a.width;
            int h = a.height;
            add(a, (byte) 2, "Guide", w / 2 - 2, h / 2 - 2, false, 5);
            add(a, (byte) 2, a.index == 0 ? "Slime" : "Bat", w / 2 + 3, h / 2 - 3, true, 20 + a.index);
            add(a, (byte) 2, a.index == 0 ? "Slime" : "Bat", w / 2 - 4, h / 2 + 3, true, 20 + a.index);
            add(a, (byte) 3, "Pony", w / 2 + 2, h / 2 + 2, false, 30);
            add(a, (byte) 1, "Signpost", w / 2, h / 2 - 3, false, 0);
            a.portalRow = w - 4;
            a.portalCol = h / 2;
            a.portalTo = (a.index + 1) % areas.length;
            for (int i = 0; i < 4; i++) {
                a.blocked[a.portalRow + i / 2][a.portalCol + i % 2] = false;
            }
        }
        timer.schedule(new TimerTask() {
            public void run() {
                synchronized (World.this) {
                    tick();
                }
            }
        }, 1000, 1000);
        // "Rover", a player no phone plays, stands in the Meadow: one phone can chat, team and trade with it
        Session rover = new Session(this, new DataOutputStream(new OutputStream() {
            public void write(int b) {
            }
        }));
        Role r = newRole(roles("rover:"), "Rover", 0);
        r.x = areas[0].pixelX(areas[0].width / 2 - 2, areas[0].height / 2 + 2);
        r.y = areas[0].pixelY(areas[0].width / 2 - 2, areas[0].height / 2 + 2);
        rover.playBot(r, areas[0]);
    }

    private Thing add(Area a, byte kind, String name, int row, int col, boolean hostile, int image) {
        Thing t = new Thing();
        t.uid = newId();
        t.kind = kind;
        t.name = name;
        t.x = t.homeX = a.pixelX(row, col);
        t.y = t.homeY = a.pixelY(row, col);
        t.hostile = hostile;
        t.maxHp = t.hp = hostile ? 40 + 20 * a.index : 100;
        t.power = 5 + 3 * a.index;
        t.image = (short) image;
        a.blocked[row][col] = false;
        a.things.add(t);
        return t;
    }

    synchronized long newId() {
        return nextId++;
    }

    List<Role> roles(String account) {
        List<Role> list = accounts.get(account);
        if (list == null) {
            list = new ArrayList<Role>();
            accounts.put(account, list);
        }
        return list;
    }

    /** a name no role of any account has yet */
    boolean nameFree(String name) {
        for (List<Role> list : accounts.values()) {
            for (Role r : list) {
                if (r.name.equalsIgnoreCase(name)) {
                    return false;
                }
            }
        }
        return true;
    }

    Role newRole(List<Role> list, String name, int job) {
        Role r = new Role();
        byte id = 0;
        for (Role o : list) {
            id = (byte) Math.max(id, o.id + 1);
        }
        r.id = id;
        r.uid = newId();
        r.name = name;
        r.job = job;
        r.hp = r.maxHp();
        r.mp = r.maxMp();
        r.x = areas[0].spawnX();
        r.y = areas[0].spawnY();
        list.add(r);
        return r;
    }

    List<Session> in(Area area) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.area == area) {
                list.add(s);
            }
        }
        return list;
    }

    Session find(long uid) {
        for (Session s : sessions) {
            if (s.role != null && s.area != null && s.role.uid == uid) {
                return s;
            }
        }
        return null;
    }

    void broadcast(Area area, int opcode, Msg m) {
        for (Session s : in(area)) {
            s.send(opcode, m);
        }
    }

    synchronized void leave(Session session) {
        session.leaveTeam();
        session.leaveArea();
        sessions.remove(session);
    }

    /** once a second: the dead come back, hostile NPCs wander near home */
    void tick() {
        long now = System.currentTimeMillis();
        for (Area a : areas) {
            for (Thing t : a.things) {
                if (t.dead() && now >= t.deadUntil) {
                    t.deadUntil = 0;
                    t.hp = t.maxHp;
                    broadcast(a, 0x04001005, new Msg().l(t.uid).b(0));
                    broadcast(a, 0x04001004, new Msg().l(t.uid).i(t.hp).i(0));
                } else if (!t.dead() && t.hostile && random.nextInt(4) == 0) {
                    int row = a.rowAt(t.homeX, t.homeY) + random.nextInt(5) - 2;
                    int col = a.colAt(t.homeX, t.homeY) + random.nextInt(5) - 2;
                    if (a.passable(row, col)) {
                        t.x = a.pixelX(row, col);
                        t.y = a.pixelY(row, col);
                        broadcast(a, 0x04001002, new Msg().l(t.uid).i(t.x).i(t.y));
                    }
                }
            }
        }
    }
}
