package barcode.encoding;

/**
 * Each character becomes exactly one value; values are written out in groups of three.
 */
final class X12Encoder extends C40Encoder {

  @Override
  public void encode(EncoderContext context) {
    StringBuilder buffer = new StringBuilder();
    while (context.hasMoreCharacters()) {
      char c = context.getCurrentChar();
      context.pos++;

      encodeChar(c, buffer);

      // every complete triplet is written out; stop when the look-ahead prefers another mode
      if (buffer.length() % 3 == 0) {
        writeNextTriplet(context, buffer);
        int newMode = HighLevelEncoder.lookAheadTest(context.getMessage(), context.pos, getEncodingMode());
        if (newMode != getEncodingMode()) {
          context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
          break;
        }
      }
    }

    handleEOD(context, buffer);
  }

  /**
   * Encode a single character
   * @param c The character to be encoded
   * @param buffer The buffer to write the character encoding to
   */
  @Override
  int encodeChar(char c, StringBuilder buffer) {
    switch (c) {
      case ' ':
        buffer.append((char) 3);
        return 1;
      case '\r': // Dec 13
        buffer.append((char) 0);
        return 1;
      case '*': // Dec 42
        buffer.append((char) 1);
        return 1;
      case '>': // Dec 62
        buffer.append((char) 2);
        return 1;
    }
    // Digits map from 4 and letters from 14, e.g. '7' to 11 and 'C' to 16.
    if (c >= '0' && c <= '9') {
      buffer.append((char) (c - 48 + 4));
    } else if (c >= 'A' && c <= 'Z') {
      buffer.append((char) (c - 65 + 14));
    } else {
      HighLevelEncoder.illegalCharacter(c);
    }
    return 1;
  }

  @Override
  public int getEncodingMode() {
    return HighLevelEncoder.X12_ENCODATION;
  }

  @Override
  void handleEOD(EncoderContext context, StringBuilder buffer) {
    context.updateSymbolInfo();
    int available = context.getSymbolInfo().getDataCapacity() - context.getCodewordCount();
    int count = buffer.length();
    // Moves the position back over the characters whose values are still buffered.
    context.pos -= count;
    // Unlatch is skipped only when the remaining characters equal available and both are at most 1.
    if (context.getRemainingCharacters() > 1 ||
        available > 1 ||
        context.getRemainingCharacters() != available) {
      context.writeCodeword('\u00fe'); // Unlatch
    }
    if (context.getNewEncoding() < 0) {
      context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
    }
  }
}
