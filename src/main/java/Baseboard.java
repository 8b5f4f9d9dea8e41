import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All of the map, its actors, the item stack, the camera and the unlocked count live in static
 * fields, so every caller, tests included, shares one board.
 */
public final class Baseboard {

    // tiles of the map besides the ones Sprite names
    public static final int FLOOR = 0;
    public static final int WALL = 1;
    public static final int GATE = 2;
    public static final int OPEN_GATE = 3;

    private static final byte[][] directionOffsets = {
        {0, -1}, {1, 0}, {0, 1}, {-1, 0}
    };

    // SoundManager key ids of each direction: digit, then arrow
    private static final int[][] directionKeys = {
        {2, 10}, {6, 13}, {8, 11}, {4, 12}
    };

    public static Image objectsImage;
    private static Image tilesImage;

    public static Sprite player;
    public static Sprite ghost;
    public static boolean ghostActive;
    public static Sprite appearingActor;
    public static boolean keyHeld;
    public static Sprite[] itemActors = new Sprite[16];
    public static int itemCount;

    private static Sprite[] actors = new Sprite[48];
    private static int actorCount;
    private static int width;
    private static int height;
    private static byte[] tiles;
    /**
     * Holds at most 16 taken items; pushItem does not check for more.
     */
    private static int[] stack = new int[16];
    private static int stackSize;
    private static Random random = new Random();

    public static int level;
    public static int unlocked = 1;
    private static int viewX;
    private static int viewY;
    private static boolean cameraFixed;
    private static int cameraX;
    private static int cameraY;
    private static int shakeTicks;
    private static int shakePixels;

    // the sprite and tile sheets: one column of 16x16 frames, frame n at y = 16n; record 0 holds the highest level unlocked
    public static void init() {
        try {
            objectsImage = Image.createImage("/objects.png");
            tilesImage = Image.createImage("/tiles.png");
        } catch (Exception e) {
        }
        byte[] saved = SoundManager.readRecord(0);
        if (saved != null) {
            // The record is one byte, written by completeLevel.
            unlocked = saved[0];
        }
    }

    // level resource /l<n>: width, height, the tiles row by row, the actor count, then for each actor
    // x, y, direction, type, heldItem, phase, frameIndex, timer; all bytes
    public static void setLevel(int n) {
        try {
            DataInputStream is = new DataInputStream(Baseboard.class.getResourceAsStream("/l".concat(String.valueOf(n))));
            width = is.readByte();
            height = is.readByte();
            // The per-level state below is reset before any actor is read. level is set only after
            // the whole file has been read.
            tiles = new byte[width * height];
            is.readFully(tiles);
            actorCount = is.readByte();
            itemCount = 0;
            stackSize = 0;
            ghostActive = false;
            appearingActor = null;
            cameraFixed = false;
            shakeTicks = 0;
            // actors holds at most 48 and itemActors 16. Slots past actorCount may keep sprites of
            // an earlier level, but every loop stops at actorCount.
            for (int i = 0; i < actorCount; i++) {
                Sprite s = actors[i] = new Sprite(i);
                s.spawnWithType(is.readByte(), is.readByte(), is.readByte(), is.readByte());
                s.heldItem = is.readByte();
                s.phase = is.readByte();
                s.frameIndex = is.readByte();
                s.timer = is.readByte();
                if (s.type <= 8) {
                    itemActors[itemCount++] = s;
                } else if (s.type == 11 && s.heldItem > unlocked) {
                    // A door whose heldItem is above the unlocked count gets 0. Walking UU in the
                    // hub with unlocked 1 then leaves Kitty in level 0.
                    s.heldItem = 0;
                } else if (s.type == 15) {
                    player = s;
                } else if (s.type == 16) {
                    ghost = s;
                    ghostActive = true;
                }
            }
            is.close();
            level = n;
        } catch (Exception e) {
        }
    }

    public static void completeLevel() {
        // Only finishing the newest open level unlocks one more; replaying an older one saves
        // nothing.
        if (level == unlocked) {
            unlocked++;
            SoundManager.writeRecord(0, new byte[] {(byte) unlocked});
        }
        playSound(6, 1);
        setLevel(0);
    }

