// Replacement for the app's backend: the captcha image of https://api.restaurant.example/validateCode,
// a PNG with its digits drawn as seven-segment shapes over noise (no fonts needed).
package com.brinotro.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Renders a captcha code as PNG bytes and keeps no state. It paints a light background, draws
 * twelve random noise lines, then draws each character of the code as filled bars picked by the
 * bits of its DIGITS entry.
 */
final class Captcha {
    // segments a..g of each digit, as bits 0..6
    private static final int[] DIGITS = { 0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f };

    private Captcha() {
    }

    /**
     * Every character of code must be '0'..'9', because it indexes DIGITS. The Random decides the
     * colours, the noise and the horizontal jitter, so a seeded Random gives the same image.
     */
    static byte[] png(String code, int width, int height, Random random) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(235, 240, 245));
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < 12; i++) {
            g.setColor(new Color(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        // Splitting the width into length+1 cells leaves room for margins. For example, width 180,
        // height 60 and four characters give cell 36, w 24, h 40 and t max(2, 24/6) = 4.
        int cell = width / (code.length() + 1);
        int w = cell * 2 / 3, h = height * 2 / 3, t = Math.max(2, Math.min(w, h) / 6);
        for (int i = 0; i < code.length(); i++) {
            // Math.max keeps the nextInt bound positive when cell - w is zero or less. With cell
            // 36 and w 24, the x jitter is 0..11.
            int x = cell / 2 + i * cell + random.nextInt(Math.max(1, cell - w)), y = (height - h) / 2;
            g.setColor(new Color(random.nextInt(120), random.nextInt(120), random.nextInt(120)));
            int bits = DIGITS[code.charAt(i) - '0'];
            // Bits 0 to 6 draw the top, upper right, lower right, bottom, lower left, upper left
            // and middle bars, each t thick.
            if ((bits & 1) != 0) g.fillRect(x, y, w, t);
            if ((bits & 2) != 0) g.fillRect(x + w - t, y, t, h / 2);
            if ((bits & 4) != 0) g.fillRect(x + w - t, y + h / 2, t, h / 2);
            if ((bits & 8) != 0) g.fillRect(x, y + h - t, w, t);
            if ((bits & 16) != 0) g.fillRect(x, y + h / 2, t, h / 2);
            if ((bits & 32) != 0) g.fillRect(x, y, t, h / 2);
            if ((bits & 64) != 0) g.fillRect(x, y + (h - t) / 2, w, t);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
