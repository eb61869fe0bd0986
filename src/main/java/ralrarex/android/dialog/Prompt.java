package ralrarex.android.dialog;

import android.widget.EditText;

import ralrarex.android.ui.IApplication;

public abstract class Prompt
{
  EditText input;
  Object[] pendingResult;
  InputSpec spec;
  ButtonLabel cancelButton;
  ButtonLabel okButton;
  Caption caption;
  private boolean pending;

  /**
   * Deliver a pending modal result to the prompt, or in the event one is not available, show the
   * input dialog unless it is already showing
   */
  public final void deliverPending()
  {
    if (this.pendingResult != null)
    {
      Setting setting = (Setting) this.pendingResult[0];
      int exitMode = ((Integer) this.pendingResult[1]).intValue();
      onResult(setting, exitMode);
      this.pendingResult = null;
      this.pending = false;
    }
    else if (!this.pending)
    {
      // Set before posting so repeated calls while the dialog is open do not post a second one.
      this.pending = true;
      IApplication.getInstance().getHandler().post(new PromptDialog(this));
    }
  }

  /**
   * Add a setting to this prompt's internal storage
   *
   * @param setting The setting to add.
   */
  public final void addSetting(Setting setting)
  {
    // A later setting of the same kind replaces the earlier one.
    if ((setting instanceof Caption))
    {
      this.caption = ((Caption) setting);
    }

    if ((setting instanceof InputSpec))
    {
      this.spec = ((InputSpec) setting);
    }

    if ((setting instanceof ButtonLabel))
    {
      // The first label becomes the OK button and every later one the cancel button.
      if (this.okButton == null)
        this.okButton = ((ButtonLabel) setting);
      else
      {
        this.cancelButton = ((ButtonLabel) setting);
      }
    }
  }

  public abstract void onResult(Setting setting, int exitMode);
}
