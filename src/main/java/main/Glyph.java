/*
 * Describes a sprite part that places itself relative to a given origin, mirroring its offset when
 * flag 0x10000 is set, and then registers itself with AnimatedSprite for drawing. At draw time the
 * owner renders its layer, with the packed layout split into two shorts.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

final class Glyph extends Sprite2
{
	public Glyph(AnimatedSprite aRes)
	{
		super(aRes);
	}
	
	
	
	public final void readFrom(DataInputStream aInputStream) throws IOException
	{
		super.readFrom(aInputStream);
	}
	
	
	
	public final void place(int x, int y, int flags)
	{
		// Mirrored horizontally when bit 0x10000 is set
		if(owner.frameCoords[getLayer()] != null && (flags & 0x10000) != 0)
		{
			// Part types below 4 mirror across the part width, and other types mirror across its
			// height.
			if(owner.getPartType(getLayer()) < 4)
				setX(x - getX() - owner.getPartWidth(getLayer()));
			else
				setX(x - getX() - owner.getPartHeight(getLayer()));
        }
		else
			setX(x + getX());
		setY(y + getY());
		AnimatedSprite.addSprite(this);
	}
	
	
	
	public final void drawPlaced(int aFlags)
	{
		// The low 16 bits and the high 16 bits of layout are passed as separate shorts.
		owner.drawPart(getLayer(), (short)layout, (short)(layout >> 16), aFlags);
	}	
}
