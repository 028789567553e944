/*
 * Encodes text as a PDF417 BitMatrix through ZXing's Writer interface. encode copies hints into a
 * ZXing PDF417 encoder and picks the margin and error-correction level, which default to 30 and 2.
 * encodeScaled then builds the symbol and rotates it when its orientation disagrees with the
 * requested area. It chooses the largest integer scale that fits both dimensions, and buildMatrix
 * draws the modules into a cleared bitmap with the margin on all sides.
 */
package barcode.pdf417;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

import com.google.zxing.EncodeHintType;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

public final class Pdf417Writer implements Writer {
	
	/**
	 * Rows are written bottom-up: the first array row lands at y = height - margin - 1, which
	 * flips the image vertically. Example: 3 rows with margin 2 give height 7 and rows at y 4, 3
	 * and 2. Only bytes equal to 1 are set.
	 */
	private static BitMatrix buildMatrix(byte[][] matrix, int margin) {
		BitMatrix bitGrid = new BitMatrix(matrix[0].length + (margin * 2), matrix.length + (margin * 2));
		bitGrid.clear();
		int y = (bitGrid.getHeight() - margin) - 1;
		for (byte[] row : matrix) {
			for (int x = 0; x < matrix[0].length; x++) {
				if (row[x] == 1) {
					bitGrid.set(x + margin, y);
				}
			}
			y--;
		}
		return bitGrid;
	}

	private static BitMatrix encodeScaled(PDF417 encoder, String content, int el, int width, int height, int margin) throws WriterException {
		encoder.generateBarcodeLogic(content, el);
		// The 1x4 base matrix is used only to test orientation and compute the fitting scale.
		byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(1, 4);
		boolean rotated = false;
		// Rotate when the symbol's orientation does not match the requested area.
		if ((height > width) != (matrix[0].length < matrix.length)) {
			matrix = rotate(matrix);
			rotated = true;
		}
		// Integer division with the smaller ratio wins, so the symbol fits both ways. Example: a
		// 100x40 base in a 350x200 area gives scaleX 3 and scaleY 5, so scale 3.
		int scaleX = width / matrix[0].length;
		int scaleY = height / matrix.length;
		int scale = scaleX < scaleY ? scaleX : scaleY;
		// At scale 0 or 1 the base matrix is kept unchanged, even when it exceeds the requested
		// area.
		if (scale > 1) {
			// Regenerated from the encoder's unrotated matrix, so it needs the same rotation
			// again.
			matrix = encoder.getBarcodeMatrix().getScaledMatrix(scale, scale * 4);
			if (rotated) {
				matrix = rotate(matrix);
			}
		}
		return buildMatrix(matrix, margin);
	}

	/**
	 * Quarter turn: input row ii becomes output column length-ii-1. A 2x3 input gives 3x2, and
	 * input[0][0] moves to rotated[0][1].
	 */
	private static byte[][] rotate(byte[][] input) {
		byte[][] rotated = new byte[input[0].length][input.length];
		for (int ii = 0; ii < input.length; ii++) {
			int inverseI = (input.length - ii) - 1;
			for (int jj = 0; jj < input[0].length; jj++) {
				rotated[jj][inverseI] = input[ii][jj];
			}
		}
		return rotated;
	}

  @Override
  public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
    return encode(contents, format, width, height, null);
  }

	@Override
	public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
		int el = 2;
		if (format != BarcodeFormat.PDF_417) {
			throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
		}
		PDF417 encoder = new PDF417();
		int margin = 30;
		if (hints != null) {
			if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
				// Hint values are read through toString, so a Boolean or its text both work;
				// compaction name, margin, level and charset are read the same way.
				encoder.setCompact(Boolean.valueOf(hints.get(EncodeHintType.PDF417_COMPACT).toString()));
			}
			if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
				encoder.setCompaction(Compaction.valueOf(hints.get(EncodeHintType.PDF417_COMPACTION).toString()));
			}
			if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
				// This value must be a ZXing Dimensions object, because the cast fails for
				// anything else.
				Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
				encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
			}
			if (hints.containsKey(EncodeHintType.MARGIN)) {
				margin = Integer.parseInt(hints.get(EncodeHintType.MARGIN).toString());
			}
			if (hints.containsKey(EncodeHintType.ERROR_CORRECTION)) {
				el = Integer.parseInt(hints.get(EncodeHintType.ERROR_CORRECTION).toString());
			}
			if (hints.containsKey(EncodeHintType.CHARACTER_SET)) {
				encoder.setEncoding(Charset.forName(hints.get(EncodeHintType.CHARACTER_SET).toString()));
			}
		}
		return encodeScaled(encoder, contents, el, width, height, margin);
	}
}
