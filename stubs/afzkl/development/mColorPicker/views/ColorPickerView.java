/*
 * Stand-in for ColorPickerView of the outside library afzkl.development.mColorPicker, which no
 * registry serves. Only the members ColorPickerDialog calls. A square chooses saturation (left to
 * right) and value (bottom to top), a strip on its right the hue (top to bottom) and, while the
 * alpha slider is visible, a strip below both the alpha (left to right).
 */
package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.OnColorChangedListener;

public class ColorPickerView extends View
{
	private static final float OFFSET_DP = 4f;
	private static final float STRIP_DP = 24f;
	private static final float SPACING_DP = 8f;

	private final float density;
	private final Paint paint = new Paint();

	private OnColorChangedListener listener;
	private boolean alphaSliderVisible;

	private int alpha = 0xff;
	private float hue;
	private float sat;
	private float val;

	/** The part a touch went down in (SV, HUE, ALPHA); it follows the finger. */
	private static final int SV = 0, HUE = 1, ALPHA = 2;
	private int tracked = SV;

	public ColorPickerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setOnColorChangedListener(OnColorChangedListener listener)
	{
		this.listener = listener;
	}

	public void setColor(int color, boolean callback)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		alpha = Color.alpha(color);
		hue = hsv[0];
		sat = hsv[1];
		val = hsv[2];
		invalidate();
		if (callback && listener != null)
			listener.onColorChanged(getColor());
	}

	public int getColor()
	{
		return Color.HSVToColor(alpha, new float[] { hue, sat, val });
	}

	public float getDrawingOffset()
	{
		return OFFSET_DP * density;
	}

	public void setAlphaSliderVisible(boolean visible)
	{
		alphaSliderVisible = visible;
		invalidate();
	}

	private RectF svRect()
	{
		float offset = getDrawingOffset();
		return new RectF(offset, offset, getWidth() - offset - (STRIP_DP + SPACING_DP) * density, hueRect().bottom);
	}

	private RectF hueRect()
	{
		float offset = getDrawingOffset();
		float bottom = getHeight() - offset - (alphaSliderVisible ? (STRIP_DP + SPACING_DP) * density : 0);
		return new RectF(getWidth() - offset - STRIP_DP * density, offset, getWidth() - offset, bottom);
	}

	private RectF alphaRect()
	{
		float offset = getDrawingOffset();
		return new RectF(offset, getHeight() - offset - STRIP_DP * density, getWidth() - offset, getHeight() - offset);
	}

	/** Where v lies between from and to, as 0..1. */
	private static float fraction(float v, float from, float to)
	{
		return Math.max(0f, Math.min(1f, (v - from) / (to - from)));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// below the hue strip is the alpha strip, right of the square the hue strip
			tracked = alphaSliderVisible && y > hueRect().bottom ? ALPHA
					: x > svRect().right ? HUE : SV;
		}
		if (event.getAction() != MotionEvent.ACTION_DOWN && event.getAction() != MotionEvent.ACTION_MOVE)
			return super.onTouchEvent(event);

		if (tracked == SV) {
			RectF sv = svRect();
			sat = fraction(x, sv.left, sv.right);
			val = 1f - fraction(y, sv.top, sv.bottom);
		} else if (tracked == HUE) {
			RectF hueStrip = hueRect();
			hue = 360f * fraction(y, hueStrip.top, hueStrip.bottom);
		} else {
			RectF alphaStrip = alphaRect();
			alpha = Math.round(255 * fraction(x, alphaStrip.left, alphaStrip.right));
		}
		invalidate();
		if (listener != null)
			listener.onColorChanged(getColor());
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int pureHue = Color.HSVToColor(new float[] { hue, 1f, 1f });
		RectF sv = svRect();
		paint.setStyle(Paint.Style.FILL);
		paint.setShader(new ComposeShader(
				new LinearGradient(sv.left, 0, sv.right, 0, Color.WHITE, pureHue, Shader.TileMode.CLAMP),
				new LinearGradient(0, sv.top, 0, sv.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP),
				PorterDuff.Mode.MULTIPLY));
		canvas.drawRect(sv, paint);

		RectF hueStrip = hueRect();
		int[] hues = new int[7];
		for (int i = 0; i < hues.length; i++)
			hues[i] = Color.HSVToColor(new float[] { 60f * i, 1f, 1f });
		paint.setShader(new LinearGradient(0, hueStrip.top, 0, hueStrip.bottom, hues, null, Shader.TileMode.CLAMP));
		canvas.drawRect(hueStrip, paint);

		RectF alphaStrip = alphaRect();
		if (alphaSliderVisible) {
			paint.setShader(new LinearGradient(alphaStrip.left, 0, alphaStrip.right, 0,
					getColor() & 0x00ffffff, getColor() | 0xff000000, Shader.TileMode.CLAMP));
			canvas.drawRect(alphaStrip, paint);
		}

		// markers at the chosen point of each part
		paint.setShader(null);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * density);
		paint.setColor(Color.GRAY);
		canvas.drawCircle(sv.left + sat * sv.width(), sv.bottom - val * sv.height(), 5 * density, paint);
		float hueY = hueStrip.top + hue / 360f * hueStrip.height();
		canvas.drawLine(hueStrip.left, hueY, hueStrip.right, hueY, paint);
		if (alphaSliderVisible) {
			float alphaX = alphaStrip.left + alpha / 255f * alphaStrip.width();
			canvas.drawLine(alphaX, alphaStrip.top, alphaX, alphaStrip.bottom, paint);
		}
	}
}
