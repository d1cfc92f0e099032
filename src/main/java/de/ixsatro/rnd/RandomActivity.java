/*
 * Hosts three tabs of random draws: dice, playing cards, and integers from a uniform range or a
 * normal distribution. Each Go click inserts draws at the front of a static result list backing a
 * grid, so results, decks and the card pile outlive a recreated activity within the process. Cards
 * come either from a shuffled pile without replacement, refilled when empty or when the deck
 * changes, or, in shuffle mode, from independent rank and suit picks. Dice combinations are edited
 * in a dialog wired from several listener classes that share one counts array, and the chosen
 * combination travels as the tag of combinationText.
 */
package de.ixsatro.rnd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

public final class RandomActivity extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * shortDeck is the 32-card deck (ranks 7 to ace, 4 suits) and fullDeck is the 52-card deck.
	 * Both are filled once per process by fillDeck.
	 */
	private static final ArrayList shortDeck = new ArrayList(32);
	private static final ArrayList fullDeck = new ArrayList(52);
	/**
	 * Newest results first, backing the three grids; each new activity wraps the same lists in
	 * fresh ArrayAdapters.
	 */
	private static final ArrayList deckResults = new ArrayList();
	private static final ArrayList diceResults = new ArrayList();
	private static final ArrayList naturalResults = new ArrayList();

	/**
	 * Cards still to draw in pile mode, taken from index 0.
	 */
	private static final ArrayList deckPile = new ArrayList();

	/**
	 * Deck index the pile was last filled from, -1 before the first fill.
	 */
	private static int pileDeckIndex = -1;

	/**
	 * 0 draws uniformly between two bounds; any other value draws from a normal distribution.
	 * Static, so the choice survives recreation.
	 */
	static int distribution = 0;

	/**
	 * The choice staged by the distribution dialog until OK copies it into distribution.
	 */
	static int pendingDistribution = 0;

	// spades, clubs, hearts, diamonds
	private static final char[] suits = { 0x2660, 0x2663, 0x2665, 0x2666 };

	private final Random random = new Random();

	/**
	 * Reused for each card string and emptied after use; capacity 3 fits a two-digit rank plus
	 * suit, e.g. 10 and a suit sign.
	 */
	private final StringBuilder cardBuffer = new StringBuilder(3);

	/**
	 * Sides per die type, indexed by the dice spinner position and by combination field minus 1.
	 */
	private int[] diceSides;

	/**
	 * Ranks per suit for each deck spinner position; deck_go treats 8 as the short deck.
	 */
	private int[] ranksPerSuit;

	private String[] faceNames;

	private TabHost tabHost;

	private ToggleButton singleOrCombine;

	/**
	 * Package-visible so ApplyCombinationListener can set it; its tag holds the int[] that dice_go
	 * rolls.
	 */
	TextView combinationText;

	private SharedPreferences prefs;

	private GridView findGrid(final int id) {

		return (GridView) findViewById(id);
	}

	/**
	 * For each suit, adds ranks 2 to 6 to the full deck only, then ranks 7 to 14 to both decks,
	 * giving 8 × 4 = 32 and 13 × 4 = 52 cards. Ranks 11 to 14 use faceNames[r - 11], so faceNames
	 * must be loaded first and needs four entries.
	 */
	private void fillDeck() {
		final StringBuilder buf = cardBuffer;
		final int suitCount = suits.length;
		for (int i = 0; i < suitCount; ++i) {
			final char suit = suits[i];
			for (int j = 2; j <= 6; ++j) {
				buf.append(j).append(suit);
				fullDeck.add(buf.toString());
				buf.setLength(0);
			}
			for (int r = 7; r <= 14; ++r) {
				buf.append(r < 11 ? Integer.valueOf(r) : faceNames[r - 11])
						.append(suit);
				final String card = buf.toString();
				shortDeck.add(card);
				fullDeck.add(card);
				buf.setLength(0);
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		prefs = getSharedPreferences("com.example.rnd", MODE_PRIVATE);

		final TabHost tabs = (TabHost) findViewById(R.id.tabhost);
		tabHost = tabs;
		tabs.setup();
		tabs.addTab(tabs.newTabSpec("1").setIndicator(getString(R.string.tab_dice))
				.setContent(R.id.tab_dice));
		tabs.addTab(tabs.newTabSpec("2").setIndicator(getString(R.string.tab_cards))
				.setContent(R.id.tab_cards));
		tabs
				.addTab(tabs.newTabSpec("3").setIndicator(getString(R.string.tab_natural))
						.setContent(R.id.tab_natural));

		singleOrCombine = (ToggleButton) findViewById(R.id.single_or_combine);
		combinationText = (TextView) findViewById(R.id.dice_combination_text);

		// Restores state written under the same keys by onSaveInstanceState.
		if (savedInstanceState != null) {
			tabs.setCurrentTab(savedInstanceState.getInt("T"));
			final int[] combi = savedInstanceState.getIntArray("A");
			if (combi != null) {
				combinationText.setTag(combi);
			}
			final String text = savedInstanceState.getString("C");
			if (text != null) {
				combinationText.setText(text);
			}
		}

		findViewById(R.id.deck_clear).setOnClickListener(this);
		findViewById(R.id.deck_go).setOnClickListener(this);

		findViewById(R.id.dice_clear).setOnClickListener(this);
		findViewById(R.id.dice_go).setOnClickListener(this);
		findViewById(R.id.dice_combination).setOnClickListener(this);

		findViewById(R.id.natural_clear).setOnClickListener(this);
		findViewById(R.id.natural_go).setOnClickListener(this);
		findViewById(R.id.natural_options).setOnClickListener(this);

		findViewById(R.id.shuffle).setOnClickListener(this);
		((Spinner) findViewById(R.id.deck_spinner)).setOnItemSelectedListener(this);
		((ToggleButton) findViewById(R.id.shuffle_mode)).setOnCheckedChangeListener(this);
		singleOrCombine.setOnCheckedChangeListener(this);

		findGrid(R.id.deck_result_list).setAdapter(
				new ArrayAdapter(this, android.R.layout.simple_list_item_1, deckResults));
		findGrid(R.id.dice_result_list).setAdapter(
				new ArrayAdapter(this, android.R.layout.simple_list_item_1, diceResults));
		findGrid(R.id.natural_result_list).setAdapter(
				new ArrayAdapter(this, android.R.layout.simple_list_item_1, naturalResults));
		final Resources res = getResources();
		diceSides = res.getIntArray(R.array.diceTypesInt);
		ranksPerSuit = res.getIntArray(R.array.deckTypesInt);
		faceNames = res.getStringArray(R.array.nonNumberRanks);

		// Runs after faceNames is loaded; the check keeps the static decks from being filled twice
		// in one process.
		if (shortDeck.isEmpty() || fullDeck.isEmpty()) {
			fillDeck();
		}
		// distribution is static, so a recreated activity gets labels for the distribution chosen
		// earlier.
		DistributionListener.relabel(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(0, 0, 0, R.string.about).setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The menu has a single item, so any selection opens the about dialog.
		showDialog(R.layout.dialog_about);
		return true;
	}

	/**
	 * An empty or non-numeric field reads as 0, so Go then draws nothing; negative counts also
	 * skip every draw loop.
	 */
	private int readCount(final int id) {
		try {
			return Integer.parseInt(((EditText) findViewById(id)).getText().toString());
		} catch (final NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Only pile mode shows the remaining count: the go label, then in parentheses the pile size
	 * followed by the left string.
	 */
	private void updateGoLabel() {
		final String goLabel = getString(R.string.go);
		if (!isShuffleOn()) {
			((Button) findViewById(R.id.deck_go)).setText(goLabel + " ("
					+ deckPile.size() + ' ' + getString(R.string.left) + ')');
		} else {
			((Button) findViewById(R.id.deck_go)).setText(goLabel);
		}
	}

	/**
	 * Records the deck the pile came from so onItemSelected can detect a real change. Index 0
	 * loads the short deck and any other index the full deck; the label is updated before the
	 * shuffle because only the size matters.
	 */
	private void refillDeck() {
		deckPile.clear();
		pileDeckIndex = getDeckIndex();
		if (pileDeckIndex == 0) {
			deckPile.addAll(shortDeck);
		} else {
			deckPile.addAll(fullDeck);
		}
		updateGoLabel();
		Collections.shuffle(deckPile);
	}

	private int getDeckIndex() {
		return ((Spinner) findViewById(R.id.deck_spinner)).getSelectedItemPosition();
	}

	private boolean isShuffleOn() {
		return ((ToggleButton) findViewById(R.id.shuffle_mode)).isChecked();
	}

	@Override
	public void onClick(final View source) {
		final int resultGridId;
		switch (source.getId()) {
		case R.id.dice_clear:
			diceResults.clear();
			resultGridId = R.id.dice_result_list;
			break;
		case R.id.dice_go: {
			final int count = readCount(R.id.dice_results);
			if (singleOrCombine.isChecked()) {
				// Field 0 is a constant added as is; field j of 1 or more rolls combi[j] dice with
				// diceSides[j - 1] sides, and fields beyond diceSides are also added as constants.
				// For example, {3, 0, 2} with diceSides {4, 6} adds 3 plus two six-sided rolls, so
				// 5 to 15.
				final int[] combi = (int[]) combinationText.getTag();
				// With no combination applied the tag is null: nothing is drawn, but the grid is
				// still refreshed.
				if (combi != null) {
					final int combiLen = combi.length;
					for (int i = 0; i < count; ++i) {
						int sum = 0;
						for (int j = 0; j < combiLen; ++j) {
							final int num = combi[j];
							final int idx = j - 1;
							if (idx >= 0 && idx < diceSides.length) {
								if (num != 0) {
									final int sides = diceSides[idx];
									for (int k = 0; k < num; ++k) {
										sum += random.nextInt(sides) + 1;
									}
								}
							} else {
								sum += num;
							}
						}
						diceResults.add(0, Integer.toString(sum));
					}
				}
			} else {
				// The dice spinner's position selects the number of sides.
				final int sides = diceSides[((Spinner) findViewById(R.id.dice_spinner))
						.getSelectedItemPosition()];
				for (int i = 0; i < count; ++i) {
					diceResults.add(0, Integer.toString(random.nextInt(sides) + 1));
				}
			}

			resultGridId = R.id.dice_result_list;
			break;
		}
		case R.id.deck_clear:
			deckResults.clear();
			resultGridId = R.id.deck_result_list;
			break;
		case R.id.deck_go: {
			final int count = readCount(R.id.deck_results);
			if (isShuffleOn()) {
				// Eight ranks per suit run from 7 to 14. Otherwise ranks start at 2, so 13 ranks run
				// from 2 to 14. Every draw is independent, so repeats are possible.
				final int rankCount = ranksPerSuit[getDeckIndex()];
				final int lowestRank = rankCount == 8 ? 7 : 2;
				for (int i = 0; i < count; ++i) {
					// With 8 ranks, nextInt(8) + 7 gives 7 to 14; values from 11 are shown with
					// faceNames.
					final int val = random.nextInt(rankCount) + lowestRank;
					deckResults.add(0, cardBuffer.append(val < 11 ? Integer
							.valueOf(val) : faceNames[val - 11]).append(suits[random
							.nextInt(suits.length)]).toString());
					cardBuffer.setLength(0);
				}
			} else {
				for (int i = 0; i < count; ++i) {
					// Drawing more cards than the pile holds continues from a freshly shuffled
					// pile, because the pile is refilled the moment it empties.
					deckResults.add(0, deckPile.remove(0));
					if (deckPile.isEmpty()) {
						refillDeck();
					}
				}
			}
			updateGoLabel();
			resultGridId = R.id.deck_result_list;
			break;
		}
		// Falls through to default, so the pile is refilled and no grid is refreshed.
		case R.id.shuffle:
			refillDeck();
		default:
			resultGridId = -1;
			break;
		case R.id.natural_go:
			final int count = readCount(R.id.natural_results);
			final int lower = readCount(R.id.natural_lower);
			final int upper = readCount(R.id.natural_upper);
			if (distribution == 0) {
				// The bounds may be given in either order and are both inclusive: lower 5 and
				// upper 2 give min 2, diff 4, and results 2 to 5.
				final int min = Math.min(lower, upper);
				final int diff = Math.max(lower, upper) + 1 - min;
				for (int i = 0; i < count; ++i) {
					naturalResults.add(0, Integer.toString(random.nextInt(diff) + min));
				}
			} else {
				for (int i = 0; i < count; ++i) {
					// Here lower is the mean and upper the standard deviation, e.g. 10 and 2
					// center draws on 10 with spread 2; results are rounded to the nearest whole
					// number.
					final double rand = random.nextGaussian() * upper + lower;
					naturalResults.add(0, Long.toString(Math.round(rand)));
				}
			}
			resultGridId = R.id.natural_result_list;
			break;
		case R.id.natural_clear:
			naturalResults.clear();
			resultGridId = R.id.natural_result_list;
			break;
		case R.id.natural_options:
			// showDialog builds each dialog id once per activity through onCreateDialog and shows
			// the cached dialog after that.
			showDialog(R.id.natural_options);
			resultGridId = -1;
			break;
		case R.id.dice_combination:
			showDialog(R.id.dice_combination);
			resultGridId = -1;
			break;
		}
		// -1 marks clicks that changed no result list.
		if (-1 != resultGridId) {
			((ArrayAdapter) findGrid(resultGridId).getAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public void onNothingSelected(final AdapterView parent) {
		// ignore
	}

	@Override
	public void onItemSelected(final AdapterView parent, final View view,
			final int position, final long id) {
		// Any change of deck type discards the current pile. A recreated spinner reports the same
		// deck again, which keeps the pile.
		if (position != pileDeckIndex) {
			refillDeck();
		} else {
			updateGoLabel();
		}
	}

	@Override
	public void onCheckedChanged(final CompoundButton buttonView,
			final boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.shuffle_mode:
			// The shuffle button is disabled in shuffle mode because that mode does not use the
			// pile; the label then drops the remaining count.
			findViewById(R.id.shuffle).setEnabled(!isChecked);
			updateGoLabel();
			break;
		case R.id.single_or_combine:
			((ViewSwitcher) findViewById(R.id.dice_switcher)).showNext();
			combinationText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		final AlertDialog.Builder builder;
		switch (id) {
		case R.layout.dialog_about:
			builder = new AlertDialog.Builder(this).setView(
					LayoutInflater.from(this).inflate(R.layout.dialog_about, null))
					.setNeutralButton(android.R.string.ok, null);
			break;
		case R.id.dice_combination: {
			builder = new AlertDialog.Builder(this);
			final LayoutInflater factory = LayoutInflater.from(this);
			final View diag = factory.inflate(R.layout.dialog_dice, null);

			// Row i edits field i of a combination: row 0 is the constant, and each following row
			// is the die named by diceNames[i - 1].
			final View[] diceLines = new View[] {
					diag.findViewById(R.id.setting_const),
					diag.findViewById(R.id.setting_d4),
					diag.findViewById(R.id.setting_d6),
					diag.findViewById(R.id.setting_d8),
					diag.findViewById(R.id.setting_d10),
					diag.findViewById(R.id.setting_d12),
					diag.findViewById(R.id.setting_d20)
			};
			final View diceCombinationPanel = diag.findViewById(R.id.dice_scroller);
			final View applyButton = diag.findViewById(R.id.apply);
			final String[] diceNames = getResources().getStringArray(R.array.diceTypes);

			// Loads the combinations saved under this key; the same key is rewritten on each
			// change.
			final CombinationAdapter combinationAdapter = new CombinationAdapter(
					diceNames, "dice_combinations", prefs);

			// Shared with the count, select and button listeners: the counts shown and edited in
			// the dialog.
			final int[] currentDiceCounts = new int[diceLines.length];
			final DiceCountListener diceCountListener = new DiceCountListener(
					currentDiceCounts, diceLines, applyButton);
			for (int i = 0; i < diceLines.length; ++i) {
				((TextView) diceLines[i].findViewById(R.id.dice_type)).setText(i > 0 ? diceNames[i - 1]
						: "Const.");

				View button = diceLines[i].findViewById(R.id.plus);
				button.setTag(Integer.valueOf(i));
				button.setOnClickListener(diceCountListener);
				button = diceLines[i].findViewById(R.id.minus);
				button.setTag(Integer.valueOf(i));
				button.setOnClickListener(diceCountListener);
			}
			final Spinner combinationList = (Spinner) diag
					.findViewById(R.id.combinations);
			combinationList.setOnItemSelectedListener(new CombinationSelectListener(
					combinationAdapter, diceLines, currentDiceCounts,
					diceCombinationPanel, applyButton));
			// Setting the adapter after the listener lets the spinner's first selection load that
			// entry into the rows.
			combinationList.setAdapter(combinationAdapter);

			final CombinationButtonListener cbListener = new CombinationButtonListener(
					combinationAdapter, combinationList, currentDiceCounts, applyButton);
			diag.findViewById(R.id.new_combi).setOnClickListener(cbListener);
			diag.findViewById(R.id.del_combi).setOnClickListener(cbListener);
			applyButton.setOnClickListener(cbListener);

			// Not cancelable, so the dialog closes only through OK, which applies the current
			// selection.
			builder.setCancelable(false).setTitle(R.string.combine_dice).setView(diag)
					.setPositiveButton(android.R.string.ok,
							new ApplyCombinationListener(this, combinationAdapter,
									combinationList));
			break;
		}
		case R.id.natural_options: {
			final String[] distributions = getResources()
					.getStringArray(R.array.rnd_dist);
			final DistributionListener listener = new DistributionListener(this);
			// The list opens on the committed distribution, and one listener handles both item
			// clicks and OK.
			builder = new AlertDialog.Builder(this).setTitle(R.string.rnd_dist)
					.setPositiveButton(android.R.string.ok, listener).setNegativeButton(
							android.R.string.cancel, null).setSingleChoiceItems(
							distributions, distribution, listener);
			break;
		}
		default:
			// Unknown ids get an empty dialog.
			builder = new AlertDialog.Builder(this);
		}

		return builder.create();
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("T", tabHost.getCurrentTab());
		// The tag may be null; getIntArray then returns null and onCreate leaves the tag unset.
		outState.putIntArray("A", (int[]) combinationText.getTag());
		outState.putString("C", combinationText.getText().toString());
	}
}
