package ralrarex.android.ui;

/**
 * Scroll offset in pixels that a DrawTarget adds after its origin and scale.
 */
public class Viewport {

	/** x, y */
	public final int[] offset = new int[2];
}
