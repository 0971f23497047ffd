/*
 * Drives UPloadFileApiCalls.executeApiCalls against the backend process from the StandIns class
 * rule, and against servers from StandIns.serve for replies the backend never gives. Each test
 * writes input files into a HostActivity's files directory and calls upload() with the fixed token
 * "user-token". It then checks what the backend wrote to disk: objects under backendDir/objects
 * and rows in uploads.tsv and files.tsv. Those files last for the whole class, so assertions
 * compare against row counts taken before the call. Video inputs are described to the code through
 * Robolectric's media shadows.
 */
package io.dcloud.uniplugin.example;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import io.dcloud.uniplugin.StandIns;
import io.dcloud.uniplugin.bean.MediaFile;
import io.dcloud.uniplugin.utils.UPloadFileApiCalls;
import io.dcloud.uniplugin.utils.VideoCompressorUtil;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: executeApiCalls through the backend stand-in's upload URLs. */
@RunWith(RobolectricTestRunner.class)
public class ApiUploadTest {
    private HostExample.HostActivity activity;

    @ClassRule
    public static final StandIns STAND_INS = new StandIns();

    @Before
    public void host() {
        // A fully set-up HostActivity supplies the context, files directory and cache directory
        // the helpers and the upload use.
        activity = Robolectric.buildActivity(HostExample.HostActivity.class).setup().get();
    }

    @Test
    public void executeApiCallsUploadsImageAndHdrVideo() throws Exception {
        File video = hdrVideo("clip.mp4");
        ProgressDialog dialog = new ProgressDialog(activity);
        // The dialog is shown so the upload's progress message can be read from its shadow
        // afterwards.
        dialog.show();
        List<MediaFile> done = upload(StandIns.backendUrl, dialog, new MediaFile("photo.png", png("photo.png"), "image/png"),
                new MediaFile("clip.mp4", video.getPath(), "video/mp4")).blockingFirst();
        // Runs progress updates posted to the main looper before the message is read; "2/2" is
        // expected once both files are done.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("正在上传 2/2", shadowOf(dialog).getMessage().toString());

        // The uploaded photo is the file at done.get(0).getFilePath(); its first bytes 0xFF 0xD8
        // are the JPEG start marker, so the PNG was converted before upload.
        byte[] jpeg = Files.readAllBytes(new File(done.get(0).getFilePath()).toPath());
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertStored(done.get(0).getUploadResult(), jpeg);
        // HDR input is not re-encoded: it never reaches the transcoder and goes up as it was picked
        assertFalse(new File(activity.getCacheDir(), "compress").exists());
        assertEquals(video.getPath(), done.get(1).getFilePath());
        assertStored(done.get(1).getUploadResult(), Files.readAllBytes(video.toPath()));
        // The video's first frame is the IMG_ file in the cache that is not the converted photo;
        // if several match, the last one listed wins.
        File frame = null;
        for (File f : activity.getCacheDir().listFiles()) {
            if (f.getName().startsWith("IMG_") && !f.getPath().equals(done.get(0).getFilePath())) frame = f;
        }
        assertStored(done.get(1).getFirstShotResult(), Files.readAllBytes(frame.toPath()));
    }

