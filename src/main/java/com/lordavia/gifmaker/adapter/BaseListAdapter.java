/*
 * Base for RecyclerView adapters that keep one untyped item list and support several row kinds.
 * Subclasses supply getItemKind, getLayoutIds, createHolder and bindHolder. The kind becomes the
 * view type and indexes the layout array; a single layout is shared by every type. After binding,
 * the shared click and long-click listeners are attached with the row's position.
 */
package com.lordavia.gifmaker.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * 维护items，可以支持在同一个RecyclerView中显示不同样式的Item
 */
public abstract class BaseListAdapter extends RecyclerView.Adapter {

	/**
	 * The list is raw so any item type fits; getItem casts on read.
	 */
	protected ArrayList items = new ArrayList();
	protected BaseViewHolder.ClickListener itemClickListener;
	protected BaseViewHolder.LongClickListener itemLongClickListener;
	protected ItemClickListener viewClickListener;

	@Override
	public int getItemCount() {
		return this.items.size();
	}

	@Override
	public int getItemViewType(int position) {
		return this.getItemKind(position);
	}

	/**
	 * 返回值用作getLayoutIds()的下标,不能超出其长度,否则会崩溃.
	 */
	public abstract int getItemKind(int position);

	public List getItems() {
		return this.items;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		this.bindViewHolder((BaseViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return this.inflateHolder(parent, viewType);
	}

	public BaseViewHolder inflateHolder(ViewGroup parent, int viewType) {
		BaseViewHolder holder = null;
		// A negative view type or a null layout array gives a null holder.
		if (viewType >= 0 && this.getLayoutIds() != null) {
			int[] ids = this.getLayoutIds();
			if (ids.length >= 1) {
				// Example: layouts {A, B, C} with view type 2 inflate C. With only {A}, every type
				// inflates A.
				int layoutId = ids.length == 1 ? ids[0] : ids[viewType];
				LayoutInflater inflater = LayoutInflater.from(parent.getContext());
				View v = inflater.inflate(layoutId, parent, false);
				holder = this.createHolder(v, viewType);
			}
		}
		return holder;
	}

	/**
	 * 根据viewType,创建Holder
	 */
	public abstract BaseViewHolder createHolder(View itemView, int viewType);

	/**
	 * 可以定制自己的绑定行为，比如更改颜色，或者使用动画
	 */
	public abstract void bindHolder(BaseViewHolder holder, int position);

	public void addItem(Object object) {
		this.items.add(object);
	}

	public void addItem(int location, Object object) {
		this.items.add(location, object);
	}

	/**
	 * Copies into this adapter's own list instead of keeping the caller's list. Null empties it.
	 */
	public void setItems(List items) {
		this.items.clear();
		if (items != null) {
			this.items.addAll(items);
		}
	}

	/**
	 * 每种viewType对应的布局，只有一个时所有viewType共用
	 */
	public abstract int[] getLayoutIds();

	/**
	 * 绑定数据并设置点击、长按监听，出错时只打印异常
	 */
	public void bindViewHolder(BaseViewHolder holder, int position) {
		// A failed bind is printed, not thrown, and that row then gets no listeners.
		try {
			this.bindHolder(holder, position);
			holder.setClickListener(this.itemClickListener, position);
			holder.setLongClickListener(this.itemLongClickListener, position);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The cast is unchecked, so a wrong type fails where the value is used.
	 */
	public <T> T getItem(int position) {
		return (T) this.items.get(position);
	}

	public void removeItem(int position) {
		this.items.remove(position);
	}

	public void setItemClickListener(BaseViewHolder.ClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setViewClickListener(ItemClickListener listener) {
		this.viewClickListener = listener;
	}

	public static interface ItemClickListener {
		public void onClick(View view);
	}
}
