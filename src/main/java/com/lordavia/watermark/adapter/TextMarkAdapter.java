/*
 * Lists text watermarks behind a leading "add" row, with a footer row for null items, in either a
 * full or a compact style. Row 0 is always the add row, non-null items become editable rows, and
 * other nulls become footers. Only editable rows get a holder with views and are filled in
 * bindHolder. Taps on the remove and edit buttons all go through one shared listener that forwards
 * to viewClickListener, so the receiver tells the buttons apart by the view it is passed.
 */
package com.lordavia.watermark.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseListAdapter;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.watermark.provider.TextMark;

public class TextMarkAdapter extends BaseListAdapter {
    private Context context;
    /**
     * When true, rows are centred with no padding and the colour swatch is hidden.
     */
    private boolean compact = false;
    private OnClickListener clickListener;

    public TextMarkAdapter(Context context, boolean compact) {
        this.context = context;
        this.compact = compact;
        // One listener instance is reused for every row; it does nothing until viewClickListener
        // is set.
        clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (viewClickListener != null) {
                    viewClickListener.onClick(v);
                }
            }
        };
    }


    @Override
    public int getItemKind(int position) {
        // Position 0 is the add row whatever getItem returns there.
        if (position == 0) return 0;
        if (getItem(position) != null) return 1;
        return 2;
    }

    @Override
    public BaseViewHolder createHolder(View itemView, int kind) {
        // Only kind 1 needs the extra views; the add and footer rows use the plain holder.
        return kind == 1 ? new TextMarkViewHolder(itemView) : new BaseViewHolder(itemView);
    }

    private final class TextMarkViewHolder extends BaseViewHolder {
        TextView titleView;
        View removeButton;
        View editButton;
        View colorButton;

        TextMarkViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_text);
            removeButton = itemView.findViewById(R.id.img_remove);
            editButton = itemView.findViewById(R.id.img_edit);
            colorButton = itemView.findViewById(R.id.img_text_color);
        }
    }

    @Override
    public void bindHolder(BaseViewHolder holder, int position) {
        int kind = getItemViewType(position);
        if (kind == 1) {
            TextMarkViewHolder mHolder = (TextMarkViewHolder) holder;
            mHolder.removeButton.setOnClickListener(clickListener);
            mHolder.editButton.setOnClickListener(clickListener);
            TextView textView = mHolder.titleView;
            if (compact) {
                textView.setPadding(0, 0, 0, 0);
                textView.setGravity(Gravity.CENTER);
            }
            TextMark m = getItem(position);
            textView.setText(m.getText());
            if (!compact)
                mHolder.colorButton.setBackgroundColor(m.getColor());

            // Starts from the default face with the mark's style. A font file, if given, replaces
            // it entirely, so the style is not applied to that font. If the file can't be loaded,
            // the styled default stays.
            Typeface typeface = Typeface.create(Typeface.DEFAULT, m.getTextStyle());
            if (!TextUtils.isEmpty(m.getFontPath())) {
                try {
                    typeface = Typeface.createFromFile(m.getFontPath());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            textView.setTypeface(typeface);
            // Compact rows hide the swatch, and its background colour is only set in full mode.
            mHolder.colorButton.setVisibility(compact ? View.GONE : View.VISIBLE);
            // The remove button follows isVisible(). The edit button and the colour button's
            // parent follow isEnabled().
            mHolder.removeButton.setVisibility(m.isVisible() ? View.VISIBLE : View.GONE);
            mHolder.editButton.setVisibility(m.isEnabled() ? View.VISIBLE : View.GONE);
            ((View) mHolder.colorButton.getParent()).setVisibility(m.isEnabled() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int[] getLayoutIds() {
        // Layouts follow the order of the kinds: 0 add row, 1 editable mark, 2 footer.
        return new int[]{R.layout.item_text_mark_add, R.layout.item_text_mark_edit, R.layout.layout_banner_footer};
    }
}
