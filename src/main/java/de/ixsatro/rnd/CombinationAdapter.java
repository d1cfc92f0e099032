/*
 * Keeps the saved dice combinations as int arrays, each a constant followed by one count per dice
 * name, and serves them to the combination spinner. They are stored in SharedPreferences as
 * newline-separated rows of tab-separated numbers and are sorted with CombinationComparator. Each
 * add, remove or update calls save, which rewrites the whole preference value and notifies the
 * spinner. format turns an entry into text for the rows and for the activity, and it shares one
 * StringBuilder with save.
 */
package de.ixsatro.rnd;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

final class CombinationAdapter extends BaseAdapter {
	/**
	 * Raw list of int[]; entries loaded or added here have exactly fieldCount fields.
	 */
	private final ArrayList combinations = new ArrayList();

	private final StringBuilder builder = new StringBuilder();

	private final Comparator comparator = new CombinationComparator();

	private final String[] diceNames;

	private final String prefsKey;

	private final SharedPreferences prefs;

	/**
	 * One field for the constant plus one per dice name, e.g. 6 names give 7 fields.
	 */
	private final int fieldCount;

	public CombinationAdapter(final String[] diceNames, final String prefsKey,
			final SharedPreferences prefs) {
		this.diceNames = diceNames;
		this.prefsKey = prefsKey;
		this.prefs = prefs;
		fieldCount = this.diceNames.length + 1;

		// A missing key yields the empty default, so there are no tokens and the list starts
		// empty; StringTokenizer also skips empty lines.
		final StringTokenizer lines = new StringTokenizer(prefs.getString(prefsKey, ""),
				"\n");

		while (lines.hasMoreTokens()) {
			try {
				final String[] line = lines.nextToken().split("\t");
				// Rows with another field count are dropped, e.g. rows saved while the dice name
				// array had a different length.
				if (line.length == fieldCount) {
					final int[] counts = new int[fieldCount];
					for (int i = 0; i < fieldCount; ++i) {
						counts[i] = Integer.parseInt(line[i]);
					}
					combinations.add(counts);
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
			}
		}
		// Sorting on load gives the same order that save writes after a sort.
		Collections.sort(combinations, comparator);
	}

	private View createRow(final int position, final View view, final Context ctx,
			final int layoutId) {
		final TextView tv;
		// Reuses the spinner's recycled row; both framework spinner layouts used here have a
		// TextView as root.
		if (view != null) {
			tv = (TextView) view;
		} else {
			tv = (TextView) LayoutInflater.from(ctx).inflate(layoutId, null);
		}
		tv.setText(format((int[]) getItem(position)));
		return tv;
	}

	/**
	 * Serializes every entry, e.g. {1, 0, 2} becomes the row 1 tab 0 tab 2, and stores the joined
	 * rows under prefsKey.
	 */
	private void save(final boolean sort) {
		if (sort) {
			Collections.sort(combinations, comparator);
		}
		builder.setLength(0);
		for (int i = 0; i < combinations.size(); ++i) {
			try {
				final int[] counts = (int[]) combinations.get(i);
				for (int j = 0; j < fieldCount; ++j) {
					builder.append(counts[j]).append('\t');
				}
				// Turns the row's trailing tab into the line separator.
				builder.setCharAt(builder.length() - 1, '\n');
			} catch (final ArrayIndexOutOfBoundsException e) {
			}
		}
		final int bl = builder.length();
		if (bl > 0) {
			// Drops the final newline so the stored value splits into exactly one token per entry.
			builder.setLength(bl - 1);
		}
		// commit writes synchronously before the spinner is notified.
		prefs.edit().putString(prefsKey, builder.toString()).commit();
		notifyDataSetChanged();
	}

	/**
	 * Compares by content and returns the first equal entry, or -1 if none matches.
	 */
	final int indexOf(final int[] currentDiceCounts) {
		for (int i = 0; i < combinations.size(); ++i) {
			if (Arrays.equals(currentDiceCounts, (int[]) combinations.get(i))) {
				return i;
			}
		}
		return -1;
	}

	final void addCombination() {
		// The new all-zero entry is saved unsorted so it stays at index getCount() - 1, which
		// new_combi then selects.
		combinations.add(new int[fieldCount]);
		notifyDataSetChanged();
		save(false);
	}

	final void removeCombination(final int selectedItemPosition) {
		if (selectedItemPosition >= 0 && selectedItemPosition < combinations.size()) {
			combinations.remove(selectedItemPosition);
			notifyDataSetChanged();
			save(true);
		}
	}

	final void updateCombination(final int selectedItemPosition, final int[] data) {
		if (selectedItemPosition >= 0 && selectedItemPosition < combinations.size()) {
			final int[] dest = (int[]) combinations.get(selectedItemPosition);
			// Overwrites the stored array in place with the first dest.length values of data; the
			// re-sort in save may move it to another index.
			System.arraycopy(data, 0, dest, 0, dest.length);
			save(true);
		}
	}

	/**
	 * Builds the text from the last field down, skipping zero counts. For example, {3, 0, 2} with
	 * dice names X and Y gives 2Y+3: field 2 adds 2 and Y, field 1 is skipped, field 0 adds the
	 * constant 3 with no name.
	 */
	final String format(final int[] combi) {
		builder.setLength(0);
		if (combi != null) {
			for (int j = fieldCount - 1; j >= 0; --j) {
				try {
					final int count = combi[j];
					if (count != 0) {
						builder.append(count);
						final int idx = j - 1;
						if (idx >= 0 && idx < diceNames.length) {
							builder.append(diceNames[idx]);
						}
						builder.append('+');
					}
				} catch (final ArrayIndexOutOfBoundsException e) {
					// ignore
				}
			}
			final int len = builder.length();
			if (len > 0) {
				// Removes the trailing plus sign; an all-zero or null combination gives an empty
				// string.
				builder.setLength(len - 1);
			}
		}
		return builder.toString();
	}

	@Override
	public int getCount() {
		return combinations.size();
	}

	@Override
	public View getDropDownView(final int position, final View view, final ViewGroup parent) {
		return createRow(position, view, parent.getContext(),
				android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public Object getItem(final int position) {
		// Out-of-range positions, including -1 for no selection, yield null.
		return position >= 0 && position < combinations.size() ? combinations.get(position)
				: null;
	}

	@Override
	public long getItemId(final int position) {
		// Ids are positions, and sorting moves entries between them, so ids are not stable.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return createRow(position, convertView, parent.getContext(),
				android.R.layout.simple_spinner_item);
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}
}