    @Test
    public void uploadInfoIsAskedWithMappedMimeTypesFrameFirst() throws Exception {
        // uploads.tsv is shared by the class, so only the rows this call adds are compared.
        int before = StandIns.rows("uploads.tsv").size();
        upload(StandIns.backendUrl, null, new MediaFile("a.png", png("a.png"), "image/png"),
                new MediaFile("b.mov", hdrVideo("b.mov").getPath(), "video/quicktime"),
                new MediaFile("c.mp3", file("c.mp3", bytes(500)).getPath(), "audio/mpeg"),
                new MediaFile("d", file("d", bytes(300)).getPath(), null)).blockingFirst();
        List<String[]> rows = StandIns.rows("uploads.tsv");
        // One expected row per file asked about, in order: the first frame "b_first.jpg" precedes
        // its video, PNG maps to image/jpeg, quicktime to video/mp4, and audio or a null type to
        // application/octet-stream; column 1 holds the name and column 3 the type.
        String[][] expected = {{"a.png", "image/jpeg"}, {"b_first.jpg", "image/jpeg"}, {"b.mov", "video/mp4"},
                {"c.mp3", "application/octet-stream"}, {"d", "application/octet-stream"}};
        assertEquals(before + expected.length, rows.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], rows.get(before + i)[1]);
            assertEquals(expected[i][1], rows.get(before + i)[3]);
        }
    }

    @Test
    public void aFailingStepFailsTheBatch() throws Exception {
        // getOssUploadResult answers 404
        assertEquals("First API call failed", error(upload(StandIns.backendUrl + "/gone", null,
                new MediaFile("a.mp3", file("a.mp3", bytes(100)).getPath(), "audio/mpeg"))).getMessage());
        // the second file's PUT fails (its file is gone) after the first file went up
        int registered = StandIns.rows("files.tsv").size();
        // gone.mp3 is a path in the files directory that file() never writes, so reading it fails
        // after b.mp3 has gone up.
        error(upload(StandIns.backendUrl, null, new MediaFile("b.mp3", file("b.mp3", bytes(100)).getPath(), "audio/mpeg"),
                new MediaFile("gone.mp3", new File(activity.getFilesDir(), "gone.mp3").getPath(), "audio/mpeg")));
        // Exactly one new row: b.mp3 was registered, and the failed file added none.
        assertEquals(registered + 1, StandIns.rows("files.tsv").size());
        // a getOssUploadResult reply without upload headers ends the batch with its error
        assertTrue(error(upload(StandIns.serve(ex -> StandIns.reply(ex, "{\"url\":\"x\"}")), null,
                new MediaFile("c.mp3", file("c.mp3", bytes(100)).getPath(), "audio/mpeg")).timeout(20, TimeUnit.SECONDS)) instanceof NullPointerException);
    }

    @Test
    public void aReplyAfterTheBatchIsDisposedIsDropped() throws Exception {
        // Errors RxJava cannot deliver to a disposed subscriber go to the global handler;
        // collecting them lets the test assert that none arrived.
        List<Throwable> undelivered = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(undelivered::add);
        // asked opens when a request that is neither GET nor PUT arrives; answer holds that
        // request until the batch is disposed.
        CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
        // A one-element array lets the handler read this server's own URL, which is known only
        // after serve() returns.
        String[] url = new String[1];
        url[0] = StandIns.serve(ex -> {
            // GET answers with an upload target back on this server and empty headers; PUT accepts
            // the upload with an empty body.
            if ("GET".equals(ex.getRequestMethod())) StandIns.reply(ex, "{\"url\":\"" + url[0] + "/put\",\"headers\":{}}");
            else if ("PUT".equals(ex.getRequestMethod())) StandIns.reply(ex, "");
            else {
                // changeFileId: answered 500 once the batch is disposed
                asked.countDown();
                try {
                    answer.await();
                } catch (InterruptedException ignored) { }
                // A length of -1 sends the 500 with no body.
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        Disposable batch = upload(url[0], null, new MediaFile("a.mp3", file("a.mp3", bytes(100)).getPath(), "audio/mpeg")).subscribe();
        // Waits at most 20 seconds for the batch to reach its last request.
        assertTrue(asked.await(20, TimeUnit.SECONDS));
        batch.dispose();
        answer.countDown();
        // Gives the 500 reply a second to come back and be dropped before the handler is reset.
        Thread.sleep(1000);
        // Restores the default plugins so the collecting handler does not reach other tests.
        RxJavaPlugins.reset();
        assertEquals(new ArrayList<>(), undelivered);
    }

    @Test
    public void aPortraitRecordingStoredTurnedIsNotLandscape() throws Exception {
        // a portrait recording: 1920x1080 frames stored turned by 90 degrees
        String portrait = file("portrait.mp4", bytes(100)).getPath();
        // The retriever shadow reports 1920 by 1080 with rotation 90; turned, the picture is 1080
        // wide and 1920 tall, so isVideoLandscape is expected to return false.
        ShadowMediaMetadataRetriever.addMetadata(portrait, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(portrait, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(portrait, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        assertFalse(VideoCompressorUtil.isVideoLandscape(portrait));
    }

    /** The batch ends with an error and emits no list. */
    private static Throwable error(Observable<List<MediaFile>> batch) throws Exception {
        // blockingSubscribe runs the Observable to its end on this thread, collecting items and
        // errors.
        List<Object> values = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        batch.blockingSubscribe(values::add, errors::add);
        assertEquals(0, values.size());
        assertEquals(1, errors.size());
        return errors.get(0);
    }

    /** The backend stand-in holds `sent` under the result's fileUrl and registered it as fileId. */
    private static void assertStored(String result, byte[] sent) throws Exception {
        JSONObject r = JSONObject.parseObject(result);
        // The backend serves objects under backendUrl + "/upload/", and the rest of the URL is the
        // object's path under backendDir/objects.
        String prefix = StandIns.backendUrl + "/upload/";
        String url = r.getString("fileUrl");
        assertTrue(url, url.startsWith(prefix));
        assertArrayEquals(sent, Files.readAllBytes(new File(StandIns.backendDir, "objects/" + url.substring(prefix.length())).toPath()));
        boolean registered = false;
        // Column 0 of files.tsv holds the fileId and column 1 the URL; any matching row passes.
        for (String[] row : StandIns.rows("files.tsv")) registered |= row[0].equals(r.getString("fileId")) && row[1].equals(url);
        assertTrue(result, registered);
    }

    private Observable<List<MediaFile>> upload(String url, ProgressDialog dialog, MediaFile... files) {
        // Passes a fresh ArrayList of the files rather than the fixed-size Arrays.asList view.
        return new UPloadFileApiCalls().executeApiCalls(activity, "user-token", url, new ArrayList<>(Arrays.asList(files)), dialog);
    }

    /** An HDR10 video (ST 2084 transfer), with its first frame. */
    private File hdrVideo(String name) throws Exception {
        // The 120,000 bytes are random; the shadows registered below answer for this path with the
        // track format and frame.
        File f = file(name, bytes(120_000));
        MediaFormat format = MediaFormat.createVideoFormat("video/hevc", 640, 360);
        // COLOR_TRANSFER_ST2084 marks the track as HDR10, the case
        // executeApiCallsUploadsImageAndHdrVideo expects to go up without re-encoding.
        format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getPath()), format, new byte[0]);
        // A 64x36 bitmap at time 0 is the first frame that is uploaded as the video's first shot.
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 0, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        return f;
    }

    private String png(String name) throws Exception {
        // With null data nothing is written here; ImageIO then writes the 320x240 PNG itself.
        File f = file(name, null);
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", f);
        return f.getPath();
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        // With null data the file is not created, only its path returned.
        if (data != null) Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding Random with n makes the content depend only on the length, so equal sizes always
        // give equal bytes.
        new Random(n).nextBytes(b);
        return b;
    }
}
