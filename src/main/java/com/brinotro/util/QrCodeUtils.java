package com.brinotro.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * QR codes of the tables (zxing core).
 */
public final class QrCodeUtils {

    private static final int SIZE = 400;

    /**
     * The QR code of text as a black-on-white bitmap of SIZE x SIZE pixels.
     */
    public static Bitmap encodeQrCode(String text) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
        int width = matrix.getWidth(), height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A scanned text whose UTF-8 bytes were read as ISO-8859-1 is read again as UTF-8; other
     * text is returned as it is. Null for null.
     */
    public static String fixEncoding(String text) {
        if (text == null)
            return null;
        try {
            if (Charset.forName("ISO-8859-1").newEncoder().canEncode(text))
                return new String(text.getBytes("ISO-8859-1"), "UTF-8");
            return text;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }
}
