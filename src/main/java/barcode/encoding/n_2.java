package barcode.encoding;

/**
 * Each character becomes exactly one value; values are written out in groups of three.
 */
final class n_2 extends c_2 {

  @Override
  public void a(h_2 context) {
    StringBuilder buffer = new StringBuilder();
    while (context.i()) {
      char c = context.c();
      context.f++;

      c(c, buffer);

      // every complete triplet is written out; stop when the look-ahead prefers another mode
      if (buffer.length() % 3 == 0) {
        g(context, buffer);
        int newMode = j_2.n(context.d(), context.f, e());
        if (newMode != e()) {
          context.o(0);
          break;
        }
      }
    }

    f(context, buffer);
  }

  /**
   * Encode a single character
   * @param c The character to be encoded
   * @param buffer The buffer to write the character encoding to
   */
  @Override
  int c(char c, StringBuilder buffer) {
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
      j_2.e(c);
    }
    return 1;
  }

  @Override
  public int e() {
    return 3;
  }

  @Override
  void f(h_2 context, StringBuilder buffer) {
    context.p();
    int available = context.g().a() - context.a();
    int count = buffer.length();
    // Moves the position back over the characters whose values are still buffered.
    context.f -= count;
    // Unlatch is skipped only when f() equals available and both are at most 1.
    if (context.f() > 1 ||
        available > 1 ||
        context.f() != available) {
      context.r('\u00fe'); // Unlatch
    }
    if (context.e() < 0) {
      context.o(0);
    }
  }
}
