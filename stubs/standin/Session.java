/*
 * Stand-in for the game's server side: one client connection of the stand-in game server. It reads
 * the client's messages (login and roles of group 1, moves, actions, chat, form actions) and answers
 * from the World's state, as stubs/PROTOCOL.md describes. Not the real server's code.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimerTask;

final class Session {
    final World world;
    final Frames frames = new Frames();
    private final DataOutputStream out;
    private String device = "";
    private String account;
    private boolean guest;
    /** the client has begun entering the world (autoStart or g:enter): no role form then */
    private boolean entering;
    World.Role role;
    /** the map this session plays on; null outside the world */
    World.Area area;
    private boolean dead;
    /** the map's things went out after its 0x02000002 (the client's loading bar sends that twice) */
    private boolean worldSent;
    /** the skill or item whose use the client began (0x07000004) */
    private String using;
    /** the countdowns this client shows: label -> end (ms) */
    private final java.util.Map<String, Long> timers = new java.util.LinkedHashMap<String, Long>();
    private long followerId;
    /** World's "Rover": what is sent to it goes nowhere, and it answers private chat */
    private boolean bot;
    /** the leader of this session's team (itself when it leads); null: no team */
    private Session leader;

    Session(World world, DataOutputStream out) {
        this.world = world;
        this.out = out;
        synchronized (world) {
            world.sessions.add(this);
        }
    }

    void send(int opcode, Msg m) {
        try {
            frames.write(out, opcode, m.bytes(), false);
        } catch (IOException e) {
            // the reader thread sees the closed socket and ends the session
        }
    }

    void handle(byte[] packet) {
        int opcode = (packet[0] & 0xFF) << 24 | (packet[1] & 0xFF) << 16 | (packet[2] & 0xFF) << 8 | packet[3] & 0xFF;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet, 4, packet.length - 4));
        synchronized (world) {
            try {
                dispatch(opcode, in);
            } catch (IOException | RuntimeException e) {
                System.err.println("stand-in game server: message " + Integer.toHexString(opcode) + " not understood: " + e);
            }
        }
    }

    /** commands after which the client takes no input until the server answers (ActionBar.useSlot), sorted */
    private static final int[] WAITING = { 0x0100000A, 0x03000002, 0x06000000, 0x07000007, 0x08000001, 0x08000004,
        0x09000004, 0x0B000005, 0x0C000003, 0x0D000000, 0x11000009, 0x15000008, 0x17000000 };

    private static String text(DataInputStream in) throws IOException {
        return in.available() >= 2 ? in.readUTF() : "";
    }

    private void dispatch(int opcode, DataInputStream in) throws IOException {
        switch (opcode) {
            case 0x01000011:
                device = text(in);
                break;
            case 0x01000000:
                login(in.readUTF(), false);
                break;
            case 0x01000005:
                login("guest-" + device, true);
                break;
            case 0x01000002:
                createRole(text(in));
                break;
            case 0x01000004:
                deleteRole(text(in));
                break;
            case 0x01000003:
                byte id = in.readByte();
                for (World.Role r : roles()) {
                    if (r.id == id) {
                        role = r;
                    }
                }
                entering = true;
                break;
            case 0x01000001:
                leaveTeam();
                leaveArea();
                role = null;
                break;
            case 0x01000009:
                leaveTeam();
                leaveArea();
                entering = false;
                // ends the client's wait (sub-state 1), which would close the role list when it times out
                send(0x02001002, new Msg());
                sendRoles();
                sendRoleForm();
                break;
            case 0x01000007:
                register(in.readUTF(), in.readUTF(), in.readUTF());
                break;
            case 0x01000030:
            case 0x01000031:
                // a countdown ran out (the client repeats it until the timers end) / g:countdown
                sendTimers(opcode == 0x01000031);
                break;
            case 0x0100000F:
                world.passport.record(String.valueOf(account), "recharge in game: unpaid");
                message("Recharge is not available: the payment was not made.");
                break;
            case 0x01000021:
                if (area != null) {
                    World.Thing t = area.find(Long.parseLong(text(in).trim()));
                    if (t != null) {
                        send(0x04001000, record(t));
                    }
                }
                break;
            case 0x12000002:
            case 0x03000004:
                entering = true;
                break;
            case 0x03000007:
                entering = true;
                if (area == null && account != null) {
                    enter();
                }
                break;
            case 0x02000002:
                sendWorld();
                break;
            case 0x02000001:
                portal();
                break;
            case 0x03000010:
                revive();
                break;
            case 0x02000008:
                travel(in.readInt());
                break;
            case 0x02000005:
                String key = text(in);
                travel(Integer.parseInt(key.substring(key.indexOf('-') + 1)));
                break;
            case 0x02000007:
                if (area != null) {
                    byte[] blob = area.blob();
                    send(0x02001013, new Msg().i(blob.length).raw(blob));
                }
                break;
            case 0x03000000:
                moved(in.readInt(), in.readInt());
                break;
            case 0x03000009:
                path(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                break;
            case 0x0300000A:
                bag();
                break;
            case 0x05000000:
                if (in.available() >= 8) {
                    attack(in.readLong(), null);
                }
                break;
            case 0x07000004:
                // a slot's use begins (a timed cast: its end sends 0x07000001)
                in.readByte();
                using = in.readUTF();
                break;
            case 0x07000001:
                // the use is done: with a target, kind, name and target; with none, the begun one on itself
                if (in.available() > 0) {
                    in.readByte();
                    using = in.readUTF();
                }
                if (using != null) {
                    useSkill(using, in.available() >= 8 ? in.readLong() : 0);
                    using = null;
                }
                break;
            case 0x06000019:
                shop(in.readByte());
                break;
            case 0x0600001A:
                buy(text(in));
                break;
            case 0x0D000001:
                if (leader == null) {
                    leader = this;
                }
                message("You lead a team. Invite players from their menu.");
                break;
            case 0x0D000006:
                invite(world.find(Long.parseLong(text(in).trim())));
                break;
            case 0x0D000002:
            case 0x0E000001:
                Session member = world.find(Long.parseLong(text(in).trim()));
                if (leader == this && member != null && member.leader == this && member != this) {
                    member.leaveTeam();
                    message(member.role.name + " left the team.");
                } else {
                    message("That player is not in your team.");
                }
                break;
            case 0x0D000003:
            case 0x0D000005:
            case 0x0E000002:
            case 0x0E000003:
                message(leader == null ? "You are not in a team." : leader == this ? "The team is disbanded." : "You left the team.");
                leaveTeam();
                break;
            case 0x0D000004:
                Session followed = world.find(Long.parseLong(text(in).trim()));
                message(followed == null ? "Nobody to follow." : "You follow " + followed.role.name + ".");
                break;
            case 0x20000000:
                // pet command 1: the cat comes back to its owner; 2: it speaks
                if (area != null) {
                    world.broadcast(area, 0x20001003, new Msg().l(followerId));
                }
                break;
            case 0x20000001:
                if (area != null) {
                    world.broadcast(area, 0x20001005, new Msg().l(followerId).u("Meow, " + role.name + "!"));
                }
                break;
            case 0x02000003:
                // the world map asked for from the menu (g:worldmap) before any was sent
                if (area != null) {
                    sendWorldMap();
                }
                break;
            case 0x06000018:
                World.Thing beacon = area == null ? null : area.find(in.readLong());
                if (beacon != null && beacon.kind == 1) {
                    sendWorldMap();
                }
                break;
            case 0x0C000001:
                talk(in.readLong());
                break;
            case 0x0C000002:
                choose(text(in));
                break;
            case 0x12000000:
                chat(in.readByte(), 0, in.readUTF());
                break;
            case 0x12000001:
                long target = in.readLong();
                chat((byte) 0, target, in.readUTF());
                break;
            default:
                // heartbeats (0x01000008), settings and the menu commands the stand-in has no part for;
                // the action bar's commands that stop the client's input until an answer get a message
                if (Arrays.binarySearch(WAITING, opcode) >= 0) {
                    message("Nothing here for that in this world.");
                }
                break;
        }
    }

    // ---- group 1: account and roles ----

    private List<World.Role> roles() {
        return world.roles(account == null ? "" : account);
    }

    private void login(String name, boolean asGuest) {
        if (name.trim().length() == 0 && world.passport.boundTo(device) != null) {
            // a first start on a phone bound to an account (registerPrompt) sends no account name
            name = world.passport.boundTo(device);
        }
        if (name.trim().length() == 0 || name.equals("null")) {
            message("Log in with an account first.");
            return;
        }
        account = name;
        guest = asGuest;
        if (asGuest) {
            if (roles().isEmpty()) {
                // a guest's role has a negative id: the client's player kind 4, which LoginClew.xml
                // reminds to register (guestReg.xml, 0x01000007)
                world.newRole(roles(), "Guest" + (world.newId() % 1000), 0).uid *= -1;
            }
            role = roles().get(0);
            enter();
            return;
        }
        sendRoles();
        // a client that enters at once (saved account, autoStart) sends its enter messages right
        // behind the login; any other gets the role select form
        world.timer.schedule(new TimerTask() {
            public void run() {
                synchronized (world) {
                    if (!entering && area == null) {
                        sendRoleForm();
                    }
                }
            }
        }, 500);
    }

    private void sendRoles() {
        List<World.Role> list = roles();
        Msg m = new Msg().b(list.size());
        for (World.Role r : list) {
            m.b(r.id).u(r.name).u("Level " + r.level).u(r.job == 0 ? "Fighter" : "Mage")
                    .u(world.areas[r.area].name).u(r.hp + "/" + r.maxHp() + " hp").u(", ").u(r.codes()).u(Long.toString(r.uid));
        }
        send(0x01001000, m);
    }

    private void sendRoleForm() {
        List<World.Role> list = roles();
        // <up> makes GameScreen.paintMenu fill s0..s3 from roleData for the focused p<i>
        StringBuilder f = new StringBuilder("<form nm='sr' tl='Roles' w='#12' h='#9'><up w='1' h='1'/>");
        for (int i = 0; i < list.size(); i++) {
            f.append("<a nm='p").append(i).append("' val='").append(i).append("' type='menu' cmd='g:enter:").append(i)
                    .append("'>").append(xml(list.get(i).name)).append("</a><br/>");
        }
        f.append("<a nm='s0'> </a><br/><a nm='s1'> </a><br/><a nm='s2'> </a><br/><a nm='s3'> </a><br/>");
        for (int i = 0; i < list.size(); i++) {
            // g:del (the role's record on the phone) runs first, as the cmd; then the oc sends the delete
            f.append("<a type='menu' cmd='g:del:x:").append(i).append("' oc='action(\"u:1000004:").append(i)
                    .append("\")'>Delete ").append(xml(list.get(i).name)).append("</a><br/>");
        }
        if (list.size() < 4) {
            f.append("<a type='menu' cmd='g:creatRole'>New role</a>");
        }
        form(f.append("</form>").toString());
    }

    /** 0x01000002 "name:class" from creatRole.xml */
    private void createRole(String fields) {
        int colon = fields.indexOf(':');
        String name = (colon < 0 ? fields : fields.substring(0, colon)).trim();
        String job = colon < 0 ? "0" : fields.substring(colon + 1).trim();
        if (account == null) {
            message("Log in first.");
        } else if (name.length() == 0 || name.length() > 12) {
            message("A role name has 1 to 12 characters.");
        } else if (!world.nameFree(name)) {
            message("The name " + name + " is taken.");
        } else if (roles().size() >= 4) {
            message("An account has at most 4 roles.");
        } else {
            world.newRole(roles(), name, job.equals("1") ? 1 : 0);
        }
        sendRoles();
        sendRoleForm();
    }

    /** 0x01000004 "index" from the role form */
    private void deleteRole(String index) {
        List<World.Role> list = roles();
        int i = Integer.parseInt(index.trim());
        if (i >= 0 && i < list.size() && area == null) {
            list.remove(i);
        }
        sendRoles();
        sendRoleForm();
    }

    /** 0x01000007: a guest account becomes a registered one (its roles stay) */
    private void register(String name, String password, String nickname) {
        if (!guest) {
            message("Only a guest account can be registered here.");
        } else if (name.trim().length() == 0 || password.length() == 0) {
            message("Enter an account name and a password.");
        } else if (!world.passport.create(name, password)) {
            message("The account " + name + " exists already.");
        } else {
            world.accounts.put(name, world.accounts.remove(account));
            world.passport.bind(device, name);
            account = name;
            guest = false;
            if (role != null && nickname.trim().length() > 0 && world.nameFree(nickname.trim())) {
                role.name = nickname.trim();
            }
            message("Registered as " + name + ".");
        }
    }

    // ---- entering, maps and travel ----

    private void enter() {
        List<World.Role> list = roles();
        if (role == null || !list.contains(role)) {
            if (list.isEmpty()) {
                world.newRole(list, account.length() > 12 ? account.substring(0, 12) : account, 0);
            }
            role = list.get(0);
        }
        if (!guest) {
            role.uid = Math.abs(role.uid); // a guest's role, registered since: a registered player now
        }
        dead = role.hp <= 0;
        joinArea();
    }

    /** header, player record and map; the client answers 0x02000002 when it has loaded the map */
    private void joinArea() {
        area = world.areas[role.area];
        worldSent = false;
        send(0x02001001, new Msg().u(area.name).u("field").i(0x203020).u("description").i(role.x).i(role.y)
                .i(area.index).i(0));
        send(0x03001000, new Msg().i(role.exp).i(role.expMax()).l(role.uid).b(role.job).b(0).b(0).s(100).u(role.name)
                .i(role.hp).i(100).i(role.level).i(role.maxHp()).i(role.mp).i(role.maxMp()).b(0).b(dead ? 2 : 0)
                .b(8).b(0).b(2).u(role.codes()));
        // the portal is the one marker: its cell, then the name of where it leads
        Msg m = new Msg().u("field").b(0).b(0).b(1).i(area.portalRow).i(area.portalCol)
                .u("To " + world.areas[area.portalTo].name);
        byte[] blob = area.blob();
        send(0x02001000, m.i(blob.length).raw(blob));
    }

    /** what stands on the map, the catalogue, effects, the other players and the follower */
    private void sendWorld() {
        if (area == null || worldSent) {
            return;
        }
        worldSent = true;
        Msg fx = new Msg().s(3);
        int[] ids = { World.FX_HIT, World.FX_HEAL, World.FX_GLOW };
        for (int i = 0; i < ids.length; i++) {
            fx.s(ids[i]).u("/arrow.png").i(1).s(0).s(0).s(7 << 8 | 7).i(2)
                    .i(1).s(0).s(-3).s(-8 - 4 * i).i(1).s(0).s(-3).s(-16 - 4 * i).i(4).s(0).s(0).s(1).s(1);
        }
        send(0x07001008, fx);
        Msg catalogue = new Msg().b(World.SKILLS.length);
        for (int i = 0; i < World.SKILLS.length; i++) {
            World.entry(catalogue, World.SKILLS[i], i, false);
        }
        byte[] packed = Frames.deflate(catalogue.bytes());
        send(0x07001004, new Msg().s(packed.length).raw(packed));
        sendSkillRows();
        for (int i = 0; i < World.ITEMS.length; i++) {
            if (role.count(World.ITEMS[i].name) > 0) {
                send(0x07001006, World.entry(new Msg(), World.ITEMS[i], 10 + i, true));
            }
        }
        for (World.Thing t : area.things) {
            send(0x04001000, record(t));
            if (t.kind == 2 && !t.hostile) {
                // a glow above the guide
                send(0x25010000, new Msg().b(1).l(t.uid + 1000000).l(t.uid).b(1).s(World.FX_GLOW));
            }
        }
        // the minimap's marks (row, column, type): 4 the guide, 2 the hostile NPCs' homes
        Msg marks = new Msg();
        int n = 0;
        for (World.Thing t : area.things) {
            if (t.kind == 2) {
                marks.b(area.rowAt(t.homeX, t.homeY)).b(area.colAt(t.homeX, t.homeY)).b(t.hostile ? 2 : 4);
                n++;
            }
        }
        send(0x0C001001, new Msg().s(n).raw(marks.bytes()));
        // and one on the portal
        send(0x25010000, new Msg().b(0).l(2000000 + area.index).s(World.FX_GLOW)
                .i(area.pixelX(area.portalRow, area.portalCol)).i(area.pixelY(area.portalRow, area.portalCol)));
        if (followerId == 0) {
            followerId = world.newId();
        }
        send(0x20001000, follower());
        for (Session s : world.in(area)) {
            if (s != this) {
                send(0x04001000, s.playerRecord());
                send(0x20001000, s.follower());
                s.send(0x04001000, playerRecord());
                s.send(0x20001000, follower());
            }
        }
        send(0x02001002, new Msg());
        if (leader != null) {
            leader.updateTeam();
        }
    }

    private void sendSkillRows() {
        Msg rows = new Msg().b(0).b(role.level).b(0);
        for (World.Skill s : World.SKILLS) {
            rows.b(role.level >= s.minLevel ? 1 : 0);
        }
        send(0x07001000, rows);
    }

    /** 0x04001000 record of a beacon (1), an NPC (2) or a pet (3) */
    static Msg record(World.Thing t) {
        Msg m = new Msg().b(t.kind).l(t.uid).i(t.x).i(t.y);
        if (t.kind == 1) {
            return m.b(0).u(t.name).s(t.image).u("FFFF80");
        }
        m.u(t.name).b(t.dead() ? 2 : 0).z(t.hostile).i(t.hp).i(t.maxHp).s(t.image).u("").b(1);
        return t.kind == 3 ? m.b(6).l(0) : m;
    }

    /** 0x04001000 type 0: this session's player as the others see it */
    Msg playerRecord() {
        return new Msg().b(0).l(role.uid).i(role.x).i(role.y).u(role.name).b(dead ? 2 : 0).b(0).b(role.job).b(0).b(0)
                .s(role.level).i(role.hp).i(role.maxHp()).i(role.mp).i(role.maxMp()).b(8).b(1).u(role.codes());
    }

    /** 0x20001000: the player's cat, a follower (Companion) */
    Msg follower() {
        return new Msg().l(followerId).l(role.uid).s(1).u(role.name + "'s cat").s(5).i(0x55AAFF);
    }

    /** plays World's bot: a role standing in an area, with its cat */
    void playBot(World.Role r, World.Area a) {
        bot = true;
        role = r;
        area = a;
        followerId = world.newId();
    }

    void leaveArea() {
        if (area == null) {
            return;
        }
        for (Session s : world.in(area)) {
            if (s != this) {
                s.send(0x04001001, new Msg().l(role.uid));
                s.send(0x04001001, new Msg().l(followerId));
            }
        }
        area = null;
    }

    private void travel(int index) {
        if (area == null || dead || index < 0 || index >= world.areas.length) {
            return;
        }
        leaveArea();
        role.area = index;
        role.x = world.areas[index].spawnX();
        role.y = world.areas[index].spawnY();
        joinArea();
    }

    /** 0x02000001 after 0x03000000: the portal under the player (2 by 2 cells) leads on */
    private void portal() {
        if (area == null) {
            return;
        }
        int row = area.rowAt(role.x, role.y) - area.portalRow;
        int col = area.colAt(role.x, role.y) - area.portalCol;
        if (row >= 0 && row <= 1 && col >= 0 && col <= 1) {
            travel(area.portalTo);
        } else {
            // not on the portal after all: the client waits for a map, so send this one again
            travel(area.index);
        }
    }

    /**
     * 0x26010004 (the places' marks; the client's world map reads them) and 0x02001004: level 0 the
     * region "Realm", level 1 its maps (flag 0) and a last node back to the regions (flag 1)
     */
    private void sendWorldMap() {
        send(0x26010004, new Msg().s(0));
        Msg m = new Msg().i(0).b(2).s(1).u("Realm").b(0).s(60).s(60).b(0).s(0).s(world.areas.length + 1);
        for (int i = 0; i < world.areas.length; i++) {
            m.u(world.areas[i].name).b(i).s(40 + 80 * i).s(60).b(0);
        }
        m.u("Realm").b(0).s(40).s(140).b(1);
        m.s(world.areas.length - 1);
        for (int i = 1; i < world.areas.length; i++) {
            m.s(40 + 80 * (i - 1)).s(60).s(40 + 80 * i).s(60);
        }
        send(0x02001004, m);
    }

    // ---- moving ----

    private void moved(int x, int y) {
        if (area == null || dead) {
            return;
        }
        role.x = x;
        role.y = y;
        for (Session s : world.in(area)) {
            if (s != this) {
                s.send(0x04001002, new Msg().l(role.uid).i(x).i(y));
            }
        }
    }

    /** 0x03000009: the shortest path on the server's map, every cell (row, column) after the first */
    private void path(int fromRow, int fromCol, int toRow, int toCol) {
        List<int[]> cells = new ArrayList<int[]>();
        if (area != null && area.passable(fromRow, fromCol) && area.passable(toRow, toCol)) {
            int h = area.height;
            int start = fromRow * h + fromCol;
            int goal = toRow * h + toCol;
            int[] previous = new int[area.width * h];
            Arrays.fill(previous, -1);
            previous[start] = start;
            ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
            queue.add(start);
            while (!queue.isEmpty() && previous[goal] < 0) {
                int cell = queue.poll();
                for (int d = 0; d < 9; d++) {
                    int row = cell / h + d / 3 - 1;
                    int col = cell % h + d % 3 - 1;
                    if (area.passable(row, col) && previous[row * h + col] < 0) {
                        previous[row * h + col] = cell;
                        queue.add(row * h + col);
                    }
                }
            }
            for (int cell = goal; previous[goal] >= 0 && cell != start; cell = previous[cell]) {
                cells.add(0, new int[] { cell / h, cell % h });
            }
        }
        Msg m = new Msg().i(cells.size());
        for (int[] c : cells) {
            m.s(c[0]).s(c[1]);
        }
        send(0x0300100A, m);
    }

    // ---- fighting ----

    private void attack(long targetId, World.Skill skill) {
        World.Thing t = area == null || dead ? null : area.find(targetId);
        if (t == null || t.kind != 2 || t.dead()) {
            return;
        }
        if (!t.hostile) {
            message(t.name + " does not fight.");
            return;
        }
        int damage = (skill == null ? 6 : skill.power) + 2 * role.level + world.random.nextInt(4);
        t.hp = Math.max(0, t.hp - damage);
        world.broadcast(area, 0x05001002, new Msg().l(t.uid).l(role.uid));
        if (skill != null) {
            world.broadcast(area, 0x07001001, new Msg().l(role.uid).l(t.uid).b(skill.effect));
        }
        world.broadcast(area, 0x04001004, new Msg().l(t.uid).i(t.hp).i(0));
        world.broadcast(area, 0x05001000, new Msg().l(t.uid).b(0).i(damage));
        if (t.hp > 0) {
            strikeBack(t);
            return;
        }
        t.deadUntil = System.currentTimeMillis() + 8000;
        timers.put(t.name + " is back in", t.deadUntil);
        send(0x01001003, new Msg().b(0).u(t.name + " is back in").i(8));
        world.broadcast(area, 0x04001005, new Msg().l(t.uid).b(2));
        role.loot++;
        role.gold += 5 + 5 * area.index;
        role.exp += 10 + 5 * area.index;
        if (role.exp >= role.expMax()) {
            role.exp -= role.expMax();
            role.level++;
            role.hp = role.maxHp();
            role.mp = role.maxMp();
            send(0x03001006, new Msg().i(role.maxHp()));
            send(0x03001007, new Msg().i(role.maxMp()));
            sendSkillRows();
        }
        send(0x03001002, new Msg().s(role.level).i(role.exp).i(role.expMax()));
        sendHp();
    }

    private void strikeBack(World.Thing t) {
        int damage = t.power + world.random.nextInt(3);
        role.hp = Math.max(0, role.hp - damage);
        send(0x05001002, new Msg().l(role.uid).l(t.uid));
        send(0x05001001, new Msg().l(t.uid).b(0).i(damage));
        sendHp();
        for (Session s : world.in(area)) {
            if (s != this) {
                s.send(0x05001000, new Msg().l(role.uid).b(0).i(damage));
            }
        }
        if (role.hp == 0) {
            dead = true;
            send(0x03001005, new Msg().b(2));
            for (Session s : world.in(area)) {
                if (s != this) {
                    s.send(0x04001005, new Msg().l(role.uid).b(2));
                }
            }
        }
    }

    /** the player's hp/mp to itself and to the others on the map */
    /** the client's timers end (0x01001004) and the running ones start again; only when one ran out, or asked */
    private void sendTimers(boolean asked) {
        long now = System.currentTimeMillis();
        if (!timers.values().removeIf(end -> end <= now) && !asked) {
            return;
        }
        send(0x01001004, new Msg());
        for (java.util.Map.Entry<String, Long> e : timers.entrySet()) {
            send(0x01001003, new Msg().b(0).u(e.getKey()).i((int) ((e.getValue() - now + 999) / 1000)));
        }
    }

    private void sendHp() {
        send(0x03001003, new Msg().i(role.hp).i(role.mp));
        for (Session s : world.in(area)) {
            if (s != this) {
                s.send(0x04001004, new Msg().l(role.uid).i(role.hp).i(role.mp));
            }
        }
    }

    /** 0x03000010 (deathatn.xml "Revive"): back at the map's centre with full hp */
    private void revive() {
        if (area == null || !dead) {
            return;
        }
        dead = false;
        role.hp = role.maxHp();
        role.mp = role.maxMp();
        role.x = area.spawnX();
        role.y = area.spawnY();
        send(0x03001001, new Msg().i(role.x).i(role.y));
        send(0x03001005, new Msg().b(0));
        sendHp();
        for (Session s : world.in(area)) {
            if (s != this) {
                s.send(0x04001005, new Msg().l(role.uid).b(0));
                s.send(0x04001002, new Msg().l(role.uid).i(role.x).i(role.y));
            }
        }
    }

    private void useSkill(String name, long targetId) {
        World.Skill skill = World.find(World.SKILLS, name);
        World.Skill item = World.find(World.ITEMS, name);
        if (area == null || dead) {
            return;
        }
        if (item != null) {
            useItem(item);
        } else if (skill == null) {
            message("No skill " + name + ".");
        } else if (role.level < skill.minLevel) {
            message(skill.label + " needs level " + skill.minLevel + ".");
        } else if (role.mp < skill.cost) {
            message("Not enough mana for " + skill.label + ".");
        } else if (skill.target == 0) {
            role.mp -= skill.cost;
            int amount = Math.min(role.maxHp() - role.hp, skill.power + 5 * role.level);
            role.hp += amount;
            world.broadcast(area, 0x07001001, new Msg().l(role.uid).l(role.uid).b(skill.effect));
            send(0x31010000, new Msg().b(0).i(amount));
            sendHp();
        } else if (area.find(targetId) == null) {
            message(skill.label + " needs a target.");
        } else {
            role.mp -= skill.cost;
            sendHp();
            attack(targetId, skill);
        }
    }

    /** a potion gives hp, an ether mp; the last one leaves the action bar (0x07001007) */
    private void useItem(World.Skill item) {
        int left = role.count(item.name);
        if (left == 0) {
            message("No " + item.label + " left.");
            return;
        }
        role.items.put(item.name, left - 1);
        if (item.name.equals("potion")) {
            int amount = Math.min(role.maxHp() - role.hp, item.power);
            role.hp += amount;
            send(0x31010000, new Msg().b(0).i(amount));
        } else {
            role.mp = Math.min(role.maxMp(), role.mp + item.power);
        }
        world.broadcast(area, 0x07001001, new Msg().l(role.uid).l(role.uid).b(item.effect));
        sendHp();
        if (left == 1) {
            send(0x07001007, new Msg().b(1).u(item.name));
        }
    }

    /** 0x06000019 (g:sendC:n from allshop.xml, commands 60-62): shops 0 to 2 sell the ITEMS */
    private void shop(int number) {
        if (area == null || number < 0 || number > 2) {
            return;
        }
        StringBuilder f = new StringBuilder("<form nm='shop' tl='Shop " + number + "' w='#12' h='#8'><a>You have "
                + role.gold + " gold.</a><br/>");
        for (World.Skill item : World.ITEMS) {
            f.append("<a type='menu' cmd='u:600001A:").append(item.name).append("'>").append(item.label).append(", ")
                    .append(item.cost).append(" gold (").append(role.count(item.name)).append(" in the bag)</a><br/>");
        }
        form(f.append("<a type='menu' cmd='u:C000002:bye' oc='back(1)'>Close</a></form>").toString());
    }

    /** 0x0600001A "item" from the shop form */
    private void buy(String name) {
        World.Skill item = World.find(World.ITEMS, name);
        if (role == null) {
            return;
        }
        if (item == null) {
            message("The shop has no " + name + ".");
        } else if (role.gold < item.cost) {
            message("A " + item.label + " costs " + item.cost + " gold; you have " + role.gold + ".");
        } else {
            sell(item);
        }
    }

    private void sell(World.Skill item) {
        role.gold -= item.cost;
        role.items.put(item.name, role.count(item.name) + 1);
        if (role.count(item.name) == 1) {
            send(0x07001006, World.entry(new Msg(), item, 10 + Arrays.asList(World.ITEMS).indexOf(item), true));
        }
        message("Bought a " + item.label + ": " + role.count(item.name) + " in the bag, " + role.gold + " gold left.");
    }

    // ---- team (team0-2.xml, leftMenu1.xml) ----

    /** 0x0D000006 "id": the leader adds a player to the team (the stand-in asks no consent) */
    private void invite(Session other) {
        if (other == null || other == this || other.area == null) {
            message("That player is not here.");
        } else if (leader != null && leader != this) {
            message("Only the team's leader invites.");
        } else if (other.leader != null) {
            message(other.role.name + " is in a team already.");
        } else {
            leader = this;
            other.leader = this;
            other.message(role.name + " took you into the team.");
            message(other.role.name + " joins your team.");
            updateTeam();
        }
    }

    /** this session leaves its team; a leader leaving ends it */
    void leaveTeam() {
        Session old = leader;
        if (old == null) {
            return;
        }
        for (Session s : team(old)) {
            if (old == this || s == this) {
                s.leader = null;
                s.send(0x0A001003, new Msg());
                s.send(0x0A001007, new Msg().z(false));
            }
        }
        if (old != this) {
            old.updateTeam();
        }
    }

    private List<Session> team(Session head) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : world.sessions) {
            if (s.leader == head) {
                list.add(s);
            }
        }
        return list;
    }

    /** every member gets the others as party (0x0A001001) and the leader's id (0x0A001004); this = leader */
    private void updateTeam() {
        List<Session> members = team(this);
        for (Session m : members) {
            if (m.area == null) {
                continue;
            }
            m.send(0x0A001003, new Msg());
            for (Session o : members) {
                if (o != m && o.role != null) {
                    m.send(0x0A001001, new Msg().l(o.role.uid).u(o.role.name).i(o.role.hp).i(o.role.mp).i(o.role.maxHp())
                            .i(o.role.maxMp()).s(o.role.level).u(o.role.codes()));
                }
            }
            m.send(0x0A001004, new Msg().l(role.uid));
        }
    }

    // ---- forms and chat ----

    private void talk(long id) {
        World.Thing t = area == null ? null : area.find(id);
        if (t == null || t.kind != 2) {
            message("Nobody answers.");
        } else if (t.hostile) {
            message(t.name + " growls at you.");
        } else {
            form("<form nm='npc' tl='" + xml(t.name) + "' w='#12' h='#10'><a>Welcome, " + xml(role.name) + ". You have "
                    + role.hp + "/" + role.maxHp() + " hp at level " + role.level + ".</a><br/>"
                    + "<a type='menu' cmd='u:C000002:heal'>Rest</a><br/>"
                    + "<a type='menu' cmd='u:C000002:bag'>Bag</a><br/>"
                    + "<a type='menu' cmd='u:C000002:map'>World map</a><br/>"
                    + "<a type='menu' cmd='u:C000002:skills'>Skills</a><br/>"
                    + "<a type='menu' cmd='u:C000002:group'>Make my team a group</a><br/>"
                    + "<a type='menu' cmd='g:ldc'>Charge</a><br/>"
                    + "<a type='menu' cmd='u:C000002:bye' oc='back(1)'>Goodbye</a></form>");
        }
    }

    /** 0x0C000002: the choice made on the guide's form */
    private void choose(String choice) {
        if (area == null || choice.equals("bye")) {
            return;
        }
        if (dead) {
            message("Revive first.");
        } else if (choice.equals("heal")) {
            int amount = role.maxHp() - role.hp;
            role.hp = role.maxHp();
            role.mp = role.maxMp();
            send(0x31010000, new Msg().b(0).i(amount));
            sendHp();
            message("You rest: " + role.hp + "/" + role.maxHp() + " hp, " + role.mp + "/" + role.maxMp() + " mp.");
        } else if (choice.equals("bag")) {
            bag();
        } else if (choice.equals("map")) {
            sendWorldMap();
        } else if (choice.equals("skills")) {
            skills();
        } else if (choice.equals("group")) {
            // a group (ActionBar.busy, 0x0A001007): the team screens become group1/2.xml
            if (leader != this || team(this).size() < 2) {
                message("Lead a team with others in it first.");
            } else {
                for (Session s : team(this)) {
                    s.send(0x0A001007, new Msg().z(true));
                }
                message("Your team is a group now.");
            }
        } else {
            message("The guide does not understand " + choice + ".");
        }
    }

    /**
     * The skill page "sk" the client knows (GameScreen.paintMenu, g:skill2 -> skillDetail.xml): per skill a
     * link whose value is "level:max:0:0:0:0:0:extra:name:prefix"; "skillPoints" holds the points (none
     * here, so processSkillPoint, run by the * key, asks for nothing); "newsa" is the one link that is no skill.
     */
    private void skills() {
        StringBuilder f = new StringBuilder("<form nm='sk' tl='Skills' w='#12' h='#10'><up w='1' h='18' t='b'/>"
                + "<s>function processSkillPoint(){if(getVal(\"skillPoints\")!=\"0\")action(\"u:C000002:learn:\"+getField(getVal(getFocusName()),8))}</s>"
                + "<a nm='skillPoints' val='0' hide='y'> </a>");
        for (int i = 0; i < World.SKILLS.length; i++) {
            World.Skill s = World.SKILLS[i];
            f.append("<a nm='s").append(i).append("' type='menu' val='").append(role.level >= s.minLevel ? 1 : 0)
                    .append(":1:0:0:0:0:0:0:").append(s.name).append(":Lv ' cmd='g:skill2'>").append(s.label).append("</a><br/>");
        }
        form(f.append("<a nm='newsa' type='menu' cmd='u:C000002:bye' oc='back(1)'>Close</a></form>").toString());
    }

    private void bag() {
        if (role == null) {
            return;
        }
        StringBuilder f = new StringBuilder("<form nm='bag' tl='Bag' w='#12' h='#10'><a>" + xml(role.name) + ", level "
                + role.level + "</a><br/><a>Experience " + role.exp + "/" + role.expMax() + "</a><br/><a>Trophies: "
                + role.loot + ", gold: " + role.gold + "</a><br/>");
        for (World.Skill item : World.ITEMS) {
            f.append("<a>").append(item.label).append(": ").append(role.count(item.name)).append("</a><br/>");
        }
        form(f.append("<a type='menu' cmd='u:C000002:bye' oc='back(1)'>Close</a></form>").toString());
    }

    private void chat(byte channel, long target, String text) {
        if (area == null || text.length() == 0) {
            return;
        }
        Msg m = new Msg().b(channel).l(role.uid).u(role.name).u(text);
        Session to = target == 0 ? null : world.find(target);
        if (target != 0 && to == null) {
            send(0x12001000, new Msg().b(0).l(0).u("System").u("Nobody with that id is playing."));
        } else if (to != null) {
            to.send(0x12001000, m);
            if (to.bot) {
                send(0x12001000, new Msg().b(0).l(to.role.uid).u(to.role.name).u("You said: " + text));
            }
        } else {
            for (Session s : world.sessions) {
                if (s.area != null && (channel != 0 || s != this)) {
                    s.send(0x12001000, m);
                }
            }
        }
    }

    private void message(String text) {
        send(0x01001002, new Msg().u(text));
    }

    private void form(String xml) {
        byte[] bytes;
        try {
            bytes = xml.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        send(0x01001001, new Msg().i(bytes.length).raw(bytes));
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;")
                .replace("\"", "&quot;");
    }
}
