package barcode.encoding;

final class TextEncoder extends C40Encoder {

  @Override
  public int getEncodingMode() {
    return HighLevelEncoder.TEXT_ENCODATION;
  }

  @Override
  int encodeChar(char c, StringBuilder buffer) {
    if (c == ' ') {
      buffer.append((char) 3);
      return 1;
    }
    if (c >= '0' && c <= '9') {
      buffer.append((char) (c - 48 + 4));
      return 1;
    }
    if (c >= 'a' && c <= 'z') {
      buffer.append((char) (c - 97 + 14));
      return 1;
    }
    if (c >= 0 && c <= 31) {
      buffer.append('\u0000');
      buffer.append(c);
      return 2;
    }
    if (c >= 33 && c <= 47) {
      buffer.append('\u0001');
      buffer.append((char) (c - 33));
      return 2;
    }
    if (c >= 58 && c <= 64) {
      buffer.append('\u0001');
      buffer.append((char) (c - 58 + 15));
      return 2;
    }
    if (c >= 91 && c <= 95) {
      buffer.append('\u0001');
      buffer.append((char) (c - 91 + 22));
      return 2;
    }
    if (c == 96) {
      buffer.append('\u0002');
      buffer.append((char) (c - 96)); // '`' => '\u0000'
      return 2;
    }
    if (c >= 65 && c <= 90) {
      buffer.append('\u0002');
      buffer.append((char) (c - 65 + 1));
      return 2;
    }
    if (c >= 123 && c <= 127) {
      buffer.append('\u0002');
      buffer.append((char) (c - 123 + 27));
      return 2;
    }
    if (c >= 128) {
      buffer.append("\u0001\u001e"); // Shift 2, Upper Shift
      int len = 2;
      len += encodeChar((char) (c - 128), buffer);
      return len;
    }
    HighLevelEncoder.illegalCharacter(c);

    return -1;
  }
}
