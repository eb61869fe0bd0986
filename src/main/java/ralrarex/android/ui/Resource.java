package ralrarex.android.ui;

/**
 * Something holding native or platform resources that its owner frees with release().
 */
public interface Resource {

	void release();
}
