/*
 * Dialog key listener that asks SoundPlayer to refresh and consumes the event when a volume-up or
 * volume-down key is released.
 */
package ralrarex.android.dialog;

import android.content.DialogInterface;
import android.view.KeyEvent;

import ralrarex.android.ui.SoundPlayer;

final class VolumeKeyListener
  implements DialogInterface.OnKeyListener
{
  final PromptDialog dialog;

  VolumeKeyListener(PromptDialog promptDialog)
  {
    this.dialog = promptDialog;
  }

  public final boolean onKey(DialogInterface dialog, int code, KeyEvent event)
  {
    boolean eventHandled = true;
    // Volume key-down events and all other keys return false, so the dialog's default handling
    // still runs for them.
    if ((event.getAction() == KeyEvent.ACTION_UP) && ((code == KeyEvent.KEYCODE_VOLUME_DOWN) || (code == KeyEvent.KEYCODE_VOLUME_UP)))
    {
      SoundPlayer.getInstance().refresh();
    }
    else
    {
      eventHandled = false;
    }

    return eventHandled;
  }
}
