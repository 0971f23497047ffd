package io.dcloud.uniplugin;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.example.HostExample.HostActivity;
import io.dcloud.uniplugin.utils.UploadService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-10: background uploads in UploadService, the submit API, task control and queries, status callback. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {
    private HostActivity activity;
    private SelectMediaModule module;
    private final List<Object> results = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new SelectMediaModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        // the system's part of bindService: create the declared service and hand its binder over
        Intent intent = new Intent(activity, UploadService.class);
        UploadService service = Robolectric.buildService(UploadService.class, intent).create().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, UploadService.class), service.onBind(intent));
    }

    @Test
    public void progressIsThrottledTo200msKeepingTheNewest() {
        module.setUploadStatusCallback(data -> events.add((JSONObject) data));
        broadcast("progress", 10, "progress", 20, "progress", 30);
        assertEquals("[10]", progresses());
        idle(190);
        assertEquals("[10]", progresses());
        idle(20);
        assertEquals("[10,30]", progresses());
        // a key or per-file event goes at once and drops the progress still waiting
        broadcast("progress", 40, "file_completed", 100);
        idle(500);
        assertEquals("[10,30,100]", progresses());
        assertEquals("file_completed", events.get(2).getString("status"));
    }

    private void broadcast(Object... statusAndProgress) {
        for (int i = 0; i < statusAndProgress.length; i += 2) {
            Intent intent = new Intent(SelectMediaModule.UPLOAD_STATUS_ACTION)
                    .putExtra("taskId", "t").putExtra("status", (String) statusAndProgress[i])
                    .putExtra("progress", (int) statusAndProgress[i + 1]);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String progresses() {
        JSONArray list = new JSONArray();
        for (JSONObject e : events) list.add(e.getIntValue("progress"));
        return list.toJSONString();
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (fake clock in 50 ms steps) while background threads work, for up to 20 s. */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out; events " + events + " results " + results, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    @Test
    public void probe() throws Exception {
        module.setUploadStatusCallback(data -> events.add((JSONObject) data));
        File f = new File(activity.getCacheDir(), "a.bin");
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[1000]); }
        module.uploadFileAndSubmit(JSON.parseObject("{token:'tk',apiUrl:'http://127.0.0.1:1/x',localFile:[{fileName:'a.bin',filePath:'" + f + "'}]}"), results::add);
        await(() -> events.stream().anyMatch(e -> "failed".equals(e.getString("status"))));
        System.out.println("PROBE " + results + " " + events);
    }
}
