/*
 * Runs the video-trimming flow end to end under Robolectric. A host Activity and SelectMediaModule
 * receive a picked gallery list. Each video longer than videoTime opens TrimActivity, and that
 * screen's result is handed back to the host before the module reports the final JSON list. The
 * nested shadows play the device's extractor and muxer: media() registers timed samples per path
 * in ShadowExtractor.SAMPLES, the trim copies them, and ShadowMuxer writes them out so read() can
 * compare the output with samples(). media() also feeds Robolectric's player and
 * metadata-retriever shadows, so each test registers its paths with it before any screen or trim
 * touches them.
 */
package io.dcloud.uniplugin.example;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;
import com.luck.picture.lib.config.SelectorProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.SelectMediaModule;
import io.dcloud.uniplugin.TrimActivity;
import io.dcloud.uniplugin.utils.VideoTrimmerUtil;
import uni.dcloud.io.uniplugin_module.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: videos longer than videoTime go through TrimActivity and VideoTrimmerUtil. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TrimTest.ShadowExtractor.class, TrimTest.ShadowMuxer.class})
public class TrimTest {
    // The Activity that starts the gallery and the trim screens; pick() sets it, and
    // nextTrimIntent() and deliver() use it to route results back.
    private HostExample.HostActivity host;
    // Everything the module passes to the callback given in pick(); the tests expect one JSONArray
    // entry once every trim is settled.
    private final List<Object> results = new ArrayList<>();

    // On a 20 s video with videoTime 10 the default selection is 0 to 10 s; with a key frame at 0
    // the copy holds every sample from v0 to v10000, both ends included, and the trimmed entry
    // keeps the long video's place ahead of the untouched short one.
    @Test
    public void longVideoIsTrimmedAndSwappedIntoTheSelection() throws Exception {
        // Only the first video exceeds the 10 s limit, so one trim screen is opened and the 5 s
        // video passes through as it is.
        pick(10, media("/sdcard/long.mp4", 20000, 2000), media("/sdcard/short.mp4", 5000, 2000));

        TrimActivity trim = openTrim(nextTrimIntent(), 20000);
        trim.findViewById(R.id.btn_trim).performClick();
        waitFor(trim::isFinishing);
        deliver(trim);

        JSONArray files = (JSONArray) results.get(0);
        assertEquals(1, results.size());
        assertEquals(2, files.size());
        String trimmed = files.getJSONObject(0).getString("filePath");
        assertTrue(trimmed, trimmed.contains("/video_trim/trimmed_"));
        assertEquals(samples(0, 10000), read(trimmed));
        // The trimmed entry reports the selected length, 10000, not the source's 20000.
        assertEquals(10000, files.getJSONObject(0).getJSONObject("other").getLongValue("duration"));
        assertEquals("/sdcard/short.mp4", files.getJSONObject(1).getString("filePath"));
        assertEquals(5000, files.getJSONObject(1).getJSONObject("other").getLongValue("duration"));
    }

