/*
 * Lists saved text marks loaded from the DAO on a background task. A leading null item at position
 * 0 opens creation and a trailing null item is also added. Tapping a row sends a new TextMark
 * built from the stored one to the listener, the edit icon sends the stored one with code 19, and
 * the remove icon deletes after confirmation. A receiver registered in initView reloads the list
 * when TextMarkEditFragment broadcasts a save, and onDestroy unregisters it.
 */
package com.lordavia.watermark.component.textedit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.adapter.BaseListAdapter;
import com.lordavia.gifmaker.adapter.BaseViewHolder;
import com.lordavia.gifmaker.component.fragment.BaseFragment;
import com.lordavia.gifmaker.util.TaskRunner;
import com.lordavia.watermark.adapter.TextMarkAdapter;
import com.lordavia.watermark.provider.TextMark;

import java.util.List;

public class TextMarkListFragment extends BaseFragment {
    private TextMarkAdapter markAdapter;
    private RecyclerView recyclerView;
    private final BroadcastReceiver markCreatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast can arrive after the fragment is detached, and loading then would
            // touch an adapter no longer on screen.
            if (isAdded()) {
                loadMarks();
            }
        }
    };

    private void loadMarks() {
        // getAll runs in doInBackground off the UI thread; the adapter is filled in onPostExecute
        // on the UI thread.
        TaskRunner.execute(new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showMarks((List<TextMark>) result);
            }

            protected List<TextMark> loadInBackground(Object[] params) {
                return getTextMarkDao().getAll();
            }

            protected void showMarks(List<TextMark> marks) {
                // A null result leaves the adapter showing its previous items.
                if (marks != null) {
                    // The inserted null makes adapter position p the p-th element of this list, so
                    // position 0 is the create entry and real marks start at 1.
                    marks.add(0, null);
                    markAdapter.setItems(marks);
                    markAdapter.addItem(null);
                    markAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_list;
    }

    @Override
    @Nullable
    protected void initView(Bundle savedInstanceState) {
        getActionBar().setTitle(R.string.choose_text);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findView(R.id.list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        markAdapter = new TextMarkAdapter(getContext(), false);
        recyclerView.setAdapter(markAdapter);
        markAdapter.setItemClickListener(new BaseViewHolder.ClickListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // The position is taken from the view's current adapter position, not from the pos
                // argument.
                int position = recyclerView.getChildAdapterPosition(v);
                if (getListener() != null) {
                    if (position == 0) {
                        getListener().onCreateMark(0);
                    } else {
                        TextMark mark = markAdapter.getItem(position);
                        // Selection passes a new TextMark built from the list entry rather than
                        // the list instance itself.
                        getListener().onMarkSelected(new TextMark(mark));
                    }
                }
            }
        });
        markAdapter.setViewClickListener(new BaseListAdapter.ItemClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the icon's grandparent is the row view that the RecyclerView knows.
                View item = (View) v.getParent().getParent();
                final int position = recyclerView.getChildAdapterPosition(item);
                if (v.getId() == R.id.img_edit) {
                    if (getListener() != null) {
                        TextMark mark = markAdapter.getItem(position);
                        // Editing passes the list instance itself, with code 19.
                        getListener().onEditMark(mark, 19);
                    }
                } else if (v.getId() == R.id.img_remove) {
                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.confirm_to_delete)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Uses the position captured when the icon was tapped, not one
                                    // read again when the dialog is confirmed.
                                    TextMark mark = markAdapter.getItem(position);
                                    // The delete runs in the dialog callback on the UI thread,
                                    // unlike loading.
                                    getTextMarkDao().delete(mark);
                                    markAdapter.removeItem(position);
                                    // Only the removed row is notified, so the rest of the list is
                                    // not rebound.
                                    markAdapter.notifyItemRemoved(position);
                                }
                            })
                            .show();
                }
            }
        });
        loadMarks();
        // Registered on the context here and unregistered in onDestroy; the two calls must stay
        // paired.
        getContext().registerReceiver(markCreatedReceiver, new IntentFilter("com.lordavia.photo.watermark.action.markcreated"));
    }

    @Override
    public void onDestroy() {
        getContext().unregisterReceiver(markCreatedReceiver);
        super.onDestroy();
    }


    public static final Fragment newInstance() {
        return new TextMarkListFragment();
    }


}
