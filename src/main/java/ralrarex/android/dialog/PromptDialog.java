/*
 * Builds and shows the input dialog when Prompt.deliverPending posts it to the application
 * handler. It creates a fresh EditText on the owner, sets the keyboard type and filters from the
 * InputSpec, then wires the OK, negative, cancel and volume-key listeners, which reach the owner
 * through this object. The spec, caption and both button labels must be set through addSetting
 * beforehand, because run reads all four.
 */
package ralrarex.android.dialog;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import java.util.Vector;

import ralrarex.android.ui.IApplication;

final class PromptDialog
  implements Runnable
{
  final Prompt owner;

  PromptDialog(Prompt owner)
  {
    this.owner = owner;
  }

  public final void run()
  {
    IApplication appInstance = IApplication.getInstance();
    this.owner.input = new EditText(appInstance);
    this.owner.input.setText(this.owner.spec.text);

    Vector filters = new Vector();
    // Type 0 selects a numeric keyboard.
    if (this.owner.spec.inputType == 0)
      this.owner.input.setInputType(InputType.TYPE_CLASS_NUMBER);

    // Type 1 sets an email-address text keyboard and limits characters with AlphanumericFilter.
    if (this.owner.spec.inputType == 1)
    {
      this.owner.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      filters.addElement(new AlphanumericFilter(this));
    }

    // Type 2 never gets a length limit. For example, type 1 with maxLength 10 gets both the
    // character filter and a 10-character LengthFilter.
    if ((this.owner.spec.inputType != 2) && (this.owner.spec.maxLength > 0))
    {
      filters.addElement(new InputFilter.LengthFilter(this.owner.spec.maxLength));
    }

    // Filters are replaced only when at least one was built, so type 2 keeps the EditText's
    // default filters.
    if (filters.size() > 0)
    {
      InputFilter[] filterSet = new InputFilter[filters.size()];
      for (int i = 0; i < filterSet.length; i++)
        filterSet[i] = ((InputFilter) filters.elementAt(i));
      this.owner.input.setFilters(filterSet);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(appInstance);
    builder.setTitle(this.owner.caption.text);
    builder.setView(this.owner.input);
    builder.setPositiveButton(this.owner.okButton.text, new OkListener(this));
    builder.setNegativeButton(this.owner.cancelButton.text, new NegativeListener(this));
    builder.setOnCancelListener(new CancelListener(this));
    builder.setOnKeyListener(new VolumeKeyListener(this));
    builder.show();
  }
}
