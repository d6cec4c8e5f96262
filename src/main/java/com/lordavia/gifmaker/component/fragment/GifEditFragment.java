/*
 * Hosts a GIF editing screen: frames come from a decoded GIF, a list of photos or samples of a
 * video range, fill a draggable four-column grid, play back in a preview view, can carry sticker
 * tags, and are encoded into a GIF file in the public Pictures folder. Each loading path is an
 * AsyncTask that sets `locked`, installs a header on the preview view and feeds FrameData into
 * frameAdapter. Each task then appends an empty trailing item and calls finishLoading to unlock
 * the screen, so frame counts use getItemCount() - 1. getFrameBitmap is the one path from a
 * playback position to a bitmap, and the preview, frame selection and SaveGifTask all use it.
 * These pieces share the target width and height fields, the preview header and the adapter's
 * selected position, and sticker visibility is recomputed from the current frame's tags whenever
 * the frame changes.
 */
package com.lordavia.gifmaker.component.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.gifmaker.GifDecoder;
import com.lordavia.gifmaker.GifEncoder;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.FrameAdapter;
import com.lordavia.gifmaker.animation.VisibilityAnimator;
import com.lordavia.gifmaker.util.DisplayUtils;
import com.lordavia.gifmaker.util.FileUtils;
import com.lordavia.gifmaker.util.ImageUtils;
import com.lordavia.gifmaker.util.Logger;
import com.lordavia.gifmaker.util.SizeFormatter;
import com.lordavia.gifmaker.util.TaskRunner;
import com.lordavia.gifmaker.util.ToastUtils;
import com.lordavia.gifmaker.provider.FrameData;
import com.lordavia.gifmaker.provider.OptionItem;
import com.lordavia.gifmaker.provider.ThumbnailItem;
import com.lordavia.gifmaker.provider.VideoFrameRange;
import com.lordavia.gifmaker.widget.GifEditView;
import com.lordavia.gifmaker.widget.SpacingItemDecoration;
import com.lordavia.gifmaker.widget.SpeedValueSeekBarView;
import com.lordavia.analytics.firebase.FirebaseTracker;
import com.lordavia.watermark.cache.WidgetRegistry;
import com.lordavia.watermark.provider.TextMark;
import com.lordavia.watermark.provider.Watermark;
import com.lordavia.watermark.widget.StickerView;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class GifEditFragment extends StickerFragment implements View.OnClickListener {
    /**
     * Preview view; its GifEditHeader holds the size, delay, loop count and frame count that
     * playback and SaveGifTask read.
     */
    private GifEditView gifEditView;
    private TextView tipsView;
    private TextView gifRadioButton;
    private View hideFrameButton;
    private View speedButton;
    private ImageView playButton;
    private View cropFrameButton;
    private View frameEditLayout;
    private TextView frameIndicator;
    private View loadingView;
    private View frameTextButton;
    private RecyclerView frameList;
    private FrameAdapter frameAdapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * The drag-and-drop wrapper around frameAdapter; the RecyclerView is given this one, while
     * data calls go to frameAdapter directly.
     */
    private RecyclerView.Adapter wrappedAdapter;
    private com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager dragDropManager;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so until finishLoading clears it every click except cancel only shakes the
     * loading view and frame taps are ignored; each loading task sets it again in onPreExecute.
     */
    private boolean locked = true;
    /**
     * Created in loadGifFromUri and set to null when parsing fails; reads go through the
     * synchronized getDecodedFrame because the decode task and the main thread both use it.
     */
    private GifDecoder gifDecoder;
    // 是否反向播放
    private boolean reversePlayback = false;
    // 资源类型，0为Gif，1为照片集，2为视频
    private int sourceType = 0;
    /**
     * Read from the arguments in initView; VideoFrameTask takes the URI, time span, frame rate,
     * size and rotation from it.
     */
    private VideoFrameRange videoFrameRange = null;
    /**
     * Created in saveGif, shown in SaveGifTask.onPreExecute, updated per encoded frame and
     * dismissed in onGifSaved.
     */
    private ProgressDialog progressDialog;
    private SpeedValueSeekBarView speedSeekBar;
    private VisibilityAnimator.VisibilityListener visibilityListener = new VisibilityAnimator.VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean visible) {
            speedButton.setSelected(visible);
        }
    };
    /**
     * Holds the open speed or crop popup; the dismiss listener set in setupPopup resets it to
     * null.
     */
    private PopupWindow popupWindow = null;
    /**
     * Built for the first crop popup and reused by every later one.
     */
    private View.OnClickListener cropRadioListener = null;
    /**
     * Starting at 1 each gives a 1:1 ratio, so computeTargetSize yields 300x300 and the size label
     * shows 1 and 1 until a GIF, a video, the first photo or a chosen ratio sets them.
     */
    private int targetWidth = 1, targetHeight = 1;

    /**
     * initView checks the "_photos" flag first, then "_uri", then "_video_frame_range"; each
     * factory sets exactly one of these keys.
     */
    public static Fragment newInstanceFromUri(Uri sourceUri) {
        Fragment frag = new GifEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("_uri", sourceUri);
        frag.setArguments(args);
        return frag;
    }

    public static Fragment newInstanceFromVideo(VideoFrameRange videoFrameRange) {
        Fragment frag = new GifEditFragment();
        Bundle args = new Bundle();
        args.putParcelable("_video_frame_range", videoFrameRange);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Only the flag is stored; the photos themselves come from the listener's getPhotos when the
     * view is built.
     */
    public static Fragment newInstanceForPhotos(boolean forPhotos) {
        Fragment frag = new GifEditFragment();
        Bundle args = new Bundle();
        args.putBoolean("_photos", forPhotos);
        frag.setArguments(args);
        return frag;
    }

    /**
     * A frame with no tags hides the whole sticker container. Otherwise each registered sticker
     * whose widget still exists is shown only if its key is among the frame's tags, so a sticker
     * tagged on frames 2 and 5 appears while either of them is current and is gone on the rest.
     */
    private void updateStickersForFrame(int currentFrame) {
        FrameData frameData = frameAdapter.getFrame(currentFrame);
        if (frameData.hasTags()) {
            stickerContainer.setVisibility(View.VISIBLE);
            Map<String, WidgetRegistry.WidgetEntry> entryMap = getStickerManager().getEntries();
            for (String key : entryMap.keySet()) {
                StickerView sticker = getStickerManager().getWidget(key);
                if (sticker != null) {
                    if (frameData.hasTag(key)) {
                        sticker.setVisibility(View.VISIBLE);
                    } else {
                        sticker.setVisibility(View.GONE);
                    }
                }
            }

        } else {
            stickerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the target fields and the preview header in step; getFrameBitmap calls it when it
     * loads the photo at playback position 0.
     */
    private void setTargetSize(int width, int height) {
        targetWidth = width;
        targetHeight = height;
        gifEditView.getGifEditHeader().setWidth(width);
        gifEditView.getGifEditHeader().setHeight(height);
    }

    /**
     * The frame is only redrawn when the index changes, unless forceRedraw forces it. The force is
     * used after a move and when jumping to a sticker's frame.
     */
    private void showFrame(int frameIndex, boolean forceRedraw) {
        // Besides changing the selection, this scrolls the grid to the frame, loads its full
        // bitmap with hidden frames included, and refreshes the indicator and stickers through
        // onFrameChanged.
        if (frameAdapter.getSelectedPosition() != frameIndex || forceRedraw) {
            frameAdapter.setSelectedPosition(frameIndex);
            frameList.scrollToPosition(frameIndex);
            gifEditView.setImageBitmap(getFrameBitmap(frameIndex, true));
            onFrameChanged(frameIndex);
            FrameData frameData = frameAdapter.getFrame(frameAdapter.getSelectedPosition());
            // The hide button mirrors the hidden flag of the frame now shown.
            hideFrameButton.setSelected(frameData.isSelected());
        }
    }

    /**
     * Registers the saved file with the media store by its path, then asks for a scan of the
     * returned content URI on KitKat and later, or sends a media-mounted broadcast on older
     * releases, and finally sends the app's own broadcast so its lists can refresh.
     */
    private void addImageToGallery(File gifFile) {
        Uri uri = Uri.fromFile(gifFile);
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/gif");
        values.put(MediaStore.Images.Media.DATA, uri.getPath());

        Uri contentUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //向媒体中心请求扫描文件
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(contentUri);
            getContext().sendBroadcast(mediaScanIntent);
        } else {
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, contentUri));
        }
        // 通知刷新文件列表
        getContext().sendBroadcast(new Intent("com.lordavia.gifmaker.action.photomarked"));
    }

    /**
     * Maps a playback position to a frame bitmap. FrameData's source type picks the source. 0
     * decodes the GIF frame at getIndex(). 1 loads the bitmap from getSourceUri() and scales it to
     * the target size. 2 returns the bitmap stored on the frame. A hidden frame (isSelected()
     * true) yields null unless includeHidden is set, and encodeGif skips null frames, so hidden
     * frames are left out of the saved GIF.
     */
    private Bitmap getFrameBitmap(int currentFrame, boolean includeHidden) {
        int frameIndex = currentFrame;
        if (reversePlayback) {
            // The last item is the footer, so the last frame is at getItemCount() - 2.
            frameIndex = frameAdapter.getItemCount() - currentFrame - 2;
        }

        // With 5 frames the adapter holds 6 items, so in reverse playback position 0 reads frame 4
        // and position 4 reads frame 0.
        FrameData frame = frameAdapter.getFrame(frameIndex);
        Bitmap src = null;
        if (!frame.isSelected() || includeHidden) {
            if (frame.getSourceType() == 0) {
                src = getDecodedFrame(frame.getIndex());
            } else if (frame.getSourceType() == 1) {
                src = ImageUtils.loadBitmap(getContext(), frame.getSourceUri());
                // Only playback position 0 sets the target size, so the photo there (the last one
                // when reversed) fixes the size every other photo is scaled to.
                if (currentFrame == 0) {
                    setTargetSize(src.getWidth(), src.getHeight());
                }
                src = ImageUtils.scaleBitmap(src, targetWidth, targetHeight, true);
            } else if (frame.getSourceType() == 2) {
                src = frame.getBitmap();
            }
        }

        return src;
    }

    private void updateFrameIndicator(int index, int frameCount) {
        // Shows a 1-based position: index 0 of 12 frames reads "1/12".
        frameIndicator.setText(Integer.toString(index + 1) + "/" + frameCount);
    }

    private void selectFrame(int position) {
        showFrame(position, false);
    }

    private void initSpeedSeekBar(View layout) {
        speedSeekBar = layout.findViewById(R.id.speedSeekBar);
        // The seek bar starts from the header's delay and writes every change straight back to it,
        // and SaveGifTask reads the delay from the header when saving.
        speedSeekBar.setValue(gifEditView.getGifEditHeader().getDelay());
        speedSeekBar.setOnValueChangeListener(new SpeedValueSeekBarView.OnValueChangeListener() {
            @Override
            public void onValueChanged(int value) {
                gifEditView.getGifEditHeader().setDelay(value);
            }
        });
    }

    private void onFrameChanged(int frameIndex) {
        // Subtracts the trailing empty item from the count. This runs both on selection and on
        // every frame the preview reads during playback, so the indicator and sticker visibility
        // follow the animation.
        updateFrameIndicator(frameIndex, frameAdapter.getItemCount() - 1);
        updateStickersForFrame(frameIndex);
        Logger.debug("GifEditFragment", "current frame:" + frameIndex);
    }

    private void loadGifFromUri(Uri sourceUri) {
        // The decoder is created before the bytes are read so that GifDecodeTask.onPreExecute has
        // an instance to parse into; the file is read whole, on the calling thread, from the URI's
        // path.
        gifDecoder = new GifDecoder();
        // A file that cannot be read leaves no bytes, and the task then opens an empty editor.
        byte[] imgBytes = new byte[0];
        try {
            File file = new File(sourceUri.getPath());
            FileInputStream fin = new FileInputStream(file);
            imgBytes = FileUtils.readBytes(fin);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        TaskRunner.execute(new GifDecodeTask(imgBytes));
    }

    private void setupPopup(View v) {
        // A focusable popup that closes on outside touches; a fresh window is built each time a
        // popup is shown.
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        NinePatchDrawable shadowDrawable = (NinePatchDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.material_shadow_z1, getContext().getTheme());
        popupWindow.setBackgroundDrawable(shadowDrawable);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popupWindow = null;
            }
        });
    }

    /**
     * Synchronized because GifDecodeTask decodes every frame on its background thread while
     * selection and playback can decode frames through the same decoder.
     */
    private synchronized Bitmap getDecodedFrame(int frameIndex) {
        // No decoder is left when read threw: the editor opens empty.
        return gifDecoder == null ? null : gifDecoder.decodeFrame(frameIndex);
    }

    private void setupCropRadios(View layout) {
        // The listener is created once and reused for every crop popup.
        if (cropRadioListener == null) {
            cropRadioListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view instanceof TextView) {
                        String value = ((TextView) view).getText().toString();
                        // Each option's text must read "width:height" with integers on both sides.
                        // For "16:9" the fields become 16 and 9, the label shows them, and
                        // computeTargetSize gives the header 533x300.
                        String[] parts = value.split(":");
                        targetWidth = Integer.parseInt(parts[0]);
                        targetHeight = Integer.parseInt(parts[1]);
                        gifRadioButton.setText(getString(R.string.gif_target_size, targetWidth, targetHeight));
                        int[] fitSize = computeTargetSize();
                        gifEditView.getGifEditHeader().setWidth(fitSize[0]);
                        gifEditView.getGifEditHeader().setHeight(fitSize[1]);
                    }
                }
            };
        }

        // Only direct children of a LinearLayout get the listener; any other layout leaves the
        // options without one.
        if (layout instanceof LinearLayout) {
            LinearLayout radioLayout = (LinearLayout) layout;
            for (int i = 0; i < radioLayout.getChildCount(); i++) {
                View child = radioLayout.getChildAt(i);
                child.setOnClickListener(cropRadioListener);
            }
        }
    }

    private void loadVideoFrames() {
        TaskRunner.execute(new VideoFrameTask());
    }

    private void showTextOptions() {
        // Lists every registered sticker that has a mark, treating each mark as a TextMark. Each
        // option carries the sticker key, which onTextOptionSelected uses to find a frame tagged
        // with it.
        Map<String, WidgetRegistry.WidgetEntry> entryMap = getStickerManager().getEntries();
        ArrayList<OptionItem> optionItems = new ArrayList<>();
        for (String key : entryMap.keySet()) {
            if (entryMap.get(key) != null && entryMap.get(key).getMark() != null) {
                TextMark mark = (TextMark) entryMap.get(key).getMark();
                OptionItem option = new OptionItem(mark.getText());
                option.setKey(mark.getKey());
                optionItems.add(option);
            }
        }
        OptionDialogFragment optionDialogFragment = (OptionDialogFragment) OptionDialogFragment.newInstance("GifEditFragment",
                getString(R.string.frame_text), "", optionItems);
        optionDialogFragment.show(getFragmentManager(), "OptionsDialogFragment");
    }

    private int[] computeTargetSize() {
        // Fixes the height at 300 and derives the width from the target ratio: 4:3 gives 400x300,
        // and the initial 1:1 gives 300x300.
        float ratio = (float) targetWidth / targetHeight;
        return new int[]{
                (int) (300 * ratio),
                300,
        };
    }

    private void shakeLoadingView() {
        // The shake only hints that loading is still running, so nothing happens once the loading
        // view is gone.
        if (loadingView.getVisibility() == View.VISIBLE) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.shake_scale_center_up);
            shakeAnimation.setInterpolator(new LinearInterpolator());
            loadingView.startAnimation(shakeAnimation);
        }
    }

    private void cancelEdit() {
        if (getListener() != null) {
            getListener().onCancel();
        }
    }

    private void saveGif() {
        // The loop only needs to know whether any frame is visible, so it stops at the first frame
        // not hidden; frameCount ends as 0 or 1, and 0 means every frame is hidden.
        int frameCount = 0;
        for (int i = 0; i < frameAdapter.getItemCount() - 1; i++) {
            FrameData f = frameAdapter.getFrame(i);
            if (!f.isSelected()) {
                frameCount++;
            }
            if (frameCount >= 1) { // 至少需要1帧
                break;
            }
        }

        if (frameCount == 0) {
            ToastUtils.show(getContext(), R.string.frame_size_tips, Toast.LENGTH_SHORT);
        } else {
            // Playback is stopped before encoding; the dialog is built here but only shown by the
            // task's onPreExecute.
            if (gifEditView.isPlaying()) {
                gifEditView.halt();
            }
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
            TaskRunner.execute(new SaveGifTask());
        }
    }

    private boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showSpeedPopup() {
        // A new popup is inflated on each call and anchored below the speed button.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_speed_value_popup, null);
        setupPopup(layout);
        initSpeedSeekBar(layout);
        popupWindow.showAsDropDown(findView(R.id.btn_speed));
    }

    private void showCropPopup() {
        // Anchored below the size button; choosing an option there updates the target ratio and
        // the header size.
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.layout_crop_radio, null);
        setupPopup(layout);
        setupCropRadios(layout);
        popupWindow.showAsDropDown(gifRadioButton);
    }

    private void setupFrameList() {
        frameList = findView(R.id.list);
        dragDropManager = new com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager();
        NinePatchDrawable drawable = (NinePatchDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.material_shadow_z3);
        dragDropManager.setDraggingItemShadowDrawable(drawable);

        // Dragging starts only after a 300 ms long press, never from a plain move, so taps stay
        // free for selecting frames.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setLongPressTimeout(300);

        frameAdapter = new FrameAdapter(getActivity());

        wrappedAdapter = dragDropManager.createWrappedAdapter(frameAdapter);

        com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator itemAnimator = new com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator();

        gridLayoutManager = new GridLayoutManager(getContext(), 4);
        // Each frame takes one of the four columns, while the last adapter position, the trailing
        // empty item, spans all four.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return position == frameAdapter.getItemCount() - 1 ? 4 : 1;
            }
        });
        frameList.setLayoutManager(gridLayoutManager);

        frameList.setAdapter(wrappedAdapter); // requires *wrapped* adapter
        frameList.setItemAnimator(itemAnimator);
        frameList.addItemDecoration(new SpacingItemDecoration(4, 4, false));

        // Attaching comes after the wrapped adapter and layout manager are set on the list.
        dragDropManager.attachRecyclerView(frameList);

        frameAdapter.setFrameClickListener(new FrameAdapter.FrameClickListener() {
            @Override
            public void onFrameClick(View view) {
                // Taps are ignored while a loading task holds the lock.
                if (!isLocked()) {
                    // The click arrives from a view inside the item, so its parent is the item
                    // view whose adapter position is needed.
                    int position = frameList.getChildAdapterPosition((View) view.getParent());
                    if (frameAdapter.isMovable()) { // 此时选择帧
                        // In movable mode a tap toggles the frame's hidden flag and only redraws
                        // that cell; otherwise it makes the frame current.
                        FrameData frameData = frameAdapter.getFrame(position);
                        frameData.setSelected(!frameData.isSelected());
                        frameAdapter.notifyItemChanged(position);
                    } else {
                        selectFrame(position);
                    }
                }
            }
        });

        frameAdapter.setMoveListener(new FrameAdapter.FrameMoveListener() {
            @Override
            public void onMove(int from, int to) {
                // The redraw is forced because after a move the destination index can equal the
                // selected position while the frame at it has changed.
                showFrame(to, true);
            }
        });
    }

    private boolean isLocked() {
        return locked;
    }

    private void showTipsThenHide() {
        // Shows the tips, then 1500 ms after the show finishes hides them, skipping the hide if
        // the fragment is no longer attached by then.
        VisibilityAnimator visibilityAnimator = new VisibilityAnimator(tipsView, true, 0);
        visibilityAnimator.setListener(new VisibilityAnimator.VisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            hideTips();
                        }
                    }
                }, 1500);

            }
        });
        visibilityAnimator.startAnimation();
    }

    private void hideTips() {
        VisibilityAnimator visibilityAnimator = new VisibilityAnimator(tipsView, false, 0);
        visibilityAnimator.startAnimation();
    }

    private void finishLoading() {
        // Runs from each loading task's onPostExecute on the main thread. Selecting frame 0 loads
        // the first bitmap, and for photos that also writes the target size into the header, so
        // the header must already be installed; the view bounds are applied after that bitmap is
        // in place.
        locked = false;
        showTipsThenHide();
        loadingView.setVisibility(View.GONE);
        selectFrame(0);
        applyViewBounds(gifEditView);
        onFramesLoaded();
    }

    /**
     * Counts the loaded frames from the header, as the photo task appends its trailing item only
     * after finishLoading. A GIF that could not be read leaves no header.
     */
    private void onFramesLoaded() {
        if (gifEditView.getGifEditHeader() != null) {
            updateFrameIndicator(frameAdapter.getSelectedPosition(), gifEditView.getGifEditHeader().getFrameCount());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gif_edit;
    }

    /**
     * The crop screen is locked to the current target ratio; its result goes back to the activity
     * under the given request code, 203 from cropFrame and 39 from the crop button.
     */
    void startCropActivity(Uri sourceUri, int code) {
        CropImage.activity(sourceUri)
                .setFixAspectRatio(true)
                .setAspectRatio(targetWidth, targetHeight)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(getActivity(), code);
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        // The preview is wired before the frame list is built and a loading task is started, since
        // every task writes into frameAdapter and the preview header.
        super.initView(savedInstanceState);
        gifEditView = findView(R.id.gifView);
        // Playback asks with includeHidden false, so hidden frames return null while playing.
        gifEditView.setFrameSourceAdapter(new GifEditView.FrameSourceAdapter() {
            @Override
            public Bitmap getFrame(int currentFrame) {
                return getFrameBitmap(currentFrame, false);
            }
        });
        gifEditView.setOnFrameRead(new GifEditView.OnFrameReadListener() {
            @Override
            public void onFrameRead(int frameIndex) {
                onFrameChanged(frameIndex);
            }
        });
        gifEditView.setOnAnimationStart(new GifEditView.OnAnimationStartListener() {
            @Override
            public void onAnimationStart() {
                playButton.setImageResource(R.drawable.ic_playtrack_pause);
                frameEditLayout.setVisibility(View.INVISIBLE);
            }
        });
        gifEditView.setOnAnimationStop(new GifEditView.OnAnimationStopListener() {
            @Override
            public void onAnimationStop(int i) {
                playButton.setImageResource(R.drawable.ic_playtrack_play);
                frameEditLayout.setVisibility(View.VISIBLE);
                // When playback stops at frame i, that frame becomes the selected one and the
                // editing bar returns.
                selectFrame(i);
            }
        });

        gifEditView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deselectAll();
            }
        });


        hideFrameButton = findView(R.id.btn_hide_frame);
        playButton = findView(R.id.btn_play);
        playButton.setOnClickListener(this);
        findView(R.id.btn_cancel).setOnClickListener(this);
        speedButton = findView(R.id.btn_speed);
        speedButton.setOnClickListener(this);
        findView(R.id.btn_reverse).setOnClickListener(this);
        findView(R.id.btn_edit_text).setOnClickListener(this);
        cropFrameButton = findView(R.id.btn_crop_frame);
        cropFrameButton.setOnClickListener(this);
        gifRadioButton = findView(R.id.btn_gif_radio);
        gifRadioButton.setOnClickListener(this);

        hideFrameButton.setOnClickListener(this);

        // 显示GIF的索引
        frameIndicator = findView(R.id.gif_frames_indicator);
        frameEditLayout = findView(R.id.layout_frame_edit);
        findView(R.id.btn_add_frame).setOnClickListener(this);
        findView(R.id.btn_save).setOnClickListener(this);
        loadingView = findView(R.id.tv_loading);
        tipsView = findView(R.id.tv_tips);
        frameTextButton = findView(R.id.btn_frame_text);
        frameTextButton.setOnClickListener(this);
        // Shows the starting 1 and 1 until a ratio is chosen.
        gifRadioButton.setText(getString(R.string.gif_target_size, targetWidth, targetHeight));
        getStickerManager().setListener(new WidgetRegistry.SizeListener() {
            @Override
            public void onSizeChanged(int size) {
                // The per-frame text button only shows while at least one sticker is registered.
                frameTextButton.setVisibility(size > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        setupFrameList();
        FirebaseTracker.getInstance().trackScreen(getActivity(),"编辑界面");
        // If the listener or its photo list is missing in photo mode, or no argument is set at
        // all, no task starts and the screen stays locked.
        boolean forPhotos = getArguments().getBoolean("_photos", false);
        Uri sourceUri = getArguments().getParcelable("_uri");
        videoFrameRange = getArguments().getParcelable("_video_frame_range");
        if (forPhotos) { // 照片合成GIF时不需要裁剪照片，但是在单帧模式下需要裁剪
            sourceType = 1;
            if (getListener() != null) {
                List<ThumbnailItem> photos = getListener().getPhotos();
                if (photos != null) {
                    // Photo mode hides the ratio button and is the only mode that shows the
                    // crop-frame button.
                    gifRadioButton.setVisibility(View.GONE);
                    cropFrameButton.setVisibility(View.VISIBLE);
                    loadPhotos(photos);
                }
            }
        } else if (sourceUri != null) {
            sourceType = 0;
            gifRadioButton.setVisibility(View.GONE); // 编辑GIF不支持裁剪尺寸
            cropFrameButton.setVisibility(View.GONE);
            loadGifFromUri(sourceUri);
        } else if (videoFrameRange != null) {
            gifRadioButton.setVisibility(View.GONE);
            cropFrameButton.setVisibility(View.GONE);
            sourceType = 2;
            loadVideoFrames();

        }
    }

    @Override
    public void onFlip(View view) {
        // The sticker view's tag holds its key.
        String key = view.getTag().toString();
        if (getStickerManager().getEntry(key) != null) {
            List<Integer> selected = new ArrayList<>();
            // Collects every adapter index tagged with the key and hands them, with the header's
            // frame count, to the range dialog.
            for (int i = 0; i < frameAdapter.getItemCount(); i++) {
                FrameData frameData = frameAdapter.getFrame(i);
                if (frameData != null && frameData.hasTag(key)) {
                    selected.add(i);
                }
            }
            FrameRangeDialog frameRangeDialog = (FrameRangeDialog) FrameRangeDialog.newInstance(key, gifEditView.getGifEditHeader().getFrameCount(), selected);
            frameRangeDialog.show(getFragmentManager(), "GifFrameRangeDialogFragment");
        }
    }

    public void onTextOptionSelected(OptionItem selectedItem) {
        // Jumps to the first frame tagged with the chosen key, forcing a redraw, and selects the
        // sticker if its view is still referenced.
        WidgetRegistry.WidgetEntry entry = getStickerManager().getEntry(selectedItem.getKey());
        for (int i = 0; i < frameAdapter.getItemCount(); i++) {
            FrameData frameData = frameAdapter.getFrame(i);
            if (frameData != null && frameData.hasTag(selectedItem.getKey())) {
                showFrame(i, true);
                if (entry.getWidgetRef() != null && entry.getWidgetRef().get() != null) { // 将已存在的Sitcker显示到当前页面中
                    onSelect(entry.getWidgetRef().get());
                }
                break;
            }
        }
    }

    public void createSticker(Watermark mark) {
        // Text marks get a maximum width of twice the header width, once the header has a nonzero
        // width.
        if (mark instanceof TextMark && gifEditView.getGifEditHeader().getWidth() != 0) {
            ((TextMark) mark).setMaxWidth(gifEditView.getGifEditHeader().getWidth() * 2);
        }
        // A key that is already registered is not added again and no frame gets tagged; the call
        // then only refreshes sticker visibility for the current frame.
        if (getStickerManager().getEntry(mark.getKey()) == null) {
            addSticker(mark);
            // 标记现有Frame存在该Sticker
            frameAdapter.getFrame(frameAdapter.getSelectedPosition()).addTag(mark.getKey());
        }
        onFrameChanged(frameAdapter.getSelectedPosition()); // 根据Tag刷新贴纸状态
    }

    public void applyStickerToFrames(String key, List<Integer> selected) {
        // Frames whose index is in selected gain the tag and all others lose it, so the list
        // replaces the sticker's frame set rather than adding to it.
        for (int i = 0; i < frameAdapter.getItemCount(); i++) {
            FrameData frameData = frameAdapter.getFrame(i);
            if (selected.contains(i)) {
                frameData.addTag(key);
            } else if (frameData.getTags() != null) {
                frameData.getTags().remove(key);
            }
        }
        onFrameChanged(frameAdapter.getSelectedPosition());
    }

    public void loadPhotos(List<ThumbnailItem> photos) {
        // Thumbnails are square and a quarter of the screen width, matching the four-column grid.
        int width = DisplayUtils.getScreenWidth(getActivity()) / 4;
        frameAdapter.setThumbSize(width, width);
        TaskRunner.execute(new PhotoFrameTask(photos));
    }

    public void appendFrame(Uri imagePath) {
        Log.d("GifEditFragment", imagePath.getPath());
        // The new frame uses source type 1, so getFrameBitmap reloads it from its URI.
        FrameData frameData = new FrameData();
        frameData.setSourceType(1);
        // The index is the item count including the trailing item.
        frameData.setIndex(frameAdapter.getItemCount());
        frameData.setSourceUri(imagePath);
        Bitmap b = ImageUtils.loadBitmap(getContext(), imagePath);
        frameData.setBitmap(b);
        // Inserting before the trailing empty item keeps it last: with 3 frames and 4 items the
        // new frame goes to position 3 and the trailing item moves to 4. An empty adapter gives
        // -1, which is clamped to 0.
        int startPos = frameAdapter.getItemCount() - 1;
        if (startPos < 0) {
            startPos = 0;
        }
        frameAdapter.insertFrame(startPos, frameData);
        frameAdapter.notifyItemInserted(startPos);
        frameList.scrollToPosition(startPos);
        // The header's frame count grows by one to match.
        gifEditView.getGifEditHeader().setFrameCount(gifEditView.getGifEditHeader().getFrameCount() + 1);
        selectFrame(startPos);
    }

    public void replaceFrame(Uri path) {
        // Swaps the selected frame's source; with source type 1 the next getFrameBitmap call loads
        // the new image, while only the grid cell is refreshed here.
        Log.d("GifEditFragment", path.getPath());
        FrameData f = frameAdapter.getFrame(frameAdapter.getSelectedPosition());
        f.setSourceUri(path);
        f.setBitmap(ImageUtils.loadBitmap(getContext(), path));
        frameAdapter.notifyItemChanged(frameAdapter.getSelectedPosition());
    }

    public void cropFrame(Uri imagePath) {
        startCropActivity(imagePath, 203);
    }

    @Override
    protected boolean isFakeStatusBarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // While locked, every button except cancel only shakes the loading view.
        if (isLocked() && view.getId() != R.id.btn_cancel) {
            shakeLoadingView();
        } else if (view.getId() == R.id.btn_frame_text) {
            showTextOptions();
        } else if (view.getId() == R.id.btn_play) {
            if (gifEditView.isPlaying()) {
                gifEditView.halt();
            } else {
                // Playback starts from the selected frame.
                gifEditView.playFrom(frameAdapter.getSelectedPosition());
            }
        } else if (view.getId() == R.id.btn_cancel) {
            cancelEdit();
        } else if (view.getId() == R.id.btn_hide_frame) {
            // The button's selected state and the current frame's hidden flag are toggled
            // together; hidden frames are skipped in playback and in the saved GIF.
            view.setSelected(!view.isSelected());
            FrameData frameData = frameAdapter.getFrame(frameAdapter.getSelectedPosition());
            frameData.setSelected(!frameData.isSelected());
            frameAdapter.notifyItemChanged(frameAdapter.getSelectedPosition());
        } else if (view.getId() == R.id.btn_reverse) {
            // Reverse mode follows the button's selected state, which this click flips;
            // getFrameBitmap reads the flag on every call.
            reversePlayback = !view.isSelected();
            view.setSelected(reversePlayback);
        } else if (view.getId() == R.id.btn_speed) {
            showSpeedPopup();
        } else if (view.getId() == R.id.btn_edit_text) {
            if (getListener() != null) {
                getListener().onEditText();
            }
        } else if (view.getId() == R.id.btn_save) {
            saveGif();
        } else if (view.getId() == R.id.btn_add_frame) {
            if (getListener() != null) {
                getListener().onAddFrame(12);
            }
        } else if (view.getId() == R.id.btn_gif_radio) {
            showCropPopup();
        } else if (view.getId() == R.id.btn_crop_frame) {
            // The button is only made visible in photo mode, where frames carry a source URI to
            // crop.
            FrameData f = frameAdapter.getFrame(frameAdapter.getSelectedPosition());
            startCropActivity(f.getSourceUri(), 39);
        }
    }

    /**
     * Decodes a GIF's bytes into frame thumbnails. onPreExecute parses the bytes and sets up the
     * header, doInBackground decodes each frame and publishes one FrameData at a time, and
     * onPostExecute appends the trailing item and finishes loading.
     */
    private final class GifDecodeTask extends AsyncTask {
        private byte[] gifBytes;

        GifDecodeTask(byte[] imgBytes) {
            // The thumbnail height is 60 dp in pixels; the width follows the GIF's aspect ratio in
            // onPreExecute.
            thumbHeight = DisplayUtils.dpToPx(getContext(), 60);
            gifBytes = imgBytes;
        }

        /**
         * The initializer thumbWidth = 0 runs before the constructor body. thumbHeight has no
         * initializer, so the value set in the constructor is kept.
         */
        private int thumbWidth = 0, thumbHeight;

        protected void updateProgress(FrameData... values) {
            // Called on the main thread through onProgressUpdate. After the third frame is added
            // the indicator reads "3/N", N being the header's frame count.
            super.onProgressUpdate(values);
            FrameData f = values[0];
            frameAdapter.addFrame(f);
            int itemCount = frameAdapter.getItemCount();
            frameAdapter.notifyItemInserted(itemCount - 1);
            updateFrameIndicator(itemCount - 1, gifEditView.getGifEditHeader().getFrameCount());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            if (gifDecoder != null) {
                try {
                    // The decoded bitmap is copied as a mutable bitmap and scaled to a thumbnail,
                    // and the FrameData keeps the decoder index i so the full frame can be decoded
                    // again for display.
                    for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                        Bitmap bitmap = getDecodedFrame(i);
                        Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                        Bitmap thumb = ImageUtils.scaleBitmap(copy, thumbWidth, thumbHeight, false);
                        FrameData f = new FrameData(thumb, i);
                        // 定义Gif取帧模式
                        f.setSourceType(0);
                        publishProgress(new FrameData[]{f});
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    Log.w("GifEditFragment", e);
                } catch (IllegalArgumentException e) {
                    Log.w("GifEditFragment", e);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // push a special frameData at last
            FrameData f = new FrameData();
            frameAdapter.addFrame(f);
            int itemCount = frameAdapter.getItemCount();
            frameAdapter.notifyItemInserted(itemCount - 1);
            finishLoading();
        }

        @Override
        protected void onPreExecute() {
            locked = true;
            try {
                // Parsing runs here on the main thread. If read throws, gifDecoder becomes null
                // and doInBackground adds no frames. onPostExecute still appends the trailing item
                // and unlocks the editor, and the user is told the file is not a GIF.
                gifDecoder.read(gifBytes);
            } catch (Exception e) {
                gifDecoder = null;
                Log.e("GifEditFragment", e.getMessage(), e);
                ToastUtils.show(getContext(), R.string.invalid_gif, Toast.LENGTH_SHORT);
            }
            if (gifDecoder != null) {
                loadingView.setVisibility(View.VISIBLE);
                // The target size is the GIF's own size, which the header also takes.
                targetWidth = gifDecoder.getWidth();
                targetHeight = gifDecoder.getHeight();
                GifEditView.GifEditHeader gifEditHeader = new GifEditView.GifEditHeader();
                gifEditHeader.setFrameCount(gifDecoder.getFrameCount());
                gifEditHeader.setLoopCount(0);
                // The delay used for the whole animation is that of frame 1 when there is more
                // than one frame, otherwise 100.
                gifEditHeader.setDelay(gifDecoder.getFrameCount() > 1 ? gifDecoder.getDelay(1) : 100);
                gifEditHeader.setWidth(targetWidth);
                gifEditHeader.setHeight(targetHeight);
                gifEditView.setGifEditHeader(gifEditHeader);
                // Keeps the aspect ratio: a 60 dp height of 180 px and a 400x300 GIF give a
                // thumbnail width of 240.
                thumbWidth = (int) (thumbHeight * ((float) gifDecoder.getWidth() / gifDecoder.getHeight()));
                // Grid cells are square, the screen width divided by the four columns.
                int w = DisplayUtils.getScreenWidth(getActivity()) / gridLayoutManager.getSpanCount();
                frameAdapter.setThumbSize(w, w);
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((FrameData[]) values);
        }
    }

    /**
     * Samples frames from a video time range. onPreExecute derives the step and frame count and
     * installs the header, doInBackground pulls scaled frames with FFmpeg and publishes each one,
     * and onPostExecute appends the trailing item and finishes loading.
     */
    private final class VideoFrameTask extends AsyncTask {
        private int width = 0, height = 0;
        private int stepMs = 0;
        private int frameCount = 0;

        VideoFrameTask() {
        }

        protected void updateProgress(FrameData... values) {
            super.onProgressUpdate(values);
            FrameData f = values[0];
            frameAdapter.addFrame(f);
            int itemCount = frameAdapter.getItemCount();
            frameAdapter.notifyItemInserted(itemCount - 1);
            updateFrameIndicator(itemCount - 1, gifEditView.getGifEditHeader().getFrameCount());
        }

        @Override
        protected Object doInBackground(Object[] params) {
            FFmpegMediaMetadataRetriever retriever = new FFmpegMediaMetadataRetriever();
            retriever.setDataSource(videoFrameRange.getUri().toString());
            // FFmpeg的时间单位为微秒，VideoFrameRange为毫秒，所以需要做单位转换
            for (int timeMs = videoFrameRange.getStartTime(), frame = 0; timeMs <= videoFrameRange.getEndTime() && frame < frameCount; timeMs += stepMs, frame++) {
                long timeUs = (long) timeMs * 1000;
                // Frames are scaled to the range's width and height before any rotation.
                Bitmap bitmap = retriever.getScaledFrameAtTime(timeUs, 3, this.width, this.height);
                // A nonzero rotation is applied in degrees. This matches the width and
                // height swap done in onPreExecute for 90 and 270.
                if (videoFrameRange.getRotation() != 0) {
                    bitmap = rotateBitmap(bitmap, videoFrameRange.getRotation());
                }
                FrameData f = new FrameData(bitmap, frame);
                // 定义Gif取帧模式
                f.setSourceType(2);
                // Source type 2 makes getFrameBitmap return this stored bitmap. The sample time in
                // microseconds is kept as the duration.
                f.setDuration(timeUs);
                publishProgress(new FrameData[]{f});
            }
            // The retriever is released once sampling ends.
            retriever.release();
            return null;
        }


        @Override
        protected void onPostExecute(Object o) {
            // push a special frameData at last
            FrameData f = new FrameData();
            frameAdapter.addFrame(f);
            int itemCount = frameAdapter.getItemCount();
            frameAdapter.notifyItemInserted(itemCount - 1);
            finishLoading();
        }

        @Override
        protected void onPreExecute() {
            // This is the gap between samples in ms. A rate of 5 gives 200 ms, and values of
            // 1 or less are treated as 1, which means one sample per second.
            stepMs = 1000 / (videoFrameRange.getFrameRate() <= 1 ? 1 : videoFrameRange.getFrameRate());
            // frameCount is the span over the step, rounded up: a 1100 ms span at rate 2 gives 500
            // ms steps and 3 frames, at 0, 500 and 1000 ms.
            frameCount = (int) Math.ceil((double) (videoFrameRange.getEndTime() - videoFrameRange.getStartTime()) / stepMs);
            width = videoFrameRange.getWidth();
            height = videoFrameRange.getHeight();
            locked = true;
            loadingView.setVisibility(View.VISIBLE);
            GifEditView.GifEditHeader gifEditHeader = new GifEditView.GifEditHeader();
            gifEditHeader.setFrameCount(frameCount);
            gifEditHeader.setLoopCount(0);
            gifEditHeader.setDelay(100);
            // 旋转90度或270度时调换宽高
            if (videoFrameRange.getRotation() / 90 % 2 == 0) {
                gifEditHeader.setWidth(videoFrameRange.getWidth());
                gifEditHeader.setHeight(videoFrameRange.getHeight());
            } else {
                gifEditHeader.setWidth(videoFrameRange.getHeight());
                gifEditHeader.setHeight(videoFrameRange.getWidth());
            }
            // The target size follows the rotated header size.
            targetWidth = gifEditHeader.getWidth();
            targetHeight = gifEditHeader.getHeight();
            gifEditView.setGifEditHeader(gifEditHeader);
            int w = DisplayUtils.getScreenWidth(getActivity()) / gridLayoutManager.getSpanCount();
            frameAdapter.setThumbSize(w, w);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((FrameData[]) values);
        }
    }

    /**
     * Turns a list of photos into frames. doInBackground does no work, so all frames are built in
     * onPostExecute on the main thread.
     */
    private final class PhotoFrameTask extends AsyncTask {
        List<ThumbnailItem> photos;

        PhotoFrameTask(List<ThumbnailItem> photos) {
            this.photos = photos;
        }

        /**
         * This runs on the main thread from onPostExecute, as the list's data may change only
         * there, and adds frames without notifying the adapter; applyHeader calls
         * notifyDataSetChanged afterwards. A header is only built when the
         * adapter was empty, so later calls keep the existing header. Photos are not decoded here:
         * with source type 1, getFrameBitmap loads them from the source uri.
         */
        protected GifEditView.GifEditHeader buildFrames(Object... params) {
            GifEditView.GifEditHeader gifEditHeader = null;
            boolean wasEmpty = false;
            // An empty adapter means this is the first load; later loads append frames without a
            // new header.
            if (frameAdapter.getItemCount() == 0) {
                wasEmpty = true;
            }
            for (ThumbnailItem photo : photos) {
                FrameData frameData = new FrameData();
                // On a first load the indexes run from 0 to n-1 in photo order.
                frameData.setIndex(frameAdapter.getItemCount());
                frameData.setSourceUri(Uri.parse(photo.getPath()));
                frameData.setThumbUri(Uri.parse(photo.getThumbUrl()));
                frameData.setSourceType(1);
                frameAdapter.addFrame(frameData);
            }
            if (wasEmpty) {
                gifEditHeader = new GifEditView.GifEditHeader();
                // The header size comes from the current target ratio, 300x300 for the initial
                // 1:1, and its frame count is the number of frames just added.
                int[] gifSize = computeTargetSize();
                gifEditHeader.setWidth(gifSize[0]);
                gifEditHeader.setHeight(gifSize[1]);
                gifEditHeader.setLoopCount(0);
                gifEditHeader.setDelay(100);
                gifEditHeader.setFrameCount(frameAdapter.getItemCount());
            }
            return gifEditHeader;
        }

        protected void applyHeader(GifEditView.GifEditHeader header) {
            // Clearing the listener's list means the same photos are not loaded again from a later
            // getPhotos call.
            if (getListener() != null) {
                getListener().getPhotos().clear();
            }
            if (header != null) {
                gifEditView.setGifEditHeader(header);
            }
            finishLoading();
            FrameData specialItem = new FrameData();
            frameAdapter.addFrame(specialItem);
            frameAdapter.notifyDataSetChanged();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            applyHeader(buildFrames());
        }

        @Override
        protected void onPreExecute() {
            locked = true;
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Encodes the visible frames into a GIF and writes it out. onPreExecute snapshots the header
     * size, delay and loop count, derives the sticker scale and grabs every sticker bitmap on the
     * main thread; doInBackground draws and encodes the frames; onPostExecute registers the file
     * and reports success.
     */
    private final class SaveGifTask extends AsyncTask {
        GifEncoder encoder = new GifEncoder();
        Paint paint = new Paint();
        float scale = 1;
        int gifWidth = 0, gifHeight = 0;
        /**
         * Sticker bitmaps by key, captured in onPreExecute and recycled after encoding.
         */
        Map<String, Bitmap> stickerBitmaps = new ArrayMap<>();

        protected File encodeGif(Object... params) {
            File file = null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            encoder.start(baos);
            // Excludes the trailing empty item.
            int frameCount = frameAdapter.getItemCount() - 1;
            for (int i = 0; i < frameCount; i++) {
                // Hidden frames return null and are skipped, so the GIF holds only visible frames,
                // in playback order, reversed when reverse mode is on.
                Bitmap b = getFrameBitmap(i, false);
                if (b != null) {
                    Log.d("GifEditFragment", "gif size:" + gifWidth + "x" + gifHeight + ",bitmap size:" + b.getWidth() + "x" + b.getHeight());
                    // Each frame is centred on a canvas of the GIF size: a 300x300 frame on a
                    // 400x300 GIF is drawn at (50, 0).
                    Bitmap bitmap = Bitmap.createBitmap(gifWidth, gifHeight, Bitmap.Config.RGB_565);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawARGB(0, 0, 0, 0);
                    canvas.drawBitmap(b, (gifWidth - b.getWidth()) / 2, (gifHeight - b.getHeight()) / 2, paint);
                    // Progress counts positions, so hidden frames make it jump; frame 3 of 10
                    // shows "(3/10)" in the dialog.
                    publishProgress(new Integer[]{i + 1, frameCount});
                    FrameData frameData = frameAdapter.getFrame(i);
                    if (frameData.hasTags()) { // 将Sticker引入Gif
                        canvas.save();
                        // Sticker bitmaps are drawn at the origin under the scale, so with scale
                        // 0.5 a sticker pixel at (200, 100) lands at (100, 50) in the GIF.
                        canvas.scale(scale, scale);
                        for (String key : frameData.getTags()) {
                            Bitmap sticker = null;
                            // A tag with no captured bitmap is skipped.
                            if (stickerBitmaps.containsKey(key)) {
                                sticker = stickerBitmaps.get(key);
                            }
                            if (sticker != null) {
                                canvas.drawBitmap(sticker, 0, 0, paint);
                            }
                        }
                        canvas.restore();
                    }
                    encoder.addFrame(bitmap);
                    // The composed frame is recycled once added to the encoder.
                    bitmap.recycle();
                }
            }
            encoder.finish();

            for (String key : stickerBitmaps.keySet()) {
                Bitmap b = stickerBitmaps.get(key);
                if (b != null && !b.isRecycled()) {
                    b.recycle();
                }
            }

            // The whole GIF is held in memory and written in one go. If external storage is not
            // mounted no file is written and null is returned, as on a directory or write failure.
            byte[] bytes = baos.toByteArray();
            if (isExternalStorageMounted()) {
                File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GifMaker");
                if (!appDir.exists()) {
                    if (!appDir.mkdirs()) {
                        return null;
                    }
                }
                String fileName = SizeFormatter.generateName(false);
                file = new File(appDir, fileName);
                try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file))) {
                    bos.write(bytes);
                    bos.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return file;
        }

        protected void onGifSaved(File file) {
            // The dialog is dismissed in all cases, but a null file gets no message; on success
            // the file is added to the gallery and the listener switches to tab 0.
            progressDialog.dismiss();
            if (file != null) {
                addImageToGallery(file);
                ToastUtils.show(getContext(), R.string.msg_save_to_success, Toast.LENGTH_SHORT);
                if (getListener() != null) {
                    getListener().showTab(0, true);
                }
            }
        }

        protected void updateProgress(Integer... progress) {
            super.onProgressUpdate(progress);
            progressDialog.setMessage(getString(R.string.loading) + "  (" + progress[0] + "/" + progress[1] + ")");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return encodeGif(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onGifSaved((File) o);
        }

        @Override
        protected void onPreExecute() {
            // The header is read here on the main thread so the background encoding works from
            // fixed values.
            gifWidth = gifEditView.getGifEditHeader().getWidth();
            gifHeight = gifEditView.getGifEditHeader().getHeight();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            paint.setDither(true);
            // 保证gif尺寸正确，通过和原始Sticker尺寸的对比获得缩放因子
            float ratioX = (float) stickerContainer.getWidth() / gifWidth;
            float ratioY = (float) stickerContainer.getHeight() / gifHeight;
            // When the container has not been laid out both ratios are 0 and scale stays 1.
            if (ratioX > 0 || ratioY > 0) {
                // scale is the inverse of the average container-to-GIF ratio. For example, an
                // 800x600 container over a 400x300 GIF gives ratioX = ratioY = 2 and scale 0.5.
                scale = 1 / ((ratioX + ratioY) / 2);
            }
            Logger.debug("GifEditFragment", String.format(Locale.getDefault(),
                    "save gif: sticker container Size %d x %d, gif size:%d x %d,original scale %f",
                    stickerContainer.getWidth(), stickerContainer.getHeight(), gifWidth, gifHeight, scale));
            // Delay and loop count come from the header, so a speed change made in the popup
            // applies to the saved GIF.
            encoder.setDelay(gifEditView.getGifEditHeader().getDelay());
            encoder.setRepeat(gifEditView.getGifEditHeader().getLoopCount());
            progressDialog.show();
            Map<String, WidgetRegistry.WidgetEntry> entryMap = getStickerManager().getEntries();
            // Sticker bitmaps are taken from the views here on the main thread, before encoding
            // starts in the background.
            for (String key : entryMap.keySet()) {
                StickerView sticker = getStickerManager().getWidget(key);
                if (sticker != null) {
                    Bitmap b = sticker.getBitmap();
                    Logger.debug("GifEditFragment", String.format(Locale.getDefault(),
                            "stickerSize:%d %d", b.getWidth(), b.getHeight()));
                    stickerBitmaps.put(key, b);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            updateProgress((Integer[]) values);
        }
    }

    /**
     * Rotates with a Matrix into a new, filtered bitmap; 90 degrees turns a 1920x1080 frame into
     * 1080x1920, and 0 returns the same bitmap.
     */
    private Bitmap rotateBitmap(Bitmap bitmap, int orientationDegree) {

        if (orientationDegree != 0) {// 仅在旋转角度不为零时旋转
            Matrix matrix = new Matrix();
            matrix.postRotate(orientationDegree);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        }
        return bitmap;

    }
}
