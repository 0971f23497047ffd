/*
 * Drives SelectMediaModule's background-upload path under Robolectric, using the backend and file
 * store that the StandIns class rule exposes. setUp binds a real UploadService and registers a
 * recording status callback. Each test then picks media or calls uploadFileAndSubmit, advancing
 * the main looper's fake clock while uploads proceed in real time. Assertions read three sources:
 * results, which collects every module callback answer in call order; events, which holds the
 * status payloads; and the rows and objects StandIns recorded.
 */
package io.dcloud.uniplugin;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uniplugin.example.HostExample.HostActivity;
import io.dcloud.uniplugin.utils.UploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-10: background uploads in UploadService, the submit API, task control and queries, status callback. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    /**
     * 12 << 20 is 12 × 1,048,576 = 12,582,912 bytes. That is large enough for job 8 to pause the
     * file mid-upload, and sizes() matches this exact length to tell a finished object from a
     * cut-off one.
     */
    private static final long BIG = 12 << 20;
    private HostActivity activity;
    private SelectMediaModule module;
    /**
     * Shared by every module call in a test, so tests index it by call order; for example, pick
     * without media adds nothing, which puts the first submit's answer at index 0.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    /**
     * Shared by all tests in the class, so each test uses its own api path and uploadPath to keep
     * its recorded rows and stored objects apart.
     */
    @ClassRule
    public static final StandIns STAND_INS = new StandIns();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new SelectMediaModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // the system's part of bindService: create the declared service and hand its binder over
        Intent intent = new Intent(activity, UploadService.class);
        // onBind is called here by hand. Robolectric then hands this exact binder to any
        // bindService for the UploadService component, so the module talks to this service
        // instance.
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, UploadService.class), service.onBind(intent));
        // as the host's callback: invoke answers once and releases it, invokeAndKeepAlive keeps it
        module.setUploadStatusCallback(new UniJSCallback() {
            // A second plain invoke is dropped, so a module that reported statuses with invoke
            // instead of invokeAndKeepAlive would lose every event after the first.
            boolean released;

            @Override
            public void invoke(Object data) {
                if (!released) events.add((JSONObject) data);
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                events.add((JSONObject) data);
            }
        });
    }

    @Test
    public void job6PickedFilesBecomeATaskThatCompletesWithoutSubmission() throws Exception {
        pick("{uploadPath:'j6/'}", media("a.jpg", jpeg("a.jpg"), "image/jpeg"), media("b.jpg", jpeg("b.jpg"), "image/jpeg"));
        await(() -> saw("completed") || saw("failed"));
        // results.get(0) is the selection call's own answer. The status events then run from
        // started through both files to completed, in order.
        assertEquals("started", ((JSONObject) results.get(0)).getString("status"));
        assertEquals(Arrays.asList("started", "file_started", "file_completed", "file_started", "file_completed", "completed"), statuses());
        assertEquals(2, stored("j6/").length);
        assertEquals(1, tasks().size());
        // Five seconds of fake time later, the finished task has left the service's list. No api
        // event ever fires, because pick supplies no apiUrl.
        idle(5000);
        assertEquals(0, tasks().size());
        assertFalse(saw("api_success") || saw("api_failed"));
    }

    @Test
    public void job7UploadFileAndSubmitUploadsThenPostsApiParamsWithFileInfos() throws Exception {
        // without files the API is submitted at once and its answer comes back
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiParams:{title:'t0'},apiUrl:'" + api("j7a") + "'}"), results::add);
        await(() -> results.size() == 1);
        JSONObject answer = (JSONObject) results.get(0);
        assertEquals("completed", answer.getString("status"));
        assertEquals("t0", answer.getJSONObject("apiResponse").getJSONObject("received").getString("title"));

        // Adds nothing to results, which is why the next answer sits at index 1. It supplies the
        // backend url used for the file uploads below.
        pick("{}");
        String a = file("a.txt", 1000), b = jpeg("b.jpg");
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',uploadPath:'j7/',apiParams:{title:'t1',classId:7},apiUrl:'" + api("j7b")
                + "',localFile:[{fileName:'a.txt',filePath:'" + a + "'},{fileName:'b.jpg',filePath:'" + b + "',fileType:'image',other:{width:40,height:30}}]}"), results::add);
        await(() -> saw("api_success") || saw("api_failed") || saw("failed"));
        assertEquals("started", ((JSONObject) results.get(1)).getString("status"));
        assertEquals(Arrays.asList("started", "file_started", "file_completed", "file_started", "file_completed", "completed", "api_success"), statuses());
        // job 10: the api_success event carries the API's answer
        assertEquals("t1", JSON.parseObject(events.get(events.size() - 1).getString("message")).getJSONObject("received").getString("title"));
        assertEquals(2, stored("j7/").length);
        String[] row = submits("j7b").get(0);
        // The token travels as a Bearer Authorization header, and apiParams such as classId are
        // merged into the body beside fileInfos.
        assertEquals("Bearer tk", row[1]);
        JSONObject body = JSON.parseObject(row[2]);
        assertEquals(7, body.getIntValue("classId"));
        // fileId: the backend's registration of the stored file, as a JSON string
        JSONObject fileId = JSON.parseObject(body.getJSONArray("fileInfos").getJSONObject(1).getString("fileId"));
        assertEquals("image", fileId.getString("fileType"));
        assertTrue(registered(fileId.getString("fileId"), fileId.getString("fileUrl")));
    }

    @Test
    public void job8PauseCancelsTheFileInFlightAndStartResumesSkippingCompletedFiles() throws Exception {
        pick("{}");
        // an older task that failed stays in the service beside the one under control
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiParams:{},apiUrl:'" + api("j8old") + "',localFile:[{fileName:'gone.txt',filePath:'/nowhere/gone.txt'}]}"), results::add);
        await(() -> saw("failed"));
        events.clear();
        String a = file("small.txt", 1000), b = file("big.bin", BIG);
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',uploadPath:'j8/',apiParams:{},apiUrl:'" + api("j8")
                + "',localFile:{0:{fileName:'small.txt',filePath:'" + a + "'},1:{fileName:'big.bin',filePath:'" + b + "'},x:{fileName:'no'}}}"), results::add);
        // Waiting for currentFile 2 guarantees the 12 MB file is in flight when the pause arrives.
        await(() -> events.stream().anyMatch(e -> "progress".equals(e.getString("status")) && e.getIntValue("currentFile") == 2));
        String taskId = ((JSONObject) results.get(1)).getString("taskId");
        // an unknown id changes nothing
        module.pauseUpload("no_such_task");
        module.removeUploadTask("no_such_task");
        // Statuses come back sorted, so the older task's pending and this task's uploading compare
        // regardless of list order.
        assertEquals("[\"pending\",\"uploading\"]", taskStatuses());
        module.pauseUpload(taskId);
        idle(1000);
        // time enough for the whole file had it not been cancelled (and for the 200 ms throttle
        // window, which "started" rides: a file_started inside it would drop it)
        Thread.sleep(1500);
        assertEquals("paused", events.get(events.size() - 1).getString("status"));
        assertEquals("[\"paused\",\"pending\"]", taskStatuses());
        // Pausing marks the task paused, but the interrupted file keeps its uploading file status;
        // only the first file counts as completed.
        assertEquals("[\"completed\",\"uploading\"]", fileStatuses(taskId));
        assertFalse(saw("completed"));
        // Only the 1000-byte object is complete; a partial object from the cancelled upload is
        // filtered out by sizes().
        assertEquals("[1000]", sizes("j8/"));

        events.clear();
        module.startUpload(taskId);
        await(() -> saw("api_success") || saw("failed"));
        // only the file that was in flight is sent again, and only this task starts
        assertEquals(Arrays.asList("started", "file_started", "file_completed", "completed", "api_success"), statuses());
        // The first event after started numbers the resumed file 2, so the completed first file is
        // skipped rather than sent again.
        assertEquals(2, events.get(1).getIntValue("currentFile"));
        assertEquals("[1000," + BIG + "]", sizes("j8/"));
        // The submitted fileInfos still list both files, including the one uploaded before the
        // pause.
        assertEquals(2, JSON.parseObject(submits("j8").get(0)[2]).getJSONArray("fileInfos").size());

        module.removeUploadTask(taskId);
        // Only the older failed task remains once this one is removed.
        assertEquals(1, tasks().size());
    }

    @Test
    public void job9QueriesReportTheTaskItsStatusAndItsFiles() throws Exception {
        module.getUploadTasks(results::add);
        module.getTaskFileStatus("upload_1", results::add);
        module.getAllTaskFileStatus(results::add);
        // With no tasks, all three queries answer with an empty array, including the lookup of an
        // id that does not exist.
        assertEquals("[[],[],[]]", JSON.toJSONString(results));

        pick("{}");
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiParams:{title:'q'},apiUrl:'" + api("j9") + "',localFile:[{fileName:'q.jpg',filePath:'"
                + jpeg("q.jpg") + "',fileType:'image'}]}"), results::add);
        // One idle delivers the started state, and the task's title is taken from apiParams.title.
        shadowOf(Looper.getMainLooper()).idle();
        // Index 3 follows the three queries above; pick without media added nothing.
        String taskId = ((JSONObject) results.get(3)).getString("taskId");
        JSONObject task = tasks().getJSONObject(0);
        assertEquals(taskId, task.getString("taskId"));
        assertEquals("uploading", task.getString("status"));
        assertEquals("q", task.getString("title"));
        await(() -> saw("completed") || saw("failed"));
        module.getAllTaskFileStatus(results::add);
        JSONObject all = ((JSONArray) results.get(results.size() - 1)).getJSONObject(0);
        assertEquals("completed", all.getString("status"));
        JSONObject file = all.getJSONArray("fileStatuses").getJSONObject(0);
        assertEquals("q.jpg", file.getString("fileName"));
        assertEquals("image", file.getString("fileType"));
        assertTrue(registered(file.getString("fileId"), file.getString("fileUrl")));
        assertEquals("[\"completed\"]", fileStatuses(taskId));
    }

    @Test
    public void job10StatusCallbackThrottlesProgressTo200msKeepingTheNewest() {
        // Three progress broadcasts at once: 10 is delivered immediately, while 20 and 30 wait and
        // only the newest, 30, survives.
        broadcast("progress", 10, "progress", 20, "progress", 30);
        assertEquals("[10]", progresses());
        idle(190);
        assertEquals("[10]", progresses());
        // The window closes at 200 ms: 190 ms shows nothing new, and 190 + 20 = 210 releases the
        // held 30.
        idle(20);
        assertEquals("[10,30]", progresses());
        // a key or per-file event goes at once and drops the progress still waiting
        broadcast("progress", 40, "file_completed", 100);
        idle(500);
        // The held 40 never appears, and nothing is released later either.
        assertEquals("[10,30,100]", progresses());
        // a null callback unregisters
        module.setUploadStatusCallback(null);
        broadcast("completed", 100);
        // Still 3 events: after unregistering, the completed broadcast reaches no callback.
        assertEquals(3, events.size());
    }

    @Test
    public void aFailedUploadLeavesThePendingTaskUnsubmitted() throws Exception {
        pick("{}");
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiParams:{},apiUrl:'" + api("fails") + "',localFile:[{fileName:'gone.txt',filePath:'/nowhere/gone.txt'}]}"), results::add);
        await(() -> saw("failed") || saw("completed"));
        assertEquals(Arrays.asList("started", "file_started", "failed"), statuses());
        // The task stays pending, and 6 s of fake time (more than the 2 s retry spacing) still
        // posts nothing to the API.
        assertEquals("pending", tasks().getJSONObject(0).getString("status"));
        assertEquals("[\"failed\"]", fileStatuses(((JSONObject) results.get(0)).getString("taskId")));
        idle(6000);
        assertEquals(0, submits("fails").size());
    }

    @Test
    public void submissionIsTriedThreeTimes2sApartThenApiFailed() throws Exception {
        pick("{}");
        // The backend answers this path with HTTP 500, as the final event's message shows.
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiParams:{},apiUrl:'" + api("r/fail") + "',localFile:[{fileName:'r.txt',filePath:'"
                + file("r.txt", 10) + "'}]}"), results::add);
        await(() -> saw("completed") || saw("failed"));
        // uptimeMillis is Robolectric's fake clock, which only idle() advances. Three tries 2 s
        // apart therefore span at least 2 × 2000 = 4000 ms of it.
        long completedAt = SystemClock.uptimeMillis();
        await(() -> saw("api_failed") || saw("api_success"));
        assertTrue(SystemClock.uptimeMillis() - completedAt >= 4000);
        assertEquals(3, submits("r/fail").size());
        assertEquals(Arrays.asList("started", "file_started", "file_completed", "completed", "api_failed"), statuses());
        assertTrue(events.get(events.size() - 1).getString("message").startsWith("HTTP 500: "));
    }

    @Test
    public void theCampusActivityApiGetsFileUrlObjects() throws Exception {
        pick("{}");
        String v = file("v.mp4", 2000);
        // Registers a 16x9 frame at time 0 for this path so the first-frame grab succeeds and a
        // thumbnail can be uploaded.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame(v, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        String url = StandIns.backendUrl + "/api/v1/campusActivityMain/uploadCampusActivityFiles";
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiParams:{activityId:3},apiUrl:'" + url + "',localFile:[{fileName:'v.mp4',filePath:'"
                + v + "',fileType:'video',duration:12000,other:{width:16,height:9}}]}"), results::add);
        await(() -> saw("api_success") || saw("api_failed") || saw("failed"));
        JSONObject info = JSON.parseObject(submits("campusActivityMain/uploadCampusActivityFiles").get(0)[2]).getJSONArray("fileInfos").getJSONObject(0);
        // For this endpoint the body differs: fileType is numeric, duration moves under other, and
        // fileUrl carries an object with video and thumbnail ids and urls in place of a fileId
        // string.
        assertEquals(4, info.getIntValue("fileType"));
        assertEquals(12000, info.getJSONObject("other").getIntValue("duration"));
        assertNull(info.get("fileId"));
        JSONObject fileUrl = info.getJSONObject("fileUrl");
        assertEquals("video", fileUrl.getString("fileType"));
        assertTrue(registered(fileUrl.getString("fileId"), fileUrl.getString("fileUrl")));
        assertTrue(registered(fileUrl.getString("thumbnailFileId"), fileUrl.getString("thumbnailFileUrl")));
    }

    // ---- helpers: the page's and the user's parts ----

    /** The page's selection call (it also gives the module its backend url); the user picks the media. */
    private void pick(String options, LocalMedia... picked) {
        // Granting storage permissions up front lets the selection proceed without a permission
        // prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        JSONObject o = JSON.parseObject(options);
        // token and url are always overwritten, so every test reaches the same backend with the
        // same bearer token.
        o.put("token", "tk");
        o.put("url", StandIns.backendUrl);
        o.put("mediaType", 1);
        o.put("camera", 0);
        // PictureSelector ignores a create() within 600 ms of its last one (kept across tests)
        ReflectionHelpers.setStaticField(DoubleUtils.class, "lastClickTime", 0L);
        idle(1000);
        module.asyncSelectMediaWithBackgroundUpload(o, results::add);
        // Runs whatever the selection call posted to the main looper before any picked media are
        // delivered.
        shadowOf(Looper.getMainLooper()).idle();
        if (picked.length > 0) {
            // Hands the list straight to the selector's result listener, as if the user had
            // confirmed a choice in the gallery.
            SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(picked)));
        }
    }

    private static String api(String name) {
        return StandIns.backendUrl + "/api/v1/" + name;
    }

    /** The bodies the submit API stand-in recorded for one path: path, Authorization, body. */
    private static List<String[]> submits(String name) throws Exception {
        // r[0] is the request path, so a name matches only its exact /api/v1/ path.
        return StandIns.rows("submits.tsv").stream().filter(r -> r[0].equals("/api/v1/" + name)).collect(Collectors.toList());
    }

    /** The backend registered this id for this url, and the OSS stand-in holds the object. */
    private static boolean registered(String fileId, String fileUrl) throws Exception {
        boolean known = StandIns.rows("files.tsv").stream().anyMatch(r -> r[0].equals(fileId) && r[1].equals(fileUrl));
        // The part after the first .com/ (5 characters) is the object key under standin-bucket;
        // registration alone is not enough, the object must exist too.
        return known && new File(StandIns.ossDir, "standin-bucket/" + fileUrl.substring(fileUrl.indexOf(".com/") + 5)).isFile();
    }

    private String fileStatuses(String taskId) {
        module.getTaskFileStatus(taskId, results::add);
        return JSON.toJSONString(((JSONArray) results.get(results.size() - 1)).stream().map(f -> ((JSONObject) f).getString("status")).collect(Collectors.toList()));
    }

    private void broadcast(Object... statusAndProgress) {
        // Arguments are read in status/progress pairs; an odd count would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < statusAndProgress.length; i += 2) {
            Intent intent = new Intent(SelectMediaModule.UPLOAD_STATUS_ACTION)
                    .putExtra("taskId", "t").putExtra("status", (String) statusAndProgress[i])
                    .putExtra("progress", (int) statusAndProgress[i + 1]);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
        // A single idle after all sends, so one burst exercises the throttle as a group.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String progresses() {
        // Events without a progress value count as 0.
        return JSON.toJSONString(events.stream().map(e -> e.getIntValue("progress")).collect(Collectors.toList()));
    }

    private static LocalMedia media(String name, String path, String mimeType) {
        LocalMedia m = new LocalMedia();
        m.setFileName(name);
        m.setPath(path);
        m.setRealPath(path);
        m.setMimeType(mimeType);
        m.setWidth(40);
        m.setHeight(30);
        return m;
    }

    private String jpeg(String name) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }

    private String file(String name, long size) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength makes a zero-filled file of the exact size, and writing the name at the
            // start does not grow it as long as the name is shorter.
            r.setLength(size);
            r.write(name.getBytes());
        }
        return f.getAbsolutePath();
    }

    /** Sizes of the complete objects the OSS stand-in holds under a path (a cancelled PUT may leave a stub). */
    private String sizes(String uploadPath) {
        // Only lengths exactly 1000 or BIG are kept, so a cut-off upload never counts as stored.
        return JSON.toJSONString(Arrays.stream(stored(uploadPath)).map(File::length).filter(n -> n == 1000 || n == BIG).sorted().collect(Collectors.toList()));
    }

    private File[] stored(String uploadPath) {
        File[] files = new File(StandIns.ossDir, "standin-bucket/" + uploadPath).listFiles();
        // listFiles returns null for a missing directory, which is reported as no files.
        return files == null ? new File[0] : files;
    }

    private JSONArray tasks() {
        module.getUploadTasks(results::add);
        return (JSONArray) results.get(results.size() - 1);
    }

    private String taskStatuses() {
        // Sorting makes the comparison independent of the order the service lists tasks in.
        return JSON.toJSONString(tasks().stream().map(t -> ((JSONObject) t).getString("status")).sorted().collect(Collectors.toList()));
    }

    private List<String> statuses() {
        // Progress events are dropped because how many arrive depends on timing.
        return events.stream().map(e -> e.getString("status")).filter(s -> !"progress".equals(s)).collect(Collectors.toList());
    }

    private boolean saw(String status) {
        return statuses().contains(status);
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (fake clock in 50 ms steps) while background threads work, for up to 20 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // The 20 s limit runs on the wall clock. Each round advances fake time 50 ms and then
        // sleeps 10 ms of real time so background threads can progress.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out; events " + events + " results " + results, System.currentTimeMillis() < end);
            idle(50);
        }
    }
}
