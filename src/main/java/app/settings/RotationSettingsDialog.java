/*
 * Builds a dialog of rotation settings: an orientation-sensor switch, a fixed-orientation radio
 * group, a rotate-180 switch and a stream-resolution switch. The radio group sits in its own
 * layout, shown only while the sensor is off, and the sensor switch's listener updates that
 * visibility. The last two switches save their preference immediately and send
 * ACTtoRND_RESTART_ENCODER so the encoder picks up the change.
 */
package app.settings;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedList;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.receivers.OrientationReceiver;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class RotationSettingsDialog extends AppDialogFragment {

    private LinearLayout orientationLayout;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Read once to set the starting visibility of the orientation layout; later changes come
        // from the switch listener.
        final boolean sensorEnabled = PrefStore.getBooleanOr(PrefKey.ORIENTATION_SENSOR, true);
        addSwitch(R.string.orientation_sensor, PrefStore.getBooleanOr(PrefKey.ORIENTATION_SENSOR, true),
                new BoolListener() {
                    @Override
                    public void onToggled(boolean checked) {
                        OrientationReceiver.getInstance().setSensorEnabled(getMyActivity(), checked);
                        // orientationLayout is assigned further down in this method, so the
                        // listener relies on that assignment happening before any toggle.
                        orientationLayout.setVisibility(checked ? View.GONE : View.VISIBLE);
                    }
                });

        // Redirects the widgets added next into the new orientation layout; the saved container is
        // restored below so later switches go back to the main dialog.
        LinearLayout tmp = swapContainer(orientationLayout = addLayout());
        addTextRes(R.string.choice_of_orientation);
        LinkedList<String> items = new LinkedList<String>();
        items.add("0°");
        items.add("90°");
        items.add("270°");
        // Items are at indexes 0, 1 and 2; the selected index is converted with toDegrees before
        // being applied.
        addRadioGroup(items, OrientationReceiver.getInstance().getFixedOrientationCode(), new IntListener() {
            @Override
            public void onSelected(int value) {
                OrientationReceiver.getInstance().setOrientation(getActivity(), OrientationReceiver.toDegrees(value));
            }
        });
        swapContainer(tmp);
        // Set only after the layout is filled, matching the sensor state read at the top.
        orientationLayout.setVisibility(sensorEnabled ? View.GONE : View.VISIBLE);

        addSwitch(R.string.rotate180, PrefStore.getBooleanOr(PrefKey.ENCODER_ROTATE180, false), new BoolListener() {
            @Override
            public void onToggled(boolean checked) {
                PrefStore.putBooleanNow(PrefKey.ENCODER_ROTATE180, checked);
                sendMessage("RotateDialog", EventType.ACTtoRND_RESTART_ENCODER);
            }
        });

        addSwitch(R.string.change_stream_resolution, PrefStore.getBooleanOr(PrefKey.ENABLE_ROTATE_MODE, true),
                new BoolListener() {
                    @Override
                    public void onToggled(boolean checked) {
                        PrefStore.putBooleanNow(PrefKey.ENABLE_ROTATE_MODE, checked);
                        sendMessage("RotateDialog", EventType.ACTtoRND_RESTART_ENCODER);
                    }
                });

        return createCloseDialogRes(R.string.rotate_video);
    }

}
