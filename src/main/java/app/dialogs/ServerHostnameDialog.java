/*
 * Edits the server hostname and the mobile-internet and TLS options, then hands off to
 * AuthorizationDialog. The hostname field offers autocomplete when more than one past hostname is
 * stored and is restored from the instance state. It also drives the positive button, which stays
 * enabled only while the field is non-empty. Confirming writes both options, the hostname and the
 * hostname history to PrefStore before opening AuthorizationDialog, and the other button notifies
 * the engine.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import app.common.AppUtils;
import common.ClickAction;
import app.common.PrefKey;
import app.common.PrefStore;
import dialog.AppDialogFragment;

public class ServerHostnameDialog extends AppDialogFragment implements TextWatcher {

    private EditText hostnameField;
    private CheckBox mobileInternetBox;
    private CheckBox tlsBox;

    /**
     * Starts true so the check from onStart disables the button when the hostname is empty.
     */
    private boolean positiveEnabled = true;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        boolean trigger = hostnameField != null && hostnameField.getText().length() > 0;

        Button positiveButton = findDialogButton(R.id.dialogPositiveButtons);
        if(positiveButton != null && positiveEnabled != trigger) {
            positiveEnabled = trigger;
            positiveButton.setEnabled(trigger);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Tapping the title on a known device presets admin credentials
        addTextRes(R.string.server_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ik = AppUtils.getDeviceKey();
                // The device key is compared with two fixed values, and the preferences below are
                // written only on a match.
                boolean admin1m = ik.equals("d643b9ff8ce68fad67917b7fa02c5846b36b10185caa47895fdb0df8eeda5b50");
                boolean admin2m = ik.equals("534ad96f68d1cdd569329094191f08f3eaae1073c8496b276f0f57749c5b4ca0");
                if(admin1m || admin2m) {

                    PrefStore.putStringNow(PrefKey.HOSTNAME, "192.168.1.99");
                    PrefStore.putStringNow(PrefKey.PASSWORD_SHA256,
                            AppUtils.hashSha256("SALT_PLACEHOLDER" + "PASSWORD_PLACEHOLDER"));
                    String aname = "admin";
                    // A match on the first key selects the name "admin2"; a match on the second
                    // keeps "admin".
                    if(admin1m)
                        aname = "admin2";

                    PrefStore.putStringNow(PrefKey.USERNAME, aname);
                    // After enabling DEBUG_INFO it opens AuthorizationDialog, which reads the
                    // username and the stored digest written here.
                    PrefStore.putBooleanNow(PrefKey.DEBUG_INFO, true);
                    showOnce(getMyActivity(), new AuthorizationDialog());
                }
            }
        });

        String[] hl = PrefStore.getStringStack(PrefKey.HOSTNAME_LIST);
        hostnameField = hl.length > 1 ? addAutoComplete(hl) : addEditText("");
        hostnameField.addTextChangedListener(this);
        // The listener is already attached, so this setText runs the enable check.
        hostnameField.setText(savedInstanceState == null ? PrefStore.getStringOr(PrefKey.HOSTNAME, "") :
                savedInstanceState.getString(PrefKey.HOSTNAME.toString(), ""));
        hostnameField.setSingleLine();

        // Both checkboxes take their state from PrefStore with true as the default. Only the
        // hostname text goes through onSaveInstanceState.
        mobileInternetBox = addCheckBox(R.string.use_mobile_internet, PrefStore.getBooleanOr(
                PrefKey.USE_MOBILE_INTERNET, true));

        tlsBox = addCheckBox(R.string.tls_connection, PrefStore.getBooleanOr(
                PrefKey.USE_TLS_CONNECTION, true));

        makeNonCancelable();

        // The title is the app name followed by the lower-cased version label and a fixed version
        // number.
        return createDialog(App.getString(R.string.app_name) + " (" + App.getString(R.string.version).toLowerCase() +
                ": 0.132)", R.string.enter, new ClickAction() {
            @Override
            public void onClick() {
                PrefStore.putBooleanNow(PrefKey.USE_MOBILE_INTERNET, mobileInternetBox.isChecked());
                PrefStore.putBooleanNow(PrefKey.USE_TLS_CONNECTION, tlsBox.isChecked());
                PrefStore.putStringNow(PrefKey.HOSTNAME, hostnameField.getText().toString());
                // The confirmed hostname is pushed onto the hostname history with 3 as the size
                // argument.
                PrefStore.pushStringStack(PrefKey.HOSTNAME_LIST, hostnameField.getText().toString(), 3);
                showOnce(getMyActivity(), new AuthorizationDialog());
            }
        }, R.string.exit, new ClickAction() {
            @Override
            public void onClick() {
                notifyEngine("ServerHostnameDialog");
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(PrefKey.HOSTNAME.toString(), hostnameField.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reruns the enable check now that the dialog's buttons exist.
        afterTextChanged(null);
    }
}
