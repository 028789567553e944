package app.h264;

import android.util.Base64;

import app.common.AppLogger;

/**
 * SPS/PPS encoding, decoding in comma-separated Base64 encoded string
 */
public class H264ParamCodec
{
    // raw avc codec params preference key tools (Base64)

    public static String encodeParams(byte[][] params) {
        // Joins params[1] and params[0], in that order, as Base64 without line breaks separated by
        // a comma. Returns null unless params is a pair of non-empty arrays.
        String result = null;
        try {
            if (params != null && params.length == 2) {
                byte[] pps = params[0];
                byte[] sps = params[1];
                if (pps != null && pps.length > 0 && sps != null && sps.length > 0) {
                    String b64Pps = Base64.encodeToString(pps, 0, pps.length, Base64.NO_WRAP);
                    String b64Sps = Base64.encodeToString(sps, 0, sps.length, Base64.NO_WRAP);
                    result = b64Sps + "," + b64Pps;
                }
            }
        } catch (Exception e) {
            AppLogger.error("H264SaveParams", "getBase64PPSandSPS", e);
        }
        return result;
    }

    /**
     * Returns {pps, sps}, the order encodeParams takes, from the "sps,pps" it writes. Returns null
     * if the string isn't exactly two comma-separated parts, or if Base64 decoding throws (the
     * error is logged).
     */
    public static byte[][] decodeParams(String base64PPSandSPS) {
        byte[][] result = null;
        try {
            if (base64PPSandSPS != null) {
                String[] parts = base64PPSandSPS.split(",");
                if (parts.length == 2) {
                    byte[][] params = new byte[2][];
                    params[0] = Base64.decode(parts[1], Base64.NO_WRAP);
                    params[1] = Base64.decode(parts[0], Base64.NO_WRAP);
                    result = params;
                }
            }
        } catch (Exception e) {
            AppLogger.error("H264SaveParams", "parseBase64PPSandSPS", e);
        }
        return result;
    }

}
