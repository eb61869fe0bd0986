/*
 * Negative-button handler that, like CancelListener, copies the EditText content into the owner's
 * InputSpec and then records the cancel label with exit mode 1 as the pending result.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;

final class NegativeListener
  implements DialogInterface.OnClickListener
{
  final PromptDialog dialog;

  NegativeListener(PromptDialog promptDialog)
  {
    this.dialog = promptDialog;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    this.dialog.owner.spec.text = this.dialog.owner.input.getText().toString();
    this.dialog.owner.pendingResult = new Object[] { this.dialog.owner.cancelButton, Integer.valueOf(1) };
  }
}
