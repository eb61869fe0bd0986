/*
 * Positive-button handler that stores the edited text in the InputSpec and queues the OK label
 * with exit mode 1 as the owner's pending result.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;

final class OkListener
  implements DialogInterface.OnClickListener
{
  final PromptDialog dialog;

  OkListener(PromptDialog promptDialog)
  {
    this.dialog = promptDialog;
  }

  public final void onClick(DialogInterface dialog, int which)
  {
    this.dialog.owner.spec.text = this.dialog.owner.input.getText().toString();
    this.dialog.owner.pendingResult = new Object[] { this.dialog.owner.okButton, Integer.valueOf(1) };
  }
}
