package barcode.pdf417;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import decoder.ScanningDecoder;
import detector.BarcodeDetector;
import detector.DetectionResult;

import barcode.BarcodeFormat;
import barcode.BarcodeReader;
import barcode.BinaryImage;
import barcode.DecodeErrors;
import barcode.DecodeHintType;
import barcode.NotFoundException;
import barcode.Range2;
import barcode.ReadException;
import barcode.ResultMetadataKey;
import barcode.ScanResult;

public final class Pdf417Reader implements BarcodeReader {
	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * Detects symbols and decodes each detected point set in detection order. Corners 4 to 7 are
	 * passed to the scanner together with the width bounds.
	 */
	private static ScanResult[] decodeMatrices(BinaryImage image, Map<DecodeHintType, ?> hints, boolean multiple) throws DecodeErrors, ReadException, NotFoundException {
		List<ScanResult> results = new ArrayList<ScanResult>();
		DetectionResult detection = BarcodeDetector.detect(image, hints, multiple);
		for (Range2[] points : detection.getPoints()) {
			shared.DecoderResult decoderResult = ScanningDecoder.decode(detection.getBits(),
					points[4],
					points[5],
					points[6],
					points[7],
					minWidth(points),
					maxWidth(points));
			ScanResult result = new ScanResult(decoderResult.getText(), decoderResult.getRawBytes(), points, BarcodeFormat.PDF_417);
			result.putMetadata(ResultMetadataKey.ERROR_CORRECTION_LEVEL, decoderResult.getEcLevel());
			Pdf417Options rawBytes = (Pdf417Options) decoderResult.getExtra();
			// Extra metadata is attached only when the decoder supplied it.
			if (rawBytes != null) {
				result.putMetadata(ResultMetadataKey.PDF417_EXTRA_METADATA, rawBytes);
			}
			results.add(result);
		}
		return (ScanResult[]) results.toArray(new ScanResult[results.size()]);
	}

	/**
	 * Widest horizontal span of the symbol, taking the larger of pairs 0-4 and 1-5 and of pairs
	 * 6-2 and 7-3 scaled by 17/18. For example, a span of 36 becomes 34.
	 */
	private static int maxWidth(Range2[] points) {
		return Math.max(Math.max(pointDistance(points[0], points[4]),
				(pointDistance(points[6], points[2]) * 17) / 18),
				Math.max(pointDistance(points[1], points[5]),
						(pointDistance(points[7], points[3]) * 17) / 18));
	}

	/**
	 * Measures only the x distance. A missing corner gives 0, so it never raises the maximum.
	 */
	private static int pointDistance(Range2 a, Range2 b) {
		if (!(a == null || b == null)) {
			return (int) Math.abs(a.getX() - b.getX());
		}
		return 0;
	}

	private static int minWidth(Range2[] points) {
		return Math.min(Math.min(minPointDistance(points[0], points[4]),
				(minPointDistance(points[6], points[2]) * 17) / 18),
				Math.min(minPointDistance(points[1], points[5]),
						(minPointDistance(points[7], points[3]) * 17) / 18));
	}

	/**
	 * A missing corner gives Integer.MAX_VALUE instead of 0.
	 */
	private static int minPointDistance(Range2 a, Range2 b) {
		if (!(a == null || b == null)) {
			return (int) Math.abs(a.getX() - b.getX());
		}
		return Integer.MAX_VALUE;
	}

	@Override
	public ScanResult decode(BinaryImage image, Map<DecodeHintType, ?> hints) {
		try {
			// Single-symbol mode; only the first result is returned, and an empty result throws
			// NotFoundException.
			ScanResult[] p = decodeMatrices(image, hints, false);
			if (p == null || p.length == 0 || p[0] == null) {
				throw NotFoundException.getInstance();
			}
			return p[0];
		} catch (Throwable t) {
			// Checked exceptions such as NotFoundException pass through unchanged even though
			// decode declares none.
			throw sneakyThrow(t);
		}
	}

	@Override
	public void reset() {
	}
}
