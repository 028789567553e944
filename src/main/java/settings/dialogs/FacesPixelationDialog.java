/*
 * Builds the face-pixelation settings dialog: an enable switch that shows or hides the option
 * block, a slider that trades overlay dynamics against recognition quality, a pixel-size slider
 * and a numeric pause field. While the dialog is open the values live only in fields. On dismiss,
 * each one is written only where it differs from the stored preference. Any change posts
 * ACTtoRND_RESTART_ENCODER, and the renderer rebuilds its face filter from the new preferences on
 * that restart.
 */
package settings.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import dialog.LayoutParamsCache;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class FacesPixelationDialog extends AppDialogFragment {

    private boolean enabled;
    /**
     * Stored zoom value, 10 to 100 when set from the slider; defaults to 50.
     */
    private int zoomValue;
    private int pixelSize;
    private TextView dynamicsLabel;
    private TextView qualityLabel;
    private TextView pixelSizeLabel;
    private EditText pauseInput;
    private LinearLayout contentLayout;

    /**
     * The two labels always add up to 100: z=50 shows 55% dynamics and 45% quality, z=10 shows
     * 95/5, and z=100 shows 5/95.
     */
    private void updateLabels() {
        dynamicsLabel.setText(App.getString(R.string.dynamics_of_overlay) + "\n" + (105 - zoomValue) + "%");
        qualityLabel.setText(App.getString(R.string.recognition_quality) + "\n" + (zoomValue - 5) + "%");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        enabled = PrefStore.getBoolean(PrefKey.FACES_PIXELATION_ENABLE);
        addSwitch(R.string.enable, enabled, new BoolListener() {
            @Override
            public void onToggled(boolean toggle) {
                enabled = toggle;
                contentLayout.setVisibility(toggle ? View.VISIBLE : View.GONE);
            }
        });
        // The switch listener uses contentLayout only on a toggle, which happens after this
        // assignment.
        contentLayout = addLayout();
        swapContainer(contentLayout);
        if(!enabled) contentLayout.setVisibility(View.GONE);
        addPlainLayout();
        addTextRes(R.string.whats_important).setGravity(Gravity.CENTER);
        LinearLayout wrapLayout = new LinearLayout(getMyActivity());
        wrapLayout.setOrientation(LinearLayout.HORIZONTAL);
        getContainer().addView(wrapLayout, LayoutParamsCache.createParams(0, 0, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // swapContainer returns the previous container, which is restored afterwards so later
        // widgets go back into contentLayout.
        LinearLayout bwrapLayout = swapContainer(wrapLayout);
        dynamicsLabel = addText("");
        dynamicsLabel.setLayoutParams(LayoutParamsCache.createParams(20, 0, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dynamicsLabel.setTextSize(14);
        qualityLabel = addText("");
        qualityLabel.setLayoutParams(LayoutParamsCache.createParams(20, 0, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        qualityLabel.setGravity(Gravity.RIGHT);
        qualityLabel.setTextSize(14);
        swapContainer(bwrapLayout);
        zoomValue = PrefStore.getInt(PrefKey.FACES_PIXELATION_ZOOM2, 50);
        updateLabels();
        // Maps 10..100 onto the slider's 0..100: the default 50 gives (40*100)/90 = 44, and moving
        // to 44 gives 44*90/100+10 = 49. An untouched slider keeps 50, because zoomValue changes
        // only in onSelected.
        SeekBar quality = addSeekBar((zoomValue - 10) * 100 / 90, new IntListener() {
            @Override
            public void onSelected(int which) {
                zoomValue = (which * 90 / 100) + 10;
                updateLabels();
            }
        });
        quality.setMax(100);
        addPlainLayout();
        pixelSize = PrefStore.getInt(PrefKey.FACES_PIXELATION_SIZE, 50);
        pixelSizeLabel = addText(App.getString(R.string.pixel_size) + ": " + pixelSize + "%");
        SeekBar sizeBar = addSeekBar(pixelSize, new IntListener() {
            @Override
            public void onSelected(int which) {
                pixelSize = which;
                // Zero is raised to 1, so the stored pixel size is never 0.
                if(pixelSize==0) pixelSize = 1;
                pixelSizeLabel.setText(App.getString(R.string.pixel_size) + ": " + pixelSize + "%");
            }
        });
        sizeBar.setMax(100);
        addPlainLayout();
        addTextRes(R.string.pause_between_recognition);
        pauseInput = addEditText("" + PrefStore.getInt(PrefKey.FACES_PIXELATION_PAUSE, 0));
        EditTextUtils.setupNumericInput(this, pauseInput);
        return createCloseDialogRes(R.string.faces_pixelation);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        boolean isChanged = false;
        // Compare-then-write avoids an encoder restart when nothing changed.
        if(enabled != PrefStore.getBoolean(PrefKey.FACES_PIXELATION_ENABLE)) {
            PrefStore.putBooleanNow(PrefKey.FACES_PIXELATION_ENABLE, enabled);
            isChanged = true;
        }
        if(zoomValue != PrefStore.getInt(PrefKey.FACES_PIXELATION_ZOOM2, 50)) {
            PrefStore.putIntNow(PrefKey.FACES_PIXELATION_ZOOM2, zoomValue);
            isChanged = true;
        }
        // The pause text is parsed with a default of 0, both for the comparison and for the stored
        // value.
        if(PrefStore.getInt(PrefKey.FACES_PIXELATION_PAUSE, 0) != EditTextUtils.readIntOrDefault(pauseInput, 0)) {
            PrefStore.putIntNow(PrefKey.FACES_PIXELATION_PAUSE, EditTextUtils.readIntOrDefault(pauseInput, 0));
            isChanged = true;
        }
        if(pixelSize != PrefStore.getInt(PrefKey.FACES_PIXELATION_SIZE, 50)) {
            PrefStore.putIntNow(PrefKey.FACES_PIXELATION_SIZE, pixelSize);
            isChanged = true;
        }
        // A single restart is sent even when several values changed.
        if(isChanged) sendMessage("FacesPixelDialog", EventType.ACTtoRND_RESTART_ENCODER);
        super.onDismiss(dialog);
    }
}
