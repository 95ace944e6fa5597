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

        int[][] tables = {null, null, null, imageAt, null, null};
        int head = 4;
        for (int[] tb : new int[][]{null, blockAt, null, imageAt, setAt, mapAt}) head += 2 + (tb == null ? 0 : 4 * tb.length);
        int base = head + core.size();
        tables[1] = shift(blockAt, base);
        tables[4] = shift(setAt, base);
        tables[5] = shift(mapAt, base);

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

    static int[] shift(int[] a, int base) {
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i] + base;
        return r;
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
        frameSets[3] = boxes(8, 96, 96, 0xD0A060);
        frameSets[2] = boxes(13, 5, 7, 0x303030);
        frameSets[30] = boxes(13, 5, 7, 0x203080);
        frameSets[37] = boxes(13, 5, 7, 0x802020);
    }

    final void texts() {
        strings[0] = "开始游戏\n游戏帮助\n退出游戏\n结束游戏\n更多游戏\n制作人员";
        strings[1] = "挑战模式\n继续挑战\n游戏帮助\n退出游戏\n更多游戏\n制作人员";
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
}
