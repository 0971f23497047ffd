/*
 * Exercises SelectMediaModule's pick-and-upload calls end to end against the backend and OSS
 * processes from StandIns. PictureSelector's screens are skipped by calling its result listener
 * directly with hand-built LocalMedia. Each test calls an async*Func with options(), feeds the
 * pick, and waits in result() for the JSONArray the module hands to results, pumping the main
 * looper meanwhile. Stored bytes are read back from the OSS process's directory under
 * standin-bucket, and registration is checked in the backend's files.tsv. Documents come through
 * the Docs provider and the shadow content resolver, and OssUploadUtil is also called directly for
 * the STS request and the multipart path.
 */
package io.dcloud.uniplugin.example;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.SelectMediaModule;
import io.dcloud.uniplugin.StandIns;
import io.dcloud.uniplugin.bean.MediaFile;
import io.dcloud.uniplugin.utils.OssUploadUtil;
import uni.dcloud.io.uniplugin_module.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-4: pick, then upload through the backend and OSS stand-ins (separate processes). */
@RunWith(RobolectricTestRunner.class)
public class OssUploadTest {
    /**
     * Every stored fileUrl must start with this prefix; the rest is the object key under
     * ossDir/standin-bucket.
     */
    private static final String OSS = "https://standin-bucket.oss-cn-hangzhou.aliyuncs.com/";
    private HostExample.HostActivity activity;
    private SelectMediaModule module;
    /**
     * Every value the module's callback delivers, taken in order by result().
     */
    private final List<Object> results = new ArrayList<>();

    @ClassRule
    public static final StandIns STAND_INS = new StandIns();

    @Before
    public void host() {
        activity = Robolectric.buildActivity(HostExample.HostActivity.class).setup().get();
        module = new SelectMediaModule();
        // The module gets the activity through its UniSDKInstance, and the activity holds the
        // module in turn.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        activity.module = module;
        // PictureSelector ignores a start within 600 ms of the last one; each test is a fresh app start
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        // A second of main-looper time also puts the next start past the 600 ms window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With storage granted up front, picks go ahead without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void selectMediaUploadsImageAndVideo() throws Exception {
        File png = file("photo.png", null);
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", png);
        module.asyncSelectMediaFunc(options("{mediaType:1,camera:0}"), results::add);
        // pick() answers the result listener that asyncSelectMediaFunc has just registered.
        pick(media(png, "image/png", 0));
        JSONObject image = result().getJSONObject(0);
        assertEquals("image", image.getString("fileType"));
        // cached() lists IMG_ files in the cache; exactly one means the PNG produced a single
        // JPEG, the one checked as uploaded.
        List<File> jpegs = cached();
        assertEquals(1, jpegs.size());
        // an image within the 3240 px limit keeps its size
        assertEquals(640, BitmapFactory.decodeFile(jpegs.get(0).getPath()).getWidth());
        assertStored(image.getString("fileId"), image.getString("fileUrl"), Files.readAllBytes(jpegs.get(0).toPath()));

        // A second passes before the next selection so PictureSelector's 600 ms guard lets it
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File video = file("clip.mp4", bytes(150_000));
        // The video gets a 64x48 first frame at time 0 for its thumbnail; the 150,000 file bytes
        // are what must be stored.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        module.asyncSelectMediaFunc(options("{mediaType:2,camera:0}"), results::add);
        pick(media(video, "video/mp4", 5000));
        JSONObject clip = result().getJSONObject(0);
        assertEquals("video", clip.getString("fileType"));
        assertStored(clip.getString("fileId"), clip.getString("fileUrl"), Files.readAllBytes(video.toPath()));
        List<File> frames = cached();
        // Removing the photo's JPEG leaves the video's frame as frames.get(0).
        frames.removeAll(jpegs);
        assertStored(clip.getString("thumbnailFileId"), clip.getString("thumbnailFileUrl"), Files.readAllBytes(frames.get(0).toPath()));
        // the first frame is registered before the video
        List<String> ids = new ArrayList<>();
        // files.tsv grows in registration order, so the index of each id gives its order.
        for (String[] row : StandIns.rows("files.tsv")) ids.add(row[0]);
        assertTrue(ids.indexOf(clip.getString("thumbnailFileId")) < ids.indexOf(clip.getString("fileId")));
    }

    @Test
    public void selectAudioUploadsIt() throws Exception {
        File audio = file("song.mp3", bytes(40_000));
        module.asyncSelectAudioFunc(options("{}"), results::add);
        pick(media(audio, "audio/mpeg", 3000));
        JSONObject song = result().getJSONObject(0);
        assertEquals("audio", song.getString("fileType"));
        // The 3000 ms given in the LocalMedia comes back as other.duration.
        assertEquals(3000, song.getJSONObject("other").getIntValue("duration"));
        assertStored(song.getString("fileId"), song.getString("fileUrl"), Files.readAllBytes(audio.toPath()));
    }

