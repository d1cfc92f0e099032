/*
 * Serves both the single-choice list and the OK button of the distribution dialog. Item clicks
 * only stage a choice in the static pendingDistribution; OK commits it to distribution and
 * relabels the range inputs. Cancel has no listener, so distribution stays unchanged.
 */
package de.ixsatro.rnd;

import android.content.DialogInterface;
import android.widget.TextView;

final class DistributionListener implements DialogInterface.OnClickListener {
	private RandomActivity activity;

	DistributionListener(final RandomActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Item clicks pass the item index as which, which is 0 or more, while BUTTON_POSITIVE is a
		// negative constant, so the two cannot collide.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			RandomActivity.distribution = RandomActivity.pendingDistribution;
			relabel(activity);
		} else {
			RandomActivity.pendingDistribution = which;
		}

	}

	/**
	 * Labels the two inputs after distribution; RandomActivity also calls it when it is created.
	 */
	static void relabel(final RandomActivity activity) {
		// 0 labels the inputs as a range, and any other value labels them as mean and sigma,
		// matching how natural_go reads them.
		if (RandomActivity.distribution == 0) {
			((TextView) activity.findViewById(R.id.natural_from)).setText(R.string.between);
			((TextView) activity.findViewById(R.id.natural_to)).setText(R.string.and);
		} else {
			((TextView) activity.findViewById(R.id.natural_from)).setText(R.string.mean);
			((TextView) activity.findViewById(R.id.natural_to)).setText(R.string.sigma);
		}
	}
}
