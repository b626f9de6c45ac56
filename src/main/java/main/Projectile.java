/*
 * Reads one byte past its parent's data, then places itself relative to a given origin, mirroring
 * its x offset when flag 65536 is set, and registers itself for drawing.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

final class Projectile extends Sprite2 {
    public Projectile(AnimatedSprite sprite) {
        super(sprite);
    }

    public final void readFrom(DataInputStream stream) throws IOException {
        super.readFrom(stream);
        // The extra byte is read and discarded.
        stream.readByte();
    }

    public final void place(int x, int y, int flags) {
        if ((flags & 65536) != 0) {
            this.setX(x - this.getX());
        } else {
            this.setX(x + this.getX());
        }

        this.setY(y + this.getY());
        AnimatedSprite.addSprite(this);
    }

    public final void drawPlaced(int flags) {
    }

    public final boolean getAttachPoint(Point22 point) {
    	point.px = this.getX();
    	point.py = this.getY();
        return false;
    }
}
