/*
 * Lets the user pick part of a video for a gif. initView wires the player, a RangeSeekBar in whole
 * seconds, and the size and frame-rate labels; loadVideoInfo then reads the file's metadata to
 * fill defaults into a VideoFrameRange, and playback starts. Edits from the seek bar and the
 * option dialog are written straight into that VideoFrameRange, which the save button hands to the
 * listener once the range is 1 to 20 seconds. Playback is paired with the parent's ticking, and
 * onTick stops it at the selected end.
 */
package com.lordavia.gifmaker.component.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.util.SizeFormatter;
import com.lordavia.gifmaker.util.ToastUtils;
import com.lordavia.gifmaker.util.UriUtils;
import com.lordavia.gifmaker.provider.OptionItem;
import com.lordavia.gifmaker.provider.VideoFrameRange;

import java.io.File;
import java.util.ArrayList;

import org.florescu.android.rangeseekbar.RangeSeekBar;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * 视频解码界面。用户可以选择视频的时间范围、帧尺寸和帧率，用于生成gif
 */

public class VideoDecodeFragment extends PeriodicFragment {

/**
 * Argument key under which newInstance stores the video Uri that initView reads back.
 */
static String uriKey = "_uri";
/**
 * Created in initView only when a Uri is given; the other methods assume it exists. Its times are
 * in milliseconds.
 */
private VideoFrameRange frameRange = null;
private Uri videoUri;
/**
 * After loadVideoInfo these may hold a size reduced to the screen, which getOptions uses as its
 * largest choice.
 */
private int videoWidth = 0;
private int videoHeight = 0;
private VideoView videoView;
private RangeSeekBar<Integer> rangeSeekBar;
private TextView durationLabel;
private TextView sizeLabel;
private TextView fpsLabel;
private TextView playPositionLabel;
private ImageButton playButton;
private ArrayList<OptionItem> options;

public static Fragment newInstance(Uri videoUri) {
    Fragment fragment = new VideoDecodeFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelable(uriKey, videoUri);
    fragment.setArguments(bundle);
    return fragment;
}

/**
 * Splits a WxH value, e.g. 640x360 gives {640, 360}.
 */
private int[] parseSize(String string) {
    String[] wh = string.split("x");
    return new int[]{Integer.parseInt(wh[0]), Integer.parseInt(wh[1])};
}

/**
 * Frame-rate choices are 1 to 10; size choices come from the cached getOptions list. The current
 * key uses the same text format as the options, and caller is passed on so onOptionSelected knows
 * which value to change.
 */
private void showOptionsDialog(String caller) {

    String title = null;
    String currentKey = null;
    ArrayList<OptionItem> optionItems = new ArrayList<>();
    if ("caller_fps".equals(caller)) {
        title = getString(R.string.fps);
        currentKey = Integer.toString(frameRange.getFrameRate());
        for (int i = 1; i <= 10; i++) {
            OptionItem oi = new OptionItem(Integer.toString(i));
            optionItems.add(oi);
        }
    } else if ("caller_size".equals(caller)) {
        title = getString(R.string.frame_size);
        currentKey = frameRange.getWidth() + "x" + frameRange.getHeight();
        optionItems = getOptions();
    }
    OptionDialogFragment.newInstance(caller, title, currentKey, optionItems).show(getFragmentManager(), "OptionsDialogFragment");
}

/**
 * start play video
 */

private void startPlayback() {
    // Ticking starts with playback so onTick can watch for the range end.
    startTicking();
    videoView.start();
    playButton.setImageResource(R.drawable.ic_playtrack_pause);
}

/**
 * Example: a 1080x1920 px screen at density 3 is 360x640 dp; a 1920x1080 video is larger, so with
 * rotation 0 it becomes 360x202 (360 / 1.78), and with rotation 90 it becomes 640x360.
 */
private void loadVideoInfo() {
    int maxTime = 20; // 默认20秒
    String path = UriUtils.getPath(getContext(), videoUri);
    FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
    String videoPath = new File(path).toString();
    retriever.setDataSource(videoPath);
    // size and rotate info
    String widthText = retriever.extractMetadata("video_width");
    String heightText = retriever.extractMetadata("video_height");
    String rotationText = retriever.extractMetadata("rotate");
    // Missing rotation metadata counts as no rotation.
    if (rotationText == null) {
        rotationText = "0";
    }

    int rotation = Integer.parseInt(rotationText);
    videoWidth = Integer.parseInt(widthText);
    videoHeight = Integer.parseInt(heightText);
    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
    int displayWidth = (int) ((float) displayMetrics.widthPixels / displayMetrics.density);
    int displayHeight = (int) ((float) displayMetrics.heightPixels / displayMetrics.density);

    float ratio = (float) videoWidth / videoHeight;
    // Only videos larger than the screen are reduced; with 0 or 180 degrees the stored width is
    // set to the screen width, with 90 or 270 the stored height is.
    if (Math.max(videoHeight, videoWidth) > Math.max(displayWidth, displayHeight)) {
        int quarterTurns = rotation / 90;
        if (quarterTurns % 2 == 0) {
            // landscape
            videoWidth = displayWidth;
            videoHeight = (int) ((float) videoWidth / ratio);
        } else {
            // portrait
            videoWidth = (int) ((float) displayWidth * ratio);
            videoHeight = displayWidth;
        }
    }
    ArrayList<OptionItem> optionItems = getOptions();
    // The last option is the smallest listed size and becomes the default. Example: 1280x720 lists
    // 1280x720, 640x360, 426x240 and 320x180, stops before 256x144, so 320x180 is chosen.
    int[] size = parseSize(optionItems.get(optionItems.size() - 1).getValue());

    frameRange.setWidth(size[0]);
    frameRange.setHeight(size[1]);
    // The default rate is 3.
    frameRange.setFrameRate(3);
    frameRange.setRotation(rotation);
    frameRange.setUri(Uri.parse(videoPath));
    // Metadata duration is in milliseconds, cut to whole seconds: 45300 gives 45, and the end time
    // is then capped at 20000 ms.
    int duration = Integer.parseInt(retriever.extractMetadata("duration")) / 1000;
    frameRange.setStartTime(0);
    frameRange.setEndTime((duration > maxTime ? maxTime : duration) * 1000);
    rangeSeekBar.setLeftLabel(SizeFormatter.formatTime(frameRange.getStartTime()));
    rangeSeekBar.setRightLabel(SizeFormatter.formatTime(duration));

    // The bar spans the whole video in seconds, while the preselected end stops at 20 seconds.
    rangeSeekBar.setRangeValues(frameRange.getStartTime(), duration);
    rangeSeekBar.setNormalizedRangLength(maxTime);
    rangeSeekBar.setSelectedMaxValue(duration <= maxTime ? duration : maxTime);
    rangeSeekBar.setSelectedMinValue(0);
    durationLabel.setText(getString(R.string.duration) + "(" + SizeFormatter.formatTime(duration) + ")");
    retriever.release();

    updateLabels();
}

/**
 * pause video playback
 */

private void pausePlayback() {
    stopTicking();
    videoView.pause();
    playButton.setImageResource(R.drawable.ic_playtrack_play);
}

private void updateLabels() {
    sizeLabel.setText(getString(R.string.frame_size) + ":" + frameRange.getWidth() + "x" + frameRange.getHeight());
    fpsLabel.setText(getString(R.string.fps) + ":" + frameRange.getFrameRate());
}

@Override
protected int getLayoutId() {
    return R.layout.fragment_video_decode;
}

@Override
@Nullable
protected void initView(Bundle savedInstanceState) {
    // Without a Uri none of the views or listeners below are set up.
    getActionBar().setTitle(R.string.decode_video);
    getActionBar().setDisplayHomeAsUpEnabled(true);
    videoUri = getArguments().getParcelable(uriKey);
    if (videoUri != null) {
        frameRange = new VideoFrameRange();
        rangeSeekBar = findView(R.id.rangeSeekbar1);
        videoView = findView(R.id.videoView);
        videoView.setVideoURI(videoUri);
        durationLabel = findView(R.id.frame_duration);
        sizeLabel = findView(R.id.frame_size);
        fpsLabel = findView(R.id.frame_fps);
        playPositionLabel = findView(R.id.frame_play_position);
        sizeLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog("caller_size");
            }
        });
        fpsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptionsDialog("caller_fps");
            }
        });
        View view = findView(R.id.save);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The range is in whole seconds; 1 to 20 is accepted, matching the default cap in
                // loadVideoInfo.
                int rangeSeconds = rangeSeekBar.getSelectedMaxValue() - rangeSeekBar.getSelectedMinValue();
                if (rangeSeconds < 1) {
                    ToastUtils.show(getContext(), R.string.frame_time_tips, Toast.LENGTH_SHORT);
                } else if (rangeSeconds > 20) {
                    ToastUtils.show(getContext(), getString(R.string.time_range_select, 20), Toast.LENGTH_SHORT);
                } else {
                    videoView.pause();
                    if (getListener() != null) {
                        // The listener receives the fragment's own VideoFrameRange, not a copy.
                        getListener().onRangeSelected(frameRange);
                    }
                }
            }
        });

        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Integer> bar, Integer minValue, Integer maxValue) {
                // The bar reports seconds while frameRange stores milliseconds. Only the handle
                // that moved is previewed by seeking, the start winning if both changed, and
                // playback is paused.
                int start = minValue * 1000;
                int end = maxValue * 1000;
                if (frameRange.getStartTime() != start || frameRange.getEndTime() != end) {
                    if (frameRange.getStartTime() != start) {
                        videoView.seekTo(start);
                    } else if (frameRange.getEndTime() != end) {
                        videoView.seekTo(end);
                    }
                    frameRange.setStartTime(start);
                    frameRange.setEndTime(end);
                    pausePlayback();
                }
            }
        });

        rangeSeekBar.setTextFormatterAdapter(new RangeSeekBar.TextFormatterAdapter() {
            @Override
            public String format(String text) {
                // The bar's labels arrive as second values in text and are shown as formatted
                // time.
                return SizeFormatter.formatTime(Integer.parseInt(text));
            }
        });
        ((TextView) findView(R.id.tv_time_range)).setText(getString(R.string.time_range_select, 20));

        playButton = findView(R.id.btn_play);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    // Play always restarts from the range start rather than resuming.
                    videoView.seekTo(frameRange.getStartTime());
                    startPlayback();
                }
            }
        });
        // Runs after every view is found, since it writes to the seek bar and labels.
        loadVideoInfo();
        startPlayback();

        FirebaseTracker.getInstance().trackScreen(getActivity(), "视频解压");
    }
}



