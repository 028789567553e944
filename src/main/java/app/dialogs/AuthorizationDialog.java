/*
 * Collects a username and password, then starts a server connection using a SHA-256 digest of the
 * salted password. Both fields are restored from the saved instance state. Every text change
 * reruns afterTextChanged, which enables the positive button only when a username is present and
 * either a password is typed or a digest is already stored. Confirming stores the username, picks
 * the digest to send, shows PleaseWaitDialog and sends the connect event. The second button opens
 * ServerHostnameDialog instead.
 */
package app.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ru.jalvorio.svidu.R;
import ru.jalvorio.svidu.app.App;
import app.alerts.AlertType;
import app.alerts.AlertUtils;
import common.ClickAction;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import app.common.AppUtils;
import dialog.AppDialogFragment;

public class AuthorizationDialog extends AppDialogFragment implements TextWatcher {

    private EditText usernameField;
    private EditText passwordField;
    private CheckBox savePasswordBox;

    /**
     * True when a non-empty digest was stored under PASSWORD_SHA256 at creation time, which lets
     * the user confirm with an empty password field.
     */
    private boolean hasStoredPassword;

    /**
     * Holds the last enabled state pushed to the positive button. It starts true, so the first
     * check in onStart disables the button if the fields are incomplete.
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
        // The null checks cover calls made during setup: the username listener fires on setText
        // while passwordField is still unassigned.
        boolean usernameEntered = usernameField != null && usernameField.getText().length() > 0;
        boolean passwordEntered = passwordField != null && passwordField.getText().length() > 0;

        boolean trigger = usernameEntered && (hasStoredPassword || passwordEntered);

        Button positiveButton = findDialogButton(R.id.dialogPositiveButtons);
        // Touches the button only when the state flips, and the null check skips calls made before
        // the button exists.
        if(positiveButton != null && positiveEnabled != trigger) {
            positiveEnabled = trigger;
            positiveButton.setEnabled(trigger);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        addTextRes(R.string.username);
        String[] ul = PrefStore.getStringStack(PrefKey.USERNAME_LIST);
        // An autocomplete field is used only when more than one earlier username is stored.
        usernameField = ul.length > 1 ? addAutoComplete(ul) : addEditText("");
        usernameField.addTextChangedListener(this);
        // The listener is already attached, so this setText runs afterTextChanged before the
        // password field exists.
        usernameField.setText(savedInstanceState == null ? PrefStore.getStringOr(PrefKey.USERNAME, "") :
             savedInstanceState.getString(PrefKey.USERNAME.toString(), ""));
        usernameField.setSingleLine();
        addPlainLayout();

        addTextRes(R.string.password);
        hasStoredPassword = PrefStore.getStringOr(PrefKey.PASSWORD_SHA256, "").length() > 0;
        passwordField = addEditText("");
        passwordField.setTransformationMethod(new PasswordTransformationMethod());
        passwordField.addTextChangedListener(this);
        if(savedInstanceState != null) {
            // On recreation the field gets back the raw typed text saved under the PASSWORD_SHA256
            // key name, not a digest.
            passwordField.setText(savedInstanceState.getString(PrefKey.PASSWORD_SHA256.toString(), ""));
        }
        if(hasStoredPassword) {
            // The hint signals that a stored digest will be used while the field stays empty.
            passwordField.setHint("**********");
        }
        passwordField.setSingleLine();

        addPlainLayout();

        // On a fresh dialog the save-password box defaults to checked.
        savePasswordBox = addCheckBox(R.string.save_password, savedInstanceState == null ? true :
                savedInstanceState.getBoolean(App.getString(R.string.save_password)));

        makeNonCancelable();

        return createDialogRes(R.string.enter, R.string.auth, new ClickAction() {
            @Override
            public void onClick() {
                PrefStore.putStringNow(PrefKey.USERNAME, usernameField.getText().toString());
                PrefStore.pushStringStack(PrefKey.USERNAME_LIST, usernameField.getText().toString(), 5);
                String enteredPassword = passwordField.getText().toString();
                String passwordToSend;
                // With an empty field and a stored digest, the stored digest is resent and the
                // preference is left unchanged. Otherwise the salted typed text is hashed and kept
                // only if the box is checked; if the box is unchecked, the stored digest is set to
                // null.
                if(hasStoredPassword && enteredPassword.length() <= 0) {
                    passwordToSend = PrefStore.getString(PrefKey.PASSWORD_SHA256);
                } else {
                    passwordToSend = AppUtils.hashSha256("SALT_PLACEHOLDER" + enteredPassword);
                    if(savePasswordBox.isChecked()) {
                        PrefStore.putStringNow(PrefKey.PASSWORD_SHA256, passwordToSend);
                    } else {
                        PrefStore.putStringNow(PrefKey.PASSWORD_SHA256, null);
                    }
                }
                showOnce(getMyActivity(), new PleaseWaitDialog());
                AlertUtils.saveEnabled(notifications.AlertType.DISCONNECTED, AlertType.TONE, false);
                // The chosen digest is sent as the payload of the connect event.
                sendMessage("AuthorizationDialog", EventType.ACTtoSRV_START_CONNECT, passwordToSend);
            }
        }, R.string.server_address, new ClickAction() {
            @Override
            public void onClick() {
                showOnce(getMyActivity(), new ServerHostnameDialog());
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys reuse the preference key names, and onCreateDialog reads them back under the
        // same names.
        outState.putString(PrefKey.USERNAME.toString(), usernameField.getText().toString());
        outState.putString(PrefKey.PASSWORD_SHA256.toString(), passwordField.getText().toString());
        outState.putBoolean(App.getString(R.string.save_password), savePasswordBox.isChecked());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the enable check once the dialog's buttons exist. Passing null is fine because the
        // method never reads its argument.
        afterTextChanged(null);
    }
}
