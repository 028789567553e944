/*
 * Pairs the matrix the detector searched, possibly an inverted copy, with its eight-point
 * candidate arrays, stored as given.
 */
package detector;

import java.util.List;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

public final class DetectorResult {

  private final BitMatrix bits;
  private final List<ResultPoint[]> points;

  public DetectorResult(BitMatrix bits, List<ResultPoint[]> points) {
    this.bits = bits;
    this.points = points;
  }

  public BitMatrix getBits() {
      return bits;
  }
 
  public List<ResultPoint[]> getPoints() {
      return points;
  }
}
