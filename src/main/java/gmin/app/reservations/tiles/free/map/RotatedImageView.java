/*
 * Shows a bitmap turned by an angle in degrees given at construction. The rotation is baked in by
 * setImageBitmap: the bitmap is drawn, rotated about its center, onto a new ARGB_8888 bitmap of
 * the same size, and that copy is handed to ImageView. A later change to angle therefore affects
 * only bitmaps set afterwards.
 */
package gmin.app.reservations.tiles.free.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * An image view which draws its bitmap rotated by a fixed angle.
 */
public class RotatedImageView extends ImageView
{
	float angle;

	public RotatedImageView(Context context, float _angle)
	{
		super(context);
		angle = _angle;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.save();
        canvas.rotate(angle, getWidth()/2f, getHeight()/2f);
		canvas.restore();
	}

	@Override
	public void setImageBitmap(final Bitmap bm)
	{
		final Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		final Rect rect = new Rect(0, 0, bm.getWidth(), bm.getHeight());

		// The output keeps the source size, so rotated corners outside it are clipped: a 100 x 60
		// bitmap at 90 degrees keeps only its middle 60 x 60.
		final Bitmap output = Bitmap.createBitmap((int)(rect.width() * 1.0), 
												  (int)(rect.height() * 1.0),
												   Bitmap.Config.ARGB_8888);

		final Canvas canvas = new Canvas(output);

		Rect src = rect;
		Rect dst = new Rect( canvas.getWidth() / 2 - (int)(bm.getWidth() * 1.0 / 2),
							 canvas.getHeight() / 2 - (int)(bm.getHeight() * 1.0 / 2), 
							 canvas.getWidth() / 2 + (int)(bm.getWidth() * 1.0 / 2), 
							 canvas.getHeight() / 2 + (int)(bm.getHeight() * 1.0 / 2));
		// At angle 0 the bitmap is copied without the filtering paint.
		if (angle == 0.0f)
			canvas.drawBitmap(bm, src, dst, null);
		else
		{
			canvas.save();
			canvas.rotate(angle,  canvas.getWidth()/2, canvas.getHeight()/2);

			canvas.drawBitmap(bm, src, dst, paint);
			canvas.restore();
		}
		
		super.setImageBitmap(output);
	}
}
