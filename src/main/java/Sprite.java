/*
 * Models one tile-based actor (the player when type is 15, other kinds chosen by type) as a state
 * machine that update advances once per tick and draw renders. Position is kept both as tiles and
 * as pixels (tile times 16); a move runs in state 3, where stepMove shifts 2 pixels per update and
 * fires tile effects at fixed points of the 16-pixel step. Nearly every effect on the level goes
 * through static Baseboard calls, and actors act on each other through fields such as state,
 * heldItem and nextInverted. type must be set before spawn, which spawnWithType ensures.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite {

    /**
     * Base frame of each type in the object image strip, indexed by type; draw adds it for states
     * below 15.
     */
    public static final byte[] frameOffsets = {
        0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 9, 10, 13, 15, 16, 17, 47, 55, 63, 63
    };

    /**
     * Player idle loop, with idleDurations as the matching hold times; state 1 shows each frame
     * for its duration plus one update, so 6 gives 7 updates.
     */
    private static final byte[] idleFrames = {
        20, 21, 22, 21, 22, 21, 22, 21, 23
    };

    private static final byte[] idleDurations = {
        6, 2, 2, 2, 2, 2, 2, 2, 50
    };

    /**
     * Walk and blink cycles: animFramesA for directions 0 and 2, animFramesB for 1 and 3, chosen
     * in setDirection.
     */
    private static final byte[] animFramesA = {2, 1, 0, 0, 1, 2};
    private static final byte[] animFramesB = {1, 0, 1, 1, 0, 1};

    /**
     * Both 26-entry tables are played from index -1 upward, one entry per update, until the index
     * equals the length.
     */
    private static final byte[] deathFrames = {
        23, 23, 23, 23, 23, 23, 24, 24, 25, 25,
        24, 24, 25, 25, 24, 24, 25, 25, 24, 24,
        25, 25, 24, 24, 25, 25
    };

    private static final byte[] explodeFrames = {
        26, 26, 26, 27, 27, 27, 28, 28, 29, 29,
        28, 28, 29, 29, 28, 28, 29, 29, 28, 28,
        29, 29, 28, 28, 29, 29
    };

    /**
     * Parallel to hopOffsets, one entry per 3-update step; the offsets sum to zero on both axes,
     * so a hop ends on its starting pixel.
     */
    private static final byte[] hopFrames = {1, 2, 3, 1, 2, 3, 1, 2, 3, 1};

    private static final byte[][] hopOffsets = {
        {0, 2}, {2, 0}, {0, -2}, {0, -2}, {-2, 0},
        {-2, 0}, {0, 2}, {0, 2}, {2, 0}, {0, -2}
    };

    private static final byte[] vanishFrames = {73, 74, 73, 74};

    /**
     * Indexed by direction: 0 is up (y - 1), 1 right, 2 down, 3 left, so adding 1 turns clockwise.
     */
    private static final byte[][] directionOffsets = {
        {0, -1}, {1, 0}, {0, 1}, {-1, 0}
    };

    private byte[] frames;
    public int type;
    private boolean isPlayer;
    public int state;
    public int heldItem = -1;
    public int phase;
    public int frameIndex;
    public int timer;
    public int target;
    public int pixelX;
    public int pixelY;
    public int tileX;
    public int tileY;
    public int nextTileX;
    public int nextTileY;
    public int direction;
    public int tileType;
    private int pendingTileType;
    public boolean inverted;
    public boolean nextInverted;
    public boolean wasInverted;
    private int moveCounter;
    public int frame;
    private int flashTimer = 0;
    private boolean needsReset = false;
    public boolean visible;
    public int index;

    /**
     * Compared with squared distances in update: dy * dy < 16 means |dy| < 4, and dx * dx < 144
     * means |dx| < 12.
     */
    public static int nearThresholdY = 16;
    public static int nearThresholdX = 12 * 12;

    public Sprite(int idx) {
        index = idx;
    }

    public void spawn(int tx, int ty, int dir) {
        tileX = tx;
        nextTileX = tx;
        tileY = ty;
        nextTileY = ty;
        tileType = Baseboard.getTile(tx, ty);
        direction = dir;
        pixelX = tx << 4;
        pixelY = ty << 4;
        // Types other than 10, 11 and 12 are drawn 8 pixels above their tile.
        if ((type != 10) && (type != 12) && (type != 11)) {
            pixelY -= 8;
        }
        if ((type == 11) || (type >= 15)) {
            frame = 1;
        } else if (type == 9) {
            frame = Baseboard.nextRandom() % 3;
        } else {
            frame = 0;
        }
        setDirection(direction);
        state = 0;
        visible = true;
        inverted = false;
        nextInverted = false;
        wasInverted = false;
    }

    /**
     * Clears per-life fields before calling spawn, which reads type, so type is assigned first.
     */
    public void spawnWithType(int tx, int ty, int dir, int t) {
        type = t;
        isPlayer = (type == 15);
        timer = 0;
        frameIndex = 0;
        phase = 0;
        target = -1;
        heldItem = -1;
        spawn(tx, ty, dir);
    }

    /**
     * Starts a one-tile step: moveCounter 16 at 2 pixels per update gives 8 updates in state 3.
     * afterTileType becomes tileType only when the step ends, and flashTimer is 9 only for the
     * player when canExplode is set.
     */
    public void startMove(int dir, int afterTileType, boolean inv, boolean canExplode) {
        nextTileX = tileX + directionOffsets[dir][0];
        nextTileY = tileY + directionOffsets[dir][1];
        pendingTileType = afterTileType;
        nextInverted = inv;
        // True when either the start or the end of the step is on the inverted layer.
        wasInverted = inverted || inv;
        state = 3;
        needsReset = true;
        moveCounter = 16;
        flashTimer = (canExplode && (type == 15)) ? 9 : 0;
        setDirection(dir);
    }

    public void startBlink() {
        needsReset = true;
        flashTimer = 3;
        state = 2;
    }

    /**
     * Applies hop step 0 at once; state 11 in update applies the other nine, 3 updates apart.
     */
    public void startHop() {
        frameIndex = 0;
        timer = 3;
        frame = hopFrames[0];
        pixelX += hopOffsets[0][0];
        pixelY += hopOffsets[0][1];
        state = 11;
    }

    public void startFall(int duration) {
        Baseboard.playSound(1, 1);
        state = 10;
        direction = 2;
        timer = duration;
        frame = 6;
    }

    public void startDeath() {
        Baseboard.playSound(10, 1);
        // Starts at -1 so the first update shows entry 0.
        frameIndex = -1;
        state = 9;
    }

    public void startExplode() {
        Baseboard.playSound(0, 1);
        frameIndex = -1;
        state = 5;
    }

    public void startAppear() {
        Baseboard.playSoundAt(2, tileX, tileY);
        frameIndex = 0;
        frame = vanishFrames[0];
        state = 15;
    }

    public void startFade() {
        if (type != 16) {
            Baseboard.playSoundAt(3, tileX, tileY);
        }
        frameIndex = 0;
        frame = vanishFrames[0];
        state = 16;
    }

    /**
     * frameIndex restarts only on a real change of direction; needsReset makes the next state-0
     * update call reset.
     */
    public void setDirection(int dir) {
        if (direction != dir) {
            frameIndex = 0;
            direction = dir;
        }
        if ((dir & 1) == 0) {
            frames = animFramesA;
        } else {
            frames = animFramesB;
        }
        needsReset = true;
    }

    /**
     * Wraps only once, so direction + amount must stay below 8; update passes 0 to 3 here.
     */
    public void turn(int amount) {
        direction += amount;
        if (direction > 3) {
            direction -= 4;
        }
    }

    /**
     * For the player, frameIndex 100 is a countdown: state 0 decrements it each update and enters
     * the idle loop (state 1) once it drops below 0, about 100 updates later.
     */
    public void reset() {
        state = 0;
        if (type == 15) {
            frame = 1;
        }
        if (type == 15) {
            frameIndex = 100;
        }
        flashTimer = 0;
        needsReset = false;
    }

    public void startWait(int ticks) {
        timer = ticks;
        state = 4;
    }

    public void update() {
        // Types 16 and up explode the player when on the same layer with |dy| < 4 and |dx| < 12
        // pixels; type 16 is measured but never triggers it, and a player in state 5 or higher is
        // ignored.
        if (type >= 16) {
            Sprite p = Baseboard.player;
            if (p.state < 5 && p.nextInverted == nextInverted) {
                int dy = pixelY - p.pixelY;
                if (dy * dy < nearThresholdY) {
                    int dx = pixelX - p.pixelX;
                    if (dx * dx < nearThresholdX && type != 16) {
                        p.startExplode();
                    }
                }
            }
        }
        switch (state) {
            case 0:
                if (needsReset) {
                    reset();
                }
                if (type == 15) {
                    frameIndex--;
                    if (frameIndex < 0) {
                        frameIndex = 0;
                        frame = idleFrames[frameIndex];
                        timer = idleDurations[frameIndex];
                        state = 1;
                    }
                } else if (type != 9) {
                    // Types 17 to 19 try to advance on each idle update; on failure they pick a
                    // turn: 17 reverses (rot 2), 18 turns counter-clockwise (3), 19 clockwise (1).
                    if (type >= 17) {
                        if (!Baseboard.tryMove(this, direction)) {
                            int rot = 0;
                            switch (type) {
                                case 17:
                                    rot = 2;
                                    break;
                                case 18:
                                    rot = 3;
                                    break;
                                case 19:
                                    rot = 1;
                                    break;
                            }
                            int d = direction + rot;
                            if (d > 3) {
                                d -= 4;
                            }
                            // Types 18 and 19 always turn; type 17 turns only when canEnter
                            // accepts the reversed direction, otherwise it stays and presses a
                            // type-12 actor on its own tile.
                            boolean blocked = type >= 18 || Baseboard.canEnter(tileX, tileY, type, d, inverted);
                            if (blocked) {
                                turn(rot);
                            } else {
                                Sprite other = Baseboard.actorAt(tileX, tileY);
                                if (other != null && other.type == 12) {
                                    other.press();
                                }
                            }
                            // Waits one update in state 4 before the next attempt.
                            timer = 1;
                            state = 4;
                        }
                    }
                }
                break;
            case 1:
                if (timer > 0) {
                    timer--;
                } else {
                    frameIndex++;
                    if (frameIndex >= idleFrames.length) {
                        frameIndex = 0;
                    }
                    frame = idleFrames[frameIndex];
                    timer = idleDurations[frameIndex];
                }
                break;
            case 2:
                flashTimer--;
                frameIndex++;
                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                frame = frames[frameIndex];
                if (flashTimer == 0) {
                    state = 0;
                }
                break;
            case 3:
                stepMove();
                break;
            case 4:
                // Returns to state 0 when the count reaches exactly 0, so startWait(3) idles for
                // three updates.
                timer--;
                if (timer == 0) {
                    state = 0;
                }
                break;
            case 5:
                frameIndex++;
                if (frameIndex != explodeFrames.length) {
                    frame = explodeFrames[frameIndex];
                } else {
                    state = 6;
                }
                break;
            // Teleport sequence: timer holds the mode set by teleport and is not counted down
            // here. Modes 0 and 2 try to step down each update and, when they cannot, chain to the
            // type-10 actor found by target; mode 1 reappears on the spot.
            case 7:
                switch (timer) {
                    case 0:
                    case 2:
                        if (Baseboard.tryMove(this, 2)) {
                            Baseboard.playSoundAt(8, tileX, tileY);
                        } else {
                            teleport(Baseboard.findActor(10, target));
                        }
                        break;
                    case 1:
                        if (Baseboard.hasItem(4)) {
                            Baseboard.replaceTile(nextTileX, nextTileY, 13, 11);
                            Baseboard.replaceArea(nextTileX, nextTileY, 13, 12);
                        }
                        visible = true;
                        startAppear();
                        if (type == 15) {
                            Baseboard.appearingActor = this;
                        }
                        break;
                }
                break;
            // Drops 8 pixels per update and commits once moveCounter is 0 or below; landing on
            // tile 17 plays deathFrames from entry 16 (frameIndex 15 plus the first increment).
            case 8:
                pixelY += 8;
                moveCounter -= 8;
                if (moveCounter <= 0) {
                    tileType = pendingTileType;
                    tileX = nextTileX;
                    tileY = nextTileY;
                    if (tileType == 17) {
                        frameIndex = 15;
                        state = 9;
                    } else {
                        reset();
                    }
                }
                break;
            case 9:
                frameIndex++;
                if (frameIndex == deathFrames.length) {
                    state = 6;
                    visible = false;
                } else {
                    frame = deathFrames[frameIndex];
                }
                break;
            case 10:
                // Hidden while the ghost is in state 11, its hop.
                visible = Baseboard.ghost.state != 11;
                timer--;
                if (timer == 0) {
                    state = 0;
                    reset();
                }
                break;
            // Each remaining hop step lasts 3 updates; after the tenth the ghost returns to state
            // 0 with frame 0 and Baseboard.moveGhost runs.
            case 11:
                timer--;
                if (timer == 0) {
                    frameIndex++;
                    if (frameIndex >= hopFrames.length) {
                        frame = 0;
                        state = 0;
                        Baseboard.moveGhost();
                    } else {
                        frame = hopFrames[frameIndex];
                        pixelX += hopOffsets[frameIndex][0];
                        pixelY += hopOffsets[frameIndex][1];
                    }
                    timer = 3;
                }
                break;
            // Four vanish frames, one per update: state 15 ends back in state 0, state 16 removes
            // this sprite from the board, and either way appearingActor is cleared if it points
            // here.
            case 15:
            case 16:
                frameIndex++;
                if (frameIndex < vanishFrames.length) {
                    frame = vanishFrames[frameIndex];
                } else {
                    if (state == 15) {
                        state = 0;
                        frame = frameIndex = 0;
                    } else {
                        Baseboard.removeSprite(index);
                    }
                    if (this == Baseboard.appearingActor) {
                        Baseboard.appearingActor = null;
                    }
                }
                break;
        }
    }

    /**
     * Tells whether this sprite blocks tile (tx, ty) on layer inv for something moving in dir. A
     * resting sprite blocks only its own tile and layer. A moving one is judged on its destination
     * layer: head-on or crossing it blocks both tiles of its step, while one moving the same way
     * as dir blocks nothing.
     */
    public boolean occupies(int tx, int ty, boolean inv, int dir) {
        int opposite = dir + 2;
        if (opposite > 3) {
            opposite -= 4;
        }
        if (state == 3) {
            if (inv == nextInverted) {
                if (direction == opposite) {
                    if ((nextTileX == tx) && (nextTileY == ty)) {
                        return true;
                    }
                    if ((tileX == tx) && (tileY == ty)) {
                        return true;
                    }
                } else if (direction != dir) {
                    if (tx == nextTileX) {
                        if ((ty == tileY) || (ty == nextTileY)) {
                            return true;
                        }
                    } else if ((ty == nextTileY) && ((tx == tileX) || (tx == nextTileX))) {
                        return true;
                    }
                }
            }
        } else {
            return (tileX == tx) && (tileY == ty) && (inv == inverted);
        }
        return false;
    }

    /**
     * Reads other as a teleport record: phase is the mode, frameIndex and timer are a partner id
     * or a target tile, heldItem the next target. spawn sets state 0 and visible, so the last two
     * lines must follow it to leave the sprite hidden in state 7.
     */
    private void teleport(Sprite other) {
        Baseboard.playSoundAt(7, tileX, tileY);
        int op = other.phase;
        int ax = other.frameIndex;
        int ay = other.timer;
        target = other.heldItem;
        timer = op;
        Sprite partner;
        switch (op) {
            case 0:
            case 2:
                partner = Baseboard.findActor(10, ax);
                spawn(partner.tileX, partner.tileY, 2);
                tileType = 43;
                target = partner.heldItem;
                // The camera follows only the player, and only in mode 0.
                if (type == 15 && op == 0) {
                    Baseboard.setCameraTarget(partner.tileX, partner.tileY, 8, -8);
                }
                break;
            case 1:
                spawn(ax, ay, 2);
                tileType = Baseboard.getTile(ax, ay);
                if (type == 15) {
                    Baseboard.setCameraTarget(ax, ay, 8, -8);
                }
                break;
        }
        visible = false;
        state = 7;
    }

    /**
     * One update of a step at 2 pixels per update, so from 16 the counter passes 12, 8 and 0, each
     * with its own effects.
     */
    private void stepMove() {
        pixelX += directionOffsets[direction][0] << 1;
        pixelY += directionOffsets[direction][1] << 1;
        if (flashTimer > 0) {
            flashTimer--;
        }
        moveCounter -= 2;
        // Types 16 and up flip frame every second update, while the player cycles its frame table.
        if (type >= 16) {
            frameIndex = 1 - frameIndex;
            if (frameIndex == 0) {
                frame = 1 - frame;
            }
        } else if (type == 15) {
            frameIndex++;
            if (frameIndex >= frames.length) {
                frameIndex = 0;
            }
            frame = frames[frameIndex];
        }
        // Step finished: commit tile and layer, then react to an actor and then to the tile
        // underneath; teleport, level change and level completion return at once so no later
        // effect runs.
        if (moveCounter == 0) {
            tileType = pendingTileType;
            inverted = nextInverted;
            tileX = nextTileX;
            tileY = nextTileY;
            // Reread from the board, replacing the pendingTileType value assigned just above.
            tileType = Baseboard.getTile(tileX, tileY);
            state = 0;
            Sprite other = Baseboard.actorAt(tileX, tileY);
            if (other != null) {
                int otherType = other.type;
                if (otherType == 12) {
                    other.press();
                } else if (otherType == 10) {
                    teleport(other);
                    return;
                } else if (otherType == 11) {
                    if (other.heldItem > 0) {
                        Baseboard.setLevel(other.heldItem);
                    }
                    return;
                }
            }
            switch (tileType) {
                case 17:
                    if (type == 13 || type == 14) {
                        Baseboard.setTile(tileX, tileY, 14);
                        Baseboard.removeSprite(index);
                        Baseboard.shake(3, 1);
                    }
                    break;
                case 46:
                    Baseboard.moveActor(this, direction);
                    break;
                case 47:
                    if (isPlayer) {
                        Baseboard.completeLevel();
                        return;
                    }
                    Baseboard.removeSprite(index);
                    break;
            }
            // The player meets the ghost by standing on the ghost's destination on the same layer:
            // an empty-handed ghost takes the top item while the player falls for 60 updates, and
            // a carrying ghost gives its item back and fades.
            if (isPlayer) {
                if (Baseboard.ghostActive) {
                    Sprite ghost = Baseboard.ghost;
                    if (this.tileX == ghost.nextTileX && this.tileY == ghost.nextTileY
                            && this.inverted == ghost.nextInverted) {
                        int heldItem = ghost.heldItem;
                        if (heldItem == -1) {
                            int item = Baseboard.popItem();
                            if (item != -1) {
                                if (item == 4) {
                                    Baseboard.replaceTile(this.tileX, this.tileY, 11, 13);
                                    Baseboard.replaceArea(this.tileX, this.tileY, 12, 13);
                                }
                                ghost.startHop();
                                ghost.heldItem = item;
                                startFall(60);
                            }
                        } else {
                            Baseboard.pushItem(heldItem);
                            if (heldItem == 4) {
                                Baseboard.replaceTile(this.tileX, this.tileY, 13, 11);
                                Baseboard.replaceArea(this.tileX, this.tileY, 13, 12);
                            }
                            ghost.startFade();
                            Baseboard.playSound(4, 1);
                        }
                    }
                }
                if (tileType == 17) {
                    startDeath();
                } else if (tileType == 10) {
                    if (Baseboard.hasItem(5)) {
                        if (Baseboard.keyHeld) {
                            Baseboard.tryMove(this, direction);
                        }
                    } else {
                        startExplode();
                    }
                } else if (Baseboard.keyHeld) {
                    Baseboard.tryMove(this, direction);
                }
            }
        } else if (moveCounter == 8) {
            Sprite at = Baseboard.actorAt(tileX, tileY);
            Sprite nextAt = Baseboard.actorAt(nextTileX, nextTileY);
            // As the player leaves tile 15 it becomes 16, and 16 becomes 17.
            switch (tileType) {
                case 15:
                    if (isPlayer) {
                        Baseboard.setTile(tileX, tileY, 16);
                    }
                    break;
                case 16:
                    if (isPlayer) {
                        Baseboard.setTile(tileX, tileY, 17);
                    }
                    break;
                case 43:
                case 44:
                    if (at == null || at.type != 10) {
                        Baseboard.leavePad(this);
                    } else {
                        visible = true;
                    }
                    break;
                case 46:
                    visible = true;
                    break;
            }
            switch (pendingTileType) {
                case 44:
                    if (nextAt == null || nextAt.type != 10) {
                        Baseboard.enterPad(this);
                    } else {
                        visible = false;
                    }
                    break;
                case 46:
                case 47:
                    visible = false;
                    break;
            }
            if (isPlayer) {
                if (Baseboard.hasItem(4)) {
                    Baseboard.replaceTile(tileX, tileY, 11, 13);
                    Baseboard.replaceArea(tileX, tileY, 12, 13);
                    Baseboard.replaceTile(nextTileX, nextTileY, 13, 11);
                    Baseboard.replaceArea(nextTileX, nextTileY, 13, 12);
                }
                Sprite item = null;
                int i = Baseboard.itemCount;
                while (--i >= 0) {
                    item = Baseboard.itemActors[i];
                    if (item.tileX == nextTileX && item.tileY == nextTileY) {
                        Baseboard.takeItem(item);
                        break;
                    }
                }
            }
            if (at != null && at.type == 12) {
                at.release();
            }
        } else if (moveCounter == 12 && pendingTileType == 43) {
            Baseboard.setTile(nextTileX, nextTileY, 44);
            pendingTileType = 44;
            Sprite at = Baseboard.actorAt(nextTileX, nextTileY);
            if (at != null && at.type == 11) {
                at.visible = false;
                Baseboard.playSound(9, 1);
            }
        }
    }

    /**
     * Switch press: 0 goes to 12 and 13 goes to 14; other states ignore it. release moves 12 or 14
     * back to 13 only while phase is 0 to 63, so after the first press the switch alternates
     * between 13 and 14.
     */
    public void press() {
        if (state == 0 || state == 13) {
            frame = 1;
            if (state == 0) {
                state = 12;
            } else if (state == 13) {
                state = 14;
            }
            Baseboard.pressSwitch(this);
        }
    }

    public void release() {
        if (((state == 12) || (state == 14)) && (phase <= 63) && (phase >= 0)) {
            frame = 0;
            state = 13;
            Baseboard.releaseSwitch(this);
        }
    }

    /**
     * Frame number in the vertical strip objectsImage: frame plus the type base below state 15
     * (vanish frames are absolute), plus facing in states 0, 2, 3 and 4: 2 per direction for types
     * 16 up, or 0, 3, 5 or 8 for the player facing 0 to 3; flashing adds 10.
     */
    public void draw(Graphics g, int originX, int originY) {
        if (!visible) {
            return;
        }
        int drawFrame = frame;
        if (state < 15) {
            drawFrame += frameOffsets[type];
            if (state < 5 && state != 1) {
                if (type >= 16) {
                    drawFrame += direction << 1;
                } else if (type == 15) {
                    switch (direction) {
                        case 1:
                            drawFrame += direction * 3;
                            break;
                        case 2:
                        case 3:
                            drawFrame += direction * 3 - 1;
                            break;
                    }
                }
                if (flashTimer > 0) {
                    drawFrame += 10;
                }
            }
        }
        int drawX = pixelX - originX;
        int drawY = pixelY - originY;
        int width = 16;
        int height = 16;
        // Left and top overflow shrink the clip rather than moving the image, so a partly visible
        // sprite still lines up.
        if (drawX < 0) {
            width += drawX;
            drawX = 0;
        }
        if (drawY < 0) {
            height += drawY;
            drawY = 0;
        }
        // Drawn only if part of it falls inside the 96 by 65 view; the image is shifted up 16
        // pixels per frame so the clip shows just that frame.
        if (drawX < 96 && drawY < 65 && width > 0 && height > 0) {
            g.setClip(drawX, drawY, width, height);
            g.drawImage(Baseboard.objectsImage, pixelX - originX, pixelY - (drawFrame << 4) - originY, Graphics.LEFT | Graphics.TOP);
        }
    }
}
