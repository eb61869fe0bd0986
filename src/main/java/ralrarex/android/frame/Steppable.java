/*
 * Declares setBounds taking a width and height, and computeSize returning an int from them.
 */
package ralrarex.android.frame;

public interface Steppable {
	public void setBounds(int w, int h);
	public int computeSize(int w, int h);
}
