/*
 * Wraps an Android Canvas with integer-coordinate drawing of lines, rectangles, arcs, text,
 * bitmaps and transformed bitmap regions, each placed through anchor bits. Every call reconfigures
 * the one shared Paint through preparePaint, and color, font and style settings stay on it until
 * changed. translate keeps running totals that setClip needs to undo and redo the canvas
 * translation when it replaces the clip. drawRegionTransformed calls setClip itself, so the clip
 * stays narrowed to the last transformed region. Text calls measure with the current TextFont and
 * turn the anchor point into a baseline position.
 */
package game.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Stack;

public class CanvasPainter {

	static Matrix MATRIX = new Matrix();
	public static Stack clipStack = new Stack();

	public Canvas canvas;

	private TextFont font;
	private int color, translateX, translateY;
	private char[] charBuffer;

	/**
	 * Reused as the scratch rectangle in drawRoundRect, so no RectF is allocated per call.
	 */
	private RectF clipRect;
	/**
	 * Last clip passed to setClip, in translated coordinates; the constructor starts width and
	 * height at the canvas size.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private Path path;

	float[] transform = { -1, 0, 0, //
			0, 1, 0, //
			0, 0, 1 };

	int mirror = 0;

	public CanvasPainter() {

	}

	public CanvasPainter(Canvas canvas) {
		this.canvas = canvas;

		this.clipWidth = canvas.getWidth();
		this.clipHeight = canvas.getHeight();
		// One Paint serves every call; preparePaint overrides anti-aliasing and style on each
		// draw, so the anti-alias setting here lasts only until the first one.
		this.paint = new Paint();
		this.paint.setAntiAlias(true);

		this.paint.setStrokeWidth(1);
		// 直线的笔触
		this.paint.setStrokeCap(Paint.Cap.SQUARE);

		// The values 1 and 16 pass getFont's checks, and 16 >> 3 = 2 picks text size 25. Unlike
		// setFont, this does not apply the font to paint, so text is measured with it but drawn
		// with the Paint's own typeface and size until setFont is called.
		this.font = TextFont.getFont(TextFont.FACE_SYSTEM, TextFont.STYLE_ITALIC, TextFont.ANCHOR_BOTTOM);

		charBuffer = new char[1];

		clipRect = new RectF();
		path = new Path();
	}

	/**
	 * Converts an anchored y into the baseline y that drawText takes. Bit 0x20 moves up by the
	 * full font height and bit 2 by half of it; with bit 0x40 set neither applies. The baseline
	 * offset is always added, e.g. height 30, baseline 24, y 100, anchor 0x20 gives 94.
	 */
	private static int adjustY(int y, TextFont font, int anchor) {

		if ((anchor & 0x40) == 0) {
			if ((anchor & 0x20) != 0) {
				y -= font.getHeight();
			} else if ((anchor & 2) != 0) {
				y -= font.getHeight() >> 1;
			}
		}
		return y + font.getBaseline();
	}

