/*
 * Shows the file name, size, resolution and frame count of a GIF in an alert-style dialog.
 * newInstance stores a GifInfo parcel under "_data". onViewCreated reads it back, fills the four
 * text rows, and hides rows whose values are zero.
 */
package com.lordavia.gifmaker.component.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.util.SizeFormatter;
import com.lordavia.gifmaker.provider.GifInfo;

import java.util.Locale;

public class GifInfoDialog extends DialogFragment {

    private TextView locationView;
    private TextView sizeView;
    private TextView resolutionView;
    private TextView framesView;


    public static final DialogFragment newInstance(GifInfo gifInfo){
        DialogFragment fragment = new GifInfoDialog();
        Bundle args = new Bundle();
        args.putParcelable("_data", gifInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTheme() {
        return R.style.AppCompatAlertDialogStyle;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_gif_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();
        // Requires the arguments from newInstance, since data is used without a null check.
        GifInfo data = args.getParcelable("_data");
        locationView = view.findViewById(R.id.info_location);
        sizeView = view.findViewById(R.id.info_size);
        resolutionView  = view.findViewById(R.id.info_resolution);
        framesView = view.findViewById(R.id.info_frames);

        locationView.setText(data.getFileName());
        // Formats the size exactly as stored in GifInfo; getGifInfo in GifPreviewFragment fills it
        // in bytes.
        sizeView.setText(SizeFormatter.formatSize(data.getFileSize()));
        // A width or height of 0, which GifPreviewFragment leaves when it has no GifDrawable,
        // hides the row. Its text is still set, for example 0 x 240.
        if(data.getWidth() == 0 || data.getHeight() == 0){
            resolutionView.setVisibility(View.GONE);
        }
        resolutionView.setText(String.format(Locale.getDefault(), "%1$d x %2$d", data.getWidth(), data.getHeight()));
        // When the frame count is 0 the row is hidden.
        if(data.getFrameCount() == 0){
            framesView.setVisibility(View.GONE);
        }
        framesView.setText(getString(R.string.frames, data.getFrameCount()));


    }

}
