/*
 * Draws one frame of a sprite sheet. setPosition turns a world position into camera-relative
 * coordinates, and paint cuts that frame's rectangle from the image, mirroring it when bit 65536
 * of transform is set. Draw order comes from the depth field rather than layerType.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator extends Renderer {

    public int depth;
    // 0 or 65536 (mirrored)
    public int transform;
    private Image image;
    // each row: source x, y, width, height (pixels), then x, y offset from the anchor
    private short[][] frames;
    private int frame;

    public SpriteAnimator(int depth, Image image, short[][] frames) {
        this.depth = depth;
        this.image = image;
        this.frames = frames;
    }

    public final void setFrame(int frame) {
        this.frame = frame;
    }

    public final void setImage(Image image) {
        this.image = image;
    }

    // world position, 12-bit fixed point
    public final void setPosition(int x, int y, int z) {
        this.screenX = x - World.cameraX + World.halfWidth;
        this.screenY = y - z - World.cameraY + World.halfHeight;
    }

    int getDepth() {
        return depth;
    }

    public final void paint(Graphics g) {
        short[] rect = frames[frame];
        if (image == null || rect.length < 6) {
            return;
        }
        Point2 position = getScreenPosition();
        // Drops the 12 fraction bits and scales to three quarters: 655360 (160 units) becomes
        // pixel 120.
        int x = ((position.xPos >> 12) * 3) >> 2;
        int y = ((position.yPos >> 12) * 3) >> 2;
        if ((transform & 65536) != 0) {
            // When mirrored, the offset is negated and the width subtracted, so the frame flips
            // around its anchor.
            GameView.drawRegionTrans(g, image, x - rect[4] - rect[2], y + rect[5], rect[0], rect[1], rect[2], rect[3], 1);
        } else {
            GameView.drawRegionTrans(g, image, x + rect[4], y + rect[5], rect[0], rect[1], rect[2], rect[3], 0);
        }
    }
}
