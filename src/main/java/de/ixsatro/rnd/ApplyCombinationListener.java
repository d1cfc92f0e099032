/*
 * Applies the dialog's chosen combination when OK is pressed. It copies the spinner's selected
 * entry into the activity's combinationText, both as formatted text and as the tag that dice_go
 * rolls from; with nothing selected it shows a placeholder and clears the tag to null.
 */
package de.ixsatro.rnd;

import android.content.DialogInterface;
import android.widget.Spinner;

final class ApplyCombinationListener implements
		DialogInterface.OnClickListener {
	private RandomActivity activity;

	private CombinationAdapter adapter;

	private Spinner spinner;

	ApplyCombinationListener(final RandomActivity randomActivity,
			final CombinationAdapter combinationAdapter, final Spinner combinationList) {
		this.activity = randomActivity;
		adapter = combinationAdapter;
		spinner = combinationList;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// getItem returns null for the -1 position a spinner reports when nothing is selected, and
		// that null picks the placeholder branch.
		final int[] combi = (int[]) adapter.getItem(spinner.getSelectedItemPosition());
		activity.combinationText.setText(combi != null ? adapter.format(combi) : activity
				.getString(R.string.no_combination_selected));
		activity.combinationText.setTag(combi);
	}
}