public void onOptionSelected(String caller, OptionItem item) {
    // An empty choice changes nothing.
    if (TextUtils.isEmpty(item.getValue())) {
        return;
    }
    if ("caller_fps".equals(caller)) {
        frameRange.setFrameRate(Integer.parseInt(item.getValue()));
    } else if ("caller_size".equals(caller)) {
        // option value format 1920x1080
        int[] size = parseSize(item.getValue());
        frameRange.setWidth(size[0]);
        frameRange.setHeight(size[1]);
    }
    updateLabels();
}

/**
 * Updates the play position label and pauses at the end of the selected range
 */

@Override
protected void onTick() {
    playPositionLabel.setText(SizeFormatter.formatTime(videoView.getCurrentPosition() / 1000));
    // Compares the whole seconds of the position with the bar's selected end, so playback pauses
    // on the first tick within that second, e.g. at 8.3 s for an end of 8.
    if (videoView.getCurrentPosition() / 1000 == rangeSeekBar.getSelectedMaxValue()) {
        pausePlayback();
    }
}

/**
 * 第一项为视频尺寸，其他尺寸依次除以2到5得到，最大边小于300时停止
 */
protected ArrayList<OptionItem> getOptions() {
    // Built once and cached: the first entry is the full size, then halves, thirds, quarters and
    // fifths, stopping at the first whose larger side is under 300. The cache is never rebuilt, so
    // it reflects the size at the first call.
    if (options == null) {
        options = new ArrayList<>();
        options.add(new OptionItem(videoWidth + "x" + videoHeight));
        for (int i = 2; i <= 5; i++) {
            int w = videoWidth / i;
            int h = videoHeight / i;
            if (Math.max(w, h) < 300) {
                break;
            }
            options.add(new OptionItem(w + "x" + h));
        }
    }
    return options;
}
}
