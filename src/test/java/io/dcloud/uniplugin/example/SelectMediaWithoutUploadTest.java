/*
 * Tests asyncSelectMediaWithoutUpload from option parsing to the JSON it returns, driving every
 * screen through Robolectric. The choice sheets and the permission tip are found through
 * ShadowDialog and tapped, answerPermission() answers the system permission prompt, and pick()
 * builds the PictureSelector screen the module starts and hands it the chosen LocalMedia. Each
 * user step is followed by a second of main-looper time, so posted and delayed work runs. Videos
 * get a one-colour first frame through ShadowMediaMetadataRetriever, so the returned thumbnail
 * JPEG can be checked for size and colour. No server is involved, and results collects every
 * callback value in order.
 */
package io.dcloud.uniplugin.example;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.basic.PictureSelectorTransparentActivity;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.uniplugin.SelectMediaModule;
import io.dcloud.uniplugin.example.HostExample.HostActivity;
import uni.dcloud.io.uniplugin_module.R;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** asyncSelectMediaWithoutUpload: sheets, permission tip, PictureSelector, 4K rule, local file info. */
@RunWith(RobolectricTestRunner.class)
public class SelectMediaWithoutUploadTest {
    /**
     * Extras of the platform's permission request intent, for the requested names and the grant
     * results; answerPermission reads the first and replies with both.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    /**
     * Granted up front in tests that skip the storage tip.
     */
    private static final String[] STORAGE = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    private HostActivity activity;
    private SelectMediaModule module;
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        module = new SelectMediaModule();
        module.mUniSDKInstance = new UniSDKInstance(activity);
        activity.module = module;
        // a fresh app process: PictureSelector's double-tap guard is unset and the clock runs on
        Field last = DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        // A second of looper time lets the activity's start-up work finish.
        idle();
    }

    @Test
    public void picksTwoVideosThroughSheetPermissionAndGallery() throws Exception {
        // camera:1 makes the video sheet offer a take-video button; appName is expected at the
        // start of the tip's description.
        call("{token:'t1', mediaType:2, camera:1, maxCount:9, videoTime:10, appName:'家园'}");
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing() && sheet.findViewById(R.id.take_videos_button) != null);
        // Choosing from the gallery without storage permission brings up the tip dialog first.
        tap(sheet, R.id.select_videos_button);

        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals("存储权限使用说明", text(tip, R.id.tv_permission_title));
        assertTrue(text(tip, R.id.tv_permission_desc).startsWith("家园需要您的存储权限"));
        tap(tip, R.id.btn_go_auth);
        // Granting lets the module go on to start the gallery screen.
        answerPermission(true, false);

        // A different colour per video lets assertVideo tell the thumbnails apart; results keep
        // the pick order.
        LocalMedia wide = video("/sdcard/DCIM/wide.mp4", 1920, 1080, 6000, Color.RED);
        LocalMedia tall = video("/sdcard/DCIM/tall.mp4", 1080, 1920, 9500, Color.BLUE);
        pick(PictureSelectorSupporterActivity.class, wide, tall);

        assertEquals(1, results.size());
        JSONArray files = (JSONArray) results.get(0);
        assertEquals(2, files.size());
        assertVideo(files.getJSONObject(0), "wide.mp4", 1920, 1080, 6000, Color.RED);
        assertVideo(files.getJSONObject(1), "tall.mp4", 1080, 1920, 9500, Color.BLUE);
    }

    @Test
    public void fourKVideosAreLeftOutInBothOrientations() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        call("{token:'t2', mediaType:2, camera:0, videoTime:10}");
        // 3840x2160 and 2160x3840 are 4K in either orientation and are left out with a toast;
        // 2560x1440 and 1440x2560 pass, in pick order.
        pick(PictureSelectorSupporterActivity.class,
                video("/sdcard/a.mp4", 3840, 2160, 3000, Color.GREEN),
                video("/sdcard/b.mp4", 2560, 1440, 3000, Color.GREEN),
                video("/sdcard/c.mp4", 2160, 3840, 3000, Color.GREEN),
                video("/sdcard/d.mp4", 1440, 2560, 3000, Color.GREEN));
        assertTrue(ShadowToast.showedCustomToast("不支持 4K 视频", R.id.tv_hint_value));
        JSONArray files = (JSONArray) results.get(0);
        assertEquals(2, files.size());
        assertEquals("b.mp4", files.getJSONObject(0).getString("fileName"));
        assertEquals("d.mp4", files.getJSONObject(1).getString("fileName"));

        // only 4K picked: nothing is sent
        call("{token:'t2', mediaType:2, camera:0, videoTime:10}");
        // Both picks are 4K, so no callback is made and results still holds only the first call's
        // array.
        pick(PictureSelectorSupporterActivity.class,
                video("/sdcard/e.mp4", 3840, 2160, 3000, Color.GREEN),
                video("/sdcard/f.mp4", 2160, 3840, 3000, Color.GREEN));
        assertEquals(1, results.size());
    }

    @Test
    public void sheetCancelReturnsEmptyArray() {
        call("{token:'t3'}");
        // With no mediaType the first sheet is shown; its cancel closes it and answers with an
        // empty array.
        Dialog more = ShadowDialog.getLatestDialog();
        tap(more, R.id.select_cancel);
        assertFalse(more.isShowing());
        assertEquals("[]", JSON.toJSONString(results.get(0)));

        // With mediaType 0, select videos opens a second sheet whose cancel also answers an empty
        // array, the second result.
        call("{token:'t3', mediaType:0}");
        tap(ShadowDialog.getLatestDialog(), R.id.select_videos_button);
        Dialog videoSheet = ShadowDialog.getLatestDialog();
        assertTrue(videoSheet.isShowing() && videoSheet.findViewById(R.id.take_videos_button) != null);
        tap(videoSheet, R.id.select_cancel);
        assertEquals(2, results.size());
        assertEquals("[]", JSON.toJSONString(results.get(1)));
    }

    @Test
    public void deniedCameraSendsNothingAndPermanentDenialOpensSettings() {
        call("{token:'t4', mediaType:0, appName:'家园'}");
        tap(ShadowDialog.getLatestDialog(), R.id.select_images_button);
        // The take-photo button needs the camera, so its tip comes up first.
        tap(ShadowDialog.getLatestDialog(), R.id.take_images_button);
        Dialog tip = ShadowDialog.getLatestDialog();
        assertEquals("相机权限使用说明", text(tip, R.id.tv_permission_title));
        // Cancelling the tip starts nothing and makes no callback.
        tap(tip, R.id.btn_cancel);
        assertFalse(tip.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // denied, the system may ask again
        askCamera();
        // Denied while the rationale may still show: no settings page opens.
        answerPermission(false, true);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // denied for good: the settings page opens with the toast
        askCamera();
        // Denied with no rationale is the case expected to open the app's settings page with a
        // toast.
        answerPermission(false, false);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
        assertTrue(ShadowToast.showedCustomToast("请前往“设置-应用信息-权限管理,开启APP的相关权限", R.id.tv_hint_value));
        // No callback has been made through all the denials.
        assertTrue(results.isEmpty());

        // granted at last: the camera opens and the photo comes back as an image
        askCamera();
        answerPermission(true, false);
        // With camera permission the module starts PictureSelectorTransparentActivity, whose pick
        // comes back as an image.
        pick(PictureSelectorTransparentActivity.class, media("/sdcard/Pictures/p.png", "image/png", 800, 600));
        JSONObject image = ((JSONArray) results.get(0)).getJSONObject(0);
        assertEquals("image", image.getString("fileType"));
        // For an image, other holds only width and height.
        assertEquals("{\"width\":800,\"height\":600}", image.getJSONObject("other").toJSONString());
    }

    private void askCamera() {
        // mediaType 1 with camera 1 shows a sheet with the take-photo button, whose tip then leads
        // to the system prompt.
        call("{token:'t4', mediaType:1, camera:1}");
        tap(ShadowDialog.getLatestDialog(), R.id.take_images_button);
        tap(ShadowDialog.getLatestDialog(), R.id.btn_go_auth);
    }

    @Test
    public void callWithoutTokenGetsNoCallback() {
        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        call("{token:'t5'}");
        tap(ShadowDialog.getLatestDialog(), R.id.select_cancel);
        // The cancel on the call with a token answered once.
        assertEquals(1, results.size());

        // the earlier token's callback must not answer a call that has none
        call("{mediaType:2, camera:0}");
        // The pick for the call without a token must add no result.
        pick(PictureSelectorSupporterActivity.class, video("/sdcard/g.mp4", 1280, 720, 2000, Color.GREEN));
        call("{}");
        tap(ShadowDialog.getLatestDialog(), R.id.select_cancel);
        // Neither tokenless call, the pick nor the empty cancel, added a result.
        assertEquals(1, results.size());
    }

    private void call(String options) {
        module.asyncSelectMediaWithoutUpload(JSON.parseObject(options), results::add);
        idle();
    }

    /** The user taps a button a moment after the screen shows. */
    private void tap(Dialog dialog, int id) {
        // performClick runs the listener at once; idle() then runs what it posted.
        dialog.findViewById(id).performClick();
        idle();
    }

    private void idle() {
        // idleFor moves the clock forward, so tasks posted with delays up to a second run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The user answers the system prompt that the module's request opened. */
    private void answerPermission(boolean grant, boolean askAgain) {
        // The module's request shows up as an activity started for result with the
        // REQUEST_PERMISSIONS action.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Drops the same request from the started-activities queue, so the next
        // getNextStartedActivity returns what the module starts after the answer.
        shadowOf(activity).getNextStartedActivity();
        String[] names = request.getStringArrayExtra(NAMES);
        int[] answers = new int[names.length];
        // Every requested name gets the same answer.
        Arrays.fill(answers, grant ? PERMISSION_GRANTED : PERMISSION_DENIED);
        for (String name : names) {
            // Granting in the shadow application too makes later permission checks agree with the
            // answer.
            if (grant) shadowOf(activity.getApplication()).grantPermissions(name);
            // Sets whether a rationale would show for each name; false together with a denial is
            // the case the tests treat as permanent.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(name, askAgain);
        }
        // The result carries the names and answers under the platform's extras.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, answers));
        idle();
    }

    /** The picker the module started comes up and hands back the user's choice through its own listener. */
    private void pick(Class<? extends Activity> picker, LocalMedia... chosen) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The module must have started exactly this picker class.
        assertEquals(picker.getName(), started.getComponent().getClassName());
        // The picker screen is created from the started intent and set up before the choice is
        // delivered.
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(picker, started).setup();
        idle();
        // The listener stored in PictureSelector's shared config receives the choice as if the
        // user had confirmed it.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(chosen)));
        // The screen is torn down and the shared config destroyed, so the next call starts clean.
        screen.pause().stop().destroy();
        SelectorProviders.getInstance().destroy();
        idle();
    }

    private static LocalMedia media(String path, String mimeType, int width, int height) {
        LocalMedia media = new LocalMedia();
        media.setPath(path);
        media.setRealPath(path);
        media.setFileName(new File(path).getName());
        media.setMimeType(mimeType);
        media.setWidth(width);
        media.setHeight(height);
        return media;
    }

    /** A video in the media store whose first frame (t = 0) is one colour. */
    private static LocalMedia video(String path, int width, int height, long duration, int color) {
        // The frame is a tenth of the video in each dimension, e.g. 1920x1080 gives 192x108, the
        // size assertVideo expects of the thumbnail.
        Bitmap frame = Bitmap.createBitmap(width / 10, height / 10, Bitmap.Config.ARGB_8888);
        frame.eraseColor(color);
        // Registered for the path at time 0, the frame read for the thumbnail.
        ShadowMediaMetadataRetriever.addFrame(path, 0, frame);
        LocalMedia media = media(path, "video/mp4", width, height);
        media.setDuration(duration);
        return media;
    }

    private static void assertVideo(JSONObject file, String name, int width, int height, long duration, int color) throws Exception {
        assertEquals(name, file.getString("fileName"));
        // Every video checked here was given a path under /sdcard/DCIM.
        assertEquals("/sdcard/DCIM/" + name, file.getString("filePath"));
        assertEquals("video", file.getString("fileType"));
        JSONObject other = file.getJSONObject("other");
        assertEquals(width, other.getIntValue("width"));
        assertEquals(height, other.getIntValue("height"));
        assertEquals(duration, other.getLongValue("duration"));
        String thumbnail = file.getString("thumbnailPath");
        byte[] jpeg = Files.readAllBytes(new File(thumbnail).toPath());
        // FF D8 FF begins a JPEG file.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8 && jpeg[2] == (byte) 0xFF);
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(width / 10, decoded.getWidth());
        assertEquals(height / 10, decoded.getHeight());
        // The centre pixel's red and blue must be within 8 of the colour, leaving room for JPEG
        // loss.
        int pixel = decoded.getPixel(decoded.getWidth() / 2, decoded.getHeight() / 2);
        assertTrue(Math.abs(Color.red(pixel) - Color.red(color)) < 8 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 8);
    }
}
