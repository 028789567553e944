/*
 * Finds barcode candidates in a binarized image by matching runs of set and unset pixels along
 * rows against relative-width start and stop patterns. detect runs collectCandidates, and retries
 * on an inverted copy when nothing is found. collectCandidates repeatedly calls findCornerPoints,
 * which runs scanPatternSide for the start pattern and then for the stop pattern from the start's
 * top-right corner. scanPatternSide finds a pattern's top and bottom rows with matchRun, which
 * scores windows of run widths with computeMismatch.
 */
package detector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

/**
 * Finds start and stop patterns row by row in a BitMatrix. Each candidate has eight points. Points 0
 * and 1 are the start left edge, top and bottom; 4 and 5 the start right edge; 6 and 7 the stop
 * left edge; 2 and 3 the stop right edge.
 */
public final class BarcodeDetector {

  /**
   * Slots that receive scanPatternSide's top start x, top end x, bottom start x and bottom end x.
   */
  private static final int[] INDEXES_START_PATTERN = new int[] { 0, 4, 1, 5 };
  private static final int[] INDEXES_STOP_PATTERN = new int[] { 6, 2, 7, 3 };
  /**
   * Widths in units of alternating runs, set run first; the start pattern totals 17 units, the
   * stop pattern 18.
   */
  private static final int[] START_PATTERN = new int[] { 8, 1, 1, 1, 1, 1, 1, 3 };
  private static final int[] STOP_PATTERN = new int[] { 7, 1, 1, 3, 1, 1, 1, 2, 1 };

  private static void copyToResult(ResultPoint[] resultPointCallback,
                                   ResultPoint[] result,
                                   int[] destinationPointsIndexes) {
    for (int i = 0; i < destinationPointsIndexes.length; i++) {
      resultPointCallback[destinationPointsIndexes[i]] = result[i];
    }
  }

  /**
   * Without allowMultipleOnOneLine only the first candidate is returned. Otherwise each search
   * resumes to the right of the last find; when one fails, scanning drops below every candidate so
   * far, and a failure at column 0 ends it.
   */
  private static List<ResultPoint[]> collectCandidates(boolean allowMultipleOnOneLine, BitMatrix im) {
    int row =0;
    int column = 0;
    boolean lineFound = false;
    List<ResultPoint[]> candidates = new ArrayList();
	
	while(row<im.getHeight()){
		ResultPoint[] corners = findCornerPoints(im, row, column);
        // A candidate is absent only when both the start top-left and the stop bottom-right are
        // missing, so one-sided candidates are kept.
        if (corners[0] == null && corners[3] == null) {
          if (!lineFound)
            break; // no more barcodes
          // continue below the lowest point found so far
          for (ResultPoint[] previous : candidates) {
            if (previous[1] != null)
              row = (int) Math.max(row, previous[1].getY());
            if (previous[3] != null)
              row = Math.max(row, (int) previous[3].getY());
          }
          // Example: lowest bottoms at y 40 and 52 give row 57.
          row = row + 5;
          column = 0;
          lineFound = false;
        } else {
		  lineFound = true;
		  candidates.add(corners);
		  // Resume at the stop's top-right, else at the start's; passing the check above
		  // guarantees that one of them exists.
		  if (allowMultipleOnOneLine) {
			if(corners[2] != null)
			   {
			   column = (int) corners[2].getX();
			   row = (int) corners[2].getY();
			   } 
			   else 
			   {
			   column = (int) corners[4].getX();
			   row = (int) corners[4].getY();
				}
			}
		  else
          break;
        }
    }

    return candidates;
  }

