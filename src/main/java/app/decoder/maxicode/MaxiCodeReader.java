/*
 * Decodes MaxiCode only from images holding nothing but the symbol, which ZXing's PURE_BARCODE
 * hint signals. The black matrix's enclosing rectangle is resampled onto a fixed 30-column by
 * 33-row module grid. ZXing's MaxiCode Decoder then turns that grid into text, raw bytes and an
 * optional error-correction level. No symbol is located within the image, so the result carries an
 * empty point array.
 */
package app.decoder.maxicode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;
import com.google.zxing.maxicode.decoder.Decoder;

import java.util.Map;

public final class MaxiCodeReader implements Reader {
   private static final ResultPoint[] EMPTY_POINTS_ARRAY = new ResultPoint[0];

   private final Decoder decoder = new Decoder();

   private static BitMatrix extractBitMatrix(BitMatrix image) throws NotFoundException {
      int[] enc = image.getEnclosingRectangle();
      // An image with no black pixels has no enclosing rectangle and is reported as not found.
      if (enc == null) {
         throw NotFoundException.getNotFoundInstance();
      }
      int left = enc[0];
      int top = enc[1];
      int width = enc[2];
      int height = enc[3];

      BitMatrix matrix = new BitMatrix(30, 33);
      for (int y = 0; y < 33; y++) {
         // Samples the centre of each cell, with odd rows offset half a module right. For a
         // 300x330 rectangle, row y is read at top+10y+5. Column x is read at left+10x+5 on even
         // rows and left+10x+10 on odd rows.
         int iy = top + (y * height + height / 2) / 33;
         for (int x = 0; x < 30; x++) {
            // odd rows are shifted by half a module
            int ix = left + (x * width + width / 2 + (y & 0x01) * width / 2) / 30;
            if (image.get(ix, iy)) {
               matrix.set(x, y);
            }
         }
      }

      return matrix;
   }

  @Override
  public Result decode(BinaryBitmap image) throws NotFoundException, ChecksumException, FormatException {
    return decode(image, null);
  }

   @Override
   public Result decode(BinaryBitmap binaryBitmap, Map<DecodeHintType, ?> hints)
         throws NotFoundException, ChecksumException, FormatException {
      // No locator exists for a symbol inside a larger scene, so decoding is refused unless the
      // hint is present.
      if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
         throw NotFoundException.getNotFoundInstance();
      }

      BitMatrix matrix = extractBitMatrix(binaryBitmap.getBlackMatrix());

      // Checksum and format failures from the decoder propagate unchanged to the caller.
      DecoderResult decoderResult = decoder.decode(matrix, hints);
      Result result = new Result(decoderResult.getText(),
            decoderResult.getRawBytes(),
            EMPTY_POINTS_ARRAY,
            BarcodeFormat.MAXICODE);

	  final String ecLevel = decoderResult.getECLevel();
	  // Metadata is attached only when the decoder reports a level.
	  if (ecLevel != null) {
		  result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
	  }
      return result;
   }

   @Override
   public void reset() {

   }
}
