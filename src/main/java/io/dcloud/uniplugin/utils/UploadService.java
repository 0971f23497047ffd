/*
 * Runs a bound, sticky Android service that keeps upload tasks in a map keyed by a generated id,
 * uploads each task's media files one after another on RxJava io threads through OssUploadUtil,
 * and reports every state change as a local broadcast on one action. Callers bind, call
 * addUploadTask, optionally call setSubmitInfo with the same id, then call startUpload. The submit
 * info is read only after every file of the task has finished. When all files succeed, their
 * upload results become a fileInfos array that is written into the stored JSON parameters and
 * POSTed with a bearer token, with up to three attempts two seconds apart. Retries and the delayed
 * removal from both maps, five seconds later, are posted to a main-thread Handler.
 */
package io.dcloud.uniplugin.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.bean.MediaFile;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 文件上传后台服务
 * 管理所有上传任务，支持实时进度推送
 * 上传完成后自动提交接口（带重试机制）
 */
public class UploadService extends Service {
    private static final String TAG = "UploadService";

    // 上传任务管理
    private ConcurrentHashMap<String, UploadTask> uploadTasks = new ConcurrentHashMap<>();
    // Numbers the tasks, so two added in the same millisecond still get different ids
    private final AtomicInteger taskCount = new AtomicInteger();

    // 绑定器
    private final IBinder binder = new UploadBinder();

    // 主线程Handler
    private Handler handler;

    // 本地广播管理器
    private LocalBroadcastManager broadcastManager;

    // 待提交的API信息
    private ConcurrentHashMap<String, SubmitInfo> pendingSubmissions = new ConcurrentHashMap<>();

    // API 客户端（单例）
    private static final OkHttpClient apiClient = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build();

    /**
     * 提交信息类
     */
    public static class SubmitInfo {
        /**
         * Parameters of the submission. When the upload finishes, a fileInfos array is written
         * into this object, replacing any key of that name.
         */
        public JSONObject apiParams;
        public String apiUrl;
        /**
         * Sent as a Bearer value in the Authorization header on every attempt, independent of the
         * token the task used for the file uploads.
         */
        public String token;

        /** 提交时使用的请求体，为空时使用 apiParams */
        public String bodyJson;

        /**
         * bodyJson stays null here. Until the upload completes, a submission would serialize
         * apiParams directly.
         */
        public SubmitInfo(JSONObject apiParams, String apiUrl, String token) {
            this.apiParams = apiParams;
            this.apiUrl = apiUrl;
            this.token = token;
        }
    }

