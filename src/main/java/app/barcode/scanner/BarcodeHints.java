/*
 * Turns the user's barcode type preferences into a ZXing decode hint map. The public arrays and
 * allFormatSets are parallel: one index gives a type's preference key, its description string, its
 * default and the formats it enables. All four must therefore keep the same order and length.
 * buildHints reads each preference and collects the union of the enabled format sets.
 */
package app.barcode.scanner;

import app.common.PrefKey;
import app.common.PrefStore;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import ru.jalvorio.svidu.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

public class BarcodeHints {
    public static final PrefKey[] barcodeTypes = {
            PrefKey.BARCODE_TYPE_1D_PRODUCT,
            PrefKey.BARCODE_TYPE_1D_INDUSTRIAL,
            PrefKey.BARCODE_TYPE_QR,
            PrefKey.BARCODE_TYPE_DATA_MATRIX,
            PrefKey.BARCODE_TYPE_AZTEC,
            PrefKey.BARCODE_TYPE_PDF417
    };

    public static final int[] barcodeDescriptions = {
            R.string.barcode_decode_1D_product,
            R.string.barcode_1D_industrial,
            R.string.barcode_decode_QR,
            R.string.barcode_decode_Data_Matrix,
            R.string.barcode_decode_Aztec,
            R.string.barcode_decode_PDF417
    };

    /**
     * The defaults turn on both 1D groups, QR and Data Matrix; Aztec and PDF417 stay off until
     * enabled in preferences.
     */
    public static final boolean[] barcodeDefaults = {true, true, true, true, false, false};

    private static final Set<BarcodeFormat> oneDProductFormats =
            EnumSet.of(BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);

    private static final Set<BarcodeFormat> oneDIndustrialFormats =
            EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR);

    private static final Set<BarcodeFormat> qrFormats = EnumSet.of(BarcodeFormat.QR_CODE);

    private static final Set<BarcodeFormat> dataMatrixFormats = EnumSet.of(BarcodeFormat.DATA_MATRIX);

    private static final Set<BarcodeFormat> aztecFormats = EnumSet.of(BarcodeFormat.AZTEC);

    private static final Set<BarcodeFormat> pdf417Formats = EnumSet.of(BarcodeFormat.PDF_417);

    /**
     * The index order matches barcodeTypes, which buildHints relies on when it pairs the two
     * arrays.
     */
    private static final Set<BarcodeFormat>[] allFormatSets = new Set[]{oneDProductFormats, oneDIndustrialFormats, qrFormats, dataMatrixFormats, aztecFormats, pdf417Formats};

    /**
     * Returns a fresh map on each call, so a caller may add entries such as a result point
     * callback. With every type off, POSSIBLE_FORMATS holds an empty set, which the scanner checks
     * before decoding.
     */
    public static Map<DecodeHintType, Object> buildHints() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        Collection<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);

        for (int i = 0; i < allFormatSets.length; i++) {
            if (PrefStore.getBooleanOr(barcodeTypes[i], barcodeDefaults[i]))
                formats.addAll(allFormatSets[i]);
        }

        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return hints;
    }
}
