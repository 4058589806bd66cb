/*
 * Shows a color picker inside an alert dialog, with one panel fixed at the starting color and
 * another that follows the picker. The dialog registers itself as the picker's change listener, so
 * each change the picker reports is copied into the new-color panel. Callers read the final choice
 * back from the picker through getSelectedColor.
 */
package afzkl.development.mColorPicker;

import afzkl.development.mColorPicker.views.ColorPanelView;
import afzkl.development.mColorPicker.views.ColorPickerView;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.evneria.android.icssync.R;

import unnamed.OnColorChangedListener;

public class ColorPickerDialog extends AlertDialog implements OnColorChangedListener
{
    private ColorPickerView colorPickerView;
    private ColorPanelView oldColorPanel;
    private ColorPanelView newColorPanel;

    public ColorPickerDialog(Context context, int initialColor)
    {
        super(context);

        getWindow().setFormat(PixelFormat.RGBA_8888);

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_color_picker, null);

        setView(layout);

        setTitle("Pick a Color");

        colorPickerView = (ColorPickerView) layout.findViewById(R.id.colorpickerview_pickerview);
        oldColorPanel = (ColorPanelView) layout.findViewById(R.id.colorpickerview_oldcolorpanel);
        newColorPanel = (ColorPanelView) layout.findViewById(R.id.colorpickerview_newcolorpanel);

        ((LinearLayout) oldColorPanel.getParent()).setPadding(Math.round(colorPickerView.getDrawingOffset()), 0,
                                                              Math.round(colorPickerView.getDrawingOffset()), 0);

        // The listener is set before the picker's color is set below, so any change the picker
        // reports during that call already reaches the new-color panel.
        colorPickerView.setOnColorChangedListener(this);

        oldColorPanel.setColor(initialColor);
        colorPickerView.setColor(initialColor, true);
    }

    @Override
    public final void onColorChanged(int color)
    {
        newColorPanel.setColor(color);
    }

    public final void showAlphaSlider()
    {
        colorPickerView.setAlphaSliderVisible(true);
    }

    public final int getSelectedColor()
    {
        // Reads straight from the picker, so it returns the last color the picker holds.
        return colorPickerView.getColor();
    }
}
