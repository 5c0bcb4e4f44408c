/*
 * Tests uploads and downloads through BaseApi.uploadFile and downloadFile. FileAnswer records the
 * final outcome and every progress report as a (now, total) pair. Most tests run against the
 * server ServerTestBase starts; the last one puts a local HttpServer in its place, which answers
 * every POST with a chosen status, to count how often a video upload is tried. Callbacks arrive
 * through the main looper, so each result is read through await.
 */
package com.gardavik.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class FileTest extends ServerTestBase {

    /**
     * result ends up as a map on success, "OK" for a success without details, or "failed " plus
     * the error. progress stays flat, alternating now and total.
     */
    static class FileAnswer implements BaseApi.OperateFileCallback {
        final AtomicReference<Object> result = new AtomicReference<>();
        final List<Integer> progress = new ArrayList<>();

        /**
         * Synchronized so the two values of a pair are added together, even if reports come from
         * more than one thread.
         */
        public synchronized void onProgress(int now, int total) {
            progress.add(now);
            progress.add(total);
        }

        public void onSuccess(Map<String, String> info) {
            // Downloads succeed with null info, which is why the download test expects "OK".
            result.set(info == null ? "OK" : info);
        }

        public void onFailure(String error) {
            result.set("failed " + error);
        }

        Object get() {
            return await(result);
        }
    }

    static File file(String suffix, int size) throws Exception {
        File file = File.createTempFile("upload", suffix);
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Byte i holds i * 7 cut to 8 bits; for example byte 40 holds 280 - 256 = 24. A
            // shifted or dropped byte therefore shows up when files are compared.
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);
        return file;
    }

    @SuppressWarnings("unchecked")
    Map<String, String> upload(int type, File file, FileAnswer answer) {
        api.uploadFile(type, file.getPath(), answer);
        return (Map<String, String>) answer.get();
    }

    @Test
    public void uploadsImagesVoiceAndVideo() throws Exception {
        newUser();
        FileAnswer image = new FileAnswer();
        Map<String, String> picture = upload(BaseApi.UPLOAD_IMAGE, file(".jpg", 3000), image);
        assertTrue(picture.get("url").endsWith(".jpg"));
        assertTrue(picture.get("preview").contains("prev_"));
        // An image upload is expected to report progress exactly once, as 99 of 100.
        assertEquals(List.of(99, 100), image.progress);

        assertTrue(upload(BaseApi.UPLOAD_VOICE, file(".amr", 500), new FileAnswer()).get("url").endsWith(".amr"));

        // Both sizes must end with a (size, size) progress pair, so the last report always covers
        // the whole file.
        for (int size : new int[] {5000, 2500}) {
            FileAnswer answer = new FileAnswer();
            Map<String, String> video = upload(BaseApi.UPLOAD_VIDEO, file(".mp4", size), answer);
            assertTrue(Integer.parseInt(video.get("vid")) > 0);
            assertTrue(video.get("url").endsWith(".mp4"));
            assertTrue(video.get("preview").startsWith("/video/"));
            assertEquals(List.of(size, size), answer.progress.subList(answer.progress.size() - 2, answer.progress.size()));
        }
    }

    @Test
    public void uploadFailsForAnUnknownTypeOrAMissingFile() throws Exception {
        newUser();
        FileAnswer unknown = new FileAnswer();
        // 7 is expected to match none of the upload types, so the call fails with "Invalid Type".
        api.uploadFile(7, file(".jpg", 10).getPath(), unknown);
        assertEquals("failed Invalid Type", unknown.get());

        FileAnswer video = new FileAnswer();
        // A missing video file fails before any request is sent. A missing image file is only
        // reported as a server failure.
        api.uploadFile(BaseApi.UPLOAD_VIDEO, "/no/such/file.mp4", video);
        assertEquals("failed file not exist", video.get());

        FileAnswer image = new FileAnswer();
        api.uploadFile(BaseApi.UPLOAD_IMAGE, "/no/such/file.jpg", image);
        assertEquals("failed server", image.get());

        // Without a session, and with re-login bound to fail, the video upload must end in "upload
        // failed".
        loseTheSessionForGood();
        FileAnswer loggedOut = new FileAnswer();
        api.uploadFile(BaseApi.UPLOAD_VIDEO, file(".mp4", 100).getPath(), loggedOut);
        assertEquals("failed upload failed", loggedOut.get());
    }

    @Test
    public void downloadsUploadedFilesWithProgress() throws Exception {
        newUser();
        File dir = Files.createTempDirectory("downloads").toFile();
        for (File original : new File[] {file(".jpg", 4000), file(".amr", 700)}) {
            int type = original.getName().endsWith(".jpg") ? BaseApi.UPLOAD_IMAGE : BaseApi.UPLOAD_VOICE;
            String url = upload(type, original, new FileAnswer()).get("url");

            FileAnswer download = new FileAnswer();
            api.downloadFile(url, true, dir.getPath(), download);
            assertEquals("OK", download.get());
            // The download is expected to be saved under the last path segment of the URL, inside
            // the given directory.
            File saved = new File(dir, url.substring(url.lastIndexOf('/') + 1));
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(saved.toPath()));
            int n = download.progress.size();
            // The first progress pair is (0, length) and the last is (length, length).
            assertEquals(List.of(0, (int) original.length()), download.progress.subList(0, 2));
            assertEquals(List.of((int) original.length(), (int) original.length()), download.progress.subList(n - 2, n));
        }

        FileAnswer missing = new FileAnswer();
        // The server answers 404 for a path it never stored.
        api.downloadFile("upload/missing.jpg", true, dir.getPath(), missing);
        assertTrue(missing.get().toString().startsWith("failed"));
    }

    @Test
    public void videoUploadIsTriedFiveTimesWhileTheServerFailsAndFailsOnABrokenAnswer() throws Exception {
        AtomicInteger posts = new AtomicInteger(), postStatus = new AtomicInteger(503);
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // GETs are always answered 200, so only POSTs, the upload attempts, are counted and
            // given the chosen status.
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) {
                posts.incrementAndGet();
            }
            // Drains the request body before answering, so the client can finish sending the
            // upload.
            exchange.getRequestBody().readAllBytes();
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(post ? postStatus.get() : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            // Only the port changes. The host stays localhost, and this server is bound to the
            // loopback address.
            api.setServerPort(String.valueOf(failing.getAddress().getPort()));
            FileAnswer answer = new FileAnswer();
            api.uploadFile(BaseApi.UPLOAD_VIDEO, file(".mp4", 100).getPath(), answer);
            assertEquals("failed upload failed", answer.get());
            // Five POSTs are expected while every one is answered 503.
            assertEquals(5, posts.get());

            // a 200 answer without the video's fields
            postStatus.set(200);
            FileAnswer broken = new FileAnswer();
            api.uploadFile(BaseApi.UPLOAD_VIDEO, file(".mp4", 100).getPath(), broken);
            assertEquals("failed upload failed", broken.get());
            assertEquals(6, posts.get());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            failing.stop(0);
        }
    }
}
