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
		return (V) itemView.findViewById(viewId);
	}

	/**
	 * The position is captured at bind time. Null clears any listener left on a recycled view.
	 */
	public void setClickListener(final ClickListener clickListener, final int position) {
		if (clickListener == null) {
			this.itemView.setOnClickListener(null);
		} else {
			this.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					clickListener.onClick2(arg0, position);
				}
			});
		}
	}

	public void setLongClickListener(final LongClickListener clickListener, final int position) {
		if (clickListener == null) {
			this.itemView.setOnLongClickListener(null);
		} else {
			this.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View arg0) {
					boolean ret = clickListener.onLongClick2(arg0, position);
					return ret;
				}
			});
		}
	}

	public static interface ClickListener {
		public void onClick2(View v, int position);
	}

	public static interface LongClickListener {
		public boolean onLongClick2(View v, int position);
	}

}
