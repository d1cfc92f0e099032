/*
 * Handles the dialog's new, delete and apply buttons for the combination list. It works on the
 * shared adapter and spinner and writes the dice counts being edited back into the selected entry.
 * Delete only asks for confirmation; DeleteConfirmListener performs it.
 */
package de.ixsatro.rnd;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;

final class CombinationButtonListener implements View.OnClickListener {
	final CombinationAdapter adapter;

	final Spinner spinner;

	private int[] counts;

	private View applyButton;

	CombinationButtonListener(final CombinationAdapter combinationAdapter,
			final Spinner combinationList, final int[] currentDiceCounts,
			final View applyButton) {
		adapter = combinationAdapter;
		spinner = combinationList;
		counts = currentDiceCounts;
		this.applyButton = applyButton;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.new_combi:
			adapter.addCombination();
			// Selects the entry just appended at the end.
			spinner.setSelection(spinner.getCount() - 1);
			break;
		case R.id.del_combi:
			if (spinner.getCount() > 0) {
				new AlertDialog.Builder(v.getContext()).setMessage(R.string.delete_combination)
						.setNegativeButton(android.R.string.cancel, null).setPositiveButton(
								android.R.string.ok, new DeleteConfirmListener(this)).show();
			}
			break;
		case R.id.apply:
			// Writes the edited counts into the selected entry, which re-sorts the list, then
			// selects the entry wherever it landed.
			adapter.updateCombination(spinner.getSelectedItemPosition(), counts);
			spinner.setSelection(adapter.indexOf(counts));
			// Stored and shown counts now match, so there is nothing left to apply.
			applyButton.setEnabled(false);
			break;
		}
	}
}
