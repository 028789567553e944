/*
 * Builds a debug settings dialog made of switches, each showing a stored boolean preference and
 * writing the new value as soon as it is toggled. Depending on the setting, a toggle then
 * recreates the hosting activity, sends an ACTtoSRV_RESTART_NET event, or does nothing more. The
 * dialog title carries the stored username and a shortened device key.
 */
package app.debug;

import android.app.Dialog;
import android.os.Bundle;

import app.common.AppUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;

public class DebugDialog extends AppDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base implementation runs before any switch is added, so the switches and the close
        // dialog are built on its setup.
        super.onCreateDialog(savedInstanceState);
        // Recreating the activity after the write makes screens that read this flag pick up the
        // new value, since the preference is already stored when recreate runs.
        addSwitch(R.string.info, PrefStore.getBoolean(PrefKey.DEBUG_INFO) ,new AppDialogFragment.BoolListener() { @Override public void onToggled(boolean checked) {
            PrefStore.putBooleanNow(PrefKey.DEBUG_INFO,checked); getMyActivity().recreate();
        } });
        addSwitch(R.string.limit, PrefStore.getBoolean(PrefKey.DEBUG_LIMIT) ,new AppDialogFragment.BoolListener() { @Override public void onToggled(boolean checked) {
            PrefStore.putBooleanNow(PrefKey.DEBUG_LIMIT,checked); getMyActivity().recreate();
        } });
        addSwitch(R.string.overlay, PrefStore.getBoolean(PrefKey.DEBUG_OVERLAY) ,new AppDialogFragment.BoolListener() { @Override public void onToggled(boolean checked) {
            // Instead of recreating the activity, this setting is followed by an
            // ACTtoSRV_RESTART_NET event tagged "DebugDialog".
            PrefStore.putBooleanNow(PrefKey.DEBUG_OVERLAY,checked); sendMessage("DebugDialog", EventType.ACTtoSRV_RESTART_NET);
        } });
        addSwitch(R.string.disable_audio_routing, PrefStore.getBoolean(PrefKey.DEBUG_DISABLE_AUDIO_ROUTING) ,new AppDialogFragment.BoolListener() { @Override public void onToggled(boolean checked) {
            PrefStore.putBooleanNow(PrefKey.DEBUG_DISABLE_AUDIO_ROUTING,checked); sendMessage("DebugDialog", EventType.ACTtoSRV_RESTART_NET);
        } });
        addSwitch(R.string.logging, PrefStore.getBoolean(PrefKey.DEBUG_LOGGING) ,new AppDialogFragment.BoolListener() { @Override public void onToggled(boolean checked) {
            // Only the preference is written here; nothing is restarted or recreated.
            PrefStore.putBooleanNow(PrefKey.DEBUG_LOGGING,checked);
        } });
        addSwitch(R.string.save_packets, PrefStore.getBoolean(PrefKey.DEBUG_SAVE_DAMP) ,new AppDialogFragment.BoolListener() { @Override public void onToggled(boolean checked) {
            PrefStore.putBooleanNow(PrefKey.DEBUG_SAVE_DAMP,checked);
        } });

        String username = PrefStore.getString (PrefKey.USERNAME);
        // Only the first four characters of the device key are shown, so the key must be at least
        // four characters long or substring throws.
        String devkeysnk = AppUtils.getDeviceKey().substring(0,4) + "...";

        return createCloseDialog(App.getString(R.string.debug) + " (" + username + ", DeviceID " + devkeysnk + ")");
    }
}
