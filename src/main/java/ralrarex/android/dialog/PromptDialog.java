package ralrarex.android.dialog;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.widget.EditText;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

final class PromptDialog
  implements Runnable
{
  final Prompt owner;

  PromptDialog(Prompt promptDialog)
  {
    this.owner = promptDialog;
  }

  /**
   * Runs on the application handler; needs spec, caption and both buttons set beforehand, or this
   * throws.
   */
  public final void run()
  {
    IApplication appInstance = IApplication.getInstance();
    ((Prompt) this.owner).input = new EditText(appInstance);
    ((Prompt) this.owner).input.setText(((Prompt) this.owner).spec.text);

    Vector filters = new Vector();
    // Type 0 sets a numeric keyboard with no character filter.
    if (((Prompt) this.owner).spec.inputType == 0)
      ((Prompt) this.owner).input.setInputType(2);

    // Type 1 sets an email-address text keyboard and limits characters with AlphanumericFilter.
    if (((Prompt) this.owner).spec.inputType == 1)
    {
      ((Prompt) this.owner).input.setInputType(33);
      filters.addElement(new AlphanumericFilter(this));
    }

    // The length limit applies only for types other than 2 and only when maxLength is positive.
    if ((((Prompt) this.owner).spec.inputType != 2) && (((Prompt) this.owner).spec.maxLength > 0))
    {
      filters.addElement(new InputFilter.LengthFilter(((Prompt) this.owner).spec.maxLength));
    }

    // Filters are set only if any were added, so the field keeps its defaults otherwise.
    if (filters.size() > 0)
    {
      InputFilter[] filterSet = new InputFilter[filters.size()];
      for (int i = 0; i < filterSet.length; i++)
        filterSet[i] = ((InputFilter) filters.elementAt(i));
      ((Prompt) this.owner).input.setFilters(filterSet);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(appInstance);
    builder.setTitle(((Prompt) this.owner).caption.text);
    builder.setView(((Prompt) this.owner).input);
    builder.setPositiveButton(((Prompt) this.owner).okButton.text, new OkListener(this));
    builder.setNegativeButton(((Prompt) this.owner).cancelButton.text, new NegativeListener(this));
    builder.setOnCancelListener(new CancelListener(this));
    builder.setOnKeyListener(new VolumeKeyListener(this));
    builder.show();
  }
}
