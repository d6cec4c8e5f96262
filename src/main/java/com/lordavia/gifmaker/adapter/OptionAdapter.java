/*
 * Adapter for a list with a single row layout: createHolder wraps each row view in a holder that
 * finds its text view once, and bindHolder writes the item's value into that view.
 */
package com.lordavia.gifmaker.adapter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.provider.OptionItem;

/**
 * Rows of the option dialog, one OptionItem each. The row whose value equals the selected value is
 * checked.
 */
public class OptionAdapter extends BaseListAdapter {
	private String selectedValue;

	@Override
	public int getItemKind(int position) {
		// A single kind, matching the single layout.
		return 0;
	}

	@Override
	public BaseViewHolder createHolder(View itemView, int viewType) {
		return new OptionViewHolder(itemView);
	}

	@Override
	public void bindHolder(BaseViewHolder holder, int position) {
		OptionItem item = getItem(position);
		OptionViewHolder viewHolder = (OptionViewHolder) holder;
		viewHolder.textView.setText(item.getValue());
		// TextUtils.equals treats two nulls as equal, so when no value is selected, a row whose
		// value is null is checked.
		viewHolder.textView.setChecked(TextUtils.equals(item.getValue(), selectedValue));
	}

	@Override
	public int[] getLayoutIds() {
		return new int[]{R.layout.item_option};
	}

	/**
	 * Changes only what the next binding checks; rows already bound keep their check state until
	 * they are bound again.
	 */
	public void setSelectedValue(String value) {
		this.selectedValue = value;
	}

	final class OptionViewHolder extends BaseViewHolder {
		CheckedTextView textView;

		public OptionViewHolder(View v) {
			super(v);
			textView = findView(R.id.tv_text);
		}
	}
}
