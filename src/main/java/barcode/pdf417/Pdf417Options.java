/*
 * Mutable holder for PDF417 encoding settings (text, compact flag, codewords, column count); each
 * setter stores its argument as given.
 */
package barcode.pdf417;

public final class Pdf417Options {

	public void setText(String s) {
		this.text = s;
	}

	public void setCompact(boolean isCompact) {
		this.compact = isCompact;
	}

	public void setCodewords(int[] codewords) {
		this.codewords = codewords;
	}

	public void setColumns(int columns) {
		this.columns = columns;
	}
	
	private String text;
    private boolean compact;
    private int[] codewords;
    private int columns;	
	
  
}
