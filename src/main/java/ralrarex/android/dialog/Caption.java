/*
 * Dialog title setting: the no-argument form gives an empty title, and the other converts the
 * given text for display.
 */
package ralrarex.android.dialog;

import ralrarex.android.util.Localizer;

public final class Caption extends ralrarex.android.dialog.Setting
{
  public String text;

  public Caption()
  {
    this.text = "";
  }

  public Caption(String text)
  {
    this.text = Localizer.convertForDisplay(text);
  }
}
