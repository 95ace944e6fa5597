package jdev;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Build-time packer of the game's data, run by the Maven build (java jdev.ResourcePacker DIR). It
 * writes DIR/res.png (the packed data GameCanvas reads: strings, the global script, frames, sprite
 * sets, animation types, text blocks, frame sets and maps), DIR/resimg.png (the image records) and
 * DIR/1.mid to DIR/9.mid. Images are blank placeholders, one flat colour each and sized to the
 * frames cut from them; the songs are silent.
 */
public final class ResourcePacker {
    static final int W = 176, H = 220;

    private final List<int[]> images = new ArrayList<>();   // {w, h, rgb}
    private final List<int[]> frames = new ArrayList<>();   // {word0, word1}
    private final List<int[]> spriteSets = new ArrayList<>();
    private final List<Object[]> animTypes = new ArrayList<>(); // {Integer timing, int[][] sequences}
    private final Object[] frameSets = new Object[39];   // int[] entries
    private final Object[] textBlocks = new Object[19];  // byte[]
    private final List<byte[]> maps = new ArrayList<>();
    private final String[] strings = new String[40];
    private int[] globalScript;
    private final String[] itemNames = new String[70];

    // ---- frames, parts and sprite sets

    final int image(int w, int h, int rgb) {
        for (int i = 0; i < images.size(); i++) {
            int[] m = images.get(i);
            if (m[0] == w && m[1] == h && m[2] == rgb) return i;
        }
        images.add(new int[]{w, h, rgb});
        return images.size() - 1;
    }

    /** A frame cut at (0, 0) from a flat image of its own size. */
    final int frame(int w, int h, int rgb) {
        int[] f = {image(w, h, rgb) << 24 | 2048 << 12 | 2048, w << 12 | h};
        for (int i = 0; i < frames.size(); i++)
            if (frames.get(i)[0] == f[0] && frames.get(i)[1] == f[1]) return i;
        frames.add(f);
        return frames.size() - 1;
    }

    /** A part word: frame bits 20-30, dx + 512 bits 10-19, dy + 512 bits 0-9. */
    static int part(int frame, int dx, int dy) {
        return frame << 20 | (dx + 512) << 10 | (dy + 512);
    }

    final int box(int w, int h, int rgb, int dx, int dy) {
        return part(frame(w, h, rgb), dx, dy);
    }

    final int box(int w, int h, int rgb) {
        return box(w, h, rgb, 0, 0);
    }

    /** Several parts drawn together: an entry with bit 31 set names a sprite set. */
    final int set(int... parts) {
        spriteSets.add(parts);
        return 0x80000000 | (spriteSets.size() - 1);
    }

    /** n entries, one box each, in colours stepping from rgb. */
    final int[] boxes(int n, int w, int h, int rgb) {
        int[] e = new int[n];
        for (int i = 0; i < n; i++) e[i] = box(w, h, rgb + i * 0x0B0905 & 0xFFFFFF);
        return e;
    }

    final int animType(int timing, int[]... sequences) {
        animTypes.add(new Object[]{timing, sequences});
        return animTypes.size() - 1;
    }

    private void imagesOf(int entry, TreeSet<Integer> out) {
        int[] parts = entry >> 31 != 0 ? spriteSets.get(entry & 0x7FFFFFFF) : new int[]{entry};
        for (int p : parts) out.add(frames.get(p >> 20 & 2047)[0] >> 24 & 0xFF);
    }

    private short[] imageList(TreeSet<Integer> used) {
        short[] s = new short[used.size()];
        int i = 0;
        for (int v : used) s[i++] = (short) v;
        return s;
    }

    // ---- text blocks: a kind letter per field, S for a string, I for an int

