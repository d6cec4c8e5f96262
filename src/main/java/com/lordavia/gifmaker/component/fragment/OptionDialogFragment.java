/*
 * Shows a titled, scrollable list of options in a dialog, marks the currently selected value and
 * reports the picked item to the listener together with the caller string given at creation.
 * newInstance stores title, caller, selected value and options in the arguments, and onViewCreated
 * reads them back to fill an OptionAdapter in a vertical list. Any click closes the dialog.
 */
package com.lordavia.gifmaker.component.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.gifmaker.adapter.OptionAdapter;
import com.lordavia.gifmaker.provider.OptionItem;

import java.util.ArrayList;

/**
 * 选项对话框
 *
 */
public class OptionDialogFragment extends BaseDialogFragment {
    /**
     * 创建选项对话框
     *
     * @param caller 对话框用途
     * @param title 标题
     * @param selectedItem 已选项
     * @param options 选项列表
     * @return 选项对话框Fragment
     */
    public final static DialogFragment newInstance(String caller, String title, String selectedItem, ArrayList<OptionItem> options) {
        DialogFragment dialogFragment = new OptionDialogFragment();
        Bundle args = new Bundle();
        // Keys must match those read in onViewCreated.
        args.putString("_title", title);
        args.putString("_caller", caller);
        args.putString("_selectedItem", selectedItem);
        args.putParcelableArrayList("_items", options);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    protected int getHeight() {
        // The dialog height is the dialog_max_height dimension in whole pixels.
        return getContext().getResources().getDimensionPixelOffset(R.dimen.dialog_max_height);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_option_item;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.tv_title);
        title.setText(getArguments().getString("_title"));
        // Kept in a field so the click handler can return it with the chosen item, letting one
        // listener tell apart dialogs opened for different purposes.
        caller = getArguments().getString("_caller");
        optionList = view.findViewById(R.id.list);

        optionAdapter = new OptionAdapter();
        optionAdapter.setItems(getArguments().getParcelableArrayList("_items"));
        optionAdapter.setSelectedValue(getArguments().getString("_selectedItem"));
        optionList.setAdapter(optionAdapter);
        optionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        optionAdapter.setItemClickListener(new BaseViewHolder.ClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (listener != null) {
                    listener.onOptionSelected(caller, optionAdapter.getItem(position));
                }
                // The dialog closes after every pick, even when no listener receives it.
                dismiss();
            }
        });
    }

    private RecyclerView optionList;
    private OptionAdapter optionAdapter;
    private String caller;
}
