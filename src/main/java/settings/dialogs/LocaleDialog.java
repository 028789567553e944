/*
 * Shows a radio list of languages, with a system entry at index 0 followed by
 * AppDefaults.languageLabels. Picking one applies the locale through the service helper, stores
 * the index and recreates the activity. One second later it asks the service to reconnect its
 * plugin.
 */
package settings.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.Locale;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.AppDefaults;
import app.core.EventDispatcher;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import ru.jalvorio.svidu.ui.MainActivity;

public class LocaleDialog extends AppDialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        LinkedList<String> languages = new LinkedList<>();
        // Index 0 is the system entry, so radio index i maps to languageCodes[i-1].
        languages.add(App.getString(R.string.system));
        for(int res: AppDefaults.languageLabels) {
            languages.add(App.getString(res));
        }
        addRadioGroup(languages, PrefStore.getInt(PrefKey.LOCALE, 0), new AppDialogFragment.IntListener() {
            @Override
            public void onSelected(int which) {
                ((MainActivity)getMyActivity()).getServiceHelper().setLocale(which>0 ? new Locale(AppDefaults.languageCodes[which-1]) : Locale.getDefault());
                // The index is stored as shown, so 0 means follow the system locale.
                PrefStore.putIntNow(PrefKey.LOCALE, which);
                getMyActivity().recreate();
                // The activity is read again after recreate and null-checked before use.
                MainActivity activity = (MainActivity)getMyActivity();
                if(activity != null) {
                    EventDispatcher serviceChannel = activity.getServiceChannel();
                    // Posted with a 1000 ms delay.
                    if(serviceChannel != null) serviceChannel.postDelayed("LocaleDialog", EventType.ACTtoSRV_RECONNECT_PLUGIN, 1000);
                }
            }
        });
        return createCloseDialogRes(R.string.language);
    }
}
