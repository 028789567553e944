/*
 * Dialog for stream buffering and encoder trade-offs. It holds a BUFFER_TIME_SIZE field with a
 * live size estimate and a BUFFER_CHANGE_BITRATE switch that hides the quality section. It also
 * has a slider splitting priority between image quality and frame rate. The switch is saved at
 * once, while the buffer value and slider value are held locally and written on dismiss. On
 * dismiss, a buffer change triggers a network restart and a slider-only change triggers an encoder
 * restart.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.options.CameraOptions;
import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.h264.H264Encoder;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import dialog.LayoutParamsCache;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class StreamDialog extends AppDialogFragment {

	private LinearLayout bitrateContainer;
	private EditText bufferInput;
	private TextView bufferSizeLabel;
	/**
	 * Share given to frame rate; image quality shows the remainder, so 30 displays 70% quality and
	 * 30% frame rate.
	 */
	private int qualityBalance;
	private TextView imageQualityLabel;
	private TextView frameRateLabel;

	private void updateQualityLabels() {
		imageQualityLabel.setText(App.getString(R.string.image_quality) + "\n" + (100 - qualityBalance) + "%");
		frameRateLabel.setText(App.getString(R.string.frame_rate2) + "\n" + qualityBalance + "%");
	}

	/**
	 * Estimated bytes are the buffer value times the estimated bitrate over 8, from a freshly
	 * built CameraOptions. For example, 10 at 2,000,000 gives 2,500,000 before formatting.
	 */
	public void updateBufferSizeLabel(long size) {
		CameraOptions opt = new CameraOptions();
		this.bufferSizeLabel.setText(App.getString(R.string.buffer_size) + " (" + AppUtils.formatSize(size * H264Encoder.estimateBitrate(opt) / 8) + ")");
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		bufferSizeLabel = addText("");
		bufferInput = addEditText("" + PrefStore.getInt(PrefKey.BUFFER_TIME_SIZE, 10));
		EditTextUtils.setupNumericInput(this, bufferInput);
		updateBufferSizeLabel(PrefStore.getInt(PrefKey.BUFFER_TIME_SIZE, 10));

		this.bufferInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text counts as 0, so clearing the field shows a zero size instead of
				// failing.
				long size = (s.toString().length() == 0 ? 0 : Integer.parseInt(s.toString()));
				StreamDialog.this.updateBufferSizeLabel(size);
			}
		});

		boolean changeBitrate = PrefStore.getBooleanOr(PrefKey.BUFFER_CHANGE_BITRATE, true);

		addSwitch(R.string.change_bitrate, changeBitrate, new AppDialogFragment.BoolListener() {
			@Override
			public void onToggled(boolean enabled) {
				// bitrateContainer is assigned right after this listener is built, before any
				// toggle can happen.
				bitrateContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
				PrefStore.putBooleanNow(PrefKey.BUFFER_CHANGE_BITRATE, enabled);
				StreamDialog.this.sendMessage("StreamDialog", EventType.ACTtoSRV_RESTART_NET);
			}
		});

		bitrateContainer = addLayout();
		// Later add calls go into this container, so the quality controls below hide with the
		// switch.
		swapContainer(bitrateContainer);
		if (!changeBitrate) {
			bitrateContainer.setVisibility(View.GONE);
		}

		addPlainLayout();
		TextView t1 = this.addTextRes(R.string.whats_important);
		t1.setGravity(Gravity.CENTER);

		LinearLayout row = new LinearLayout(getMyActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		getContainer().addView(row, LayoutParamsCache.createParams(0, 0, -1, -2));
		// The row becomes the current container so the two labels sit side by side, then the
		// previous container is restored.
		LinearLayout oldContainer = swapContainer(row);
		imageQualityLabel = addText("");
		imageQualityLabel.setLayoutParams(LayoutParamsCache.createParams(20, 0, -2, -2));
		imageQualityLabel.setTextSize(14.0F);
		frameRateLabel = addText("");
		frameRateLabel.setLayoutParams(LayoutParamsCache.createParams(20, 0, -1, -2));
		frameRateLabel.setGravity(Gravity.RIGHT);
		frameRateLabel.setTextSize(14.0F);
		swapContainer(oldContainer);
		// A missing preference starts the slider at 50, an even split.
		this.qualityBalance = PrefStore.getInt(PrefKey.ENCODER_FPS_INPORTANCE, 50);
		updateQualityLabels();
		addSeekBar(this.qualityBalance, new AppDialogFragment.IntListener() {
			@Override
			public void onSelected(int value) {
				StreamDialog.this.qualityBalance = value;
				updateQualityLabels();
			}
		});

		return this.createCloseDialogRes(R.string.media_stream);
	}

	public void onDismiss(DialogInterface dialog) {
		String newString = bufferInput.getText().toString();
		boolean changed = false;
		// Compares text, so "010" against a stored 10 counts as a change and rewrites 10.
		if (!newString.equals("" + PrefStore.getInt(PrefKey.BUFFER_TIME_SIZE, 10))) {
			int newSize = EditTextUtils.readInt(bufferInput);
			// Negative input falls back to 10, the same default used when the preference is unset.
			if (newSize < 0) newSize = 10;
			PrefStore.putIntNow(PrefKey.BUFFER_TIME_SIZE, newSize);
			changed = true;
		}

		if (this.qualityBalance != PrefStore.getInt(PrefKey.ENCODER_FPS_INPORTANCE, 50)) {
			PrefStore.putIntNow(PrefKey.ENCODER_FPS_INPORTANCE, this.qualityBalance);
			// A buffer change already restarts networking below, so the encoder restart is sent
			// only when the slider alone changed.
			if (!changed) {
				this.sendMessage("StreamDialog", EventType.ACTtoRND_RESTART_ENCODER);
			}
		}

		if (changed) {
			this.sendMessage("StreamDialog", EventType.ACTtoSRV_RESTART_NET);
		}

		super.onDismiss(dialog);
	}
}
