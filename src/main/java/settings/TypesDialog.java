/*
 * One checkbox per barcode type, built from BarcodeHints' parallel arrays, where index i gives the
 * label, preference key and default of the same type; on dismiss changed boxes are saved and a
 * single barcode restart is posted.
 */
package settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import app.barcode.scanner.BarcodeHints;
import app.common.PrefStore;
import app.core.EventType;
import dialog.AppDialogFragment;
import ru.jalvorio.svidu.R;

public class TypesDialog extends AppDialogFragment {
    private CheckBox[] typeChecks;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // Sized by barcodeDescriptions, so barcodeTypes and barcodeDefaults need at least as many
        // entries.
        typeChecks = new CheckBox[BarcodeHints.barcodeDescriptions.length];
        for (int i = 0; i < BarcodeHints.barcodeDescriptions.length; i++) {
            typeChecks[i] = addCheckBox(BarcodeHints.barcodeDescriptions[i],
                    PrefStore.getBooleanOr(BarcodeHints.barcodeTypes[i],
                            BarcodeHints.barcodeDefaults[i]));
        }

        return createCloseDialogRes(R.string.types);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        boolean doRestart = false;

        for (int i = 0; i < BarcodeHints.barcodeDescriptions.length; i++) {
            // Reads with the same default as on create, so an untouched box is never written.
            if (typeChecks[i].isChecked() != PrefStore.getBooleanOr(BarcodeHints.barcodeTypes[i],
                    BarcodeHints.barcodeDefaults[i])) {
                PrefStore.putBooleanNow(BarcodeHints.barcodeTypes[i], typeChecks[i].isChecked());
                doRestart = true;
            }
        }

        if (doRestart) {
            sendMessage("TypesDialog", EventType.ACTtoRND_RESTART_BARCODE);
        }

        super.onDismiss(dialog);
    }
}
