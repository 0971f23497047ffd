/*
 * Bridges uni-app JS calls to picking images, videos, audio and documents, trimming over-long
 * videos, and uploading the results. Entry points copy their options into shared fields and map
 * the token to the JS callback, so a second call before a result arrives overwrites the first
 * call's settings. Picked items go through getFileInfo, which drops 4K video and sends over-long
 * video to TrimActivity one at a time. They then reach processMediaFiles, which returns local
 * info, uploads through the url API or OSS, or queues a task on the bound UploadService. That
 * service reports by local broadcast, which UploadStatusReceiver forwards, throttled, to a
 * keep-alive JS callback.
 */
package io.dcloud.uniplugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniplugin.bean.MediaFile;
import io.dcloud.uniplugin.utils.OssUploadUtil;
import io.dcloud.uniplugin.utils.ToastUtil;
import io.dcloud.uniplugin.utils.UPloadFileApiCalls;
import io.dcloud.uniplugin.utils.UploadService;
import io.dcloud.uniplugin.utils.VideoUtils;
import uni.dcloud.io.uniplugin_module.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SelectMediaModule extends UniModule {
    /**
     * Request code for NativePageActivity. onActivityResult does not match it, so that result goes
     * to the superclass. It differs from 1001 and 1002 so the three launches can be told apart.
     */
    public static int REQUEST_CODE = 1000;
    /**
     * Block name handed unchanged to every task that addUploadTask creates.
     */
    private static String blockName = "在园活动";
    private static final String TAG = "SelectMediaModule";

    // 媒体类型常量
    private static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;
    /**
     * Audio and document values are not tested in dispatchByMediaType, so a mediaType of 3 or 4
     * there opens the combined image/video sheet. Audio and documents are reached through
     * asyncSelectAudioFunc and asyncSelectDocumentFunc instead.
     */
    private static final int MEDIA_TYPE_AUDIO = 3;
    private static final int MEDIA_TYPE_DOCUMENT = 4;

    // 默认值常量
    private static final int DEFAULT_MAX_COUNT = 100;
    /**
     * In seconds: the value feeds setRecordVideoMaxSecond and, multiplied by 1000, is compared
     * with media durations in milliseconds.
     */
    private static final int DEFAULT_VIDEO_TIME = 300;
    private static final String DEFAULT_APP_NAME = "示例App";
    /**
     * Upload folder used when options carry no uploadPath key; it is passed to the OSS and
     * background-service uploads.
     */
    private static final String DEFAULT_UPLOAD_PATH = "file/files/";
    /**
     * Floor for videoTime, so a requested limit of 0 or 1 second becomes 3.
     */
    private static final int MIN_VIDEO_TIME = 3;
    /**
     * Thresholds for the 4K test in getFileInfo: the long side is compared with the width value
     * and the short side with the height value.
     */
    private static final int VIDEO_4K_WIDTH = 3840;
    private static final int VIDEO_4K_HEIGHT = 2160;

    // 网络请求（全局共享）
    private static final OkHttpClient sharedApiClient = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * Lets submitApi's OkHttp callbacks, the url-upload error path and the OSS progress updates
     * reach the main thread. The status receiver also uses it to schedule delayed progress
     * callbacks.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * JS callbacks keyed by token. A repeated token replaces the earlier callback, and result
     * delivery looks up the callback by whatever token the field holds at that moment.
     */
    private HashMap<String, UniJSCallback> mapCallBack = new HashMap<>();
    /**
     * Selection cap passed to the gallery pickers. maxCountBak keeps the caller's value because
     * the combined sheet's video button forces this to 1 and its image button restores it from the
     * backup.
     */
    private int maxCount;
    private int maxCountBak;
    /**
     * Video limit in seconds, at least MIN_VIDEO_TIME once set by parseOptionsAndDispatch. It
     * decides which videos go to trimming and caps camera recording.
     */
    private int videoTime;
    /**
     * Empty means no url upload: processMediaFiles then returns local file info, and uploadWithOss
     * substitutes a fixed default endpoint.
     */
    private String url;
    private String appName;
    private String uploadPath;
    /**
     * Token of the latest call. It is sent as the Bearer header in submitApi, passed to every
     * upload, and used as the key for callback lookup.
     */
    private String token;
    private String isPublic;
    /**
     * Created lazily by showLoading and reused afterwards. The url path hands it to
     * UPloadFileApiCalls, and the OSS path rewrites its message with progress.
     */
    private ProgressDialog progressDialog;
    /**
     * Videos still waiting for TrimActivity, head first. These are the same MediaFile objects held
     * in allSelectedMediaFiles, so updating one after a trim updates the final list.
     */
    private List<MediaFile> pendingTrimMediaFiles;
    /**
     * Full selection held back while trims run. startNextTrim hands it to processMediaFiles once
     * the trim queue is empty, and videos whose trim fails are removed from it first.
     */
    private List<MediaFile> allSelectedMediaFiles;

    // 标记是否使用OSS上传
    private boolean useOssUpload = false;
    // 标记是否使用后台上传
    private boolean isBackgroundUpload = false;
    // 上传服务
    private UploadService uploadService;
    // 标记服务是否已绑定
    private boolean serviceBound = false;
    // 等待上传的文件列表
    private List<MediaFile> pendingMediaFileList;
    // 上传标题
    private String pendingTitle;
    // 提交接口的参数和地址
    private JSONObject apiParams;
    /**
     * Set by uploadFileAndSubmit and passed to the service by addUploadTask. A background
     * selection started later passes whatever values remain here, or null if none were ever set.
     */
    private String apiUrl;

    // 广播相关
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Keep-alive JS listener for broadcast upload status. The receiver reads this field at each
     * delivery, so replacing it redirects later events without re-registering.
     */
    private UniJSCallback mUploadStatusCallback;
    private UploadStatusReceiver uploadStatusReceiver;

    // JS回调节流：合并高频回调
    private static final long JS_CALLBACK_THROTTLE_MS = 200;
    /**
     * Time of the last throttled progress callback. It starts at 0, so the first progress update
     * goes out at once.
     */
    private long lastJsCallbackTime = 0;
    /**
     * Latest progress update not yet sent. Newer updates overwrite it, so only the most recent one
     * within a window reaches JS.
     */
    private JSONObject pendingCallbackData = null;
    /**
     * Delayed sender scheduled on mainHandler. Non-null means a flush is already pending, so no
     * second one is posted.
     */
    private Runnable pendingCallbackRunnable = null;

    // 服务连接
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder comes from UploadService in this process, so the cast gives direct access
            // to the service object.
            UploadService.UploadBinder binder = (UploadService.UploadBinder) service;
            uploadService = binder.getService();
            serviceBound = true;
            // Flushes files queued by uploadWithOss or uploadFileAndSubmit while the bind was
            // still in progress. addUploadTask does nothing if the queue is empty.
            addUploadTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            // Clearing the reference turns startUpload, pauseUpload and the query methods into
            // no-ops or empty-array replies until a new bind.
            uploadService = null;
        }
    };

    // 请求码
    public static final int TRIM_REQUEST_CODE = 1001;
    /**
     * Distinct request codes let onActivityResult tell trim results from document picks. Any other
     * code goes to the superclass.
     */
    public static final int DOCUMENT_REQUEST_CODE = 1002;

    /**
     * 统一的参数解析和路由方法
     *
     * @param options   包含配置信息的JSONObject
     * @param callback  选择完成后的回调函数
     * @param useOss    是否使用OSS上传：true-使用OSS上传并实时回调，false-仅返回本地文件
     * @param backgroundUpload 是否使用后台上传服务
     * @param skipUrl   是否忽略url：true-不走接口上传，直接返回本地文件
     */
    private void parseOptionsAndDispatch(JSONObject options, final UniJSCallback callback, boolean useOss, boolean backgroundUpload, boolean skipUrl) {
        // Sets the shared fields that later steps read: the flags steer processMediaFiles and
        // uploadWithOss, and the limits steer the pickers and the trim check. Any exception is
        // printed and the call ends with no UI and no callback.
        try {
            useOssUpload = useOss;
            isBackgroundUpload = backgroundUpload;
            // 获取token
            token = options.getString("token");
            Log.e(TAG, "asyncSelectMedia--hasToken=" + !TextUtils.isEmpty(token));

            // 保存token和回调函数的映射关系
            if (!TextUtils.isEmpty(token)) {
                // Without a token the callback is not stored, so this selection gets no result
                // back.
                mapCallBack.put(token, callback);
            }

            // A missing or null mediaType gives 0, which routes to the combined image/video sheet. A
            // missing or null camera flag counts as 1, so the capture-or-pick sheet is shown.
            int mediaType = options.getInteger("mediaType") != null ? options.getInteger("mediaType") : 0;
            boolean isCamera = (options.getInteger("camera") != null ? options.getInteger("camera") : 1) == 1;
            maxCount = options.getInteger("maxCount") != null ? options.getInteger("maxCount") : DEFAULT_MAX_COUNT;
            maxCountBak = maxCount;
            // For example videoTime 1 gives 3, a missing value gives 300, and 600 stays 600.
            videoTime = Math.max(MIN_VIDEO_TIME, options.getInteger("videoTime") != null ? options.getInteger("videoTime") : DEFAULT_VIDEO_TIME);
            // When skipUrl is true the url is forced empty, so processMediaFiles returns local file
            // info instead of uploading through the url.
            url = skipUrl ? "" : (options.containsKey("url") ? options.getString("url") : "");
            // The defaults apply only when the key is absent. A key that is present with a null
            // value stores null.
            uploadPath = options.containsKey("uploadPath") ? options.getString("uploadPath") : DEFAULT_UPLOAD_PATH;
            appName = options.containsKey("appName") ? options.getString("appName") : DEFAULT_APP_NAME;

            dispatchByMediaType(mediaType, isCamera);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 按 mediaType + isCamera 路由到具体的 picker / sheet。
     */
    private void dispatchByMediaType(int mediaType, boolean isCamera) {
        // Image and video types open a take-or-pick sheet when camera is on and go straight to the
        // gallery otherwise. Every other value opens the combined sheet, whose buttons call back
        // here with camera on.
        if (MEDIA_TYPE_IMAGE == mediaType) {
            if (isCamera) {
                showImageBottomSheetDialog();
            } else {
                pickImages();
            }
        } else if (MEDIA_TYPE_VIDEO == mediaType) {
            if (isCamera) {
                showVideoBottomSheetDialog();
            } else {
                pickVideos();
            }
        } else {
            // 其他类型：显示图片/视频选择面板
            showMoreSheetDialog();
        }
    }

    /**
     * uiThread=true makes the framework run this on the main thread, which the dialogs and pickers
     * need. Results are uploaded over OSS in the foreground before the callback fires.
     */
    @UniJSMethod(uiThread = true)
    public void asyncSelectMediaFunc(JSONObject options, final UniJSCallback callback) {
        // useOssUpload=true, isBackgroundUpload=false, skipUrl=false
        parseOptionsAndDispatch(options, callback, true, false,false);
    }

    @UniJSMethod(uiThread = true)
    public void asyncSelectAudioFunc(JSONObject options, final UniJSCallback callback) {
        // Unlike the media entry, this leaves videoTime and maxCountBak untouched and keeps url
        // from the options. It goes straight to the audio gallery with no sheet.
        try {
            useOssUpload = true;
            isBackgroundUpload = false;
            // 获取token
            token = options.getString("token");
            Log.e(TAG, "asyncSelectAudio--hasToken=" + !TextUtils.isEmpty(token));

            if (!TextUtils.isEmpty(token)) {
                mapCallBack.put(token, callback);
            }
            // Defaults to one file when maxCount is absent, instead of the media default of 100.
            maxCount = options.getInteger("maxCount") != null ? options.getInteger("maxCount") : 1;
            uploadPath = options.containsKey("uploadPath") ? options.getString("uploadPath") : DEFAULT_UPLOAD_PATH;
            appName = options.containsKey("appName") ? options.getString("appName") : DEFAULT_APP_NAME;
            url = options.containsKey("url") ? options.getString("url") : "";
            isPublic = options.containsKey("isPublic") ? options.getString("isPublic") : "";
            pickAudio();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @UniJSMethod(uiThread = true)
    public void asyncSelectDocumentFunc(JSONObject options, final UniJSCallback callback) {
        // The system chooser picks one file. onActivityResult copies it into the cache, and it is
        // then uploaded over OSS.
        try {
            useOssUpload = true;
            isBackgroundUpload = false;
            // 获取token
            token = options.getString("token");
            Log.e(TAG, "asyncSelectDocument--hasToken=" + !TextUtils.isEmpty(token));

            if (!TextUtils.isEmpty(token)) {
                mapCallBack.put(token, callback);
            }
            maxCount = options.getInteger("maxCount") != null ? options.getInteger("maxCount") : 1;
            uploadPath = options.containsKey("uploadPath") ? options.getString("uploadPath") : DEFAULT_UPLOAD_PATH;
            appName = options.containsKey("appName") ? options.getString("appName") : DEFAULT_APP_NAME;
            url = options.containsKey("url") ? options.getString("url") : "";
            pickDocument();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==================== JSON 构建 ====================

    /**
     * 构建本地文件列表的JSONArray
     */
    private JSONArray buildLocalResultJsonArray(List<MediaFile> localMediaFileList) {
        // Builds the list returned when no upload happens: name, path, type and the other block
        // for each file, in input order. An empty list gives an empty array.
        JSONArray resultArray = new JSONArray();
        for (MediaFile file : localMediaFileList) {
            JSONObject resultObj = new JSONObject();
            resultObj.put("fileName", file.getFileName());
            resultObj.put("filePath", file.getFilePath());
            // Type is chosen in this order: video, audio, document (application/ or text/), then
            // image for anything else. So image/png and an unrecognised type such as font/ttf both
            // report image.
            if (file.getMimeType().startsWith("video/")) {
                resultObj.put("fileType", "video");
                // 生成视频封面
                String cover = VideoUtils.getVideoSnapShotUrl(mUniSDKInstance.getContext(), file.getFilePath());
                resultObj.put("thumbnailPath", cover);
            } else if (file.getMimeType().startsWith("audio/")) {
                resultObj.put("fileType", "audio");
            } else if (isDocumentMimeType(file.getMimeType())) {
                resultObj.put("fileType", "document");
            } else {
                resultObj.put("fileType", "image");
            }
            JSONObject otherObj = buildOtherJson(file);
            resultObj.put("other", otherObj);
            resultArray.add(resultObj);
        }
        return resultArray;
    }

    /**
     * 构建上传后文件列表的JSONArray
     */
    private JSONArray buildUploadedResultJsonArray(List<MediaFile> uploadMediaFileList) {
        // uploadResult and firstShotResult hold JSON strings whose fileId and fileUrl are copied
        // out. An empty string leaves those keys out of the entry.
        JSONArray resultArray = new JSONArray();
        for (MediaFile file : uploadMediaFileList) {
            JSONObject resultObj = new JSONObject();
            if (!TextUtils.isEmpty(file.getUploadResult())) {
                JSONObject resultJson = JSONObject.parseObject(file.getUploadResult());
                resultObj.put("fileId", resultJson.get("fileId"));
                resultObj.put("fileUrl", resultJson.get("fileUrl"));
            }
            if (file.getMimeType().startsWith("video/")) {
                resultObj.put("fileType", "video");
                // Thumbnail keys come from the separate upload of the video's first frame, when
                // that result is present.
                if (!TextUtils.isEmpty(file.getFirstShotResult())) {
                    JSONObject resultJson = JSONObject.parseObject(file.getFirstShotResult());
                    resultObj.put("thumbnailFileId", resultJson.get("fileId"));
                    resultObj.put("thumbnailFileUrl", resultJson.get("fileUrl"));
                }
            } else if (file.getMimeType().startsWith("audio/")) {
                resultObj.put("fileType", "audio");
            } else if (isDocumentMimeType(file.getMimeType())) {
                resultObj.put("fileType", "document");
            } else {
                resultObj.put("fileType", "image");
            }
            JSONObject otherObj = buildOtherJson(file);
            resultObj.put("other", otherObj);
            resultArray.add(resultObj);
        }
        return resultArray;
    }

    /**
     * 构建 other 字段 JSONObject（本地/上传结果共用一份逻辑）
     */
    private JSONObject buildOtherJson(MediaFile file) {
        // Width and height are written for every file. Duration is added only for video and audio,
        // and fileSize only for document types, so an image/jpeg carries just width and height.
        JSONObject otherObj = new JSONObject();
        otherObj.put("width", file.getWidth());
        otherObj.put("height", file.getHeight());
        if (file.getMimeType().startsWith("video/") || file.getMimeType().startsWith("audio/")) {
            otherObj.put("duration", file.getDuration());
        }
        if (isDocumentMimeType(file.getMimeType())) {
            otherObj.put("fileSize", file.getFileSize());
        }
        return otherObj;
    }

    private boolean isDocumentMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }
        // Any application/ or text/ type counts, for example application/pdf, text/csv, or
        // application/octet-stream, the fallback set in handleDocumentResult and
        // processFileObject.
        return mimeType.startsWith("application/") || mimeType.startsWith("text/");
    }

    /**
     * 统一将 JSON 数组返回给触发本次 asyncSelectMedia* 的 JS 回调（同一线程直接 invoke）。
     */
    private void invokeResultCallback(JSONArray resultArray) {
        // No token means no callback was stored, so the result is dropped. The result goes out
        // through invoke, unlike the status listener, which uses invokeAndKeepAlive.
        if (TextUtils.isEmpty(token)) {
            return;
        }
        UniJSCallback callback = mapCallBack.get(token);
        if (callback != null) {
            Log.d(TAG, "返回文件: " + resultArray.toJSONString());
            callback.invoke(resultArray);
        }
    }

    private void getFileInfo(List<LocalMedia> imageList) {
        // Converts picker results to MediaFile and then either sends them on or starts trimming.
        // The real path becomes the file path, and width and height come from the picker's media
        // entry.
        List<MediaFile> mediaInfoList = new ArrayList<>();
        for (LocalMedia image : imageList) {
            String mimeType = image.getMimeType();
            String fileName = image.getFileName();
            String filePath = image.getRealPath();
            MediaFile mediaFile = new MediaFile(fileName, filePath, mimeType);

            mediaFile.setWidth(image.getWidth());
            mediaFile.setHeight(image.getHeight());

            // Durations are treated as milliseconds, as the comparison with videoTime * 1000 below
            // shows.
            if (mimeType.startsWith("video")) {
                mediaFile.setDuration(image.getDuration());
                // 4K 分辨率判定：基于媒体库宽高，4K 视频不加入结果
                int videoWidth = image.getWidth();
                int videoHeight = image.getHeight();
                Log.d(TAG, "Video resolution: " + videoWidth + "x" + videoHeight);
                // The long side is held against 3840 and the short side against 2160, so portrait
                // video is judged the same way. For example, 3840x2160, 2160x3840 and 2560x2160
                // are skipped, while 1920x1080 and 1440x2560 are kept. If every item is skipped,
                // no JS callback fires.
                if (Math.max(videoWidth, videoHeight) >= VIDEO_4K_WIDTH || Math.min(videoWidth, videoHeight) >= VIDEO_4K_HEIGHT) {
                    Log.d(TAG, "4K video detected, skipping");
                    ToastUtil.showCenter(mUniSDKInstance.getContext(), "不支持 4K 视频");
                    continue;
                }
            } else if (mimeType.startsWith("audio")) {
                mediaFile.setDuration(image.getDuration());
            }

            mediaInfoList.add(mediaFile);
        }

        // Only videos longer than the limit are trimmed. Images, audio and short videos pass
        // unchanged and wait in the same list.
        if (!mediaInfoList.isEmpty()) {
            List<MediaFile> toTrimMediaFiles = new ArrayList<>();
            for (MediaFile mediaFile : mediaInfoList) {
                // Example: with videoTime 300 the limit is 300000 ms, so a 300000 ms video is kept
                // and a 300001 ms one is trimmed.
                if (mediaFile.getMimeType().startsWith("video/") && mediaFile.getDuration() > videoTime * 1000) {
                    toTrimMediaFiles.add(mediaFile);
                }
            }
            if (!toTrimMediaFiles.isEmpty()) {
                // Both lists must be set before startNextTrim, which reads the queue head and
                // later hands the full list on.
                allSelectedMediaFiles = mediaInfoList;
                pendingTrimMediaFiles = toTrimMediaFiles;
                startNextTrim();
            } else {
                processMediaFiles(mediaInfoList);
            }
        }
    }

    private void startNextTrim() {
        // Starts one trim at a time. The head is read but not removed here; onActivityResult
        // removes it when its result returns and then calls back here for the next one.
        if (pendingTrimMediaFiles != null && !pendingTrimMediaFiles.isEmpty()) {
            MediaFile mediaFile = pendingTrimMediaFiles.get(0);
            Intent intent = new Intent(mUniSDKInstance.getContext(), TrimActivity.class);
            intent.putExtra("video_path", mediaFile.getFilePath());
            intent.putExtra("video_time", videoTime);
            // Without an Activity context no trim screen opens, and nothing further happens for
            // this selection.
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, TRIM_REQUEST_CODE);
            }
        } else if (allSelectedMediaFiles != null) {
             // Reached when the queue is empty. An empty list stops in processMediaFiles, for
             // example when every long video's trim was cancelled and nothing else was picked.
             List<MediaFile> list = allSelectedMediaFiles;
             allSelectedMediaFiles = null; // 清空防止重复处理
             processMediaFiles(list);
        }
    }

    private void processMediaFiles(List<MediaFile> mediaInfoList) {
        if (mediaInfoList == null || mediaInfoList.isEmpty()) {
            return;
        }

        // The OSS flag takes precedence over url. Only when the flag is off does an empty url mean
        // local info and a non-empty one mean the url API.
        if (useOssUpload) {
            // 使用阿里云OSS上传
            uploadWithOss(mediaInfoList);
            // Cleared right after the upload starts, so a later processMediaFiles call on this
            // instance takes the url branch unless an entry point sets the flag again.
            useOssUpload = false;
            // 上传完成后会在 uploadWithOss 内部调用 invoke(resultArray)
            return;
        }

        // 如果url为空，则直接返回本地文件信息
        if (url.isEmpty()) {
            // Local branch, reached by asyncSelectMediaWithoutUpload, which forces url empty.
            JSONArray resultArray = buildLocalResultJsonArray(mediaInfoList);
            invokeResultCallback(resultArray);
        } else {
            // 如果url不为空，则通过接口上传并返回上传结果
            showLoading("压缩中...");
            // Compression and upload are delegated to UPloadFileApiCalls, which also receives the
            // progress dialog. The stream's success value is the uploaded list.
            UPloadFileApiCalls uploadFileApiCalls = new UPloadFileApiCalls();
            uploadFileApiCalls.executeApiCalls(mUniSDKInstance.getContext(), token, url, mediaInfoList, progressDialog)
                    .subscribe(uploadMediaFileList -> {
                        hideLoading();
                        // 上传结束：构建 JSON 并按 token 回调
                        JSONArray resultArray = buildUploadedResultJsonArray(uploadMediaFileList);
                        invokeResultCallback(resultArray);
                    }, throwable -> {
                        // The error is shown on the main thread and the JS callback is not
                        // invoked, so JS gets no result for a failed url upload.
                        mainHandler.post(() -> {
                            ToastUtil.showCenter(mUniSDKInstance.getContext(), throwable.getMessage());
                            hideLoading();
                        });
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Trim results arrive in queue order, because startNextTrim launches the next trim only
        // after this handles the previous one.
        if (requestCode == TRIM_REQUEST_CODE) {
            // A trim result with an empty queue is not handled here and goes to the superclass.
            if (pendingTrimMediaFiles == null || pendingTrimMediaFiles.isEmpty()) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            // The head is removed whatever the outcome, so a failed item is not retried.
            MediaFile mediaFile = pendingTrimMediaFiles.remove(0);
            // data can be null, for example on cancel, so the path is read only when an Intent is
            // present.
            String trimmedPath = data == null ? null : data.getStringExtra("trimmed_path");
            if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(trimmedPath)) {
                File trimmedFile = new File(trimmedPath);
                // Duration falls back to end minus start when the trim screen reports none. For
                // example, start 2000 and end 62000 give 60000 ms; an end before the start gives 0
                // and counts as failure.
                long duration = data.getLongExtra("trimmed_duration", 0L);
                if (duration <= 0L) {
                    long startTime = data.getLongExtra("start_time", 0L);
                    long endTime = data.getLongExtra("end_time", 0L);
                    duration = Math.max(0L, endTime - startTime);
                }
                // The trimmed file must exist, be non-empty and have a positive duration before it
                // replaces the original.
                if (trimmedFile.isFile() && trimmedFile.length() > 0L && duration > 0L) {
                    // This is the same object held in allSelectedMediaFiles, so the full list now
                    // carries the trimmed path and duration.
                    mediaFile.setFilePath(trimmedPath);
                    mediaFile.setDuration(duration);
                    startNextTrim();
                    return;
                }
            }

            // 裁剪被取消、失败或产物无效时，从本次结果中剔除该视频。
            if (allSelectedMediaFiles != null) {
                // Removing it from the full list keeps the original over-long video out of the
                // result.
                allSelectedMediaFiles.remove(mediaFile);
            }
            if (!TextUtils.isEmpty(trimmedPath)) {
                File invalidFile = new File(trimmedPath);
                if (invalidFile.exists()) {
                    invalidFile.delete();
                }
            }
            // RESULT_CANCELED gives the cancel message. RESULT_OK with an invalid product, or any
            // other code, gives the failure message.
            String message = resultCode == Activity.RESULT_CANCELED
                    ? "视频裁剪已取消"
                    : "视频裁剪失败，请重试";
            ToastUtil.showCenter(mUniSDKInstance.getContext(), message);
            startNextTrim();
        } else if (requestCode == DOCUMENT_REQUEST_CODE) {
            // 处理文档选择结果
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                // Only one document is read, matching EXTRA_ALLOW_MULTIPLE false in pickDocument.
                Uri selectedDocument = data.getData();
                handleDocumentResult(selectedDocument);
            } else {
                // 用户取消选择
                if (!TextUtils.isEmpty(token)) {
                    // Cancel returns an empty array here, unlike the gallery pickers, whose
                    // onCancel invokes nothing.
                    UniJSCallback callback = mapCallBack.get(token);
                    if (callback != null) {
                        callback.invoke(new JSONArray());
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Copies the chosen content into the app cache so upload code gets a real file path. The copy
     * is then sent through processMediaFiles like picked media.
     */
    private void handleDocumentResult(Uri documentUri) {
        // 获取文件信息
        Context context = mUniSDKInstance.getContext();

        try {
            // 获取文件名和类型
            ContentResolver contentResolver = context.getContentResolver();
            String fileName = null;

            // 尝试从URI获取文件名
            Cursor cursor = contentResolver.query(documentUri, null, null, null, null);
            // The name comes from the DISPLAY_NAME column of the first row when the provider
            // supplies one. The cursor is closed in finally even if reading fails.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (nameIndex >= 0) {
                            fileName = cursor.getString(nameIndex);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }

            // 获取MIME类型
            String mimeType = contentResolver.getType(documentUri);

            // 设置默认值（仅保留文件名部分）
            if (!TextUtils.isEmpty(fileName)) {
                // Keeps only the last path segment, so a name of a/b/report.pdf becomes
                // report.pdf.
                fileName = new File(fileName).getName();
            }
            // Empty, . and .. cannot serve as file names in the cache folder, so they become
            // document.
            if (TextUtils.isEmpty(fileName) || ".".equals(fileName) || "..".equals(fileName)) {
                fileName = "document";
            }

            if (TextUtils.isEmpty(mimeType)) {
                mimeType = "application/octet-stream";
            }

            // 创建临时文件
            File tempDir = new File(context.getCacheDir(), "documents");
            // Created on first use; later documents reuse the folder.
            if (!tempDir.exists()) {
                tempDir.mkdirs();
            }

            // A later document with the same name overwrites the earlier cached copy, because
            // FileOutputStream truncates an existing file.
            File tempFile = new File(tempDir, fileName);
            // The canonical path must lie strictly inside the documents folder. A name resolving
            // elsewhere is rejected, and the catch shows the read-failure toast.
            if (!tempFile.getCanonicalPath().startsWith(tempDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid document name: " + fileName);
            }

            // 将Uri内容复制到临时文件
            long bytesTransferred = 0;
            // Both streams are closed on every path, also when the copy fails partway.
            try (InputStream inputStream = contentResolver.openInputStream(documentUri);
                 FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // Copies in 8 KB chunks and counts bytes, so fileSize is the number actually
                // copied rather than a size reported by the provider.
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                    bytesTransferred += bytesRead;
                }
            }

            // 创建MediaFile对象
            MediaFile mediaFile = new MediaFile(fileName, tempFile.getAbsolutePath(), mimeType);
            // Only this path sets fileSize; buildOtherJson reports it for application/ and text/
            // types.
            mediaFile.setFileSize(bytesTransferred);

            // 处理文件
            List<MediaFile> mediaFiles = new ArrayList<>();
            mediaFiles.add(mediaFile);
            // With useOssUpload set by asyncSelectDocumentFunc, this goes on to uploadWithOss.
            processMediaFiles(mediaFiles);

        } catch (Exception e) {
            // Any failure in the query, the copy or the name check ends here with a toast, and no
            // JS callback is invoked.
            Log.e(TAG, "处理文档失败: " + e.getMessage());
            ToastUtil.showCenter(context, "文件读取失败");
        }
    }

    /**
     * 跳转原生页面
     */
    @UniJSMethod(uiThread = true)
    public void gotoNativePage() {
        // An Activity is needed to start for a result; otherwise nothing happens.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            Intent intent = new Intent(mUniSDKInstance.getContext(), NativePageActivity.class);
            ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE);
        }
    }

    /**
     * 选择媒体（后台上传）
     */
    @UniJSMethod(uiThread = true)
    public void asyncSelectMediaWithBackgroundUpload(JSONObject options, final UniJSCallback callback) {
        // useOssUpload=true, isBackgroundUpload=true, skipUrl=false
        parseOptionsAndDispatch(options, callback, true, true, false);
    }

    /**
     * 启动文件上传任务
     */
    @UniJSMethod(uiThread = true)
    public void startUpload(String taskId) {
        // Both controls do nothing until the service has bound. The task id is the one returned to
        // JS when the task started.
        if (uploadService != null) {
            uploadService.startUpload(taskId);
        }
    }

    /**
     * 暂停文件上传任务
     */
    @UniJSMethod(uiThread = true)
    public void pauseUpload(String taskId) {
        if (uploadService != null) {
            uploadService.pauseUpload(taskId);
        }
    }

    /**
     * 上传文件并提交接口
     */
    @UniJSMethod(uiThread = true)
    public void uploadFileAndSubmit(JSONObject options, final UniJSCallback callback) {
        // Uploads caller-provided local files as a background task, or submits the API at once
        // when there are none. Missing apiParams becomes an empty object, whose absent title
        // leaves pendingTitle null.
        try {
            apiParams = options.containsKey("apiParams") ? options.getJSONObject("apiParams") : new JSONObject();
            apiUrl = options.containsKey("apiUrl") ? options.getString("apiUrl") : "";
            pendingTitle = apiParams.getString("title");
            // Unlike the select entries, a missing token here becomes an empty string.
            token = options.containsKey("token") ? options.getString("token") : "";
            uploadPath = options.containsKey("uploadPath") ? options.getString("uploadPath") : DEFAULT_UPLOAD_PATH;

            if (!TextUtils.isEmpty(token)) {
                mapCallBack.put(token, callback);
            }

            // 如果没有localFile字段，则当作没有文件处理
            List<MediaFile> mediaFileList = new ArrayList<>();
            // localFile may be a JSON array or an object keyed by numeric strings such as "0" and
            // "1". Any other type, or a missing key, gives no files.
            if (options.containsKey("localFile")) {
                Object localFileObj = options.get("localFile");

                // 处理localFile可能是数组或带索引的对象
                if (localFileObj instanceof JSONArray) {
                    // 处理数组格式
                    JSONArray localFileArray = ((JSONArray) localFileObj);
                    for (int i = 0; i < localFileArray.size(); i++) {
                        JSONObject fileObj = localFileArray.getJSONObject(i);
                        processFileObject(fileObj, mediaFileList);
                    }
                } else if (localFileObj instanceof JSONObject) {
                    // 处理带索引的对象格式
                    JSONObject localFileJson = (JSONObject) localFileObj;
                    for (String key : localFileJson.keySet()) {
                        // 只处理数字索引的键
                        try {
                            // parseInt only filters keys: a key like name throws and is skipped,
                            // while 0 or 12 pass. Non-object values under numeric keys are
                            // ignored.
                            Integer.parseInt(key);
                            Object value = localFileJson.get(key);
                            if (value instanceof JSONObject) {
                                JSONObject fileObj = (JSONObject) value;
                                processFileObject(fileObj, mediaFileList);
                            }
                        } catch (NumberFormatException e) {
                            // 忽略非数字键
                            continue;
                        }
                    }
                }
            }

            // With no files the API is submitted directly, and the callback receives the API
            // outcome without a taskId.
            if (mediaFileList.isEmpty()) {
                // 没有文件，直接提交API
                submitApi(apiParams, apiUrl, callback, null);
            } else {
                // The bind completes asynchronously on the main thread, so onServiceConnected runs
                // after this method returns and sees the list stored just below.
                startUploadService();
                pendingMediaFileList = mediaFileList;
                // When already bound the task is added now; otherwise onServiceConnected adds it.
                if (serviceBound && uploadService != null) {
                    addUploadTask();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Errors here reach JS as an object with an error key rather than an array.
            JSONObject errorObj = new JSONObject();
            errorObj.put("error", e.getMessage());
            callback.invoke(errorObj);
        }
    }

    /**
     * 处理文件对象，提取公共逻辑
     */
    private void processFileObject(JSONObject fileObj, List<MediaFile> mediaFileList) {
        // Missing keys become empty strings. Only image and video map to a media MIME type;
        // everything else becomes application/octet-stream, which later counts as a document.
        String fileName = fileObj.containsKey("fileName") ? fileObj.getString("fileName") : "";
        String filePath = fileObj.containsKey("filePath") ? fileObj.getString("filePath") : "";
        String fileType = fileObj.containsKey("fileType") ? fileObj.getString("fileType") : "";

        // 根据文件类型设置mimeType
        String mimeType;
        // The MIME type is fixed per fileType, so image gives image/jpeg whatever the real format.
        if (fileType.equals("image")) {
            mimeType = "image/jpeg";
        } else if (fileType.equals("video")) {
            mimeType = "video/mp4";
        } else {
            mimeType = "application/octet-stream";
        }

        MediaFile mediaFile = new MediaFile(fileName, filePath, mimeType);

        // 设置其他参数
        JSONObject otherObj = fileObj.containsKey("other") ? fileObj.getJSONObject("other") : null;
        // Width and height default to 0 when absent. They are read from other, while duration is
        // read from the top level of the file object.
        if (otherObj != null) {
            mediaFile.setWidth(otherObj.containsKey("width") ? otherObj.getIntValue("width") : 0);
            mediaFile.setHeight(otherObj.containsKey("height") ? otherObj.getIntValue("height") : 0);
        }

        // 如果是视频，设置时长
        if (fileType.equals("video")) {
            mediaFile.setDuration(fileObj.containsKey("duration") ? fileObj.getLongValue("duration") : 0);
        }

        mediaFileList.add(mediaFile);
    }

    /**
     * 提交API
     */
    private void submitApi(JSONObject apiParams, String apiUrl, UniJSCallback callback, String taskId) {
        // Posts apiParams as JSON with the stored token as Bearer auth. The callback receives
        // exactly one object: success, error or processing failure.
        try {
            // 直接使用OkHttp发送请求
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    apiParams.toJSONString()
            );
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .addHeader("Authorization", "Bearer " + token)
                    .addHeader("Content-Type", "application/json")
                    .post(body)
                    .build();

            // enqueue runs the call on OkHttp's threads. Each outcome is posted to mainHandler
            // before the JS callback is invoked.
            sharedApiClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    mainHandler.post(() -> {
                        JSONObject errorObj = new JSONObject();
                        errorObj.put("error", "API submission failed: " + e.getMessage());
                        callback.invoke(errorObj);
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Success needs both an HTTP 2xx status and a body whose JSON has success
                        // true. A 2xx reply with success false or missing is reported as an error
                        // carrying the raw body.
                        if (response.isSuccessful() && response.body() != null) {
                            String res = response.body().string();
                            JSONObject resultObj = JSONObject.parseObject(res);
                            if (resultObj.containsKey("success") && resultObj.getBoolean("success")) {
                                // API 调用成功
                                mainHandler.post(() -> {
                                    JSONObject successObj = new JSONObject();
                                    // taskId is null for direct submissions from
                                    // uploadFileAndSubmit, so the key appears only when a caller
                                    // supplies one.
                                    if (taskId != null) {
                                        successObj.put("taskId", taskId);
                                    }
                                    successObj.put("status", "completed");
                                    successObj.put("apiResponse", resultObj);
                                    callback.invoke(successObj);
                                });
                            } else {
                                // API 调用失败
                                mainHandler.post(() -> {
                                    JSONObject errorObj = new JSONObject();
                                    errorObj.put("error", "API submission failed: " + res);
                                    callback.invoke(errorObj);
                                });
                            }
                        } else {
                            // API 调用失败
                            String res = response.body() != null ? response.body().string() : "";
                            // Non-2xx replies report the status code plus whatever body text there
                            // is.
                            mainHandler.post(() -> {
                                JSONObject errorObj = new JSONObject();
                                errorObj.put("error", "API submission failed: " + response.code() + " " + res);
                                callback.invoke(errorObj);
                            });
                        }
                    } catch (Exception e) {
                        // Reading or parsing the body can throw, for example when it is not JSON;
                        // that becomes a processing error for JS.
                        e.printStackTrace();
                        mainHandler.post(() -> {
                            JSONObject errorObj = new JSONObject();
                            errorObj.put("error", "Failed to process API response: " + e.getMessage());
                            callback.invoke(errorObj);
                        });
                    }
                }
            });
        } catch (Exception e) {
            // Building the request throws on a malformed apiUrl, such as the empty-string default.
            // This is reported synchronously on the calling thread.
            e.printStackTrace();
            JSONObject errorObj = new JSONObject();
            errorObj.put("error", "Failed to submit API: " + e.getMessage());
            callback.invoke(errorObj);
        }
    }

    /**
     * 获取所有上传任务
     */
    @UniJSMethod(uiThread = true)
    public void getUploadTasks(final UniJSCallback callback) {
        // Reads task state from the bound service; before binding, JS gets an empty array.
        if (uploadService != null) {
            List<UploadService.UploadTask> tasks = uploadService.getAllUploadTasks();
            JSONArray taskArray = new JSONArray();

            for (UploadService.UploadTask task : tasks) {
                JSONObject taskObj = buildTaskJson(task);
                taskArray.add(taskObj);
            }
            callback.invoke(taskArray);
            Log.i(TAG, "getUploadTasks called, tasks: " + taskArray.toString());
        } else {
            // 如果服务未启动，返回空数组
            callback.invoke(new JSONArray());
        }
    }

    @UniJSMethod(uiThread = true)
    public void removeUploadTask(String taskId) {
        // No-op until the service is bound.
        if (uploadService != null) {
            uploadService.removeUploadTask(taskId);
        }
    }

    /**
     * 获取任务的文件状态
     */
    @UniJSMethod(uiThread = true)
    public void getTaskFileStatus(String taskId, final UniJSCallback callback) {
        // Unknown task ids and an unbound service both give an empty array.
        if (uploadService != null) {
            UploadService.UploadTask task = uploadService.getUploadTask(taskId);
            if (task != null) {
                JSONArray fileStatusArray = buildFileStatusArray(task);
                Log.i(TAG, "getTaskFileStatus called, taskId: " + taskId + ", fileStatusArray: " + fileStatusArray.toString());
                // 返回文件状态信息
                callback.invoke(fileStatusArray);
            } else {
                callback.invoke(new JSONArray());
            }
        } else {
            // 如果服务未启动，返回空数组
            callback.invoke(new JSONArray());
        }
    }

    /**
     * 构建单个文件的状态JSONObject，同时填充缓存的缩略图和上传结果
     */
    private JSONObject buildFileStatusJson(UploadService.FileUploadStatus fileStatus, MediaFile mediaFile) {
        JSONObject fileStatusObj = new JSONObject();
        try {
            fileStatusObj.put("fileName", fileStatus.fileName);
            fileStatusObj.put("status", fileStatus.status);
            fileStatusObj.put("progress", fileStatus.progress);

            // Without a matching MediaFile, only name, status and progress are reported.
            if (mediaFile == null) return fileStatusObj;

            // 添加文件路径和类型
            fileStatusObj.put("filePath", mediaFile.getFilePath());
            String mimeType = mediaFile.getMimeType();
            // Images and videos get their own type. Anything else, including audio and documents,
            // reports other.
            if (mimeType != null && mimeType.startsWith("image")) {
                fileStatusObj.put("fileType", "image");
            } else if (mimeType != null && mimeType.startsWith("video")) {
                fileStatusObj.put("fileType", "video");
                // 优先使用上传结果中的缩略图 URL，否则使用缓存的本地缩略图路径
                if (!TextUtils.isEmpty(mediaFile.getFirstShotResult())) {
                    // An uploaded first-frame result takes precedence. Parse failures are
                    // swallowed so one bad entry does not break the whole status list.
                    try {
                        JSONObject fileObj = JSONObject.parseObject(mediaFile.getFirstShotResult());
                        if (fileObj.containsKey("fileUrl"))
                            fileStatusObj.put("thumbnailUrl", fileObj.get("fileUrl"));
                        if (fileObj.containsKey("fileId"))
                            fileStatusObj.put("thumbnailFileId", fileObj.get("fileId"));
                    } catch (Exception ignored) {}
                } else {
                    // Otherwise a local cover is generated once and cached on the MediaFile, so
                    // repeated status polls reuse it.
                    String thumb = mediaFile.getCachedThumbnailPath();
                    if (TextUtils.isEmpty(thumb)) {
                        thumb = VideoUtils.getVideoSnapShotUrl(mUniSDKInstance.getContext(), mediaFile.getFilePath());
                        if (!TextUtils.isEmpty(thumb)) mediaFile.setCachedThumbnailPath(thumb);
                    }
                    fileStatusObj.put("thumbnailUrl", thumb);
                }
            } else {
                fileStatusObj.put("fileType", "other");
            }

            // 添加file的url和id（上传完成后）
            if (!TextUtils.isEmpty(mediaFile.getUploadResult())) {
                // fileUrl and fileId appear only after the file's upload result has been stored.
                try {
                    JSONObject fileObj = JSONObject.parseObject(mediaFile.getUploadResult());
                    if (fileObj.containsKey("fileUrl"))
                        fileStatusObj.put("fileUrl", fileObj.get("fileUrl").toString());
                    if (fileObj.containsKey("fileId"))
                        fileStatusObj.put("fileId", fileObj.get("fileId"));
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileStatusObj;
    }

    private JSONArray buildFileStatusArray(UploadService.UploadTask task) {
        JSONArray fileStatusArray = new JSONArray();
        List<UploadService.FileUploadStatus> fileStatusList = task.fileStatusList;
        List<MediaFile> mediaFileList = task.mediaFileList;
        for (int i = 0; i < fileStatusList.size(); i++) {
            UploadService.FileUploadStatus fs = fileStatusList.get(i);
            // Status and media are paired by index. A shorter media list leaves the trailing
            // entries with basic fields only.
            MediaFile mf = i < mediaFileList.size() ? mediaFileList.get(i) : null;
            fileStatusArray.add(buildFileStatusJson(fs, mf));
        }
        return fileStatusArray;
    }

    /**
     * 上传状态的广播接收器
     */
    private class UploadStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing int extras default to 0, and missing strings to null.
            String taskId = intent.getStringExtra("taskId");
            String status = intent.getStringExtra("status");
            int currentFile = intent.getIntExtra("currentFile", 0);
            int totalFiles = intent.getIntExtra("totalFiles", 0);
            int progress = intent.getIntExtra("progress", 0);

            // 构造回调数据
            JSONObject callbackData = new JSONObject();
            callbackData.put("taskId", taskId);
            callbackData.put("status", status);
            callbackData.put("currentFile", currentFile);
            callbackData.put("totalFiles", totalFiles);
            callbackData.put("progress", progress);

            // 添加文件状态信息（如果有）
            String fileStatusesJson = intent.getStringExtra("fileStatuses");
            // fileStatuses arrives as a JSON string and is parsed so JS receives structured data
            // rather than text.
            if (fileStatusesJson != null) {
                Object fileStatusesObj = JSONObject.parse(fileStatusesJson);
                callbackData.put("fileStatuses", fileStatusesObj);
            }
            String message = intent.getStringExtra("message");
            if (message != null) {
                callbackData.put("message", message);
            }

            // 调用全局回调
            if (mUniSDKInstance != null && mUploadStatusCallback != null) {
                // 关键状态立即发送，不受节流影响
                boolean isKey = "completed".equals(status) || "failed".equals(status);
                // 单个文件开始/完成事件同样立即发送
                boolean isFileEvent = "file_started".equals(status) || "file_completed".equals(status);

                // completed, failed, file_started and file_completed go out immediately.
                if (isKey || isFileEvent) {
                    // Dropping the queued progress flush keeps an older progress update from
                    // arriving after a completed or failed event.
                    if (pendingCallbackRunnable != null) {
                        mainHandler.removeCallbacks(pendingCallbackRunnable);
                        pendingCallbackRunnable = null;
                    }
                    pendingCallbackData = null;
                    // Immediate events do not update lastJsCallbackTime, so the window keeps
                    // running from the last progress send.
                    mUploadStatusCallback.invokeAndKeepAlive(callbackData);
                } else {
                    // 进度更新：节流，合并高频回调
                    long now = System.currentTimeMillis();
                    pendingCallbackData = callbackData;

                    // Example: the first update at t=0 is sent at once. One at t=50 is stored and
                    // flushed 150 ms later; one at t=120 replaces it, so the flush at t=200
                    // carries the t=120 data.
                    if (now - lastJsCallbackTime >= JS_CALLBACK_THROTTLE_MS) {
                        // 距离上次回调已超过节流窗口，立即发送
                        lastJsCallbackTime = now;
                        JSONObject dataToSend = pendingCallbackData;
                        pendingCallbackData = null;
                        try {
                            mUploadStatusCallback.invokeAndKeepAlive(dataToSend);
                        } catch (Exception e) {
                            // 忽略回调异常
                        }
                    } else if (pendingCallbackRunnable == null) {
                        // 距离上次回调不足节流窗口，延迟补发
                        long delay = JS_CALLBACK_THROTTLE_MS - (now - lastJsCallbackTime);
                        // The flush sends whatever data is latest when it fires and restarts the
                        // window from that moment.
                        pendingCallbackRunnable = () -> {
                            lastJsCallbackTime = System.currentTimeMillis();
                            JSONObject dataToSend = pendingCallbackData;
                            pendingCallbackData = null;
                            pendingCallbackRunnable = null;
                            if (dataToSend != null && mUploadStatusCallback != null) {
                                try {
                                    mUploadStatusCallback.invokeAndKeepAlive(dataToSend);
                                } catch (Exception e) {
                                    // 忽略回调异常
                                }
                            }
                        };
                        mainHandler.postDelayed(pendingCallbackRunnable, delay);
                    }
                }
            }
        }
    }

    /**
     * 构建任务JSONObject（供 getUploadTasks / getAllTaskFileStatus 复用）
     */
    private JSONObject buildTaskJson(UploadService.UploadTask task) {
        JSONObject taskObj = new JSONObject();
        taskObj.put("taskId", task.taskId);
        taskObj.put("isRunning", task.isRunning);
        taskObj.put("isPaused", task.isPaused);
        taskObj.put("totalFiles", task.totalFiles);
        taskObj.put("currentFileIndex", task.currentFileIndex);
        taskObj.put("title", task.title);
        taskObj.put("blockName", task.blockName);
        taskObj.put("progress", task.progress);
        // Status comes from the flags first, and running wins over paused. Otherwise every file
        // status completed gives completed and anything else pending; a task with no file statuses
        // counts as completed.
        if (task.isRunning) {
            taskObj.put("status", "uploading");
        } else if (task.isPaused) {
            taskObj.put("status", "paused");
        } else {
            boolean allCompleted = true;
            for (UploadService.FileUploadStatus fileStatus : task.fileStatusList) {
                if (!"completed".equals(fileStatus.status)) {
                    allCompleted = false;
                    break;
                }
            }
            taskObj.put("status", allCompleted ? "completed" : "pending");
        }
        return taskObj;
    }

    /**
     * 获取所有任务的文件状态
     */
    @UniJSMethod(uiThread = true)
    public void getAllTaskFileStatus(final UniJSCallback callback) {
        if (uploadService != null) {
            List<UploadService.UploadTask> tasks = uploadService.getAllUploadTasks();
            JSONArray allTaskFileStatuses = new JSONArray();

            for (UploadService.UploadTask task : tasks) {
                JSONObject taskObj = buildTaskJson(task);
                taskObj.put("fileStatuses", buildFileStatusArray(task));
                allTaskFileStatuses.add(taskObj);
            }

            // 返回所有任务的文件状态信息
            callback.invoke(allTaskFileStatuses);
            Log.i(TAG, "getAllTaskFileStatus called, tasks: " + allTaskFileStatuses.toString());
        } else {
            // 如果服务未启动，返回空数组
            callback.invoke(new JSONArray());
        }
    }

    /**
     * 开始上传服务
     */
    private void startUploadService() {
        // Starting the service as well as binding it keeps it running after an unbind, under
        // Android's rules for started services. When already bound nothing is done.
        if (!serviceBound) {
            // 绑定上传服务
            Intent intent = new Intent(mUniSDKInstance.getContext(), UploadService.class);
            mUniSDKInstance.getContext().startService(intent);
            mUniSDKInstance.getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 设置上传状态监听
     */
    @UniJSMethod(uiThread = true)
    public void setUploadStatusCallback(final UniJSCallback callback) {
        // A non-null callback registers the receiver only if none exists; a null one unregisters
        // it.
        this.mUploadStatusCallback = callback;

        // 注册广播接收器
        if (callback != null && uploadStatusReceiver == null) {
            registerUploadStatusReceiver();
        } else if (callback == null) {
            unregisterUploadStatusReceiver();
        }
    }
    /**
     * Local-only selection: OSS upload is off and url is forced empty, so processMediaFiles
     * returns local info.
     */
    @UniJSMethod(uiThread = true)
    public void asyncSelectMediaWithoutUpload(JSONObject options, final UniJSCallback callback) {
        // useOssUpload=false, isBackgroundUpload=false, skipUrl=true
        // return the local file info
        parseOptionsAndDispatch(options, callback, false, false, true);
    }

    /**
     * 注册上传状态广播接收器
     */
    private void registerUploadStatusReceiver() {
        // The broadcast manager is created once and reused for later registrations.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(mUniSDKInstance.getContext());
        }

        uploadStatusReceiver = new UploadStatusReceiver();
        IntentFilter filter = new IntentFilter(UPLOAD_STATUS_ACTION);
        localBroadcastManager.registerReceiver(uploadStatusReceiver, filter);
        Log.i(TAG, "UploadStatusReceiver registered");
    }

    /**
     * 取消注册上传状态广播接收器
     */
    private void unregisterUploadStatusReceiver() {
        if (uploadStatusReceiver != null && localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(uploadStatusReceiver);
            uploadStatusReceiver = null;
            Log.i(TAG, "UploadStatusReceiver unregistered");
        }
    }

    /**
     * Action the receiver filters on; the service's broadcasts must use the same string.
     */
    public static final String UPLOAD_STATUS_ACTION = "com.guanyu.upload.status";

    // ==================== OSS上传 ====================

    /**
     * 阿里云OSS上传
     */
    private void uploadWithOss(List<MediaFile> mediaInfoList) {
        if (mediaInfoList.isEmpty()) {
            return;
        }

        // Background mode only queues the list. The JS callback receives taskId and started from
        // addUploadTask, and later status through the receiver.
        if (isBackgroundUpload) {
            // Stored before the service is started so that onServiceConnected finds it.
            pendingMediaFileList = mediaInfoList;
            startUploadService();
            if (serviceBound && uploadService != null) {
                addUploadTask();
            }
        } else {
            // 显示加载中
            showLoading("上传中...");

            // 如果url为空，使用默认url
            final String finalUrl = url.isEmpty() ? "https://api.upload-service.example" : url;

            // 使用RxJava 3.x逐个上传文件
            final int totalCount = mediaInfoList.size();
            // A single-element array lets the lambda keep a 1-based counter across files.
            final int[] currentIndex = {0};

            // concatMap uploads in list order, one file after another, on an IO thread. toList
            // emits once all have finished; any error ends the chain in the error handler without
            // a JS callback.
            io.reactivex.rxjava3.core.Observable.fromIterable(mediaInfoList)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .concatMap(mediaFile -> {
                    int index = ++currentIndex[0];
                    // 每文件开始前更新一次提示（0%）
                    mainHandler.post(() -> {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.setMessage("上传中... " + index + "/" + totalCount + " (0%)");
                        }
                    });
                    OssUploadUtil uploadUtil = new OssUploadUtil();
                    // 文件级进度回调
                    uploadUtil.setProgressCallback((current, total) -> {
                        // Example: 512 of 2048 bytes gives 25, shown as 2/3 (25%) for the second
                        // of three files.
                        int percent = (int) (current * 100.0 / total);
                        mainHandler.post(() -> {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.setMessage("上传中... " + index + "/" + totalCount + " (" + percent + "%)");
                            }
                        });
                    });
                    // Each file gets a new OssUploadUtil, so its progress callback belongs to that
                    // file alone.
                    return uploadUtil.uploadAndProcess(
                            mUniSDKInstance.getContext(),
                            token,
                            finalUrl,
                            mediaFile,
                            uploadPath
                    );
                })
                .toList()
                .toObservable()
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                    uploadMediaFileList -> {
                        // The result array follows upload order, which is the selection order.
                        hideLoading();
                        // 构建JSON并直接同步返回
                        JSONArray resultArray = buildUploadedResultJsonArray(uploadMediaFileList);
                        invokeResultCallback(resultArray);
                    },
                    throwable -> {
                        hideLoading();
                        ToastUtil.showCenter(mUniSDKInstance.getContext(), throwable.getMessage());
                    }
                );
        }
    }

    private String addUploadTask() {
        // Adds the queued list as a task, passes the submit info, starts the task and returns its
        // id to JS. The queue is then cleared so the direct call and onServiceConnected cannot
        // both add it; an empty string is returned when nothing is queued or no service is bound.
        if (pendingMediaFileList != null && !pendingMediaFileList.isEmpty() && uploadService != null) {
            // 添加到上传服务
            String taskId = uploadService.addUploadTask(
                    token,
                    url,
                    pendingMediaFileList,
                    uploadPath,
                    pendingTitle != null ? pendingTitle : "",
                    blockName
            );

            // 设置API参数和URL
            uploadService.setSubmitInfo(taskId, apiParams, apiUrl, token);

            // 启动上传任务
            uploadService.startUpload(taskId);

            // 返回任务ID
            if (!TextUtils.isEmpty(token)) {
                // Only callers with a token hear about the new task. invoke is one-shot, so later
                // status arrives only through the status listener.
                UniJSCallback callback = mapCallBack.get(token);
                JSONObject resultObj = new JSONObject();
                try {
                    resultObj.put("taskId", taskId);
                    resultObj.put("status", "started");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.invoke(resultObj);
                }
            }
            // 清空等待上传的文件列表
            pendingMediaFileList = null;
            return taskId;
        }
        return "";
    }

    /**
     * 创建透明背景、不变暗的 BottomSheetDialog。
     */
    private BottomSheetDialog createTransparentBottomSheet(int layoutResId) {
        // Requires an Activity context; the cast fails otherwise.
        Activity activity = (Activity) mUniSDKInstance.getContext();
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // Not cancelable, so back presses and outside taps do nothing and the sheet closes only
        // through its buttons.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        if (window != null) {
            // 窗口背景透明
            window.setBackgroundDrawableResource(android.R.color.transparent);
            // dimAmount 0 together with FLAG_DIM_BEHIND leaves the page behind fully visible.
            WindowManager.LayoutParams lp = window.getAttributes();
            // 关闭背景变暗
            lp.dimAmount = 0f;
            window.setAttributes(lp);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // 设置 BottomSheet 内容区域背景为透明
        dialog.setOnShowListener(dialogInterface -> {
            // On show the sheet is forced expanded so all buttons are visible. Its default
            // background is cleared so the layout's own background shows.
            BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
            View bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(android.R.color.transparent);
                com.google.android.material.bottomsheet.BottomSheetBehavior<?> behavior =
                        com.google.android.material.bottomsheet.BottomSheetBehavior.from(bottomSheet);
                behavior.setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        View dialogView = activity.getLayoutInflater().inflate(layoutResId, null);
        dialog.setContentView(dialogView);
        return dialog;
    }

    /**
     * 取消选择并通知 JS 端回调（返回空数组），类似用户取消选择的行为。
     */
    private void cancelSelection(BottomSheetDialog dialog) {
        // Cancel reports an empty array, the same as cancelling the document chooser.
        dialog.dismiss();
        if (!TextUtils.isEmpty(token)) {
            UniJSCallback callback = mapCallBack.get(token);
            if (callback != null) {
                callback.invoke(new JSONArray());
            }
        }
    }

    private void showImageBottomSheetDialog() {
        BottomSheetDialog bottomSheetDialog = createTransparentBottomSheet(R.layout.bottom_sheet_select_image);

        // The camera or picker is launched before the sheet is dismissed. Either choice reaches
        // getFileInfo through the picker result.
        bottomSheetDialog.findViewById(R.id.take_images_button).setOnClickListener(v -> {
            takeImages();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.findViewById(R.id.select_images_button).setOnClickListener(v -> {
            pickImages();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.findViewById(R.id.select_cancel).setOnClickListener(v -> cancelSelection(bottomSheetDialog));

        bottomSheetDialog.show();
    }

    private void showVideoBottomSheetDialog() {
        BottomSheetDialog bottomSheetDialog = createTransparentBottomSheet(R.layout.bottom_sheet_select_video);

        bottomSheetDialog.findViewById(R.id.take_videos_button).setOnClickListener(v -> {
            takeVideos();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.findViewById(R.id.select_videos_button).setOnClickListener(v -> {
            pickVideos();
            bottomSheetDialog.dismiss();
        });

        bottomSheetDialog.findViewById(R.id.select_cancel).setOnClickListener(v -> cancelSelection(bottomSheetDialog));

        bottomSheetDialog.show();
    }

    private void takeImages() {
        Context context = mUniSDKInstance.getContext();
        // Camera permission is requested first; a denial ends the flow with no JS callback.
        ShowPermissionsUtils.getInstance().showCameraPermission(context, appName, new ShowPermissionsUtils.PermissionCallBack() {
            @Override
            public void onPermissionSuccess() {
                // The capture is saved under the app's image folder with a timestamp name.
                PictureSelector.create(context).openCamera(SelectMimeType.ofImage())
                        .setOutputCameraImageFileName(VideoUtils.getImagePath(context) + "/" + System.currentTimeMillis() + ".png")
                        .forResultActivity(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                if (result != null) {
                                    getFileInfo(result);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // 取消选择，不调用 invoke
                            }
                        });
            }

            @Override
            public void onPermissionFailed() {
                // 权限被拒绝，不调用 invoke
            }
        });
    }

    private void pickImages() {
        Context context = mUniSDKInstance.getContext();
        ShowPermissionsUtils.getInstance().showStoragePermission(context, appName, new ShowPermissionsUtils.PermissionCallBack() {
            @Override
            public void onPermissionSuccess() {
                // The gallery cap is the current maxCount, which the combined sheet may have
                // changed.
                PictureSelector.create(context).openGallery(SelectMimeType.ofImage())
                        .setOutputCameraImageFileName(VideoUtils.getImagePath(context) + "/" + System.currentTimeMillis() + ".png")
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .isDisplayCamera(false)
                        .setMaxSelectNum(maxCount)
                        .isFastSlidingSelect(true)
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                if (result != null) {
                                    getFileInfo(result);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // 取消选择，不调用 invoke
                            }
                        });
            }

            @Override
            public void onPermissionFailed() {
                // 权限被拒绝，不调用 invoke
            }
        });
    }

    private void takeVideos() {
        Context context = mUniSDKInstance.getContext();
        ShowPermissionsUtils.getInstance().showCameraPermission(context, appName, new ShowPermissionsUtils.PermissionCallBack() {
            @Override
            public void onPermissionSuccess() {
                // Recording is capped at videoTime seconds by the camera.
                PictureSelector.create(context).openCamera(SelectMimeType.ofVideo())
                        .setRecordVideoMaxSecond(videoTime)
                        .setOutputCameraVideoFileName(VideoUtils.getVideoPath(context) + "/" + System.currentTimeMillis() + ".mp4")
                        .forResultActivity(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                if (result != null) {
                                    getFileInfo(result);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // 取消选择，不调用 invoke
                            }
                        });
            }

            @Override
            public void onPermissionFailed() {
                // 权限被拒绝，不调用 invoke
            }
        });
    }

    private void pickVideos() {
        Context context = mUniSDKInstance.getContext();
        ShowPermissionsUtils.getInstance().showStoragePermission(context, appName, new ShowPermissionsUtils.PermissionCallBack() {
            @Override
            public void onPermissionSuccess() {
                // Picked videos still pass the duration check in getFileInfo, which sends any
                // video longer than videoTime to trimming.
                PictureSelector.create(context).openGallery(SelectMimeType.ofVideo())
                        .setOutputCameraVideoFileName(VideoUtils.getVideoPath(context) + "/" + System.currentTimeMillis() + ".mp4")
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .isDisplayCamera(false)
                        .setMaxSelectNum(maxCount)
                        .isFastSlidingSelect(false)
                        .setRecordVideoMaxSecond(videoTime)
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                if (result != null) {
                                    getFileInfo(result);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // 取消选择，不调用 invoke
                            }
                        });
            }

            @Override
            public void onPermissionFailed() {
                // 权限被拒绝，不调用 invoke
            }
        });
    }

    private void pickAudio() {
        Context context = mUniSDKInstance.getContext();
        ShowPermissionsUtils.getInstance().showStoragePermission(context, appName, new ShowPermissionsUtils.PermissionCallBack() {
            @Override
            public void onPermissionSuccess() {
                // Audio gallery without a camera entry. Results flow through getFileInfo, where
                // audio keeps its duration and skips the video checks.
                PictureSelector.create(context).openGallery(SelectMimeType.ofAudio())
                        .setImageEngine(GlideEngine.createGlideEngine())
                        .isDisplayCamera(false)
                        .setMaxSelectNum(maxCount)
                        .forResult(new OnResultCallbackListener<LocalMedia>() {
                            @Override
                            public void onResult(ArrayList<LocalMedia> result) {
                                if (result != null) {
                                    getFileInfo(result);
                                }
                            }

                            @Override
                            public void onCancel() {
                                // 取消选择，不调用 invoke
                            }
                        });
            }

            @Override
            public void onPermissionFailed() {
                // 权限被拒绝，不调用 invoke
            }
        });
    }

    private void pickDocument() {
        Context context = mUniSDKInstance.getContext();
        ShowPermissionsUtils.getInstance().showStoragePermission(context, appName, new ShowPermissionsUtils.PermissionCallBack() {
            @Override
            public void onPermissionSuccess() {
                // 创建文档选择Intent
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // CATEGORY_OPENABLE limits results to content that can be opened as a stream,
                // which handleDocumentResult relies on.
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*"); // 允许所有文件类型

                // 可以过滤特定的文档类型
                String[] mimeTypes = {
                    "application/pdf",           // PDF文件
                    "application/msword",        // Word文档
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // Word文档(docx)
                    "application/vnd.ms-excel",  // Excel文档
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // Excel文档(xlsx)
                    "application/vnd.ms-powerpoint", // PowerPoint文档
                    "application/vnd.openxmlformats-officedocument.presentationml.presentation", // PowerPoint文档(pptx)
                    "text/plain",                // 文本文件
                    "text/csv",                  // CSV文件
                    "application/zip",           // ZIP压缩文件
                    "application/x-rar-compressed" // RAR压缩文件
                };
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                // 不允许多选
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

                // 启动文档选择器
                if (context instanceof Activity) {
                    ((Activity) context).startActivityForResult(intent, DOCUMENT_REQUEST_CODE);
                }
            }

            @Override
            public void onPermissionFailed() {
                // 权限被拒绝，不调用 invoke
            }
        });
    }

    private void showMoreSheetDialog() {
        BottomSheetDialog bottomSheetDialog = createTransparentBottomSheet(R.layout.bottom_sheet_layout);

        bottomSheetDialog.findViewById(R.id.select_images_button).setOnClickListener(v -> {
            // Restores the caller's limit in case an earlier video choice lowered it, then opens
            // the image take-or-pick sheet.
            maxCount = maxCountBak;
            bottomSheetDialog.dismiss();
            dispatchByMediaType(MEDIA_TYPE_IMAGE, true);
        });

        bottomSheetDialog.findViewById(R.id.select_videos_button).setOnClickListener(v -> {
            // Videos are limited to one per selection from this sheet.
            maxCount = 1;
            bottomSheetDialog.dismiss();
            dispatchByMediaType(MEDIA_TYPE_VIDEO, true);
        });

        bottomSheetDialog.findViewById(R.id.select_cancel).setOnClickListener(v -> cancelSelection(bottomSheetDialog));

        bottomSheetDialog.show();
    }

    /**
     * 显示加载对话框
     */
    public void showLoading(String message) {
        Context context = mUniSDKInstance.getContext();
        // The message is set only when the dialog is first created. A reused dialog keeps its last
        // text until progress code updates it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
        }
        // A dialog that is already showing is left as it is.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * 隐藏加载对话框
     */
    public void hideLoading() {
        // Does nothing when no dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
