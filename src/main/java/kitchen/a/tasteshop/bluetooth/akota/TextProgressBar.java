/*
 * Progress bar that also draws a text label, "0%" at first, near its right edge and centred
 * vertically. Every constructor calls initialize to pick a text size and colour, onDraw picks a
 * right margin by the same density buckets, and setProgressText swaps the label and requests a
 * redraw.
 */
package kitchen.a.tasteshop.bluetooth.akota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import kitchen.a.tasteshop.R;

public class TextProgressBar extends ProgressBar {

	private String text;
	private Paint paint;

	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public TextProgressBar(Context context) {
		super(context);
		initialize();
	}

	/**
	 * Sizes are raw pixels per density bucket; densities not listed, such as medium and low, fall
	 * to the default of 50.
	 */
	public void initialize () {
		text = "0%";
		paint = new Paint();
		int density= getResources().getDisplayMetrics().densityDpi;
		switch(density)
		{
			case DisplayMetrics.DENSITY_TV:
				paint.setTextSize(14);
				break;
			case DisplayMetrics.DENSITY_HIGH:
				paint.setTextSize(16);
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				paint.setTextSize(30);
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				paint.setTextSize(40);
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				paint.setTextSize(50);
				break;
			default:
				paint.setTextSize(50);
		}
		paint.setColor(getResources().getColor(R.color.ak_color_00b));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Rect r = new Rect();
		paint.getTextBounds(this.text, 0, this.text.length(), r);
		int x = 0;
		// Unlisted densities take the 140-pixel margin, as they take the largest text size.
		int density= getResources().getDisplayMetrics().densityDpi;
		switch(density)
		{
			case DisplayMetrics.DENSITY_TV:
				x = getWidth()- 70;
				break;
			case DisplayMetrics.DENSITY_HIGH:
				x = getWidth()- 80;
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				x = getWidth()- 100;
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				x = getWidth()- 120;
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				x = getWidth()- 140;
				break;
			default:
				x = getWidth()- 140;
		}

		// Text bounds sit above the baseline, so centerY is negative; with height 100 and bounds
		// from -30 to 0, centerY is -15 and the baseline lands at 65, centring the text.
		int y = (getHeight() / 2) - r.centerY();
		canvas.drawText(this.text, x, y, this.paint);
	}

	/**
	 * Synchronized on the same lock as onDraw; invalidate schedules the redraw that shows the new
	 * text.
	 */
	public synchronized void setProgressText(String text)
	{
		this.text = text;
		drawableStateChanged();
		invalidate();
	}
}