    final void textBlock(int index, String kinds, Object[]... records) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        int strs = 0, ints = 0;
        out.writeShort(kinds.length());
        out.writeShort(records.length);
        for (int i = 0; i < kinds.length(); i++) out.writeUTF("f" + i);
        for (int i = 0; i < kinds.length(); i++)
            if (kinds.charAt(i) == 'S') out.writeInt(strs++ << 8);
            else out.writeInt(32 << 24 | ints++ << 8 | 1);
        out.writeShort(strs);
        out.writeShort(ints);
        for (Object[] r : records) {
            for (int i = 0; i < kinds.length(); i++)
                if (kinds.charAt(i) == 'S') out.writeUTF((String) r[i]);
            for (int i = 0; i < kinds.length(); i++)
                if (kinds.charAt(i) == 'I') out.writeInt((Integer) r[i]);
        }
        textBlocks[index] = b.toByteArray();
    }

    static Object[] r(Object... values) {
        return values;
    }

    // ---- writing

    static void writeInts(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a == null ? 0 : a.length);
        if (a != null) for (int v : a) out.writeInt(v);
    }

    static void writeShorts(DataOutputStream out, short[] a) throws IOException {
        out.writeShort(a.length);
        for (short v : a) out.writeShort(v);
    }

    static void writeStrings(DataOutputStream out, String[] a) throws IOException {
        out.writeShort(a == null ? 0 : a.length);
        if (a != null) for (String s : a) out.writeUTF(s);
    }

    final void write(File dir) throws IOException {
        // The sections after the core are laid out first, so the offset tables can name their
        // absolute positions.
        ByteArrayOutputStream tail = new ByteArrayOutputStream();
        int[] blockAt = new int[textBlocks.length], setAt = new int[frameSets.length], mapAt = new int[maps.size()];
        for (int i = 0; i < textBlocks.length; i++) {
            blockAt[i] = tail.size();
            tail.write((byte[]) textBlocks[i]);
        }
        DataOutputStream t = new DataOutputStream(tail);
        for (int i = 0; i < frameSets.length; i++) {
            setAt[i] = tail.size();
            int[] entries = (int[]) frameSets[i];
            TreeSet<Integer> used = new TreeSet<>();
            for (int e : entries) imagesOf(e, used);
            writeShorts(t, imageList(used));
            writeInts(t, entries);
        }
        for (int i = 0; i < maps.size(); i++) {
            mapAt[i] = tail.size();
            tail.write(maps.get(i));
        }

        ByteArrayOutputStream imgs = new ByteArrayOutputStream();
        DataOutputStream io = new DataOutputStream(imgs);
        int[] imageAt = new int[images.size()];
        for (int i = 0; i < images.size(); i++) {
            int[] m = images.get(i);
            BufferedImage img = new BufferedImage(m[0], m[1], BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < m[1]; y++)
                for (int x = 0; x < m[0]; x++) img.setRGB(x, y, m[2]);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            imageAt[i] = imgs.size();
            io.writeShort(png.size());
            png.writeTo(io);
        }

        ByteArrayOutputStream core = new ByteArrayOutputStream();
        DataOutputStream c = new DataOutputStream(core);
        c.writeUTF("superdog");
        for (int i = 0; i < strings.length; i++) if (strings[i] == null) strings[i] = "";
        writeStrings(c, strings);
        writeInts(c, globalScript);
        c.writeShort(frames.size());
        for (int[] f : frames) {
            c.writeInt(f[0]);
            c.writeInt(f[1]);
        }
        c.writeShort(spriteSets.size());
        for (int[] s : spriteSets) writeInts(c, s);
        c.writeByte(animTypes.size());
        for (Object[] a : animTypes) {
            c.writeInt((Integer) a[0]);
            int[][] seqs = (int[][]) a[1];
            c.writeByte(seqs.length);
            for (int[] s : seqs) writeInts(c, s);
        }
        // Extended trailer: screen size, no key map.
        c.writeByte(0);
        c.writeShort(W);
        c.writeShort(H);
        c.writeByte(0);

        int[][] tables = {null, blockAt, null, imageAt, setAt, mapAt};
        int base = 4 + core.size();
        for (int[] tb : tables) base += 2 + (tb == null ? 0 : 4 * tb.length);
        // Text blocks, frame sets and maps start after the header, the tables and the core.
        for (int k : new int[]{1, 4, 5})
            for (int i = 0; i < tables[k].length; i++) tables[k][i] += base;

        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(all);
        a.writeInt(tables.length << 24 | 1 << 23 | (base + tail.size()));
        for (int[] tb : tables) writeInts(a, tb);
        core.writeTo(a);
        tail.writeTo(a);

        dir.mkdirs();
        save(new File(dir, "res.png"), all.toByteArray());
        save(new File(dir, "resimg.png"), imgs.toByteArray());
        // A silent song: one track that only waits four beats and ends.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0};
        for (int i = 1; i <= 9; i++) save(new File(dir, i + ".mid"), midi);
    }

    static void save(File f, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }

    public static void main(String[] args) throws IOException {
        ResourcePacker p = new ResourcePacker();
        p.content();
        p.write(new File(args[0]));
    }

    // ---- the content

    final void content() throws IOException {
        screens();
        texts();
        panels();
        games();
        tables();
        world();
        home();
        menus();
        for (int i = 0; i < frameSets.length; i++)
            if (frameSets[i] == null) frameSets[i] = boxes(16, 16, 16, 0x4060A0 + i * 0x030507);
        for (int i = 0; i < textBlocks.length; i++)
            if (textBlocks[i] == null) textBlock(i, "I", r(0));
    }

    /** Frame sets of the title, splash, exit, credits, fonts and panels. */
    final void screens() {
        int[] splash = new int[15];
        int[] splashColours = {0xF4C070, 0x90C8F0, 0xB0E0A0};
        for (int i = 0; i < 15; i++) splash[i] = box(W - 16, H - 40, splashColours[i / 5], 0, 0);
        frameSets[0] = splash;
        // Part 0 of frame 0 is the box of the highlighted title item.
        frameSets[1] = new int[]{set(box(130, 20, 0xFFF4C0, 0, 70), box(150, 80, 0xE08040, 0, -40))};
        frameSets[26] = new int[]{set(box(130, 20, 0xFFF4C0, 0, 70), box(150, 80, 0xC050C0, 0, -40))};
        frameSets[27] = new int[]{box(W, H, 0x203040)};
        // Frame 1: up arrow, left and right soft key marks, down arrow, drawn at the bottom
        // corners and centre; frame 2: the marks beside a chosen option.
        frameSets[9] = new int[]{box(1, 1, 0x808080), set(box(8, 6, 0x808080, 5, -4), box(12, 8, 0xF39CBF, 7, -5),
                box(12, 8, 0xF39CBF, -7, -5), box(8, 6, 0x808080, -5, -4)), set(box(4, 6, 0xF39CBF, -2, 0), box(4, 6, 0xF39CBF, 2, 0))};
        frameSets[2] = boxes(13, 5, 7, 0x303030);
        frameSets[30] = boxes(13, 5, 7, 0x203080);
        frameSets[37] = boxes(13, 5, 7, 0x802020);
    }

    final void texts() {
        strings[0] = "开始游戏\n游戏帮助\n退出游戏\n结束游戏\n更多游戏\n制作人员";
        strings[1] = "继续游戏\n挑战模式\n游戏帮助\n退出游戏\n更多游戏\n制作人员";
        strings[2] = "超级狗狗\n\u3000\n制作\n示例工作室\n\u3000\n策划\n示例\n程序\n示例\n美术\n示例\n音乐\n示例\n\u3000\n感谢游玩！";
        strings[3] = "游戏帮助\n"
                + "你养了一只小狗。\n"
                + "在世界地图上，方向键选择地点，确定键把指针送过去。\n"
                + "每去一个地点要用15点体力，体力用完就只能回家。\n"
                + "商店里可以用金币买东西，也可以把东西卖掉。\n"
                + "在家里按左软键打开菜单。\n"
                + "菜单里可以用物品、教狗狗做动作、出门或保存。\n"
                + "连续做三个动作有奖励。\n"
                + "时间用完，一天就结束了。\n"
                + "找到三把钥匙，游戏就通关了。\n"
                + "通关后可以玩挑战模式。\n"
                + "按5键跳跃或接球。\n"
                + "右软键返回。";
        strings[4] = "狗狗摇了摇尾巴。\n连续动作奖励！\n体力用完了，回家休息吧。\n？\n得到了：\n\n金币不够。\n\n"
                + "名气增加：\n还没有连续动作。\n得到金币：\n新的一天开始了。\n狗狗正忙着呢。\n天黑了，该睡觉了。\n"
                + "这个东西卖不掉。\n狗狗力气不够了。\n狗狗精神不够了。\n今天太晚了，不能出门。\n没有音乐盒。\n"
                + "什么也没有。\n先买下骨头和皮球吧。\n得到金币：";
        strings[5] = "出售物品\n找到了一把钥匙！\n三把钥匙都找到了！";
        strings[6] = "按右软键返回\n按左软键打开菜单\n名气不够。\n时间上限增加了。\n时间上限已满。\n名气提升到300。\n"
                + "换成了\n没有飞盘。\n体力上限：\n这个东西不能用。\n\n这个东西最多十个。\n这个挑战还没有开放。\n"
                + "以后出门不再消耗体力。\n选择挑战项目";
        strings[9] = "地图%0不存在";
        strings[21] = "40";
        strings[22] = "删除记录重新开始吗？\n是\n否";
        strings[23] = "保存并返回标题吗？\n是\n否";
        strings[24] = "跳跃挑战\n节奏挑战\n接球挑战";
        strings[25] = "新手\n好手\n高手\n达人\n大师";
        strings[26] = strings[25];
        strings[27] = strings[25];
    }

    /** Frame sets and text blocks of the three challenges. */
    final void games() throws IOException {
        // Jumping (mode 1): the runner's jump (also the credits picture), its run, two kinds of
        // obstacle, the hits and the win. A bar hits unless the runner is in jump frames 3 and 4
        // (four ticks, 20 px) all the while it overlaps the runner's 16 px band: a 1 px bar
        // overlaps it for at most 4 ticks, so a jump started with the bar 34 to 37 px above the
        // runner clears it. The other obstacle hits from frame 2 on: the run has two frames, so
        // it is passed running and hit jumping. The jump's six frames last 11 or 12 ticks (55 or
        // 60 px), so it lands before the next bar's 34 to 37 px even at the smallest gap, 75 px.
        frameSets[3] = boxes(6, 32, 32, 0xD0A060);
        frameSets[4] = boxes(2, 16, 16, 0xC08040);
        frameSets[5] = boxes(4, 24, 1, 0x404040);
        frameSets[6] = boxes(4, 24, 12, 0x806040);
        frameSets[36] = boxes(3, 40, 10, 0xF04040);
        frameSets[38] = boxes(4, 40, 40, 0xF0D040);
        // Rhythm (mode 2): the beat of stages 1 and 2, the jumps at speeds 1 to 3, the loss.
        frameSets[11] = boxes(5, 24, 24, 0x4080F0);
        frameSets[12] = boxes(5, 24, 24, 0x8040F0);
        frameSets[13] = boxes(10, 16, 16, 0xC08040);
        frameSets[14] = boxes(8, 16, 16, 0xC08040);
        frameSets[15] = boxes(6, 16, 16, 0xC08040);
        frameSets[16] = boxes(4, 30, 30, 0xF04040);
        // Catching (mode 3): the thrower (late rounds too), the catcher, the ball with its
        // shadow, the misses.
        frameSets[7] = boxes(6, 20, 20, 0x60A060);
        frameSets[17] = boxes(6, 20, 20, 0xA06060);
        frameSets[8] = boxes(8, 20, 20, 0xC08040);
        int[] ball = new int[4];
        for (int i = 0; i < 4; i++) ball[i] = set(box(8, 8, 0xE04040), box(8 + 2 * i, 4, 0x606060, 0, 6));
        frameSets[10] = ball;
        frameSets[35] = boxes(3, 40, 10, 0xF04040);
        // Catching stage s is text block s - 1, a round a record: pattern, speed, kind (3 throws
        // three balls; 0 picks at random).
        for (int stage = 1; stage <= 12; stage++) {
            Object[][] rounds = new Object[2 + stage][];
            for (int r = 0; r < rounds.length; r++) rounds[r] = r(r % 3 + 1, stage > 6 ? 2 : 1, stage > 8 && r % 4 == 3 ? 3 : 0);
            textBlock(stage - 1, "III", rounds);
        }
        // Rhythm speeds of the beat and of the jump, a record every 10 beats (4 picks at random).
        Object[][] slow = new Object[11][], fast = new Object[21][];
        for (int i = 0; i < slow.length; i++) slow[i] = r(3, 1);
        for (int i = 0; i < fast.length; i++) fast[i] = r(i < 10 ? 2 : 4, i < 10 ? 1 : 2);
        textBlock(16, "II", slow);
        textBlock(18, "II", fast);
    }

    /** The in-game lists, panels and animations. */
    final void panels() {
        frameSets[18] = boxes(3, W, H, 0xF0E0C0);
        frameSets[20] = boxes(3, W, H, 0xE8E0F8);
        frameSets[21] = boxes(46, 14, 14, 0x40A0E0);
        // Selection bar, selection mark, up and down arrows.
        frameSets[22] = new int[]{box(150, 16, 0xFFE0F0), box(6, 6, 0xF070A0), box(12, 5, 0x909090), box(12, 5, 0x909090)};
        frameSets[23] = new int[]{box(12, 12, 0xF0A030), box(12, 12, 0xF0D060)};
        // Frame 0: the dog's card, parts 0-6 its rows, part 7 the gold box and 8-13 decorations.
        int card = 0xF6E9BC;
        frameSets[24] = new int[]{
                set(box(100, 24, card, 0, -85), box(60, 40, card, 0, -48), box(150, 18, card, 0, -16),
                        box(150, 18, card, 0, 6), box(150, 18, card, 0, 28), box(150, 18, card, 0, 50),
                        box(150, 18, card, 0, 72), box(60, 14, 0xF0D060, 40, 95), box(6, 6, 0xF39CBF, -24, -62),
                        box(6, 6, 0xF39CBF, 24, -62), box(6, 6, 0xF39CBF, -24, -34), box(6, 6, 0xF39CBF, 24, -34),
                        box(6, 6, 0xF39CBF, -70, 95), box(6, 6, 0xF39CBF, -60, 95)),
                // Frames 1 and 2: gold, price and count of the shop and of the sell list.
                set(box(50, 14, 0xF0D060, 55, 33), box(50, 14, 0xD0E0F0, 55, 51), box(50, 14, 0xD0F0D0, 55, 69)),
                set(box(50, 13, 0xF0D060, 57, -101), box(50, 13, 0xD0E0F0, 57, -87), box(50, 13, 0xD0F0D0, 57, -73))};
        frameSets[28] = boxes(6, 120, 120, 0x80C0F0);
        frameSets[29] = boxes(8, 60, 60, 0x70B0E0);
        frameSets[31] = boxes(4, 60, 60, 0xF0C040);
        frameSets[32] = boxes(6, 100, 100, 0xF0D000);
        frameSets[33] = boxes(6, 100, 100, 0xC0C0D0);
        frameSets[34] = boxes(6, 100, 100, 0xD08040);
    }

    // ---- scripts: a line is type bits 28-31, condition 24-26 (bit 27: on the old value), action 20-23

    static int line(int type, int cond, int action, int args) {
        return type << 28 | cond << 24 | action << 20 | args;
    }

    static int text(int type, int cond, int text) {
        return line(type, cond, 0, text << 10);
    }

    static int toMap(int type, int cond, int map, int x, int y) {
        return line(type, cond, 1, map << 12 | x << 7 | y << 2);
    }

    /** Byte b of a map's data; map -1 is the current one. */
    static int mapData(int type, int cond, int map, int b, int value) {
        return line(type, cond, 3, (map + 1) << 12 | b << 4 | value);
    }

    /** Gives (delta > 0) or takes an item; an index past the items means gold in thousands. */
    static int item(int type, int cond, int index, int delta) {
        return line(type, cond, 6, index << 10 | (delta + 500));
    }

    static int cell(int type, int cond, int x, int y, int slot, int value) {
        return line(type, cond, 14, x << 15 | y << 10 | slot << 7 | value);
    }

    // ---- maps: square grid of 24 pixel tiles; cell slots 0 ground (bits 0-3), 1 place (4-9),
    // 2 object type (10-13), 3 object script (14-17)

    static int cellValue(int ground, int place, int object, int script) {
        return ground | place << 4 | object << 10 | script << 14;
    }

    final void map(String name, int[] ground, byte[] places, byte[] movers, String[][] texts, int[][] scripts, int[][] cells) throws IOException {
        TreeSet<Integer> used = new TreeSet<>();
        for (int f : ground) used.add(frames.get(f)[0] >> 24 & 0xFF);
        for (byte[] types : new byte[][]{places, movers})
            for (byte t : types)
                for (int[] seq : (int[][]) animTypes.get(t)[1])
                    for (int e : seq) imagesOf(e, used);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeUTF(name);
        writeShorts(out, imageList(used));
        writeStrings(out, texts[0]);
        writeInts(out, scripts[0]);
        out.write(new byte[]{0, 0, 4, 10, 14, 18, 24, 0, 24, 0, 24, 24});
        for (int mask : new int[]{15, 63, 15, 15, 0}) out.writeInt(mask);
        out.writeShort(ground.length);
        for (int f : ground) {
            out.writeShort(f);
            out.writeShort(0);
        }
        out.writeShort(places.length);
        out.write(places);
        out.writeShort(movers.length);
        out.write(movers);
        out.writeShort(scripts.length - 1);
        for (int i = 1; i < scripts.length; i++) {
            writeStrings(out, texts[i]);
            writeInts(out, scripts[i]);
        }
        out.writeByte(cells[0].length);
        out.writeByte(cells.length);
        for (int[] row : cells)
            for (int v : row) out.writeInt(v);
        maps.add(b.toByteArray());
    }

    /** A place on the world map: timing has its id, kind, text and panel stage. */
    final byte place(int id, int kind, int text, int stage) {
        int[] colours = {0, 0x3070E0, 0x30B040, 0xF08020, 0xB04020};
        return (byte) animType(id << 4 | kind << 10 | text << 16 | stage << 24, new int[]{box(20, 20, colours[kind])});
    }

    /** A mover's timing: frame delay, mode, speed, half width and half height. */
    static int mover(int delay, int mode, int speed, int halfWidth, int halfHeight) {
        return delay | mode << 4 | speed << 10 | halfWidth << 16 | halfHeight << 24;
    }

    final void world() throws IOException {
        byte pointer = (byte) animType(mover(2, 1, 0, 4, 4), new int[]{box(16, 4, 0xF070A0, 0, 14)}, new int[]{box(8, 8, 0xE02060)});
        byte object = (byte) animType(mover(1, 1, 0, 4, 4), new int[]{box(4, 4, 0x808080)});
        byte home = place(35, 4, 0, 0);
        byte[] places = new byte[35];
        for (int i = 0; i < places.length; i++) places[i] = home;
        // Place values 1-9; 35 is home, as loadLevel writes it at (1, 1).
        places[0] = place(5, 3, 0, 8);      // park, a reward
        places[1] = place(20, 1, 10, 1);    // pet shop
        places[2] = place(32, 2, 0, 2);     // junk shop, the sell list
        places[3] = place(8, 1, 11, 3);     // supermarket
        places[4] = place(14, 3, 0, 8);     // river, a reward
        places[5] = place(34, 3, 0, 8);     // hut, the reward with the special unlock
        places[6] = place(18, 3, 0, 8);     // hill, a reward
        places[7] = place(3, 1, 12, 4);     // training ground
        places[8] = place(12, 1, 13, 5);    // department store, shown by the supermarket's script
        places[9] = place(9, 3, 0, 8);      // sports ground: the jumping challenge
        places[10] = place(10, 3, 0, 8);    // concert hall: the free rhythm challenge
        places[11] = place(11, 3, 0, 8);    // playground: the catching challenge
        int[][] cells = new int[12][12];
        for (int y = 0; y < 12; y++)
            for (int x = 0; x < 12; x++) cells[y][x] = cellValue(y == 3 || x == 10 ? 2 : 1, 0, 0, 0);
        // The intro's keys from (2, 5): up to the hill, right to the pet shop, fire; then right
        // three times, down to home and fire.
        cells[6][2] |= cellValue(0, 1, 1, 7);
        cells[3][4] |= cellValue(0, 2, 1, 5);
        cells[3][6] |= cellValue(0, 3, 0, 0);
        cells[3][8] |= cellValue(0, 4, 1, 6);
        cells[3][10] |= cellValue(0, 5, 1, 8);
        cells[7][6] |= cellValue(0, 6, 1, 4);
        cells[3][2] |= cellValue(0, 7, 1, 9);
        cells[10][4] |= cellValue(0, 8, 0, 0);
        cells[10][10] |= cellValue(0, 35, 0, 0);
        cells[5][8] |= cellValue(0, 10, 1, 1);
        cells[5][6] |= cellValue(0, 11, 1, 10);
        cells[7][8] |= cellValue(0, 12, 1, 2);
        String won = "@挑战成功！", lost = "@挑战失败。", champion = "@你已经是冠军了！";
        String[][] texts = {
                {"^外面好热闹啊！"},
                {"@跳跃挑战，一次20金币。", won, lost, champion},
                {"@接球挑战，一次30金币。", won, lost, champion, "@先去音乐厅挑战吧。"}, null,
                {"@钥匙就藏在这间小屋里。"},
                {"@欢迎光临！想买点什么？"},
                {"@听说南边新开了一家百货商店。"},
                {"@公园里真舒服。"}, {}, {"@山坡上什么也没有。"},
                {"@节奏挑战，免费！", won, lost, "@你已经赢过了。"}};
        int[][] scripts = {
                {text(0, 0, 0), line(3, 0, 10, 5 << 1 | 1)},
                // Challenges: a stage is the rank plus one, so after the last stage is won (its
                // object's byte then reads 5) the object's byte goes to 6 and the challenge ends.
                {text(4, 6, 3), line(4, 6, 8, 0), text(4, 1, 0), line(4, 1, 4, 1), text(4, 3, 0), line(4, 3, 4, 1),
                        text(4, 4, 0), line(4, 4, 4, 1), text(4, 5, 0), line(4, 5, 4, 1), mapData(6, 5, -1, 1, 6),
                        text(6, 0, 1), line(6, 0, 9, 0), text(2, 0, 2), line(2, 0, 8, 0)},
                // Catching shares its rank with rhythm, whose two stages must come first: it opens
                // once rhythm is won (byte 0 of the map is then 2).
                {text(4, 6, 3), line(4, 6, 8, 0), text(4, 9, 4), line(4, 9, 8, 0), text(4, 10, 0), line(4, 10, 4, 3),
                        mapData(6, 5, -1, 2, 6), text(6, 0, 1), line(6, 0, 9, 0), text(2, 0, 2), line(2, 0, 8, 0)}, null,
                {text(4, 0, 0), line(4, 1, 13, 0), line(4, 2, 13, 1), line(4, 3, 13, 2)},
                {text(4, 0, 0)},
                {text(4, 1, 0), cell(4, 1, 6, 10, 1, 9), mapData(4, 1, -1, 6, 2), cell(1, 2, 6, 10, 1, 9)},
                // The rewards' objects: gold, or closing the panel empty-handed.
                {text(4, 0, 0), line(4, 0, 9, 0)}, {line(4, 0, 9, 0)}, {text(4, 0, 0), line(4, 0, 8, 0)},
                {text(4, 2, 3), line(4, 2, 8, 0), text(4, 1, 0), line(4, 1, 4, 2), mapData(6, 0, -1, 10, 2),
                        mapData(6, 0, -1, 0, 2), text(6, 0, 1), line(6, 0, 9, 0), text(2, 0, 2), line(2, 0, 8, 0)}};
        globalScript = new int[]{toMap(0, 0, 0, 2, 5), toMap(1, 0, 1, 3, 5)};
        map("世界", new int[]{frame(24, 24, 0x90D070), frame(24, 24, 0xD8C8A0)}, places, new byte[]{pointer, object}, texts, scripts, cells);
    }

    final void home() throws IOException {
        int[][] seqs = new int[59][];
        for (int i = 0; i < seqs.length; i++) {
            // Walking, resting, tired, tricks, catching: one colour a group, two frames each.
            int rgb = i < 8 ? 0xC08040 : i < 16 ? 0xA06030 : i < 20 ? 0x806060 : i < 51 ? 0xE0A040 : 0x9060C0;
            seqs[i] = new int[]{box(24, 20, rgb), box(24, 18, rgb + 0x101010, 0, 1)};
        }
        seqs[39] = boxes(4, 30, 30, 0xF0F080);
        seqs[52] = new int[]{box(6, 6, 0xE03030, -8, -14), box(6, 6, 0xF06060, -8, -15)};
        seqs[53] = new int[]{box(6, 6, 0x3030E0, 8, -14), box(6, 6, 0x6060F0, 8, -15)};
        byte dog = (byte) animType(mover(2, 0, 2, 12, 10), seqs);
        byte object = (byte) animType(mover(1, 1, 0, 4, 4), new int[]{box(4, 4, 0x808080)});
        byte[] movers = {dog, object, 0, 0, 0, 0};
        // Toys that the dog chases: modes 2 and 3 bounce, 4 and 5 lie still.
        for (int mode = 2; mode <= 5; mode++)
            movers[mode] = (byte) animType(mover(1, mode, 0, 4, 4), new int[]{box(8, 8, 0xE04040 + mode * 0x2020), box(8, 8, 0xF06060)});
        int[][] cells = new int[10][8];
        for (int y = 0; y < 10; y++)
            for (int x = 0; x < 8; x++) cells[y][x] = cellValue(x == 0 || y == 0 ? 2 : 1, 0, 0, 0);
        cells[1][1] |= cellValue(0, 0, 2, 1);
        String[][] texts = {
                {"^汪汪！这是我们的家。", "狗狗在屋里跑来跑去。", "邻居送来一袋狗粮，收下吗？\n收下\n不要", "^谢谢邻居！",
                        "邻居走了。", "今天做什么？\n确定\n取消\n随便看看\n洗个澡\n找宝藏", "狗狗洗得干干净净。", "^挖到宝藏了！"},
                {"@这是狗狗的小窝。"}};
        int[][] scripts = {
                {text(0, 0, 0), mapData(0, 0, -1, 0, 2), line(0, 0, 2, 60), text(1, 3, 1),
                        line(8, 0, 11, 2 << 14 | 1), line(8, 0, 12, 5 << 14), mapData(8, 0, -1, 0, 3), text(9, 1, 3), item(9, 1, 3, 1),
                        cell(9, 1, 6, 2, 0, 2), text(10, 1, 4), text(11, 1, 6), item(11, 1, 4, -1),
                        text(11, 2, 7), item(11, 2, 100, 1)},
                {text(0, 0, 0)}};
        map("家", new int[]{frame(24, 24, 0xE8C890), frame(24, 24, 0xC89060)}, new byte[0], movers, texts, scripts, cells);
    }

    /** Text blocks of the items, places, descriptions, intro and help. */
    final void tables() throws IOException {
        Object[][] items = new Object[70][];
        for (int i = 0; i < items.length; i++) items[i] = r("杂物" + i, i % 40 + 1, 0, 0, "没什么用的东西。", 0, 0);
        Object[][] named = {
                r(0, "红宝石", 0, 50, "找到钥匙时有它，开放一个挑战。", 0, 0), r(1, "蓝宝石", 0, 50, "找到钥匙时有它，开放一个挑战。", 0, 0),
                r(2, "绿宝石", 0, 50, "找到钥匙时有它，开放一个挑战。", 0, 0), r(3, "狗粮", 0, 10, "吃了增加精神。", 7, 20),
                r(4, "牛奶", 0, 5, "喝了增加精神。", 7, 10), r(5, "哑铃", 0, 30, "练习力气。", 4, 20),
                r(6, "优惠券", 0, 40, "挑战便宜10金币。", 0, 0), r(7, "跳绳", 0, 15, "练习力气。", 4, 10),
                r(8, "闹钟", 0, 40, "每天多10点时间。", 5, 0), r(9, "帮助书", 0, 5, "讲怎么照顾狗狗。", 9, 1),
                r(10, "项圈", 0, 20, "狗狗的第一个项圈。", 0, 0), r(11, "能量饮料", 0, 50, "体力上限变成80。", 10, 20),
                r(12, "交换券", 0, 10, "换一袋狗粮。", 12, 3), r(13, "跑鞋", 0, 100, "出门不再消耗体力。", 13, 0),
                r(14, "奖状", 0, 60, "名气加5。", 15, 0), r(15, "金奖杯", 50, 500, "名气提升到300。", 16, 0),
                r(16, "故事书", 0, 5, "讲狗狗的故事。", 9, 2), r(20, "小球", 0, 10, "和狗狗玩球。", 2, 2),
                r(21, "飞盘玩具", 0, 20, "和狗狗玩飞盘。", 2, 3), r(22, "骨头玩具", 0, 20, "狗狗去叼骨头。", 2, 4),
                r(23, "绳子", 0, 15, "狗狗去叼绳子。", 2, 5), r(24, "骨头", 0, 20, "狗狗最爱吃的。", 7, 15),
                r(28, "训练手册", 0, 30, "可以教狗狗动作了。", 0, 0), r(31, "皮球", 0, 30, "和狗狗玩球。", 2, 2),
                r(33, "营养餐", 0, 25, "精神好时名气加3。", 7, 3), r(36, "音乐盒", 0, 80, "可以放音乐了。", 0, 0),
                r(37, "摇滚乐", 0, 10, "放一首摇滚乐。", 8, 2), r(38, "安静", 0, 5, "关掉音乐。", 8, 10),
                r(40, "摇篮曲", 0, 10, "狗狗听了就睡觉。", 8, 3), r(47, "星星徽章", 0, 100, "小屋的钥匙要它。", 0, 0),
                r(48, "月亮徽章", 0, 100, "小屋的钥匙要它。", 0, 0), r(52, "存钱罐", 0, 150, "每天多50金币。", 0, 0),
                r(53, "狗窝", 0, 0, "狗狗的小窝。", 0, 0), r(62, "飞盘", 0, 40, "狗狗接飞盘。", 3, 2)};
        for (Object[] n : named) items[(Integer) n[0]] = r(n[1], (Integer) n[0] % 40 + 1, n[2], n[3], n[4], n[5], n[6]);
        for (int i = 0; i < items.length; i++) itemNames[i] = (String) items[i][0];
        textBlock(13, "SIIISII", items);
        // The shops' card lists, by the text index in a shop's timing.
        int[][] shops = {{24, 31, 3, 4}, {5, 7, 8, 11, 12, 9}, {28, 62, 20, 36, 37, 40, 38}, {13, 14, 15, 52, 47, 48, 33, 16, 21, 22, 0, 1, 2, 6}};
        for (int s = 0; s < shops.length; s++) strings[10 + s] = itemLines(shops[s]);

        Object[][] places = new Object[37][];
        for (int i = 0; i < places.length; i++) places[i] = r("地点" + i, 0, 0);
        places[3] = r("训练场", 0, 5);
        places[5] = r("公园", 0, 3);
        places[8] = r("超市", 0, 3);
        places[9] = r("运动场", 0, 5);
        places[10] = r("音乐厅", 0, 37);
        places[11] = r("游乐场", 0, 20);
        places[12] = r("百货商店", 0, 14);
        places[14] = r("河边", 0, 4);
        places[18] = r("山坡", 0, 24);
        places[20] = r("宠物店", 0, 24);
        places[32] = r("旧货店", 0, 10);
        places[34] = r("神秘小屋", 10, 33);
        places[35] = r("家", 0, 3);
        textBlock(14, "SII", places);

        String[] tips = {"坐下：最简单的动作。", "握手：名气2才能学。", "打滚：名气3才能学。", "跳舞：名气4才能学。",
                "看看找到的钥匙。", "删除记录，从头开始。", "保存进度，回到标题。", "去最近去过的地方。", "去常去的商店。",
                "用物品照顾狗狗。", "教狗狗做动作。", "出门、保存和其他。", "出门去逛逛。", "看看狗狗的名片。",
                "去过的地方。", "让狗狗表演。", "领取连续动作的奖励。", "保存并回到标题。", "删除记录重来。"};
        Object[][] descriptions = new Object[tips.length][];
        for (int i = 0; i < tips.length; i++) descriptions[i] = r(tips[i]);
        textBlock(12, "S", descriptions);

        textBlock(15, "S", r("欢迎来到狗狗的世界！"), r("这是你的小狗。"), r("它叫仙狗。"), r("它需要你的照顾。"),
                r("先去宠物店买点东西吧。"), r("方向键选择地点，确定键前往。"), r("买好了就回家。"), r("回家要往右下走。"),
                r("新游戏\n你得到了一只小狗。\n先带它去宠物店，买下骨头和皮球，再回家。\n按确定键继续。"));
        textBlock(17, "S", r(""), r("照顾狗狗\n每天喂它吃东西，陪它玩。\n教它动作会让它更聪明。"),
                r("狗狗的故事\n从前有一只小狗，它最喜欢追球。"));
    }

    /** The home menu tree (strings[8]): "M,count", then blocks of "menu,items,parent,parentItem,style". */
    final void menus() {
        StringBuilder m = new StringBuilder("M,10");
        m.append("\n0,3,-1,0,1\n物品,0,0,10,0\n动作,0,0,11,0\n其他,0,0,12,0");
        int[] usable = {3, 4, 5, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 20, 21, 22, 23, 24, 31, 33, 37, 38, 40, 62};
        m.append("\n1,").append(usable.length).append(",0,0,2\n").append(itemLines(usable));
        m.append("\n2,8,0,2,1\n出门,2,0,13,0\n钥匙,0,0,5,0\n名片,3,0,14,0\n去过,0,0,15,0\n表演,11,0,16,0\n奖励,12,0,17,0\n保存,1,0,18,0\n重来,4,0,19,0");
        m.append("\n3,3,2,1,3\n金钥匙,5,0,5,1\n银钥匙,5,1,5,2\n铜钥匙,5,2,5,3");
        m.append("\n4,3,2,3,3\n出门,2,0,13,0\n最近的地方,0,0,8,0\n常去的商店,0,0,9,0");
        // Three moves: every trick of a menu leads to the next one.
        tricks(m, 7, 0, 1);
        strings[8] = m.toString();
    }

    /** A style-0 list of tricks for move slot (menu - 7) under parent's item, then its own children. */
    static void tricks(StringBuilder m, int menu, int parent, int item) {
        m.append('\n').append(menu).append(",4,").append(parent).append(',').append(item).append(",0");
        String[] tricks = {"坐下,9,%d,1,4", "握手,9,%d,2,5", "打滚,9,%d,3,6", "跳舞,9,%d,4,7"};
        for (String t : tricks) m.append('\n').append(String.format(t, menu - 7));
        if (menu < 9) for (int i = 0; i < tricks.length; i++) tricks(m, menu + 1, menu, i);
    }

    /** Menu entries "label,8,0,0,id" that use or buy the items. */
    final String itemLines(int[] ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(b.length() > 0 ? "\n" : "").append(itemNames[id]).append(",8,0,0,").append(id);
        return b.toString();
    }
}
