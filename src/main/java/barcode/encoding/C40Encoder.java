/*
 * Copyright 2006-2007 Jeremias Maerki.
 *
 * Licensed under the Apache License, Version 2.0 (the "License");
 * you may not use this file except in compliance with the License.
 * You may obtain a copy of the License at
 *
 *      http://www.apache.org/licenses/LICENSE-2.0
 *
 * Unless required by applicable law or agreed to in writing, software
 * distributed under the License is distributed on an "AS IS" BASIS,
 * WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied.
 * See the License for the specific language governing permissions and
 * limitations under the License.
 */

package barcode.encoding;

/**
 * ZXing's Data Matrix C40Encoder, which its package keeps to itself and the encoders of this
 * package extend.
 */
class C40Encoder {

  private static final char LATCH_TO_C40 = 230;
  /**
   * Codeword written after the last triplet to leave C40 and go back to ASCII.
   */
  private static final char C40_UNLATCH = 254;


  /**
   * lookAheadTest compares its answer with this value to decide whether to stay in C40.
   */
  public int getEncodingMode() {
    return HighLevelEncoder.C40_ENCODATION;
  }

  /**
   * Each character becomes one or more C40 values (0 to 39) in buffer; every three values later
   * pack into two codewords, so the buffer is only written out in handleEOD.
   */
  public void encode(EncoderContext context) {
    //step C
    StringBuilder buffer = new StringBuilder();
    while (context.hasMoreCharacters()) {
      char c = context.getCurrentChar();
      context.pos++;

      int lastCharSize = encodeChar(c, buffer);

      // Whole triplets in the buffer will cost two codewords each: 7 values make 2 triplets, so 4
      // codewords.
      int unwritten = (buffer.length() / 3) * 2;

      int curCodewordCount = context.getCodewordCount() + unwritten;
      context.updateSymbolInfo(curCodewordCount);
      // Codewords still free in the symbol once the pending triplets are written; updateSymbolInfo
      // may first move to a larger symbol.
      int available = context.getSymbolInfo().getDataCapacity() - curCodewordCount;

      if (!context.hasMoreCharacters()) {
        //Avoid having a single C40 value in the last triplet
        StringBuilder removed = new StringBuilder();
        // A last triplet of two values is padded in handleEOD; unless exactly two codewords
        // remain, the last character is pushed back so it is encoded in ASCII after the unlatch.
        if ((buffer.length() % 3) == 2 && available != 2) {
          lastCharSize = backtrackOneCharacter(context, buffer, removed, lastCharSize);
        }
        // A lone trailing value can only be left to ASCII when one codeword remains and that value
        // is a single-value character; otherwise characters are stepped back until the buffer no
        // longer ends on one value or that case holds.
        while ((buffer.length() % 3) == 1 && (lastCharSize > 3 || available != 1)) {
          lastCharSize = backtrackOneCharacter(context, buffer, removed, lastCharSize);
        }
        break;
      }

      int count = buffer.length();
      // The mode is only reconsidered when the buffer holds whole triplets, so switching leaves no
      // half-filled triplet behind.
      if ((count % 3) == 0) {
        int newMode = HighLevelEncoder.lookAheadTest(context.getMessage(), context.pos, getEncodingMode());
        if (newMode != getEncodingMode()) {
          // Return to ASCII encodation, which will actually handle latch to new mode
          context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
          break;
        }
      }
    }
    // Reached both at the end of the message and after a mode switch, so the pending triplets are
    // always flushed.
    handleEOD(context, buffer);
  }

  /**
   * Removes the last character's values, steps pos back onto the character before it and encodes
   * that one into removed only to learn its size, which is returned so the next call knows how
   * much to delete.
   */
  private int backtrackOneCharacter(EncoderContext context,
                                    StringBuilder buffer, StringBuilder removed, int lastCharSize) {
    int count = buffer.length();
    buffer.delete(count - lastCharSize, count);
    context.pos--;
    char c = context.getCurrentChar();
    lastCharSize = encodeChar(c, removed);
    // Fewer codewords may fit a smaller symbol, and updateSymbolInfo only grows, so the cached
    // symbol is dropped.
    context.resetSymbolInfo(); //Deal with possible reduction in symbol size
    return lastCharSize;
  }

