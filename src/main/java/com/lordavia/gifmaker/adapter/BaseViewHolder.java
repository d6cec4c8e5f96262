/*
 * Base ViewHolder that finds child views by id and forwards row clicks and long clicks with the
 * row position.
 */
package com.lordavia.gifmaker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Base ViewHolder，支持点击抽象化
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {
	public BaseViewHolder(View itemView) {
		super(itemView);
	}

	protected <V extends View> V findView(int viewId) {
		return itemView.findViewById(viewId);
	}

	/**
	 * A null listener clears the handler. Otherwise the position is captured when the row is bound
	 * and stays until the row is bound again.
	 */
	public void setClickListener(final ClickListener clickListener, final int position) {
		if (clickListener == null) {
			this.itemView.setOnClickListener(null);
		} else {
			this.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickListener.onItemClick(v, position);
				}
			});
		}
	}

	public void setLongClickListener(final LongClickListener longClickListener, final int position) {
		if (longClickListener == null) {
			this.itemView.setOnLongClickListener(null);
		} else {
			this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The callback's return value tells Android whether the long press was
					// consumed.
					return longClickListener.onItemLongClick(v, position);
				}
			});
		}
	}

	public static interface ClickListener {
		public void onItemClick(View v, int position);
	}

	public static interface LongClickListener {
		public boolean onItemLongClick(View v, int position);
	}

}
