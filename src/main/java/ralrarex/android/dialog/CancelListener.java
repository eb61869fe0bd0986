/*
 * When the dialog is cancelled, saves the typed text into the owner's InputSpec and queues the
 * cancel label with exit mode 1 for Prompt.deliverPending to pass to onResult.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;

final class CancelListener
  implements DialogInterface.OnCancelListener
{
  final PromptDialog dialog;

  CancelListener(PromptDialog promptDialog)
  {
    this.dialog = promptDialog;
  }

  public final void onCancel(DialogInterface dialog)
  {
    this.dialog.owner.spec.text = this.dialog.owner.input.getText().toString();
    this.dialog.owner.pendingResult = new Object[] { this.dialog.owner.cancelButton, Integer.valueOf(1) };
  }
}
