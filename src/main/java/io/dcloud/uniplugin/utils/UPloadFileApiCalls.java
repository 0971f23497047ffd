/*
 * Uploads a list of media files one at a time as an RxJava stream and returns the same MediaFile
 * objects with their upload results filled in. Each upload is three HTTP steps: a GET asks the
 * server for an upload URL and headers, a PUT sends the file bytes there, and a POST turns that
 * URL into a result JSON that is stored on the MediaFile. A video is compressed first, and its
 * first frame is uploaded as a JPEG before the video itself. An image that is the main file is
 * compressed just before its PUT. executeApiCalls sets the dialog, counter and file count that
 * later steps read, so it must run before any upload, and each new call resets them.
 */
package io.dcloud.uniplugin.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.uniplugin.bean.MediaFile;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class UPloadFileApiCalls {
    /**
     * Static, so a non-empty baseUrl passed to executeApiCalls changes it for every instance; the
     * first and third requests build their URLs from it.
     */
    private static String BASE_URL = "https://api.uploads.example";
    private final OkHttpClient client;
    private ProgressDialog progressDialog;
    /**
     * Counts the PUTs of main files as they start, for the progress message; recreated at zero by
     * each executeApiCalls call.
     */
    private AtomicInteger counter;

    /**
     * Total number of files in the list, used as the denominator of the progress message.
     */
    private Integer fileCount;

    /**
     * In seconds: 20 × 60 = 1200, so connect, read and write each get up to twenty minutes, which
     * leaves room for large video uploads.
     */
    private static final int TIME_OUT = 20 * 60;

    {
        // Each instance builds its own client in this initializer; all three request kinds share
        // it.
        client = new OkHttpClient.Builder()
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS)
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .writeTimeout(TIME_OUT, TimeUnit.SECONDS).build();
    }


    /**
     * concatMap starts the next file only after the previous one completes, so uploads are
     * sequential and the emitted list keeps the input order. toList emits once, after every file
     * finishes. If any step fails for any file, the whole stream ends with that error and no
     * partial list is emitted. An empty list emits an empty list.
     */
    public Observable<List<MediaFile>> executeApiCalls(Context context, String accessToken, String baseUrl,
                                                       List<MediaFile> mediaFileList, ProgressDialog dialog) {
        if (!TextUtils.isEmpty(baseUrl)) {
            UPloadFileApiCalls.BASE_URL = baseUrl;
        }
        this.progressDialog = dialog;
        this.counter = new AtomicInteger(0);
        this.fileCount = mediaFileList.size();
        if (progressDialog != null) {
            // Clears any earlier message before the first file starts.
            progressDialog.setMessage("");
        }
        return Observable.fromIterable(mediaFileList)
                .subscribeOn(Schedulers.io())
                .concatMap(mediaFile -> executeSingleFileUpload(context, accessToken, mediaFile))
                .toList()
                .toObservable();
    }

    // 单个文件处理流程：压缩(视频) → 提取第一帧(视频) → 上传(图片压缩) → 上传文件
    private Observable<MediaFile> executeSingleFileUpload(Context context, String accessToken, MediaFile mediaFile) {
        // Files whose MIME type starts with "video/" take the compress, first-frame and thumbnail
        // path; every other type, or a null type, is uploaded directly.
        if (mediaFile.getMimeType() != null && mediaFile.getMimeType().startsWith("video/")) {
            return compressVideo(context, mediaFile)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .concatMap(compressedFile -> {
                        // Overwrites the caller's MediaFile path, so the frame grab and the later
                        // PUT both read the compressed file, not the original.
                        mediaFile.setFilePath(compressedFile.getAbsolutePath());
                        return getFirstFramePath(context, mediaFile)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .concatMap(firstFramePath -> {
                                    if (!TextUtils.isEmpty(firstFramePath)) {
                                        // The name is the part before the first dot plus
                                        // "_first.jpg": "clip.mp4" gives "clip_first.jpg", and
                                        // "my.clip.mp4" gives "my_first.jpg".
                                        MediaFile firstShotFile = new MediaFile(
                                                mediaFile.getFileName().split("\\.")[0] + "_first.jpg",
                                                firstFramePath,
                                                "image/jpeg"
                                        );
                                        // Uploaded with isFirstShot true, so the frame skips image
                                        // compression, does not advance the progress counter and
                                        // stores its result in firstShotResult.
                                        return uploadFile(context, accessToken, firstShotFile, true)
                                                .concatMap(uploadedFile -> {
                                                    // firstShotFile is a separate object, so its result
                                                    // has to be copied onto the video's MediaFile before
                                                    // the video itself is uploaded.
                                                    mediaFile.setFirstShotResult(uploadedFile.getFirstShotResult());
                                                    return uploadFile(context, accessToken, mediaFile, false);
                                                });
                                    } else {
                                        // An empty frame path means no thumbnail; the video is
                                        // uploaded on its own and firstShotResult stays unset.
                                        return uploadFile(context, accessToken, mediaFile, false);
                                    }
                                });
                    });
        } else {
            return uploadFile(context, accessToken, mediaFile, false);
        }
    }

    // 压缩视频
    private Observable<File> compressVideo(Context context, MediaFile mediaFile) {
        // The message is posted to the main looper because ProgressDialog is a UI object, while
        // the compression itself blocks the io thread this runs on.
        return Observable.create(emitter -> {
            try {
                if (progressDialog != null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (progressDialog != null) {
                            progressDialog.setMessage("视频压缩中...");
                        }
                    });
                }
                File compressFile = VideoUtils.compressVideo(context, mediaFile.getFilePath());
                emitter.onNext(compressFile);
                emitter.onComplete();
            } catch (Exception e) {
                // An error is raised only while a subscriber is still listening.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    // 获取第一帧
    private Observable<String> getFirstFramePath(Context context, MediaFile mediaFile) {
        return Observable.create(emitter -> {
            try {
                // The returned path goes to the caller, which treats an empty string as "no frame
                // available".
                String framePath = VideoUtils.getVideoSnapShotUrl(context, mediaFile.getFilePath());
                emitter.onNext(framePath);
                emitter.onComplete();
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    // 处理单个文件的上传
    private Observable<MediaFile> uploadFile(Context context, String accessToken, MediaFile mediaFile, boolean isFirstShot) {
        // The chain is GET for upload info, then an optional image compression, then the PUT, then
        // the POST. Each step feeds its output to the next: info map, upload URL, finished
        // MediaFile.
        return callFirstApi(accessToken, mediaFile)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .flatMap(info -> {
                    // Only main image files are compressed; first-frame JPEGs are uploaded as
                    // extracted.
                    if (!isFirstShot && mediaFile.getMimeType() != null && mediaFile.getMimeType().startsWith("image")) {
                        return compressImage(context, mediaFile)
                                .subscribeOn(Schedulers.io())
                                .observeOn(Schedulers.io())
                                .flatMap(compressedFile -> {
                                    // buildSecondRequest reads mediaFile's path, so this swap
                                    // makes the PUT send the compressed JPEG.
                                    mediaFile.setFilePath(compressedFile.getAbsolutePath());
                                    return callSecondApi(info, mediaFile, isFirstShot);
                                });
                    } else {
                        return callSecondApi(info, mediaFile, isFirstShot);
                    }
                })
                .flatMap(uploadedFileUrl -> callThirdApi(mediaFile, uploadedFileUrl, isFirstShot));
    }

    // 压缩图片
    private Observable<File> compressImage(Context context, MediaFile mediaFile) {
        return Observable.create(emitter -> {
            try {
                // The image is reduced to a Bitmap, then written out as a JPEG at quality 90.
                Bitmap bitmap = ImageCompressor.compressTo1MNew(mediaFile.getFilePath(), context);
                File compressedFile = Bitmap2FileUtil.bitmapToFile(bitmap, Bitmap.CompressFormat.JPEG,
                        90, context);
                // A null or missing output file is reported as an IOException, so the upload does
                // not go on with a file that isn't there.
                if (compressedFile != null && compressedFile.exists()) {
                    Log.d("文件Bitmap2File", "JPEG文件转换成功：" + compressedFile.getAbsolutePath() +
                            "，大小：" + (compressedFile.length() / 1024) + "KB");
                    emitter.onNext(compressedFile);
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

    //上传文件
    private Observable<String> callSecondApi(Map<String, Object> uploadInfo, MediaFile mediaFile, boolean isFirstShot) {
        return Observable.create(emitter -> {
            // Both values come from parseUploadInfo; the server-supplied headers are sent
            // unchanged on the PUT.
            String uploadUrl = (String) uploadInfo.get("url");
            @SuppressWarnings("unchecked")
            Map<String, String> headersMap = (Map<String, String>) uploadInfo.get("headers");
            Headers headers = Headers.of(headersMap);
            Request request = buildSecondRequest(uploadUrl, headers, mediaFile);
            if (progressDialog != null && !isFirstShot) {
                // Counted only for main files, when the request is built rather than when it
                // finishes: with three files the messages read 1/3, 2/3, 3/3.
                int currentIndex = counter.incrementAndGet();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (progressDialog != null) {
                        progressDialog.setMessage("正在上传 " + currentIndex + "/" + fileCount);
                    }
                });
            }
            // enqueue runs the call asynchronously, so the emitter is completed from OkHttp's
            // callback thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Once the subscriber has disposed, the response is ignored and nothing is
                    // emitted. The body is closed either way.
                    try (ResponseBody body = response.body()) {
                        if (!emitter.isDisposed()) {
                            if (response.isSuccessful()) {
                                // A successful PUT emits the upload URL itself, not the response
                                // body; the third call sends that URL to the server.
                                emitter.onNext(uploadUrl);
                                emitter.onComplete();
                            } else {
                                emitter.onError(new IOException("Second API call failed"));
                            }
                        }
                    }
                }
            });
        });
    }

    //获取上传文件的oss链接
    private Observable<MediaFile> callThirdApi(MediaFile mediaFile, String uploadedFileUrl, boolean isFirstShot) {
        return Observable.create(emitter -> {
            // A POST carrying the uploaded URL as fileUrl; its reply's "result" object becomes the
            // stored result.
            Request request = buildThirdRequest(BASE_URL + "/basic/api/oss/changeFileId", uploadedFileUrl);
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body is closed on every path. An error after the subscriber has
                    // disposed is dropped, not handed to RxJava's global handler.
                    try (ResponseBody body = response.body()) {
                        if (!emitter.isDisposed() && response.isSuccessful() && response.body() != null) {
                            // response.body() returns the same body the try block closes, so the
                            // string is read once from it.
                            JSONObject responseJson = JSONObject.parseObject(response.body().string());
                            JSONObject resultJson = responseJson.getJSONObject("result");
                            // A first-frame upload fills firstShotResult; a main file fills
                            // uploadResult, so one MediaFile can hold both.
                            if (isFirstShot) {
                                mediaFile.setFirstShotResult(resultJson.toJSONString());
                            } else {
                                mediaFile.setUploadResult(resultJson.toJSONString());
                            }
                            emitter.onNext(mediaFile);
                            emitter.onComplete();
                        } else {
                            emitter.tryOnError(new IOException("Third API call failed"));
                        }
                    } catch (Exception e) {
                        // Parse failures land here, and so does a reply with no "result" object,
                        // which throws on toJSONString; the stream then ends with that error.
                        emitter.tryOnError(e);
                    }
                }
            });
        });
    }

    //获取文件上传信息
    private Observable<Map<String, Object>> callFirstApi(String accessToken, MediaFile mediaFile) {
        return Observable.create(emitter -> {
            try {
                // The file name is URL-encoded as UTF-8, so "a b.jpg" is sent as "a+b.jpg". path
                // is always "files/", and mimeType comes from getMimeType.
                String params = "fileName=" + URLEncoder.encode(mediaFile.getFileName(), StandardCharsets.UTF_8.toString()) +
                        "&path=" + "files/" +
                        "&mimeType=" + getMimeType(mediaFile);
                String firstUrl = BASE_URL + "/basic/api/oss/getOssUploadResult?" + params;
                Request request = buildFirstRequest(accessToken, firstUrl);
                client.newCall(request).enqueue(new Callback() {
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
                            if (!emitter.isDisposed()) {
                                if (response.isSuccessful() && response.body() != null) {
                                    String responseBody = response.body().string();
                                    Map<String, Object> uploadInfo = parseUploadInfo(responseBody);
                                    emitter.onNext(uploadInfo);
                                    emitter.onComplete();
                                } else {
                                    emitter.onError(new IOException("First API call failed"));
                                }
                            }
                        } catch (Exception e) {
                            emitter.tryOnError(e);
                        }
                    }
                });
            } catch (Exception e) {
                // Catches errors thrown while building the query or request, before anything is
                // enqueued.
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        });
    }

    /**
     * Only this GET carries the bearer token; the PUT uses the server-provided headers, and the
     * POST sends no Authorization header.
     */
    private Request buildFirstRequest(String accessToken, String urlStr) {
        return new Request.Builder()
                .url(urlStr)
                .addHeader("Authorization", "Bearer " + accessToken)
                .get()
                .build();
    }

    /**
     * The body streams from whatever file the current path points to, declared with the normalised
     * type: video/mp4 for videos, image/jpeg for images.
     */
    private Request buildSecondRequest(String uploadUrl, Headers headers, MediaFile mediaFile) {
        File file = new File(mediaFile.getFilePath());
        RequestBody requestBody = RequestBody.create(MediaType.parse(getMimeType(mediaFile)), file);
        return new Request.Builder()
                .url(uploadUrl)
                .headers(headers)
                .put(requestBody)
                .build();
    }

    /**
     * The second argument receives the upload URL emitted by callSecondApi and is sent as the JSON
     * field fileUrl.
     */
    private Request buildThirdRequest(String url, String filePath) {
        JSONObject json = new JSONObject();
        json.put("fileUrl", filePath);

        RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                json.toJSONString()
        );
        return new Request.Builder()
                .url(url)
                .addHeader("Content-Type", "application/json")  // 明确设置 Content-Type
                .post(body)
                .build();
    }

    /**
     * Downstream, only "url" and "headers" are read from this map; the other fields are copied for
     * completeness. A reply without a "headers" object makes the loop throw, and callFirstApi's
     * catch ends the stream with that error.
     */
    private Map<String, Object> parseUploadInfo(String jsonString) {
        JSONObject json = JSONObject.parseObject(jsonString);
        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("platform", json.getString("platform"));
        infoMap.put("basePath", json.getString("basePath"));
        infoMap.put("path", json.getString("path"));
        infoMap.put("filename", json.getString("filename"));
        infoMap.put("url", json.getString("url"));

        JSONObject headersJson = json.getJSONObject("headers");
        Map<String, String> headersMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : headersJson.entrySet()) {
            // Header values are converted with toString, so a numeric value such as 1024 becomes
            // "1024", as Headers.of requires strings.
            headersMap.put(entry.getKey(), entry.getValue().toString());
        }
        infoMap.put("headers", headersMap);

        return infoMap;
    }


    /**
     * The type is normalised by prefix: "video/quicktime" becomes video/mp4 and "image/png"
     * becomes image/jpeg. A null, empty or other type such as "audio/mpeg" falls back to
     * application/octet-stream. This matches the formats the compression steps produce.
     */
    private String getMimeType(MediaFile mediaFile) {
        if (!TextUtils.isEmpty(mediaFile.getMimeType())) {
            if (mediaFile.getMimeType().startsWith("video/")) {
                return "video/mp4";
            } else if (mediaFile.getMimeType().startsWith("image/")) {
                return "image/jpeg";
            }
        }
        return "application/octet-stream";
    }
}
