/*
 * Drives RandomActivity under Robolectric through its dice, cards and natural-number tabs by
 * typing counts, clicking buttons, changing spinners and pressing dialog buttons. It then reads
 * each tab's results back from its GridView adapter. Every test begins with start(), and each UI
 * action is followed by idling the main looper so work posted by listeners has run before the
 * assertions. The combine-dialog helpers build a dice combination by pressing plus on rows and
 * then Apply. Stored combinations are checked in shared preferences, and resetDistribution clears
 * RandomActivity's static distribution fields after each test.
 */
package de.ixsatro.rnd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** Each job of the app, run from its launcher intent through the real layouts and listeners. */
@RunWith(RobolectricTestRunner.class)
public class RandomActivityTest {
	/**
	 * Matches one card of the 32-card pile: ranks 7 through ace, each followed by one of four suit
	 * symbols; used both for pile draws and shuffle-mode draws.
	 */
	private static final String CARD = "(7|8|9|10|J|Q|K|A)[\u2660\u2663\u2665\u2666]";

	/**
	 * Same pattern for the 52-card deck, which adds ranks 2 through 6.
	 */
	private static final String FULL_CARD = "(2|3|4|5|6|7|8|9|10|J|Q|K|A)[\u2660\u2663\u2665\u2666]";

	/**
	 * Kept so keepsStateOnRecreation can recreate the very activity it started; each start()
	 * replaces it.
	 */
	private ActivityController<? extends Activity> controller;

	private Activity activity;

	@After
	public void resetDistribution() {
		// These fields are static, so a distribution chosen in one test would otherwise still be
		// in force for the next test that runs in the same class loader.
		RandomActivity.distribution = 0;
		RandomActivity.pendingDistribution = 0;
	}