    // Binder 类
    public class UploadBinder extends Binder {
        /**
         * Returned by onBind, so a bound client in the same process calls the public task methods
         * directly on this instance.
         */
        public UploadService getService() {
            return UploadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast uses the manager and every retry or delayed removal uses the handler,
        // both created here. No task method can work before onCreate has run.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Handler on the main looper. Retries and removals posted from OkHttp callback threads
        // therefore run on the main thread.
        handler = new Handler(Looper.getMainLooper());
        Log.d(TAG, "UploadService onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "UploadService onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed. The task maps
        // are instance fields, so a recreated service starts with no tasks.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "UploadService onBind");
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消所有进行中的上传任务
        for (UploadTask task : uploadTasks.values()) {
            // Disposing stops the RxJava chain, so that task sends no further status broadcasts
            // and never reaches the API submission.
            if (task.disposable != null && !task.disposable.isDisposed()) {
                task.disposable.dispose();
            }
        }
        uploadTasks.clear();
        Log.d(TAG, "UploadService onDestroy");
    }

    /**
     * 添加上传任务
     *
     * @param token         认证token
     * @param url           API基础URL
     * @param mediaFileList 待上传的媒体文件列表
     * @param uploadPath    OSS上传路径
     * @param title         标题
     * @param blockName     业务类型名称
     * @return 任务ID
     */
    public String addUploadTask(String token, String url, List<MediaFile> mediaFileList, String uploadPath, String title, String blockName) {
        // The id joins the current time in milliseconds with a counter that is never reset, e.g.
        // two tasks added at time T become upload_T_1 and upload_T_2.
        String taskId = "upload_" + System.currentTimeMillis() + "_" + taskCount.incrementAndGet();
        // The task keeps the list reference, fixes totalFiles to its size and creates one
        // FileUploadStatus per file in list order.
        UploadTask task = new UploadTask(taskId, token, url, mediaFileList, uploadPath, title, blockName);
        uploadTasks.put(taskId, task);
        return taskId;
    }

    /**
     * 设置待提交的API信息
     *
     * @param taskId    任务ID
     * @param apiParams API请求参数
     * @param apiUrl    API完整URL
     * @param token     认证token
     */
    public void setSubmitInfo(String taskId, JSONObject apiParams, String apiUrl, String token) {
        // Replaces any earlier info for the same id. It only affects the submission if stored
        // before the last file finishes, because start reads pendingSubmissions only at that
        // point.
        SubmitInfo info = new SubmitInfo(apiParams, apiUrl, token);
        pendingSubmissions.put(taskId, info);
        Log.i(TAG, "Set submit info for task: " + taskId);
    }

    /**
     * 开始上传
     *
     * @param taskId 任务ID
     */
    public void startUpload(String taskId) {
        UploadTask task = uploadTasks.get(taskId);
        // Unknown ids and tasks already running are ignored. A paused task restarts here and skips
        // the files whose status is completed.
        if (task == null || task.isRunning) return;
        task.start();
    }

    /**
     * 开始所有已添加的上传任务
     */
    public void startAllUpload() {
        // Starts each task in the map whose isRunning is false, whether it was paused or never
        // started.
        for (UploadTask task : uploadTasks.values()) {
            if (task != null && !task.isRunning) {
                task.start();
            }
        }
    }

    /**
     * 暂停上传任务
     *
     * @param taskId 任务ID
     */
    public void pauseUpload(String taskId) {
        UploadTask task = uploadTasks.get(taskId);
        // Unknown or idle ids return before pause, so no paused broadcast is sent for them.
        if (task == null || !task.isRunning) return;
        task.pause();
    }

    /**
     * 暂停所有正在执行的上传任务
     */
    public void pauseAllUploads() {
        for (UploadTask task : uploadTasks.values()) {
            // pause itself returns early for tasks that are not running, so idle tasks send no
            // broadcast.
            if (task != null) {
                task.pause();
            }
        }
    }

    /**
     * 获取上传任务信息
     *
     * @param taskId 任务ID
     * @return 上传任务对象
     */
    public UploadTask getUploadTask(String taskId) {
        return uploadTasks.get(taskId);
    }

    /**
     * 获取所有上传任务
     *
     * @return 所有上传任务列表
     */
    public List<UploadTask> getAllUploadTasks() {
        // A snapshot list: later additions to or removals from the map do not change it. The
        // UploadTask objects are shared, though, and keep changing while their uploads run.
        return new ArrayList<>(uploadTasks.values());
    }

    /**
     * 移除所有上传任务（取消正在进行的任务）
     */
    public void removeAllUploadTask() {
        // ConcurrentHashMap iterators tolerate removal during traversal, so removing each entry
        // inside this loop does not throw.
        for (UploadTask item : uploadTasks.values()) {
            if (item != null) {
                // 取消正在进行的 RxJava 任务
                if (item.disposable != null && !item.disposable.isDisposed()) {
                    item.disposable.dispose();
                }
                uploadTasks.remove(item.taskId);
            }
        }
    }

    /**
     * 移除上传任务（取消正在进行的任务）
     *
     * @param taskId 任务ID
     */
    public void removeUploadTask(String taskId) {
        UploadTask task = uploadTasks.get(taskId);
        if (task != null) {
            // 取消正在进行的 RxJava 任务
            if (task.disposable != null && !task.disposable.isDisposed()) {
                // Disposing before removal stops the chain, so the task sends no further
                // broadcasts and never reaches the API submission.
                task.disposable.dispose();
            }
            uploadTasks.remove(taskId);
        }
    }

    /**
     * 发送任务状态广播
     *
     * @param taskId       任务ID
     * @param status       任务状态
     * @param currentFile  当前文件索引
     * @param totalFiles   总文件数
     * @param progress     总进度百分比
     */
    private void sendTaskStatusBroadcast(String taskId, String status, int currentFile, int totalFiles, int progress) {
        // All status, progress and API result broadcasts use this one action. Receivers tell them
        // apart by the status extra, and currentFile is one-based.
        Intent intent = new Intent("com.guanyu.upload.status");
        intent.putExtra("taskId", taskId);
        intent.putExtra("status", status);
        intent.putExtra("currentFile", currentFile);
        intent.putExtra("totalFiles", totalFiles);
        intent.putExtra("progress", progress);

        // 当任务完成、失败、开始或暂停时，添加文件状态列表
        if ("completed".equals(status) || "failed".equals(status) || "started".equals(status) || "paused".equals(status)) {
            // The task is looked up by id, so once it has been removed the broadcast goes out
            // without fileStatuses.
            UploadTask task = uploadTasks.get(taskId);
            if (task != null && task.fileStatusList != null) {
                JSONArray fileStatuses = new JSONArray();
                for (FileUploadStatus fileStatus : task.fileStatusList) {
                    JSONObject fileStatusObj = new JSONObject();
                    fileStatusObj.put("fileName", fileStatus.fileName);
                    fileStatusObj.put("progress", fileStatus.progress);
                    fileStatusObj.put("status", fileStatus.status);
                    fileStatuses.add(fileStatusObj);
                }
                intent.putExtra("fileStatuses", fileStatuses.toString());
            }
        }

        // LocalBroadcastManager delivers only to receivers registered inside this app process.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * 构建fileInfos参数（公共方法）
     *
     * @param mediaFileList 媒体文件列表
     * @return fileInfos JSONArray
     */
    private JSONArray buildFileInfos(List<MediaFile> mediaFileList) {
        // Produces one entry per media file in list order. A file whose uploadResult is empty or
        // not valid JSON still gets an entry, just without fileId and fileUrl.
        JSONArray fileInfos = new JSONArray();
        for (MediaFile mediaFile : mediaFileList) {
            JSONObject fileInfo = new JSONObject();
            JSONObject fileId = new JSONObject();

            // 添加主提交文件信息结果
            if (!TextUtils.isEmpty(mediaFile.getUploadResult())) {
                try {
                    // Only fileId and fileUrl are copied from the upload result. Any other keys in
                    // it are ignored.
                    JSONObject object = JSONObject.parseObject(mediaFile.getUploadResult());
                    fileId.put("fileId", object.get("fileId"));
                    fileId.put("fileUrl", object.get("fileUrl"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse upload result", e);
                }
            }

            // 判断文件类型
            String mimeType = mediaFile.getMimeType();
            if (mimeType != null && mimeType.startsWith("video/")) {
                // 视频文件
                fileInfo.put("fileType", 4);
                fileId.put("fileType", "video");

                // 添加封面信息
                if (!TextUtils.isEmpty(mediaFile.getFirstShotResult())) {
                    try {
                        // The cover's own upload result supplies fileId and fileUrl, stored under
                        // the thumbnail keys of the same object as the main file.
                        JSONObject object = JSONObject.parseObject(mediaFile.getFirstShotResult());
                        fileId.put("thumbnailFileId", object.get("fileId"));
                        fileId.put("thumbnailFileUrl", object.get("fileUrl"));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse first shot result", e);
                    }
                }

                // 添加视频参数
                JSONObject other = new JSONObject();
                other.put("width", mediaFile.getWidth());
                other.put("height", mediaFile.getHeight());
                other.put("duration", mediaFile.getDuration());
                fileInfo.put("other", other);
            } else {
                // 图片文件
                fileInfo.put("fileType", 3);
                fileId.put("fileType", "image");

                // 添加图片参数
                JSONObject other = new JSONObject();
                other.put("width", mediaFile.getWidth());
                other.put("height", mediaFile.getHeight());
                fileInfo.put("other", other);
            }

            // The fileId object is stored as a JSON string, not a nested object. This is the one
            // difference from buildFileInfosForActivityUpdate, which nests the same object under
            // fileUrl.
            fileInfo.put("fileId", fileId.toJSONString());
            fileInfos.add(fileInfo);
        }

        Log.i(TAG, "Built fileInfos count: " + fileInfos.size());
        return fileInfos;
    }

    /**
     * 构建fileInfos参数（用于活动更新接口，fileUrl使用fileId和fileUrl的JSON对象）
     *
     * @param mediaFileList 媒体文件列表
     * @return fileInfos JSONArray
     */
    private JSONArray buildFileInfosForActivityUpdate(List<MediaFile> mediaFileList) {
        // Builds the same per-file data as buildFileInfos, in the same order and with the same
        // tolerance of empty or unparsable results.
        JSONArray fileInfos = new JSONArray();
        for (MediaFile mediaFile : mediaFileList) {
            JSONObject fileInfo = new JSONObject();
            JSONObject fileId = new JSONObject();

            // 添加主提交文件信息结果
            if (!TextUtils.isEmpty(mediaFile.getUploadResult())) {
                try {
                    JSONObject object = JSONObject.parseObject(mediaFile.getUploadResult());
                    fileId.put("fileId", object.get("fileId"));
                    fileId.put("fileUrl", object.get("fileUrl"));
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse upload result", e);
                }
            }

            // 判断文件类型
            String mimeType = mediaFile.getMimeType();
            if (mimeType != null && mimeType.startsWith("video/")) {
                // 视频文件
                fileInfo.put("fileType", 4);
                fileId.put("fileType", "video");

                // 添加封面信息
                if (!TextUtils.isEmpty(mediaFile.getFirstShotResult())) {
                    try {
                        JSONObject object = JSONObject.parseObject(mediaFile.getFirstShotResult());
                        fileId.put("thumbnailFileId", object.get("fileId"));
                        fileId.put("thumbnailFileUrl", object.get("fileUrl"));
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to parse first shot result", e);
                    }
                }

                // 添加视频参数
                JSONObject other = new JSONObject();
                other.put("width", mediaFile.getWidth());
                other.put("height", mediaFile.getHeight());
                other.put("duration", mediaFile.getDuration());
                fileInfo.put("other", other);
            } else {
                // 图片文件
                fileInfo.put("fileType", 3);
                fileId.put("fileType", "image");

                // 添加图片参数
                JSONObject other = new JSONObject();
                other.put("width", mediaFile.getWidth());
                other.put("height", mediaFile.getHeight());
                fileInfo.put("other", other);
            }

            // 活动更新接口使用fileUrl（JSON对象格式，包含fileId和fileUrl信息）
            fileInfo.put("fileUrl", fileId);
            fileInfos.add(fileInfo);
        }

        Log.i(TAG, "Built fileInfosForActivity count: " + fileInfos.size());
        return fileInfos;
    }

    /**
     * 提交API（失败时最多尝试3次，每次间隔2秒）
     *
     * @param taskId     任务ID
     * @param submitInfo 提交信息
     */
    private void submitApiWithRetry(String taskId, SubmitInfo submitInfo) {
        // attempt counts from 0, and 3 is the total number of attempts: the first call plus at
        // most two retries.
        submitApiWithRetryInternal(taskId, submitInfo, 0, 3);
    }

    private void submitApiWithRetryInternal(String taskId, SubmitInfo submitInfo, int attempt, int maxRetries) {
        try {
            // 为每次重试重新构建请求（OkHttp RequestBody 不可重用）
            String bodyStr = (submitInfo.bodyJson != null)
                    ? submitInfo.bodyJson
                    : submitInfo.apiParams.toJSONString();
            RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    bodyStr);

            Request request = new Request.Builder()
                .url(submitInfo.apiUrl)
                .addHeader("Authorization", "Bearer " + submitInfo.token)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

            Log.i(TAG, "Submitting API for task: " + taskId + ", attempt: " + (attempt + 1));

            // enqueue returns at once and the callbacks run on an OkHttp thread. That is why each
            // retry is posted back through the main-thread handler.
            apiClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "API submission failed for task: " + taskId + ", attempt: " + (attempt + 1));
                    // With maxRetries 3, attempts 0 and 1 schedule another try after 2000 ms,
                    // while attempt 2 reports api_failed.
                    if (attempt < maxRetries - 1) {
                        handler.postDelayed(() ->
                                submitApiWithRetryInternal(taskId, submitInfo, attempt + 1, maxRetries),
                                2000L);
                    } else {
                        Log.e(TAG, "Max retries reached for task: " + taskId);
                        sendApiResultBroadcast(taskId, false, "Network error after " + maxRetries + " retries");
                        // On this path only the final failure schedules the removal of the task.
                        delayRemoveTask(taskId);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // Success needs both a 2xx status with a body and a JSON body whose
                        // success field is true. A 2xx answer with success false or missing is
                        // reported as api_failed at once, without a retry.
                        if (response.isSuccessful() && response.body() != null) {
                            String responseBody = response.body().string();
                            // A body that cannot be read as a JSON object ends in the catch below
                            // and counts as a failed attempt, so it is retried like a network
                            // error.
                            JSONObject result = JSONObject.parseObject(responseBody);

                            if (result.containsKey("success") && result.getBoolean("success")) {
                                Log.i(TAG, "API submission successful for task: " + taskId);
                                sendApiResultBroadcast(taskId, true, responseBody);
                            } else {
                                Log.e(TAG, "API returned failure for task: " + taskId);
                                sendApiResultBroadcast(taskId, false, responseBody);
                            }
                        } else {
                            // The error body is read before the retry decision, so the last
                            // attempt's broadcast can carry it, e.g. HTTP 500: followed by the
                            // server's text.
                            String errorBody = response.body() != null ? response.body().string() : "";
                            Log.e(TAG, "HTTP error for task: " + taskId + ", code: " + response.code());
                            if (attempt < maxRetries - 1) {
                                handler.postDelayed(() ->
                                        submitApiWithRetryInternal(taskId, submitInfo, attempt + 1, maxRetries),
                                        2000L);
                            } else {
                                sendApiResultBroadcast(taskId, false, "HTTP " + response.code() + ": " + errorBody);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to process response for task: " + taskId);
                        if (attempt < maxRetries - 1) {
                            handler.postDelayed(() ->
                                    submitApiWithRetryInternal(taskId, submitInfo, attempt + 1, maxRetries),
                                    2000L);
                        } else {
                            sendApiResultBroadcast(taskId, false, "Failed to process response: " + e.getMessage());
                        }
                    } finally {
                        // Runs after every response, including those that schedule a retry, so a
                        // delayed removal is posted for each attempt that got an answer.
                        delayRemoveTask(taskId);
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Failed to submit API for task: " + taskId);
            // Exceptions while building the request, such as an unparsable URL rejected by
            // Request.Builder, take the same retry path as network failures.
            if (attempt < maxRetries - 1) {
                handler.postDelayed(() ->
                        submitApiWithRetryInternal(taskId, submitInfo, attempt + 1, maxRetries),
                        2000L);
            } else {
                sendApiResultBroadcast(taskId, false, "Exception: " + e.getMessage());
                delayRemoveTask(taskId);
            }
        }
    }

    /**
     * 发送API结果广播
     *
     * @param taskId  任务ID
     * @param success 是否成功
     * @param message 结果消息
     */
    private void sendApiResultBroadcast(String taskId, boolean success, String message) {
        // Uses the same action as the task status broadcasts. The status is api_success or
        // api_failed, and message holds the raw response text or an error description.
        Intent intent = new Intent("com.guanyu.upload.status");
        intent.putExtra("taskId", taskId);
        intent.putExtra("status", success ? "api_success" : "api_failed");
        intent.putExtra("message", message);
        broadcastManager.sendBroadcast(intent);
        Log.i(TAG, "Sent API result broadcast for task: " + taskId + ", success: " + success);
    }

    /**
     * 延迟移除任务
     *
     * @param taskId 任务ID
     */
    private void delayRemoveTask(String taskId) {
        // The removal runs 5000 ms later on the main thread and clears the id from both maps. A
        // second run for an id that is already gone changes nothing.
        handler.postDelayed(() -> {
            uploadTasks.remove(taskId);
            pendingSubmissions.remove(taskId);
            Log.i(TAG, "Removed task: " + taskId);
        }, 5000);
    }

    /**
     * 上传任务类
     */
    public class UploadTask {
        /**
         * A progress broadcast is skipped only while less than 300 ms have passed, the overall
         * percent moved by less than 3, and it is below 100.
         */
        private static final long PROGRESS_THROTTLE_MS = 300;
        private static final int PROGRESS_THROTTLE_STEP = 3;

        public String taskId;
        public String token;
        public String url;
        public List<MediaFile> mediaFileList;
        public String uploadPath = "file/files/";
        public String title;
        public String blockName;
        public int totalFiles;
        public int currentFileIndex;
        public int progress;
        public boolean isRunning;
        public boolean isPaused;
        public List<FileUploadStatus> fileStatusList;
        public Disposable disposable;
        public OssUploadUtil currentOssUploadUtil;
        /**
         * With both fields at their start values, the first progress callback always broadcasts,
         * since now minus 0 far exceeds 300 ms. The values are shared across all files of the
         * task.
         */
        private long lastProgressTime;
        private int lastReportedProgress = -1;

        public UploadTask(String taskId, String token, String url, List<MediaFile> mediaFileList, String uploadPath, String title, String blockName) {
            this.taskId = taskId;
            this.token = token;
            this.url = url;
            this.mediaFileList = mediaFileList;
            // totalFiles is fixed here. An empty list gives 0, which the progress formula divides
            // by, but with no files no progress callback ever runs.
            this.totalFiles = mediaFileList.size();
            this.currentFileIndex = 0;
            this.progress = 0;
            this.isRunning = false;
            this.isPaused = false;
            // The constructor argument replaces the field's default path.
            this.uploadPath = uploadPath;
            this.title = title;
            this.blockName = blockName;
            fileStatusList = new ArrayList<>();
            for (MediaFile mediaFile : mediaFileList) {
                // Statuses are matched to files only by list position, so mediaFileList has to
                // keep its order after construction.
                fileStatusList.add(new FileUploadStatus(mediaFile.getFileName()));
            }
        }

        /**
         * 开始上传任务
         */
        public void start() {
            // Index and percent restart at 0 because the chain walks the whole list again.
            // Completed files are skipped inside it.
            if (isRunning) return;

            // 重置任务状态
            currentFileIndex = 0;
            progress = 0;
           // Only a start that does not follow a pause clears the per-file statuses. After a pause
           // the completed statuses survive, so those files are not uploaded again.
           if(!isPaused){
               for (FileUploadStatus fileStatus : fileStatusList) {
                   fileStatus.status = "pending";
                   fileStatus.progress = 0;
               }
           }

            // isRunning is set on the calling thread before subscribing, so a second start made
            // right after returns early.
            isRunning = true;
            isPaused = false;

            // 发送任务开始广播
            sendTaskStatusBroadcast(taskId, "started", 0, 0, 0);

            // 使用 RxJava 处理文件上传
            disposable = Observable.fromIterable(mediaFileList)
                    .subscribeOn(Schedulers.io())
                    // 使用 concatMap 顺序处理每个文件
                    .concatMap(mediaFile -> {
                        // 已完成的文件直接跳过
                        if (currentFileIndex < fileStatusList.size() && "completed".equals(fileStatusList.get(currentFileIndex).status)) {
                            // The index still advances so the next file stays matched to its
                            // fileStatusList slot. The original MediaFile is passed on as this
                            // file's result.
                            currentFileIndex++;
                            return Observable.just(mediaFile);
                        }
                        // 初始化文件处理
                        int fileIndex = currentFileIndex;
                        // fileIndex is the zero-based slot and fileNum the one-based number used
                        // in broadcasts. Both are captured, so this file's callbacks keep their
                        // values while currentFileIndex moves on.
                        int fileNum = ++currentFileIndex;
                        if (fileIndex < fileStatusList.size()) {
                            fileStatusList.get(fileIndex).status = "uploading";
                        }

                        // 发送文件开始广播
                        sendTaskStatusBroadcast(taskId, "file_started", fileNum, totalFiles, 0);

                        // 创建上传工具实例
                        OssUploadUtil ossUploadUtil = new OssUploadUtil();
                        // Kept so that pause can cancel the upload in flight. It is cleared again
                        // in doFinally.
                        currentOssUploadUtil = ossUploadUtil;

                        ossUploadUtil.reset();

                        // 设置进度回调（带防抖过滤）
                        ossUploadUtil.setProgressCallback((currentProgress, total) -> {
                            // Example: 512 of 1024 bytes sent gives 50.
                            int currentProgressValue = (int) ((currentProgress * 100.0) / total);
                            // 计算当前文件的进度（每个文件占总进度的百分比 + 当前文件的进度）
                            int totalProgress = (int) (((fileNum - 1) * 100 + currentProgressValue) / (double) totalFiles);
                            // With 4 files and file 2 at 50 percent, ((2-1)*100+50)/4 is 37.5,
                            // truncated to 37. The field is written from the upload's callback
                            // thread.
                            progress = totalProgress;
                            if (fileIndex < fileStatusList.size()) {
                                fileStatusList.get(fileIndex).progress = currentProgressValue;
                            }

                            // 防抖：仅每 300ms 或进度变化 >= 3% 时发送广播
                            long now = System.currentTimeMillis();
                            // delta is measured against the last percent actually broadcast, not
                            // against the previous callback.
                            int delta = Math.abs(totalProgress - lastReportedProgress);
                            if (now - lastProgressTime < PROGRESS_THROTTLE_MS
                                    && delta < PROGRESS_THROTTLE_STEP
                                    && totalProgress < 100) {
                                return;
                            }
                            lastProgressTime = now;
                            lastReportedProgress = totalProgress;

                            // 发送进度广播
                            sendTaskStatusBroadcast(taskId, "progress", fileNum, totalFiles, totalProgress);
                        });

                        // 获取上传URL（新模块上的 uploadFileAndSubmit 没有 url，为 null 时同样用默认地址）
                        String uploadUrl = TextUtils.isEmpty(url) ? "https://api.upload-service.example" : url;

                        // 上传并处理当前文件
                        return ossUploadUtil.uploadAndProcess(UploadService.this, token, uploadUrl, mediaFile, uploadPath)
                                .subscribeOn(Schedulers.io())
                                // 处理结果
                                .doOnNext(uploadedMedia -> {
                                    // 更新文件状态
                                    if (fileIndex < fileStatusList.size()) {
                                        // A file is marked completed only when its Observable
                                        // emits, and that mark is what lets a later restart skip
                                        // it.
                                        fileStatusList.get(fileIndex).status = "completed";
                                        fileStatusList.get(fileIndex).progress = 100;
                                    }

                                    // 发送文件完成广播
                                    sendTaskStatusBroadcast(taskId, "file_completed", fileNum, totalFiles, 100);
                                });
                    })
                    .doFinally(() -> {
                        // 任务结束时清除上传工具引用
                        currentOssUploadUtil = null;
                    })
                    // 收集所有文件处理结果
                    .toList()
                    .toObservable()
                    .observeOn(Schedulers.io())
                    // 准备提交信息（使用已上传文件的媒体信息）
                    .map(mediaFiles -> {
                        // Submit info is read only here, after every file has finished.
                        // Without submit info or its apiUrl (a fresh module's background upload)
                        // the task is removed without a submission; map cannot emit null, so an
                        // empty SubmitInfo stands for "none". apiParams must then be non-null,
                        // since fileInfos is written into it and bodyJson is rebuilt from it.
                        SubmitInfo submitInfo = pendingSubmissions.get(taskId);
                        // A SubmitInfo without apiUrl is left untouched and returned as is, so the
                        // subscriber treats it as having no submission.
                        if (submitInfo != null && submitInfo.apiUrl != null) {
                            // 构建fileInfos参数（根据接口类型选择不同格式）
                            JSONArray fileInfos;
                            // The URL alone picks the format. This one upload path gets the nested
                            // fileUrl form, and any other URL gets the string fileId form.
                            if (submitInfo.apiUrl.contains("/api/v1/campusActivityMain/uploadCampusActivityFiles")) {
                                // 活动更新接口使用fileUrl
                                fileInfos = buildFileInfosForActivityUpdate(mediaFiles);
                            } else {
                                // 其他接口使用fileId
                                fileInfos = buildFileInfos(mediaFiles);
                            }
                            // 替换apiParams中的fileInfos参数
                            submitInfo.apiParams.put("fileInfos", fileInfos);
                            // 同步更新提交时使用的请求体
                            submitInfo.bodyJson = submitInfo.apiParams.toJSONString();
                        }
                        return submitInfo != null ? submitInfo : new SubmitInfo(null, null, null);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            submitInfo -> {
                                // 所有文件上传完成
                                isRunning = false;
                                sendTaskStatusBroadcast(taskId, "completed", totalFiles, totalFiles, 100);

                                // A null apiUrl means there is nothing to submit, so the task is
                                // only scheduled for removal.
                                if (submitInfo.apiUrl != null) {
                                    Log.i(TAG, "Submitting API with fileInfos for task: " + taskId);
                                    // 提交API
                                    submitApiWithRetry(taskId, submitInfo);
                                } else {
                                    delayRemoveTask(taskId);
                                }
                            },
                            throwable -> {
                                // 上传失败
                                isRunning = false;
                                // currentFileIndex has already moved past the file in flight, so
                                // index minus one is the file that failed. With 0, no file is
                                // marked. No removal is scheduled, so a failed task stays in the
                                // map and can be started again from its completed statuses.
                                if (currentFileIndex > 0 && currentFileIndex - 1 < fileStatusList.size()) {
                                    fileStatusList.get(currentFileIndex - 1).status = "failed";
                                }

                                // 发送任务失败广播
                                sendTaskStatusBroadcast(taskId, "failed", currentFileIndex, totalFiles, progress);
                                Log.e(TAG, "Upload failed: " + throwable.getMessage());
                            }
                    );
        }

        /**
         * 暂停上传任务
         */
        public void pause() {
            // The current transfer is cancelled first and the chain disposed after, stopping both.
            // Because the chain is disposed, neither completed nor failed is broadcast for this
            // run.
            if (!isRunning) return;

            isRunning = false;
            // isPaused makes the next start keep the completed file statuses.
            isPaused = true;

            // 停止当前上传工具
            if (currentOssUploadUtil != null) {
                currentOssUploadUtil.cancel();
            }

            // 停止 RxJava 任务
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }

            // 发送任务暂停广播
            sendTaskStatusBroadcast(taskId, "paused", currentFileIndex, totalFiles, progress);
        }
    }

    /**
     * 文件上传状态类
     */
    public class FileUploadStatus {
        public String fileName;
        public int progress;
        public String status; // pending, uploading, completed, failed

        /**
         * fileName comes from the MediaFile at task construction and is sent as fileName in the
         * status broadcasts.
         */
        public FileUploadStatus(String fileName) {
            this.fileName = fileName;
            this.progress = 0;
            this.status = "pending";
        }
    }
}
