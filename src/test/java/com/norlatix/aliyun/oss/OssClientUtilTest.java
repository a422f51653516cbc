/*
 * Exercises OssClientUtil end to end against a local in-memory OSS server started as a child
 * process on a free port. One shared utility and one shared bucket are built once in the BeforeAll
 * step, after oss.endpoint has pointed the client at that server. Tests therefore share server
 * state and use distinct keys and buckets. Results are checked by reading objects back over plain
 * HTTP rather than through the utility.
 */
package com.norlatix.aliyun.oss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CannedAccessControlList;
import com.aliyun.oss.model.DataRedundancyType;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.StorageClass;
import com.norlatix.aliyun.oss.cfg.EndpointType;
import com.norlatix.aliyun.oss.model.OssResultBean;
import com.norlatix.aliyun.oss.util.OssClientUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each OssClientUtil job against the stand-in server of stubs/, started here as a child process.
 */
class OssClientUtilTest {
    /**
     * The shared util is given this bucket, and it is created before any test; keys uploaded
     * without a bucket argument are read back from it.
     */
    private static final String BUCKET = "rn-cz-h5-resources";
    /**
     * This is the internal host of EndpointType.HANG_ZHOU. Returned links are expected to carry it
     * even when false is passed; only copyFile with false swaps in the endpoint.
     */
    private static final String INTERNAL = "oss-cn-hangzhou-internal.aliyuncs.com";
    private static Process standIn;
    private static String endpoint;
    private static OssClientUtil util;

    @BeforeAll
    static void startStandIn() throws IOException {
        int port;
        // Port 0 has the OS choose a free port; the socket closes at once so the child process can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Launches the server source file with the running JDK's own java launcher, merging error
        // output into what is read below.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/OssStandIn.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which comes after it starts listening, so
        // the bucket creation below finds it up.
        new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        endpoint = "localhost:" + port;
        // Set before the util is built, so client calls reach the local server; the uploads test
        // also expects this value as the bean's endpoint.
        System.setProperty("oss.endpoint", endpoint);
        util = new OssClientUtil(EndpointType.HANG_ZHOU, BUCKET, "YOUR_ACCESS_KEY_ID", "YOUR_ACCESS_KEY_SECRET");
        util.createBucket(BUCKET);
    }

    @AfterAll
    static void stopStandIn() {
        // Clearing it lets later code in the same JVM get the public host from getMsg again.
        System.clearProperty("oss.endpoint");
        standIn.destroy();
    }

