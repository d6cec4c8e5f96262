/*
 * Shows GIF frames in a RecyclerView where users drag to reorder them, and the last list entry is
 * drawn as a banner footer. Drags go through onMoveItem, which updates the list, notifies the view
 * and tells the move listener. Rows show a 1-based number, a thumbnail sized by setThumbSize, a
 * mask for selected frames, and a highlight at selectedPosition. Thumbnail taps go to the frame
 * click listener.
 */
package com.lordavia.gifmaker.adapter;

import android.content.Context;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.Space;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.provider.FrameData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * 帧列表Adapter
 */
public class FrameAdapter extends RecyclerView.Adapter implements DraggableItemAdapter {

	private List<FrameData> frames = new ArrayList<FrameData>();
	private FrameMoveListener frameMoveListener;
	private FrameClickListener frameClickListener;
	private int highlightColor = 0;
	private int dimColor = 0;
	private int thumbWidth = 0;
	private int thumbHeight = 0;
	/**
	 * Stays NO_POSITION until a frame is selected. That row's number gets highlightColor.
	 */
	private int selectedPosition = RecyclerView.NO_POSITION;
	private View.OnClickListener itemClickListener = null;
	private boolean movable = false;
	private Picasso picasso;

	public FrameAdapter(Context context) {
		// Stable ids let the drag library follow rows as they move. Each id is the frame object's
		// hashCode.
		this.setHasStableIds(true);
		// One listener serves every thumbnail. It reads frameClickListener on each tap, so the
		// listener can be set later.
		this.itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (frameClickListener != null) {
					frameClickListener.onFrameClick(view);
				}
			}
		};

		this.highlightColor = ResourcesCompat.getColor(context.getResources(), R.color.colorPrimaryDark, context.getTheme());
		this.dimColor = ResourcesCompat.getColor(context.getResources(), R.color.text_secondary_dark, context.getTheme());
		picasso = Picasso.with(context);
	}

	private void moveItem(int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			return;
		}

		// Remove, then insert. Example: moving 2 to 5 puts the item at index 5 and shifts items 3
		// to 5 down by one.
		final FrameData item = frames.remove(fromPosition);

		frames.add(toPosition, item);
	}


	public int getSelectedPosition() {
		return selectedPosition;
	}

	@Override
	public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
		return getDraggableRange((FrameViewHolder) holder, position);
	}

	@Override
	public int getItemCount() {
		return frames.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Only the final position is type 1, the footer.
		return position == getItemCount() - 1 ? 1 : 0;
	}

	@Override
	public long getItemId(int position) {
		return frames.get(position).hashCode();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		this.bindFrameHolder((FrameViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	public FrameViewHolder createHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View view = null;
		// FrameViewHolder skips its child lookups when the view is a Space.
		if (viewType == 0)
			view = inflater.inflate(R.layout.item_frame, parent, false);
		else if (viewType == 1) {
			view = inflater.inflate(R.layout.layout_banner_footer, parent, false);
		}
		return new FrameViewHolder(view);
	}

	public FrameData getFrame(int position) {
		return frames.get(position);
	}

	@Override
	public void onMoveItem(int fromPosition, int toPosition) {
		if (fromPosition == toPosition) {
			// Not moved
			return;
		}

		moveItem(fromPosition, toPosition);
		// The list is changed before notifyItemMoved so the view sees matching data.
		notifyItemMoved(fromPosition, toPosition);
		if (frameMoveListener != null) {
			frameMoveListener.onMove(fromPosition, toPosition);
		}
	}


	public void insertFrame(int position, FrameData item) {
		frames.add(position, item);
	}

	/**
	 * 最后一项是底部横幅，只绑定帧条目
	 */
	public void bindFrameHolder(FrameViewHolder holder, int position) {
		if (getItemViewType(position) == 0) {
			FrameData item = frames.get(position);
			// New layout params on each bind apply the setThumbSize size. Until that is set,
			// thumbnails are 0 x 0.
			holder.thumb.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
			holder.mask.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
			holder.frameNumber.setText(Integer.toString(position + 1));
			holder.thumb.setOnClickListener(itemClickListener);
			// The mask follows each frame's own selected flag, which is separate from
			// selectedPosition.
			holder.mask.setVisibility(item.isSelected() ? View.VISIBLE : View.GONE);
			holder.frameNumber.setBackgroundColor(position == selectedPosition ? highlightColor : dimColor);
			// A bitmap is used before the URI. With neither, the view keeps whatever image it last
			// showed. A load still running for the row's previous frame is dropped first.
			if (item.getBitmap() != null) {
				picasso.cancelRequest(holder.thumb);
				holder.thumb.setImageBitmap(item.getBitmap());
			} else if (item.getThumbUri() != null) {
				picasso.load(item.getThumbUri()).resize(thumbWidth, thumbHeight).centerCrop().into(holder.thumb);
			}
		}
	}

	public void setMoveListener(FrameMoveListener listener) {
		this.frameMoveListener = listener;
	}

	public void setFrameClickListener(FrameClickListener listener) {
		this.frameClickListener = listener;
	}

	public void addFrame(FrameData item) {
		frames.add(item);
	}

	@Override
	public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
		return this.canStartDrag((FrameViewHolder) holder, position, x, y);
	}

	public boolean canStartDrag(FrameViewHolder holder, int position, int x, int y) {
		// The footer position cannot be dragged.
		return position != getItemCount()-1;
	}

	public ItemDraggableRange getDraggableRange(FrameViewHolder holder, int position) {
		return null;
	}

	public void setSelectedPosition(int selectedPosition) {
		// Rebinds the old and new rows so only one number is highlighted.
		if (this.selectedPosition != selectedPosition) {
			notifyItemChanged(this.selectedPosition);
			this.selectedPosition = selectedPosition;
			notifyItemChanged(this.selectedPosition);
		}
	}

	public boolean isMovable() {
		return movable;
	}

	@Override
	public boolean onCheckCanDrop(int fromPosition, int toPosition) {
		// Nothing can be dropped onto the footer position, so the footer stays last.
		return toPosition != getItemCount()-1;
	}

	@Override
	public void onItemDragStarted(int position) {
		// Rebinds every row, as the drag manager no longer does it by itself.
		notifyDataSetChanged();
	}

	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
		// The frame numbers follow the new order.
		notifyDataSetChanged();
	}

	public void setThumbSize(int thumbWidth, int thumbHeight) {
		// The size is only stored. Rows already bound keep the old size until they are bound
		// again.
		this.thumbWidth = thumbWidth;
		this.thumbHeight = thumbHeight;
	}

	public interface FrameMoveListener {
		public void onMove(int fromPosition, int toPosition);
	}

	public interface FrameClickListener {
		public void onFrameClick(View v);
	}

	final class FrameViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder {
		ImageView thumb;
		TextView frameNumber;
		View mask;

		public FrameViewHolder(View v) {
			super(v);
			// Space footers have no thumbnail, number or mask, so these fields stay null.
			if (!(v instanceof Space)) {
				this.thumb = v.findViewById(R.id.thumbnail);
				this.frameNumber = v.findViewById(R.id.frame);
				this.mask = v.findViewById(R.id.mask);
			}
		}
	}
}
