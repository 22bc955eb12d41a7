/*
 * Shows the stored favorites list in a RecyclerView that switches between one column and a grid.
 * The view reads the "is_view_grid" setting once when it is built; later changes arrive through
 * updateViewList. The list is read again from the Paper key "list_favorite" on every resume and on
 * each onDone callback from the adapter. Each reload creates a new PDFViewAdapter, so searching
 * and the span lookup always act on the latest adapter.
 */
package com.tallator.pdf.reader.pdfui.favorite;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;

import com.tallator.pdf.reader.R;
import com.tallator.pdf.reader.adapter.PDFViewAdapter;
import com.tallator.pdf.reader.pdfui.BaseFragment;
import com.tallator.pdf.reader.util.Key;
import com.tallator.pdf.reader.util.OnActionDoneListener;
import com.tallator.pdf.reader.util.Util;
import com.tallator.pdf.reader.util.WrapGridLayoutManager;
import com.tallator.pdf.reader.view.RecyclerViewEmptySupport;

import io.paperdb.Paper;

import java.util.ArrayList;

public class FavoritePdfFragment extends BaseFragment implements OnActionDoneListener {
    /**
     * Columns per row: 1 in list mode, Key.NUM_OF_GRID_COL in grid mode; it is also the width
     * returned for full-row items.
     */
    public int currentSpanCount = 1;
    PDFViewAdapter adapter;
    RecyclerViewEmptySupport listPDF;
    private WrapGridLayoutManager layoutManager;
    /**
     * Last list read from Paper; null if the key was never written.
     */
    private ArrayList<String> list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fv_fragment, container, false);
        init();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    private void init() {
        // With the default of true, grid mode applies until the setting is saved as false.
        if (Paper.book().read("is_view_grid", true)) {
            currentSpanCount = Key.NUM_OF_GRID_COL;
        } else {
            currentSpanCount = 1;
        }
        listPDF = rootView.findViewById(R.id.list_pdf);
        layoutManager = new WrapGridLayoutManager(activity, currentSpanCount);
        // The grid lookup reads the adapter field at layout time, so it uses whichever adapter the
        // latest loadData installed.
        setSpanSizeLookup();
        listPDF.setLayoutManager(layoutManager);
        listPDF.setHasFixedSize(true);
        listPDF.setEmptyView(rootView.findViewById(R.id.list_empty));
    }

    @Override
    public void loadData() {
        super.loadData();
        list = Paper.book().read("list_favorite");
        // A null or empty result still gets an adapter, built on a new empty list, so rows from an
        // earlier load do not stay on screen.
        if (list != null && list.size() > 0) {
            Util.removedNonExistFiles(list, "list_favorite");
            adapter = new PDFViewAdapter(activity, list, this);
            adapter.setLayoutManager(layoutManager);
            adapter.setHasStableIds(true);
            listPDF.setAdapter(adapter);
        } else {
            adapter = new PDFViewAdapter(activity, new ArrayList<>(), this);
            adapter.setLayoutManager(layoutManager);
            adapter.setHasStableIds(true);
            listPDF.setAdapter(adapter);
        }
    }

    @Override
    public void updateViewList(boolean isGrid) {
        super.updateViewList(isGrid);
        if (adapter != null) {
            if (isGrid) {
                currentSpanCount = Key.NUM_OF_GRID_COL;
            } else {
                currentSpanCount = 1;
            }
            // The span count and the lookup change together; for example, with 3 columns a view
            // type 0 item gets span 3, while in list mode every item gets 1.
            layoutManager.setSpanCount(currentSpanCount);
            setSpanSizeLookup();
            // RecyclerView rejects change notifications during a layout pass, so the rebind is
            // skipped in that case.
            if (!listPDF.isComputingLayout()) {
                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
            }
        }
    }

    private void setSpanSizeLookup() {
        if (currentSpanCount == 1) {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 1;
                }
            });
        } else {
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // view type 0 spans the full row
                    if (adapter.getItemViewType(position) == 0) {
                        return currentSpanCount;
                    } else {
                        return 1;
                    }
                }
            });
        }
    }

    @Override
    public void searchText(String text) {
        super.searchText(text);
        if (adapter != null) adapter.getFilter().filter(text);
    }

    @Override
    public void onDone() {
        loadData();
    }


    @Override
    public void purchaseProDone() {
        super.purchaseProDone();
        // Only a first entry equal to the fixed marker string is removed. The refresh is posted so
        // it runs later and is dropped if a layout pass is running.
        if (list != null && list.size() > 0) {
            if (list.get(0).equals("this_is_an_ad_8b0ee0a01036af834aaa68e2c5da5c22")) {
                list.remove(0);

                listPDF.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!listPDF.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

            }

        }
    }
}
