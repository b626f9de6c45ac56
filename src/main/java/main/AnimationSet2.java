/*
 * Holds a list of timed animation entries read from a stream. It maps an elapsed tick count onto
 * the entry that covers that moment, for drawing, attach-point lookup and hit-box lookup.
 * readFrames must run before any lookup, and release clears the array.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

final class AnimationSet2 {

    private AnimationSet[] frames;

    public final void readFrames(DataInputStream stream, AnimatedSprite game) throws IOException {
        // The count is a signed byte, so a stream can describe at most 127 entries; a negative
        // value makes the array allocation throw.
        byte count = stream.readByte();
        frames = new AnimationSet[count];
        for (int idx = 0; idx < count; idx++) {
            frames[idx] = new AnimationSet();
            frames[idx].readFrom(stream, game);
        }
    }

    public final int getTotalLength() {
        int total = 0;
        for (int idx = 0; idx < frames.length; idx++) {
            total += frames[idx].duration;
        }
        return total;
    }

    public final void drawFrame(int x, int y, int remaining, int param) {
        int index = 0;
        // Subtracts each duration in turn until the remainder goes negative. Example: durations 4
        // and 6 with remaining 5 leave 1 after entry 0, then -5, so entry 1 is drawn. Remaining
        // must be below getTotalLength(), since the loop has no upper bound.
        do {
            remaining -= frames[index].duration;
            if (remaining < 0) {
                frames[index].update(x, y, param);
                break;
            }
            index++;
        } while (true);
    }

    public final void release() {
        for (int idx = 0; idx < frames.length; idx++) {
            frames[idx].release();
        }
        frames = null;
    }

    public final void getAttachPoint(int tag, int remaining, Point22 point) {
        int index = 0;
        do {
            remaining -= frames[index].duration;
            if (remaining < 0) {
                frames[index].getAttachPoint(tag, point);
                break;
            }
            index++;
        } while (true);
    }

    public final HitBox[] getFrameData(int tick) {
        int idx;
        // Uses the same walk as drawFrame, written as an empty for loop; idx stops on the entry
        // whose duration takes tick below zero.
        for (idx = 0; (tick -= frames[idx].duration) >= 0; idx++) {
        }
        return frames[idx].getFrames();
    }
}
