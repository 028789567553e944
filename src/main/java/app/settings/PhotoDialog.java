/*
 * Edits event-photo settings: enable flag, photo resolution, JPEG quality, a disable-video flag,
 * and repeat count and interval. The switches store their flags at once and send messages. The
 * resolution spinner stores its size at once and sets a flag. JPEG quality and the two repeat
 * fields are held until onDismiss, which saves them together and requests a camera change when
 * anything differs. Every control after the enable switch sits in photoContainer, which is hidden
 * while photos are disabled.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

import app.camera.CameraSizes;
import app.camera.options.CameraOptions;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.encoder.VideoEncoderTools;
import camera.render.Size2;
import dialog.AppDialogFragment;
import dialog.EditTextUtils;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class PhotoDialog extends AppDialogFragment {
    
    /**
     * Holds every control after the enable switch, so hiding it hides the whole photo section.
     */
    private LinearLayout photoContainer;
    private boolean photoEnabled;
    private EditText repeatCountInput;
    private EditText repeatIntervalInput;
    /**
     * Seek-bar value held until dismissal, where it is compared with the stored quality.
     */
    private int jpegQuality;
    /**
     * Set by the resolution spinner so that onDismiss requests a camera change even when every
     * other field is unchanged.
     */
    private boolean photoSettingsChanged = false;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        
        final AppDialogFragment dlg = this;
        
        addSwitch(R.string.enable, photoEnabled = CameraOptions.isPhotoEnabledSetting(), new BoolListener() {
            @Override
            public void onToggled(boolean isToggled) {
                photoEnabled = isToggled;
                
                photoContainer.setVisibility(photoEnabled ? View.VISIBLE : View.GONE);
                
                PrefStore.putBooleanNow(PrefKey.PHOTO_ENABLE, isToggled);
                // With video disabled the encoder start event is sent; otherwise a camera change
                // is requested.
                sendMessage("PhotoDialogs", CameraOptions.isPhotoDisableVideo() ? EventType.RTStoRND_START_ENCODER : EventType.ACTtoRND_CHANGE_CAMERA);
            }
        });
        
        photoContainer = addLayout();
        // Controls added after this line go into photoContainer.
        swapContainer(photoContainer);
        
        if (!photoEnabled)
            photoContainer.setVisibility(View.GONE);
        
        addPlainLayout();
        // A stored width and height of 0 mean the maximum resolution.
        int photoWidth = PrefStore.getInt(PrefKey.PHOTO_WIDTH, 0);
        final int photoHeight = PrefStore.getInt(PrefKey.PHOTO_HEIGHT, 0);
        
        addText(App.getString(R.string.resolution) + ":");
        // only frames larger than the current encoder size are offered
        final int vW = PrefStore.getInt(PrefKey.ENCODER_WIDTH, 640);
        final int vH = PrefStore.getInt(PrefKey.ENCODER_HEIGHT, 480);
        // also make sure only a camera frame with similar aspect ratio is taken
        LinkedList<Size2> sizes = CameraSizes.getPreviewSizes();
        
        int selected = -1;
        final LinkedList<String> resolutionNames = new LinkedList<>();
        resolutionNames.add(App.getString(R.string.maximum));
        
        if (sizes != null) {
            // Aspect ratio times 10, truncated: 640x480 gives 13 and 1280x720 gives 17, so a 4:3
            // video matches only 4:3-like frames.
            final int videoRatio = vW * 10 / vH;
            // sort ascending by area
            Collections.sort(sizes, new Comparator<Size2>() {
                @Override
                public int compare(Size2 o1, Size2 o2) {
                    return (o1.width * o1.height - o2.width * o2.height);
                }
            });
            
            for (Size2 sz : sizes) {
                // A frame must be strictly larger in both dimensions and have the same truncated
                // ratio; for 640x480 video, 1280x960 qualifies, while 640x480 and 1280x720 do not.
                if (vW < sz.width && vH < sz.height && videoRatio == (sz.width * 10 / sz.height)) {
                    if (photoWidth > 0 && photoHeight > 0 && photoWidth == sz.width && photoHeight == sz.height)
                        selected = resolutionNames.size();
                    resolutionNames.add(sz.width + "x" + sz.height);
                }
            }
            // If the stored size is not offered, it is prepended and selected at 0, which shifts
            // maximum to 1; with 0x0 stored, position 0 is maximum itself.
            if (selected == -1) {
                if (photoWidth > 0 && photoHeight > 0) {
                    // attach current resolution at the beginning
                    resolutionNames.addFirst(photoWidth + "x" + photoHeight);
                    selected = 0;
                } else selected = 0;
            }
        } else {
            // Without preview sizes the list holds only maximum, plus the stored size in front
            // when one is set.
            if (photoWidth > 0 && photoHeight > 0) {
                // attach current resolution at the beginning
                resolutionNames.addFirst(photoWidth + "x" + photoHeight);
                selected = 0;
            } else selected = 0;
        }
        addSpinner(resolutionNames, selected, new IntListener() {
            @Override
            public void onSelected(int pos) {
                String val = resolutionNames.get(pos);
                // Maximum is detected by comparing with its localized label.
                if (val.equals(App.getString(R.string.maximum))) {
                    // 0 = maximum resolution
                    PrefStore.putIntNow(PrefKey.PHOTO_WIDTH, 0);
                    PrefStore.putIntNow(PrefKey.PHOTO_HEIGHT, 0);
                } else {
                    // Any other entry has the form WxH and is parsed back into a width and a
                    // height.
                    Size2 sz = VideoEncoderTools.parseResolution(val);
                    PrefStore.putIntNow(PrefKey.PHOTO_WIDTH, sz.width);
                    PrefStore.putIntNow(PrefKey.PHOTO_HEIGHT, sz.height);
                }
                photoSettingsChanged = true;
            }
        });
        
        addPlainLayout();
        
        jpegQuality = CameraOptions.getPhotoEventJpegQuality();
        final TextView jpegQualityView = addText(App.getString(R.string.jpeg_quality) + ": " + CameraOptions.getPhotoEventJpegQuality());
        addSeekBar(CameraOptions.getPhotoEventJpegQuality(), new IntListener() {
            @Override
            public void onSelected(int percent) {
                // A seek-bar value of 0 is raised to 1, so the quality range is 1 and up.
                percent = (percent == 0 ? 1 : percent);
                jpegQuality = percent;
                jpegQualityView.setText(App.getString(R.string.jpeg_quality) + ": " + percent);
            }
        });
        
        addSwitch(R.string.disable_video, CameraOptions.isPhotoDisableVideo(), new BoolListener() {
            @Override
            public void onToggled(boolean isToggled) {
                PrefStore.putBooleanNow(PrefKey.PHOTO_DISABLE_VIDEO, isToggled);
                sendMessage("PhotoDialogs", EventType.RTStoRND_START_ENCODER);
                // Turning video off also sends the exit button state event with true.
                if (isToggled)
                    sendMessage("PhotoDialogs", EventType.PLGtoSRV_EXIT_BUTTON_STATE, true);
            }
        });
        
        addPlainLayout();
        addTextRes(R.string.repeat_photos);
        repeatCountInput = addEditText(CameraOptions.getPhotoRepeatCount() + "");
        EditTextUtils.setupNumericInput(dlg, repeatCountInput);
        
        addTextRes(R.string.repetition_interval);
        repeatIntervalInput = addEditText(CameraOptions.getPhotoRepeatInterval() + "");
        EditTextUtils.setupNumericInput(dlg, repeatIntervalInput);
        
        return (createCloseDialogRes(R.string.event_photo));
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // if something was changed
        if (photoSettingsChanged
                || jpegQuality != CameraOptions.getPhotoEventJpegQuality()
                || EditTextUtils.readInt(repeatCountInput) != PrefStore.getInt(PrefKey.PHOTO_REPEAT_COUNT, 0)
                || EditTextUtils.readInt(repeatIntervalInput) != PrefStore.getInt(PrefKey.PHOTO_REPEAT_INTERVAL, 1000)) {
            int i = EditTextUtils.readInt(repeatCountInput);
            // Negative counts and intervals are saved as 0; for example, -3 becomes 0.
            PrefStore.putIntNow(PrefKey.PHOTO_REPEAT_COUNT, i <= 0 ? 0 : i);
            i = EditTextUtils.readInt(repeatIntervalInput);
            PrefStore.putIntNow(PrefKey.PHOTO_REPEAT_INTERVAL, i <= 0 ? 0 : i);
            PrefStore.putIntNow(PrefKey.PHOTO_EVENT_JPEG_QUALITY, jpegQuality);
            // One camera change request covers all of the settings saved together above.
            sendMessage("PhotoDialogs", EventType.ACTtoRND_CHANGE_CAMERA);
        }
        super.onDismiss(dialog);
    }
}
