/*
 * Empty base type that Prompt.addSetting sorts into caption, input spec or button labels.
 */
package ralrarex.android.dialog;

public class Setting
{
}