  /**
   * After an empty first pass the returned matrix is the inverted clone, even if that pass also
   * yields nothing, so the points always refer to the returned matrix.
   */
  public static DetectorResult detect(BinaryBitmap imageBuff,Map<DecodeHintType,?> hints,boolean allowMultipleOnOneLine) throws NotFoundException
  {
  	BitMatrix im = imageBuff.getBlackMatrix();
	List<ResultPoint[]> candidateCorners = collectCandidates(allowMultipleOnOneLine, im);
	if(candidateCorners.isEmpty())
	{
		im = im.clone();
		im.flip();
		candidateCorners = collectCandidates(allowMultipleOnOneLine, im);
	}
    return new DetectorResult(im,candidateCorners);
  }

  // Looks for the pattern on one row from initialX; returns its start and end x, or null.
  private static int[] matchRun(BitMatrix im,
                                int initialX,
                                int y2,
                                int boundX,
                                boolean blackOnWhite,
                                int[] patternSymbols,
								int[] counters) {
										 
    Arrays.fill(counters, 0, counters.length, 0);
    int x = initialX;
    int safeLimit = 3;
    while (im.get(x, y2) && x > 0 && safeLimit-- > 0) // step back over at most 3 set pixels
      x--;
	  
    int counterPosition = 0;
    int patternLength = patternSymbols.length;
    // Callers pass false, so the first run counted is a set run.
    boolean isWhite = blackOnWhite;
    int patternStart = x;
    for (int j = x; j < boundX; j++) {
	  boolean receivedColor = im.get(j, y2);
      if (receivedColor != isWhite) 
        counters[counterPosition]++;
      else {
        // Window full: score it; on a miss, drop the first set/unset pair so the window still
        // begins on a set run, and advance patternStart by their widths.
        if (counterPosition == patternLength - 1) {
          float iteration = computeMismatch(counters, patternSymbols, .8f);
          if (iteration < .42f)//the lower the mismatch, the closer the run widths are to the pattern
             return new int[] { patternStart, j };

          patternStart += counters[0] + counters[1];
          System.arraycopy(counters, 2, counters, 0, counterPosition - 1);
          counters[counterPosition - 1] = 0;
          counters[counterPosition] = 0;
          counterPosition--;
        } else ++counterPosition;
        counters[counterPosition] = 1;
        isWhite = !isWhite;
      }
    }
    if (counterPosition == patternLength - 1) {
      if (computeMismatch(counters, patternSymbols, .8f) < .42f) return new int[] { patternStart, boundX - 1 };
    }
    return null;
  }

  /**
   * Probes rows from y1 every 5 rows; the first match is walked up to its topmost matching row,
   * possibly above y1, then tracked down. Returns four nulls if nothing qualifies.
   */
  private static ResultPoint[] scanPatternSide(BitMatrix im,
                                                int ybounds,
                                                int xbounds,
                                                int y1,
                                                int x1,
												int[] Pattern) {
    
    ResultPoint[] result = new ResultPoint[4];
    
    int y2 = y1;
	int deltaX = 5;
	boolean patternFound = false;
	int[] currentPatternFirstEdge;
	int counters2[] = new int[Pattern.length];
	
	while(y2<ybounds){
		int[] firstGoodEdge = matchRun(im, x1, y2, xbounds, false, Pattern, counters2);
		if (firstGoodEdge != null) {
			// move up while the pattern is still found
			while(y2>0){
			   y2--;
			   currentPatternFirstEdge = matchRun(im, x1, y2, xbounds, false, Pattern, counters2);
			   if (currentPatternFirstEdge == null) {
			     y2++;
			     break;
			   }
			   firstGoodEdge = currentPatternFirstEdge;
			}
            result[0] = new ResultPoint(firstGoodEdge[0], y2);
            result[1] = new ResultPoint(firstGoodEdge[1], y2);
			patternFound = true;
			break;
		} 
		else y2+=deltaX;
	}
	int endY = y2 + 1;
	
	if(patternFound) 
    {
	  int misrunCounter = 0;
	  int[] currentPatternLastEdge = new int[] {(int)result[0].getX(),(int)result[1].getX()};
	  // A row counts only if both ends lie within 5 pixels of the last accepted row, so drift
	  // along a skew is followed; up to 26 consecutive misses are tolerated.
	  while(endY < ybounds)
	    {
		  currentPatternFirstEdge = matchRun(im, currentPatternLastEdge[0], endY, xbounds, false, Pattern, counters2);
		  if ((currentPatternFirstEdge != null) && 
             (Math.abs(currentPatternLastEdge[0] - currentPatternFirstEdge[0]) < deltaX) &&
             (Math.abs(currentPatternLastEdge[1] - currentPatternFirstEdge[1]) < deltaX)) 
             {
	         	currentPatternLastEdge = currentPatternFirstEdge;
				misrunCounter = 0;
	         }
        else 
         {
			if (misrunCounter > 25) break;
			misrunCounter++;
         }
	 	endY++;
	  }
	  // This lands on the last accepted row: with a match at row 100 and misses at 101–126, the
	  // miss at 127 breaks with misrunCounter 26, and 127 − 27 = 100.
	  endY -= misrunCounter+1;
      result[2] = new ResultPoint(currentPatternLastEdge[0], endY);
      result[3] = new ResultPoint(currentPatternLastEdge[1], endY);
     }

    // Patterns under 10 rows tall are discarded.
    if(endY-y2 < 10) Arrays.fill(result, null);

    return result;
  }

