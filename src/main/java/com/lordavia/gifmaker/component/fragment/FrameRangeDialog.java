/*
 * Lets the user pick a set of frame indexes for one sticker in a six-column grid, then reports the
 * choice back. newInstance packs the sticker tag, frame count and earlier selection into
 * arguments. onViewCreated fills the grid with indexes 0 to count minus one, restores the earlier
 * selection, and wires taps, the all toggle and the OK button. OK sends the tag and selected
 * indexes to listener.updateSelection before dismissing.
 */
package com.lordavia.gifmaker.component.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.gifmaker.adapter.IndicatorAdapter;

import java.util.ArrayList;
import java.util.List;

public class FrameRangeDialog extends BaseDialogFragment {
    private RecyclerView listView;
    private IndicatorAdapter adapter;
    private String stickerTag;
    private TextView allButton;
    /**
     * selections must be an ArrayList or null, because it is cast for the bundle; any other List
     * type fails with ClassCastException.
     */
    public static final DialogFragment newInstance(String stickerTag, int frameCount, List<Integer> selections){
        DialogFragment fragment = new FrameRangeDialog();
        Bundle args = new Bundle();
        args.putString("sticker_tag", stickerTag);
        args.putIntegerArrayList("_selection", (ArrayList<Integer>) selections);
        args.putInt("_size", frameCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_frame_range;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = this.getArguments();
        stickerTag = args.getString("sticker_tag");
        listView = view.findViewById(R.id.list);
        listView.setLayoutManager(new GridLayoutManager(getContext(), 6));
        adapter = new IndicatorAdapter(getContext());
        listView.setAdapter(adapter);
        int size = getArguments().getInt("_size", 0);
        List<Integer> list = new ArrayList<>();
        // Items are the numbers 0 to size minus one, so a position equals the frame index it
        // shows: with size 4 the grid shows 0, 1, 2, 3. A missing size gives an empty grid.
        for(int i = 0; i < size; i++){
            list.add(i);
        }
        adapter.setItems(list);

        ArrayList<Integer> selections = getArguments().getIntegerArrayList("_selection");
        if(selections != null && selections.size() > 0){
            for(int i = 0; i < selections.size(); i++){
                // Saved selections are applied as positions, which works because each item equals
                // its position.
                adapter.toggleSelection(selections.get(i));
            }
        }

        adapter.setItemClickListener(new BaseViewHolder.ClickListener() {
            @Override
            public void onItemClick(View v, int index) {
                adapter.toggleSelection(index);
                adapter.notifyItemChanged(index);
            }
        });

        view.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the selection is dropped, but the dialog still closes.
                if (listener != null) {
                    List<Integer> selectedItems = adapter.getSelectedItems();
                    listener.updateSelection(stickerTag, selectedItems);
                }
                dismiss();
            }
        });

        allButton = view.findViewById(R.id.btn_all);
        allButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's own selected state records which action comes next. It starts
                // unselected each time the view is made, even when every frame was preselected.
                v.setSelected(!v.isSelected());
                if(v.isSelected()){
                    adapter.selectAll();
                    allButton.setText(R.string.un_select_all);
                } else {
                    adapter.clearSelection();
                    allButton.setText(R.string.select_all);
                }
                adapter.notifyDataSetChanged();
            }
        });
    }
}
