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
		final int position = parent.spinner.getSelectedItemPosition();
		parent.adapter.removeCombination(position);
		// Reselects the same position, which now holds the entry that followed the deleted one.
		// Position and id are unchanged, so the spinner reports no selection and the entry is
		// loaded here. Past the end, the spinner itself reports the moved or empty selection.
		if (position < parent.adapter.getCount()) {
			parent.spinner.getOnItemSelectedListener().onItemSelected(parent.spinner, null,
					position, position);
		}
		parent.spinner.setSelection(parent.spinner.getSelectedItemPosition());
	}
}
