/*
 * Single-switch dialog for USE_TLS_CONNECTION, on by default when unset. Each toggle saves the
 * value immediately and sends ACTtoSRV_RESTART_NET to the service; nothing is written on dismiss.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;

import app.common.PrefKey;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class TlsConnectionDialog extends AppDialogFragment {
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreateDialog(savedInstanceState);

		addSwitch(R.string.enable, PrefStore.getBooleanOr(PrefKey.USE_TLS_CONNECTION, true), new AppDialogFragment.BoolListener() {
			@Override
			public void onToggled(boolean enabled) {
				PrefStore.putBooleanNow(PrefKey.USE_TLS_CONNECTION, enabled);
				TlsConnectionDialog.this.sendMessage("TLSConnectionDialog", EventType.ACTtoSRV_RESTART_NET);
			}
		});

		return this.createCloseDialogRes(R.string.tls_connection);

	}
}
