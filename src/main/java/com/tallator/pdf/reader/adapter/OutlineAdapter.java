/*
 * Binds an array of MuPDF outline items to RecyclerView rows, each showing a title and a page
 * number. onCreateViewHolder inflates outline_item and keeps its two text views in an
 * OutlineViewHolder. onBindViewHolder then fills those views from the array entry at the row's
 * position. The adapter keeps the caller's array by reference, so changes to that array show up
 * only after the adapter is notified.
 */
package com.tallator.pdf.reader.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.OutlineItem;
import com.tallator.pdf.reader.R;

/**
 * Shows one row per outline entry, indented by depth. A null array shows no rows, and a null entry
 * shows an empty row.
 */
public class OutlineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only to get the LayoutInflater for new rows.
     */
    private Context mContext;
    private OutlineItem[] mList;

    public OutlineAdapter(Context context, OutlineItem[] list) {
        mContext = context;
        mList = list;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The last argument, false, leaves attaching the inflated row to the RecyclerView itself.
        return new OutlineViewHolder(LayoutInflater.from(mContext).inflate(R.layout.outline_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        OutlineItem item = mList[position];
        if (item != null) {
            OutlineViewHolder outlineViewHolder = (OutlineViewHolder) holder;
            // Depth is capped at 8, so the indent is at most 24 spaces. For example, level 2 gives
            // six spaces and level 12 gives the same 24 spaces as level 8.
            int level = item.level > 8 ? 8 : item.level;
            String space = "";
            for (int i = 0; i < level; i++) {
                space += "   ";
            }
            outlineViewHolder.tv_title.setText(space + item.title);
            // Outline pages are zero-based, so page 0 is shown as "1".
            outlineViewHolder.tv_page.setText(String.valueOf(item.page + 1));
        } else {
            ((OutlineViewHolder) holder).tv_title.setText("");
            ((OutlineViewHolder) holder).tv_page.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // The row count is read from the array on each call.
        return mList != null ? mList.length : 0;
    }

    /**
     * Static, so it holds no reference to the adapter. Both views are looked up once per inflated
     * row.
     */
    public static class OutlineViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_title, tv_page;

        public OutlineViewHolder(@NonNull View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.outline_item_title);
            tv_page = itemView.findViewById(R.id.outline_item_page);

        }
    }

}
