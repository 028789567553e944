/*
 * Decodes text from a bit stream that switches among three encodings: numeric digit pairs in 7
 * bits, alphanumeric symbols in 5 or 6 bits, and an ISO/IEC 646 set in 5, 7 or 8 bits. The mode
 * and read position live in the shared state object, and decoded characters accumulate in buffer.
 * Each segment decoder reads symbols while its start test passes, then checks for a latch pattern
 * that moves to another mode. decode() keeps calling decodeSegment(), passes each segment's text
 * through TextDecoder.parseFields, and carries a leftover digit forward until the position stops
 * moving.
 */
package app.qrcode;

import com.google.zxing.common.BitArray;
import com.google.zxing.FormatException;

final class QrBitStreamDecoder
{
    private final BitArray bits;
    /**
     * Shared by every segment decoder; it holds the bit position and current mode, and the mode
     * survives between decodeSegment calls.
     */
    private final QrDecodeState state = new QrDecodeState();
    /**
     * Collects characters for the segment being decoded and is cleared at the start of each
     * decodeSegment.
     */
    private final StringBuilder buffer = new StringBuilder();
    QrBitStreamDecoder(BitArray bitSource)
    {
        bits = bitSource;
    }

    static int readBits(BitArray bits, int start, int numBits) {
        // Bits are read most significant first: bits 1,0,1 from start with numBits 3 give 0b101 =
        // 5.
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            if (bits.get(start + i)) {
                result |= 1 << (numBits - i - 1);
            }
        }
        return result;
    }

    // returns output data and new position
    private AlphanumericChar decodeAlphanumeric(int pos) {
        // A 5-bit value of 5..14 maps to '0'..'9' (7 gives '2') and 15 maps to char 36. Anything
        // else is reread as 6 bits, where 32..57 map to 'A'..'Z' (32+33 = 65) and 58..62 map to
        // punctuation.
        int bitsLen = 5;
        int five = readBits(pos, bitsLen);
        if (five == 0x0F) {
            return new AlphanumericChar(pos + bitsLen,(char) 36);
        } else if (five >= 5 && five < 15) {
            return new AlphanumericChar(pos + bitsLen,(char) (48 + five - 5));
        }
        int six = readBits(pos, bitsLen + 1);
        if (six >= 32 && six < 58) {
            return new AlphanumericChar(pos + bitsLen + 1, (char) (six + 33));
        }
        // Decode remaining symbols in 6 bits
        switch (six) {
            case 58:
                six = '*';
                break;
            case 59:
                six = ',';
                break;
            case 60:
                six = '-';
                break;
            case 61:
                six = '.';
                break;
            case 62:
                six = '/';
                break;
            default:
                throw new IllegalStateException("Decoding invalid alphanumeric value: " + six);
        }
        return new AlphanumericChar(pos + bitsLen + 1, (char) six);
    }

    // returns output data and new position
    private AlphanumericChar decodeByteSymbol(int pos) {
        // After the same 5-bit digits, 7-bit values 64..89 become 'A'..'Z' (+1) and 90..115 become
        // 'a'..'z' (+7, so 90 gives 97). 8-bit values 232..252 map to punctuation and space.
        int bitsLen = 5;
        int five = readBits(pos, bitsLen);
        if (five == 0x0F) {
            return new AlphanumericChar(pos + bitsLen, (char) 36);
        } else if (five >= 5 && five < 15) {
            return new AlphanumericChar(pos + bitsLen, (char) (48 + five - 5));
        }
        bitsLen = 7;
        int seven = readBits(pos, bitsLen);
        if (seven >= 64 && seven < 90) {
            return new AlphanumericChar(pos + bitsLen, (char) (seven + 1));
        } else if (seven >= 90 && seven < 116) {
            return new AlphanumericChar(pos + bitsLen, (char) (seven + 7));
        }
        bitsLen = 8;
        int eight = readBits(pos, bitsLen);
        // Decode remaining symbols in 8 bits
        switch (eight) {
            case 232:
                eight = (int)'!';
                break;
            case 233:
                eight = (int)'\"';
                break;
            case 234:
                eight = (int)'%';
                break;
            case 235:
                eight = (int)'&';
                break;
            case 236:
                eight = (int)'\'';
                break;
            case 237:
                eight = (int)'(';
                break;
            case 238:
                eight = (int)')';
                break;
            case 239:
                eight = (int)'*';
                break;
            case 240:
                eight = (int)'+';
                break;
            case 241:
                eight = (int)',';
                break;
            case 242:
                eight = (int)'-';
                break;
            case 243:
                eight = (int)'.';
                break;
            case 244:
                eight = (int)'/';
                break;
            case 245:
                eight = (int)':';
                break;
            case 246:
                eight = (int)';';
                break;
            case 247:
                eight = (int)'<';
                break;
            case 248:
                eight = (int)'=';
                break;
            case 249:
                eight = (int)'>';
                break;
            case 250:
                eight = (int)'?';
                break;
            case 251:
                    eight = (int)'_';
                break;
            case 252:
                    eight = (int)' ';
                break;
            default:
                    // Values outside the table raise ZXing's checked FormatException, passed out
                    // through sneakyThrow because this method declares no checked exceptions.
                    throw sneakyThrow(FormatException.getFormatInstance());
        }
        return new AlphanumericChar(pos + bitsLen,(char) eight);
    }

    private NumericDecodeResult decodeNumericPair(int pos) {
        // With 7 bits available, the value minus 8 splits into two base-11 digits: 30 - 8 = 22
        // gives 2 and 0. With fewer bits, a 4-bit value is used instead: 0 yields (10, 10), 5
        // yields (4, 10), and the position jumps to the end.
        int bitsLen = 7;
        int end = pos + bitsLen;
        if (end > bits.getSize()) {
            int four = readBits(pos, bitsLen - 3);
            if (four == 0) {
                return new NumericDecodeResult(bits.getSize(),10, 10);

            } else {
                return new NumericDecodeResult(bits.getSize(),four - 1, 10);
            }
        }

        int sum = readBits(pos, bitsLen) - 8;
        int high = sum / 11;
        int low = sum % 11;
        return new NumericDecodeResult(end, high, low);
    }

    // Returns true if the next 3 bits are all 0
    private boolean isNumericEnd (int pos) {
        int endLen = 3;
        int end = pos + endLen;
        if (end > bits.getSize()) {
            return false;
        }
        for (int i = pos; i < end; i++) {
            if (bits.get(i)) {
                return false;
            }
        }
        return true;
    }

    // Returns true if the next (up to) 5 bits read 00100
    private boolean isAlphanumericEnd (int pos) {
        int endLen = 5;
        // The pattern 00100 is matched only against the bits that remain, so a tail of 0,0 already
        // counts as a match; at least one bit must remain.
        if (pos + 1 > bits.getSize()) {
            return false;
        }
        for (int i = 0; i < endLen; i++) {
            if (i + pos >= bits.getSize()) {
                break;
            }
            if (i == 2) {
                if (!bits.get(pos + 2)) {
                    return false;
                }
                continue;
            }
            if (bits.get(i + pos)) {
                return false;
            }
        }
        return true;
    }

    // Returns true if the next (up to) 4 bits are all 0
    private boolean isByteEnd (int pos) {
        int endLen = 4;
        // Likewise up to four zero bits match, so a short tail of zeros counts.
        if (pos + 1 > bits.getSize()) {
            return false;
        }
        for (int i = 0; i < endLen; i++) {
            if (i + pos >= bits.getSize()) {
                break;
            }
            if (bits.get(i + pos)) {
                return false;
            }
        }
        return true;
    }

    private boolean isAlphanumericStart(int pos) {
        int alphaLen = 5;
        // Accepts a 5-bit value 5..15 or a 6-bit value 16..62, which are the inputs
        // decodeAlphanumeric turns into a symbol.
        if (pos + alphaLen > bits.getSize()) {
            return false;
        }
        int alpha = readBits(pos, alphaLen);
        if (alpha >= 5 && alpha < 16) {
            return true;
        }
        alphaLen = 6;
        if (pos + alphaLen > bits.getSize()) {
            return false;
        }
        alpha = readBits(pos, alphaLen);
        return alpha >= 16 && alpha < 63;
    }

    private boolean isByteStart(int pos) {
        int alphaLen = 5;
        // Accepts the same inputs decodeByteSymbol decodes: 5-bit 5..15, 7-bit 64..115 or 8-bit
        // 232..252.
        if (pos + alphaLen > bits.getSize()) {
            return false;
        }
        int alpha = readBits(pos, alphaLen);
        if (alpha >= 5 && alpha < 16) {
            return true;
        }
        alphaLen = 7;
        if (pos + alphaLen > bits.getSize()) {
            return false;
        }
        alpha = readBits(pos, alphaLen);
        if (alpha >= 64 && alpha < 116) {
            return true;
        }
        alphaLen = 8;
        if (pos + alphaLen > bits.getSize()) {
            return false;
        }
        alpha = readBits(pos, alphaLen);
        return alpha >= 232 && alpha < 253;
    }

    // numeric if any of the first four bits is set
    private boolean isNumericStart(int pos) {
        int numLen = 7;
        if (pos + numLen > bits.getSize()) {
            // Near the end, a shorter pair is allowed when at least 4 bits remain, matching the
            // 4-bit read in decodeNumericPair.
            return pos + 4 <= bits.getSize();
        }
        // A set bit among the first four means the 7-bit value is at least 8, so the pair value
        // after subtracting 8 is not negative.
        for (int i = pos; i < pos + 3; i++) {
            if (bits.get(i)) {
                return true;
            }
        }
        return bits.get(pos + 3);
    }

    private SegmentParseResult decodeAlphanumericSegment() {
        while (isAlphanumericStart(state.getPosition())) {
            AlphanumericChar charResult = decodeAlphanumeric(state.getPosition());
            state.setPosition(charResult.getNewPosition());
            // A symbol for which isFNC1 holds ends the segment with the text so far and is not
            // itself appended.
            if (charResult.isFNC1()) {
                DecodedSegment segment = new DecodedSegment(
                        state.getPosition(),
                        buffer.toString());
                return new SegmentParseResult(segment, true);
            }
            buffer.append(charResult.getValue());
        }
        // With no more symbols, 000 latches to numeric and 00100 latches to ISO/IEC 646, skipping
        // 5 bits or clamping to the end. Without either pattern the mode stays, and the caller
        // sees no progress.
        if (isNumericEnd(state.getPosition())) {
            state.incrementPosition(3);
            state.setNumeric();
        } else if (isAlphanumericEnd(state.getPosition())) {
            if (state.getPosition() + 5 < bits.getSize()) {
                state.incrementPosition(5);
            } else {
                state.setPosition(bits.getSize());
            }
            state.setIsoIec646();
        }
        return new SegmentParseResult(false);
    }

    private DecodedSegment decodeSegments() {
        int prevIndex;
        SegmentParseResult segments;
        do {
            prevIndex = state.getPosition();
            if (state.isAlpha()) {
                segments = decodeAlphanumericSegment();
            } else if (state.isIsoIec646()) {
                segments = decodeByteSegment();
            } else {
                segments = decodeNumericSegment();
            }
            boolean parsedFully = segments.isFinished();
            final boolean positionChanged = prevIndex != state.getPosition();
            // A pass that neither advanced nor finished would repeat forever, so the loop stops
            // and returns whatever the unfinished result holds; decodeSegment allows for that
            // being null.
            if (!positionChanged && !parsedFully) {
                break;
            }
        }
        while (!segments.isFinished());
        return segments.getDecodedInformation();
    }

    private SegmentParseResult decodeByteSegment() {
        while (isByteStart(state.getPosition())) {
            AlphanumericChar charResult = decodeByteSymbol(state.getPosition());
            state.setPosition(charResult.getNewPosition());
            if (charResult.isFNC1()) {
                DecodedSegment segment = new DecodedSegment(
                        state.getPosition(),
                        buffer.toString());
                return new SegmentParseResult(segment, true);
            }
            buffer.append(charResult.getValue());
        }
        // Mirrors the alphanumeric segment, except that 00100 latches back to alphanumeric.
        if (isNumericEnd(state.getPosition())) {
            state.incrementPosition(3);
            state.setNumeric();
        } else if (isAlphanumericEnd(state.getPosition())) {
            if (state.getPosition() + 5 < bits.getSize()) {
                state.incrementPosition(5);
            } else {
                state.setPosition(bits.getSize());
            }
            state.setAlpha();
        }
        return new SegmentParseResult(false);
    }

    private SegmentParseResult decodeNumericSegment() {
        // Read two digits at a time
        while (isNumericStart(state.getPosition())) {
            NumericDecodeResult result = decodeNumericPair(state.getPosition());
            state.setPosition(result.getNewPosition());
            // If only the first digit reports FNC1, the segment ends and the second digit travels
            // as the remaining value for the next segment.
            if (result.isFirstDigitFNC1()) {
                DecodedSegment segment = result.isSecondDigitFNC1() ?
                        new DecodedSegment(state.getPosition(), buffer.toString()) :
                        new DecodedSegment(state.getPosition(), buffer.toString(), result.getSecondDigit());
                return new SegmentParseResult(segment, true);
            }
            buffer.append(result.getFirstDigit());
            // If only the second digit reports FNC1, the first has already been appended before
            // the segment ends.
            if (result.isSecondDigitFNC1()) {
                return new SegmentParseResult(new DecodedSegment(state.getPosition(), buffer.toString()), true);
            }
            buffer.append(result.getSecondDigit());
        }
        // Four zero bits latch from numeric to alphanumeric; numeric has no direct latch to
        // ISO/IEC 646.
        if (isByteEnd(state.getPosition())) {
            state.setAlpha();
            state.incrementPosition(4);
        }
        return new SegmentParseResult(false);
    }

    String decode(StringBuilder result, int initialPos) {
        String lastFix = null;

        int pos = initialPos;
        while (true) {
            DecodedSegment segment = decodeSegment(pos, lastFix);

            // parseFields may return null, and then nothing is appended for this segment.
            String segmentString = TextDecoder.parseFields(segment.getNewString());
            if (segmentString != null) {
                result.append(segmentString);
            }
            // A digit left over from a pair split by FNC1 becomes the prefix of the next segment's
            // buffer.
            lastFix = segment.isRemaining() ? String.valueOf(segment.getRemainingValue()) : null;
            // The loop ends once a segment leaves the position where it began.
            if (pos == segment.getNewPosition()) {
                break;
            }
            pos = segment.getNewPosition();
        }
        return result.toString();
    }

    DecodedSegment decodeSegment(int pos, String extraIndex) {
        // Each segment starts with an empty buffer plus any carried digit. Only the position is
        // reset, so the mode from the previous segment continues.
        buffer.setLength(0);
        if (extraIndex != null) {
            buffer.append(extraIndex);
        }
        state.setPosition(pos);

        DecodedSegment segment = decodeSegments();
        // When decoding stopped without a finished segment, the buffer collected so far is still
        // returned with the current position.
        if (segment == null) {
            return new DecodedSegment(state.getPosition(), buffer.toString());
        }
        if (segment.isRemaining()) {
            return new DecodedSegment(state.getPosition(), buffer.toString(), segment.getRemainingValue());
        } else {
            return new DecodedSegment(state.getPosition(), buffer.toString());
        }
    }

    int readBits(int start, int numBits) {
        return readBits(bits, start, numBits);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T a no-op, so the checked throwable propagates unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to satisfy flow
        // analysis.
        throw (T) thrown;
    }
}