	/** Starts the activity that the manifest's launcher intent names, as Android does. */
	@SuppressWarnings("unchecked")
	private void start() throws ClassNotFoundException {
		// The activity class comes from the manifest's launcher entry, so the tests fail if that
		// entry stops naming RandomActivity.
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("de.ixsatro.rnd");
		// setup() runs create, start, post-create, resume and visible, so the layout is inflated
		// and listeners are attached before any view is touched.
		controller = Robolectric.buildActivity(
				(Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup();
		activity = controller.get();
	}

	private static void idle() {
		// Runs everything queued on the main looper, so effects that listeners post have happened
		// before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(final int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private void go(final int countId, final String count, final int goId) {
		((TextView) activity.findViewById(countId)).setText(count);
		click(goId);
	}

	/**
	 * The spinner's selection listener is delivered through the looper, so idling is needed before
	 * the new selection takes effect.
	 */
	private void select(final int spinnerId, final int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	private String text(final int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Reads results through the adapter rather than child views, so items outside the visible area
	 * count too; every item is cast to String.
	 */
	private List<String> results(final int gridId) {
		final Adapter adapter = ((GridView) activity.findViewById(gridId)).getAdapter();
		final List<String> list = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); ++i) {
			list.add((String) adapter.getItem(i));
		}
		return list;
	}

	/**
	 * Each entry is parsed, so a non-integer result throws NumberFormatException; otherwise the
	 * failure message is the offending value.
	 */
	private static void assertInRange(final List<String> values, final int min, final int max) {
		for (final String v : values) {
			final int n = Integer.parseInt(v);
			assertTrue(v, n >= min && n <= max);
		}
	}

	private AlertDialog latestDialog() {
		// A confirmation opened over the combine dialog becomes the latest dialog, which is how
		// the delete tests reach its buttons.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void press(final AlertDialog dialog, final int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	private static void clickIn(final AlertDialog dialog, final int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	/** Opens the combine dialog from the dice tab, switching it to combine mode first if needed. */
	private AlertDialog openCombineDialog() {
		// The combination text is visible only in combine mode, and clicking the toggle again
		// would switch back to single mode, hence the guard.
		if (activity.findViewById(R.id.dice_combination_text).getVisibility() != View.VISIBLE) {
			click(R.id.single_or_combine);
		}
		click(R.id.dice_combination);
		return latestDialog();
	}

	/** Presses plus once on each given row of the combine dialog. */
	private static void plus(final AlertDialog dialog, final int... rows) {
		for (final int row : rows) {
			// Every row has its own plus button, so the row is looked up first and the button
			// inside it.
			dialog.findViewById(row).findViewById(R.id.plus).performClick();
			idle();
		}
	}

	/** New, plus once on each given row, Apply. */
	private static void addCombination(final AlertDialog dialog, final int... rows) {
		// keepsDiceCombinations shows that Apply writes the entry to preferences at once.
		clickIn(dialog, R.id.new_combi);
		plus(dialog, rows);
		clickIn(dialog, R.id.apply);
	}

	/**
	 * Three presses on the constant row and two on d6 give 2d6+3; its sums range from 2+3 = 5 to
	 * 12+3 = 15.
	 */
	private static final int[] TWO_D6_PLUS_3 = { R.id.setting_const, R.id.setting_const,
			R.id.setting_const, R.id.setting_d6, R.id.setting_d6 };

	private static String rowCounts(final AlertDialog dialog) {
		// The row order matches the column order of the stored lines, e.g. 2d6+3 reads
		// 3,0,2,0,0,0,0,.
		final int[] rows = { R.id.setting_const, R.id.setting_d4, R.id.setting_d6, R.id.setting_d8,
				R.id.setting_d10, R.id.setting_d12, R.id.setting_d20 };
		final StringBuilder counts = new StringBuilder();
		for (final int row : rows) {
			counts.append(((TextView) dialog.findViewById(row).findViewById(R.id.dice_count))
					.getText()).append(',');
		}
		return counts.toString();
	}

	/**
	 * Per the assertions, the value holds one line per combination, separated by newlines, each
	 * with seven tab-separated counts; it is the empty string once all are deleted.
	 */
	private String storedCombinations() {
		return activity.getSharedPreferences("com.example.rnd", Activity.MODE_PRIVATE)
				.getString("dice_combinations", null);
	}

	@Test
	public void startsFromLauncherWithThreeTabs() throws Exception {
		start();
		assertTrue(activity instanceof RandomActivity);
		final TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
		final String[] labels = { activity.getString(R.string.tab_dice),
				activity.getString(R.string.tab_cards), activity.getString(R.string.tab_natural) };
		final int[] contents = { R.id.tab_dice, R.id.tab_cards, R.id.tab_natural };
		for (int i = 0; i < 3; ++i) {
			// Tab tags are "1", "2" and "3"; each spec's label and each tab's content id are
			// checked in that order.
			final TabHost.TabSpec spec = shadowOf(tabs).getSpecByTag(Integer.toString(i + 1));
			assertEquals(labels[i], shadowOf(spec).getIndicatorLabel());
			tabs.setCurrentTab(i);
			assertEquals(contents[i], tabs.getCurrentView().getId());
		}
		assertTrue(activity.getActionBar() != null);
	}

	@Test
	public void rollsSingleDiceNewestFirst() throws Exception {
		start();
		// The list need not be empty at start, so sizes are compared with the count before
		// rolling.
		final int before = results(R.id.dice_result_list).size();
		select(R.id.dice_spinner, 1);
		go(R.id.dice_results, "5", R.id.dice_go);
		select(R.id.dice_spinner, 5);
		go(R.id.dice_results, "3", R.id.dice_go);
		// An empty count adds no rolls, so 5 + 3 + 0 = 8 entries are new.
		go(R.id.dice_results, "", R.id.dice_go);
		final List<String> rolls = results(R.id.dice_result_list);
		assertEquals(before + 8, rolls.size());
		// Newest first: the three d20 rolls (spinner position 5) sit at 0..2, above the five d6
		// rolls (position 1) at 3..7.
		assertInRange(rolls.subList(0, 3), 1, 20);
		assertInRange(rolls.subList(3, 8), 1, 6);
	}

	@Test
	public void keepsDiceCombinations() throws Exception {
		start();
		click(R.id.single_or_combine);
		assertEquals(R.id.dice_combination,
				((ViewSwitcher) activity.findViewById(R.id.dice_switcher)).getCurrentView().getId());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dice_combination_text).getVisibility());
		click(R.id.dice_combination);
		final AlertDialog dialog = latestDialog();
		// Not cancelable, so the dialog closes only through its buttons.
		assertFalse(shadowOf(dialog).isCancelable());
		final Spinner list = (Spinner) dialog.findViewById(R.id.combinations);
		final View apply = dialog.findViewById(R.id.apply);

		clickIn(dialog, R.id.new_combi);
		assertEquals(1, list.getCount());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dice_scroller).getVisibility());
		// Minus on a row already at zero leaves it at zero, as the d4 count below shows.
		dialog.findViewById(R.id.setting_d4).findViewById(R.id.minus).performClick();
		plus(dialog, TWO_D6_PLUS_3);
		assertEquals("3,0,2,0,0,0,0,", rowCounts(dialog));
		assertTrue(apply.isEnabled());
		clickIn(dialog, R.id.apply);
		// Apply stays disabled after applying until the rows change.
		assertFalse(apply.isEnabled());
		assertEquals("3\t0\t2\t0\t0\t0\t0", storedCombinations());

