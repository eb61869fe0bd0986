/*
 * Input field setting holding the initial text, an input type code and a maximum length, all read
 * by PromptDialog.
 */
package ralrarex.android.dialog;

import ralrarex.android.util.TextUtil;

public final class InputSpec extends ralrarex.android.dialog.Setting
{
  public int maxLength;
  public int inputType;
  public String text;
  public int limit;

  public InputSpec(String text)
  {
    // Backspace characters are stripped from the initial text.
    this.text = TextUtil.replaceAll(text, "\b", "");
    this.limit = 20;
    this.inputType = 2;
  }
}
