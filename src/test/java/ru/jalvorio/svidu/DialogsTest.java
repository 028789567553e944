/*
 * Logs in as "admin" before each test to a ControlServer StandIn that the whole class shares with
 * a MediaServer StandIn. It then walks the settings menus by their visible labels to one dialog
 * and changes its controls. open() chains the menu steps from the settings button. The helpers
 * find switches, text fields, radio buttons and check boxes inside a given dialog by their order
 * or their label. Each test then reads PrefStore for the stored value. Where the change must take
 * effect, it also checks AppHost.posted for the name of the event that was sent.
 */
package ru.jalvorio.svidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.alerts.AlertUtils;
import app.common.PrefKey;
import app.common.PrefStore;
import app.debug.DebugDialog;
import app.dialog.DelayedRecordingDialog;
import app.dialog.MobileDataDialog;
import app.dialog.StatisticsDialog;
import app.dialog.StreamDialog;
import app.dialog.TlsConnectionDialog;
import app.dialogs.ServerHostnameDialog;
import app.preferences.AudioStreamDialog;
import app.preferences.MiscDialog;
import app.preferences.NetworkDialog;
import app.preferences.NotificationsDialog;
import app.preferences.VideoStreamDialog;
import app.settings.CameraApiDialog;
import camera1.ExposureDialog;
import camera1.IsoDialog;
import camera1.StabilizationDialog;
import camera2.Camera2ExposureDialog;
import app.settings.CameraDialog;
import app.settings.EncoderDialog;
import app.settings.ProfileDialog;
import app.settings.FrameRateDialog;
import app.settings.KeyFrameDialog;
import app.settings.ResolutionDialog;
import app.settings.PhotoDialog;
import app.settings.QualityDialog;
import app.settings.RotationSettingsDialog;
import app.ui.dialogs.AboutDialog;
import app.ui.dialogs.SettingsDialog;
import info.InfoDialog;
import settings.AreaDialog;
import settings.BasicSettings;
import settings.FocusDialog;
import settings.PauseDialog;
import settings.RecognitionDialog;
import settings.TypesDialog;
import settings.ZoomDialog;
import settings.dialogs.FacesPixelationDialog;
import settings.dialogs.LocaleDialog;
import settings.dialogs.LocationDialog;
import settings.dialogs.NfcDialog;
import settings.dialogs.RecordDialog;
import settings.dialogs.VideoScannerDialog;
import ui.dialogs.ConfirmDialog;
import ui.dialogs.ErrorReportDialog;
import ru.jalvorio.svidu.ui.MainActivity;