		// A second entry, 1d20, sorts before 2d6+3 and is reselected there.
		addCombination(dialog, R.id.setting_d20);
		// The stored text follows the spinner order, with the newer 1d20 line first.
		assertEquals("0\t0\t0\t0\t0\t0\t1\n3\t0\t2\t0\t0\t0\t0", storedCombinations());
		assertEquals(0, list.getSelectedItemPosition());
		clickIn(dialog, R.id.del_combi);
		// Cancelling the confirmation keeps both entries.
		press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, list.getCount());

		// The stored list is there when the activity is created anew.
		start();
		final AlertDialog again = openCombineDialog();
		assertEquals(2, ((Spinner) again.findViewById(R.id.combinations)).getCount());
		assertEquals("0,0,0,0,0,0,1,", rowCounts(again));
	}

	@Test
	public void deleteLoadsTheEntryThatMovesUp() throws Exception {
		start();
		final AlertDialog dialog = openCombineDialog();
		addCombination(dialog, TWO_D6_PLUS_3);
		addCombination(dialog, R.id.setting_d20);

		// 1d20 stands first and is selected; deleting it moves 2d6+3 to position 0.
		clickIn(dialog, R.id.del_combi);
		// The rows then show the entry that moved into position 0 rather than empty rows.
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("3,0,2,0,0,0,0,", rowCounts(dialog));
		plus(dialog, R.id.setting_const);
		clickIn(dialog, R.id.apply);
		assertEquals("4\t0\t2\t0\t0\t0\t0", storedCombinations());

		// Deleting the only entry hides the rows.
		clickIn(dialog, R.id.del_combi);
		press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.dice_scroller).getVisibility());
		assertEquals("", storedCombinations());
	}

	@Test
	public void rollsTheChosenCombination() throws Exception {
		start();
		final int before = results(R.id.dice_result_list).size();
		AlertDialog dialog = openCombineDialog();
		// OK with no combination chosen sets the no-selection text, and go then adds nothing.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.no_combination_selected),
				text(R.id.dice_combination_text));
		go(R.id.dice_results, "4", R.id.dice_go);
		assertEquals(before, results(R.id.dice_result_list).size());

		dialog = openCombineDialog();
		addCombination(dialog, TWO_D6_PLUS_3);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2d6+3", text(R.id.dice_combination_text));
		go(R.id.dice_results, "4", R.id.dice_go);
		final List<String> sums = results(R.id.dice_result_list);
		assertEquals(before + 4, sums.size());
		assertInRange(sums.subList(0, 4), 5, 15);
	}

	@Test
	public void drawsFromThePileWithoutRepeats() throws Exception {
		start();
		final String go = activity.getString(R.string.go);
		click(R.id.shuffle);
		// Shuffling fills a 32-card pile, and the go button shows how many cards are left.
		assertEquals(go + " (32 left)", text(R.id.deck_go));
		go(R.id.deck_results, "5", R.id.deck_go);
		assertEquals(go + " (27 left)", text(R.id.deck_go));
		final List<String> five = results(R.id.deck_result_list).subList(0, 5);
		assertEquals(5, new HashSet<>(five).size());
		for (final String card : five) {
			assertTrue(card, card.matches(CARD));
		}
		// Asking for 30 with 27 left ends at 29 left, consistent with drawing the 27, refilling to
		// 32 and drawing 3 more (32 - 3 = 29).
		go(R.id.deck_results, "30", R.id.deck_go);
		assertEquals(go + " (29 left)", text(R.id.deck_go));

		select(R.id.deck_spinner, 1);
		// Deck position 1 starts a fresh 52-card pile.
		assertEquals(go + " (52 left)", text(R.id.deck_go));
		go(R.id.deck_results, "52", R.id.deck_go);
		final List<String> deck = results(R.id.deck_result_list).subList(0, 52);
		assertEquals(52, new HashSet<>(deck).size());
		for (final String card : deck) {
			assertTrue(card, card.matches(FULL_CARD));
		}
		// Drawing exactly 52 leaves the label at 52 again, so an emptied pile is refilled at once.
		assertEquals(go + " (52 left)", text(R.id.deck_go));
	}

	@Test
	public void drawsIndependentCardsInShuffleMode() throws Exception {
		start();
		final String go = activity.getString(R.string.go);
		click(R.id.shuffle_mode);
		// Shuffle mode disables the shuffle button and drops the count from the go label.
		assertFalse(activity.findViewById(R.id.shuffle).isEnabled());
		assertEquals(go, text(R.id.deck_go));
		go(R.id.deck_results, "40", R.id.deck_go);
		final List<String> draws = results(R.id.deck_result_list).subList(0, 40);
		// 40 draws from 32 possible cards must repeat at least one card, so fewer than 40 distinct
		// values is certain.
		assertTrue(new HashSet<>(draws).size() < 40);
		for (final String card : draws) {
			assertTrue(card, card.matches(CARD));
		}
		click(R.id.shuffle_mode);
		assertTrue(activity.findViewById(R.id.shuffle).isEnabled());
		// Back in pile mode the count returns; its number is not fixed here.
		assertTrue(text(R.id.deck_go).matches(go + " \\(\\d+ left\\)"));
	}

	@Test
	public void drawsUniformNumbersBetweenEitherBound() throws Exception {
		start();
		final int before = results(R.id.natural_result_list).size();
		((TextView) activity.findViewById(R.id.natural_lower)).setText("5");
		((TextView) activity.findViewById(R.id.natural_upper)).setText("1");
		// The lower bound 5 lies above the upper bound 1, yet draws still fall in 1..5, and all
		// five values are expected across 50 draws.
		go(R.id.natural_results, "50", R.id.natural_go);
		final List<String> numbers = results(R.id.natural_result_list);
		assertEquals(before + 50, numbers.size());
		assertInRange(numbers.subList(0, 50), 1, 5);
		assertEquals(5, new HashSet<>(numbers.subList(0, 50)).size());
		((TextView) activity.findViewById(R.id.natural_lower)).setText("-3");
		((TextView) activity.findViewById(R.id.natural_upper)).setText("-1");
		go(R.id.natural_results, "20", R.id.natural_go);
		assertInRange(results(R.id.natural_result_list).subList(0, 20), -3, -1);
		go(R.id.natural_results, "", R.id.natural_go);
		// The empty count adds nothing, so 50 + 20 = 70 entries are new.
		assertEquals(before + 70, results(R.id.natural_result_list).size());
	}

	private void chooseDistribution(final int choice, final int button) {
		click(R.id.natural_options);
		final AlertDialog dialog = latestDialog();
		final ListView list = dialog.getListView();
		// Clicking a list item only marks the choice; the button pressed next decides whether it
		// takes effect.
		list.performItemClick(list.getChildAt(choice), choice, choice);
		idle();
		press(dialog, button);
	}

	@Test
	public void choosesTheDistributionOnOkOnly() throws Exception {
		start();
		((TextView) activity.findViewById(R.id.natural_lower)).setText("100");
		((TextView) activity.findViewById(R.id.natural_upper)).setText("0");
		chooseDistribution(1, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(activity.getString(R.string.between), text(R.id.natural_from));
		assertEquals(activity.getString(R.string.and), text(R.id.natural_to));
		go(R.id.natural_results, "30", R.id.natural_go);
		// After Cancel, the draws are still uniform between 0 and 100, so 30 of them give more
		// than one value.
		assertTrue(new HashSet<>(results(R.id.natural_result_list).subList(0, 30)).size() > 1);

		chooseDistribution(1, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.mean), text(R.id.natural_from));
		assertEquals(activity.getString(R.string.sigma), text(R.id.natural_to));
		// With the second distribution the fields mean 100 and sigma 0, so every one of the 30
		// draws is exactly 100.
		go(R.id.natural_results, "30", R.id.natural_go);
		assertEquals(new HashSet<>(List.of("100")),
				new HashSet<>(results(R.id.natural_result_list).subList(0, 30)));

		chooseDistribution(0, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.between), text(R.id.natural_from));
		assertEquals(activity.getString(R.string.and), text(R.id.natural_to));
	}

	@Test
	public void clearEmptiesOnlyItsOwnList() throws Exception {
		start();
		// Every tab gets results first, so each emptiness check shows that a clear touched only
		// its own list.
		go(R.id.dice_results, "2", R.id.dice_go);
		go(R.id.deck_results, "2", R.id.deck_go);
		go(R.id.natural_results, "2", R.id.natural_go);
		click(R.id.dice_clear);
		assertTrue(results(R.id.dice_result_list).isEmpty());
		assertFalse(results(R.id.deck_result_list).isEmpty());
		click(R.id.deck_clear);
		assertTrue(results(R.id.deck_result_list).isEmpty());
		assertFalse(results(R.id.natural_result_list).isEmpty());
		click(R.id.natural_clear);
		assertTrue(results(R.id.natural_result_list).isEmpty());
	}

	@Test
	public void showsAboutFromTheOptionsMenu() throws Exception {
		start();
		final RoboMenu menu = new RoboMenu(activity);
		// The options menu is built directly into a RoboMenu, and About must be its first item.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		final MenuItem about = menu.getItem(0);
		assertEquals(activity.getString(R.string.about), about.getTitle().toString());
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, about);
		idle();
		final AlertDialog dialog = latestDialog();
		assertTrue(dialog.isShowing());
		// The about dialog shows a custom view whose second child holds the description.
		final ViewGroup view = (ViewGroup) shadowOf(dialog).getView();
		assertEquals(activity.getString(R.string.app_description),
				((TextView) view.getChildAt(1)).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void keepsStateOnRecreation() throws Exception {
		start();
		final AlertDialog dialog = openCombineDialog();
		addCombination(dialog, R.id.setting_d6);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		chooseDistribution(1, DialogInterface.BUTTON_POSITIVE);
		click(R.id.shuffle);
		go(R.id.deck_results, "3", R.id.deck_go);
		((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(1);
		final List<String> dice = results(R.id.dice_result_list);
		final List<String> cards = results(R.id.deck_result_list);
		final List<String> numbers = results(R.id.natural_result_list);

		// recreate() passes the saved instance state to a new activity instance, and everything
		// asserted below must survive that hand-over.
		activity = controller.recreate().get();
		idle();
		assertEquals(1, ((TabHost) activity.findViewById(R.id.tabhost)).getCurrentTab());
		// 32 - 3 = 29: the pile's count from before recreation is kept, not reset to a full pile.
		assertEquals(activity.getString(R.string.go) + " (29 left)", text(R.id.deck_go));
		assertEquals(activity.getString(R.string.mean), text(R.id.natural_from));
		assertEquals(activity.getString(R.string.sigma), text(R.id.natural_to));
		assertEquals("1d6", text(R.id.dice_combination_text));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dice_combination_text).getVisibility());
		assertEquals(dice, results(R.id.dice_result_list));
		assertEquals(cards, results(R.id.deck_result_list));
		assertEquals(numbers, results(R.id.natural_result_list));
		// The restored 1d6 combination still rolls: three new values in 1..6 above the kept list.
		go(R.id.dice_results, "3", R.id.dice_go);
		assertEquals(dice.size() + 3, results(R.id.dice_result_list).size());
		assertInRange(results(R.id.dice_result_list).subList(0, 3), 1, 6);
	}
}
