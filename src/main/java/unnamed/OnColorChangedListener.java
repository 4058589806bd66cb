package unnamed;

/**
 * Told of each colour the picker chooses.
 */
public interface OnColorChangedListener
{
	public void onColorChanged(int color);
}