    @Test
    public void selectDocumentCopiesAndUploadsIt() throws Exception {
        // Docs.content is static so the provider, the resolver stream and the assertions share one
        // array.
        Docs.content = bytes(30_000);
        JSONObject doc = pickDocument("report.pdf").getJSONObject(0);
        assertEquals("document", doc.getString("fileType"));
        // other.fileSize must equal the 30,000 bytes served.
        assertEquals(30_000, doc.getJSONObject("other").getLongValue("fileSize"));
        assertStored(doc.getString("fileId"), doc.getString("fileUrl"), Docs.content);
        // The document is copied under its display name into cache/documents.
        assertArrayEquals(Docs.content, Files.readAllBytes(new File(activity.getCacheDir(), "documents/report.pdf").toPath()));
    }

    @Test
    public void documentNamesKeepTheirLastPartAndCancelReturnsEmpty() throws Exception {
        Docs.content = bytes(100);
        // Pairs of display name and expected stored name: a path keeps its last part, and "", "."
        // and ".." fall back to "document".
        String[][] cases = {{"a/b/notes.txt", "notes.txt"}, {"", "document"}, {".", "document"}, {"..", "document"}};
        for (String[] c : cases) {
            pickDocument(c[0]);
            // Column 3 of the newest sts.tsv row holds the name the STS request sent.
            List<String[]> sts = StandIns.rows("sts.tsv");
            assertEquals(c[1], sts.get(sts.size() - 1)[3]);
            assertTrue(new File(activity.getCacheDir(), "documents/" + c[1]).isFile());
        }
        module.asyncSelectDocumentFunc(options("{}"), results::add);
        // The picker intent is answered RESULT_CANCELED with no data, and the callback must get an
        // empty array.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals(0, result().size());
    }

    @Test
    public void stsCallCarriesTheMappedMimeType() throws Exception {
        // Pairs of MediaFile type and the type the STS request must carry, read from column 5 of
        // the newest sts.tsv row; null maps like unknown types.
        String[][] cases = {{"image/png", "image/jpeg"}, {"video/quicktime", "video/mp4"},
                {"audio/aac", "application/octet-stream"}, {"application/pdf", "application/octet-stream"}, {null, "application/octet-stream"}};
        for (String[] c : cases) {
            // blockingFirst waits for the reply, so the row exists before it is read.
            new OssUploadUtil().getOssConfig(activity, "tk", StandIns.backendUrl, new MediaFile("f", "/x", c[0])).blockingFirst();
            List<String[]> sts = StandIns.rows("sts.tsv");
            assertEquals(c[1], sts.get(sts.size() - 1)[5]);
        }
    }

    @Test
    public void failedStsCallEndsTheBatchWithAToast() throws Exception {
        File a = file("a.png", null), b = file("b.png", null);
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", a);
        ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", b);
        int registered = StandIns.rows("files.tsv").size();
        // With "/gone" after the backend URL the STS call fails, and the two-file batch must end
        // with a toast, no result and no registration.
        module.asyncSelectMediaFunc(options("{mediaType:1,camera:0,url:'" + StandIns.backendUrl + "/gone'}"), results::add);
        pick(media(a, "image/png", 0), media(b, "image/png", 0));
        // Toasts are posted on the main looper, so await pumps it until one appears.
        await(() -> ShadowToast.getLatestToast() != null);
        Toast toast = ShadowToast.getLatestToast();
        // The custom toast's text is in its tv_hint_value view.
        assertEquals("Get OSS config failed", ((TextView) toast.getView().findViewById(R.id.tv_hint_value)).getText().toString());
        // Extra looper time lets any late callback arrive before results is checked empty.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(results.isEmpty());
        assertEquals(registered, StandIns.rows("files.tsv").size());

        // a 2xx reply that holds no config ends the batch the same way
        ShadowToast.reset();
        // "{}" is a 2xx reply with no config fields.
        module.asyncSelectMediaFunc(options("{mediaType:1,camera:0,url:'" + StandIns.serve(ex -> StandIns.reply(ex, "{}")) + "'}"), results::add);
        pick(media(a, "image/png", 0));
        await(() -> ShadowToast.getLatestToast() != null);
        assertTrue(results.isEmpty());
    }

