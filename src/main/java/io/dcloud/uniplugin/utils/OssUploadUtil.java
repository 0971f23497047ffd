/*
 * Uploads a local media file to an OSS bucket with short-lived STS credentials fetched from a
 * backend, then reports the stored URL back to that backend. uploadAndProcess drives the chain:
 * getOssConfig and parseOssConfig fetch the credentials, initOssClient builds the client, and a
 * branch on MIME type prepares the file (video first frame, image compression, or neither).
 * backgroundUploadFile or uploadFile then puts the object, and callOssChangeFileIdApi swaps in the
 * server's result before release drops the client. ossClient, mEndpoint and mContext must be set
 * by initOssClient before any upload. Every upload checks the volatile isCancelled flag, and all
 * instances share one static OkHttpClient.
 */
package io.dcloud.uniplugin.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.ResumableUploadRequest;

import io.dcloud.uniplugin.bean.MediaFile;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 阿里云OSS文件上传工具类
 * 支持普通上传和断点续传
 */
public class OssUploadUtil {
    private static final String TAG = "OssUploadUtil";

    /**
     * 上传任务取消标志
     */
    private volatile boolean isCancelled = false;
    
    /**
     * 上传进度回调接口
     */
    public interface ProgressCallback {
        /**
         * Receives the byte counts that the OSS SDK reports during a put or resumable upload. It
         * is called from inside the SDK's progress callback, and this code does not switch it to
         * the main thread.
         */
        void onProgress(long current, long total);
    }
    
    /**
     * May be null, so each progress tick checks it first. The lambdas read the field on every
     * tick, so replacing it mid-upload redirects the ticks that follow.
     */
    private ProgressCallback progressCallback;
    /**
     * Null until initOssClient runs and again after release(). If an upload runs while it is null,
     * the NullPointerException is caught inside the Observable body and reaches the subscriber as
     * onError.
     */
    private OSS ossClient;
    /**
     * Used as the base of the public file URL. It must contain "://", because the bucket name is
     * inserted right after the first occurrence.
     */
    private String mEndpoint;
    private Context mContext;

    /**
     * The callback is read on each progress tick rather than captured once, so it can be set
     * before or during an upload.
     */
    public void setProgressCallback(ProgressCallback callback) {
        this.progressCallback = callback;
    }
    
    /**
     * 取消上传
     */
    public void cancel() {
        // Does not interrupt the network call by itself. The upload notices the flag at its next
        // progress tick or at the checks before and after the transfer. The flag stays set until
        // reset(), so every later upload on this instance fails at once.
        isCancelled = true;
    }
    
    /**
     * 重置取消状态
     */
    public void reset() {
        // Must be called before reusing an instance after cancel(); otherwise the pre-start check
        // rejects each new upload.
        isCancelled = false;
    }

    /**
     * Must run before any upload method, because those methods use ossClient, mEndpoint (for the
     * file URL) and mContext. The resumable upload also needs mContext for its record directory.
     */
    public void initOssClient(Context context, String endpoint, String accessKeyId, String accessKeySecret, String securityToken) {
        // Each call builds a new client that replaces any previous one, so credentials from the
        // latest STS response always take effect.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        mContext = context;
        mEndpoint = endpoint;
        ossClient = new OSSClient(context, endpoint, credentialProvider);
    }


