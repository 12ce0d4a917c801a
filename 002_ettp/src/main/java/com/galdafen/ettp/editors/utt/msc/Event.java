package com.galdafen.ettp.editors.utt.msc;

import java.util.StringTokenizer;

import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;

/**
 * Base for one event drawn inside a Row. Subclasses supply the height and the painting; the bounds
 * default to an empty rectangle.
 */
public abstract class Event {
	private Row row = null;

	public Event() {
		// EMPTY
	}

	public void setRow(Row row) {
		this.row = row;
	}

	public Row getRow() {
		return this.row;
	}

	public abstract int getHeight(GC gc);

	public abstract void paint(GC gc);

	public void checkSize(GC gc) {
		return;
	}

	public Rectangle getBounds(GC gc) {
		return new Rectangle();
	}

	protected static void drawText(GC gc, String text, int x, int y) {
		// Consecutive CR/LF characters count as one break, so blank lines are dropped. Each line
		// is placed at index times its own measured height.
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			gc.drawString(token, x, y + i * gc.stringExtent(token).y, true);
			i++;
		}
	}

	/**
	 * Returns the extent of the given multi-line text. The height is the font
	 * height multiplied by the number of lines. On Linux the width is measured
	 * with a slightly larger font and padded.
	 * 
	 * @param gc
	 *            a GC
	 * @param text
	 *            a String
	 * @return a point containing the extent of the string
	 */
	protected static Point textExtent(GC gc, String text) {
		int width = 0;
		int height = 0;
		if (Platform.getOS().equals("linux")) {
			Font currentFont = gc.getFont();
			FontData fd = currentFont.getFontData()[0];
			// The temporary font is one point larger. The original font is restored before the new
			// one is disposed, so the GC never holds a disposed font.
			Font newFont = new Font(null, fd.getName(), fd.getHeight() + 1, fd.getStyle());
			gc.setFont(newFont);
			width = gc.textExtent(text).x + 3;
			gc.setFont(currentFont);
			newFont.dispose();
		} else {
			width = gc.textExtent(text).x;
		}
		int fontHeight = gc.getFontMetrics().getHeight();
		// Only non-empty lines count, and one pixel is added to each size. For example, three
		// lines with a font height of 15 give a height of 46; empty text gives 1.
		StringTokenizer st = new StringTokenizer(text, "\r\n");
		while (st.hasMoreTokens()) {
			st.nextToken();
			height += fontHeight;
		}
		return new Point(width + 1, height + 1);
	}
}
