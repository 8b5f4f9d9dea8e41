/*
 * Renders text from one PNG atlas of fixed-size cells, reading the glyph list, the per-glyph
 * widths and the image from a resource in the constructor. A glyph is found by taking the low four
 * bits of its character as one of 16 buckets of (character, glyph index) pairs, and that index
 * selects both its atlas cell and its width. Measuring, wrapping and drawing all use charWidth: a
 * glyph advances its width plus one pixel of spacing, and a space advances half the cell width.
 * Drawing clips to each glyph's cell and draws the whole atlas offset so only that cell shows.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {

	/**
	 * spaceWidth is half the cell width rounded down, e.g. a 9-pixel cell gives 4.
	 */
	public final int charHeight, spaceWidth;

	private Image atlas;
	private short[] glyphX, glyphY;
	private byte[] glyphWidths;

	/**
	 * Bucket n holds the pairs for characters whose code ends in the four bits n, stored flat as
	 * character, glyph index, character, glyph index.
	 */
	private int[][] charMap = new int[ 16 ][];

	/**
	 * Any of these bits in an align value makes drawChars measure the text before drawing.
	 */
	private static int alignMask = Graphics.HCENTER | Graphics.RIGHT | Graphics.BOTTOM | Graphics.VCENTER;

	/**
	 * When set, entry i moves the i-th drawn character down by that many pixels; it is static, so
	 * it affects every font, and it must be at least as long as any array drawn while set.
	 */
	public static int[] charOffsets = null;

	// the font resource: a byte not used, glyphs per atlas row, cell width, cell height, the glyphs (UTF),
	// one width byte per glyph, then the length and bytes of the PNG atlas
	public BitmapFont(String resPath) {
		try {
			DataInputStream is = new DataInputStream(getClass().getResourceAsStream(resPath));
			
			is.readByte();

			
			byte charsPerRow = is.readByte();
			byte cellWidth = is.readByte();
			byte cellHeight = is.readByte();
			charHeight = cellHeight;
			// spaceWidth is taken from the cell width, not from any glyph width.
			spaceWidth = cellWidth >> 1;

			char[] glyphs = is.readUTF().toCharArray();

			int charCount = glyphs.length;
			glyphX = new short[charCount];
			glyphY = new short[charCount];

			int i, j;
			int[] charCounts = new int[ 16 ];
			for (i = 0; i < charCount; i++) {
				// Counting first lets each bucket be allocated at its exact size before it is
				// filled.
				charCounts[ glyphs[ i ] & 0xF ]++;
			}
			
			j = 16;
			while ( --j >= 0)
				charMap[ j ] = new int[ (charCounts[ j ] << 1) ];

			int[] tempIds = new int[ 16 ];
			char tempChar;
			for (i = 0; i < charCount; i++) {
				tempChar = glyphs[ i ];

				// Glyphs fill the atlas row by row; with 16 per row and 8x10 cells, glyph 17 sits
				// at (8, 10).
				glyphX[ i ] = (short) (i % charsPerRow * cellWidth);
				glyphY[ i ] = (short) (i / charsPerRow * cellHeight);

				char tempMask = (char) (tempChar & 0xF);

				charMap[ tempMask ][ tempIds[ tempMask ] ] = tempChar;
				charMap[ tempMask ][ tempIds[ tempMask ] + 1 ] = i;
				tempIds[ tempMask ] += 2;

			}

			glyphWidths = new byte[ charCount ];
			for (i = 0; i < charCount; i++) {
				
				// Widths are in the same order as the glyph string, so glyphWidths shares its
				// index with glyphX and glyphY.
				glyphWidths[ i ] = is.readByte();
			
			}

			byte[] imageData = new byte[ is.readInt() ];
			is.readFully(imageData);
			is.close();
			is = null;
			System.gc();
			
			atlas = Image.createImage(imageData, 0, imageData.length);
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while reading the header, widths or image surfaces to the caller as an
			// IllegalArgumentException.
			throw new IllegalArgumentException();
		}
	}

	public String[] wrapText(String text, int maxWidth) {

		// Starts with 10 slots and grows by 5 whenever it fills; unused slots are dropped at the
		// end.
		String[] returnData = new String[ 10 ];

		int foundLines = 0;

		int splitCount = 10;

		char[] chars = text.toCharArray();

		// k: start of the current line, end: last position where the line may be split
		int x = 0, i = 0, j = 0, k = 0, end = 0;
		// x is the width of the current line so far, and w is the width since the last split
		// point, which moves to the next line when the line breaks at that point.
		int w = 0, atCommand = 0;

		boolean writeBuffer = false;
		boolean forceWrite = false;
		boolean escape = false;

		while (!forceWrite) {
			if (i != chars.length) {

				char charAt = chars[ i ];

				if (escape) {
					if (charAt == 'n') {
						k = i + 1;
					} else {
						writeBuffer = true;
						atCommand = 1;

						// A backslash followed by i, g, j, t or d is emitted as its own
						// five-character line starting at the backslash; any other letter gives a
						// two-character line.
						if (charAt == 'i' || charAt == 'g' || charAt == 'j' || charAt == 't' || charAt == 'd') {
							end = i + 4;
							k = i - 1;
						} else {
							end = i + 1;
							k = i - 1;
						}
						w = 0;
					}

					escape = false;

				} else {

					if (charAt == '\n') {
						writeBuffer = true;
						end = i;
						w = 0;
					} else if (charAt == '\\') {
						escape = true;
						// Text gathered before a backslash, or the empty text before a
						// backslash-n, is flushed as a line ending just before the backslash.
						if (k < i || chars[ i + 1 ] == 'n') {
							writeBuffer = true;
							end = i;
							w = 0;
						}

					} else if (charAt == ' ') {

						x += spaceWidth;
						end = i;

						w = 0;

					} else {

						int charW = charWidth(charAt) + 1;
						w += charW;
						x += charW;

						// With all glyphs 4 wide, space 3 and maxWidth 20, "ab cd" overflows at d
						// (x = 23), so "ab" is written and "cd" starts a line with x = 10.
						if (x > maxWidth)
							writeBuffer = true;
					}

				}

			} else {
				end = i;
				forceWrite = true;
				// nothing is left to write when the line start lies past the end of the text
				writeBuffer = k <= i;
			}

			if (writeBuffer) {

				if (foundLines >= splitCount) {
					splitCount += 5;
					String[] strData = new String[ splitCount ];
					j = returnData.length;
					while (--j >= 0)
						strData[ j ] = returnData[ j ];
					returnData = strData;
				}

				// no split point inside the line: cut at the current position
				boolean noSplit = end <= k;

				if (noSplit) {
					end = i;
				}

				returnData[ foundLines ] = new String(chars, k, end - k);

				if (noSplit || atCommand == 1) {
					k = end;
					// a word cut at the current position starts the next line with its current character
					x = w = noSplit && !forceWrite ? charWidth(chars[ i ]) + 1 : 0;
				} else {
					// Skipping end drops the space or newline at the split point from both lines.
					k = end + 1;
					x = w;
				}

				writeBuffer = false;
				atCommand = 0;
				foundLines++;
				
			} 
			
			i++;
			

		}

		// A trailing empty line, e.g. from text ending in a newline, is not returned.
		if (returnData[ foundLines - 1 ].length() == 0)
			foundLines--;

		String[] lines = new String[ foundLines ];
		j = lines.length;
		while (--j >= 0)
			lines[ j ] = returnData[ j ];

		return lines;
	}

	public int measureWidth(String str) {
		return measureChars(str.toCharArray(), 0, str.length());
	}

	public int measureChars(char[] data, int ofs, int length) {
		int width = 0;
		int remaining = length;

		while (--remaining >= 0) {
			// Each character but the last adds one pixel of spacing unless it is a space, so "ab"
			// with widths 5 and 6 measures 12.
			char curChar = data[ ofs ];
			width += charWidth(curChar);
			if (curChar != ' ' && remaining != 0)
				width++;
			ofs++;
		}

		return width;
	}

	public int charWidth(char character) {
		if (character == ' ') {
			return this.spaceWidth;
		}
		int glyphId = indexOfChar(character);
		return glyphId == -1 ? 0 : glyphWidths[ glyphId ];
	}

	private int indexOfChar(int asciiCode) {

		int[] indexArray = charMap[ asciiCode & 0xF ];

		for (int i = indexArray.length - 2; i >= 0; i -= 2) {

			if (indexArray[ i ] == asciiCode) {
				return indexArray[ i + 1 ];
			}

		}

		return -1;
	}

	public void drawString(Graphics g, String str, int x, int y, int align) {
		drawChars(g, str.toCharArray(), x, y, align);
	}

	public void drawChars(Graphics g, char[] data, int x, int y, int align) {
		// Horizontal and vertical alignment are applied independently; RIGHT takes priority over
		// HCENTER and BOTTOM over VCENTER.
		if ((align & alignMask) > 0) 
		{
			int textWidth = this.measureChars(data, 0, data.length);
			
			if ((align & Graphics.RIGHT) > 0) 
			{
				x -= textWidth;
			} 
			else 
			{
				if ((align & Graphics.HCENTER) > 0) 
				{
					x -= textWidth / 2;
				}
			}

			if ((align & Graphics.BOTTOM) > 0) 
			{
				y -= this.charHeight;
			} 
			else 
			{
				if ((align & Graphics.VCENTER) > 0) 
				{
					y -= this.charHeight / 2;
				}
			}

		}

		this.drawGlyphs(g, data, x, y);
	}

	private void drawGlyphs(Graphics g, char dataArray[], int x, int y) {

		int clipStartX = g.getClipX();
		int clipStartY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int length = dataArray.length;
		int charAdd = 0;
		g.setClip(clipStartX, clipStartY, clipWidth, clipHeight);
		for (int i = 0; i < length; i++) { 

			char charC = dataArray[ i ];
			if (charOffsets != null)
				charAdd = charOffsets[ i ];

		
			if (charC == ' ') {
				x += this.spaceWidth;
			} else {

				int glyphId = this.indexOfChar(charC);

				// Characters missing from the font draw nothing and do not advance x.
				if (glyphId != -1) {
					int gWidth = this.glyphWidths[ glyphId ];
					int gY = y + charAdd;
					// Intersecting the clip with the glyph's cell means only that cell of the
					// atlas drawn below is visible; the clip saved above is restored after each
					// glyph.
					g.clipRect(x, gY, gWidth, this.charHeight);
					g.drawImage(this.atlas, x - this.glyphX[ glyphId ], gY - this.glyphY[ glyphId ], Graphics.TOP | Graphics.LEFT);
					g.setClip(clipStartX, clipStartY, clipWidth, clipHeight);
					x += gWidth + 1;
				}

			}

		}

		g.setClip(clipStartX, clipStartY, clipWidth, clipHeight); // restore the original clip

	}

}
