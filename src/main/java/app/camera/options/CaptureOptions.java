/*
 * Fills the capture settings lists for encoder, frame rate, H.264 profile and level, and
 * resolution, each on its own new background thread. Each loader reads saved choices from
 * PrefStore and queries the codec or camera through VideoEncoderTools, CameraSizes or H264Encoder.
 * It then builds display names with matching values and picks the list index nearest the saved
 * choice. Results reach the caller only through runOnUiThread, so every callback runs on the UI
 * thread and the worker never touches the lists afterwards. The frame-rate and resolution loaders
 * poll every 500 ms until camera data exists or the dialog is destroyed, and an exception in any
 * loader is logged with no callback made.
 */
package app.camera.options;

import android.app.Activity;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import app.camera.CameraSizes;
import app.common.AppLogger;
import app.common.PrefKey;
import app.common.PrefStore;
import app.core.AppDefaults;
import app.encoder.VideoEncoderTools;
import app.h264.H264Encoder;

import camera.render.Size2;

import dialog.AppDialogFragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CaptureOptions {
    /**
     * Display labels for the H.264 profiles the app can offer; a profile the codec reports with no
     * entry here never reaches the profile list.
     */
    private static final String[] PROFILE_NAMES = new String[] {
        "Baseline",
        "Main",
        "Extended",
        "High",
        "High10",
        "High422",
        "High444"
    };

    /**
     * Kept parallel to PROFILE_NAMES by index.
     */
    private static final int[] PROFILE_VALUES = new int[] {
        MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
        MediaCodecInfo.CodecProfileLevel.AVCProfileMain,
        MediaCodecInfo.CodecProfileLevel.AVCProfileExtended,
        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh,
        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10,
        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh422,
        MediaCodecInfo.CodecProfileLevel.AVCProfileHigh444
    };

    /**
     * Display labels for the levels; loadProfiles lists the prefix of this array whose values do
     * not exceed the codec's highest level.
     */
    private static final String[] LEVEL_NAMES = new String[] {
        "Level 1",
        "Level 1b",
        "Level 1.1",
        "Level 1.2",
        "Level 1.3",
        "Level 2",
        "Level 2.1",
        "Level 2.2",
        "Level 3",
        "Level 3.1",
        "Level 3.2",
        "Level 4",
        "Level 4.1",
        "Level 4.2",
        "Level 5",
        "Level 5.1",
        "Level 5.2"
    };

    /**
     * Kept parallel to LEVEL_NAMES by index and in ascending order. loadProfiles relies on that
     * order when it compares against the highest level.
     */
    private static final int[] LEVEL_VALUES = new int[] {
        MediaCodecInfo.CodecProfileLevel.AVCLevel1,
        MediaCodecInfo.CodecProfileLevel.AVCLevel1b,
        MediaCodecInfo.CodecProfileLevel.AVCLevel11,
        MediaCodecInfo.CodecProfileLevel.AVCLevel12,
        MediaCodecInfo.CodecProfileLevel.AVCLevel13,
        MediaCodecInfo.CodecProfileLevel.AVCLevel2,
        MediaCodecInfo.CodecProfileLevel.AVCLevel21,
        MediaCodecInfo.CodecProfileLevel.AVCLevel22,
        MediaCodecInfo.CodecProfileLevel.AVCLevel3,
        MediaCodecInfo.CodecProfileLevel.AVCLevel31,
        MediaCodecInfo.CodecProfileLevel.AVCLevel32,
        MediaCodecInfo.CodecProfileLevel.AVCLevel4,
        MediaCodecInfo.CodecProfileLevel.AVCLevel41,
        MediaCodecInfo.CodecProfileLevel.AVCLevel42,
        MediaCodecInfo.CodecProfileLevel.AVCLevel5,
        MediaCodecInfo.CodecProfileLevel.AVCLevel51,
        MediaCodecInfo.CodecProfileLevel.AVCLevel52
    };

    /**
     * Greatest common divisor by Euclid's recursion, e.g. gcd(800, 600) → gcd(600, 200) → gcd(200,
     * 0) = 200. The result is used as a divisor, so the two inputs must not both be zero.
     */
    private static int gcd(int a, int b) {
        if(b == 0) {
            return a;
        }

        return gcd(b, (a % b));
    }

    /**
     * Delivers the AVC encoder names and the index to preselect: the saved encoder if it is still
     * listed, otherwise the platform default encoder, otherwise the first entry.
     */
    public static void loadEncoders(final Activity activity, final EncoderCallback encoderCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final LinkedList<String> encoders = VideoEncoderTools.listAvcEncoderNames();

                    int encoderIndex = encoders.indexOf(PrefStore.getStringOr(PrefKey.ENCODER_NAME, ""));

                    if (encoderIndex == -1) { //fall back to the platform's default AVC encoder
                        // A codec is created only to learn which encoder the platform picks by
                        // default, and it is released straight away since only its name is needed.
                        MediaCodec defaultEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        encoderIndex= encoders.indexOf(defaultEncoder.getName());
                        defaultEncoder.release();
                        
                        if (encoderIndex == -1) {
                            encoderIndex = 0;
                        }
                    }

                    final int finalEncoderIndex = encoderIndex;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            encoderCallback.onEncodersLoaded(encoders, finalEncoderIndex);
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error("CaptureOptions", "getEncoders", e);
                }
            }
        }).start();
    }

    /**
     * Delivers frame-rate labels, their integer fps values and the index nearest the saved frame
     * rate. A camera range is kept only if the default encoder accepts the saved width, the saved
     * height and the range's midpoint fps. The values from AppDefaults.presetIds always lead the
     * list.
     */
    public static void loadFrameRates(final Activity activity, final AppDialogFragment dialog, final FrameRateCallback frameRateCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = VideoEncoderTools.getDefaultEncoderCapabilities();
                    List<int[]> ranges = null;

                    // Polls every 500 ms until CameraSizes has ranges; if the dialog is destroyed
                    // first, ranges stays null and no callback is made. The dialog is checked
                    // before fetching, so no fetch happens once it is gone.
                    while (!dialog.isDestroyed() && (ranges = CameraSizes.getFpsRanges()) == null) {
                        Thread.sleep(500);
                    }

                    if (ranges != null) {
                        // Orders ranges by the sum of their bounds, that is by midpoint, so the
                        // list runs from slowest to fastest.
                        Collections.sort(ranges, new Comparator<int[]>() {
                            @Override
                            public int compare(int[] lhs, int[] rhs) {
                                return (lhs[0] + lhs[1]) - (rhs[0] + rhs[1]);
                            }
                        });

                        final LinkedList<String> rateNames = new LinkedList<String>();
                        final LinkedList<Integer> rateValues = new LinkedList<Integer>();
                        int closestDiff = Integer.MAX_VALUE;
                        int closestIndex = 0;
                        int width = PrefStore.getInt(PrefKey.ENCODER_WIDTH, 640);
                        int height = PrefStore.getInt(PrefKey.ENCODER_HEIGHT, 480);
                        int frameRate = PrefStore.getInt(PrefKey.ENCODER_FRAMERATE, 30);

                        // Holds the list's monitor while iterating, so other code that
                        // synchronizes on the same list cannot change it during the loop.
                        synchronized (ranges) { //add only ranges the encoder supports
                            for (int[] range : ranges) {
                                // Range bounds are in thousandths of a frame per second; the
                                // midpoint is taken and truncated, e.g. {15000, 30000} gives 45000
                                // / 2000 = 22.
                                int fps = ((range[0] + range[1]) / 2000);

                                // The capability check is skipped, keeping every range, when no
                                // capabilities are available or the API level is below Lollipop,
                                // where VideoCapabilities does not exist.
                                if (!(videoCapabilities == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) && !videoCapabilities.areSizeAndRateSupported(width, height, fps)) {
                                    continue;
                                }

                                rateValues.add(fps);
                                // A fixed range is labelled by its single rate, e.g. {30000,
                                // 30000} gives "30"; a variable one reads like "15 - 30".
                                rateNames.add(range[0] == range[1] ? "" + (range[0] / 1000) : "" + (range[0] / 1000) + " - " + (range[1] / 1000));
                            }
                        }

                        // Walking the presets backwards with addFirst leaves them at the head of
                        // both lists in their original order.
                        for (int i = AppDefaults.presetIds.length - 1; i >= 0; --i) {
                            rateNames.addFirst("" + AppDefaults.presetIds[i]);
                            rateValues.addFirst(AppDefaults.presetIds[i]);
                        }

                        // The strict comparison keeps the first of equally close entries, so a
                        // preset wins a tie with a camera range. For example, values 22 and 30
                        // with a saved 25 select 22, with a difference of 3 against 5.
                        for (int i = 0; i < rateValues.size(); ++i) {
                            if (closestDiff > Math.abs(rateValues.get(i) - frameRate)) {
                                closestDiff = Math.abs(rateValues.get(i) - frameRate);
                                closestIndex = i;
                            }
                        }

                        final int selectedListIndex = closestIndex;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                frameRateCallback.onFrameRatesLoaded(rateNames, rateValues, selectedListIndex);
                            }
                        });
                    }
                } catch (Exception e) {
                    AppLogger.error("CaptureOptions", "getFrameRate", e);
                }
            }
        }).start();
    }

    /**
     * Delivers the profiles and levels supported by the saved encoder, with preselected indices.
     * Unlike the other loaders it calls back whenever no exception occurs: if no codec or no
     * profile-level data is available, the lists are empty and both indices are 0.
     */
    public static void loadProfiles(final Activity activity, final ProfileCallback profileCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec codec = null;

                try {
                    final LinkedList<String> profileNames = new LinkedList<String>();
                    final LinkedList<Integer> profileValues = new LinkedList<Integer>();
                    final LinkedList<String> levelNames = new LinkedList<String>();
                    final LinkedList<Integer> levelValues = new LinkedList<Integer>();
                    int profileIndex = 0;
                    int levelIndex = 0;

                    // The saved encoder name is passed on, or null when none is saved; a null
                    // codec leaves every list empty.
                    codec = H264Encoder.createCodec(PrefStore.getStringOr(PrefKey.ENCODER_NAME, null));

                    if (codec != null) {
                        MediaCodecInfo.CodecCapabilities codecInfo = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        MediaCodecInfo.CodecProfileLevel[] profileLevels = codecInfo.profileLevels;

                        if (profileLevels != null) {
                            int maxLevel = Integer.MIN_VALUE;

                            // One pass both finds the highest level over all entries, whatever
                            // their profile, and collects recognised profiles. A profile reported
                            // at several levels is added once per report, so the profile lists can
                            // hold repeats.
                            for (MediaCodecInfo.CodecProfileLevel profileLevel : profileLevels) {
                                if (maxLevel < profileLevel.level) {
                                    maxLevel = profileLevel.level;
                                }

                                for (int j = 0; j < PROFILE_NAMES.length; ++j) {
                                    if (PROFILE_VALUES[j] == profileLevel.profile) {
                                        profileNames.add(PROFILE_NAMES[j]);
                                        profileValues.add(profileLevel.profile);
                                    }
                                }
                            }

                            if (profileNames.size() > 0) {
                                // The profile preference stores the profile constant, not its
                                // name; a saved profile the codec lacks falls back to index 0.
                                int userProfileValue = PrefStore.getInt(PrefKey.PROFILE_NAME, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                                profileIndex = profileValues.indexOf(userProfileValue);

                                if (profileIndex == -1) {
                                    profileIndex = 0;
                                }
                            }

                            // E.g. if the highest reported level is AVCLevel41, Level 1 through
                            // Level 4.1 are listed (13 entries), and a saved AVCLevel5 above that
                            // selects index 12.
                            for (int i = 0; i < LEVEL_VALUES.length; ++i) { //all levels up to the highest supported one
                                if (maxLevel >= LEVEL_VALUES[i]) {
                                    levelNames.add(LEVEL_NAMES[i]);
                                    levelValues.add(LEVEL_VALUES[i]);
                                }
                            }

                            // maxLevel stays at Integer.MIN_VALUE only when profileLevels is
                            // empty, and then levelIndex stays 0.
                            if (maxLevel != Integer.MIN_VALUE) {
                                int userLevelValue = PrefStore.getInt(PrefKey.PROFILE_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);

                                // The saved level, defaulting to 512 (Level 3.1), is looked up
                                // only when it does not exceed maxLevel; a higher one selects the
                                // highest listed level.
                                levelIndex = userLevelValue <= maxLevel ? levelValues.indexOf(userLevelValue) : levelValues.size() - 1;
                            }
                        }
                    }

                    final int profileIndexFinal = profileIndex;
                    final int levelIndexFinal = levelIndex;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            profileCallback.onProfilesLoaded(profileNames, profileValues, profileIndexFinal, levelNames, levelValues, levelIndexFinal);
                        }
                    });
                } catch (Exception e) {
                    AppLogger.error("CaptureOptions", "~getFrameRate", e);
                } finally {
                    // Releases the probing codec on both success and failure; an error from
                    // release itself is ignored.
                    try {
                        if (codec != null) {
                            codec.release();
                        }
                    } catch (Exception e) {}
                }
            }
        }).start();
    }

    /**
     * Delivers labels for the landscape preview sizes the default encoder supports, with the index
     * of the saved size, else of 640x480, else 0. Results go through EncoderCallback, reusing its
     * names-plus-index shape.
     */
    public static void loadResolutions(final Activity activity, final AppDialogFragment dialog, final EncoderCallback sizeCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaCodecInfo.VideoCapabilities videoCapabilities = VideoEncoderTools.getDefaultEncoderCapabilities();
                    List<Size2> sizes = null;

                    // Same polling as loadFrameRates: every 500 ms until preview sizes exist, and
                    // no callback if the dialog is destroyed first.
                    while (!dialog.isDestroyed() && (sizes = CameraSizes.getPreviewSizes()) == null) {
                        Thread.sleep(500);
                    }

                    if (sizes != null) {
                        // Sorts by pixel area so the list grows from smallest to largest.
                        Collections.sort(sizes, new Comparator<Size2>() {
                            @Override
                            public int compare(Size2 lhs, Size2 rhs) {
                                return (lhs.width * lhs.height) - (rhs.width * rhs.height);
                            }
                        });

                        final LinkedList<String> sizeNames = new LinkedList<String>();
                        int width = PrefStore.getInt(PrefKey.ENCODER_WIDTH, 640);
                        int height = PrefStore.getInt(PrefKey.ENCODER_HEIGHT, 480);
                        int closestIndex = -1;
                        int exact640x480 = -1;

                        synchronized (sizes) { //add only sizes the encoder supports
                            for (Size2 size : sizes) {
                                int encoderWidth = size.width;
                                int encoderHeight = size.height;

                                // Square sizes pass this test.
                                if (encoderWidth < encoderHeight) { //landscape sizes only
                                    continue;
                                }

                                // Without capabilities, or below Lollipop, every landscape size is
                                // accepted.
                                if ((videoCapabilities == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || videoCapabilities.isSizeSupported(encoderWidth, encoderHeight)) {
                                    String ratio = VideoEncoderTools.aspectRatioName(size.width, size.height);

                                    // Without a named ratio the size is reduced by its gcd, e.g.
                                    // 800x600 with gcd 200 becomes "4x3", giving the label
                                    // "800x600 (4x3)".
                                    if (ratio.length() == 0) {
                                        int divisor = gcd(size.width, size.height);
                                        ratio = (size.width / divisor) + "x" + (size.height / divisor);
                                    }

                                    if (ratio.length() > 0) {
                                        ratio = "(" + ratio + ")";
                                    }

                                    // sizeNames.size() before the add is the index the entry is
                                    // about to get; if a size appears twice, the later index wins.
                                    if (size.width == width && size.height == height) {
                                        closestIndex = sizeNames.size();
                                    }

                                    if (size.width == 640 && size.height == 480) {
                                        exact640x480 = sizeNames.size();
                                    }

                                    sizeNames.add(size.width + "x" + size.height + " " + ratio);
                                }
                            }
                        }

                        // Fallback order is the saved size, then 640x480, then the first and
                        // smallest entry.
                        if (closestIndex == -1) {
                            closestIndex = exact640x480 == -1 ? 0 : exact640x480;
                        }

                        final int selectedListIndex = closestIndex;

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sizeCallback.onEncodersLoaded(sizeNames, selectedListIndex);
                            }
                        });
                    }
                } catch (Exception e) {
                    AppLogger.error("CaptureOptions", "getResolutions", e);
                }
            }
        }).start();
    }

    public static interface ListCallback {
        void onListLoaded(LinkedList<String> list);
    }

    /**
     * Receives labels and the index to preselect; both loadEncoders and loadResolutions use it.
     */
    public static interface EncoderCallback {
        void onEncodersLoaded(LinkedList<String> encoders, int selectedEncoderIndex);
    }

    /**
     * rateNames and rateValues are parallel, and selectedListIndex points into both.
     */
    public static interface FrameRateCallback {
        void onFrameRatesLoaded(LinkedList<String> rateNames, LinkedList<Integer> rateValues, int selectedListIndex);
    }

    /**
     * The profile lists and the level lists are each parallel pairs, and each index points into
     * its own pair.
     */
    public static interface ProfileCallback {
        void onProfilesLoaded(LinkedList<String> profileNames, LinkedList<Integer> profileValues, int selectedProfileNameIndex, LinkedList<String> levelNames, LinkedList<Integer> levelValues, int selectedLevelValueIndex);
    }
}
