// Build tool (runs on the host JDK at generate-resources, not on the device): writes the game's
// runtime resources into the class output directory in the formats the game's own loaders read.
//   java build/Resources.java <output dir> <text source dir>...
// - every file of each text source dir (src/main/xml: the forms and string tables, plain UTF-8 XML;
//   src/main/txt: the loading tips) -> <out>/<dir name>/<file> as a u32 big-endian length N and N
//   bytes each XOR 0xFF (GameScreen.openEncodedResource, GameResources.readTextResource); from the
//   .xml files the comments and the whitespace between tags are dropped first;
// - the sprite index tables /uiId.dat, /uiId1.dat (StringUtil.load, GameResources.loadSprites);
// - the actor tables /tile.dat ... /npcData.dat (Character.loadTables/loadSecondaryTables);
// - the map part table /localrefe.refx (TileMap.loadMapResource);
// - the effect table /effect.dat (Scheduler.loadBase) and its image;
// - the paks /xfui.pak, /sui.pak, /role.pak, /png.pak (StringUtil.loadPak) holding blank or
//   one-colour placeholder PNGs of the sizes the loaders cut, and the plain placeholder images;
// - a silent /hill.mid.
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.imageio.ImageIO;

public class Resources {

    static File out;

    public static void main(String[] args) throws IOException {
        out = new File(args[0]);
        for (int i = 1; i < args.length; i++) {
            File dir = new File(args[i]);
            for (File f : dir.listFiles()) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (f.getName().endsWith(".xml")) {
                    text = text.replaceAll("(?s)<!--.*?-->", "").replaceAll(">\\s+<", "><");
                }
                byte[] b = text.trim().getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream enc = new ByteArrayOutputStream();
                new DataOutputStream(enc).writeInt(b.length);
                for (byte x : b) {
                    enc.write(x ^ 0xFF);
                }
                write(dir.getName() + "/" + f.getName(), enc.toByteArray());
            }
        }
        uiTables();
        actorTables();
        mapParts();
        effects();
        paks();
        images();
        write("hill.mid", new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0});
    }

    static void write(String name, byte[] data) throws IOException {
        File f = new File(out, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** A big-endian table written by the given body. */
    interface Body {
        void to(DataOutputStream d) throws IOException;
    }

    static void table(String name, Body body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        body.to(d);
        write(name, b.toByteArray());
    }

    // uiId.dat: i32 sheet count, i32 n, n bytes = (sheet, frame) per icon id below 840. Every icon
    // is frame 0 of xfui sheet 17 (16x16 frames in the default mode). uiId1.dat: the same for the
    // icon ids 840..4999 (index id-840), all frame 0 of sui sheet 0 (16x16 frames).
    static void uiTables() throws IOException {
        table("uiId.dat", d -> {
            d.writeInt(39);
            d.writeInt(840 * 2);
            for (int i = 0; i < 840; i++) {
                d.writeByte(17);
                d.writeByte(0);
            }
        });
        table("uiId1.dat", d -> {
            d.writeInt(17);
            d.writeInt((5000 - 840) * 2);
            for (int i = 840; i < 5000; i++) {
                d.writeByte(0);
                d.writeByte(0);
            }
        });
    }

    static final int ACTIONS = 64;

    // Actor tables, one body part each (see Character.drawSprite / drawComposite):
    // player model: sort.dat[action][direction 0-2] -> motion 0 -> frame 1 -> part 0 (eg.dat: slot 0,
    // layer 0) -> equip.dat[0][code][0] = tile 0 -> tile.dat rect (0,0) 16x32 anchored at (8,32) in
    // s<spell.dat[0]>.png. Frame 0 is the reference frame read at indices 27/30/33 (drawShadowAt,
    // getAnchorX/Y): twelve parts, the last three being part 0, the others skipped (word -64 = part -1).
    // Every appearance code 0-999 of slot 0 selects tile 0.
    // set model (spriteSet < 94): sort1.dat[set][action*3+dir] -> motion1 0 -> frame1 0 -> region 0 =
    // tile1.dat rect (0,0) 16x24 of m.png, drawn at (-8,-24).
    // npcData.dat: 23 appearance rows (Character.getRowIndex gives 0..22): six code groups and the
    // trailing 1 that GameResources.parseCodes adds.
    static void actorTables() throws IOException {
        table("tile.dat", d -> {
            d.writeInt(1);
            d.writeInt(1);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(16 << 8 | 32);
            d.writeShort(8 << 8 | 32);
        });
        table("spell.dat", d -> {
            d.writeInt(1);
            d.writeByte(0);
        });
        table("frame.dat", d -> {
            d.writeInt(2);
            d.writeInt(12);
            for (int i = 0; i < 12; i++) {
                d.writeShort(i < 9 ? -64 : 0);
                d.writeShort(0);
                d.writeShort(0);
            }
            d.writeInt(1);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(0);
        });
        table("motion.dat", d -> {
            d.writeInt(1);
            d.writeInt(1);
            d.writeShort(1);
        });
        table("equip.dat", d -> {
            d.writeInt(1);
            d.writeInt(1000);
            for (int i = 0; i < 1000; i++) {
                d.writeInt(1);
                d.writeByte(0);
            }
        });
        table("eg.dat", d -> {
            d.writeInt(1);
            d.writeByte(0);
            d.writeByte(0);
        });
        table("sort.dat", d -> {
            d.writeInt(ACTIONS);
            for (int i = 0; i < ACTIONS; i++) {
                d.writeInt(3);
                d.write(new byte[3]);
            }
        });
        table("tile1.dat", d -> {
            d.writeInt(1);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(16 << 8 | 24);
        });
        table("frame1.dat", d -> {
            d.writeInt(1);
            d.writeInt(1);
            d.writeShort(0);
            d.writeShort(-8);
            d.writeShort(-24);
        });
        table("motion1.dat", d -> {
            d.writeInt(1);
            d.writeInt(1);
            d.writeShort(0);
        });
        table("sort1.dat", d -> {
            d.writeInt(94);
            for (int i = 0; i < 94; i++) {
                d.writeInt(ACTIONS * 3);
                d.write(new byte[ACTIONS * 3 * 2]);
            }
        });
        table("npcData.dat", d -> {
            d.writeByte(23);
            for (int i = 0; i < 23; i++) {
                d.writeByte(7);
                d.write(new byte[] {0, 0, 0, 0, 0, 0, 1});
            }
        });
    }

    // localrefe.refx: i16 entry count, i16 image slots, the entries' i32 offsets, then the entries
    // (u8 kind, u8 -, i8 spanA, i8 spanB, u8 part count, parts of {u16 image, i8 dx, i16 dy,
    // u8 transform}). For a map with 32x16 cells (the drawing origin is the cell's lower corner):
    // 0 = nothing, 1 = ground (p0.png, 32x16), 2 = block (p1.png, 32x24, standing on the cell).
    static void mapParts() throws IOException {
        byte[][] entries = {
            {0, 0, 1, 1, 0},
            {0, 0, 1, 1, 1, 0, 0, -16, -1, -16, 0},
            {0, 0, 1, 1, 1, 0, 1, -16, -1, -24, 0},
        };
        table("localrefe.refx", d -> {
            d.writeShort(entries.length);
            d.writeShort(2);
            int offset = 0;
            for (byte[] e : entries) {
                d.writeInt(offset);
                offset += e.length;
            }
            for (byte[] e : entries) {
                d.write(e);
            }
        });
    }

    // effect.dat (GameResources.readByteBlob): byte header, i32 length, then length bytes = i16 count
    // and count effect records (Scheduler.performFromStream): i16 id, UTF image path, i32 n tiles
    // (i16 x, y, w<<8|h), i32 m frames (i32 k, k parts of i16 tile<<6|flip<<3|turn, dx, dy), i32 s
    // ticks (i16 frame each). The effects the client itself starts (Character, ActionBar,
    // PacketHandler) all show /effect.png, 16x16, above the entity's feet, for 8 ticks.
    static void effects() throws IOException {
        int[] ids = {3, 75, 98, 99, 100, 101, 102, 163};
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(ids.length);
        for (int id : ids) {
            d.writeShort(id);
            d.writeUTF("/effect.png");
            d.writeInt(1);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(16 << 8 | 16);
            d.writeInt(1);
            d.writeInt(1);
            d.writeShort(0);
            d.writeShort(-8);
            d.writeShort(-28);
            d.writeInt(8);
            for (int i = 0; i < 8; i++) {
                d.writeShort(0);
            }
        }
        byte[] blob = b.toByteArray();
        table("effect.dat", t -> {
            t.writeByte(0);
            t.writeInt(blob.length);
            t.write(blob);
        });
        write("effect.png", png(16, 16, 0x80FFE040));
    }

    static byte[] png(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        if (argb != 0) {
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(argb, true));
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        return encode(img);
    }

    static byte[] diamond(int w, int h, int argb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(argb, true));
        g.fillPolygon(new Polygon(new int[] {w / 2, w, w / 2, 0}, new int[] {0, h / 2, h, h / 2}, 4));
        g.dispose();
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // .pak: i16 count, count UTF names (lower case), then per entry three little-endian u32 sizes and
    // the three chunks; the file is chunk0 | chunk2 | chunk1 with every byte b stored as 127-b.
    // Each file is written whole as chunk 0.
    static void pak(String name, Map<String, byte[]> files) throws IOException {
        table(name + ".pak", d -> {
            d.writeShort(files.size());
            for (String n : files.keySet()) {
                d.writeUTF(n);
            }
            for (byte[] f : files.values()) {
                d.writeInt(Integer.reverseBytes(f.length));
                d.writeInt(0);
                d.writeInt(0);
                for (byte x : f) {
                    d.writeByte(127 - x);
                }
            }
        });
    }

    static void paks() throws IOException {
        // xfui: UI sheets 0..38, 32x32 (at least one frame in every sprite mode of StringUtil.load)
        Map<String, byte[]> files = new LinkedHashMap<>();
        byte[] blank32 = png(32, 32, 0);
        for (int i = 0; i < 39; i++) {
            files.put(i + ".png", blank32);
        }
        pak("xfui", files);
        // sui: sheets 0..16, 64x32 (at least one frame in both variants of GameResources.loadSprites)
        files = new LinkedHashMap<>();
        byte[] blank64 = png(64, 32, 0);
        for (int i = 0; i < 17; i++) {
            files.put(i + ".png", blank64);
        }
        pak("sui", files);
        // role: actor atlases s0..s14 (graphicsMode 2 reads 15) and the set-model image m.png
        files = new LinkedHashMap<>();
        byte[] body = png(16, 32, 0xFF3060C0);
        for (int i = 0; i < 15; i++) {
            files.put("s" + i + ".png", body);
        }
        files.put("m.png", png(16, 24, 0xFFC04030));
        pak("role", files);
        // png: map part images named by localrefe.refx
        files = new LinkedHashMap<>();
        files.put("p0.png", diamond(32, 16, 0xFF408040));
        files.put("p1.png", png(32, 24, 0xFF806040));
        pak("png", files);
    }

    static void images() throws IOException {
        byte[] blank8 = png(8, 8, 0);
        byte[] blank16 = png(16, 16, 0);
        write("logo.png", png(16, 16, 0xFF3060C0));
        for (int i = 0; i < 14; i++) {
            write("logo/logo" + i + ".png", blank16);
        }
        for (String n : new String[] {"logo/info", "logo/lt", "pp", "logo/dl", "logo/y6", "loadbg", "horn0", "horn1",
                "chest", "ball", "bg0", "bg1", "bg2", "bg3", "ui/smallMaptrim", "ui/smallMapFrom",
                "ui/icon0", "ui/icon1"}) {
            write(n + ".png", blank16);
        }
        for (int i = 0; i < 19; i++) {
            write("ball" + i + ".png", blank16);
        }
        // the themed frame pieces /ui/<theme*10+x>.png (StringUtil.loadImages)
        for (int t = 0; t < 4; t++) {
            for (int x = 0; x < 8; x++) {
                write("ui/" + (t * 10 + x) + ".png", blank8);
            }
        }
        byte[] key = png(9, 9, 0);
        write("ui/ok.png", key);
        write("ui/back.png", key);
        write("arrow.png", png(7, 7, 0xFFFFFFFF));
    }
}
