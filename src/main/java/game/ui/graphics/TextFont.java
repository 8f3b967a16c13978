/*
 * Maps face, style and size codes to an Android typeface and text size, and measures text with
 * them. One static Paint is shared by all fonts. Construction and each measurement apply this
 * font's settings to it while holding its lock. CanvasPainter.setFont applies the same settings to
 * the painter's own Paint. Height and baseline are computed once, from the ascent and descent.
 */
package game.ui.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

public class TextFont {
	public static int FACE_SYSTEM = 0;
	public static int FACE_PROPORTIONAL = 32;
	public static int FACE_MONOSPACE = 64;

	public static int STYLE_BOLD = 1;
	public static int STYLE_PLAIN = 0;
	public static int SIZE_SMALL = 0;

	public static int ANCHOR_RIGHT = 8;
	public static int ANCHOR_BOTTOM = 16;
	public static int ANCHOR_BOTTOM_RIGHT = ANCHOR_BOTTOM | ANCHOR_RIGHT;

	public static int DIRECTION_NORMAL = 0;

	public static int STYLE_ITALIC = 1;
	public static int STYLE_UNDERLINE = 1 << 1;
	public static int STYLE_STRIKE = 1 << 2;

	// indexed by size >> 3
	private static float[] FONT_SIZES = { 22, 18, 25, 30 };

	private static Typeface[] TYPEFACES = new Typeface[8];

	private static byte[] SYNTHETIC_STYLES = new byte[8];

	static {
		// if font style exists, the SYNTHETIC_STYLES fields will be 0

		String face = null;

		// Index bits 0-1 are the requested Typeface style, and indexes 4 to 7 use the monospace
		// family. SYNTHETIC_STYLES records the style bits the created typeface lacks, which
		// applyTo then fakes.
		for (int i = 0; i < 8; i++) {
			if ((i & 4) != 0)
				face = "monospace";

			TYPEFACES[i] = Typeface.create(face, i & 3);
			SYNTHETIC_STYLES[i] = (byte) ((i & 3) & ~TYPEFACES[i].getStyle());
		}
	}

	static Paint paint;
	private static TextFont DEFAULT_FONT;
	private char[] charBuffer;
	private byte face;
	private byte style;
	private byte size;
	private byte height;
	private byte baseline;

	/**
	 * Metrics are rounded and kept as bytes. Ascent -23.2 and descent 5.9 give baseline 23 and
	 * height 29.
	 */
	private TextFont(int face, int style, int size) {
		this.face = (byte) face;
		this.style = (byte) style;
		this.size = (byte) size;

		// Holding the lock stops another font from reconfiguring the shared Paint between applying
		// and reading it.
		synchronized (paint) {
			Paint paint = getPaint();

			int ascent = Math.round(paint.ascent());
			int descent = Math.round(paint.descent());

			this.height = (byte) (descent - ascent);
			this.baseline = (byte) -ascent;
		}
	}

	static {
		// paint must exist before the default font is built, because the constructor locks and
		// configures it.
		paint = new Paint();
		paint.setAntiAlias(true);

		DEFAULT_FONT = new TextFont(FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL);
	}

	private Paint getPaint() {
		return applyTo(paint);
	}

	public static TextFont getFont(int face, int style, int size) {

		// Style may carry only the STYLE_BOLD bit, and size must be 0, 8 or 16, giving size-table
		// indexes 0, 1 and 2. The default combination returns the shared instance; any other
		// combination returns a new object.
		if (face != FACE_SYSTEM && face != FACE_PROPORTIONAL && face != FACE_MONOSPACE) {
			throw new IllegalArgumentException();
		}
		if (((style & ~(STYLE_BOLD)) != 0)) {
			throw new IllegalArgumentException();
		}
		if (size != SIZE_SMALL && size != ANCHOR_RIGHT && size != ANCHOR_BOTTOM) {
			throw new IllegalArgumentException();
		}

		if (face == FACE_SYSTEM && style == STYLE_PLAIN && size == SIZE_SMALL)
			return DEFAULT_FONT;

		return new TextFont(face, style, size);
	}

	public static TextFont getDefaultFont() {
		return DEFAULT_FONT;
	}

	public int getBaseline() {
		return baseline;
	}

	public int charWidth(char ch) {
		// The buffer is created lazily and reused by later calls on this font.
		if (charBuffer == null)
			charBuffer = new char[1];

		charBuffer[0] = ch;
		return charsWidth(charBuffer, 0, 1);
	}

	public int stringWidth(String str) {
		return substringWidth(str, 0, str.length());
	}

	public int substringWidth(String str, int offset, int len) {
		synchronized (paint) {
			return Math.round(getPaint().measureText(str, offset, len));
		}
	}

	public int charsWidth(char[] ch, int offset, int length) {
		synchronized (paint) {
			return Math.round(getPaint().measureText(ch, offset, length));
		}
	}

	Paint applyTo(Paint paint) {
		// Face bit 32 shifted down by 3 becomes index bit 2, so face 32 with style 1 gives index
		// 5.
		int index = (style & 3) | ((face & 32) >> 3);
		int synthetic = SYNTHETIC_STYLES[index];

		paint.setTypeface(TYPEFACES[index]);
		paint.setTextSize(FONT_SIZES[size >> 3]);

		// A missing bit 1 is faked with fake-bold text and a missing bit 2 with a 0.25 skew.
		paint.setFakeBoldText((synthetic & 1) != 0);
		paint.setTextSkewX((synthetic & 2) == 0 ? 0.0f : 0.25f);

		// When this is applied through CanvasPainter.setFont, the painter's stroke width also
		// becomes 0 (hairline) for later strokes.
		paint.setStrokeWidth(0);

		return paint;
	}

	public int getHeight() {
		return height;
	}
}