    // The shadow's seekTo ranks only video key frames; with keys every 2 s the first one at or
    // after 3 s is 4 s, so the reported start is 4000 and the duration is 8000 minus 4000.
    @Test
    public void trimStartsAtTheFirstKeyFrameAndCutsAtTheEnd() throws Exception {
        // Registers 12 s of samples with a video key frame every 2 s: v0, v2000, v4000 and so on.
        media("/sdcard/keys.mp4", 12000, 2000);
        String out = RuntimeEnvironment.getApplication().getCacheDir() + "/cut.mp4";
        long[] got = new long[2];
        Exception[] failed = new Exception[1];
        // trimVideo reports only through the callback, so the test blocks on a latch until one of
        // its two outcomes arrives.
        CountDownLatch done = new CountDownLatch(1);
        VideoTrimmerUtil.TrimCallback callback = new VideoTrimmerUtil.TrimCallback() {
            @Override public void onProgress(double progress01) { }
            @Override public void onCompleted(String path, long startMs, long durationMs) {
                got[0] = startMs;
                got[1] = durationMs;
                done.countDown();
            }
            @Override public void onFailed(Exception exception) {
                failed[0] = exception;
                done.countDown();
            }
        };
        // 3 s lies between the key frames at 2 s and 4 s: the copy starts at 4 s and ends with the
        // last sample at or before 8 s, video and audio alike
        VideoTrimmerUtil.trimVideo("/sdcard/keys.mp4", out, 3000, 8000, callback);
        // Ten seconds only guards against a callback that never comes.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(null, failed[0]);
        // The file runs v4000 a4250 up to v8000, with audio cut at the same end as video.
        assertEquals(samples(4000, 8000), read(out));
        assertEquals(4000, got[0]);
        assertEquals(4000, got[1]);

        // no key frame from 4.5 s to 5.9 s: the trim fails and leaves no output behind
        CountDownLatch done2 = new CountDownLatch(1);
        // Reusing out means the first trim's file is already there, so the final check shows the
        // failed run leaves that path empty rather than merely not writing it.
        VideoTrimmerUtil.trimVideo("/sdcard/keys.mp4", out, 4500, 5900, new VideoTrimmerUtil.TrimCallback() {
            @Override public void onProgress(double progress01) { }
            @Override public void onCompleted(String path, long startMs, long durationMs) { done2.countDown(); }
            @Override public void onFailed(Exception exception) {
                failed[0] = exception;
                done2.countDown();
            }
        });
        assertTrue(done2.await(10, TimeUnit.SECONDS));
        // The message is matched on a substring, so wording around it may change.
        assertTrue(String.valueOf(failed[0]), failed[0].getMessage().contains("关键帧"));
        assertFalse(Files.exists(Paths.get(out)));
    }

