/*
 * Reads a collision rectangle from a binary stream into two packed ints, then unpacks it as signed
 * x and y with unsigned width and height, each scaled by 4/3. The overlap test can mirror either
 * box horizontally before comparing both in world coordinates.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

public final class HitBox {
    private static final int BBOX_AREA_X = 0;
    private static final int BBOX_AREA_Y = 1;
    private static final int BBOX_SIZE_W = 2;
    private static final int BBOX_SIZE_H = 3;

    /**
     * Shared by all instances and overwritten by every overlaps call.
     */
    public static short[] boundsCache = new short[4];

    private static short[] scratchBounds = new short[4];

    /**
     * x in bits 0 to 15, y in bits 16 to 31.
     */
    private int positionXY;
    /**
     * Width in bits 0 to 7, height in bits 8 to 15, kind in bits 16 to 23.
     */
    private int attributes;

    public final void read(DataInputStream dataIn) throws IOException {
        byte type = dataIn.readByte();
        positionXY &= ~0xFFFF;
        positionXY |= dataIn.readShort();
        // Clears the sign extension a negative x leaves in the high half, plus any old y, before y
        // goes in.
        positionXY &= 0xFFFF;
        positionXY |= dataIn.readShort() << 16;
        attributes &= ~0xFF;
        attributes |= dataIn.readByte();
        attributes &= ~0xFF00;
        attributes |= dataIn.readByte() << 8;
        attributes &= ~0xFF0000;
        attributes |= type << 16;
    }

    public final void fillBounds(short[] bounds) {
        bounds[0] = (short) (positionXY);
        bounds[1] = (short) (positionXY >> 16);
        bounds[2] = (short) (attributes & 0xFF);
        bounds[3] = (short) ((attributes >> 8) & 0xFF);

        // stored values are scaled up by 4/3
        bounds[0] = (short) ((bounds[0] << 2) / 3);
        bounds[1] = (short) ((bounds[1] << 2) / 3);
        // Integer division truncates: width 7 becomes 28 / 3 = 9.
        bounds[2] = (short) ((bounds[2] << 2) / 3);
        bounds[3] = (short) ((bounds[3] << 2) / 3);
    }

    public final byte getKind() {
        return (byte) ((attributes >> 16) & 0xFF);
    }

    public final boolean overlaps(int entityAX, int entityAY, int entityBX, int entityBY, int flipA, HitBox boxB, int flipB) {
        fillBounds(boundsCache);
        if ((flipA & 65536) != 0) {
            // Mirrors around the entity origin: x 5 with width 10 spans 5 to 15 and becomes -15,
            // spanning -15 to -5.
            boundsCache[BBOX_AREA_X] = (short) (-boundsCache[BBOX_AREA_X] - boundsCache[BBOX_SIZE_W]);
        }
        boxB.fillBounds(scratchBounds);
        if ((flipB & 65536) != 0) {
            scratchBounds[BBOX_AREA_X] = (short) (-scratchBounds[BBOX_AREA_X] - scratchBounds[BBOX_SIZE_W]);
        }
        // Strict comparisons, so boxes that only share an edge do not overlap.
        return scratchBounds[BBOX_AREA_X] + entityBX < (boundsCache[BBOX_AREA_X] + entityAX) + boundsCache[BBOX_SIZE_W]
                && scratchBounds[BBOX_AREA_X] + entityBX + scratchBounds[BBOX_SIZE_W] > boundsCache[BBOX_AREA_X] + entityAX
                && scratchBounds[BBOX_AREA_Y] + entityBY < (boundsCache[BBOX_AREA_Y] + entityAY) + boundsCache[BBOX_SIZE_H]
                && scratchBounds[BBOX_AREA_Y] + entityBY + scratchBounds[BBOX_SIZE_H] > boundsCache[BBOX_AREA_Y] + entityAY;
    }
}
