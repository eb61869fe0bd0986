/*
 * An IOException subtype with no fields or constructors of its own, so callers can catch it apart
 * from other I/O failures.
 */
package ralrarex.android.util;

import java.io.IOException;

public final class DataException extends IOException {
}
