/*
 * Lets the user pick a segment of a video, at least three seconds long and at most a length given
 * by the launching intent. It previews the video in a VideoView and returns the trimmed file
 * through the activity result. onCreate reads the extras and prepares an output path. Video
 * preparation learns the duration and posts configureTimeline, which fixes the pixel scale, draws
 * the selection frame and starts thumbnail extraction on a background thread. selectedStartTime
 * and selectedEndTime are shared state, changed by scrolling the thumbnail strip or by dragging
 * either handle. A 100 ms loop keeps playback inside the range, and performTrim hands the range to
 * VideoTrimmerUtil, whose callbacks are moved back onto the UI thread.
 */
package io.dcloud.uniplugin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.dcloud.uniplugin.utils.VideoTrimmerUtil;
import uni.dcloud.io.uniplugin_module.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The activity owns a main-looper handler, a single-thread thumbnail executor and the running trim
 * task, and releases all three in onDestroy.
 */
public class TrimActivity extends AppCompatActivity {
    
    private VideoView videoView;
    private TextView tvRangeTitle;
    private TextView tvSelectedRange;
    private Button btnTrim;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private ImageButton btnPlayPause;
    
    private String originalVideoPath;
    private String outputVideoPath;
    private long MAX_TRIM_DURATION = 90 * 1000; // maximum segment length, taken from the "video_time" extra (seconds)
    private static final long MIN_TRIM_DURATION = 3 * 1000;  // minimum segment length: 3 seconds
    /**
     * Delay before a preview seek runs; every new selection change inside this window replaces the
     * pending seek, so a fast drag seeks only once it pauses.
     */
    private static final long PREVIEW_SEEK_DEBOUNCE_MS = 75;
    private static final int THUMBNAIL_HEIGHT_DP = 60;
    private static final int MAX_THUMBNAIL_WIDTH_DP = 80;
    private static final int MAX_THUMBNAIL_COUNT = 10;
    /**
     * Handles are offset left by half this width so their centre sits on the selection edge.
     */
    private static final int HANDLE_TOUCH_WIDTH_DP = 44;
    /**
     * Output files older than this are deleted each time the activity is created.
     */
    private static final long STALE_TRIM_FILE_AGE_MS = TimeUnit.HOURS.toMillis(24);
    
    private HorizontalScrollView thumbnailsScroll;
    private LinearLayout thumbnailsContainer;
    private RelativeLayout timelineContainer;
    private FrameLayout selectionOverlay;
    private View maskLeft;
    private View maskRight;
    private ImageButton handleLeft;
    private ImageButton handleRight;
    private TextView tvTimeTooltip;
    
    /**
     * Milliseconds as reported by the MediaPlayer; it stays 0 until the video is prepared.
     */
    private long videoDuration = 0;
    private long selectedStartTime = 0;
    private long selectedEndTime = 90 * 1000;
    private float pixelsPerSecond = 0;  // pixels per second of video on the timeline
    private int selectionFixedX = 0;    // left edge of the selection area inside the track
    private int selectionMaxWidth = 0;  // maximum selection width (90% of the track)
    private int trackWidth = 0;         // visible width of the timeline track
    private int totalThumbnailWidth = 0;// total width of the thumbnail strip
    private int minSelectionWidthPx = 0;
    /**
     * Computed once in configureTimeline and clamped to the range 10..50.
     */
    private int thumbnailCount = 0;

