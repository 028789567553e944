/*
 * Shows transmission statistics derived from the stored connection time in seconds: average
 * bitrate, plus disconnects and encoder restarts per hour. With no recorded time it shows a
 * not-collected notice instead. That branch also keeps the divisions below from dividing by zero.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.TextView;

import java.text.DecimalFormat;

import app.common.Action;
import app.common.PrefKey;
import app.common.PrefStore;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class StatisticsDialog extends AppDialogFragment {

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		float hours = (float) PrefStore.getInt(PrefKey.STAT_CONNECT_TIME, 0) / 3600.0F;
		// The float is zero only when the stored seconds are zero.
		if (hours == 0.0F) {
			this.addPlainLayout();
			TextView t = this.addTextRes(R.string.statistics_not_collected);
			t.setGravity(Gravity.CENTER);

			this.addPlainLayout();
		} else {
			this.addText(App.getString(R.string.interval_stat) + ": " + new DecimalFormat("#.##").format(hours) + App.getString(R.string.hour));
			// Bytes times 8, divided by seconds, then by 1024: 3,686,400 bytes over 3600 s gives
			// 29,491,200/3600 = 8192, shown as 8 kbps.
			this.addText(App.getString(R.string.average_bitrate) + ": " + (int) (PrefStore.getLong(PrefKey.STAT_WRITE_COUNT, 0) * 8L / PrefStore.getInt(PrefKey.STAT_CONNECT_TIME, 0) / 1024L) + "kbps");
			// Counts are divided by hours and truncated, so 5 breaks over 2.5 h shows 2.
			this.addText(App.getString(R.string.connection_breaks) + ": " + (int) (PrefStore.getInt(PrefKey.STAT_DISCONNECT, 0) / hours));
			this.addText(App.getString(R.string.bitrate_change) + ": " + (int) (PrefStore.getInt(PrefKey.STAT_RESTART_ENCODER, 0) / hours));
			this.addPlainLayout();
			Button btn = this.addButton(R.string.clear, new Action() {
				public void run() {
					StatisticsDialog.this.dismiss();
				}
			});
			btn.setTextSize(14.0F);
		}

		return this.createCloseDialogRes(R.string.video_transmission_statistics);


	}

}
