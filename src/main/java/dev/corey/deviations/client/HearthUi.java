package dev.corey.deviations.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Small drawing helpers shared by the hearth screens. Every shape is composed
 * from filled rectangles. */
public final class HearthUi {
    public static final int INK = 0xFF493A2D;
    public static final int FADED_INK = 0xFF70634E;
    public static final int PAPER = 0xFFF5EACF;
    public static final int CREAM = 0xFFFFF1D6;
    public static final int MUTED = 0xFFDCE2C7;

    public static final int WOOD = 0xFFD1AC78;

    public static final int EDGE = 0xFFAB8054;

    public static final int MOSS = 0xFF7D9665;
    public static final int CYAN = 0xFF8EBEB0;

    private HearthUi() {}

    /** A rounded wooden frame with a shadow, a cream inner edge, studs down
     * both sides and marks along the bottom. */
    public static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        // Layers go from the shadow inward; each later layer is inset so the earlier ones show as
        // rims.
        soft(g, x + 2, y + 3, w, h, 0x700F1710);
        soft(g, x, y, w, h, 0xFF59452F);
        soft(g, x + 1, y + 1, w - 2, h - 2, EDGE);
        soft(g, x + 3, y + 3, w - 6, h - 6, WOOD);
        g.fill(x + 5, y + 5, x + w - 5, y + h - 5, 0xFFE9D5AE);
        g.fill(x + 4, y + 4, x + w - 4, y + 5, CREAM);
        g.fill(x + 5, y + h - 5, x + w - 5, y + h - 4, 0xFFBD945E);
        // Studs start at 17 and repeat every 25 pixels; for h = 188 that gives 17, 42, ..., 167,
        // which makes seven per side.
        for (int dy = 17; dy < h - 12; dy += 25) {
            g.fill(x + 2, y + dy, x + 4, y + dy + 3, 0xFFF6DDB0);
            g.fill(x + w - 4, y + dy, x + w - 2, y + dy + 3, 0xFFF6DDB0);
        }
        // Marks start at 15 and repeat every 29 pixels; for w = 148 that gives 15, 44, 73, 102 and
        // 131.
        for (int dx = 15; dx < w - 15; dx += 29) {
            g.fill(x + dx, y + h - 3, x + dx + 4, y + h - 2, 0xFFAC8253);
        }
    }

    /** The coloured band behind a screen title, with a post at either side. */
    public static void header(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        soft(g, x + 6, y + 6, w - 12, h - 6, 0xFF4E654C);
        g.fill(x + 9, y + 7, x + w - 9, y + 8, 0xFF8FA17A);
        g.fill(x + 8, y + h - 2, x + w - 8, y + h - 1, 0xFF344C3D);
        g.fill(x + 4, y + 11, x + 6, y + h - 6, 0xFF38513E);
        g.fill(x + w - 6, y + 11, x + w - 4, y + h - 6, 0xFF38513E);
    }

    /** An inset paper panel with a drop shadow and a folded top-right corner. */
    public static void paper(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        soft(g, x + 1, y + 2, w, h, 0x503D2F21);
        soft(g, x, y, w, h, 0xFFC7AD83);
        soft(g, x + 1, y + 1, w - 2, h - 2, PAPER);
        g.fill(x + 3, y + 1, x + w - 3, y + 2, CREAM);
        g.fill(x + 3, y + h - 2, x + w - 3, y + h - 1, 0xFFE2D2AE);
        g.fill(x + w - 5, y + 2, x + w - 2, y + 3, 0xFFDFCAA1);
        g.fill(x + w - 3, y + 3, x + w - 2, y + 5, 0xFFDFCAA1);
    }

    /** Fills a rectangle with its corners rounded off by three overlapping bands. */
    public static void soft(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // Bands are inset 2, 1 and 0 pixels, which cuts a two-step corner. Sizes under 4 leave no
        // rounded shape. With a translucent colour, the overlapping middle is painted more than
        // once and comes out darker than the corners.
        g.fill(x + 2, y, x + w - 2, y + h, color);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, color);
        g.fill(x, y + 2, x + w, y + h - 2, color);
    }

    /** A small leaf sprig. */
    public static void sprig(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x + 2, y + 6, x + 10, y + 7, color);
        g.fill(x + 8, y + 2, x + 9, y + 7, color);
        g.fill(x + 2, y + 3, x + 5, y + 5, color);
        g.fill(x + 3, y + 4, x + 6, y + 6, color);
        g.fill(x + 9, y, x + 12, y + 2, color);
        g.fill(x + 7, y + 1, x + 10, y + 3, color);
    }

    /** An 18-pixel item slot with a rounded edge, a shaded top and a cream bottom lip. */
    public static void slot(GuiGraphicsExtractor g, int x, int y) {
        soft(g, x, y, 18, 18, 0xFFB79B72);
        g.fill(x + 1, y + 1, x + 17, y + 17, 0xFFE3D4B5); // field
        g.fill(x + 2, y + 2, x + 16, y + 3, 0xFFD0BA95);  // top shadow
        g.fill(x + 2, y + 16, x + 16, y + 17, CREAM);     // bottom catch
    }

    /**
     * Each entry is {x, y, width, height} in units. The print is 7 units wide and 8 tall, so a
     * size of 2 draws 14 by 16 pixels.
     */
    private static final int[][] PAW = {
            {1, 0, 2, 2}, {4, 0, 2, 2}, {0, 3, 2, 2}, {5, 3, 2, 2},
            {3, 4, 1, 1}, {2, 5, 3, 1}, {1, 6, 5, 2}};

    /** A paw print: four toe beans above a pad, each unit {@code size} pixels. */
    public static void paw(GuiGraphicsExtractor g, int x, int y, int size, int color) {
        for (int[] pad : PAW) {
            g.fill(x + pad[0] * size, y + pad[1] * size,
                    x + (pad[0] + pad[2]) * size, y + (pad[1] + pad[3]) * size, color);
        }
    }

    /** A small check mark. */
    public static void check(GuiGraphicsExtractor g, int x, int y, int color) {
        g.fill(x, y + 3, x + 2, y + 5, color);
        g.fill(x + 2, y + 5, x + 4, y + 7, color);
        g.fill(x + 4, y + 3, x + 6, y + 5, color);
        g.fill(x + 6, y + 1, x + 8, y + 3, color);
    }

    /** A small padlock with a paper-coloured keyhole. */
    public static void lock(GuiGraphicsExtractor g, int x, int y, int color) {
        // The padlock is 8 pixels square; the body fills rows 3 to 7, under a shackle of two posts
        // and a top bar.
        g.fill(x + 2, y, x + 6, y + 1, color);
        g.fill(x + 1, y + 1, x + 2, y + 4, color);
        g.fill(x + 6, y + 1, x + 7, y + 4, color);
        g.fill(x, y + 3, x + 8, y + 8, color);
        g.fill(x + 3, y + 5, x + 5, y + 7, PAPER);
    }
}
