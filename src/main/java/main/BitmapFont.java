/*
 * Loads a bitmap font from a binary resource stream and draws single glyphs cut from one embedded
 * image. The constructor reads its parts in order: the character range, the glyph character
 * string, the bearings, a packed source rectangle per glyph, then per-glyph offsets and widths, a
 * zero marker byte and the image bytes. charIndex turns a char into a glyph index, which drawGlyph
 * uses to cut the glyph out of the image and place it.
 */
package main;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private final int firstChar;
    private final int lastChar;
    private final String charString;
    private int leftBearing;
    private int rightBearing;
    final int advance;
    private final int glyphCount;
    private final int[] glyphSrc;
    private final byte[] glyphDx;
    private final byte[] glyphDy;
    final byte[] glyphWidths;
    private final Image glyphImage;
    /**
     * Cached glyph index for each char from firstChar onward, up to 128 entries, with -1 where
     * charString lacks the char.
     */
    private final int[] asciiIndex;
    /**
     * Scratch buffer for image bytes, shared by every font load; it is at least 2500 bytes and is
     * enlarged only when an image is bigger.
     */
    private static byte[] buffer;
    /**
     * Holds the stream opened inside the this(...) call, because no statement may come before that
     * call, so the stream can be closed afterwards.
     */
    private static DataInputStream stream;

    public BitmapFont(String resourcePath, String fontPath) throws IOException {
        this(stream = new DataInputStream(BitmapFont.class
            .getResourceAsStream(resourcePath)), fontPath);
        stream.close();
        stream = null;
    }

    private BitmapFont(DataInput input, String fontPath) {
        try {
            this.firstChar = input.readUnsignedShort();
            this.lastChar = input.readUnsignedShort();
            this.charString = input.readUTF();
            int count;
            // The cache covers lastChar - firstChar chars, capped at 128; for example, first 32
            // and last 300 gives 268, which is cut to 128.
            if ((count = this.lastChar - this.firstChar) > 128) {
                count = 128;
            }

            this.asciiIndex = new int[count];
            int i = 0;

            for (int ch = this.firstChar; i < count; ++ch) {
                this.asciiIndex[i] = this.charString.indexOf((char) ch);
                ++i;
            }

            this.leftBearing = input.readByte();
            this.rightBearing = input.readByte();
            // For example, bearings of -1 and 6 give an advance of 7.
            this.advance = this.rightBearing - this.leftBearing;
            this.glyphCount = input.readUnsignedShort();
            this.glyphSrc = new int[this.glyphCount];

            for (i = 0; i < this.glyphCount; ++i) {
                this.glyphSrc[i] = input.readInt();
            }

            this.glyphDx = new byte[this.glyphCount];
            input.readFully(this.glyphDx);
            this.glyphDy = new byte[this.glyphCount];
            input.readFully(this.glyphDy);
            this.glyphWidths = new byte[this.glyphCount];
            input.readFully(this.glyphWidths);
            // A zero byte must separate the tables from the image data, and any other value stops
            // loading.
            if (input.readByte() != 0) {
                throw new IllegalArgumentException();
            }

            i = input.readUnsignedShort();
            if (buffer == null || buffer.length < i) {
                buffer = new byte[i > 2500 ? i : 2500];
            }

            input.readFully(buffer, 0, i);
            this.glyphImage = Image.createImage(buffer, 0, i);
        } catch (Throwable error) {
        	// Rethrows the original exception without wrapping it, checked ones included, so an
        	// IOException reaches the public constructor's caller as is.
        	throw rethrow(error);
        }
    }

    public final int charIndex(char ch) {
        int index;
        if ((index = ch - this.firstChar) >= 0 && index < this.asciiIndex.length) {
            return this.asciiIndex[index];
        }
        // Chars outside the cached range fall back to a search of charString, which gives -1 when
        // the char is absent.
        return this.charString.lastIndexOf(ch);
    }

    public final void drawGlyph(Graphics graphics, int glyph, int x, int y) {
        int packed = this.glyphSrc[glyph];
        graphics.setColor(0);
        // x is in bits 0-8, y in 9-17, width in 18-24 and height in 25-31, so 3 | 5<<9 | 8<<18 |
        // 12<<25 unpacks to (3, 5, 8, 12); anchor 20 is TOP|LEFT.
        graphics.drawRegion(this.glyphImage, packed & 511, packed >> 9 & 511,
            packed >> 18 & 127, packed >> 25 & 127, 0,
            x + this.glyphDx[glyph], y + this.glyphDy[glyph], 20);
    }

	/**
	 * Callers infer T as unchecked, which lets any Throwable escape without a throws clause; the
	 * method never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
		throw (T) e;
	}
}