    public static int getTile(int x, int y) {
        // Coordinates off the map read as WALL, so moves and drawing past the edge need no checks
        // of their own.
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return WALL;
        }
        return tiles[y * width + x];
    }

    /**
     * There is no bounds check here; callers pass tiles on the map.
     */
    public static void setTile(int x, int y, int t) {
        tiles[y * width + x] = (byte) t;
    }

    public static void replaceTile(int x, int y, int from, int to) {
        if (getTile(x, y) == from) {
            setTile(x, y, to);
        }
    }

    /**
     * Only the eight neighbours change; the centre tile is left to the caller.
     */
    public static void replaceArea(int x, int y, int from, int to) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                if (dx != 0 || dy != 0) {
                    replaceTile(x + dx, y + dy, from, to);
                }
            }
        }
    }

    private static void replaceAll(int from, int to) {
        int i = tiles.length;
        while (--i >= 0) {
            if (tiles[i] == from) {
                tiles[i] = (byte) to;
            }
        }
    }

    // the first actor on (x, y) whose type lies in lo..hi
    private static Sprite find(int x, int y, int lo, int hi) {
        for (int i = 0; i < actorCount; i++) {
            Sprite a = actors[i];
            if (a != null && a.type >= lo && a.type <= hi && a.tileX == x && a.tileY == y) {
                return a;
            }
        }
        return null;
    }

    // the decoration, teleporter, door or switch on (x, y)
    public static Sprite actorAt(int x, int y) {
        return find(x, y, 9, 12);
    }

    public static Sprite findActor(int type, int tag) {
        for (int i = 0; i < actorCount; i++) {
            Sprite a = actors[i];
            if (a != null && a.type == type && a.heldItem == tag) {
                return a;
            }
        }
        return null;
    }

    /**
     * The slot is nulled rather than compacted, so actorCount and every other sprite's index stay
     * valid; loops skip nulls.
     */
    public static void removeSprite(int index) {
        if (actors[index] == ghost) {
            ghostActive = false;
        }
        actors[index] = null;
    }

    public static int nextRandom() {
        // The shift clears the sign bit, so the result is never negative and % width gives a real
        // column.
        return random.nextInt() >>> 1;
    }

    // a sprite of that type on (x, y) may step in dir: no wall or closed gate, no hole for the ghost and
    // enemies, no decoration, no door but for Kitty, no block there, and no one else but that Kitty and
    // the ghost or an enemy may walk into each other (she catches the ghost, enemies kill her)
    public static boolean canEnter(int x, int y, int type, int dir, boolean inverted) {
        x += directionOffsets[dir][0];
        y += directionOffsets[dir][1];
        int t = getTile(x, y);
        // Tile 17 stops only types 16 and up.
        if (t == WALL || t == GATE || (t == 17 && type >= 16)) {
            return false;
        }
        for (int i = 0; i < actorCount; i++) {
            Sprite a = actors[i];
            if (a == null) {
                continue;
            }
            // Sprites of type 13 and up are tested with occupies, with the mover's direction and
            // inverted flag passed along. A block on either side, or two sprites both above 15,
            // block the move, so Kitty and the ghost or an enemy can share a tile.
            if (a.type >= 13) {
                if (a.occupies(x, y, inverted, dir) && (a.type < 15 || type < 15 || (a.type > 15 && type > 15))) {
                    return false;
                }
            } else if (a.tileX == x && a.tileY == y && (a.type == 9 || (a.type == 11 && type != 15))) {
                return false;
            }
        }
        return true;
    }

    // Kitty walking into a block pushes it on when the tile beyond is free
    public static boolean tryMove(Sprite s, int dir) {
        int x = s.tileX + directionOffsets[dir][0];
        int y = s.tileY + directionOffsets[dir][1];
        if (s.type == 15) {
            // A pushed block goes through tryMove itself but is not type 15, so it cannot push a
            // second block. A block in state 3 cannot be pushed.
            Sprite block = find(x, y, 13, 14);
            if (block != null && (block.state == 3 || !tryMove(block, dir))) {
                return false;
            }
        }
        if (!canEnter(s.tileX, s.tileY, s.type, dir, s.inverted)) {
            return false;
        }
        int t = getTile(x, y);
        s.startMove(dir, t, s.inverted, t == 10);
        return true;
    }

    // a sprite in a tunnel goes on in its direction
    public static void moveActor(Sprite s, int dir) {
        tryMove(s, dir);
    }

    public static void pushItem(int item) {
        stack[stackSize++] = item;
    }

    public static int popItem() {
        // -1 means the stack is empty.
        return stackSize == 0 ? -1 : stack[--stackSize];
    }

    public static boolean hasItem(int item) {
        int i = stackSize;
        while (--i >= 0) {
            if (stack[i] == item) {
                return true;
            }
        }
        return false;
    }

    // Kitty takes the item she steps onto; the lamp lights up around her at once
    public static void takeItem(Sprite item) {
        pushItem(item.type);
        if (item.type == 4) {
            replaceTile(item.tileX, item.tileY, 13, 11);
            replaceArea(item.tileX, item.tileY, 13, 12);
        }
        int i = itemCount;
        while (--i >= 0) {
            if (itemActors[i] == item) {
                // The last entry fills the hole, so itemActors does not keep its order.
                itemActors[i] = itemActors[--itemCount];
                break;
            }
        }
        removeSprite(item.index);
        playSound(4, 1);
    }

    public static void playSound(int id, int loops) {
        SoundManager.play(id, loops);
    }

    // plays the sound when the tile is on screen
    public static void playSoundAt(int id, int x, int y) {
        // Tile to pixels, relative to the 96x65 view. A tile counts as on screen while any of its
        // 16 pixels is. For example, tile 7 with viewX 20 gives 112 - 20 = 92, which is under 96,
        // so the sound plays.
        x = (x << 4) - viewX;
        y = (y << 4) - viewY;
        if (x > -16 && x < 96 && y > -16 && y < 65) {
            playSound(id, 1);
        }
    }

    public static void shake(int ticks, int pixels) {
        shakeTicks = ticks;
        shakePixels = pixels;
    }

    // the view looks at the tile until Kitty moves again
    public static void setCameraTarget(int x, int y, int dx, int dy) {
        cameraX = (x << 4) + dx;
        cameraY = (y << 4) + dy;
        cameraFixed = true;
    }

    // a switch is pressed: the level's gates open; released: they close
    public static void pressSwitch(Sprite sw) {
        // Every gate of the level opens, not just one near the switch.
        replaceAll(GATE, OPEN_GATE);
        playSound(5, 1);
    }

    public static void releaseSwitch(Sprite sw) {
        replaceAll(OPEN_GATE, GATE);
        playSound(5, 1);
    }

    // a pad with no teleporter works as a switch
    public static void enterPad(Sprite s) {
        pressSwitch(s);
    }

    public static void leavePad(Sprite s) {
        releaseSwitch(s);
    }

    // the ghost hops away to a free floor tile
    public static void moveGhost() {
        int x, y;
        do {
            x = nextRandom() % width;
            y = nextRandom() % height;
        } while (getTile(x, y) != FLOOR || find(x, y, 0, 19) != null);
        ghost.spawn(x, y, ghost.direction);
    }

    // one frame: the key pressed since the last one (a SoundManager key id, or -66), then every actor
    public static void tick(int key) {
        int dir = -1;
        int d = 4;
        // d counts down, so when several directions are held the lowest index (up) is the one
        // taken. keyHeld follows only the direction Kitty already faces.
        while (--d >= 0) {
            boolean held = SoundManager.isKeyDown(directionKeys[d][0]) || SoundManager.isKeyDown(directionKeys[d][1]);
            if (d == player.direction) {
                keyHeld = held;
            }
            if (held || key == directionKeys[d][0] || key == directionKeys[d][1]) {
                dir = d;
            }
        }
        // No new step is taken while Kitty is busy (state 2 and up) or an actor is appearing.
        if (dir >= 0 && player.state < 2 && appearingActor == null) {
            tryMove(player, dir);
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].update();
            }
        }
        // The restart comes after all updates, so this frame's actors finish first. setLevel
        // replaces every Sprite, player included.
        if (player.state == 6) {
            setLevel(level);
        }
        if (player.state == 3) {
            cameraFixed = false;
        }
        // The +8 centres the 16-pixel sprite; x - 48 and y - 32 put it mid-view. For example,
        // width 10 clamps viewX to 0..64. On a map narrower than 96 pixels the min goes negative
        // and the max makes it 0.
        int x = cameraFixed ? cameraX : player.pixelX + 8;
        int y = cameraFixed ? cameraY : player.pixelY;
        viewX = Math.max(0, Math.min(x - 48, (width << 4) - 96));
        viewY = Math.max(0, Math.min(y - 32, (height << 4) - 65));
        if (shakeTicks > 0) {
            shakeTicks--;
            // The shake is added after clamping and flips sign each tick, so the view may go past
            // the map edge. Tiles there read as WALL.
            viewY += (shakeTicks & 1) == 0 ? shakePixels : -shakePixels;
        }
    }

    public static void draw(Graphics g) {
        int x0 = viewX >> 4;
        int y0 = viewY >> 4;
        // 7 columns and 6 rows cover the 96x65 view plus the part tiles when the view is not
        // tile-aligned. A tile's number times 16 is its frame's y in the sheet.
        for (int y = y0; y <= y0 + 5; y++) {
            for (int x = x0; x <= x0 + 6; x++) {
                g.drawRegion(tilesImage, 0, getTile(x, y) << 4, 16, 16, 0, (x << 4) - viewX, (y << 4) - viewY, Graphics.LEFT | Graphics.TOP);
            }
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].draw(g, viewX, viewY);
            }
        }
        g.setClip(0, 0, 96, 65);
    }
}
