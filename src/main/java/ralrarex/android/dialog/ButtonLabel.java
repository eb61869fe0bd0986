/*
 * Button label setting whose text is converted for display and then translated by Localizer.
 */
package ralrarex.android.dialog;

import ralrarex.android.util.Localizer;

public final class ButtonLabel extends ralrarex.android.dialog.Setting
{
  public String text;

  public ButtonLabel(String text)
  {
    this.text = Localizer.translate(Localizer.convertForDisplay(text));
  }
}
