/*
 * Holds one animated sprite definition: a table of image parts (each a source rectangle, a
 * transform byte and an image index) and a list of AnimationSet2 animations, both filled from a
 * stream by read. Drawing goes through the animation chosen with setAnimation, parts are blitted
 * by drawPart onto the shared Graphics given to setGraphics, and part images come lazily from
 * loadImage. A static queue, reset at the start of each draw and appended by addSprite, collects
 * Sprite2 objects that draw then renders after the frame. Collision tests compare hit boxes of two
 * sprites' animation ticks by kind.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {

    /**
     * Shared by all instances: a fixed queue of 100 slots filled by addSprite and drained by draw;
     * spriteCount is its fill level and is reset to 0 at the start of every draw.
     */
    private static Sprite2[] sprites = new Sprite2[100];
    private static byte spriteCount = 0;
    /**
     * Static target for drawPart, so setGraphics must be called before any part is drawn.
     */
    private static Graphics graphics;
    private short frameIndex;
    private AnimationSet2[] frames;
    private Image[] images;
    /**
     * Per part: the low byte is the transform passed to drawRegionTrans, the high byte is the
     * index into images.
     */
    private short[] frameFlags;
    /**
     * Per part, two packed ints or null: [0] holds source x in the low 16 bits and source y in the
     * high 16, [1] holds width low and height high; only parts whose type byte was 1 get an entry.
     */
    public int[][] frameCoords;

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public final void setImages(Image[] imgs) {
        images = imgs;
    }

    // Loads the whole image set lazily on first access, freeing other groups for the large sets
    public final Image loadImage(int index) {
        // On a miss the set is found by reference identity in each of the three World tables, and
        // its ids are read from World.imageIds at the matching table position; all three searches
        // run even after an earlier one matched, and if no table holds this array nothing is
        // loaded and null is returned.
        if (images[index] == null) {
            int i = 0;
            while (true) {
                if (i >= World.imageSetsPrimary.length) {
                    break;
                }
                if (World.imageSetsPrimary[i] == images) {
                    // Position 15 frees five groups and position 12 frees one before loading, each
                    // followed by a gc request.
                    if (i == 15) {
                        World.unloadGroup(7);
                        World.unloadGroup(6);
                        World.unloadGroup(5);
                        World.unloadGroup(9);
                        World.unloadGroup(8);
                        System.gc();
                    } else if (i == 12) {
                        World.unloadGroup(9);
                        System.gc();
                    }
                    for (int j = 0; j < images.length; j++) {
                        images[j] = SpriteMath.loadImage(World.imageIds[i][j]);
                    }
                    break;
                } else {
                    i++;
                }
            }
            int i2 = 0;
            while (true) {
                if (i2 >= World.imageSetsSecondary.length) {
                    break;
                }
                if (World.imageSetsSecondary[i2] == images) {
                    if (i2 == 15) {
                        World.unloadGroup(7);
                        World.unloadGroup(6);
                        World.unloadGroup(5);
                        World.unloadGroup(9);
                        World.unloadGroup(8);
                        System.gc();
                    } else if (i2 == 12) {
                        World.unloadGroup(9);
                        System.gc();
                    }
                    for (int j2 = 0; j2 < images.length; j2++) {
                        images[j2] = SpriteMath.loadImage(World.imageIds[i2][j2]);
                    }
                    break;
                } else {
                    i2++;
                }
            }
            int i3 = 0;
            while (true) {
                if (i3 >= World.imageSetsTertiary.length) {
                    break;
                } else if (World.imageSetsTertiary[i3] == images) {
                    if (i3 == 15) {
                        World.unloadGroup(7);
                        World.unloadGroup(6);
                        World.unloadGroup(5);
                        World.unloadGroup(9);
                        World.unloadGroup(8);
                        System.gc();
                    } else if (i3 == 12) {
                        World.unloadGroup(9);
                        System.gc();
                    }
                    for (int j3 = 0; j3 < images.length; j3++) {
                        images[j3] = SpriteMath.loadImage(World.imageIds[i3][j3]);
                    }
                    break;
                } else {
                    i3++;
                }
            }
        }
        return images[index];
    }

    public final void setAnimation(int idx) {
        frameIndex = (short) idx;
    }

    public final void read(DataInputStream dis) throws IOException {
        // Stream layout: an unsigned part count, then per part a type byte, two flag bytes and,
        // for type 1 only, four shorts; then a signed animation count followed by the animations.
        frameFlags = new short[(dis.readByte() & 255)];
        frameCoords = new int[frameFlags.length][];
        for (int i = 0; i < frameFlags.length; i++) {
            switch (dis.readByte()) {
                case 1:
                    frameCoords[i] = new int[2];
                    break;
            }
            // These masks leave the first byte in bits 0-7 and the second in bits 8-15: bytes 5
            // and 3 give 0x0305, so getPartType returns 5 and drawPart loads image 3. The clear of
            // bits 8-15 before the second byte also drops the sign extension of a negative first
            // byte.
            frameFlags[i] = (short) (frameFlags[i] & -65281);
            frameFlags[i] = (short) (frameFlags[i] | -256);
            frameFlags[i] = (short) (frameFlags[i] & -256);
            frameFlags[i] = (short) (frameFlags[i] | dis.readByte());
            frameFlags[i] = (short) (frameFlags[i] & -65281);
            frameFlags[i] = (short) (frameFlags[i] | (dis.readByte() << 8));
            if (frameCoords[i] != null) {
                // Each pair of shorts is packed low then high, so shorts 10 and 20 give 10 + (20
                // << 16) = 1310730; the high half is read back with an arithmetic shift and keeps
                // its sign.
                frameCoords[i][0] = frameCoords[i][0] & -65536;
                frameCoords[i][0] = frameCoords[i][0] | dis.readShort();
                frameCoords[i][0] = frameCoords[i][0] & 65535;
                frameCoords[i][0] = frameCoords[i][0] | (dis.readShort() << 16);
                frameCoords[i][1] = frameCoords[i][1] & -65536;
                frameCoords[i][1] = frameCoords[i][1] | dis.readShort();
                frameCoords[i][1] = frameCoords[i][1] & 65535;
                frameCoords[i][1] = frameCoords[i][1] | (dis.readShort() << 16);
            }
        }
        // Signed, so a count byte above 127 is negative and the array allocation throws
        // NegativeArraySizeException.
        byte count = dis.readByte();
        frames = new AnimationSet2[count];
        for (int i2 = 0; i2 < count; i2++) {
            AnimationSet2 f = new AnimationSet2();
            // The part table above is complete before any animation is read and handed this
            // sprite.
            f.readFrames(dis, this);
            frames[i2] = f;
        }
    }

    public final int getAnimationLength() {
        return frames[frameIndex].getTotalLength();
    }

    public final void draw(int x, int y, int frame, int flags) {
        // Coordinates are scaled to three quarters, e.g. x = 100 becomes 75; the transform is set
        // to 0 on both sides so the frame starts from and leaves that same state.
        GameView.setDrawTransform(0);
        // Only sprites queued through addSprite after this reset, during this draw, are rendered
        // by the loop below.
        spriteCount = (byte) 0;
        frames[frameIndex].drawFrame((x * 3) >> 2, (y * 3) >> 2, frame, flags);
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].drawPlaced(flags);
        }
        GameView.setDrawTransform(0);
    }

    public final void release() {
        // The images array is left untouched; after release any method that reads frames or the
        // part tables throws NullPointerException until read is called again.
        frameFlags = null;
        frameCoords = null;
        if (frames != null) {
            for (int i = 0; i < frames.length; i++) {
                if (frames[i] != null) {
                    frames[i].release();
                    frames[i] = null;
                }
            }
            frames = null;
        }
    }

    public final void getAttachPoint(int tag, int tick, Point22 point) {
        // Cleared first so the point reads (0,0) for anything the animation does not write.
        point.px = 0;
        point.py = 0;
        frames[frameIndex].getAttachPoint(tag, tick, point);
    }

    public final boolean collidesWith(int x, int y, int animation, int tick, int kind, int flags, AnimatedSprite other, int otherX, int otherY, int otherAnimation, int otherTick, int otherKind, int otherFlags) {
        // Uses the animation argument, not the one chosen by setAnimation. Returns true on the
        // first pair of boxes whose kinds equal kind and otherKind (compared after a cast to byte,
        // so 256 matches 0) and that overlap; no boxes on the other side gives false.
        AnimationSet2 animationA = frames[animation];
        HitBox[] boxesB = other.getHitBoxes(otherAnimation, otherTick);
        if (boxesB == null) {
            return false;
        }
        HitBox[] boxesA = animationA.getFrameData(tick);
        for (int i = 0; i < boxesA.length; i++) {
            if (boxesA[i].getKind() == (byte) kind) {
                for (int j = 0; j < boxesB.length; j++) {
                    if (boxesB[j].getKind() == ((byte) otherKind) && boxesA[i].overlaps(x, y, otherX, otherY, flags, boxesB[j], otherFlags)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public final HitBox[] getHitBoxes(int frame, int part) {
        return frames[frame].getFrameData(part);
    }

    public static void addSprite(Sprite2 sprite) {
        // At most 100 sprites fit between draw resets; one more throws
        // ArrayIndexOutOfBoundsException.
        sprites[spriteCount] = sprite;
        spriteCount++;
    }

    public final byte getPartType(int idx) {
        return (byte) frameFlags[idx];
    }

    public final int getPartWidth(int idx) {
        // Width is the low 16 bits of the second packed value and height the high 16; only parts
        // read with type 1 have an entry, others are null.
        return frameCoords[idx][1] & 65535;
    }

    public final int getPartHeight(int idx) {
        return frameCoords[idx][1] >> 16;
    }

    public final void drawPart(int idx, int x, int y, int flags) {
        byte flipped = getPartType(idx);
        // mirror the transform horizontally when the flip flag is set
        if ((flags & 65536) != 0) {
            // Transforms swap in pairs 0/1, 2/3, 4/6 and 5/7; any other value passes through
            // unchanged.
            switch (flipped) {
                case 0:
                    flipped = 1;
                    break;
                case 1:
                    flipped = 0;
                    break;
                case 2:
                    flipped = 3;
                    break;
                case 3:
                    flipped = 2;
                    break;
                case 4:
                    flipped = 6;
                    break;
                case 5:
                    flipped = 7;
                    break;
                case 6:
                    flipped = 4;
                    break;
                case 7:
                    flipped = 5;
                    break;
                default:
                    break;
            }
        }
        // The image index from the high flag byte goes through loadImage, so the first draw of a
        // part can load its whole image set.
        GameView.drawRegionTrans(graphics, loadImage((byte) ((frameFlags[idx] >> 8) & 255)), x, y, frameCoords[idx][0] & 65535, frameCoords[idx][0] >> 16, frameCoords[idx][1] & 65535, frameCoords[idx][1] >> 16, flipped);
    }
}
