package camera1;

import android.app.Dialog;
import android.os.Bundle;

import java.util.Arrays;
import java.util.LinkedList;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

/**
 * One of the ISO values the camera offers, a comma-separated CAMERA1_ISO_SUPPORT.
 */
public class IsoDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        final LinkedList<String> values = new LinkedList<>(Arrays.asList(PrefStore.getString(PrefKey.CAMERA1_ISO_SUPPORT).split(",")));
        addRadioGroup(values, Math.max(0, values.indexOf(PrefStore.getString(PrefKey.CAMERA1_ISO))), new IntListener() {
            @Override
            public void onSelected(int index) {
                PrefStore.putStringNow(PrefKey.CAMERA1_ISO, values.get(index));
                sendMessage("IsoDialog", EventType.ACTtoRND_UPDATE_CAMERA_SETTINGS);
            }
        });
        return createCloseDialogRes(R.string.iso);
    }
}
