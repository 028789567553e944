/*
 * Decodes PDF417 symbols from a binary image through ZXing's Reader interface. BarcodeDetector
 * finds the symbols and returns one array of corner points for each. decodeMatrices passes each
 * point set to ZXing's scanning decoder, together with a codeword-width range estimated from
 * horizontal distances between paired points. It wraps each outcome in a Result with
 * error-correction and extra metadata. The public decode keeps only the first result and rethrows
 * any exception unchanged.
 */
package barcode.pdf417;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.zxing.pdf417.decoder.PDF417ScanningDecoder;
import detector.BarcodeDetector;
import detector.DetectorResult;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Reader;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.FormatException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ChecksumException;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.Result;
import com.google.zxing.common.DecoderResult;

public final class Pdf417Reader implements Reader {
	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased at runtime, so the original exception object propagates as-is; the
		// declared return type only lets callers write throw sneakyThrow(t).
		throw (T) t;
	}

	private static Result[] decodeMatrices(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws FormatException, ChecksumException, NotFoundException {
		List<Result> results = new ArrayList<Result>();
		DetectorResult detection = BarcodeDetector.detect(image, hints, multiple);
		// Indices 4 to 7 go to the decoder as its four anchor points, and all eight feed the width
		// estimates.
		for (ResultPoint[] points : detection.getPoints()) {
			DecoderResult decoderResult = PDF417ScanningDecoder.decode(detection.getBits(),
					points[4],
					points[5],
					points[6],
					points[7],
					minWidth(points),
					maxWidth(points));
			Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
			result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, decoderResult.getECLevel());
			// ZXing's decoder gives its PDF417ResultMetadata here.
			Object rawBytes = decoderResult.getOther();
			if (rawBytes != null) {
				result.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, rawBytes);
			}
			results.add(result);
		}
		return (Result[]) results.toArray(new Result[results.size()]);
	}

	/**
	 * Upper bound for codeword width: the largest horizontal span over pairs 0-4, 1-5, 6-2 and
	 * 7-3, with the last two scaled by 17/18. Example: spans 36, 54, 30 and 20 give max(36, 51,
	 * 30, 18) = 51.
	 */
	private static int maxWidth(ResultPoint[] points) {
		return Math.max(Math.max(pointDistance(points[0], points[4]),
				(pointDistance(points[6], points[2]) * 17) / 18),
				Math.max(pointDistance(points[1], points[5]),
						(pointDistance(points[7], points[3]) * 17) / 18));
	}

	/**
	 * Uses only the horizontal component, truncated to int; 0 for an absent point keeps that pair
	 * from raising the maximum.
	 */
	private static int pointDistance(ResultPoint a, ResultPoint b) {
		if (!(a == null || b == null)) {
			return (int) Math.abs(a.getX() - b.getX());
		}
		return 0;
	}

	/**
	 * Lower bound from the same pairs and 17/18 scaling, taking the minimum instead; the spans 36,
	 * 54, 30 and 20 give min(36, 51, 30, 18) = 18.
	 */
	private static int minWidth(ResultPoint[] points) {
		return Math.min(Math.min(minPointDistance(points[0], points[4]),
				(minPointDistance(points[6], points[2]) * 17) / 18),
				Math.min(minPointDistance(points[1], points[5]),
						(minPointDistance(points[7], points[3]) * 17) / 18));
	}

	private static int minPointDistance(ResultPoint a, ResultPoint b) {
		if (!(a == null || b == null)) {
			return (int) Math.abs(a.getX() - b.getX());
		}
		return Integer.MAX_VALUE;
	}

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

	@Override
	public Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints) {
		try {
			// Passes multiple=false to the detector, and only the first result is returned.
			Result[] p = decodeMatrices(image, hints, false);
			// No result or a null first entry becomes NotFoundException, which the catch below
			// passes on unchanged.
			if (p == null || p.length == 0 || p[0] == null) {
				throw NotFoundException.getNotFoundInstance();
			}
			return p[0];
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	@Override
	public void reset() {
	}
}
