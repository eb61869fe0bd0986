/*
 * Declares setValue taking a key and a value, and getValue returning an int for a key and an index.
 */
package ralrarex.android.frame;

public interface Steppable {
	public void setValue(int key, int value);
	public int getValue(int key, int index);
}
