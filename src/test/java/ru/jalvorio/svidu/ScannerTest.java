/*
 * Each test logs in through AppHost, switches to the camera and waits until HostCamera reports a
 * preview. It then puts a QR code for ITEM-42 before the camera through HostGpu, so every frame
 * read back holds that code. The tests turn the scanner on by its button, through the settings
 * dialogs or with the volume-down key, and check what host.media prints. end clears the picture,
 * which is static and would otherwise stay for the next test.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.PrefKey;
import app.common.PrefStore;
import app.preferences.MiscDialog;
import app.ui.dialogs.SettingsDialog;
import info.InfoDialog;
import ru.jalvorio.svidu.ui.MainActivity;
import settings.TypesDialog;
import settings.dialogs.VideoScannerDialog;

/**
 * Codes in the phone camera's frames, read by the scanner and sent to the media server's
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    private AppHost host;
    private MainActivity activity;
    private StandIn media;

    @Before
    public void logIn() throws Exception {
        host = new AppHost(RuntimeEnvironment.getApplication());
        activity = host.logInToStandIns();
        media = host.media;
        activity.findViewById(R.id.switchCameraButtonId).performClick();
        assertTrue(AppHost.runUntil(10000, () -> HostCamera.previewing));
        // Width and height 0 ask the writer for its smallest matrix; HostGpu scales it up to fill
        // the read.
        HostGpu.show(new QRCodeWriter().encode("ITEM-42", BarcodeFormat.QR_CODE, 0, 0));
    }

    @After
    public void end() {
        HostGpu.show(null);
        host.close();
    }

    private void scannerOn() throws Exception {
        activity.findViewById(R.id.switchScannerButtonId1).performClick();
        // The click counts only once the BARCODE_ENABLE preference reads true.
        assertTrue(AppHost.runUntil(5000, () -> PrefStore.getBoolean(PrefKey.BARCODE_ENABLE)));
    }

    @Test
    public void aCodeInTheFrameGivesOneScanRecordAndOneAlert() throws Exception {
        scannerOn();
        assertTrue(AppHost.runUntil(15000, () -> media.printed("format 5 flags 0x0") && media.printed("ITEM-42")));
        // The scan-result alert puts the text on the clipboard.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(AppHost.runUntil(5000, () -> clipboard.hasPrimaryClip() && "ITEM-42".equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString())));
        // The same code, still in the frame, is not sent again within the repeat window.
        AppHost.runUntil(3000, () -> false);
        assertEquals(1, media.count("\"text\":\"ITEM-42\""));
    }

    @Test
    public void aTypeTurnedOffIsNotReadUntilItIsTurnedOnAgain() throws Exception {
        // QR is off before the scanner starts, so no frame read in the next 3 s may print the
        // code.
        PrefStore.putBooleanNow(PrefKey.BARCODE_TYPE_QR, false);
        scannerOn();
        AppHost.runUntil(3000, () -> false);
        assertFalse(media.printed("ITEM-42"));
        // Settings, then settings again, misc, video scanner and types: each dialog is opened from
        // the one before and waited for.
        activity.findViewById(R.id.settingsButtonId).performClick();
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, InfoDialog.class)));
        AppHost.clickText(activity, InfoDialog.class, activity.getString(R.string.settings));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, SettingsDialog.class)));
        AppHost.clickText(activity, SettingsDialog.class, activity.getString(R.string.misc));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, MiscDialog.class)));
        AppHost.clickText(activity, MiscDialog.class, activity.getString(R.string.video_scanner));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, VideoScannerDialog.class)));
        AppHost.clickText(activity, VideoScannerDialog.class, activity.getString(R.string.types));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, TypesDialog.class)));
        // The QR box is found by its label, as a user would find it.
        for (CheckBox box : AppHost.views(activity, TypesDialog.class, CheckBox.class))
            if (box.getText().toString().equals(activity.getString(R.string.barcode_decode_QR)))
                box.setChecked(true);
        // The test expects the checked type to hold after the dialog is closed with its negative
        // buttons, and the code to be read within 15 s.
        AppHost.click(activity, TypesDialog.class, R.id.dialogNegativeButtons);
        assertTrue(AppHost.runUntil(15000, () -> media.printed("ITEM-42")));
    }

    @Test
    public void theVolumeDownKeyHeldAndLetGoTurnsTheScannerOnOnce() throws Exception {
        // One press and one release, a second apart. The scanner must end up on, so the pair turns
        // it on once, not on and then off again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.runUntil(1000, () -> false);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        AppHost.runUntil(1000, () -> false);
        assertTrue(PrefStore.getBoolean(PrefKey.BARCODE_ENABLE));
    }
}
