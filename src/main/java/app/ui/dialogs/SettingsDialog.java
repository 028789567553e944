/*
 * Builds the settings menu, choosing its entries from a flag passed as the first string of the
 * params argument array.
 */
package app.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import dialog.AppDialogFragment;

import app.debug.DebugDialog;
import app.preferences.AudioStreamDialog;
import app.preferences.MiscDialog;
import app.preferences.NetworkDialog;
import app.preferences.NotificationsDialog;
import app.preferences.VideoStreamDialog;
import app.settings.CameraDialog;

import ru.jalvorio.svidu.R;

public class SettingsDialog extends AppDialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle saved)
    {
        super.onCreateDialog(saved);
        // The arguments must hold a params array with at least one entry, and only the exact
        // string true sets acs.
        boolean acs = getArguments().getStringArray("params")[0].equals("true");

        // With acs, separate video and audio stream entries and a debug entry appear; without it,
        // a single camera entry replaces the two stream entries.
        if (acs)
        {
            addMenuItemFromRes(R.string.video_stream, VideoStreamDialog.class);
            addMenuItemFromRes(R.string.audio_stream, AudioStreamDialog.class);
        }
        else
            addMenuItemFromRes(R.string.video_camera, CameraDialog.class);

        addMenuItemFromRes(R.string.notifications, NotificationsDialog.class);
        // acs is passed on as the string true or false.
        addMenuItemFromRes(R.string.network, NetworkDialog.class, new String[]{acs + ""});
        addMenuItemFromRes(R.string.misc, MiscDialog.class, new String[]{acs + ""});

        if (acs)
            addMenuItemFromRes(R.string.debug, DebugDialog.class);

        return createCloseDialogRes(R.string.settings);
    }
}
