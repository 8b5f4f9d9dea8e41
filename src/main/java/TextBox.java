/*
 * Wraps text into lines for a fixed-width box, splits them into pages by pixel height and draws
 * one page at a time. Lines starting with a backslash are commands: c, l and r set alignment, p
 * forces a page break, and i, t, j and d draw tiles from the images array or from
 * Baseboard.objectsImage. layoutPages runs from the constructor against the given height and fills
 * pageStarts, which draw and the scroll methods depend on; page selects what draw shows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextBox {

    public BitmapFont font;
    public int width;
    public int height;
    public int totalHeight;
    public boolean drawn;
    public String[] lines;
    public Image[] images;
    public int alignment;
    public int page;
    /**
     * Line index where each page after the first begins, followed by lineCount as an end marker;
     * 25 slots hold 24 breaks plus that marker.
     */
    public int[] pageStarts;
    public int pageCount;

    public TextBox(String text, Image[] imgArray, int boxWidth, int boxHeight, BitmapFont f) {
        images = imgArray;
        width = boxWidth;
        height = boxHeight;
        font = f;
        lines = font.wrapText(text, boxWidth);
        layoutPages();
    }

    /**
     * Shrinks the box to totalHeight without laying pages out again, so breaks found for the old
     * height stay.
     */
    public int fitHeight() {
        height = totalHeight;
        return height;
    }

    public void draw(Graphics g, int x, int top) {
        drawn = true;
        int y = top;
        int l = 0;
        int pageIdx = 0;
        // Lines of earlier pages are walked for their commands; drawing stops at the next page's first line
        while (true) {
            // The end marker equal to lineCount makes this return after the last line.
            if (l == pageStarts[pageIdx]) {
                pageIdx++;
                if (pageIdx > page) {
                    return;
                }
            }
            String line = lines[l];
            char cmd = 0;
            // The second character names the command; image commands read a three-digit index from
            // characters 2 to 4.
            if (line.length() > 0 && line.charAt(0) == '\\') {
                cmd = line.charAt(1);
            }
            if (cmd == 'l') {
                alignment = 0;
            } else if (cmd == 'i') {
                if (pageIdx == page) {
                    int imgIdx = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 16 >> 1);
                    // Below 64 the index picks from images; from 64 up it picks 16-pixel frame
                    // index - 64 of objectsImage, shifted up and clipped to one tile, after which
                    // the box clip is restored.
                    if (imgIdx < 64) {
                        g.drawImage(images[imgIdx], imgX, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        imgIdx -= 64;
                        g.setClip(imgX, y, 16, 16);
                        g.drawImage(Baseboard.objectsImage, imgX, y - (imgIdx << 4), Graphics.TOP | Graphics.LEFT);
                        g.setClip(x, top, width, height);
                    }
                    y += 17;
                }
            } else if (cmd == 't') {
                if (pageIdx == page) {
                    int imgIdx = Integer.parseInt(line.substring(2, 5));
                    // Three tiles 24 pixels apart span 0 to 64 (48 plus 16), hence centring on 64.
                    int imgX = x + (width - 64 >> 1);
                    int col;
                    if (imgIdx < 64) {
                        col = 3;
                        while (--col >= 0) {
                            g.drawImage(images[imgIdx + col], imgX + col * 24, y, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        imgIdx -= 64;
                        col = 3;
                        while (--col >= 0) {
                            g.setClip(imgX + col * 24, y, 16, 16);
                            g.drawImage(Baseboard.objectsImage, imgX + col * 24, y - ((imgIdx + col) << 4), Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(x, top, width, height);
                    }
                    y += 17;
                }
            } else if (cmd == 'j') {
                if (pageIdx == page) {
                    int imgIdx = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 32 >> 1);
                    y += 2;
                    g.setColor(0);
                    // A 2 by 2 block of 16-pixel tiles, tile col at column col & 1 and row col >>
                    // 1, inside a 35-pixel frame 2 pixels outside it; the line takes 2 + 33 + 3 =
                    // 38 pixels.
                    g.drawRect(imgX - 2, y - 2, 35, 35);
                    int col;
                    if (imgIdx < 64) {
                        col = 4;
                        while (--col >= 0) {
                            g.drawImage(images[imgIdx + col], imgX + (col & 1) * 16, y + (col >> 1) * 16, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        imgIdx -= 64;
                        col = 4;
                        while (--col >= 0) {
                            g.setClip(imgX + (col & 1) * 16, y + (col >> 1) * 16, 16, 16);
                            g.drawImage(Baseboard.objectsImage, imgX + (col & 1) * 16, y + (col >> 1) * 16 - ((imgIdx + col) << 4), Graphics.TOP | Graphics.LEFT);
                        }
                        g.setClip(x, top, width, height);
                    }
                    y += 33;
                    y += 3;
                }
            } else if (cmd == 'd') {
                if (pageIdx == page) {
                    int imgIdx = Integer.parseInt(line.substring(2, 5));
                    int imgX = x + (width - 16 >> 1);
                    if (imgIdx < 64) {
                        g.drawImage(images[imgIdx], imgX, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        imgIdx -= 64;
                        g.setClip(imgX, y, 16, 16);
                        g.drawImage(Baseboard.objectsImage, imgX, y - (imgIdx << 4), Graphics.TOP | Graphics.LEFT);
                        g.setClip(x, top, width, height);
                    }
                    y += 16;
                }
            } else if (cmd == 'c') {
                alignment = 1;
            } else if (cmd == 'r') {
                alignment = 2;
            } else if (cmd == 0 && pageIdx == page) {
                // Alignment set by any earlier command line carries over, since it is a field.
                switch (alignment) {
                    case 1:
                        font.drawString(g, line, x + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
                        break;
                    case 2:
                        font.drawString(g, line, x + width, y, Graphics.TOP | Graphics.RIGHT);
                        break;
                    default:
                        font.drawString(g, line, x, y, Graphics.TOP | Graphics.LEFT);
                        break;
                }
                y += font.charHeight + 1;
            }
            l++;
        }
    }

    /**
     * Adds each line's height to the current page and opens a new page at the line that overflows,
     * which then counts as the new page's height. E.g. height 40 and charHeight 7 give 8-pixel
     * lines: five fit (40), and the sixth, reaching 48, opens page two at 8.
     */
    public void layoutPages() {
        int lineHeight = 0;
        int pageHeight = 0;
        int pages = 0;
        pageStarts = new int[25];
        totalHeight = 0;
        int lineCount = lines.length;
        boolean nextPage = false;
        for (int i = 0; i < lineCount; i++) {
            String line = lines[i];
            char cmd = 0;
            if (line.length() > 0 && line.charAt(0) == '\\') {
                cmd = line.charAt(1);
            }
            lineHeight = 0;
            // A p command breaks only when the page already has height, so it never leaves an
            // empty page, and it adds no height itself.
            if (cmd == 'p') {
                if (pageHeight > 0) {
                    nextPage = true;
                }
            } else if (cmd == 'j') {
                lineHeight = 37;
                // Every line but the last reserves one pixel of spacing.
                if (i < lineCount - 1) {
                    lineHeight++;
                }
                if (lineHeight + pageHeight > height) {
                    nextPage = true;
                }
                pageHeight += lineHeight;
            } else if (cmd == 'i' || cmd == 't' || cmd == 'd') {
                lineHeight = 16;
                if (i < lineCount - 1) {
                    lineHeight++;
                }
                if (lineHeight + pageHeight > height) {
                    nextPage = true;
                }
                pageHeight += lineHeight;
            } else if (cmd == 0) {
                lineHeight = font.charHeight + 1;
                if (lineHeight + pageHeight > height) {
                    nextPage = true;
                }
                pageHeight += lineHeight;
            }
            // Keeps the largest running pageHeight seen at a break, counting the line that caused
            // it, or at the last line.
            if ((nextPage || i == lineCount - 1) && pageHeight > totalHeight) {
                totalHeight = pageHeight;
            }
            if (nextPage) {
                pageStarts[pages++] = i;
                pageHeight = lineHeight;
                nextPage = false;
            }
        }
        // pageCount is the number of breaks, so pages run from 0 to pageCount.
        pageCount = pages;
        pageStarts[pages++] = lineCount;
    }

    /**
     * 2 moves forward and 1 back within 0 to pageCount; other values only clear drawn.
     */
    public void scroll(int dir) {
        if (dir == 2) {
            if (page < pageCount) {
                page++;
            }
        } else if (dir == 1 && page > 0) {
            page--;
        }
        drawn = false;
    }

    /**
     * Bit 1 means an earlier page exists, bit 2 a later one.
     */
    public int getScrollFlags() {
        int flags = 0;
        if (page > 0) {
            flags |= 1;
        }
        if (page < pageCount) {
            flags |= 2;
        }
        return flags;
    }
}