    private static InputStream text(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A 404 from the server surfaces here as FileNotFoundException, which the delete test relies
     * on.
     */
    private static String fetch(String link) throws IOException {
        try (InputStream in = new URL(link).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * This is a path-style, unsigned read straight from the server, so asserts see the stored
     * bytes independently of the utility's download code.
     */
    private static String stored(String bucket, String key) throws IOException {
        return fetch("http://" + endpoint + "/" + bucket + "/" + key);
    }

    /**
     * Returns the seconds left until Expires; a link with Expires at now plus 600 yields about
     * 600.
     */
    private static long expiresIn(String link) {
        Matcher m = Pattern.compile("[?&]Expires=(\\d+)").matcher(link);
        assertTrue(m.find(), link);
        return Long.parseLong(m.group(1)) - System.currentTimeMillis() / 1000;
    }

    @Test
    void uploadsStoreTheBytesAndReturnTheirLinks() throws IOException {
        OssResultBean bean = util.upLoadFile("a.txt", BUCKET, text("one"), CannedAccessControlList.Private, false);
        assertEquals("a.txt", bean.getObjectName());
        assertEquals(BUCKET, bean.getBucketName());
        assertEquals(endpoint, bean.getEndpointType());
        assertEquals("https://" + BUCKET + "." + INTERNAL + "/a.txt", bean.getUrl());
        assertEquals("https://" + BUCKET + "." + INTERNAL + "/b.txt", util.upLoadFile("b.txt", text("two"), false));
        assertEquals("c.txt", util.upLoadObject("c.txt", text("three")).getObjectName());
        assertEquals("one", stored(BUCKET, "a.txt"));
        assertEquals("two", stored(BUCKET, "b.txt"));
        assertEquals("three", stored(BUCKET, "c.txt"));
    }

    @Test
    void downloadWritesTheBytesOrReturnsFalse(@TempDir Path dir) throws IOException {
        util.upLoadObject("d1.txt", text("first"));
        util.upLoadObject("d2.txt", text("second"));
        assertTrue(util.downloadFile("d1.txt", dir.resolve("d1").toString()));
        assertTrue(util.downloadFile("d2.txt", dir.resolve("d2").toString()));
        assertEquals("first", Files.readString(dir.resolve("d1")));
        assertEquals("second", Files.readString(dir.resolve("d2")));
        // A missing key is reported as false rather than thrown.
        assertFalse(util.downloadFile("missing.txt", dir.resolve("missing").toString()));
    }

    @Test
    void containBucketTellsCreatedFromNeverCreated() {
        assertTrue(util.containBucket(BUCKET));
        assertFalse(util.containBucket("never-created"));
    }

    @Test
    void createBucketInBothForms() {
        util.createBucket("plain-bucket");
        util.createBucket("zone-bucket", StorageClass.IA, DataRedundancyType.ZRS);
        assertTrue(util.containBucket("plain-bucket"));
        assertTrue(util.containBucket("zone-bucket"));
    }

    @Test
    void copyFileCopiesTheBytesAndItsLinkFollowsIsLocal() throws IOException {
        util.createBucket("copy-bucket");
        util.upLoadObject("source.txt", text("copied"));
        // With isLocal true the link uses the internal host; with false, on the next call, it uses
        // the overridden endpoint.
        assertEquals("https://copy-bucket." + INTERNAL + "/local.txt",
                util.copyFile(BUCKET, "source.txt", "copy-bucket", "local.txt", true));
        assertEquals("https://copy-bucket." + endpoint + "/outer.txt",
                util.copyFile(BUCKET, "source.txt", "copy-bucket", "outer.txt", new ObjectMetadata(), false));
        assertEquals("copied", stored("copy-bucket", "local.txt"));
        assertEquals("copied", stored("copy-bucket", "outer.txt"));
    }

    @Test
    void deleteRemovesAndOnAMissingBucketThrowsWhileRmFileReturnsFalse() throws IOException {
        util.upLoadObject("gone1.txt", text("x"));
        util.upLoadObject("gone2.txt", text("y"));
        util.deleteFile("gone1.txt");
        assertTrue(util.rmFile("gone2.txt"));
        assertThrows(FileNotFoundException.class, () -> stored(BUCKET, "gone1.txt"));
        assertThrows(FileNotFoundException.class, () -> stored(BUCKET, "gone2.txt"));
        // On a bucket never created, deleteFile lets the server's NoSuchBucket error escape, while
        // rmFile swallows it and returns false.
        OssClientUtil missing = new OssClientUtil(EndpointType.HANG_ZHOU, "missing-bucket", "id", "secret");
        assertEquals("NoSuchBucket", assertThrows(OSSException.class, () -> missing.deleteFile("a.txt")).getErrorCode());
        assertFalse(missing.rmFile("a.txt"));
    }

    @Test
    void linksArePublicOrSignedWithExpiresMinutesAhead() throws IOException {
        util.upLoadObject("linked.txt", text("signed bytes"));
        assertEquals("https://" + BUCKET + "." + INTERNAL + "/linked.txt", util.getObject("linked.txt"));
        String signed = util.getObject("linked.txt", 10);
        // Ten minutes should put Expires 600 seconds ahead, allowing 5 seconds of drift.
        assertEquals(600, expiresIn(signed), 5);
        assertEquals("signed bytes", fetch(signed));
        String styled = util.getObject("linked.txt", "image/resize,w_100", 40000);
        assertTrue(styled.contains("x-oss-process=" + URLEncoder.encode("image/resize,w_100", StandardCharsets.UTF_8)), styled);
        // 40000 minutes is 2,400,000 seconds, and that whole span must reach Expires.
        assertEquals(40000L * 60, expiresIn(styled), 5);
    }
}
