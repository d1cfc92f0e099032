/*
 * Loads the combination picked in the spinner into the shared counts array and the per-die rows of
 * the dialog. It then shows the count panel and disables Apply, because the shown counts now equal
 * the stored ones. When nothing is selected, the panel is hidden.
 */
package de.ixsatro.rnd;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

final class CombinationSelectListener implements AdapterView.OnItemSelectedListener {
	private CombinationAdapter adapter;

	private View[] rows;

	private int[] counts;

	private View countPanel;

	private View applyButton;

	CombinationSelectListener(final CombinationAdapter combinationAdapter,
			final View[] diceLines, final int[] currentDiceCounts,
			final View diceCombinationPanel, final View applyButton) {
		adapter = combinationAdapter;
		rows = diceLines;
		counts = currentDiceCounts;
		countPanel = diceCombinationPanel;
		this.applyButton = applyButton;
	}

	@Override
	public void onItemSelected(final AdapterView parent, final View view,
			final int position, final long id) {
		final int[] combi = (int[]) adapter.getItem(position);
		for (int i = 0; i < rows.length; ++i) {
			try {
				// Writes into the array that DiceCountListener and Apply also use, so later clicks
				// edit the loaded values.
				counts[i] = combi[i];
				((TextView) rows[i].findViewById(R.id.dice_count)).setText(Integer
						.toString(combi[i]));
			} catch (final ArrayIndexOutOfBoundsException e) {
				// combination has fewer fields than rows, ignore.
			}
		}
		countPanel.setVisibility(View.VISIBLE);
		applyButton.setEnabled(false);
	}

	@Override
	public void onNothingSelected(final AdapterView parent) {
		// INVISIBLE keeps the panel's space in the layout, unlike GONE.
		countPanel.setVisibility(View.INVISIBLE);
		applyButton.setEnabled(false);
	}
}
