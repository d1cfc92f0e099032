package de.ixsatro.rnd;

import android.content.DialogInterface;

/**
 * Runs after the user confirms deletion.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	private CombinationButtonListener parent;

	DeleteConfirmListener(final CombinationButtonListener cbListener) {
		parent = cbListener;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		parent.adapter.removeCombination(parent.spinner.getSelectedItemPosition());
		// Reselects the same position, which now holds the entry that followed the deleted one.
		parent.spinner.setSelection(parent.spinner.getSelectedItemPosition());
	}
}