    @Test
    public void bFramesKeepTheirPresentationTimes() throws Exception {
        // media() registers the player and retriever data first; the sample list it builds is then
        // replaced by five video-only samples.
        media("/sdcard/bframes.mp4", 3000, 2000);
        // decode order: each P frame comes before the B frame shown ahead of it
        List<long[]> samples = new ArrayList<>();
        // Each entry is {track 0, time in µs, flags}; only the frame at 0 is a key frame, so the
        // copy starts there and must carry the rest as they come.
        for (long t : new long[]{0, 1000, 500, 2000, 1500}) samples.add(new long[]{0, t * 1000, t == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0});
        ShadowExtractor.SAMPLES.put("/sdcard/bframes.mp4", samples);
        // VIDEO_TIMES is static and collects across every trim in the JVM, so it is emptied right
        // before this one.
        ShadowMuxer.VIDEO_TIMES.clear();
        CountDownLatch done = new CountDownLatch(1);
        VideoTrimmerUtil.trimVideo("/sdcard/bframes.mp4", RuntimeEnvironment.getApplication().getCacheDir() + "/b.mp4", 0, 3000,
                new VideoTrimmerUtil.TrimCallback() {
                    @Override public void onProgress(double progress01) { }
                    @Override public void onCompleted(String path, long startMs, long durationMs) { done.countDown(); }
                    @Override public void onFailed(Exception exception) { done.countDown(); }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The muxer sees the times in decode order, unsorted and unchanged: 1 000 000 comes before
        // 500 000 just as the extractor gave them.
        assertEquals(Arrays.asList(0L, 1000_000L, 500_000L, 2000_000L, 1500_000L), ShadowMuxer.VIDEO_TIMES);
    }

    // With videoTime 10 on a 12 s video the handles keep the selection between 3 and 10 s long and
    // inside 0 to 12 s; each drag below overshoots on purpose and the label shows where the limit
    // stopped it.
    @Test
    public void handlesKeepTheRangeWithin3sAndVideoTime() throws Exception {
        media("/sdcard/twelve.mp4", 12000, 1000);
        // Built directly rather than through pick(), so no host receives the result; it is read
        // from the screen's shadow instead.
        TrimActivity trim = openTrim(new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("video_path", "/sdcard/twelve.mp4").putExtra("video_time", 10), 12000);
        assertEquals("选择裁剪片段（3~10秒）", text(trim, R.id.tv_range_title));
        assertEquals("00:00 - 00:10", text(trim, R.id.tv_selected_range));

        // the strip holds a frame in every slot; handles sit on the edges of the selection
        ViewGroup strip = trim.findViewById(R.id.thumbnails_container);
        // Thumbnails may arrive after setup, so the looper is idled until at least ten slots
        // exist.
        waitFor(() -> strip.getChildCount() >= 10);
        for (int i = 0; i < strip.getChildCount(); i++) {
            assertNotNull(((ImageView) strip.getChildAt(i)).getDrawable());
        }
        View selection = trim.findViewById(R.id.selection_overlay);
        View left = trim.findViewById(R.id.handle_left);
        View right = trim.findViewById(R.id.handle_right);
        int width = selection.getLayoutParams().width;
        assertTrue(width > 0);
        // Each handle is centred on a selection edge, hence half its width added to its x; the 1
        // px tolerance covers float rounding.
        assertEquals(selection.getX(), left.getX() + left.getWidth() / 2f, 1f);
        assertEquals(selection.getX() + width, right.getX() + right.getWidth() / 2f, 1f);
        // The left dimming mask spans exactly from the strip's start to the selection.
        assertEquals((int) selection.getX(), trim.findViewById(R.id.mask_left).getLayoutParams().width);

        // Moving the left handle far right stops when 3 s remain: 7 s against the right edge at 10
        // s.
        drag(left, 10000);    // at least 3 s
        assertEquals("00:07 - 00:10", text(trim, R.id.tv_selected_range));
        // a second more scrolls the strip to keep the right edge in view; the next frame reports
        // that scroll, which is the code's own and leaves the selection where the handle put it
        View scroll = trim.findViewById(R.id.thumbnails_scroll);
        // The selection is 3 s wide here, so a third of its width moves the right edge by 1 s,
        // from 10 to 11.
        drag(right, selection.getLayoutParams().width / 3f);
        assertTrue(scroll.getScrollX() > 0);
        // dispatchOnScrollChanged is hidden on ViewTreeObserver, hence reflection; it runs the
        // strip's scroll listener as a real frame would.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:07 - 00:11", text(trim, R.id.tv_selected_range));
        // 12 s is the video's length, so the right edge stops there however far the drag goes.
        drag(right, 10000);   // not past the end of the video
        assertEquals("00:07 - 00:12", text(trim, R.id.tv_selected_range));
        // back from the background the player is prepared again; the selection stays
        prepare(trim);
        assertEquals("00:07 - 00:12", text(trim, R.id.tv_selected_range));
        // With the right edge at 12 s, the 10 s limit puts the left edge at 2 s.
        drag(left, -10000);   // at most videoTime
        assertEquals("00:02 - 00:12", text(trim, R.id.tv_selected_range));
        // From the left edge at 2 s, the 3 s minimum stops the right edge at 5 s.
        drag(right, -10000);  // at least 3 s again
        assertEquals("00:02 - 00:05", text(trim, R.id.tv_selected_range));

        // With a key frame every second there is one at exactly 2 s, so the file runs v2000 to
        // v5000 and the reported start matches the selection.
        trim.findViewById(R.id.btn_trim).performClick();
        waitFor(trim::isFinishing);
        Intent result = shadowOf(trim).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(trim).getResultCode());
        assertEquals(samples(2000, 5000), read(result.getStringExtra("trimmed_path")));
        // The -1 defaults make a missing extra fail rather than read as 0.
        assertEquals(2000, result.getLongExtra("start_time", -1));
        assertEquals(5000, result.getLongExtra("end_time", -1));
        assertEquals(3000, result.getLongExtra("trimmed_duration", -1));
    }

    // a's result alone does not reach results, because b is still waiting; b's trim fails, the
    // user leaves with the toolbar's back button, and only a and c are then reported.
    @Test
    public void failedThenCancelledTrimDropsThatVideoAndTheOthersGoOn() throws Exception {
        // b has no key frame at all, so its trim fails
        pick(10, media("/sdcard/a.mp4", 20000, 2000), media("/sdcard/b.mp4", 15000, 0),
                media("/sdcard/c.mp4", 5000, 2000));

        TrimActivity first = openTrim(nextTrimIntent(), 20000);
        first.findViewById(R.id.btn_trim).performClick();
        waitFor(first::isFinishing);
        deliver(first);
        // a's result has arrived, but with b still to come nothing has been reported yet.
        assertTrue(results.isEmpty());

        // nextTrimIntent skips the gallery start and returns the trim screen opened for b, the
        // next video over the limit.
        Intent second = nextTrimIntent();
        assertEquals("/sdcard/b.mp4", second.getStringExtra("video_path"));
        TrimActivity trim = openTrim(second, 15000);
        View button = trim.findViewById(R.id.btn_trim);
        button.performClick();
        // On failure the screen re-enables the button and stays open, so the wait is on the button
        // being enabled, not on the screen finishing.
        waitFor(button::isEnabled);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("裁剪失败: "));
        assertFalse(trim.isFinishing());

        Toolbar toolbar = trim.findViewById(R.id.toolbar);
        // The toolbar's navigation button has no id, so every ImageButton child is clicked, and
        // that includes it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(trim.isFinishing());
        deliver(trim);
        // The cancel notice uses a custom toast view, so its text is read from tv_hint_value
        // rather than from the toast's plain text.
        assertEquals("视频裁剪已取消", ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.tv_hint_value)).getText().toString());

        assertEquals(1, results.size());
        JSONArray files = (JSONArray) results.get(0);
        assertEquals(2, files.size());
        // a keeps the first place with its 0 to 10 s copy; b is dropped and c follows unchanged.
        assertEquals(samples(0, 10000), read(files.getJSONObject(0).getString("filePath")));
        assertEquals("/sdcard/c.mp4", files.getJSONObject(1).getString("filePath"));
    }

    @Test
    public void videoOf3SecondsOrLessClosesTheScreen() {
        // A 3 s video is not longer than the 3 s minimum, so by the time openTrim returns the
        // screen has shown its notice and is finishing.
        media("/sdcard/three.mp4", 3000, 1000);
        TrimActivity trim = openTrim(new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("video_path", "/sdcard/three.mp4").putExtra("video_time", 3), 3000);
        assertEquals("视频时长不足3秒，无法裁剪", ShadowToast.getTextOfLatestToast());
        assertTrue(trim.isFinishing());
    }

    // ---- the user's and the device's part ----

    /** The user picks media in PictureSelector's gallery, opened by asyncSelectMediaWithoutUpload. */
    private void pick(int videoTime, LocalMedia... media) {
        // setup() takes the host through create, start and resume, so it can start activities for
        // result.
        host = Robolectric.buildActivity(HostExample.HostActivity.class).setup().get();
        SelectMediaModule module = new SelectMediaModule();
        module.mUniSDKInstance = new UniSDKInstance(host);
        host.module = module;
        // Both storage permissions are granted beforehand, so no runtime request is left waiting
        // for an answer.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // videoTime is in seconds: 10 sends the 20 s and 15 s videos used here to the trim screen.
        JSONObject options = new JSONObject();
        options.put("token", "t");
        options.put("mediaType", 2);
        options.put("camera", 0);
        options.put("videoTime", videoTime);
        // a fresh app process: PictureSelector's 600 ms double-tap guard keeps its last tap in a
        // static that outlives Robolectric's per-test clock reset; the user taps a second later
        try {
            Field lastTap = DoubleUtils.class.getDeclaredField("lastClickTime");
            lastTap.setAccessible(true);
            // A null target works because lastClickTime is static; 0 puts the last tap far in the
            // past.
            lastTap.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Advancing the clock by a second clears the 600 ms guard even right after the clock's
        // reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // results::add is the module's callback; the gallery it opens is only recorded by the
        // host's shadow as a started activity.
        module.asyncSelectMediaWithoutUpload(options, results::add);
        // Calls the selector's result listener directly, as the gallery would when the user
        // confirms; the media are passed as a mutable ArrayList copy.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener
                .onResult(new ArrayList<>(Arrays.asList(media)));
    }

    // Walks the host's recorded starts for result, dropping the gallery's, up to the next
    // TrimActivity start; each call consumes the entries it passes.
    private Intent nextTrimIntent() {
        Intent intent;
        do {
            intent = shadowOf(host).getNextStartedActivityForResult().intent;
        } while (!TrimActivity.class.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The system hands the trim screen's result back to the host Activity. */
    private void deliver(TrimActivity trim) {
        // The trim screen's own start intent identifies the pending request, so the shadow
        // delivers with the request code the host used.
        shadowOf(host).receiveResult(trim.getIntent(), shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
    }

    /** Starts the screen; its VideoView's player gets prepared with the video's duration. */
    private static TrimActivity openTrim(Intent intent, int durationMs) {
        // setup() runs the screen through resume before its player is prepared, as on a device.
        TrimActivity trim = Robolectric.buildActivity(TrimActivity.class, intent).setup().get();
        prepare(trim);
        // Idling runs the work posted during preparation before the test looks at the views.
        shadowOf(Looper.getMainLooper()).idle();
        return trim;
    }

    private static void prepare(TrimActivity trim) {
        VideoView video = trim.findViewById(R.id.video_view);
        try {
            // The VideoView shadow never prepares a player itself, so one is built over the same
            // path; the player shadow takes its length from the media info that media()
            // registered.
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(shadowOf(video).getVideoPath());
            player.prepare();
            // The screen's own listener is called by hand with the prepared player, as a real
            // VideoView would do.
            shadowOf(video).getOnPreparedListener().onPrepared(player);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A 1280x720 video on the device: video samples every 500 ms (a key frame every keyEveryMs, none
     * for 0), audio samples between them, the player's and the retriever's data, and a 80x60 frame
     * for every millisecond.
     */
    private static LocalMedia media(String path, int durationMs, int keyEveryMs) {
        // Samples come every 250 ms and alternate video and audio: 0 is video, 250 audio, 500
        // video and so on, up to but excluding durationMs.
        List<long[]> list = new ArrayList<>();
        for (long t = 0; t < durationMs; t += 250) {
            boolean video = t % 500 == 0;
            // Audio samples are always sync; a video sample is a key frame only when keyEveryMs
            // divides its time, so 0 gives none and 2000 gives v0, v2000, v4000.
            boolean key = !video || keyEveryMs > 0 && t % keyEveryMs == 0;
            list.add(new long[]{video ? 0 : 1, t * 1000, key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0});
        }
        ShadowExtractor.SAMPLES.put(path, list);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        Bitmap frame = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // A frame at every whole millisecond, both ends included, lets any thumbnail time given in
        // ms find one; the shadow keys them in microseconds.
        for (long ms = 0; ms <= durationMs; ms++) {
            ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(path), ms * 1000, 80, 60, frame);
        }
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        media.setRealPath(path);
        media.setFileName(path.substring(path.lastIndexOf('/') + 1));
        media.setMimeType("video/mp4");
        media.setWidth(1280);
        media.setHeight(720);
        media.setDuration(durationMs);
        return media;
    }

    /** The bytes of every sample from fromMs to toMs, as ShadowExtractor hands them out. */
    private static String samples(long fromMs, long toMs) {
        StringBuilder text = new StringBuilder();
        // Mirrors media(): multiples of 500 are video, the rest audio, and toMs is included;
        // samples(4000, 5000) is "v4000 a4250 v4500 a4750 v5000 ".
        for (long t = fromMs; t <= toMs; t += 250) text.append(t % 500 == 0 ? "v" : "a").append(t).append(' ');
        return text.toString();
    }

    private static void drag(View handle, float dx) {
        // Only the horizontal offset dx matters; all three events share y 10 and start from x 100.
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        handle.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String read(String path) throws Exception {
        // The muxer shadow's output file holds the sample bytes back to back, so it reads as a
        // samples() string.
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of idling the main looper and sleeping 10 ms, about 10 s, let work
        // outside the looper and the callbacks it posts finish; the final assert fails the test if
        // the condition never turns true.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The device's MediaMuxer, which also notes the presentation time of each video sample (track 0). */
    @Implements(MediaMuxer.class)
    public static class ShadowMuxer extends ShadowMediaMuxer {
        /**
         * Static, so it spans every muxer and every test; bFramesKeepTheirPresentationTimes clears
         * it before use.
         */
        static final List<Long> VIDEO_TIMES = new ArrayList<>();

        @Implementation
        protected static void nativeWriteSampleData(long muxer, int track, ByteBuffer buffer, int offset, int size, long timeUs, int flags) {
            if (track == 0) VIDEO_TIMES.add(timeUs);
            // Delegating to Robolectric's shadow still writes the sample into the output file that
            // read() checks.
            ShadowMediaMuxer.nativeWriteSampleData(muxer, track, buffer, offset, size, timeUs, flags);
        }
    }

    /**
     * The device's MediaExtractor for the videos above: track 0 video/avc, track 1 audio; samples
     * {track, timeUs, flags} in time order, each read as "v<ms> " or "a<ms> "; seekTo goes to a
     * video key frame; every selected track is read.
     */
    @Implements(MediaExtractor.class)
    public static class ShadowExtractor {
        /**
         * Filled per path by media() and by the B-frame test; setDataSource looks the path up
         * here.
         */
        static final Map<String, List<long[]>> SAMPLES = new HashMap<>();
        /**
         * Track indexes passed to selectTrack; skip() steps over samples of any other track.
         */
        private final Set<Integer> selected = new HashSet<>();
        private List<long[]> samples;
        /**
         * Index of the current sample; it equals the list's size once the end is passed.
         */
        private int at;

        @Implementation
        protected void setDataSource(String path) {
            samples = SAMPLES.get(path);
        }

        @Implementation
        protected int getTrackCount() {
            // Always two, even for a list that holds only video samples.
            return 2;
        }

        @Implementation
        protected MediaFormat getTrackFormat(int index) {
            return index == 0 ? MediaFormat.createVideoFormat("video/avc", 1280, 720)
                    : MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
            // Skipping at once leaves at on a sample of a selected track, so the first read after
            // selecting is valid.
            skip();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            // Starting at size means that when no key frame matches, the extractor sits at end of
            // stream.
            at = samples.size();
            // The backward scan considers only video key frames: for SEEK_TO_PREVIOUS_SYNC it
            // stops at the latest one at or before timeUs, and for other modes it keeps
            // overwriting at and ends on the earliest one at or after it. With keys every 2 s and
            // 3 000 000 µs, previous gives v2000 and next gives v4000.
            for (int i = samples.size() - 1; i >= 0; i--) {
                long[] s = samples.get(i);
                if (s[0] != 0 || s[2] == 0) continue;
                if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC ? s[1] <= timeUs : s[1] >= timeUs) {
                    at = i;
                    if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) break;
                }
            }
            skip();
        }

        @Implementation
        protected boolean advance() {
            at++;
            skip();
            // Returns false once past the last selected sample, which marks end of stream for the
            // caller.
            return at < samples.size();
        }

        @Implementation
        protected int getSampleTrackIndex() {
            // -1 at the end, the same value MediaExtractor gives when no sample is left.
            return at < samples.size() ? (int) samples.get(at)[0] : -1;
        }

        @Implementation
        protected long getSampleTime() {
            return at < samples.size() ? samples.get(at)[1] : -1;
        }

        @Implementation
        protected int getSampleFlags() {
            return at < samples.size() ? (int) samples.get(at)[2] : 0;
        }

        @Implementation
        protected long getSampleSize() {
            return at < samples.size() ? bytes().length : -1;
        }

        @Implementation
        protected int readSampleData(ByteBuffer buffer, int offset) {
            if (at >= samples.size()) return -1;
            byte[] bytes = bytes();
            // The bytes go in at offset, then position and limit frame exactly this sample for the
            // caller.
            buffer.position(offset);
            buffer.put(bytes);
            buffer.position(offset);
            buffer.limit(offset + bytes.length);
            return bytes.length;
        }

        private byte[] bytes() {
            long[] s = samples.get(at);
            // The time is written in milliseconds, so a sample at 4 000 000 µs reads as "v4000 ".
            return ((s[0] == 0 ? "v" : "a") + s[1] / 1000 + " ").getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Moves forward past samples of unselected tracks; with only track 0 selected, audio
         * samples are never returned.
         */
        private void skip() {
            while (at < samples.size() && !selected.contains((int) samples.get(at)[0])) at++;
        }
    }
}
