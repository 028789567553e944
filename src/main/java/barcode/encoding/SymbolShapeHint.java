/*
 * Shape choices for a symbol: none forced, square or rectangle.
 */
package barcode.encoding;

public enum SymbolShapeHint {
  FORCE_NONE,
  FORCE_SQUARE,
  FORCE_RECTANGLE
}
