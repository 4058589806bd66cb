/*
 * Stand-in for ColorPanelView of the outside library afzkl.development.mColorPicker, which no
 * registry serves. Only the members ColorPickerDialog calls: a panel filled with its colour.
 */
package afzkl.development.mColorPicker.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPanelView extends View
{
	private final Paint paint = new Paint();

	public ColorPanelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setColor(int color)
	{
		paint.setColor(color);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