    /**
     * 普通文件上传
     *
     */
    public Observable<MediaFile> uploadFile(String bucketName, String objectKey,
                                      MediaFile mediaFile) {
        // The body runs once per subscription, so subscribing twice uploads twice. subscribeOn(io)
        // keeps the blocking putObject off the subscriber's thread.
        return Observable.<MediaFile>create(emitter -> {
            try {
                PutObjectRequest putRequest = new PutObjectRequest(bucketName, objectKey, mediaFile.getFilePath());

                // 设置上传进度回调
                putRequest.setProgressCallback((request, currentSize, totalSize) -> {
                    // Throwing from the SDK callback is the only way this code stops a transfer
                    // already in progress. Whatever putObject then throws lands in the catch below
                    // and becomes onError.
                    if (isCancelled) {
                        Log.d(TAG, "Upload cancelled, stopping upload");
                        throw new RuntimeException("Upload cancelled");
                    }
                    if (progressCallback != null) {
                        progressCallback.onProgress(currentSize, totalSize);
                    }
                });

                // Catches a cancel issued before subscription, so no network work starts.
                if (isCancelled) {
                    Log.d(TAG, "Upload cancelled before starting");
                    throw new RuntimeException("Upload cancelled");
                }
                
                // Synchronous call that blocks the io thread until the object is stored or the SDK
                // fails.
                ossClient.putObject(putRequest);

                // A cancel arriving after the transfer finished still yields an error, even though
                // the object already exists in the bucket.
                if (isCancelled) {
                    Log.d(TAG, "Upload cancelled after completion");
                    throw new RuntimeException("Upload cancelled");
                }
                
                String fileUrl = mEndpoint.replaceFirst("://", "://" + bucketName + ".") + "/" + objectKey;
                // Stores a small JSON string with fileUrl and fileId (the object key).
                // callOssChangeFileIdApi later reads fileUrl back from it.
                mediaFile.setUploadResult("{\"fileUrl\":\"" + fileUrl + "\",\"fileId\":\"" + objectKey + "\"}");
                emitter.onNext(mediaFile);
                emitter.onComplete();

            } catch (Exception e) {
                // Skips onError once the subscriber is gone, which keeps RxJava from routing the
                // error to its global handler.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * Looks up the BuildEx class by reflection and calls its static getOsBrand. A missing class,
     * missing method or any invocation failure returns false.
     */
    public static boolean isHarmonyOS() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            String osBrand = (String) buildExClass.getMethod("getOsBrand").invoke(buildExClass);

            // equalsIgnoreCase on the literal is null-tolerant, so a null brand simply gives
            // false.
            boolean result = "harmony".equalsIgnoreCase(osBrand);
            Log.d(TAG, "isHarmonyOS检测结果: osBrand=" + osBrand + ", isHarmony=" + result);
            return result;
        } catch (Exception e) {
            Log.d(TAG, "isHarmonyOS检测结果: 不是鸿蒙系统, 异常=" + e.getMessage());
            return false;
        }
    }
    
    /**
     * 断点续传上传
     * 
     * @param bucketName OSS存储桶名称
     * @param objectKey 上传到OSS后的文件名
     * @param mediaFile 要上传的媒体文件
     * @return Observable<MediaFile> 上传完成后的媒体文件
     */
    public Observable<MediaFile> resumableUploadFile(String bucketName, String objectKey,
                                           MediaFile mediaFile) {
        // Same flow as uploadFile, except the file is checked inside the body at subscription time
        // and the SDK uploads it in parts.
        return Observable.<MediaFile>create(emitter -> {
            try {
                // 验证文件存在性
                File file = new File(mediaFile.getFilePath());
                // A missing file ends the stream with FileNotFoundException before any client or
                // network work happens.
                if (!file.exists()) {
                    String errorMsg = "文件不存在: " + mediaFile.getFilePath();
                    Log.e(TAG, errorMsg);
                    emitter.onError(new FileNotFoundException(errorMsg));
                    return;
                }

                // The fourth argument is the SDK's record directory. Progress records kept in the
                // app's files directory let a later request for the same file, bucket and key
                // resume instead of starting over.
                ResumableUploadRequest request = new ResumableUploadRequest(bucketName, objectKey,
                        mediaFile.getFilePath(), mContext.getFilesDir().getAbsolutePath());

                // 设置断点续传参数
                request.setPartSize(100 * 1024); // 每个Part大小为100KB

                // 设置上传进度回调
                request.setProgressCallback((req, currentSize, totalSize) -> {
                    // Same cancellation mechanism as in uploadFile: the thrown exception stops the
                    // part transfer and surfaces through the catch below.
                    if (isCancelled) {
                        Log.d(TAG, "Upload cancelled, stopping upload");
                        throw new RuntimeException("Upload cancelled");
                    }
                    if (progressCallback != null) {
                        progressCallback.onProgress(currentSize, totalSize);
                    }
                });

                // Unlike the other checks, this one emits the error directly and returns, so the
                // catch block's failure log is skipped.
                if (isCancelled) {
                    Log.d(TAG, "Upload cancelled before starting");
                    emitter.onError(new RuntimeException("Upload cancelled"));
                    return;
                }
                
                // 执行断点续传上传
                Log.d(TAG, "开始执行断点续传上传");
                // Blocks until every 100 KB part is uploaded and the multipart upload completes.
                ossClient.resumableUpload(request);
                Log.d(TAG, "断点续传上传成功");

                // A cancel after success still reports an error, although the object already
                // exists.
                if (isCancelled) {
                    Log.d(TAG, "Upload cancelled after completion");
                    throw new RuntimeException("Upload cancelled");
                }

                // Same URL construction as uploadFile, with the bucket inserted after the scheme.
                String fileUrl = mEndpoint.replaceFirst("://", "://" + bucketName + ".") + "/" + objectKey;
                mediaFile.setUploadResult("{\"fileUrl\":\"" + fileUrl + "\",\"fileId\":\"" + objectKey + "\"}");
                emitter.onNext(mediaFile);
                emitter.onComplete();

            } catch (Exception e) {
                // Logs every failure, including cancellations thrown after the upload started.
                Log.e(TAG, "断点续传上传失败: " + e.getMessage(), e);
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        }).subscribeOn(Schedulers.io());
    }
    
    /**
     * 校验文件存在后使用普通上传
     * 
     * @param bucketName OSS存储桶名称
     * @param objectKey 上传到OSS后的文件名
     * @param mediaFile 要上传的媒体文件
     * @return Observable<MediaFile> 上传完成后的媒体文件
     */
    public Observable<MediaFile> backgroundUploadFile(String bucketName, String objectKey,
                                        MediaFile mediaFile) {
        // The existence check runs when this method is called, not at subscription. Inside
        // uploadAndProcess that is when the previous step emits, so a missing file fails before
        // ossClient is touched.
        File file = new File(mediaFile.getFilePath());
        if (!file.exists()) {
            String errorMsg = "文件不存在: " + mediaFile.getFilePath();
            Log.e(TAG, errorMsg);
            // Returns an already-failed Observable instead of throwing, so callers chaining with
            // flatMap receive it as onError.
            return Observable.error(new FileNotFoundException(errorMsg));
        }
        // 默认使用普通上传方法
        return uploadFile(bucketName, objectKey, mediaFile);
    }


    /**
     * 停止OSS客户端，释放资源
     */
    public void release() {
        // After this, any upload method fails until initOssClient runs again; uploadAndProcess
        // does that for each call.
        if (ossClient != null) {
            // OSS客户端会在下次使用时重新创建，这里只需要清理引用
            ossClient = null;
        }
    }

    /**
     * 生成OSS对象Key
     */
    public String generateObjectKey(MediaFile mediaFile, String encryptId) {
        // Builds prefix + current millis + extension. For example, "clip.v2.mp4" with prefix "u1"
        // at time 123 gives "u1123.mp4". A name without a dot gets no extension, and a null name
        // throws.
        String fileName = mediaFile.getFileName();
        String timestamp = String.valueOf(System.currentTimeMillis());
        // lastIndexOf keeps only the final extension, so "a.b.jpg" yields ".jpg".
        String fileExtension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        return encryptId + timestamp + fileExtension;
    }
    
    /**
     * 完整的上传和配置流程，支持视频首帧图片上传和图片压缩
     * 使用观察者模式回调错误
     *
     * @param context 上下文
     * @param uniAccessToken Uni访问令牌
     * @param baseUrl 服务器基础URL
     * @param mediaFile 要上传的媒体文件
     * @param encryptId 对象Key前缀
     * @return Observable<MediaFile> 上传完成后的媒体文件
     */
    public Observable<MediaFile> uploadAndProcess(Context context, String uniAccessToken, 
                                        String baseUrl, MediaFile mediaFile, String encryptId) {
        // The config arrives on an OkHttp callback thread. observeOn(io) moves client setup and
        // the branch selection onto the io scheduler.
        return getOssConfig(context, uniAccessToken, baseUrl, mediaFile)
            .observeOn(Schedulers.io())
            .flatMap(config -> {
                // These keys come from parseOssConfig. A null value makes toString throw, which
                // ends the stream with onError.
                String endpoint = config.get("endpoint").toString();
                String accessKeyId = config.get("accessKeyId").toString();
                String accessKeySecret = config.get("accessKeySecret").toString();
                String securityToken = config.get("securityToken").toString();
                String bucketName = config.get("bucketName").toString();
                // 初始化OSS客户端
                initOssClient(context, endpoint, accessKeyId, accessKeySecret, securityToken);

                // Holds whichever branch applies; all branches end in a MediaFile already passed
                // through callOssChangeFileIdApi.
                Observable<MediaFile> observable;
                // 如果是视频，则上传视频和首帧图片
                if (mediaFile.getMimeType() != null && mediaFile.getMimeType().startsWith("video")) {
                    // The video branch is sequential: thumbnail extraction, thumbnail upload,
                    // thumbnail report, then the video upload and its report.
                    observable = Observable.just(mediaFile)
                    .flatMap(media -> {
                        // 1. 生成视频缩略图
                        return getFirstFramePath(context, media)
                                .subscribeOn(Schedulers.io())
                                .flatMap(firstPath -> {
                                    // An empty frame path skips the thumbnail and goes straight to
                                    // uploading the video.
                                    if (!TextUtils.isEmpty(firstPath)) {

                                        // The thumbnail name takes the text before the first dot.
                                        // For example, "clip.v2.mp4" becomes "clip_first.jpg".
                                        MediaFile firstShot = new MediaFile(
                                                media.getFileName().split("\\.")[0] + "_first.jpg",
                                                firstPath,
                                                "image/jpeg");
                                        // The key gets a ".jpg" extension from the thumbnail's
                                        // name, not the video's.
                                        String objectKey = generateObjectKey(firstShot,encryptId);
                                        // 2. 上传首帧图片
                                        return backgroundUploadFile(bucketName, objectKey, firstShot)
                                                .flatMap(uploadedFirst -> {
                                                    // The report never fails, so processedResult is
                                                    // either the server's result or the thumbnail as
                                                    // uploaded.
                                                    return callOssChangeFileIdApi(baseUrl, uploadedFirst, uniAccessToken)
                                                            .flatMap(processedResult -> {
                                                                // Stores the thumbnail's result on the video so both
                                                                // travel together in the emitted MediaFile.
                                                                media.setFirstShotResult(processedResult.getUploadResult());
                                                                String
                                                                mediaObjectKey = generateObjectKey(media,encryptId);
                                                                // The video upload starts only after the thumbnail
                                                                // has been uploaded and reported.
                                                                return backgroundUploadFile(bucketName, mediaObjectKey, media)
                                                                        .flatMap(uploadedMedia -> {
                                                                            return callOssChangeFileIdApi(baseUrl, uploadedMedia, uniAccessToken);
                                                                        });
                                                            });
                                                        });
                                            }else {
                                                // Fallback when no frame path is available: only the
                                                // video itself is uploaded and reported.
                                                String objectKey = generateObjectKey(media,encryptId);
                                        // 3. 上传视频文件（无首帧图片时）
                                        return backgroundUploadFile(bucketName, objectKey, media)
                                                .flatMap(uploadedMedia -> {
                                                    return callOssChangeFileIdApi(baseUrl, uploadedMedia, uniAccessToken);
                                                });
                                    }
                                });
                    });
                    
            }
            else if (mediaFile.getMimeType() != null && mediaFile.getMimeType().startsWith("image")) {
                // 图片文件压缩处理
                observable = compressImage(context,mediaFile).subscribeOn(Schedulers.io()).flatMap(media -> {
                    // The key is generated after compression, from the MediaFile whose path now
                    // points to the JPEG file.
                    String objectKey = generateObjectKey(media,encryptId);
                    return backgroundUploadFile(bucketName, objectKey, media)
                            .flatMap(uploadedMedia -> {
                                return callOssChangeFileIdApi(baseUrl, uploadedMedia, uniAccessToken);
                            });
                });

            }
            else{
                // Any other type, including a null MIME type, is uploaded unchanged.
                String objectKey= generateObjectKey(mediaFile,encryptId);
                // 3. 上传文件（无首帧图片时）
                observable = backgroundUploadFile(bucketName, objectKey, mediaFile)
                        .flatMap(uploadedMedia -> {
                            return callOssChangeFileIdApi(baseUrl, uploadedMedia, uniAccessToken);
                        });
                    }
                // doFinally runs on completion, error or disposal, so each run drops its client
                // and the next call rebuilds it from fresh credentials.
                return observable.doFinally(() -> {
                    // 无论成功失败都释放资源
                    release();
                });
            });
    }
    
    /**
     * 获取视频第一帧图片路径
     */
    private Observable<String> getFirstFramePath(Context context, MediaFile mediaFile) {
        // Has no scheduler of its own; its caller subscribes it on io, so the frame extraction
        // stays off the main thread.
        return Observable.create(emitter -> {
            try {
                // 获取视频第一帧
                String firstFrameUrl = VideoUtils.getVideoSnapShotUrl(context, mediaFile.getFilePath());
                emitter.onNext(firstFrameUrl);
                emitter.onComplete();
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }
    
    /**
     * 压缩图片文件
     */
    private Observable<MediaFile> compressImage(Context context, MediaFile mediaFile) {
        // Mutates the given MediaFile: on success its path is replaced by the compressed JPEG
        // written at quality 90.
        return Observable.create(emitter -> {
            try {
                // 压缩图片
                Bitmap bitmap = ImageCompressor.compressTo1MNew(mediaFile.getFilePath(),context);
                // Bitmap 转 JPEG 文件
                File jpegFile =Bitmap2FileUtil. bitmapToFile(bitmap, Bitmap.CompressFormat.JPEG, 90,context);
                // A null or missing output file becomes an IOException, so an upload never starts
                // from a bad path.
                if (jpegFile != null && jpegFile.exists()) {
                    Log.d("文件Bitmap2File", "JPEG文件转换成功：" + jpegFile.getAbsolutePath() +
                            "，大小：" + (jpegFile.length() / 1024) + "KB");
                    mediaFile.setFilePath(jpegFile.getAbsolutePath());
                    emitter.onNext(mediaFile);
                    emitter.onComplete();
                } else {
                    emitter.onError(new IOException("Image compression failed"));
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }
    
    /**
     * 压缩视频文件
     */
    private Observable<MediaFile> compressVideo(Context context, MediaFile mediaFile) {
        // Like compressImage, it swaps the file path in place. A null result throws inside the try
        // and becomes onError.
        return Observable.create(emitter -> {
            try {
                // 压缩视频
                File compressedFile = VideoUtils.compressVideo(context, mediaFile.getFilePath());
                mediaFile.setFilePath(compressedFile.getAbsolutePath());
                emitter.onNext(mediaFile);
                emitter.onComplete();
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

     // 静态共享HTTP客户端 - 优化连接池复用
    private static OkHttpClient sharedHttpClient = null;

    /**
     * 获取优化的HTTP客户端（静态共享）
     */
    private static synchronized OkHttpClient getHttpClient() {
        // Lazily built under the class lock so concurrent first calls create only one client. The
        // 1200-second limits allow 20 minutes for connecting, reading and writing.
        if (sharedHttpClient == null) {
            sharedHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(1200, TimeUnit.SECONDS)
                    .readTimeout(1200, TimeUnit.SECONDS)
                    .writeTimeout(1200, TimeUnit.SECONDS)
                    .build();
        }
        return sharedHttpClient;
    }
    /**
     * 获取OSS配置信息
     * 使用异步请求，避免主线程阻塞
     */
    public Observable<Map<String, Object>> getOssConfig(Context context, String accessToken,
                                                      String baseUrl, MediaFile mediaFile) {
        // enqueue returns at once, so the body finishes immediately and the emitter is completed
        // later on an OkHttp thread.
        return Observable.create(emitter -> {
            try {
                // 构造URL
                String encodedFileName = URLEncoder.encode(mediaFile.getFileName(), StandardCharsets.UTF_8.toString());
                String path = "files/";
                String mimeType = getMimeType(mediaFile);
                String queryParams = "fileName=" + encodedFileName + "&path=" + path + "&mimeType=" + mimeType;
                String requestUrl = baseUrl + "/api/v2/common/oss/sts/token?" + queryParams;
                
                // 创建请求
                Request request = new Request.Builder()
                        .url(requestUrl)
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .get()
                        .build();

                // 发送异步请求
                getHttpClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (!emitter.isDisposed()) {
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is closed on every path. A reply that can't be parsed ends the
                        // stream with its error.
                        try (ResponseBody body = response.body()) {
                            // When already disposed, nothing is emitted, but the
                            // try-with-resources still closes the body.
                            if (!emitter.isDisposed()) {
                                if (response.isSuccessful() && response.body() != null) {
                                    // response.body() returns the same body held by the try, which
                                    // can be read only once.
                                    String responseBody = response.body().string();
                                    // Malformed JSON or a missing "result" throws here and ends in
                                    // the catch below.
                                    Map<String, Object> ossConfig = parseOssConfig(responseBody);
                                    emitter.onNext(ossConfig);
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new IOException("Get OSS config failed"));
                                }
                            }
                        } catch (Exception e) {
                            // tryOnError quietly drops the error if the subscriber is gone,
                            // instead of reaching RxJava's global handler.
                            emitter.tryOnError(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Covers synchronous failures such as encoding errors or a URL OkHttp rejects.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }
    
    /**
     * 解析OSS配置信息
     */
    private Map<String, Object> parseOssConfig(String responseBody) {
        // Expects {"result":{...}} with region, accessKeyId, accessKeySecret, securityToken and
        // bucket. A missing "result" throws a NullPointerException here.
        JSONObject jsonResponse = JSONObject.parseObject(responseBody);
        JSONObject result = jsonResponse.getJSONObject("result");

        Map<String, Object> ossConfig = new HashMap<>();
        ossConfig.put("endpoint", "https://oss-" + result.getString("region") + ".aliyuncs.com");
        ossConfig.put("accessKeyId", result.getString("accessKeyId"));
        ossConfig.put("accessKeySecret", result.getString("accessKeySecret"));
        ossConfig.put("securityToken", result.getString("securityToken"));
        // The server field "bucket" is stored under "bucketName", the key uploadAndProcess reads.
        ossConfig.put("bucketName", result.getString("bucket"));

        return ossConfig;
    }
    
    /**
     * 调用OSS文件ID变更接口
     * 使用异步请求，避免主线程阻塞
     */
    private Observable<MediaFile> callOssChangeFileIdApi(
            String baseUrl, MediaFile mediaFile, String accessToken) {
        // Never emits an error. Every failure path emits the MediaFile unchanged and completes, so
        // the upload chain always ends with at least the upload's own result.
        return Observable.create(emitter -> {
            try {
                String changeFileIdUrl = baseUrl + "/basic/api/oss/changeFileId";
                OkHttpClient client = getHttpClient();
                
                // 创建请求体
                JSONObject requestBody = new JSONObject();
                // With no upload result, the request body is just "{}".
                if (!TextUtils.isEmpty(mediaFile.getUploadResult())) {
                    JSONObject uploadResult = JSONObject.parseObject(mediaFile.getUploadResult());
                    requestBody.put("fileUrl", uploadResult.get("fileUrl"));
                }
                
                // Uses OkHttp 3's create(MediaType, String) form; the JSON is sent as UTF-8.
                RequestBody body = RequestBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    requestBody.toJSONString()
                );
                
                Request request = new Request.Builder()
                        .url(changeFileIdUrl)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "Bearer " + accessToken)
                        .post(body)
                        .build();

                Log.d(TAG, "Calling changeFileId API: " + changeFileIdUrl);
                Log.d(TAG, "Request body: " + requestBody.toJSONString());
                
                // 发送异步请求
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Transport failures are only logged and treated as success with the
                        // original data.
                        Log.e(TAG, "changeFileId API failed: " + e.getMessage());
                        if (!emitter.isDisposed()) {
                            // 请求失败，返回原始文件信息
                            emitter.onNext(mediaFile);
                            emitter.onComplete();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // If disposed, nothing is emitted and the body is left unread.
                        if (!emitter.isDisposed()) {
                            Log.d(TAG, "changeFileId API response code: " + response.code());
                            if (response.isSuccessful() && response.body() != null) {
                                String responseBody = response.body().string();
                                Log.d(TAG, "changeFileId API response: " + responseBody);

                                try {
                                    // 解析响应数据
                                    JSONObject jsonResponse = JSONObject.parseObject(responseBody);
                                    // If "result" is absent, the next line throws, and the catch
                                    // falls back to the original data.
                                    JSONObject result = jsonResponse.getJSONObject("result");

                                    // 从服务器返回的数据中提取信息，更新到mediaFile
                                    mediaFile.setUploadResult(result.toJSONString());
                                    emitter.onNext(mediaFile);
                                    emitter.onComplete();
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to parse changeFileId API response: " + e.getMessage());
                                    // 解析失败，返回原始文件信息

                                    emitter.onNext(mediaFile);
                                    emitter.onComplete();
                                }
                            } else {
                                // The error body is read only for the log line; the caller still
                                // receives the original MediaFile.
                                String errorBody = response.body() != null ? response.body().string() : "";
                                Log.e(TAG, "changeFileId API error: " + response.code() + " " + errorBody);
                                // 请求失败，返回原始文件信息
                                emitter.onNext(mediaFile);
                                emitter.onComplete();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                // Synchronous failures, such as an invalid URL or an unparseable upload result,
                // also fall back to the original data.
                Log.e(TAG, "Error in callOssChangeFileIdApi: " + e.getMessage());
                if (!emitter.isDisposed()) {

                    // 异常时返回原始文件信息
                    emitter.onNext(mediaFile);
                    emitter.onComplete();
                }
            }
        });
    }
    
    /**
     * 根据文件信息获取正确的MIME类型
     */
    private String getMimeType(MediaFile mediaFile) {
        // Maps every "video/" type to "video/mp4" and every "image/" type to "image/jpeg",
        // matching the JPEG that compressImage writes. Null, empty and all other types become
        // "application/octet-stream".
        String originalMimeType = mediaFile.getMimeType();
        if (!TextUtils.isEmpty(originalMimeType)) {
            // 视频和图片统一映射为固定的MIME类型
            if (originalMimeType.startsWith("video/")) {
                return "video/mp4";
            } else if (originalMimeType.startsWith("image/")) {
                return "image/jpeg";
            }
        }
        // 默认返回通用MIME类型
        return "application/octet-stream";
    }

}
