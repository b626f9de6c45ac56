/*
 * Places one animation of a shared AnimatedSprite on screen and tests its hit boxes. Callers set
 * position (12-bit fixed point), animation, frame tick and mirroring each frame. Renderer later
 * sorts it by depth and calls paint(). The source keeps the current animation as its own state, so
 * every method that reads frames sets it first.
 */
package main;

import javax.microedition.lcdui.Graphics;

public final class Sprite extends Renderer {

    /**
     * Scratch point shared by all sprites, overwritten by each getAttachPoint call.
     */
    private static Point22 attach = new Point22();

    public int depth;
    // 0 or 65536 (mirrored)
    public int transform;
    // 1: hidden, 8: blinking
    public int flags;
    // 0: the animation plays once (isFinished)
    public int loopMode;
    public int delay;
    public int rotation;
    private AnimatedSprite source;
    private int animation;
    private int tick;

    public Sprite(int depth, AnimatedSprite source) {
        this.depth = depth;
        this.source = source;
        this.loopMode = 1;
    }

    // x, y: screen position in world units, 12-bit fixed point
    public final void draw(int depth, int x, int y, int anim, int tick, int flip) {
        this.depth = depth;
        this.screenX = x;
        this.screenY = y;
        this.animation = anim;
        this.tick = tick;
        this.transform = flip;
    }

    public final void setPosition(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public final void setFrame(int tick) {
        this.tick = tick;
    }

    public final void setFlip(int flip) {
        this.transform = flip;
    }

    public final void setFrameIndex(int anim) {
        this.animation = anim;
    }

    public final int getFrameCount() {
        source.setAnimation(animation);
        return source.getAnimationLength();
    }

    public final boolean isFinished() {
        // With loopMode 0 and an 8-frame animation, the sprite counts as finished from tick 7.
        return loopMode == 0 && tick >= getFrameCount() - 1;
    }

    // this sprite's kind-A boxes against the other's kind-B boxes, both as last placed
    public final boolean hitTest(Sprite other, int kindA, int kindB) {
        // Shifting by 12 passes whole world units to the box test.
        return source.collidesWith(screenX >> 12, screenY >> 12, animation, tick, kindA, transform,
                other.source, other.screenX >> 12, other.screenY >> 12, other.animation, other.tick, kindB, other.transform);
    }

    // offset of the attach point tagged 'tag' at 'tick', unmirrored, in world units (12-bit fixed point)
    public final void getAttachPoint(int tag, int tick, Point2 point) {
        source.setAnimation(animation);
        source.getAttachPoint(tag, tick, attach);
        // (px << 14) / 3 is px * 4/3 in fixed point: px 3 gives 16384, four whole units.
        point.xPos = (attach.px << 14) / 3;
        point.yPos = (attach.py << 14) / 3;
    }

    public final HitBox[] getParts() {
        return source.getHitBoxes(animation, tick);
    }

    public final void release() {
        source = null;
    }

    int getDepth() {
        return depth;
    }

    public final void paint(Graphics g) {
        if (source == null || (flags & 1) != 0) {
            return;
        }
        // Blinking sprites are drawn only on even frame counts.
        if ((flags & 8) != 0 && (Main.frameCount & 1) != 0) {
            return;
        }
        // The graphics context is static in AnimatedSprite, so it is set again on each paint.
        AnimatedSprite.setGraphics(g);
        source.setAnimation(animation);
        Point2 position = getScreenPosition();
        source.draw(position.xPos >> 12, position.yPos >> 12, tick, transform);
    }
}
