package detector;

import java.util.List;

import barcode.Range2;
import grid.BitGrid;

/**
 * bits is the grid searched, possibly an inverted copy; points holds one eight-point array per
 * candidate.
 */
public final class DetectorResult {

  private final BitGrid bits;
  private final List<Range2[]> points;

  public DetectorResult(BitGrid bits, List<Range2[]> points) {
    this.bits = bits;
    this.points = points;
  }

  public BitGrid getBits() {
      return bits;
  }
 
  public List<Range2[]> getPoints() {
      return points;
  }
}
