/*
 * Shows the stream's camera and encoder settings as rows that open their own dialogs, some
 * labelled with the current value. The dialog listens to DialogObserver from creation until its
 * view is destroyed. Each reported dismissal clears the content and runs addItems again, so the
 * labels are read afresh from CameraOptions and PrefStore.
 */
package app.preferences;

import android.app.Dialog;
import android.os.Bundle;

import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.settings.CameraApiDialog;
import app.settings.CameraDialog;
import app.settings.EncoderDialog;
import app.settings.FrameRateDialog;
import app.settings.KeyFrameDialog;
import app.settings.PhotoDialog;
import app.settings.ProfileDialog;
import app.settings.QualityDialog;
import app.settings.ResolutionDialog;
import app.settings.RotationSettingsDialog;
import dialog.AppDialogFragment;
import observer.DialogObserver;
import ru.jalvorio.svidu.R;

/**
 * The camera and encoder settings of the stream, with the current resolution, frame rate, quality
 * and key frame interval, shown anew as their dialogs close.
 */
public class VideoStreamDialog extends AppDialogFragment implements DialogObserver.Listener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addItems();
        DialogObserver.register(this);
        return createCloseDialogRes(R.string.video_stream);
    }

    private void addItems() {
        CameraOptions options = new CameraOptions();
        int quality = options.getQuality();
        addMenuItemFromRes(R.string.video_camera, CameraDialog.class);
        addMenuItemFromRes(R.string.camera2_api, CameraApiDialog.class);
        // Width and height fall back to 640 and 480 when unset, giving "…: 640x480".
        addMenuClassItem(getString(R.string.resolutions) + ": " + PrefStore.getInt(PrefKey.ENCODER_WIDTH, 640) + "x" + PrefStore.getInt(PrefKey.ENCODER_HEIGHT, 480), ResolutionDialog.class);
        addMenuClassItem(getString(R.string.frame_rate) + ": " + options.getFrameRate(), FrameRateDialog.class);
        // The stored quality is an index into QualityDialog.qualityLabels. An index at or past the
        // end of that array shows the generic "set" string instead of throwing.
        addMenuClassItem(getString(R.string.quality_bitrate) + ": " + getString(quality < QualityDialog.qualityLabels.length ? QualityDialog.qualityLabels[quality] : R.string.set), QualityDialog.class);
        addMenuClassItem(getString(R.string.key_frame) + ": " + options.getKeyFrameInterval(), KeyFrameDialog.class);
        addMenuItemFromRes(R.string.encoder, EncoderDialog.class);
        addMenuItemFromRes(R.string.profile, ProfileDialog.class);
        addMenuItemFromRes(R.string.rotate_video, RotationSettingsDialog.class);
        addMenuItemFromRes(R.string.event_photo, PhotoDialog.class);
    }

    @Override
    public void onDialogDismissed(AppDialogFragment dialog) {
        clearContent();
        addItems();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateDialog; after this, dismissals no longer reach
        // onDialogDismissed.
        DialogObserver.unregister(this);
        super.onDestroyView();
    }
}
