/*
 * Holds one Bitmap and supplies what the painter needs: blank white images, images decoded from
 * the app's assets, pixel reads, and a CanvasPainter that draws into a mutable bitmap.
 */
package game.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.obvator.sanguo.GameActivity;

import java.io.IOException;
import java.io.InputStream;

public class ImageBuffer {
	/**
	 * ImageBuffer类 主要用到了Android API的Bitmap类
	 **/

	public Bitmap bitmap;

	private ImageBuffer(Bitmap b) {
		bitmap = b;
	}

	/**
	 * 创建白色的空白图片
	 */
	static public ImageBuffer createBlankImage(int width, int height) {
		// RGB_565 has no alpha, so blank images are opaque. createBitmap returns a mutable bitmap,
		// so getGraphics accepts these images.
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		b.eraseColor(Color.WHITE);

		return new ImageBuffer(b);
	}

	static public ImageBuffer loadImage(String resourcename) throws IOException {

		Bitmap bmp = null;

		// Slashes are stripped rather than resolved, so "a/b.png" opens the asset "ab.png".
		resourcename = resourcename.replace("/", "");

		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_4444 is only a preference, and the decoder may choose another config.
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		InputStream resource = GameActivity.getInstance().getResources().getAssets().open(resourcename);

		try {
			bmp = BitmapFactory.decodeStream(resource, null, options);
		} catch (Exception ex) {
			// Memory is collected before the failure is rethrown as an IOException; the finally
			// block closes the stream in every case.
			System.gc();
			throw new IOException("Cannot decode image: " + resourcename, ex);
		} finally {
			resource.close();
		}

		return new ImageBuffer(bmp);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void getRgb(int[] rgbData, int offset, int stride, int x, int y, int width, int height) {
		// Pixels come back as packed ARGB ints, and stride is the row length within rgbData.
		bitmap.getPixels(rgbData, offset, stride, x, y, width, height);
	}

	/**
	 * 把图片擦成白色后返回在其上绘制的画布，图片必须是可变的
	 */
	public CanvasPainter getGraphics() {
		// loadImage does not request mutable bitmaps, so its images are rejected here. Each call
		// wipes the existing content to white.
		if (!bitmap.isMutable()) {
			throw new IllegalStateException();
		}

		bitmap.eraseColor(Color.WHITE);

		return new CanvasPainter(new Canvas(bitmap));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

}
