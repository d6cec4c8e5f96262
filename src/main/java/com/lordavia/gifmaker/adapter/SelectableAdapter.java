/*
 * Adds multi-selection by position to the ad-aware list adapter. Selections are kept in insertion
 * order.
 */
package com.lordavia.gifmaker.adapter;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class SelectableAdapter extends AdAwareAdapter {

	public static final int MAX_SELECTED_COUNT = 200;
	private boolean selectionEnabled = false;//是否允许多选
	protected Set<Integer> selectedPositions = new LinkedHashSet<Integer>();

	public void setSelectionEnabled(boolean selectionEnabled) {
		this.selectionEnabled = selectionEnabled;
		if (!isSelectionEnabled()) {
			selectedPositions.clear();
		}
	}

	public void toggleSelection(int position) {
		if (selectedPositions.contains(position)) {
			selectedPositions.remove(position);
		} else if (getSelectedCount() < MAX_SELECTED_COUNT) {
			selectedPositions.add(position);
		}
	}

	public void selectAll() {
		for (int i = 0; i < this.getItemCount(); i++) {
			selectedPositions.add(i);
		}
	}

	public void clearSelection() {
		selectedPositions.clear();
	}

	public boolean isSelectionEnabled() {
		return selectionEnabled;
	}

	public <T> List<T> getSelectedItems() {
		List<T> list = new ArrayList<T>();
		// Items come back in the order they were selected, because LinkedHashSet keeps insertion
		// order.
		Integer[] array = selectedPositions.toArray(new Integer[selectedPositions.size()]);
		for (Integer position : array) {
			list.add(this.<T>getItem(position));
		}
		return list;
	}

	public int getSelectedCount() {
		return selectedPositions.size();
	}
}
