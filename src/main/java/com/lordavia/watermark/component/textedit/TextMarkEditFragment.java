/*
 * Creates or edits a text watermark, showing a live preview as the user changes its inputs.
 * initView takes the mark from the arguments or makes a new one and binds it into the text field,
 * radio groups, color button and font list. Each change then writes the UI values back into that
 * same TextMark through buildMarkFromUi and re-renders it with updatePreview. Typing is debounced
 * by one second through the handler, while radio and font changes refresh at once. Saving stores
 * the mark through the DAO on a background task, then notifies the listener and broadcasts the
 * action TextMarkListFragment listens for.
 */
package com.lordavia.watermark.component.textedit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.flask.colorpicker.Utils;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.gifmaker.component.fragment.BaseFragment;
import com.lordavia.gifmaker.util.KeyboardUtils;
import com.lordavia.gifmaker.util.TaskRunner;
import com.lordavia.watermark.adapter.FontAdapter;
import com.lordavia.watermark.cache.FontManager;
import com.lordavia.watermark.cache.model.FontInfo;
import com.lordavia.watermark.component.ColorPickerActivity;
import com.lordavia.watermark.provider.TextMark;

import java.util.List;

public class TextMarkEditFragment extends BaseFragment implements View.OnClickListener {
    private EditText textInput;
    private ImageView previewImage;
    private TextMark mark;
    private RadioGroup textStyleGroup;
    private RadioGroup sizeGroup;
    private RadioGroup alignGroup;
    private View colorButton;
    /**
     * True when a mark arrived in the arguments; it picks the title and whether the keyboard
     * opens.
     */
    private boolean isEditing = false;
    private int markType = 0;
    private FontAdapter fontAdapter = null;
    /**
     * Bound to the looper of the thread that creates the fragment; previewRunnable is posted to
     * it.
     */
    private final Handler handler = new Handler();
    /**
     * Copies only the typed text into the mark before rendering, unlike refreshPreview, which
     * rereads every input.
     */
    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mark != null) {
                mark.setText(textInput.getText().toString());
                updatePreview(mark);
            }
        }
    };
    private ViewPager pager;


    public static final Fragment newInstance(TextMark mark, int markType) {
        Fragment fragment = new TextMarkEditFragment();
        // Arguments are set only for a non-null mark, so a null mark also drops markType and
        // initView creates a fresh mark.
        if (mark != null) {
            Bundle args = new Bundle();
            args.putParcelable("data", mark);
            args.putInt("_type", markType);
            fragment.setArguments(args);
        }
        return fragment;
    }

    private void bindMark(TextMark mark) {
        if (mark != null) {
            textInput.setText(mark.getText());
            // Sizes are bucketed: 50 or less is small, up to 75 is middle, anything larger is
            // bigger. A stored 60 shows as middle and becomes 75 the next time buildMarkFromUi
            // runs.
            if (mark.getTextSize() <= 50) {
                sizeGroup.check(R.id.radio_size_small);
            } else if (mark.getTextSize() > 50 && mark.getTextSize() <= 75) {
                sizeGroup.check(R.id.radio_size_middle);
            } else {
                sizeGroup.check(R.id.radio_size_bigger);
            }
            // Codes 0 left, 1 right and 2 center are the inverse of the mapping in
            // buildMarkFromUi; any other value leaves the group as it was.
            switch (mark.getAlignment()) {
                case 0:
                    alignGroup.check(R.id.radio_align_left);
                    break;
                case 1:
                    alignGroup.check(R.id.radio_align_right);
                    break;
                case 2:
                    alignGroup.check(R.id.radio_align_center);
                    break;
            }

            // Style codes are Typeface's, mirrored in buildMarkFromUi.
            switch (mark.getTextStyle()) {
                case Typeface.NORMAL:
                    textStyleGroup.check(R.id.radio_text_style_normal);
                    break;
                case Typeface.BOLD:
                    textStyleGroup.check(R.id.radio_text_style_bold);
                    break;
                case Typeface.ITALIC:
                    textStyleGroup.check(R.id.radio_text_style_italic);
                    break;
                case Typeface.BOLD_ITALIC:
                    textStyleGroup.check(R.id.radio_text_style_bold_italic);
                    break;
            }
            colorButton.setBackgroundColor(mark.getColor());
            // Needs fontAdapter to exist, which is why initView calls setupFontList before
            // bindMark.
            fontAdapter.selectFont(mark.getFontPath());
            updatePreview(mark);
        }
    }

    private void schedulePreviewUpdate() {
        // onTextChanged removes any pending run before afterTextChanged posts a new one, so the
        // preview renders only after typing pauses for 1000 ms.
        handler.postDelayed(previewRunnable, 1000);
    }

    private void updatePreview(TextMark mark) {
        // Guards against delayed or async callers arriving after the fragment has been detached,
        // when getContext and getResources are not usable.
        if (isAdded()) {
            Bitmap bitmap = mark.render(getContext());
            previewImage.setImageBitmap(bitmap);
            //根据颜色亮度调整背景色
            final double lightness = Utils.lightnessOfColor(mark.getColor());
            // Light text gets the dark background so it stays visible. Pure white has lightness
            // 1.0 and takes the dark color; anything below 0.8 takes the light one.
            int bkgRes = lightness >= 0.8 ? R.color.preview_mark_background_dark : R.color.preview_mark_background_light;
            previewImage.setBackgroundColor(ResourcesCompat.getColor(getResources(), bkgRes, null));
        }
    }

    private void setupFontList() {
        List<FontInfo> fonts = FontManager.getFonts();
        fontAdapter = new FontAdapter(getContext());
        RecyclerView fontList = findView(R.id.text_style_fonts);
        fontList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        fontList.setAdapter(fontAdapter);
        // A null item is appended after the real fonts.
        fontAdapter.setItems(fonts);
        fontAdapter.addItem(null);
        fontAdapter.notifyDataSetChanged();
        fontAdapter.setItemClickListener(new BaseViewHolder.ClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // A font tap marks the selection first, so buildMarkFromUi reads the new path
                // through getSelectedPath.
                fontAdapter.setSelectedPosition(pos);
                refreshPreview();
            }
        });
    }

    /**
     * 刷新预览
     */
    private void refreshPreview() {
        TextMark mark = buildMarkFromUi();
        // With empty text nothing is rendered, and the previous preview stays on screen.
        if (mark != null) {
            updatePreview(mark);
        }
    }

    /**
     * 将UI上的参数写入到水印中，并返回
     */
    private TextMark buildMarkFromUi() {
        String text = textInput.getText().toString();
        // Empty text returns null before any field is touched, so both refreshPreview and saveMark
        // then do nothing at all.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        // UI values overwrite the field itself, not a copy, and later previews and saves see
        // them.
        mark.setText(text);
        int sizeId = sizeGroup.getCheckedRadioButtonId();
        // Stays 50 when no size radio is checked.
        int textSize = 50;
        switch (sizeId) {
            case R.id.radio_size_small:
                textSize = 50;
                break;
            case R.id.radio_size_middle:
                textSize = 75;
                break;
            case R.id.radio_size_bigger:
                textSize = 100;
                break;
        }
        mark.setTextSize(textSize);
        int alignId = alignGroup.getCheckedRadioButtonId();
        // Right maps to 1, left to 0 and center to 2; with nothing checked the mark falls back to
        // 0.
        int align = alignId == R.id.radio_align_right ?
                1 :
                alignId == R.id.radio_align_left ?
                        0 :
                        alignId == R.id.radio_align_center ?
                                2 :
                                0;
        mark.setAlignment(align);
        // Stays NORMAL when no style radio is checked.
        int style = Typeface.NORMAL;
        int styleId = textStyleGroup.getCheckedRadioButtonId();
        switch (styleId) {
            case R.id.radio_text_style_normal:
                style = Typeface.NORMAL;
                break;
            case R.id.radio_text_style_italic:
                style = Typeface.ITALIC;
                break;
            case R.id.radio_text_style_bold:
                style = Typeface.BOLD;
                break;
            case R.id.radio_text_style_bold_italic:
                style = Typeface.BOLD_ITALIC;
                break;
        }
        mark.setTextStyle(style);
        mark.setFontPath(fontAdapter.getSelectedPath());
        return mark;
    }

    /**
     * 保存当前水印
     */
    private void saveMark() {
        // The returned object is the mark field itself, so the background save and later UI edits
        // share one instance.
        final TextMark mark = buildMarkFromUi();
        if (mark != null) {
            TaskRunner.execute(new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object[] params) {
                    getTextMarkDao().save(mark);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // The broadcast is sent only when a listener exists, so without one the list
                    // is never told to reload.
                    if (getListener() != null) {
                        getListener().onMarkSaved();
                        // The action string matches the IntentFilter that TextMarkListFragment
                        // registers for its reload.
                        getContext().sendBroadcast(new Intent("com.lordavia.photo.watermark.action.markcreated"));
                    }

                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mark_text_edit;
    }


    /**
     * Stores the color on the mark even when empty text keeps refreshPreview from rendering, so
     * the color is still there once text is entered.
     */
    public void setTextColor(int color) {
        mark.setColor(color);
        colorButton.setBackgroundColor(color);
        refreshPreview();
    }

    @Nullable
    @Override
    protected void initView(Bundle savedInstanceState) {
        if (getArguments() != null && getArguments().containsKey("data")) {
            mark = getArguments().getParcelable("data");
            markType = getArguments().getInt("_type");
        }
        isEditing = mark != null;
        int title = !isEditing ? R.string.create_text_mark : R.string.edit_text_mark;
        getActionBar().setTitle(title);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // A new mark starts with the app name as its text, so the preview has something to render
        // right away.
        if (mark == null) {
            mark = new TextMark();
            mark.setText(getString(com.lordavia.ad.R.string.app_name));
        }
        textInput = findView(R.id.tv_mark);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                handler.removeCallbacks(previewRunnable);
            }

            @Override
            public void afterTextChanged(Editable s) {
                schedulePreviewUpdate();
            }
        });
        pager = findView(R.id.pager);
        // A limit of 2 keeps both pages attached. instantiateItem only looks up views already in
        // the layout and never inflates them.
        pager.setOffscreenPageLimit(2);
        FontPagerAdapter adapter = new FontPagerAdapter();
        pager.setAdapter(adapter);
        TabLayout tabLayout = findView(R.id.sliding_tabs);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setupWithViewPager(pager);
        alignGroup = findView(R.id.radio_align);
        textStyleGroup = findView(R.id.radio_text_style);
        sizeGroup = findView(R.id.radio_text_size);
        previewImage = findView(R.id.image_preview);
        colorButton = findView(R.id.img_text_color);
        colorButton.setOnClickListener(this);
        setupFontList();
        // Called before the radio listeners are attached, so its check() calls do not trigger
        // refreshPreview; bindMark renders the preview once itself.
        bindMark(mark);
        RadioGroup.OnCheckedChangeListener changeListener = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshPreview();
            }
        };
        alignGroup.setOnCheckedChangeListener(changeListener);
        textStyleGroup.setOnCheckedChangeListener(changeListener);
        sizeGroup.setOnCheckedChangeListener(changeListener);
        // The keyboard opens only when creating a mark, since an edited mark already has text.
        if (!isEditing) {
            KeyboardUtils.showSoftInput(getContext(), textInput);
        }

    }


    @Override
    protected boolean isFakeStatusBarEnabled() {
        return true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_text_color:
                Intent intent = new Intent(getContext(), ColorPickerActivity.class);
                intent.putExtra("_color", mark.getColor());
                // Started through the activity, so the result with request code 29 arrives in the
                // activity's onActivityResult, not the fragment's.
                getActivity().startActivityForResult(intent, 29);
                break;
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by other menu sources, so only this fragment's menu is shown.
        menu.clear();
        inflater.inflate(R.menu.text_mark_edit_menu, menu);
    }

    @Override
    public void onDestroy() {
        KeyboardUtils.hideSoftInput(getContext(), textInput);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_save:
                saveMark();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Pages are the two child views already in the layout. Each view is returned as its own key,
     * which isViewFromObject compares by identity.
     */
    final class FontPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.text_style);
                    break;
                case 1:
                    title = getString(R.string.font_family);
                    break;
            }
            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Position 1 is the font list; 0 and any other position map to the base style view.
            int viewId = R.id.text_style_base;
            switch (position) {
                case 1:
                    viewId = R.id.text_style_fonts;
                    break;
            }
            return container.findViewById(viewId);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
