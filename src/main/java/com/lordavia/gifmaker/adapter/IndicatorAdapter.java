/*
 * Shows numbered frame indicators with multi-selection on from the start. Each row shows its
 * 1-based position. A selected position gets the accent background with white text, and others get
 * white with black text.
 */
package com.lordavia.gifmaker.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;
import android.widget.TextView;

import com.lordavia.gifmaker.R;

public class IndicatorAdapter extends SelectableAdapter {
	private int normalBackground = 0;
	private int normalText = 0;
	private int selectedBackground = 0;
	private int selectedText = 0;

	public IndicatorAdapter(Context context) {
		this.normalBackground = ResourcesCompat.getColor(context.getResources(), android.R.color.white, context.getTheme());
		this.normalText = ResourcesCompat.getColor(context.getResources(), android.R.color.black, context.getTheme());
		this.selectedBackground = ResourcesCompat.getColor(context.getResources(), R.color.colorAccent, context.getTheme());
		this.selectedText = ResourcesCompat.getColor(context.getResources(), android.R.color.white, context.getTheme());
		// Turning selection on keeps any current selection; only turning it off clears it.
		this.setSelectionEnabled(true);
	}

	@Override
	public int getItemKind(int position) {
		// Every row is the same kind, so the single indicator layout is used for all rows.
		return 0;
	}

	@Override
	public BaseViewHolder createHolder(View itemView, int viewType) {
		return new IndicatorViewHolder(itemView);
	}

	@Override
	public void bindHolder(BaseViewHolder holder, int position) {
		IndicatorViewHolder viewHolder = (IndicatorViewHolder) holder;
		viewHolder.label.setText(Integer.toString(position + 1));
		// Selection is tracked by position, not by item, so it stays with a position if the items
		// change.
		if (selectedPositions.contains(position)) {
			viewHolder.label.setBackgroundColor(selectedBackground);
			viewHolder.label.setTextColor(selectedText);
		} else {
			viewHolder.label.setBackgroundColor(normalBackground);
			viewHolder.label.setTextColor(normalText);
		}
	}

	@Override
	public int[] getLayoutIds() {
		return new int[]{R.layout.item_frame_indicator};
	}

	final class IndicatorViewHolder extends BaseViewHolder {
		TextView label;

		public IndicatorViewHolder(View v) {
			super(v);
			label = findView(R.id.tv_indicator);
		}
	}
}