  /**
   * Needs at least three values in the buffer; the first three become two codewords.
   */
  static void writeNextTriplet(EncoderContext context, StringBuilder buffer) {
    context.writeCodewords(encodeToCodewords(buffer));
    buffer.delete(0, 3);
  }

  /**
   * Handle "end of data" situations
   *
   * @param context the encoder context
   * @param buffer  the buffer with the remaining encoded characters
   */
  void handleEOD(EncoderContext context, StringBuilder buffer) {
    int unwritten = (buffer.length() / 3) * 2;
    int rest = buffer.length() % 3;

    int curCodewordCount = context.getCodewordCount() + unwritten;
    context.updateSymbolInfo(curCodewordCount);
    int available = context.getSymbolInfo().getDataCapacity() - curCodewordCount;

    // Two leftover values are padded with a Shift 1 value to make a full triplet; the unlatch is
    // written only if more characters follow.
    if (rest == 2) {
      buffer.append('\0'); //Shift 1
      while (buffer.length() >= 3) {
        writeNextTriplet(context, buffer);
      }
      if (context.hasMoreCharacters()) {
        context.writeCodeword(C40_UNLATCH);
      }
    } else if (available == 1 && rest == 1) {
      while (buffer.length() >= 3) {
        writeNextTriplet(context, buffer);
      }
      if (context.hasMoreCharacters()) {
        context.writeCodeword(C40_UNLATCH);
      }
      // else no unlatch
      context.pos--;
    } else if (rest == 0) {
      while (buffer.length() >= 3) {
        writeNextTriplet(context, buffer);
      }
      if (available > 0 || context.hasMoreCharacters()) {
        context.writeCodeword(C40_UNLATCH);
      }
    } else {
      throw new IllegalStateException("Unexpected case. Please report!");
    }
    // Every path through here hands control back to ASCII encodation.
    context.signalEncoderChange(HighLevelEncoder.ASCII_ENCODATION);
  }

  /**
   * Appends the C40 values for one character and returns how many it used: 'A' gives 14 and
   * returns 1, '.' gives Shift 2 then 13 and returns 2.
   */
  int encodeChar(char c, StringBuilder sb) {
    if (c == ' ') {
      sb.append('\3');
      return 1;
    }
    if (c >= '0' && c <= '9') {
      // Digits map to 4 to 13: '7' is 55 - 48 + 4 = 11.
      sb.append((char) (c - 48 + 4));
      return 1;
    }
    if (c >= 'A' && c <= 'Z') {
      sb.append((char) (c - 65 + 14));
      return 1;
    }
    if (c < ' ') {
      sb.append('\0'); //Shift 1 Set
      sb.append(c);
      return 2;
    }
    if (c <= '/') {
      sb.append('\1'); //Shift 2 Set
      sb.append((char) (c - 33));
      return 2;
    }
    if (c <= '@') {
      sb.append('\1'); //Shift 2 Set
      sb.append((char) (c - 58 + 15));
      return 2;
    }
    if (c <= '_') {
      sb.append('\1'); //Shift 2 Set
      sb.append((char) (c - 91 + 22));
      return 2;
    }
    if (c <= 127) {
      sb.append('\2'); //Shift 3 Set
      sb.append((char) (c - 96));
      return 2;
    }
    // Characters above 127 get Shift 2 and Upper Shift (30), then the values of c - 128, so 0xC1
    // becomes 1, 30, 14 and returns 3.
    sb.append("\1\u001e"); //Shift 2, Upper Shift
    int len = 2;
    len += encodeChar((char) (c - 128), sb);
    return len;
  }

  private static String encodeToCodewords(CharSequence sb) {
    // Three base-40 values plus one fit in 16 bits: 14, 15, 16 give 22400 + 600 + 16 + 1 = 23017,
    // split into 89 and 233; the largest, 39, 39, 39, gives 64000.
    int v = (1600 * sb.charAt(0)) + (40 * sb.charAt(1)) + sb.charAt(2) + 1;
    char cw1 = (char) (v / 256);
    char cw2 = (char) (v % 256);
    return new String(new char[] {cw1, cw2});
  }

}
