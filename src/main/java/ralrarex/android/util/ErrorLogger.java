/*
 * An empty interface, and Messages keeps a static reference of this type.
 */
package ralrarex.android.util;

public interface ErrorLogger {
}
