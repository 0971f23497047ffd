package io.dcloud.uniplugin.example;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the uni-app host's part under Robolectric. Reads the module registration, creates
 * the module, hands it an instance whose context is a started host Activity, calls the @UniJSMethod
 * named by -Dmethod with the JSON of -Doptions, idles the main looper for up to -Dseconds and prints
 * every callback payload as JSON, then the activities the module started.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    /** The host page: forwards its Activity results to the module, as the runtime does. */
    public static class HostActivity extends AppCompatActivity {
        UniModule module;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (module != null) module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Test
    public void run() throws Exception {
        String methodName = System.getProperty("method", "getUploadTasks");
        String options = System.getProperty("options", "{}");
        long deadline = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 5);

        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        JSONObject plugin = JSON.parseObject(read(activity.getAssets().open("dcloud_uniplugins.json")))
                .getJSONArray("nativePlugins").getJSONObject(0).getJSONArray("plugins").getJSONObject(0);
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).newInstance();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        activity.module = module;

        Method method = null;
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no @UniJSMethod " + methodName);
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == UniJSCallback.class) {
                args[i] = (UniJSCallback) data -> System.out.println("callback: " + JSON.toJSONString(data));
            } else if (types[i] == String.class) {
                args[i] = options;
            } else {
                args[i] = JSON.parseObject(options);
            }
        }
        // uiThread: the test thread is Robolectric's main thread
        method.invoke(module, args);

        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started.getComponent());
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