/**
 * Each dialog opened from the main screen along a user's path, as an administrator, after login
 * to the control server's stand-in: what it edits is stored and what it posts is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Started once in startServer and closed in stopServer, so every test of the class logs in to
     * the same two StandIn instances.
     */
    private static StandIn server, media;
    private AppHost host;
    private MainActivity activity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The MediaServer's token is the same hash the ControlServer checks for the password. The
        // ControlServer is given the media address on loopback.
        media = new StandIn("MediaServer", "--token", AppHost.passwordHash("secret"));
        server = new StandIn("ControlServer", "--password-hash", AppHost.passwordHash("secret"), "--role", "admin",
                "--media-server", "127.0.0.1:" + media.port);
    }

    @AfterClass
    public static void stopServer() {
        // Closes the ControlServer before the MediaServer it points to.
        server.close();
        media.close();
    }

    @Before
    public void logIn() throws Exception {
        // Each test gets a fresh launch and login. Waiting for mode 4 means every test begins on
        // the same logged-in main screen.
        host = new AppHost(RuntimeEnvironment.getApplication());
        host.grantAll();
        activity = host.launch();
        AppHost.logIn(activity, server.port, "admin", "secret");
        assertTrue(AppHost.runUntil(15000, () -> activity.getState() != null && activity.getState().mode == 4));
    }

    @After
    public void end() {
        host.close();
    }

    /**
     * From the settings button through the menus named by their labels to the last dialog.
     */
    private void open(Object... path) throws Exception {
        activity.findViewById(R.id.settingsButtonId).performClick();
        // InfoDialog is always the first step: the settings button opens it before any label is
        // clicked.
        Class<?> at = InfoDialog.class;
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, at)));
        // path holds pairs of a string resource id to click and the dialog class it should open.
        // For example, (R.string.settings, SettingsDialog.class, R.string.network,
        // NetworkDialog.class) clicks two labels and waits for two dialogs. A path with an odd
        // number of items fails at path[i + 1].
        for (int i = 0; i < path.length; i += 2) {
            AppHost.clickText(activity, at, activity.getString((Integer) path[i]));
            at = (Class<?>) path[i + 1];
            // The simple class name is the assertion message, so a timeout names the dialog that
            // never opened.
            assertTrue(at.getSimpleName(), AppHost.runUntil(5000, AppHost.dialogOpen(activity, at)));
        }
    }

    private void back(Class<?> dialog) throws Exception {
        // Tests that type or slide and then call back read the stored value only after this
        // returns.
        AppHost.click(activity, dialog, R.id.dialogNegativeButtons);
        // The condition is always false, so this only lets 200 ms of queued work run while the
        // dialog closes; the result is ignored.
        AppHost.runUntil(200, () -> false);
    }

    private void flip(Class<?> dialog, int index) {
        // The index counts the Switches that views returns for that dialog, so 0 is the first one.
        AppHost.views(activity, dialog, Switch.class).get(index).toggle();
    }

    private void flip(Class<?> dialog, String label) {
        // Toggles every Switch whose text equals the label exactly. If none matches, nothing
        // changes and no error is raised, so the assertion that follows is what catches a wrong
        // label.
        for (Switch toggle : AppHost.views(activity, dialog, Switch.class))
            if (toggle.getText().toString().equals(label))
                toggle.toggle();
    }

    private void type(Class<?> dialog, int index, String text) {
        // Replaces the whole text of the index-th EditText. Tests pass an empty string to see what
        // an empty field leaves stored.
        AppHost.views(activity, dialog, EditText.class).get(index).setText(text);
    }

    private void openVideo(int label, Class<?> dialog) throws Exception {
        // For example, openVideo(R.string.frame_rate, FrameRateDialog.class) waits for four
        // dialogs in turn: InfoDialog, SettingsDialog, VideoStreamDialog, then FrameRateDialog.
        open(R.string.settings, SettingsDialog.class, R.string.video_stream, VideoStreamDialog.class, label, dialog);
    }

    private void openNetwork(int label, Class<?> dialog) throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.network, NetworkDialog.class, label, dialog);
    }

    private void openMisc(int label, Class<?> dialog) throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.misc, MiscDialog.class, label, dialog);
    }

    private void openScanner(int label, Class<?> dialog) throws Exception {
        // VideoScannerDialog is reached through open, then one more label is clicked by hand, so
        // scanner dialogs sit five dialogs deep.
        openMisc(R.string.video_scanner, VideoScannerDialog.class);
        AppHost.clickText(activity, VideoScannerDialog.class, activity.getString(label));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, dialog)));
    }

    @Test
    public void theMainMenuEndsWorkAfterConfirmation() throws Exception {
        open(R.string.end_work, ConfirmDialog.class);
        // The ConfirmDialog's positive button ends work, which must finish the activity within 5
        // s.
        AppHost.click(activity, ConfirmDialog.class, R.id.dialogPositiveButtons);
        assertTrue(AppHost.runUntil(5000, activity::isFinishing));
    }

    @Test
    public void theExitButtonAsksToEndWork() throws Exception {
        activity.findViewById(R.id.exitButtonId).performClick();
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, ConfirmDialog.class)));
        // Locating the question text first makes sure this ConfirmDialog asks about ending work
        // before it is confirmed.
        AppHost.clickText(activity, ConfirmDialog.class, activity.getString(R.string.end_work) + "?");
        AppHost.click(activity, ConfirmDialog.class, R.id.dialogPositiveButtons);
        assertTrue(AppHost.runUntil(5000, activity::isFinishing));
    }

    @Test
    public void theMainMenuDisconnectsAfterConfirmation() throws Exception {
        open(R.string.disconnect_server, ConfirmDialog.class);
        AppHost.click(activity, ConfirmDialog.class, R.id.dialogPositiveButtons);
        // After disconnecting, the app returns to the hostname dialog and the server must log the
        // end request.
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, ServerHostnameDialog.class)));
        assertTrue(server.waitFor("received end", 5000));
    }

    @Test
    public void aboutOpensTheErrorReport() throws Exception {
        open(R.string.about, AboutDialog.class);
        AppHost.clickText(activity, AboutDialog.class, activity.getString(R.string.report_a_bug));
        // A fixed 500 ms pause. The ErrorReportDialog is then looked up with its class name as the
        // fragment tag and must be showing.
        AppHost.runUntil(500, () -> false);
        assertTrue(((DialogFragment) activity.getFragmentManager().findFragmentByTag(ErrorReportDialog.class.getName())).getDialog().isShowing());
    }

    /**
     * Waits for a dialog's list to load, then picks its item.
     */
    private void pick(Class<?> dialog, int index) throws Exception {
        // The radio buttons appear only once the list is filled, so the wait is for more than
        // index of them. For example, index 2 needs at least three.
        assertTrue(AppHost.runUntil(10000, () -> AppHost.views(activity, dialog, RadioButton.class).size() > index));
        AppHost.views(activity, dialog, RadioButton.class).get(index).performClick();
    }

    @Test
    public void theCameraIsChosenAndTheStreamRestarts() throws Exception {
        openVideo(R.string.video_camera, CameraDialog.class);
        pick(CameraDialog.class, 2);
        // The third button stores camera 1, and choosing a camera restarts the network stream.
        assertEquals(1, PrefStore.getInt(PrefKey.CAMERA, -1));
        assertTrue(AppHost.posted("ACTtoSRV_RESTART_NET"));
    }

    /**
     * The lists of sizes and rates come from an open phone camera.
     */
    private void usePhoneCamera() throws Exception {
        activity.findViewById(R.id.switchCameraButtonId).performClick();
        // HostCamera.previewing is a static flag, polled for up to 10 s after the switch-camera
        // click.
        assertTrue(AppHost.runUntil(10000, () -> HostCamera.previewing));
    }

    @Test
    public void theFrameRateIsChosen() throws Exception {
        usePhoneCamera();
        openVideo(R.string.frame_rate, FrameRateDialog.class);
        pick(FrameRateDialog.class, 0);
        // Only presence is checked, because the first rate offered depends on the camera.
        assertTrue(PrefStore.contains(PrefKey.ENCODER_FRAMERATE));
        assertTrue(AppHost.posted("ACTtoSRV_RESTART_NET"));
    }

    @Test
    public void theResolutionIsChosen() throws Exception {
        usePhoneCamera();
        openVideo(R.string.resolutions, ResolutionDialog.class);
        pick(ResolutionDialog.class, 0);
        back(ResolutionDialog.class);
        // Read after back, once the dialog has closed.
        assertTrue(PrefStore.contains(PrefKey.ENCODER_WIDTH));
    }

    @Test
    public void theCamera2ApiIsTurnedOnAndItsOptionsShow() throws Exception {
        openVideo(R.string.camera2_api, CameraApiDialog.class);
        // The Switch is found by its label, not by its position.
        flip(CameraApiDialog.class, activity.getString(R.string.camera2_api));
        assertTrue(PrefStore.getBoolean(PrefKey.CAMERA2_API));
        assertTrue(AppHost.posted("ACTtoRND_CHANGE_CAMERA"));
    }

    /**
     * The camera1 options of the phone camera, from the camera API menu, which opens the camera.
     */
    private void openCamera1Option(int label, Class<?> dialog) throws Exception {
        openVideo(R.string.camera2_api, CameraApiDialog.class);
        // The camera1 options are listed only after the camera opens. The wait therefore allows up
        // to 15 s for the label to appear among the dialog's TextViews before it is clicked.
        assertTrue(AppHost.runUntil(15000, () -> AppHost.views(activity, CameraApiDialog.class, android.widget.TextView.class).stream()
                .anyMatch(v -> v.getText().toString().equals(activity.getString(label)))));
        AppHost.clickText(activity, CameraApiDialog.class, activity.getString(label));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, dialog)));
    }

    @Test
    public void theIsoIsChosenAndApplied() throws Exception {
        openCamera1Option(R.string.iso, IsoDialog.class);
        pick(IsoDialog.class, 2);
        // The third ISO entry is stored as the string "200" and applied through a delayed camera
        // update.
        assertEquals("200", PrefStore.getString(PrefKey.CAMERA1_ISO));
        assertTrue(AppHost.posted("ACTtoRND_UPDATE_CAMERA_SETTINGS_DELAY"));
    }

    @Test
    public void theExposureIsSetAndApplied() throws Exception {
        openCamera1Option(R.string.exposure, ExposureDialog.class);
        AppHost.slide(activity, ExposureDialog.class, 0, 6);
        // Moving slider 0 to 6 stores exposure 2, so the stored value is not the raw slider
        // position.
        assertEquals(2, PrefStore.getInt(PrefKey.CAMERA1_EXPOSURE, 0));
        assertTrue(AppHost.posted("ACTtoRND_UPDATE_CAMERA_SETTINGS"));
    }

    @Test
    public void stabilizationIsTurnedOn() throws Exception {
        openCamera1Option(R.string.stabilization, StabilizationDialog.class);
        flip(StabilizationDialog.class, 0);
        assertTrue(PrefStore.getBoolean(PrefKey.CAMERA1_VIDEO_STABILIZATION));
    }

    @Test
    public void theCamera2OptionsStoreWhatTheyEdit() throws Exception {
        openVideo(R.string.camera2_api, CameraApiDialog.class);
        flip(CameraApiDialog.class, activity.getString(R.string.camera2_api));
        // The stabilization label appearing is taken as the sign that the Camera2 options are
        // listed. Only then is exposure clicked.
        assertTrue(AppHost.runUntil(15000, () -> AppHost.views(activity, CameraApiDialog.class, android.widget.TextView.class).stream()
                .anyMatch(v -> v.getText().toString().equals(activity.getString(R.string.stabilization)))));
        AppHost.clickText(activity, CameraApiDialog.class, activity.getString(R.string.exposure));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, Camera2ExposureDialog.class)));
        flip(Camera2ExposureDialog.class, 0);
        assertTrue(PrefStore.getBoolean(PrefKey.CAMERA2_EXPOSURE_CONTROL));
        AppHost.slide(activity, Camera2ExposureDialog.class, 1, 100);
        // Slider 1 at 100 stores sensitivity 1600, so this slider's position is also mapped rather
        // than stored as it is.
        assertEquals(1600, PrefStore.getInt(PrefKey.CAMERA2_SENSITIVITY, 0));
        assertTrue(AppHost.posted("ACTtoRND_UPDATE_CAMERA_SETTINGS_DELAY"));
    }

    @Test
    public void motionJpegIsTurnedOnAndTheStreamRestarts() throws Exception {
        openVideo(R.string.encoder, EncoderDialog.class);
        // The encoder dialog fills in its Switches later, so the test waits for at least one
        // before flipping the first.
        assertTrue(AppHost.runUntil(10000, () -> !AppHost.views(activity, EncoderDialog.class, Switch.class).isEmpty()));
        flip(EncoderDialog.class, 0);
        assertTrue(PrefStore.getBoolean(PrefKey.ENCODER_JPEG_ENABLE));
        assertTrue(AppHost.posted("ACTtoSRV_RESTART_NET"));
    }

    @Test
    public void theH264ProfileIsTurnedOff() throws Exception {
        openVideo(R.string.profile, ProfileDialog.class);
        assertTrue(AppHost.runUntil(10000, () -> !AppHost.views(activity, ProfileDialog.class, Switch.class).isEmpty()));
        // The starting value is unknown, so the test reads it and waits until the stored flag
        // differs. Both reads use false as the default.
        boolean before = PrefStore.getBooleanOr(PrefKey.PROFILE_ENABLE, false);
        flip(ProfileDialog.class, 0);
        assertTrue(AppHost.runUntil(10000, () -> PrefStore.getBooleanOr(PrefKey.PROFILE_ENABLE, false) != before));
    }

    @Test
    public void aStoredLevelAboveTheEncodersShowsItsHighestAndIsKept() throws Exception {
        MediaCodecInfo.CodecProfileLevel baseline = new MediaCodecInfo.CodecProfileLevel();
        baseline.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline;
        baseline.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        // Registers one AVC encoder, 1280x720 with Surface input, whose only profile level is
        // Baseline at level 3.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{baseline})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        PrefStore.putStringNow(PrefKey.ENCODER_NAME, "host.avc.encoder");
        // Level 4 is above the encoder's 3.1, so the stored level is one the encoder does not
        // list.
        PrefStore.putIntNow(PrefKey.PROFILE_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);
        openVideo(R.string.profile, ProfileDialog.class);
        // Two Spinners are awaited; the second holds the levels.
        assertTrue(AppHost.runUntil(10000, () -> AppHost.views(activity, ProfileDialog.class, Spinner.class).size() == 2));
        Spinner level = AppHost.views(activity, ProfileDialog.class, Spinner.class).get(1);
        // Gives the Spinner 1 s to settle its selection before it is read.
        AppHost.runUntil(1000, () -> false);
        // The last item, the highest level the encoder offers, is shown as selected, yet the
        // stored level stays at 4 rather than being lowered.
        assertEquals(level.getCount() - 1, level.getSelectedItemPosition());
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCLevel4, PrefStore.getInt(PrefKey.PROFILE_LEVEL, 0));
    }

    @Test
    public void keyFrameIntervalIsStoredAndRestartsTheEncoder() throws Exception {
        openVideo(R.string.key_frame, KeyFrameDialog.class);
        type(KeyFrameDialog.class, 0, "3000");
        back(KeyFrameDialog.class);
        // 2000 is only the default for a missing key, so reading 3000 shows the typed text was
        // stored after back.
        assertEquals(3000, PrefStore.getInt(PrefKey.ENCODER_KEY_FRAME, 2000));
        // The menu shows the new interval.
        AppHost.clickText(activity, VideoStreamDialog.class, activity.getString(R.string.key_frame) + ": 3000");
        // A new key-frame interval restarts the encoder rather than the network stream.
        assertTrue(AppHost.posted("ACTtoRND_RESTART_ENCODER"));
    }

    @Test
    public void rotationIsStoredAndRestartsTheEncoder() throws Exception {
        openVideo(R.string.rotate_video, RotationSettingsDialog.class);
        flip(RotationSettingsDialog.class, activity.getString(R.string.rotate180));
        // Rotation is found by its rotate180 label and also restarts the encoder.
        assertTrue(PrefStore.getBoolean(PrefKey.ENCODER_ROTATE180));
        assertTrue(AppHost.posted("ACTtoRND_RESTART_ENCODER"));
    }

    @Test
    public void jpegQualityIsStored() throws Exception {
        openVideo(R.string.quality_bitrate, QualityDialog.class);
        AppHost.slide(activity, QualityDialog.class, 0, 70);
        back(QualityDialog.class);
        // Slider 0 at 70 is stored as 70. The default 50 would show if nothing had been stored.
        assertEquals(70, PrefStore.getInt(PrefKey.ENCODER_JPEG_QUALITY, 50));
    }

    @Test
    public void eventPhotosAreTurnedOn() throws Exception {
        openVideo(R.string.event_photo, PhotoDialog.class);
        flip(PhotoDialog.class, 0);
        back(PhotoDialog.class);
        assertTrue(PrefStore.getBoolean(PrefKey.PHOTO_ENABLE));
    }

    @Test
    public void soundIsTurnedOffAndTheStreamRestarts() throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.audio_stream, AudioStreamDialog.class);
        flip(AudioStreamDialog.class, 0);
        // The read uses true as the default, so false shows the flip stored sound as off.
        assertFalse(PrefStore.getBooleanOr(PrefKey.AUDIO_ENABLED, true));
        assertTrue(AppHost.posted("ACTtoSRV_RESTART_NET"));
    }

    @Test
    public void mobileInternetAndTlsAreStoredAndRestartTheStream() throws Exception {
        openNetwork(R.string.mobile_internet, MobileDataDialog.class);
        flip(MobileDataDialog.class, 0);
        // The read uses true as the default, so false shows the toggle turned mobile internet off.
        // back then returns to the network menu, where the TLS label is clicked.
        assertFalse(PrefStore.getBooleanOr(PrefKey.USE_MOBILE_INTERNET, true));
        back(MobileDataDialog.class);
        AppHost.clickText(activity, NetworkDialog.class, activity.getString(R.string.tls_connection));
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, TlsConnectionDialog.class)));
        flip(TlsConnectionDialog.class, 0);
        assertTrue(PrefStore.getBoolean(PrefKey.USE_TLS_CONNECTION));
        assertTrue(AppHost.posted("ACTtoSRV_RESTART_NET"));
    }

    @Test
    public void theControlConnectionTimingsAreStored() throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.network, NetworkDialog.class);
        type(NetworkDialog.class, 0, "5000");
        // Field 0 gets 5000 and field 2 is emptied; field 1 is left unchanged.
        type(NetworkDialog.class, 2, "");
        back(NetworkDialog.class);
        assertEquals(5000, PrefStore.getInt(PrefKey.PING_INTERVAL, 3000));
        // The emptied field leaves SEND_STATE_INTERVAL reading 180000, the same number given as
        // the default, so the key may be unset or may hold 180000.
        assertEquals(180000, PrefStore.getInt(PrefKey.SEND_STATE_INTERVAL, 180000));
    }

    @Test
    public void theLowBatteryLevelIsStored() throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.notifications, NotificationsDialog.class);
        AppHost.clickText(activity, NotificationsDialog.class, activity.getString(R.string.battery_is_low));
        // The battery label is clicked before the slider, and slider 0 is then set to 15.
        AppHost.slide(activity, NotificationsDialog.class, 0, 15);
        assertEquals(15, PrefStore.getInt(PrefKey.NOTIF_BATTERY_LEVEL, 25));
    }

    @Test
    public void theBufferLengthIsStored() throws Exception {
        openNetwork(R.string.media_stream, StreamDialog.class);
        type(StreamDialog.class, 0, "30");
        back(StreamDialog.class);
        assertEquals(30, PrefStore.getInt(PrefKey.BUFFER_TIME_SIZE, 10));
    }

    @Test
    public void delayedRecordingIsTurnedOn() throws Exception {
        openNetwork(R.string.delayed_recording, DelayedRecordingDialog.class);
        flip(DelayedRecordingDialog.class, 0);
        back(DelayedRecordingDialog.class);
        assertTrue(PrefStore.getBoolean(PrefKey.DELAYED_RECORDING));
    }

    @Test
    public void statisticsSayNoneWereCollected() throws Exception {
        openNetwork(R.string.video_transmission_statistics, StatisticsDialog.class);
        // No assertion follows; the step only clicks the not-collected text inside the dialog.
        AppHost.clickText(activity, StatisticsDialog.class, activity.getString(R.string.statistics_not_collected));
    }

    @Test
    public void theLanguageIsStoredAndSwitched() throws Exception {
        // English was picked before, and each start restores it.
        PrefStore.putIntNow(PrefKey.LOCALE, 2);
        // Applies the stored locale 2 before the dialog opens, so the language switch below starts
        // from it.
        activity.getServiceHelper().restoreLocale();
        openMisc(R.string.language, LocaleDialog.class);
        // The fourth radio button stores locale 3, and the resources then report the language
        // "de".
        AppHost.views(activity, LocaleDialog.class, RadioButton.class).get(3).performClick();
        assertEquals(3, PrefStore.getInt(PrefKey.LOCALE, 0));
        assertEquals("de", MainActivity.instance.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    public void locationIsTurnedOffWithItsInterval() throws Exception {
        openMisc(R.string.location_gps, LocationDialog.class);
        flip(LocationDialog.class, 0);
        // The interval is typed after location is switched off, and both values are stored; 5 is
        // only the default for the interval.
        type(LocationDialog.class, 0, "15");
        back(LocationDialog.class);
        assertFalse(PrefStore.getBooleanOr(PrefKey.LOCATION_ENABLE, true));
        assertEquals(15, PrefStore.getInt(PrefKey.LOCATION_INTERVAL, 5));
    }

    @Test
    public void nfcIsTurnedOnAtTheToggle() throws Exception {
        openMisc(R.string.nfc, NfcDialog.class);
        flip(NfcDialog.class, 0);
        assertTrue(PrefStore.getBoolean(PrefKey.NFC_ENABLE));
    }

    @Test
    public void recordingIsTurnedOnWithItsSpace() throws Exception {
        openMisc(R.string.video_record, RecordDialog.class);
        flip(RecordDialog.class, 0);
        // The space is typed while recording is on; 0 would mean no value was stored.
        type(RecordDialog.class, 0, "500");
        back(RecordDialog.class);
        assertTrue(PrefStore.getBoolean(PrefKey.RECORD));
        assertEquals(500, PrefStore.getInt(PrefKey.RECORD_USE_SPACE, 0));
    }

    @Test
    public void facePixelationIsTurnedOnWithItsPixelSize() throws Exception {
        openMisc(R.string.faces_pixelation, FacesPixelationDialog.class);
        flip(FacesPixelationDialog.class, 0);
        // Slider 1 sets the pixel size, and 30 is stored as it is.
        AppHost.slide(activity, FacesPixelationDialog.class, 1, 30);
        back(FacesPixelationDialog.class);
        assertTrue(PrefStore.getBoolean(PrefKey.FACES_PIXELATION_ENABLE));
        assertEquals(30, PrefStore.getInt(PrefKey.FACES_PIXELATION_SIZE, 50));
    }

    @Test
    public void doubleRecognitionIsTurnedOffAndRestartsTheScanner() throws Exception {
        openScanner(R.string.recognition, RecognitionDialog.class);
        flip(RecognitionDialog.class, 0);
        back(RecognitionDialog.class);
        assertFalse(PrefStore.getBooleanOr(PrefKey.BARCODE_DOUBLE_RECOGNITION, true));
        assertTrue(AppHost.posted("ACTtoRND_RESTART_BARCODE"));
    }

    @Test
    public void aBarcodeTypeIsTurnedOn() throws Exception {
        openScanner(R.string.types, TypesDialog.class);
        // Only the Aztec box, found by its label, is checked; the other types keep their state.
        for (CheckBox box : AppHost.views(activity, TypesDialog.class, CheckBox.class))
            if (box.getText().toString().equals(activity.getString(R.string.barcode_decode_Aztec)))
                box.setChecked(true);
        back(TypesDialog.class);
        assertTrue(PrefStore.getBoolean(PrefKey.BARCODE_TYPE_AZTEC));
        assertTrue(AppHost.posted("ACTtoRND_RESTART_BARCODE"));
    }

    @Test
    public void theRecognitionZoneIsStored() throws Exception {
        openScanner(R.string.area, AreaDialog.class);
        AppHost.slide(activity, AreaDialog.class, 0, 35);
        back(AreaDialog.class);
        assertEquals(35, PrefStore.getInt(PrefKey.BARCODE_AREA, 60));
    }

    @Test
    public void theZoomIsStoredAndChangesTheCamera() throws Exception {
        openScanner(R.string.zoom, ZoomDialog.class);
        AppHost.slide(activity, ZoomDialog.class, 0, 100);
        back(ZoomDialog.class);
        assertEquals(100, PrefStore.getInt(PrefKey.BARCODE_ZOOM, 0));
        assertTrue(AppHost.posted("ACTtoRND_CHANGE_CAMERA"));
    }

    @Test
    public void theAutofocusAreaIsTurnedOff() throws Exception {
        openScanner(R.string.focus, FocusDialog.class);
        // The first CheckBox is the autofocus area. Unchecking it stores false, which the read
        // shows because its default is true.
        AppHost.views(activity, FocusDialog.class, CheckBox.class).get(0).setChecked(false);
        back(FocusDialog.class);
        assertFalse(PrefStore.getBooleanOr(PrefKey.BARCODE_AUTOFOCUS_AREA, true));
    }

    @Test
    public void anEmptyPauseKeepsTheStoredOne() throws Exception {
        openScanner(R.string.pause, PauseDialog.class);
        // Field 0 is emptied and field 1 set to 800. The empty pause leaves 100, again equal to
        // the default, while the success pause stores 800.
        type(PauseDialog.class, 0, "");
        type(PauseDialog.class, 1, "800");
        back(PauseDialog.class);
        assertEquals(100, PrefStore.getInt(PrefKey.BARCODE_PAUSE, 100));
        assertEquals(800, PrefStore.getInt(PrefKey.BARCODE_SUCCESS_PAUSE, 500));
    }

    @Test
    public void debugLoggingIsTurnedOff() throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.debug, DebugDialog.class);
        // Logging is found by its label, and one flip leaves it stored as false.
        flip(DebugDialog.class, activity.getString(R.string.logging));
        assertFalse(PrefStore.getBoolean(PrefKey.DEBUG_LOGGING));
    }

    @Test
    public void anAlertKindIsTurnedOnAndTested() throws Exception {
        open(R.string.settings, SettingsDialog.class, R.string.notifications, NotificationsDialog.class);
        AppHost.clickText(activity, NotificationsDialog.class, activity.getString(R.string.service_message));
        flip(NotificationsDialog.class, activity.getString(R.string.vibration));
        // Both AlertType types are written in full because their names clash: the alert kind comes
        // from notifications and the channel from app.alerts.
        assertTrue(AlertUtils.isEnabled(notifications.AlertType.MESSAGE, app.alerts.AlertType.VIBRO));
        AppHost.clickText(activity, NotificationsDialog.class, activity.getString(R.string.vibration));
        // Clicking the vibration label opens BasicSettings, whose test button posts
        // TO_NOTIFY_ENGINE.
        assertTrue(AppHost.runUntil(5000, AppHost.dialogOpen(activity, BasicSettings.class)));
        AppHost.clickText(activity, BasicSettings.class, activity.getString(R.string.test));
        assertTrue(AppHost.posted("TO_NOTIFY_ENGINE"));
    }
}