    /**
     * Shared by the debounced preview seek and the playback loop; onDestroy clears every callback
     * on it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isPlaying = false;
    /**
     * Set just before code-driven scrollTo calls, so the scroll listener does not read them as
     * user scrolls and move the selection again.
     */
    private boolean isScrollingProgrammatically = false;
    /**
     * Makes configureTimeline run once, and lets a later prepare keep the user's selection instead
     * of resetting it.
     */
    private boolean trimControlsInitialized = false;
    /**
     * onDestroy cancels trimTask only while this is false, so a finished trim is not cancelled.
     */
    private boolean trimCompletedSuccessfully = false;
    private Runnable pendingPreviewSeek;
    private VideoTrimmerUtil.TrimTask trimTask;
    private Future<?> thumbnailFuture;
    /**
     * A single thread runs thumbnail jobs one at a time; a newer job waits until a cancelled one
     * stops.
     */
    private final ExecutorService thumbnailExecutor = Executors.newSingleThreadExecutor();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);

        // The extra is read as whole seconds with a floor of 3. For example, video_time=1 gives
        // 3000 ms, and a missing extra gives 90000 ms. The end time is set to this value until the
        // real duration is known.
        MAX_TRIM_DURATION = Math.max(3, getIntent().getIntExtra("video_time", 90)) * 1000L;
        selectedEndTime = MAX_TRIM_DURATION;

        originalVideoPath = getIntent().getStringExtra("video_path");
        // Without a path there is nothing to play, so the activity shows a toast and finishes. The
        // return stops view setup from running on a finishing activity.
        if (originalVideoPath == null) {
            Toast.makeText(this, "\u89c6\u9891\u8def\u5f84\u65e0\u6548", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // Prepare the output path in the cache directory
        File outputDir = getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable, so the internal
        // cache is used instead.
        if (outputDir == null) outputDir = getCacheDir();
        File tempDir = new File(outputDir, "video_trim");
        if (!tempDir.exists()) tempDir.mkdirs();
        // Runs before the new name is made, so only leftovers from earlier runs can be removed.
        cleanupStaleTrimFiles(tempDir);
        // The timestamped name matches the trimmed_*.mp4 filter in cleanupStaleTrimFiles, so an
        // abandoned output is removed after 24 hours.
        outputVideoPath = new File(tempDir, "trimmed_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
        
        initViews();
        
        initVideo();
    }
    
    private void initViews() {
        videoView = findViewById(R.id.video_view);
        
        tvRangeTitle = findViewById(R.id.tv_range_title);
        // The upper bound in the title follows MAX_TRIM_DURATION, so it shows the seconds passed
        // in by the caller.
        tvRangeTitle.setText("\u9009\u62e9\u88c1\u526a\u7247\u6bb5\uff083~" + (MAX_TRIM_DURATION / 1000) + "\u79d2\uff09");
        tvSelectedRange = findViewById(R.id.tv_selected_range);
        
        btnTrim = findViewById(R.id.btn_trim);
        
        progressBar = findViewById(R.id.progress_bar);
        tvProgress = findViewById(R.id.tv_progress);
        
        btnPlayPause = findViewById(R.id.btn_play_pause);
        thumbnailsScroll = findViewById(R.id.thumbnails_scroll);
        thumbnailsContainer = findViewById(R.id.thumbnails_container);
        timelineContainer = findViewById(R.id.timeline_container);
        selectionOverlay = findViewById(R.id.selection_overlay);
        maskLeft = findViewById(R.id.mask_left);
        maskRight = findViewById(R.id.mask_right);
        handleLeft = findViewById(R.id.handle_left);
        handleRight = findViewById(R.id.handle_right);
        tvTimeTooltip = findViewById(R.id.tv_time_tooltip);
        // The frame does not consume touches, so gestures over it reach the views beneath it.
        selectionOverlay.setClickable(false);
        selectionOverlay.setFocusable(false);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        toolbar.setNavigationOnClickListener(v -> finish());
        
        btnPlayPause.setOnClickListener(v -> togglePlayPause());
        
        btnTrim.setOnClickListener(v -> performTrim());
    }
    
    /**
     * Loads the video and reacts to preparation. The prepared listener can fire again after the
     * activity returns from the background, which is why the selection reset is guarded.
     */
    private void initVideo() {
        videoView.setVideoPath(originalVideoPath);
        videoView.setOnPreparedListener(mp -> {
            // MediaPlayer.getDuration is in milliseconds.
            videoDuration = mp.getDuration();
            
            // The check is inclusive, so a clip of exactly 3000 ms is also refused with a toast
            // and the activity finishes.
            if (videoDuration <= MIN_TRIM_DURATION) {
                Toast.makeText(this, "\u89c6\u9891\u65f6\u957f\u4e0d\u8db33\u79d2\uff0c\u65e0\u6cd5\u88c1\u526a", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            
            // The first selection starts at 0 and ends at the shorter of the maximum length and
            // the video itself. A later prepare (back from the background) keeps the selection.
            if (!trimControlsInitialized) selectedEndTime = Math.min(MAX_TRIM_DURATION, videoDuration);
            updateTimeDisplay();
            
            // Configure the timeline once the scroll view has been laid out
            thumbnailsScroll.post(this::configureTimeline);
            
            // Playback starts from the current position each time the video is prepared.
            videoView.start();
            isPlaying = true;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            startProgressUpdate();
        });
        
        // Only the flag and the icon are reset. The loop in startProgressUpdate checks isPlaying,
        // so it stops rewinding until the user presses play again.
        videoView.setOnCompletionListener(mp -> {
            isPlaying = false;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        });
    }
    
    /**
     * Derives the timeline scale from the track width so that the maximum trim length fills 90% of
     * the track. Example: trackWidth 1000 px and a maximum of 90 s give selectionMaxWidth 900,
     * selectionFixedX 50, pixelsPerSecond 10 and minSelectionWidthPx 30.
     */
    private void configureTimeline() {
        // The post from the prepared listener can arrive after the activity has finished, or again
        // after a re-prepare; both cases return here.
        if (!isActivityActive() || trimControlsInitialized) return;
        trackWidth = thumbnailsScroll.getWidth();
        if (trackWidth <= 0) {
            // A width of 0 means the strip has not been laid out yet, so the screen width minus 64
            // dp is used as an estimate.
            trackWidth = Math.max(1, getResources().getDisplayMetrics().widthPixels - dpToPx(64));
        }
        // The floor of one second keeps the division below from using zero.
        float durationSeconds = Math.max(1f, MAX_TRIM_DURATION / 1000f);
        selectionMaxWidth = Math.max(1, (int) (trackWidth * 0.9f));
        selectionFixedX = Math.max(0, (trackWidth - selectionMaxWidth) / 2);
        pixelsPerSecond = selectionMaxWidth / durationSeconds;
        minSelectionWidthPx = Math.max(1, (int) (MIN_TRIM_DURATION / 1000f * pixelsPerSecond));
        // One thumbnail per 80 dp of content, clamped to 10..50. Example: a 120 s video at 10 px/s
        // is 1200 px; at density 2 each thumbnail is 160 px, ceil(7.5) gives 8, and the clamp
        // raises this to 10.
        thumbnailCount = Math.max(10, Math.min(50, (int) Math.ceil((videoDuration / 1000f * pixelsPerSecond) / Math.max(1, dpToPx(MAX_THUMBNAIL_WIDTH_DP)))));
        // Set before the controls are built, so any repost of this method returns early.
        trimControlsInitialized = true;

        initTrimControls();
        generateThumbnails();
    }

    /**
     * Resets the selection and draws it, then attaches the scroll and drag listeners. It is
     * reached only from the one-time configureTimeline, so each listener is added once.
     */
    private void initTrimControls() {
        // Initialize masks and selection frame
        updateMasksAndBorders();
        
        // Move the selection when the user scrolls the thumbnail strip
        thumbnailsScroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // Ignore scrolls triggered by code. This listener runs on the next draw, so each
            // scrollTo clears the flag with a post, which runs after that draw.
            if (!isScrollingProgrammatically && totalThumbnailWidth > 0) {
                // Nothing happens until renderThumbnails sets totalThumbnailWidth, because the
                // mapping needs the real strip width.
                int scrollX = thumbnailsScroll.getScrollX();
                int maxScroll = Math.max(1, totalThumbnailWidth - trackWidth);
                long selectionDuration = selectedEndTime - selectedStartTime;
                long maxStartTime = Math.max(0, videoDuration - selectionDuration);
                // The scroll fraction maps linearly onto the possible start times while keeping
                // the length. Example: strip 1300 px, track 1000 gives maxScroll 300; video 120000
                // ms with a 90000 ms selection gives maxStart 30000; scrollX 150 gives start 15000
                // and end 105000.
                selectedStartTime = (long) ((scrollX / (float) maxScroll) * maxStartTime);
                selectedEndTime = selectedStartTime + selectionDuration;
                
                updateSelectionUI();
                updateTimeDisplay();
                updateVideoPreview();
            }
        });
        
        handleLeft.setOnTouchListener(createTouchListener(true));
        handleRight.setOnTouchListener(createTouchListener(false));
    }

    // Drag logic shared by both handles
    private View.OnTouchListener createTouchListener(boolean isLeftHandle) {
        // Each handle gets its own listener instance, so each holds its own drag origin and start
        // time.
        return new View.OnTouchListener() {
            float startX = 0;
            long startTime = 0;
            boolean isDragging = false;
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // Raw screen X is used because the handle itself moves with setX during
                        // the drag, which would shift view-relative coordinates.
                        startX = event.getRawX();
                        startTime = isLeftHandle ? selectedStartTime : selectedEndTime;
                        isDragging = true;
                        
                        // Show the tooltip only while dragging
                        showTimeTooltip(true);
                        // Returning true on DOWN is what makes the view receive the MOVE and UP
                        // events that follow.
                        return true;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (!isDragging) return false;
                        
                        float currentX = event.getRawX();
                        float deltaX = currentX - startX;
                        // Distance from the touch-down point becomes time on the timeline scale.
                        // Example: 25 px at 10 px/s gives 2500 ms, added to the time the handle
                        // had at touch-down.
                        long deltaTime = (long) ((deltaX / pixelsPerSecond) * 1000);
                        
                        if (isLeftHandle) {
                            long newStartTime = startTime + deltaTime;
                            // The start may not go below 0, more than the maximum length before
                            // the end, or closer than 3 s to the end. Example: end 60000 and
                            // maximum 90000 allow starts from 0 to 57000.
                            long minStart = Math.max(0, selectedEndTime - MAX_TRIM_DURATION);
                            long maxStart = selectedEndTime - MIN_TRIM_DURATION;
                            if (newStartTime < minStart) newStartTime = minStart;
                            if (newStartTime > maxStart) newStartTime = maxStart;
                            
                            selectedStartTime = newStartTime;
                        } else {
                            long newEndTime = startTime + deltaTime;
                            // The end stays at least 3 s after the start, and no later than both
                            // the video end and the start plus the maximum length.
                            long minEnd = selectedStartTime + MIN_TRIM_DURATION;
                            long maxEnd = Math.min(videoDuration, selectedStartTime + MAX_TRIM_DURATION);
                            if (newEndTime < minEnd) newEndTime = minEnd;
                            if (newEndTime > maxEnd) newEndTime = maxEnd;
                            
                            selectedEndTime = newEndTime;
                        }
                        
                        updateSelectionUI();
                        updateTimeDisplay();
                        updateTooltipPosition();
                        updateVideoPreview();
                        return true;
                        
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isDragging = false;
                        
                        // UP and CANCEL both end the drag, so an interrupted gesture also hides
                        // the tooltip.
                        showTimeTooltip(false);
                        return true;
                }
                return false;
            }
        };
    }
    
    // Updates the selection frame, masks and handles, scrolling the strip if the selection leaves the visible area
    private void updateSelectionUI() {
        long durationMs = selectedEndTime - selectedStartTime;
        // Example: 45000 ms at 10 px/s gives 450 px. The clamps below keep the width between the 3
        // s width and 90% of the track.
        int desiredWidth = (int) ((durationMs / 1000f) * pixelsPerSecond);
        
        desiredWidth = Math.max(minSelectionWidthPx, desiredWidth);
        desiredWidth = Math.min(desiredWidth, selectionMaxWidth);
        
        int scrollX = thumbnailsScroll.getScrollX();
        float selectionStartInContent = selectedStartTime / 1000f * pixelsPerSecond;
        // posX is the selection's left edge within the visible track: the fixed margin, plus the
        // start in content pixels, minus the current scroll.
        float posX = selectionFixedX + selectionStartInContent - scrollX;
        int maxScroll = Math.max(1, totalThumbnailWidth - trackWidth);
        // When the start falls left of the margin, the strip scrolls so the start sits at the
        // margin. Example: start 150 px and scrollX 200 give posX 0, so the strip scrolls to 150
        // and posX becomes 50.
        if (posX < selectionFixedX && maxScroll > 0) {
            int need = (int) (selectionFixedX + selectionStartInContent - selectionFixedX);
            int scrollToX = Math.min(need, maxScroll);
            isScrollingProgrammatically = true;
            thumbnailsScroll.scrollTo(scrollToX, 0);
            thumbnailsScroll.post(() -> isScrollingProgrammatically = false);
            // The scroll position is read back because scrollTo clamps to the scrollable range.
            scrollX = thumbnailsScroll.getScrollX();
            posX = selectionFixedX + selectionStartInContent - scrollX;
        } else if (posX + desiredWidth > trackWidth - selectionFixedX && maxScroll > 0) {
            // When the end passes the right margin, the strip scrolls so the selection's right
            // edge lines up with trackWidth minus the margin.
            int needWhenAtEnd = (int) (selectionFixedX + selectionStartInContent - (trackWidth - selectionFixedX - desiredWidth));
            int scrollToX = Math.min(Math.max(0, needWhenAtEnd), maxScroll);
            isScrollingProgrammatically = true;
            thumbnailsScroll.scrollTo(scrollToX, 0);
            thumbnailsScroll.post(() -> isScrollingProgrammatically = false);
            scrollX = thumbnailsScroll.getScrollX();
            posX = selectionFixedX + selectionStartInContent - scrollX;
        }

        selectionOverlay.setX(posX);
        
        RelativeLayout.LayoutParams selectionParams = (RelativeLayout.LayoutParams) selectionOverlay.getLayoutParams();
        selectionParams.width = desiredWidth;
        selectionOverlay.setLayoutParams(selectionParams);
        
        // Left mask covers up to the selection start, right mask from the selection end to the track end
        ViewGroup.LayoutParams leftParams = maskLeft.getLayoutParams();
        // Each mask covers the track area outside the frame; negative widths are clamped to 0.
        leftParams.width = Math.max(0, (int) posX);

        ViewGroup.LayoutParams rightParams = maskRight.getLayoutParams();
        rightParams.width = Math.max(0, (int) (trackWidth - posX - desiredWidth));
        maskLeft.requestLayout();
        maskRight.requestLayout();

        // Handles are centered on the selection edges
        int handleTouchWidthPx = (int) (HANDLE_TOUCH_WIDTH_DP * getResources().getDisplayMetrics().density);
        handleLeft.setX(posX - (handleTouchWidthPx / 2f));
        handleRight.setX(posX + desiredWidth - (handleTouchWidthPx / 2f));
    }

    // Scrolls the thumbnail strip proportionally to the selection start
    private void syncScrollToSelection() {
        // Inverse of the scroll listener's mapping. Example: start 15000 with maxStart 30000 and
        // maxScroll 300 scrolls to 150. When the selection spans the whole video, maxStart is 0
        // and the strip scrolls to 0.
        long selectionDuration = selectedEndTime - selectedStartTime;
        long maxStart = Math.max(0, videoDuration - selectionDuration);
        // Before the thumbnails render, totalThumbnailWidth is 0, so maxScroll falls back to 1.
        int maxScroll = Math.max(1, totalThumbnailWidth - trackWidth);
        float ratio = (maxStart > 0) ? (selectedStartTime / (float) maxStart) : 0f;
        int targetScrollX = (int) (ratio * maxScroll);
        if (targetScrollX < 0) targetScrollX = 0;
        if (targetScrollX > maxScroll) targetScrollX = maxScroll;
        isScrollingProgrammatically = true;
        thumbnailsScroll.scrollTo(targetScrollX, 0);
        thumbnailsScroll.post(() -> isScrollingProgrammatically = false);
    }
    
    // Resets the selection to start at 0 and lays out the selection frame, masks and handles
    private void updateMasksAndBorders() {
        selectedStartTime = 0;
        // Example: a 45000 ms video with a 90000 ms maximum gives an end of 45000 and a 450 px
        // frame at 10 px/s.
        selectedEndTime = Math.min(MAX_TRIM_DURATION, videoDuration);
        long selectionDuration = selectedEndTime - selectedStartTime;
        int initWidth = (int) ((selectionDuration / 1000f) * pixelsPerSecond);
        initWidth = Math.max(minSelectionWidthPx, Math.min(initWidth, selectionMaxWidth));

        selectionOverlay.setX(selectionFixedX);
        RelativeLayout.LayoutParams selectionParams = (RelativeLayout.LayoutParams) selectionOverlay.getLayoutParams();
        selectionParams.width = initWidth;
        selectionOverlay.setLayoutParams(selectionParams);
        
        maskLeft.getLayoutParams().width = selectionFixedX;
        maskRight.getLayoutParams().width = Math.max(0, trackWidth - selectionFixedX - initWidth);
        maskLeft.requestLayout();
        maskRight.requestLayout();

        int handleTouchWidthPx = (int) (HANDLE_TOUCH_WIDTH_DP * getResources().getDisplayMetrics().density);
        handleLeft.setX(selectionFixedX - (handleTouchWidthPx / 2f));
        handleRight.setX(selectionFixedX + initWidth - (handleTouchWidthPx / 2f));

        updateTimeDisplay();
        syncScrollToSelection();
    }
    
    private void showTimeTooltip(boolean show) {
        // INVISIBLE keeps the tooltip measured, so its width is known the next time it is
        // positioned.
        tvTimeTooltip.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        if (show) {
            updateTooltipPosition();
        }
    }
    
    private void updateTooltipPosition() {
        // The length is truncated to whole seconds, so 3500 ms shows as 3s.
        long duration = (selectedEndTime - selectedStartTime) / 1000;
        String text = formatTime(selectedStartTime) + " - " + formatTime(selectedEndTime) + " \u00b7 " + duration + "s";
        tvTimeTooltip.setText(text);
        
        // Positioning is posted so it uses the sizes measured after the new text is laid out; the
        // tooltip is centred over the frame, 8 px above it.
        tvTimeTooltip.post(() -> {
            float selectionCenter = selectionOverlay.getX() + (selectionOverlay.getWidth() / 2f);
            float tooltipX = selectionCenter - (tvTimeTooltip.getWidth() / 2f);
            tvTimeTooltip.setX(tooltipX);
            tvTimeTooltip.setY(selectionOverlay.getY() - tvTimeTooltip.getHeight() - 8f);
        });
    }
    
    // Extracts thumbnails on a background thread and renders them on the UI thread
    private void generateThumbnails() {
        // cancel(true) interrupts the worker, which checks the interrupt flag between frames.
        if (thumbnailFuture != null) {
            thumbnailFuture.cancel(true);
        }

        // These values are captured on the UI thread so the worker does not read fields or
        // resources that the UI thread may change.
        final int thumbnailCountSnapshot = thumbnailCount;
        final int targetHeight = dpToPx(THUMBNAIL_HEIGHT_DP);
        final int maxWidth = dpToPx(MAX_THUMBNAIL_WIDTH_DP);

        thumbnailFuture = thumbnailExecutor.submit(() -> {
            List<Bitmap> bitmaps = new ArrayList<>(thumbnailCountSnapshot);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(originalVideoPath);
                int sourceWidth = parseMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                int sourceHeight = parseMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                int rotation = parseMetadataInt(retriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

                // For a 90 or 270 degree rotation the displayed frame is rotated, so width and
                // height are swapped to get the aspect ratio as shown on screen.
                if (rotation == 90 || rotation == 270) {
                    int temp = sourceWidth;
                    sourceWidth = sourceHeight;
                    sourceHeight = temp;
                }

                int thumbnailWidth = maxWidth;
                if (sourceWidth > 0 && sourceHeight > 0) {
                    float aspectRatio = sourceWidth / (float) sourceHeight;
                    // Width follows the video aspect at the target height, capped at maxWidth.
                    // Example: 1080x1920 at a 120 px height gives 68 px.
                    thumbnailWidth = Math.round(targetHeight * aspectRatio);
                    thumbnailWidth = Math.min(maxWidth, Math.max(1, thumbnailWidth));
                }

                long duration = videoDuration;
                // Frames are taken from a range inset 2% of the duration at each end. Example:
                // 120000 ms gives an inset of 2400, a usable range of 115200 and, with 10
                // thumbnails, an interval of 11520 ms.
                long edgeInset = duration / 50;
                long usableDuration = Math.max(1, duration - edgeInset * 2);
                long interval = Math.max(1, usableDuration / thumbnailCountSnapshot);

                for (int i = 0; i < thumbnailCountSnapshot; i++) {
                    // An interrupted job recycles its bitmaps and skips rendering entirely.
                    if (Thread.currentThread().isInterrupted()) {
                        recycleBitmaps(bitmaps);
                        return;
                    }

                    // MediaMetadataRetriever takes times in microseconds, hence the multiplication
                    // by 1000.
                    long timeUs = (interval * i + edgeInset) * 1000;
                    Bitmap bitmap = loadScaledFrame(retriever, timeUs, thumbnailWidth, targetHeight);
                    bitmaps.add(bitmap);
                }
            } catch (Exception e) {
                // After a failure the list is padded with nulls to one entry per slot; frames
                // decoded before the failure are kept.
                while (bitmaps.size() < thumbnailCountSnapshot) {
                    bitmaps.add(null);
                }
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }

            runOnUiThread(() -> {
                // If the activity has finished by the time this runs, the bitmaps are recycled
                // instead of shown.
                if (!isActivityActive()) {
                    recycleBitmaps(bitmaps);
                    return;
                }
                renderThumbnails(bitmaps, thumbnailCountSnapshot);
            });
        });
    }

    /**
     * Returns a frame sized to the thumbnail, or null, which leaves that slot blank. API 27 and
     * later scale inside the retriever; older versions decode the full frame and recycle it once
     * createScaledBitmap has returned a different bitmap.
     */
    private Bitmap loadScaledFrame(MediaMetadataRetriever retriever, long timeUs, int width, int height) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, width, height);
            }
            Bitmap frame = retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) return null;
            Bitmap scaledFrame = Bitmap.createScaledBitmap(frame, width, height, true);
            if (scaledFrame != frame) frame.recycle();
            return scaledFrame;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the thumbnail strip so its content width equals the video length on the timeline
     * scale, with the margin as padding on both sides so a selection can reach the first and last
     * frames.
     */
    private void renderThumbnails(List<Bitmap> bitmaps, int countSnapshot) {
        // Content width matches the video duration on the timeline scale
        int totalContentWidth = Math.max(1, (int) ((videoDuration / 1000f) * pixelsPerSecond));
        // The content is split evenly and the leftover pixels go one each to the first slots.
        // Example: 1205 px over 10 slots gives 121 px for the first five and 120 px for the rest.
        int thumbnailBaseWidth = Math.max(1, totalContentWidth / countSnapshot);
        int remainder = totalContentWidth % countSnapshot;
        // Setting this width also enables the scroll listener. Example: margins of 50 and 1200 px
        // of content give 1300 px.
        totalThumbnailWidth = Math.max(trackWidth, selectionFixedX * 2 + totalContentWidth);
        thumbnailsContainer.removeAllViews();
        // HorizontalScrollView is a FrameLayout, so its child takes FrameLayout params.
        thumbnailsContainer.setLayoutParams(new FrameLayout.LayoutParams(totalThumbnailWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        // Side padding lets the selection reach the first and last frames
        thumbnailsContainer.setPadding(selectionFixedX, 0, selectionFixedX, 0);
        
        for (int i = 0; i < countSnapshot; i++) {
            int width = thumbnailBaseWidth + (i < remainder ? 1 : 0);
            ImageView itemImageView = new ImageView(this);
            itemImageView.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            itemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A missing or null entry leaves an empty ImageView, so the strip keeps its length.
            Bitmap bitmap = i < bitmaps.size() ? bitmaps.get(i) : null;
            if (bitmap != null) {
                itemImageView.setImageBitmap(bitmap);
            }
            thumbnailsContainer.addView(itemImageView);
        }
        
        thumbnailsContainer.requestLayout();
        thumbnailsScroll.requestLayout();
        thumbnailsScroll.invalidate();
    }
    
    private void updateTimeDisplay() {
        tvSelectedRange.setText(formatTime(selectedStartTime) + " - " + formatTime(selectedEndTime));

    }
    
    private void updateVideoPreview() {
        // No seek is scheduled while the duration is still 0 or when the start lies outside the
        // video.
        if (videoView != null && selectedStartTime >= 0 && selectedStartTime < videoDuration) {
            if (pendingPreviewSeek != null) {
                handler.removeCallbacks(pendingPreviewSeek);
            }
            // The time is captured now, so the delayed seek goes to the position at which the user
            // last paused.
            int seekTimeMs = (int) selectedStartTime;
            pendingPreviewSeek = () -> {
                if (!isActivityActive() || videoView == null) return;
                videoView.seekTo(seekTimeMs);
            };
            handler.postDelayed(pendingPreviewSeek, PREVIEW_SEEK_DEBOUNCE_MS);
        }
    }

    
    /**
     * Relies on isPlaying rather than VideoView.isPlaying; the completion listener clears it, so
     * pressing play after the end restarts playback.
     */
    private void togglePlayPause() {
        if (isPlaying) {
            videoView.pause();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        } else {
            videoView.start();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
        }
        isPlaying = !isPlaying;
    }
    
    // Loops playback within the selected range
    private void startProgressUpdate() {
        // Every 100 ms, playback that has passed the selected end jumps back to the start.
        // Example: end 60000 and position 60050 seek to the start. The runnable keeps rescheduling
        // itself until onDestroy clears the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoView != null && isPlaying) {
                    int currentPosition = videoView.getCurrentPosition();
                    if (currentPosition >= selectedEndTime) {
                        videoView.seekTo((int) selectedStartTime);
                    }
                }
                handler.postDelayed(this, 100);
            }
        }, 100);
    }
    
    
    private void performTrim() {
        long trimDuration = selectedEndTime - selectedStartTime;
        
        // Checked again here because only the drag clamps keep the length in range. Example: a
        // 2500 ms selection is refused with a toast.
        if (trimDuration < MIN_TRIM_DURATION || trimDuration > MAX_TRIM_DURATION) {
            Toast.makeText(this, "\u8bf7\u9009\u62e9 3~" + (MAX_TRIM_DURATION / 1000) + " \u79d2\u7684\u7247\u6bb5", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (selectedStartTime < 0 || selectedEndTime > videoDuration) {
            Toast.makeText(this, "\u9009\u62e9\u7684\u7247\u6bb5\u8d85\u51fa\u89c6\u9891\u8303\u56f4", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Playback is paused so the preview loop does not keep seeking while the trim runs.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            isPlaying = false;
            btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
        }
        
        progressBar.setVisibility(View.VISIBLE);
        tvProgress.setVisibility(View.VISIBLE);
        // The button stays disabled until a failure, which stops a second trim task from starting.
        btnTrim.setEnabled(false);
        
        // The task is kept so onDestroy can cancel it; every callback hops to the UI thread and
        // ignores a finished activity.
        trimTask = VideoTrimmerUtil.trimVideo(
            originalVideoPath, outputVideoPath, selectedStartTime, selectedEndTime,
            new VideoTrimmerUtil.TrimCallback() {
                @Override
                public void onProgress(double progress) {
                    runOnUiThread(() -> {
                        if (!isActivityActive()) return;
                        // Example: 0.425 becomes 42 by truncation.
                        int percent = (int) (progress * 100);
                        progressBar.setProgress(percent);
                        tvProgress.setText("\u88c1\u526a\u4e2d: " + percent + "%");
                    });
                }
                @Override
                public void onCompleted(String outputPath, long actualStartTime, long trimmedDuration) {
                    runOnUiThread(() -> {
                        if (!isActivityActive()) {
                            // No screen is left to receive the result, so the finished file is
                            // deleted.
                            File outputFile = new File(outputPath);
                            if (outputFile.exists()) outputFile.delete();
                            return;
                        }
                        progressBar.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.GONE);
                        Toast.makeText(TrimActivity.this, "\u88c1\u526a\u5b8c\u6210\uff01", Toast.LENGTH_SHORT).show();
                        
                        // Return the trimmed file together with its position and length on the original timeline
                        Intent resultIntent = new Intent();
                        resultIntent.putExtra("trimmed_path", outputPath);
                        resultIntent.putExtra("start_time", actualStartTime);
                        // The extras use the start and length reported by the trimmer rather than
                        // the selected times.
                        resultIntent.putExtra("end_time", actualStartTime + trimmedDuration);
                        resultIntent.putExtra("trimmed_duration", trimmedDuration);
                        // Set before finish so onDestroy does not cancel the completed task.
                        trimCompletedSuccessfully = true;
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    });
                }
                @Override
                public void onFailed(Exception error) {
                    runOnUiThread(() -> {
                        if (!isActivityActive()) return;
                        progressBar.setVisibility(View.GONE);
                        tvProgress.setVisibility(View.GONE);
                        // The button is re-enabled so the user can retry with the same output
                        // path.
                        btnTrim.setEnabled(true);
                        Toast.makeText(TrimActivity.this, "\u88c1\u526a\u5931\u8d25: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    });
                }
            });
    }

    /**
     * Missing or non-numeric metadata reads as 0, which the caller treats as an unknown size.
     */
    private int parseMetadataInt(MediaMetadataRetriever retriever, int key) {
        try {
            String value = retriever.extractMetadata(key);
            return value == null ? 0 : Integer.parseInt(value);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Skips null and already recycled bitmaps, then empties the list.
     */
    private void recycleBitmaps(List<Bitmap> bitmaps) {
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
    }

    private int dpToPx(int dp) {
        // Example: 80 dp at density 2.0 gives 160 px; the result is at least 1.
        return Math.max(1, Math.round(dp * getResources().getDisplayMetrics().density));
    }

    /**
     * Posted work and background callbacks can run after finish, so they check this before
     * touching views.
     */
    private boolean isActivityActive() {
        return !isFinishing() && !isDestroyed();
    }

    private void cleanupStaleTrimFiles(File directory) {
        // listFiles returns null when the directory cannot be read; only files matching the output
        // naming pattern are considered.
        File[] files = directory.listFiles((dir, name) -> name.startsWith("trimmed_") && name.endsWith(".mp4"));
        if (files == null) return;
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Age is measured from the file's last-modified time.
            if (now - file.lastModified() > STALE_TRIM_FILE_AGE_MS) {
                file.delete();
            }
        }
    }
    
    private String formatTime(long milliseconds) {
        // Minutes are not wrapped into hours. Example: 75000 ms gives 01:15, and 3725000 ms gives
        // 62:05.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(milliseconds);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }
    
    @Override
    protected void onDestroy() {
        // Pending seeks and the playback loop are removed first, so neither runs against the
        // stopped VideoView.
        if (pendingPreviewSeek != null) {
            handler.removeCallbacks(pendingPreviewSeek);
        }
        handler.removeCallbacksAndMessages(null);
        if (thumbnailFuture != null) {
            // Interrupts any running thumbnail job, and shutdownNow stops the executor from taking
            // further work.
            thumbnailFuture.cancel(true);
        }
        thumbnailExecutor.shutdownNow();
        // A trim still in progress is cancelled because its result can no longer be delivered.
        if (trimTask != null && !trimCompletedSuccessfully) {
            trimTask.cancel();
        }
        if (videoView != null) videoView.stopPlayback();
        if (thumbnailsContainer != null) thumbnailsContainer.removeAllViews();
        super.onDestroy();
    }
}
