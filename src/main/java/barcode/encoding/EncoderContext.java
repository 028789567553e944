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

import com.google.zxing.datamatrix.encoder.SymbolInfo;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

import java.nio.charset.StandardCharsets;

/**
 * ZXing's Data Matrix EncoderContext, which its package keeps to itself: the message, the
 * position in it, the codewords written, the encodation the next characters want and the symbol
 * that holds them.
 */
final class EncoderContext {

  private final String msg;
  private final StringBuilder codewords;
  /**
   * Encoders move pos directly, forward as they consume characters and backward when they give
   * characters back.
   */
  int pos;
  /**
   * -1 means no change signalled; encoders set it with signalEncoderChange and it is read through
   * getNewEncoding.
   */
  private int newEncoding = -1;
  private SymbolInfo symbolInfo;

  /**
   * Characters ISO-8859-1 cannot map are replaced by that charset's replacement byte, so every
   * character of msg is in 0 to 255.
   */
  EncoderContext(String msg) {
    // From here on the message is ISO-8859-1 bytes as chars.
    byte[] msgBinary = msg.getBytes(StandardCharsets.ISO_8859_1);
    StringBuilder sb = new StringBuilder(msgBinary.length);
    for (byte b : msgBinary)
      sb.append((char) (b & 0xff));
    this.msg = sb.toString();
    this.codewords = new StringBuilder(msg.length());
  }

  String getMessage() {
    return msg;
  }

  /**
   * pos must be below the message length, or charAt throws.
   */
  char getCurrentChar() {
    return msg.charAt(pos);
  }

  void writeCodewords(String codewords) {
    this.codewords.append(codewords);
  }

  void writeCodeword(char codeword) {
    codewords.append(codeword);
  }

  int getCodewordCount() {
    return codewords.length();
  }

  int getNewEncoding() {
    return newEncoding;
  }

  void signalEncoderChange(int encoding) {
    newEncoding = encoding;
  }

  boolean hasMoreCharacters() {
    return pos < msg.length();
  }

  int getRemainingCharacters() {
    return msg.length() - pos;
  }

  SymbolInfo getSymbolInfo() {
    return symbolInfo;
  }

  void updateSymbolInfo() {
    updateSymbolInfo(getCodewordCount());
  }

  /**
   * The cached symbol only grows: a lookup, with no shape preference, happens only when there is
   * none yet or len exceeds its data capacity.
   */
  void updateSymbolInfo(int len) {
    if (symbolInfo == null || len > symbolInfo.getDataCapacity())
      symbolInfo = SymbolInfo.lookup(len, SymbolShapeHint.FORCE_NONE, null, null, true);
  }

  /**
   * Lets the next update choose a smaller symbol after characters were given back.
   */
  void resetSymbolInfo() {
    symbolInfo = null;
  }
}
