/*
 * Enables the terms screen's continue button exactly while the watched checkbox is ticked, by
 * passing the checked state straight to the owner.
 */
package app.sync;

import android.widget.CompoundButton;

final class EnableOnCheckListener implements CompoundButton.OnCheckedChangeListener
{
	private TermsAndConditionsActivity owner;

	EnableOnCheckListener(TermsAndConditionsActivity activity)
	{
		owner = activity;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked)
	{
		owner.continueButton.setEnabled(isChecked);
	}
}