    @Test
    public void resumableUploadGoesThroughTheMultipartCalls() throws Exception {
        // 250,000 bytes, which the assertion below expects to go up in three parts.
        byte[] data = bytes(250_000);
        MediaFile big = new MediaFile("big.bin", file("big.bin", data).getPath(), "application/octet-stream");
        OssUploadUtil util = new OssUploadUtil();
        // The config map supplies endpoint, credentials and bucket; the client is set up from it
        // before the upload starts.
        java.util.Map<String, Object> config = util.getOssConfig(activity, "tk", StandIns.backendUrl, big).blockingFirst();
        util.initOssClient(activity, (String) config.get("endpoint"), (String) config.get("accessKeyId"),
                (String) config.get("accessKeySecret"), (String) config.get("securityToken"));
        MediaFile done = util.resumableUploadFile((String) config.get("bucketName"), "files/big.bin", big).blockingFirst();
        // The result's fileUrl is the bucket prefix plus the object key passed in.
        assertEquals(OSS + "files/big.bin", JSONObject.parseObject(done.getUploadResult()).getString("fileUrl"));
        assertArrayEquals(data, Files.readAllBytes(new File(StandIns.ossDir, "standin-bucket/files/big.bin").toPath()));
        // The first directory under ossDir/.parts holds the parts of the multipart upload; three
        // files are expected.
        assertEquals(3, new File(StandIns.ossDir, ".parts").listFiles()[0].list().length);
    }

    /** The object OSS holds under fileUrl is `sent`, and the backend registered fileUrl as fileId. */
    private static void assertStored(String fileId, String fileUrl, byte[] sent) throws Exception {
        // Checked first, so the substring below is the object key.
        assertTrue(fileUrl, fileUrl.startsWith(OSS));
        assertArrayEquals(sent, Files.readAllBytes(new File(StandIns.ossDir, "standin-bucket/" + fileUrl.substring(OSS.length())).toPath()));
        boolean registered = false;
        for (String[] row : StandIns.rows("files.tsv")) registered |= row[0].equals(fileId) && row[1].equals(fileUrl);
        assertTrue(fileId + " " + fileUrl, registered);
    }

    private JSONArray pickDocument(String displayName) throws Exception {
        // Registers Docs under authority "docs", so queries on the picked Uri reach it.
        Robolectric.setupContentProvider(Docs.class, "docs");
        module.asyncSelectDocumentFunc(options("{}"), results::add);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // The display name rides in the Uri's "name" query parameter, which Docs.query returns as
        // DISPLAY_NAME.
        Uri uri = new Uri.Builder().scheme("content").authority("docs").path("d").appendQueryParameter("name", displayName).build();
        // The shadow resolver supplies the bytes when this Uri is opened for reading; Docs itself
        // serves no content.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Docs.content));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        return result();
    }

    /** The document provider the system picker would return a Uri of (its content: registerInputStream). */
    public static class Docs extends ContentProvider {
        /**
         * Set by each test before it picks.
         */
        static byte[] content;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // One row holding the requested name; projection, selection and sort arguments are
            // ignored.
            cursor.addRow(new Object[]{uri.getQueryParameter("name")});
            return cursor;
        }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private JSONObject options(String extra) {
        // fastjson accepts unquoted keys and single quotes here; token and uploadPath are always
        // set, and url defaults to the backend unless the test gives its own.
        JSONObject o = JSONObject.parseObject(extra);
        o.put("token", "user-token");
        if (!o.containsKey("url")) o.put("url", StandIns.backendUrl);
        o.put("uploadPath", "files/");
        return o;
    }

    private static void pick(LocalMedia... picked) {
        // Calls the listener stored in PictureSelector's shared config as if the user had
        // confirmed these items, with a mutable copy of the list.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(picked)));
    }

    private static LocalMedia media(File f, String mimeType, long duration) {
        LocalMedia m = new LocalMedia();
        m.setPath(f.getPath());
        m.setRealPath(f.getPath());
        m.setFileName(f.getName());
        m.setMimeType(mimeType);
        // Every pick reports 640x480, whatever the file holds.
        m.setWidth(640);
        m.setHeight(480);
        m.setDuration(duration);
        return m;
    }

    private JSONArray result() throws Exception {
        // Waits up to about 30 seconds, then removes and returns the oldest result.
        await(() -> !results.isEmpty());
        return (JSONArray) results.remove(0);
    }

    private static void await(BooleanSupplier done) throws Exception {
        // 600 rounds of idling and 50 ms sleeps make about 30 seconds; the condition is checked
        // once more after the loop so a timeout fails with "timed out".
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private List<File> cached() {
        List<File> jpegs = new ArrayList<>();
        // Only the cache directory's top level is searched for the IMG_ prefix.
        for (File f : activity.getCacheDir().listFiles()) if (f.getName().startsWith("IMG_")) jpegs.add(f);
        return jpegs;
    }

    private File file(String name, byte[] data) throws Exception {
        File f = new File(activity.getFilesDir(), name);
        if (data != null) Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // The seed is the length, so equal sizes give equal bytes.
        new Random(n).nextBytes(b);
        return b;
    }
}
