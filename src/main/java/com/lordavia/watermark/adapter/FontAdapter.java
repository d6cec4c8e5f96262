/*
 * Shows a list of FontInfo rows, each drawn in its own typeface with a check mark on the selected
 * one, and shows a null item as a footer row. getItemKind sorts rows into fonts and footers, and
 * createHolder and bindHolder build and fill them. selectFont, setSelectedPosition and
 * getSelectedPath share the single selectedIndex that drives the check mark.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseListAdapter;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.watermark.cache.model.FontInfo;
import com.lordavia.watermark.provider.TextMark;

public class FontAdapter extends BaseListAdapter {
    private Context context;
    /**
     * Index of the checked row, or -1 while no row is checked.
     */
    private int selectedIndex = -1;

    public FontAdapter(Context context) {
        this.context = context;
    }


    @Override
    public int getItemKind(int position) {
        Object o = getItem(position);
        return o == null ? 1 : 0;
    }

    private final class FontViewHolder extends BaseViewHolder {
        TextView textView;
        View checkedView;

        FontViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_text);
            checkedView = itemView.findViewById(R.id.img_checked);
        }
    }

    @Override
    public BaseViewHolder createHolder(View itemView, int kind) {
        return kind == 0 ? new FontViewHolder(itemView) : new BaseViewHolder(itemView);
    }

    @Override
    public void bindHolder(BaseViewHolder holder, int position) {
        // Only view type 0 rows get text, check mark and typeface; the footer stays as inflated.
        if (getItemViewType(position) == 0) {
            FontInfo m = getItem(position);
            FontViewHolder mHolder = (FontViewHolder) holder;
            mHolder.textView.setText(m.name);
            mHolder.checkedView.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
            // The typeface is loaded from the font's path each time the row is bound, so the name
            // is previewed in that font.
            Typeface typeface = TextMark.loadTypeface(context, m.path);
            mHolder.textView.setTypeface(typeface);
        }
    }

    /**
     * An empty or null path picks the row named "sans-serif"; any other path picks the first row
     * whose path equals it. If nothing matches, selectedIndex keeps its earlier value.
     */
    public void selectFont(String path) {
        boolean selectDefault = TextUtils.isEmpty(path);
        for (int i = 0; i < getItemCount(); i++) {
            FontInfo m = getItem(i);
            // The footer row holds no font.
            if (m == null) {
                continue;
            }
            if (selectDefault && "sans-serif".equals(m.name)) {
                selectedIndex = i;
                break;
            } else if (!selectDefault && path.equals(m.path)) {
                selectedIndex = i;
                break;
            }
        }
        // Skips the refresh for -1 and for an index left over from a longer list.
        if (selectedIndex >= 0 && selectedIndex < getItemCount()) {
            notifyItemChanged(selectedIndex);
        }
    }

    @Override
    public int[] getLayoutIds() {
        // Layouts follow the order of the kinds: 0 for a font row, 1 for the footer.
        return new int[]{R.layout.item_font, R.layout.layout_banner_footer};
    }

    public String getSelectedPath() {
        // Null while nothing is selected; otherwise the path of the font at selectedIndex.
        return selectedIndex < 0 ? null : ((FontInfo) getItem(selectedIndex)).path;
    }


    public void setSelectedPosition(int position) {
        int oldPosition = selectedIndex;
        selectedIndex = position;
        // Redraws the new row first, then the old one: moving from 2 to 5 refreshes 5, then 2. The
        // old row is skipped when it is unchanged or -1.
        notifyItemChanged(position);
        if (oldPosition != selectedIndex && oldPosition != -1)
            notifyItemChanged(oldPosition);
    }
}
