/*
 * Picks an encoder quality level, a custom bitrate and a JPEG quality. The radio group lists five
 * presets, each labelled with an estimated bitrate for the stored encoder size and frame rate,
 * plus a final custom entry. That entry's index equals qualityLabels.length and reveals the
 * bitrate field. Custom bitrates are stored per camera configuration, keyed by describeConfig, and
 * saved in onDismiss only while the custom level is active and the value changed. JPEG quality is
 * stored on every seek-bar move, but the encoder restart waits for a 3 s timer that each move
 * resets.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.h264.H264Encoder;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import observer.DialogObserver;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class QualityDialog extends AppDialogFragment {
    
    /**
     * Each position is also the quality level passed to estimateBitrate; the array length, 5, is
     * the index of the custom entry.
     */
    public static final int[] qualityLabels = {R.string.very_low, R.string.low, R.string.mid, R.string.hi, R.string.very_hi};
    /**
     * Read once in onCreateDialog and used only to estimate the preset labels' bitrates.
     */
    private int videoWidth, videoHeight, videoFrameRate;
    
    private LinearLayout bitrateContainer;
    private EditText bitrateInput;
    private Timer qualityTimer;
    
    private LinkedList<String> qualityItems;
    
    private void addQualityItem(int label, int quality) {
        // The estimate is divided by 1024 with integer division, so the label shows whole kbps.
        qualityItems.add(App.getString(label) + " " + (H264Encoder.estimateBitrate(quality, videoWidth, videoHeight, videoFrameRate) / 1024) + "kbps");
    }
    
    /**
     * Builds the bitrate map key as width, "x", rotated height, a space and the frame rate, for
     * example "1280x720 30".
     */
    public static String describeConfig(CameraOptions who) {
        return (who.getPreviewWidth() + "x" + who.getPreviewHeightRotated() + " " + who.getFrameRate());
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        videoWidth = PrefStore.getInt(PrefKey.ENCODER_WIDTH, 640);
        videoHeight = PrefStore.getInt(PrefKey.ENCODER_HEIGHT, 480);
        videoFrameRate = PrefStore.getInt(PrefKey.ENCODER_FRAMERATE, 30);
        
        int quality = PrefStore.getInt(PrefKey.ENCODER_QUALITY, 2);
        qualityItems = new LinkedList<>();
        
        for (int i = 0; i < qualityLabels.length; i++)
            addQualityItem(qualityLabels[i], i);
        // add custom item
        qualityItems.add(App.getString(R.string.set));
        
        addRadioGroup(qualityItems, quality, new IntListener() {
            @Override
            public void onSelected(int pos) {
                // The bitrate field is visible only for the custom position, 5.
                bitrateContainer.setVisibility((qualityLabels.length == pos ? View.VISIBLE : View.GONE));
                PrefStore.putIntNow(PrefKey.ENCODER_QUALITY, pos);
                sendMessage("QualityDialog", EventType.ACTtoRND_RESTART_ENCODER);
            }
        });
        
        // swapContainer returns the previous container, which is restored once the bitrate field
        // is built, so the JPEG controls land outside the hidden section.
        LinearLayout container = swapContainer(bitrateContainer = addLayout());
        
        addPlainLayout();
        CameraOptions cameraOpts = new CameraOptions();
        
        addText(App.getString(R.string.bitrate) + " (" + describeConfig(cameraOpts) + ") kbps");
        
        // retrieve manual, custom value for video size, camera frame size and frame rate
        int saved = PrefStore.getHashInt(PrefKey.ENCODER_BITRATES, describeConfig(cameraOpts));
        // -1 means no custom bitrate is stored for this configuration, so the level-2 estimate in
        // kbps is offered instead.
        bitrateInput = addEditText("" + (saved == -1 ? (H264Encoder.estimateBitrate(2, videoWidth, videoHeight, videoFrameRate) / 1024) : saved));
        
        EditTextUtils.setupNumericInput(this, bitrateInput);
        
        if (quality != qualityLabels.length)
            bitrateContainer.setVisibility(View.GONE);
        
        swapContainer(container);
        
        addPlainLayout();
        final TextView jpegQualityView = addText(App.getString(R.string.jpeg_quality) + ": " + PrefStore.getInt(PrefKey.ENCODER_JPEG_QUALITY, 50));
        addSeekBar(PrefStore.getInt(PrefKey.ENCODER_JPEG_QUALITY, 50), new IntListener() {
            @Override
            public void onSelected(int percent) {
                percent = (percent == 0 ? 1 : percent);
                PrefStore.putIntNow(PrefKey.ENCODER_JPEG_QUALITY, percent);
                jpegQualityView.setText(App.getString(R.string.jpeg_quality) + ": " + percent);
                // start a timer, to restart an encoder in case the value remains unchanged
                // during a specified time window
                if (qualityTimer != null)
                    qualityTimer.cancel();
                final Timer timer = qualityTimer = new Timer("TIMER_QualityDialog");
                qualityTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // reload encoder, then end the fired timer's thread
                        sendMessage("QualityDialog", EventType.ACTtoRND_RESTART_ENCODER);
                        // Cancelling the timer that fired ends its background thread.
                        timer.cancel();
                    }
                }, 3000);
            }
        });
        
        return (createCloseDialogRes(R.string.quality_bitrate));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        DialogObserver.notifyDismissed(this);
        
        CameraOptions cameraOpts = new CameraOptions();
        
        // The level is read fresh from the store, so the custom bitrate is saved only if the
        // custom entry is the current choice.
        if (cameraOpts.getQuality() == qualityLabels.length) {
            int i = EditTextUtils.readInt(bitrateInput);
            // make it re-init if some other kbps value was set up in global options
            if (PrefStore.getHashInt(PrefKey.ENCODER_BITRATES, describeConfig(cameraOpts)) != i) {
                PrefStore.putHashInt(PrefKey.ENCODER_BITRATES, describeConfig(cameraOpts), i);
                sendMessage("QualityDialog", EventType.ACTtoRND_RESTART_ENCODER);
            }
        }
        
        super.onDismiss(dialog);
    }
    
}
