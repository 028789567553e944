package app.preferences;

import android.app.Dialog;
import android.os.Bundle;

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
import ru.jalvorio.svidu.R;

/**
 * The camera and encoder settings of the stream.
 */
public class VideoStreamDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addMenuItemFromRes(R.string.video_camera, CameraDialog.class);
        addMenuItemFromRes(R.string.camera2_api, CameraApiDialog.class);
        addMenuItemFromRes(R.string.resolutions, ResolutionDialog.class);
        addMenuItemFromRes(R.string.frame_rate, FrameRateDialog.class);
        addMenuItemFromRes(R.string.quality_bitrate, QualityDialog.class);
        addMenuItemFromRes(R.string.key_frame, KeyFrameDialog.class);
        addMenuItemFromRes(R.string.encoder, EncoderDialog.class);
        addMenuItemFromRes(R.string.profile, ProfileDialog.class);
        addMenuItemFromRes(R.string.rotate_video, RotationSettingsDialog.class);
        addMenuItemFromRes(R.string.event_photo, PhotoDialog.class);
        return createCloseDialogRes(R.string.video_stream);
    }
}