  // Finds the corner points of the start pattern and then of the stop pattern.
  private static ResultPoint[] findCornerPoints(BitMatrix im,int startRow,int startColumn) {
  
  	int ybounds = im.getHeight();
    int xbounds = im.getWidth();
	ResultPoint[] resultAll = new ResultPoint[8];
    
	copyToResult(resultAll, scanPatternSide(im, ybounds, xbounds, startRow, startColumn, START_PATTERN), INDEXES_START_PATTERN);
	
	// Index 4 is the start's top end; the stop is then sought from there, on the start's top row.
	if (resultAll[INDEXES_START_PATTERN.length] != null){
       startColumn = (int) resultAll[4].getX();
       startRow = (int) resultAll[4].getY();
     }
	
	  copyToResult(resultAll, scanPatternSide(im, ybounds, xbounds, startRow, startColumn, STOP_PATTERN), INDEXES_STOP_PATTERN);
	  return resultAll;
  }

//Computes how far the observed run widths deviate from the expected pattern, relative to the total width
  private static float computeMismatch(int[] observedPattern, int[] expectedPattern, float maximumIndividualVariance) {
        
    int linePixelCounts = 0;
    int expectedPixels = 0;
    for (int i = 0; i < observedPattern.length; i++) {
      linePixelCounts += observedPattern[i];
      expectedPixels += expectedPattern[i];
    }
    // Fewer pixels than units means less than one pixel per unit.
    if (linePixelCounts < expectedPixels) return Float.POSITIVE_INFINITY;
    // Pixels per unit; any run off by more than 0.8 units fails outright. Example: the start
    // pattern seen as {17,2,2,2,2,2,2,5} (34 px) gives ratio 2 and deviations 1 and 1 within 1.6,
    // so the mismatch is 2/34 ≈ 0.06, under matchRun's 0.42.
    float pixelMatchRatio = linePixelCounts / (float) expectedPixels;
    float maximumIndividualVariance2 = maximumIndividualVariance * pixelMatchRatio;

    float mismatch = 0.0f;
	int i = 0;
	int val;
	float scaledVal, result;
	while(i < observedPattern.length)
	{
		val = observedPattern[i];
        scaledVal = expectedPattern[i] * pixelMatchRatio;
        result = val > scaledVal ? val - scaledVal : scaledVal - val;
        if (result > maximumIndividualVariance2) return Float.POSITIVE_INFINITY;
        mismatch += result;
		i++;
	}
	
      mismatch /= linePixelCounts;
	
    return mismatch;
  }

}
