/*
 * Receives a loaded bitmap for ThumbnailLoader. Kind 0 pads or crops it to a 16:9 frame before
 * delivering it with code 0, and any other kind delivers it unchanged with code 3.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

public final class ThumbnailBitmapCallback implements BitmapCallback
{
	public final int kind;
	public final ThumbnailLoader owner;

	public ThumbnailBitmapCallback(final ThumbnailLoader owner, final int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public final void onBitmapLoaded(final Bitmap bitmap) {
		switch (this.kind) {
			default: {
				this.owner.deliver(bitmap, 3);
				break;
			}
			case 0: {
				final LogHelper log = ThumbnailLoader.LOG;
				// draw the bitmap centered into a 16:9 frame of the same width
				Bitmap pad = null;
				if (bitmap != null) {
					int bw = bitmap.getWidth();
					final int bh = bitmap.getHeight();
					// Frame height is width*9/16 rounded. A 1280x600 bitmap gives a 720-pixel
					// frame with 60-pixel bands above and below. A taller 1280x960 bitmap gets top
					// -120 and loses 120 rows at each edge.
					final int ph = (int)(bw * 9.0f / 16.0f + 0.5f);
					final float top = (ph - bh) / 2.0f;
					final RectF src = new RectF(0.0f, top, (float)bw, bh + top);
					Bitmap.Config cfg = bitmap.getConfig();
					if (cfg == null) {
						cfg = Bitmap.Config.ARGB_8888;
					}
					pad = Bitmap.createBitmap(bw, ph, cfg);
					final Canvas canvas = new Canvas(pad);
					canvas.drawBitmap(bitmap, null, src, null);
				}
				// A null bitmap is delivered as null with code 0.
				this.owner.deliver(pad, 0);
				break;
			}
		}
	}
}
