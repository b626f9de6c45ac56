/*
 * Holds one animation set read from a stream: a duration, a tag, typed drawable parts and hit
 * boxes. update places every part at a position, getAttachPoint forwards to the parts only when
 * the requested tag matches, and release drops all references to the parts and hit boxes.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

final class AnimationSet
{
	public byte duration;
	private int tag;
	
	private Sprite2[] parts;
	private HitBox[] frames;

	
	
	public final void readFrom(DataInputStream aInputStream, AnimatedSprite aOwner) throws IOException
	{
		// The record is the duration byte, one skipped byte, another skipped byte, the tag int,
		// one more skipped byte, the part count, then each part's kind byte and data, and finally
		// the hit-box count and the boxes.
		duration = aInputStream.readByte();
		aInputStream.readByte();
		frames = null;
		aInputStream.readByte();
		tag			= aInputStream.readInt();
		aInputStream.readByte();
		parts 		= new Sprite2[aInputStream.readByte()];
		for (int i = 0; i < parts.length; i++)
		{
			// The kind byte selects the part class: 3 is a plain Sprite2, 4 is a Glyph and 6 is a
			// Projectile.
			switch(aInputStream.readByte())
			{
				case 3:
                    parts[i] = new Sprite2(aOwner);
                    break;

				case 4:
	                parts[i] = new Glyph(aOwner);
	                break;

				case 6:
                    parts[i] = new Projectile(aOwner);
                    break;
			}
			parts[i].readFrom(aInputStream);
		}
		byte lFrames;
        
		lFrames = aInputStream.readByte();
		frames = new HitBox[lFrames];
		for(int i = 0; i < lFrames; ++i)
		{
			frames[i] = new HitBox();
			frames[i].read(aInputStream);
		}
	}
	
	
	
	public final void update(int x, int y, int flags)
	{	
		for(int i = 0; i < parts.length; ++i)
			parts[i].place(x, y, flags);
	}
	
	
	
	public final void release()
	{
		for(int i = 0; i < parts.length; ++i)
		{
			Sprite2 res = parts[i];
			// Clearing owner detaches the part from the AnimatedSprite before the array is
			// dropped.
			res.owner = null;
			parts[i] = null;
		}
		parts = null;
		
		for(int i = 0; i < frames.length; ++i)
			frames[i] = null;
		frames = null;
	}
	
	public final HitBox[] getFrames()
	{
		return this.frames;
	}
	
	public final void getAttachPoint(int aTag, Point22 aPoint)
	{
		if(tag == aTag)
		{
			for (int i = 0; i < parts.length; i++)
			{
				parts[i].getAttachPoint(aPoint);
			}
		}
	}
}