	/**
	 * Bit 1 centres the width on x, otherwise bit 8 makes x the right edge; width 40 at x 100
	 * gives 80 or 60.
	 */
	private static int adjustX(int x, int width, int anchor) {
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			x -= width;
		}
		return x;
	}

	public Paint paint;

	// style: 0 = fill, 1 = stroke, 2 = anti-aliased fill
	private Paint preparePaint(int style) {
		Paint p = this.paint;

		// Only style 2, which the text calls use, turns anti-aliasing on, and the change stays on
		// the shared Paint until the next call.
		p.setAntiAlias(style == 2);
		p.setStyle(style == 1 ? Paint.Style.STROKE : Paint.Style.FILL);

		return p;
	}

	public int getColor() {
		return color;
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		charBuffer[0] = ch;
		drawChars(charBuffer, 0, 1, x, y, anchor);
	}

	/**
	 * Any alpha byte is dropped and the paint is forced opaque, so 0x80FF0000 is stored as
	 * 0xFF0000.
	 */
	public void setColor(int rgb) {
		rgb &= 0xffffff;
		color = rgb;
		paint.setColor(0xff000000 | rgb);
	}

	public void translate(int x, int y) {
		// Zero offsets skip the canvas call. The totals are kept because setClip must undo and
		// reapply them around its save and restore.
		if ((x | y) != 0) {
			translateX += x;
			translateY += y;
			canvas.translate(x, y);
		}
	}

	public void setRgbColor(int r, int g, int b) {
		// A component outside 0..255 has bits above the low eight, so OR-ing and shifting by 8
		// catches it, e.g. 256 >> 8 = 1; negative values fail as well because the sign bit
		// survives the shift.
		if (((r | g | b) >> 8) != 0)
			throw new IllegalArgumentException();

		this.color = (r << 16) | (g << 8) | b;
		paint.setColor(0xff000000 | this.color);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {

		Paint p = preparePaint(1);
		int tmp;
		// Endpoints are ordered top to bottom, and the half-pixel offsets centre the one-pixel
		// stroke on the integer pixel.
		if (y1 > y2) {
			tmp = y1;
			y1 = y2;
			y2 = tmp;

			tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, p);
	}

	public void fillArc(int x, int y, int w, int h, int s, int e) {
		// Passing true to drawArc closes the filled shape through the oval's centre, which gives a
		// pie slice.
		RectF oval = new RectF(x, y, x + w, y + h);
		// The paint is prepared for filling before use. s and e are
		// start and sweep in degrees.
		canvas.drawArc(oval, s, e, true, preparePaint(0));
	}

	public void setFont(TextFont f) {
		// A null font falls back to the default, and the font is applied to the shared Paint so
		// that drawn text matches the widths the font measures.
		if (f == null)
			f = TextFont.getDefaultFont();

		this.font = f;
		f.applyTo(paint);
	}

	public void drawImage(ImageBuffer image, int x, int y, int anchor) {
		this.drawBitmap(image.getBitmap(), x, y, anchor);
	}

	public void drawRegion(ImageBuffer image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
		// A scale of 10 means 1:1, and flip false allows the one-pixel corrections for odd sizes.
		drawRegionTransformed(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor, 10, false);
	}

	public void drawRegionTransformed(ImageBuffer image_src, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor, int scale, boolean flip) {

		// flipX and flipY are one-pixel corrections for an odd width or height under mirroring or
		// rotation; flip true suppresses them. For example, transform 2 with width 15 gives flipX
		// 1.
		int flipX = 0;
		int flipY = 0;
		mirror = 1;
		switch (transform) {
		case 0:
			break;
		case 2:
			mirror = -1;
			if (width % 2 != 0 && !flip)
				flipX = 1;
			break;
		case 3:
			if (width % 2 != 0 && !flip)
				flipY = 1;
			break;
		case 4:
		case 7:
			mirror = -1;
			if (height % 2 != 0 && !flip)
				flipX = 1;

			break;
		default:
			break;
		}

		// A region that runs past the right or bottom edge of the source draws nothing.
		if (width > image_src.getWidth() - x_src || height > image_src.getHeight() - y_src)
			return;

		// The scale is in tenths: 0 counts as 10, and 15 gives 1.5.
		int scalePixel = (scale == 0) ? 10 : scale;

		float scaleFloat = (((float) scalePixel) / 10f);

		// The anchor bits move the destination to the region's top-left, using the unrotated width
		// and height.
		if ((anchor & 2) != 0)
			y_dest -= height >> 1;
		else if ((anchor & 0x20) != 0)
			y_dest -= height;

		if ((anchor & 8) != 0)
			x_dest -= width;
		else if ((anchor & 1) != 0)
			x_dest -= width >> 1;

		// m stays null for transform 0 and for unlisted values. Each case maps the whole source
		// bitmap so that the chosen region lands at the destination, and the clip set below hides
		// the rest.
		Matrix m = null;

		switch (transform) {
		case 0:
			break;
		case 1:
			m = new Matrix();
			m.postScale(1.0f, -1.0f);
			m.postTranslate(0, (height));
			m.postTranslate(x_dest - x_src, y_dest + y_src);
			break;

		case 2:
			// 镜像
			m = new Matrix();
			// Example at scale 10 with x_dest 100, x_src 20 and width 16: the shift is 136, so
			// source x 20 maps to 116 and x 36 maps to 100, filling 100..116. The scale terms keep
			// the scaled region centred on its unscaled box.
			m.postScale((float) -1 * scaleFloat, (float) 1 * scaleFloat);

			m.postTranslate((x_dest + x_src * scaleFloat) + width * scaleFloat - flipX - (width * scaleFloat - width) / 2, y_dest - y_src * scaleFloat - (height * scaleFloat - height) / 2);

			break;
		case 5:
			// 顺时针旋转90度
			m = new Matrix();
			// Rotating about the region's centre and then shifting by half the width/height
			// difference puts the rotated box's top-left back at the origin before it moves to the
			// destination.
			m.setRotate(90, width >> 1, height >> 1);
			m.postTranslate(-((width - height) >> 1), -((height - width) >> 1));

			m.postTranslate(x_dest + y_src, y_dest - x_src);
			break;

		case 6:
			// 逆时针旋转90度
			m = new Matrix();
			// Rotating 270 degrees about the origin moves the source box above the x-axis, and
			// shifting by width brings it back to y >= 0.
			m.setRotate(270);
			m.postTranslate(0, (width));

			m.postTranslate(x_dest - y_src, y_dest + x_src);
			break;

		case 3:
			// 顺时针旋转180度
			m = new Matrix();
			// Rotating about the centre of a width x height box sends source x to width - x, so
			// x_src is added to the destination rather than subtracted.
			m.setRotate(180, width >> 1, height >> 1);
			m.postTranslate(x_dest + x_src, y_dest + y_src);
			break;
		case 4:
			// 需要剪切旋转+镜像
			m = new Matrix();
			// Same rotation and recentring as case 5, plus a horizontal mirror about the region's
			// centre.
			m.setRotate(90, width >> 1, height >> 1);
			m.postScale(-1, 1, width >> 1, height >> 1);
			m.postTranslate(-((width - height) >> 1), -((height - width) >> 1));
			m.postTranslate(x_dest - y_src - flipX * 2, y_dest - x_src);

			break;
		case 7:
			// 需要剪切旋转+镜像
			m = new Matrix();
			// Like case 4 but rotated 270 degrees, with flipX applied once instead of twice.
			m.setRotate(270, width >> 1, height >> 1);

			// 单次左右对换
			m.postScale(-1, 1, width >> 1, height >> 1);

			// 对齐偏移
			m.postTranslate(-((width - height) >> 1), -((height - width) >> 1));

			m.postTranslate(x_dest - y_src - flipX, y_dest + x_src);
			break;
		default:
			break;
		}

		if (transform == 0 && scalePixel == 10)
			canvas.drawBitmap(image_src.bitmap, (x_dest - x_src), (y_dest - y_src), paint);
		else {

			// rotated by 90 or 270 degrees: width and height of the clip are swapped
			if (transform != 5 && transform != 6 && transform != 7 && transform != 4) {

				// The clip is the destination box grown by the scale about its centre. For width
				// 20 at scale 15, (int)(20 * 0.5) = 10, so the clip starts 5 px left and is 30
				// wide.
				setClip((int) (x_dest) - (((int) (width * (scaleFloat - 1))) >> 1) - flipX, (int) (y_dest) - (((int) (height * (scaleFloat - 1))) >> 1) - flipY, (int) (width * scaleFloat), (int) (height * scaleFloat));
			} else {
				setClip((int) (x_dest) - (((int) (width * (scaleFloat - 1))) >> 1) - flipX, (int) (y_dest) - (((int) (height * (scaleFloat - 1))) >> 1), (int) (height * scaleFloat), (int) (width * scaleFloat));
			}

			// 这里需要综合的考虑 1. 针对矩阵变化 2. 针对坐标平移
			if (scalePixel != 10 && transform != 2) {
				if (m == null)
					m = new Matrix();

				// Transform 2 already has the scale in its matrix. For the others, scaling is
				// appended about the region's centre, followed by a shift to the destination minus
				// the scaled source offset.
				m.postScale((float) scaleFloat, (float) scaleFloat, width / 2.0f, height / 2.0f);
				m.postTranslate(x_dest - x_src * scaleFloat, y_dest - y_src * scaleFloat);
			}

			canvas.drawBitmap(image_src.bitmap, m, paint);
		}
	}

	public void setClip(int x, int y, int width, int height) {

		// OR-ing the two sizes gives a negative result if either one is negative, and the clip
		// then becomes empty.
		if ((width | height) < 0) {
			width = height = 0;
		}
		try {
			// Each call replaces the previous clip instead of intersecting with it. An earlier
			// save is restored, which also undoes later translations; otherwise the accumulated
			// translation is undone directly. The state is then saved and the totals reapplied.
			if (canvas.getSaveCount() > 1) {
				canvas.restore();
			} else {
				canvas.translate(-translateX, -translateY);
			}

			canvas.save();
			canvas.translate(translateX, translateY);
			canvas.clipRect(x, y, x + width, y + height);
			clipX = x;
			clipY = y;
			clipWidth = width;
			clipHeight = height;

		} catch (Exception err) {
			// Failures are printed and swallowed, and the canvas keeps whatever state it reached.
			err.printStackTrace();
		}

	}

	public void drawBitmap(Bitmap image, int x_pos, int y_pos, int anchor) {
		// Bit 8 takes precedence over bit 1, and bit 0x20 over bit 2. A 40x20 image at (100,50)
		// with anchor 1|0x20 is drawn at (80,30).
		int adjust = (anchor & 1) > 0 ? image.getWidth() >> 1 : 0;

		int adjustx = (anchor & 8) > 0 ? image.getWidth() : adjust;

		adjust = (anchor & 2) > 0 ? image.getHeight() >> 1 : 0;

		int adjusty = (anchor & 0x20) > 0 ? image.getHeight() : adjust;

		canvas.drawBitmap(image, x_pos - adjustx, y_pos - adjusty, paint);

	}

	public void drawString(String str, int x, int y, int anchor) {
		drawStringRange(str, 0, str.length(), x, y, anchor);
	}

	public void drawStringRange(String str, int offset, int len, int x, int y, int anchor) {

		// The width is measured only when a horizontal anchor needs it, on the full string with
		// offsets, before the substring is cut out.
		if ((anchor & (1 | 8)) != 0) {
			x = adjustX(x, this.font.substringWidth(str, offset, len), anchor);
		}
		y = adjustY(y, this.font, anchor);
		if ((offset != 0 || len != str.length())) {
			str = str.substring(offset, offset + len);
			len = str.length();
		}
		canvas.drawText(str, x, y, preparePaint(2));
	}

	public void drawChars(char[] characters, int offset, int length, int x, int y, int anchor) {
		if ((anchor & (1 | 8)) != 0)
			x = adjustX(x, this.font.charsWidth(characters, offset, length), anchor);
		y = adjustY(y, this.font, anchor);
		canvas.drawText(characters, offset, length, x, y, preparePaint(2));
	}

	public void drawRgb(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {

		Bitmap.Config config;
		// Without processAlpha the pixels go into an RGB_565 bitmap, which drops alpha and reduces
		// colour to 16 bits. A new bitmap is allocated on each call.
		if (processAlpha)
			config = Bitmap.Config.ARGB_8888;
		else
			config = Bitmap.Config.RGB_565;

		// copy the data to a bitmap.
		Bitmap image = Bitmap.createBitmap(width, height, config);
		// scanlength is the row stride within rgbData, counted from offset.
		image.setPixels(rgbData, offset, scanlength, 0, 0, width, height);

		canvas.drawBitmap(image, x, y, paint);

	}

	public TextFont getFont() {

		return this.font;
	}

	public void drawRect(int x, int y, int width, int height) {

		// A negative size draws nothing, and 0x0 strokes a single pixel. A zero width or height
		// falls back to drawLine. Otherwise the half-pixel offsets make the stroke cover width+1
		// by height+1 pixels.
		if (((width | height) >= 0)) {
			if ((width | height) == 0) {
				canvas.drawRect(x, y, x + 1, y + 1, preparePaint(1));
			} else if (width == 0) {
				drawLine(x, y, x, y + height);
			} else if (height == 0) {
				drawLine(x, y, x + width, y);
			} else {
				canvas.drawRect(x + .5f, y + .5f, x + width + .5f, y + height + .5f, preparePaint(1));
			}
		}
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// arcWidth and arcHeight are full corner diameters; halving them gives the radii.
		RectF oval = clipRect;
		oval.set(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f);
		canvas.drawRoundRect(oval, arcWidth * 0.5f, arcHeight * 0.5f, preparePaint(1));
	}

	public int getTranslateX() {

		return this.translateX;
	}

	public void fillRect(int x, int y, int width, int height) {
		// Unlike drawRect, the fill covers exactly width x height pixels.
		canvas.drawRect(x, y, x + width, y + height, preparePaint(0));
	}

	public int getTranslateY() {

		return this.translateY;
	}

}
