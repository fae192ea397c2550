/*
 * LinearLayout that uses its first hardware-accelerated draw to store the canvas's maximum bitmap
 * width and height in MaxTextureSize's static fields. After that first onDraw it turns drawing
 * back off.
 */
package wsmr.music.ghanagospel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout
{

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// A LinearLayout skips onDraw by default; this flag makes the one measuring pass run.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Record the hardware canvas bitmap limits, then stop drawing
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated())
		{
			MaxTextureSize.maxWidth = canvas.getMaximumBitmapWidth();
			MaxTextureSize.maxHeight = canvas.getMaximumBitmapHeight();
		}

		setWillNotDraw(true);
	}
}
