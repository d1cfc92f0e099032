package de.ixsatro.rnd;

import android.view.View;
import android.widget.TextView;

/**
 * Plus/minus handler for one dialog row, with the row index taken from the view tag.
 */
final class DiceCountListener implements View.OnClickListener {
	private int[] counts;

	private View[] rows;

	private View applyButton;

	DiceCountListener(final int[] currentDiceCounts, final View[] diceLines,
			final View applyButton) {
		counts = currentDiceCounts;
		rows = diceLines;
		this.applyButton = applyButton;
	}

	@Override
	public void onClick(final View v) {
		final int delta = v.getId() == R.id.plus ? 1 : -1;
		final int idx = ((Integer) v.getTag()).intValue();
		final int oldCount = counts[idx];
		// The count never drops below 0. A click that changed the value enables Apply; one that
		// did not, such as minus at 0, leaves it as it was.
		counts[idx] = Math.max(0, delta + counts[idx]);
		((TextView) rows[idx].findViewById(R.id.dice_count)).setText(Integer
				.toString(counts[idx]));
		applyButton.setEnabled(applyButton.isEnabled() || oldCount != counts[idx]);
	}
}
