package ralrarex.android.ui;

/**
 * Paint state of a DrawTarget (colour, blend alpha, text size), taken by getState and put back
 * by setState.
 */
public class DrawState {

	int color = 0xff000000;
	int alpha = 255;
	int textSize;

	public void setTextSize(int size) {
		this.textSize = size;
	}
}
