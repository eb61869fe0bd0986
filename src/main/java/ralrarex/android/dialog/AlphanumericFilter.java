/*
 * Input filter that accepts an edit only if every inserted character is a letter, digit, '@', '.',
 * '_' or '-'; otherwise the whole insertion is replaced by an empty string.
 */
package ralrarex.android.dialog;

import android.text.InputFilter;
import android.text.Spanned;

final class AlphanumericFilter
  implements InputFilter
{
  final PromptDialog dialog;

  AlphanumericFilter(PromptDialog promptDialog)
  {
    this.dialog = promptDialog;
  }

  public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
  {
    // A paste such as "a b" fails on the space and is dropped entirely.
    if (!source.toString().matches("^[0-9a-zA-Z@\\.\\_\\-]+$"))
    {
      return "";
    }
    return source;
  }
}
