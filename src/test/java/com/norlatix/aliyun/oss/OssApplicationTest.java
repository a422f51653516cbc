/*
 * Runs the application's main with standard output captured. It expects ten signed links to one
 * object, each expiring about a hundred minutes later, then a non-negative number on the last
 * line.
 */
package com.norlatix.aliyun.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class OssApplicationTest {

    @Test
    void mainPrintsTenSignedLinksThenElapsedMillis() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // This is in whole seconds, taken before main runs; each Expires must be within 5 of now
        // plus 6000.
        long now = System.currentTimeMillis() / 1000;
        try {
            OssApplication.main(new String[0]);
        } finally {
            // Restored in finally so a throwing main doesn't leave System.out pointed at the
            // buffer.
            System.setOut(out);
        }
        String[] lines = printed.toString().trim().split("\\R");
        assertEquals(11, lines.length);
        Pattern link = Pattern.compile("rn-cz-h5-resources[./](?:\\S+/)?e350c9b6-82cb-4030-a1fe-ba6520731298\\.jpg"
                + "\\?Expires=(\\d+)&OSSAccessKeyId=YOUR_ACCESS_KEY_ID&Signature=\\S+$");
        for (int i = 0; i < 10; i++) {
            Matcher m = link.matcher(lines[i]);
            assertTrue(m.find(), lines[i]);
            assertEquals(now + 100 * 60, Long.parseLong(m.group(1)), 5);
        }
        assertTrue(Long.parseLong(lines[10]) >= 0);
    }
}
