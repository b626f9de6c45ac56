/*
 * Stores one sprite record for an AnimatedSprite owner: position packs x in its low 16 bits and y
 * in its high 16 bits, flags keeps the layer in its high byte, and readFrom fills both from a
 * stream.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;

class Sprite2 {

	public AnimatedSprite owner;
	private int position;
	public int layout;
	private short flags;
	
	public Sprite2(AnimatedSprite s) {
		owner = s;
		flags &= ~0xff00;
		// The int mask narrows to 0xff00 in the short, so getLayer returns 255 until readFrom
		// runs.
		flags |= 0xffffff00;
	}

	public final short getX() {
		return (short) position;
	}

	public final short getY() {
		return (short) (position >> 16);
	}

	public final void setX(int x) {
		layout &= ~0xffff;
		layout |= x & 0xffff;
	}

	public final void setY(int y) {
		layout &= 0xffff;
		layout |= y << 16;
	}

	public final short getLayer() {
		return (short) (((int) flags >> 8) & 0xff);
	}

	/**
	 * Reads seven bytes in this order: the x short, the y short, a low flag byte, the layer byte,
	 * and one byte that is skipped.
	 */
	public void readFrom(DataInputStream stream) throws IOException {
		position &= ~0xffff;
		position |= stream.readShort();
		position &= 0xffff;
		position |= stream.readShort() << 16;
		flags &= ~0xff;
		flags |= stream.readByte();
		flags &= ~0xff00;
		flags |= stream.readByte() << 8;
		stream.readByte();
	}

	public void place(int x, int y, int flags) {
	}

	public void drawPlaced(int flags) {
	}

	public boolean getAttachPoint(Point22 point) {
		return false;
	}

};
