/*
 * Lays out a vertical text menu with an optional title, every line centred on one column, and
 * keeps a wrapping selection index. The constructor measures each string once, fixing width,
 * height and rowHeight for draw and getItemBounds; the shared drawn flag tells a caller when a
 * redraw is due.
 */
import javax.microedition.lcdui.Graphics;

public class Menu {

    private BitmapFont font;
    private int padding;
    private String title;
    private int itemCount;
    private String[] items;
    private int[] itemWidths;
    public int selected = 0;
    /**
     * Static, so one flag is shared by all menus: any draw sets it and any moveSelection clears
     * it.
     */
    public static boolean drawn = false;
    public int width;
    public int height;
    public int rowHeight;

    public Menu(String t, String[] itemArray, BitmapFont f, int p) {
        title = t;
        items = itemArray;
        font = f;
        padding = p;
        itemCount = itemArray.length;
        itemWidths = new int[itemCount];
        width = 0;
        int i = itemCount;
        int w;
        while (--i >= 0) {
            w = f.measureWidth(itemArray[i]);
            if (w > width) {
                width = w;
            }
            itemWidths[i] = w;
        }
        if (t != null) {
            w = f.measureWidth(t);
            if (w > width) {
                width = w;
            }
        }
        width += p << 1;
        rowHeight = (p << 1) + f.charHeight;
        // E.g. p 2 and charHeight 8 give rowHeight 12, and three items with a title give 36 + 12 +
        // 2 = 50.
        height = itemCount * rowHeight;
        if (t != null) {
            height += rowHeight + p;
        }
    }

    public int[] getItemBounds(int index) {
        int[] bounds = new int[4];
        // The row top lies padding above the text that draw places there, because rowHeight counts
        // padding on both sides.
        bounds[0] = width - itemWidths[index] >> 1;
        bounds[1] = rowHeight * index;
        if (title != null) {
            bounds[1] += rowHeight + padding;
        }
        bounds[2] = itemWidths[index];
        bounds[3] = rowHeight;
        return bounds;
    }

    public void draw(Graphics g, int x, int y) {
        y += padding;
        int cx = x + (width >> 1);
        int i;
        if (title != null) {
            font.drawString(g, title, cx, y, Graphics.TOP | Graphics.HCENTER);
            y += rowHeight + padding;
        }
        i = 0;
        while (i < itemCount) {
            font.drawString(g, items[i], cx, y, Graphics.TOP | Graphics.HCENTER);
            i++;
            y += rowHeight;
        }
        drawn = true;
    }

    /**
     * 0 moves up and 1 down, each wrapping at the ends; any other value only clears drawn.
     */
    public void moveSelection(int dir) {
        switch (dir) {
            case 0:
                selected--;
                if (selected < 0) {
                    selected = itemCount - 1;
                }
                break;
            case 1:
                selected++;
                if (selected >= itemCount) {
                    selected = 0;
                }
                break;
        }
        drawn = false;
    }
}
