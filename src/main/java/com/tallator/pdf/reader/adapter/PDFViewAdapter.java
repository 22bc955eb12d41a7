/*
 * Shows PDF file paths in a RecyclerView as list rows or grid cells, each with a thumbnail, name,
 * date, size and reading progress. Each item also has a popup menu for detail, rename, delete and
 * share. The view type follows the GridLayoutManager's span count, so grid cells appear only after
 * setLayoutManager has been called. dataSet holds every path and dataSetFiltered the shown ones;
 * they are the same list until a non-empty filter query publishes a new one, and rename and delete
 * edit both. Thumbnails are rendered with MuPDF on a two-thread pool, cached as JPEG files and
 * loaded with Glide, and detaching the adapter shuts the pool down.
 */
package com.tallator.pdf.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;
import com.tallator.pdf.reader.MainApplication;
import com.tallator.pdf.reader.R;
import com.tallator.pdf.reader.util.Key;
import com.tallator.pdf.reader.util.OnActionDoneListener;
import com.tallator.pdf.reader.util.OnRenameDoneListener;
import com.tallator.pdf.reader.util.Util;

import io.paperdb.Paper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A raw Adapter type, so holders arrive as RecyclerView.ViewHolder and are checked with instanceof
 * before binding.
 */
public class PDFViewAdapter extends RecyclerView.Adapter implements Filterable {
    Context context;
    GridLayoutManager layoutManager;
    MainApplication app;
    /**
     * dataSetFiltered starts as the same object as dataSet, so any edit made through one shows in
     * the other until a filter publishes a separate list.
     */
    ArrayList<String> dataSet, dataSetFiltered;
    /**
     * With two threads, at most two thumbnails render at once; other renders wait in the pool's
     * queue.
     */
    ExecutorService executorService = Executors.newFixedThreadPool(2);

    OnActionDoneListener callback;
    boolean orderByName = false;

    public PDFViewAdapter(Context context, ArrayList<String> dataSet, OnActionDoneListener callback) {
        this.context = context;
        // The context must be an Activity whose application is MainApplication, or this cast
        // throws ClassCastException.
        this.app = (MainApplication) ((Activity) context).getApplication();
        this.dataSet = dataSet;
        this.dataSetFiltered = this.dataSet;
        this.callback = callback;
    }

    /**
     * The span count is read from this manager on each getItemViewType call, so a span change
     * shows new cells only once the items are rebound.
     */
    public void setLayoutManager(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view

        Log.e("eeeeeeeeeeeeeeeeeeeeee", "onCreateViewHolder......" + " iiiiiiii      " + viewType);
        View itemView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // 1: list row, 2: grid cell
        if (viewType == 1) {
            itemView = inflater.inflate(R.layout.pdf_item_file, parent, false);
            return new ViewHolder(itemView);
        } else if (viewType == 2) {
            // The bind step null-checks textExtension, textDate, textSize and progressReading, so
            // either layout may leave those views out.
            itemView = inflater.inflate(R.layout.item_file_pdf_large, parent, false);
            return new ViewHolder(itemView);
        } else {
            itemView = inflater.inflate(R.layout.pdf_item_file, parent, false);
            return new ViewHolder(itemView);
        }

    }

    /**
     * True only when a manager is set and its span count equals Key.NUM_OF_GRID_COL; any other
     * span count, such as 1, is treated as a list.
     */
    private boolean isViewGrid() {
        if (layoutManager != null && layoutManager.getSpanCount() == Key.NUM_OF_GRID_COL) {
            Log.e("eeeeeeeeeeeeeeeeeeeeee", "getItemViewType......" + " isViewGrid   trueeeeeeeeeeeee   ");
            return true;
        } else {
            Log.e("eeeeeeeeeeeeeeeeeeeeee", "getItemViewType......" + " isViewGrid   falseeeeeeeeeeeeeeee   ");
            return false;
        }
    }


    @Override
    public int getItemViewType(int position) {
        Log.e("eeeeeeeeeeeeeeeeeeeeee", "getItemViewType......" + " iiiiiiii      " + position);
        // check if empty
        if (dataSetFiltered.size() == 0) {
            Log.e("eeeeeeeeeeeeeeeeeeeeee", "getItemViewType......" + " 00000000000000000      ");
            return 0;
        }

        // ad placeholder at the first position
        if (dataSetFiltered.size() > position
                && dataSetFiltered.get(position) != null
                && dataSetFiltered.get(position).equals("this_is_an_ad_8b0ee0a01036af834aaa68e2c5da5c22")
                && position == 0) {

            Log.e("eeeeeeeeeeeeeeeeeeeeee", "getItemViewType......" + " fffffffffffff   00000000000000000   ");
            return 1;
        }

        // row list or col
        if (isViewGrid()) {
            return 2;
        }

        return 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        if (holder instanceof ViewHolder && dataSetFiltered.size() > position) {

            final String str = dataSetFiltered.get(position);
            // A null entry returns before any listener, thumbnail or text is set on the holder.
            if (str == null) {
                return;
            }
            File file = new File(str);
            ViewHolder vh = (ViewHolder) holder;


            // on click view detail
            vh.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.e("eeeeeeeeeeeeeeee", "str......onClick........   " + str);
                    Util.viewPDF((Activity) context, str);
                }
            });

            // draw thumbnail
            drawThumbnail(vh, str);

            // set file name
            vh.textName.setText(file.getName());

            // set file type
            if (vh.textExtension != null) {
                vh.textExtension.setText(Util.getFileExtension(str).toUpperCase());
            }
            // Selection is what lets a TextView with marquee ellipsizing scroll its text.
            vh.textName.setSelected(true);


            // set date
            if (vh.textDate != null) {
                // The date format follows the current span count, the same test that picked the
                // layout.
                if (isViewGrid()) {
                    vh.textDate.setText(Util.getDateModifiedFile3(file));
                } else {
                    vh.textDate.setText(Util.getDateModifiedFile2(file));
                }
            }

            // set size
            if (vh.textSize != null) {
                vh.textSize.setText(Util.getStringSizeLengthFile(file));
            }

            // reading
            if (vh.progressReading != null) {
                // Progress is cached in the application map by full path. On a miss it is read
                // from Paper by file name only, with a default of 0, so two files with the same
                // name in different folders share one stored value.
                Integer progress = app.mapReadingProgress.get(str);
                if (progress == null) {
                    progress = Paper.book().read(Util.getKeyReadingProgress(file.getName()), 0);
                    app.mapReadingProgress.put(str, progress);
                }
                vh.progressReading.setProgress(progress);
            }

            // Menu item ids 1 to 4 also set the display order and are matched below.
            vh.buttonMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(context, v);

                    popupMenu.getMenu().add(Menu.NONE, 1, 1, R.string.detail);
                    popupMenu.getMenu().add(Menu.NONE, 2, 2, R.string.rename);
                    popupMenu.getMenu().add(Menu.NONE, 3, 3, R.string.delete);
                    popupMenu.getMenu().add(Menu.NONE, 4, 4, R.string.share);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == 1) {
                                Util.showDetailFile(context, str);
                            } else if (item.getItemId() == 2) {
                                Util.showRenameDialog(context, str, new OnRenameDoneListener() {
                                    @Override
                                    public void onDone(String name) {
                                        // position is the one captured when this row was bound;
                                        // the size check keeps set from throwing if the list has
                                        // shrunk since.
                                        if (dataSetFiltered.size() > position) {
                                            // The new path replaces the entry in dataSetFiltered
                                            // and in dataSet, the same list when no query is active.
                                            dataSetFiltered.set(position, name);
                                            Collections.replaceAll(dataSet, str, name);
                                            // Only this row is rebound, which redraws its name and
                                            // thumbnail from the new path.
                                            notifyItemChanged(position);
                                            // The callback lets the owner react after the list
                                            // changes.
                                            callback.onDone();
                                        }
                                    }
                                });
                            } else if (item.getItemId() == 3) {
                                Util.showDeleteDialog(context, str, new OnActionDoneListener() {
                                    @Override
                                    public void onDone() {
                                        if (dataSetFiltered.size() > position) {
                                            // When both fields are the same list, the index
                                            // removal already drops the path, and remove(str) then
                                            // finds only a duplicate entry, if there is one.
                                            dataSetFiltered.remove(position);
                                            dataSet.remove(str);
                                            // A full refresh rebinds every row, so the positions
                                            // captured by other rows' listeners are renewed after
                                            // the shift.
                                            notifyDataSetChanged();
                                            callback.onDone();
                                        }
                                    }
                                });
                            } else if (item.getItemId() == 4) {
                                Util.shareFile((Activity) context, str);
                            }
                            // Returning true marks the click as handled.
                            return true;
                        }
                    });
                    popupMenu.show();

                }

            });

        }
    }

    /**
     * If a cached JPEG exists, Glide loads it directly. Otherwise the placeholder is shown and
     * page one is rendered on the executor and cached. Password-protected files get the password
     * image and no cache file, so they are opened again on every bind. The holder's tag tells
     * whether it still shows this path when a render ends.
     */
    private void drawThumbnail(ViewHolder viewHolder, final String path) {
        final Activity activity = (Activity) this.context;
        File file = new File(path);
        final File cachedBitmapFile = Util.getCachedBitmapFile(context, file);
        // The tag is set before any async work, so a render can compare it against its own path.
        viewHolder.itemView.setTag(path);
        if (!cachedBitmapFile.exists()) {
            // Clearing cancels any Glide load still pending for this ImageView from an earlier
            // bind, so it can't overwrite the placeholder.
            Glide.with(context).clear(viewHolder.image);
            viewHolder.image.setImageResource(R.drawable.bg_pdf_thumb);
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    MuPDFCore core = null;
                    try {
                        core = new MuPDFCore(context, path);
                        core.countPages();
                        if (core.needsPassword()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing() && path.equals(viewHolder.itemView.getTag())) {
                                        Glide.with(context.getApplicationContext())
                                                .load(R.drawable.bg_pdf_password)
                                                .placeholder(R.drawable.bg_pdf_thumb)
                                                .into(viewHolder.image);
                                    }
                                }
                            });
                            return;
                        }
                        // The page is scaled to fit a 400 by 400 box while keeping its shape. For
                        // a 612 by 792 page, scaleX is about 0.654 and scaleY about 0.505, and the
                        // smaller one gives roughly 309 by 400.
                        PointF pointF = core.getSinglePageSize(0);
                        float scaleX = 400 / pointF.x;
                        float scaleY = 400 / pointF.y;
                        float min = Math.min(scaleX, scaleY);
                        Point point = new Point((int) (pointF.x * min), (int) (pointF.y * min));
                        // ARGB_8888 takes four bytes per pixel, so a 309 by 400 bitmap needs about
                        // 494,400 bytes.
                        Bitmap bitmap = Bitmap.createBitmap(point.x, point.y, Bitmap.Config.ARGB_8888);
                        core.drawPage(bitmap, 0, point.x, point.y, 0, 0, point.x, point.y, core.new Cookie());
                        try (FileOutputStream out = new FileOutputStream(cachedBitmapFile)) {
                            // If the output file cannot be written, the error is only logged and
                            // the code goes on to load the path.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!activity.isFinishing() && path.equals(viewHolder.itemView.getTag())) {
                                    // The lastModified signature makes Glide reload the image when
                                    // the cache file is rewritten. The isFinishing check keeps the
                                    // load from targeting an activity that is closing, and the tag
                                    // check from a row rebound to another file.
                                    Glide.with(context.getApplicationContext())
                                            .load(cachedBitmapFile)
                                            .signature(new ObjectKey(cachedBitmapFile.lastModified()))
                                            .placeholder(R.drawable.bg_pdf_thumb)
                                            .into(viewHolder.image);
                                }
                            }
                        });
                        // The UI runnable reads only the cached file, not this bitmap, so its
                        // memory is freed here.
                        bitmap.recycle();


                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every exit, including the early return for password-protected
                        // files, so the core is always released.
                        if (core != null) {
                            core.onDestroy();
                        }
                    }
                }
            });
        } else {
            // With a cached file, Glide loads it directly with no placeholder and no background
            // render.
            Glide.with(context)
                    .load(cachedBitmapFile)
                    .signature(new ObjectKey(cachedBitmapFile.lastModified()))
                    .into(viewHolder.image);
        }
    }

    /**
     * A list gets a new adapter on each reload; the replaced one renders no more thumbnails.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Tasks already queued still run. Any later submit from drawThumbnail would throw
        // RejectedExecutionException.
        executorService.shutdown();
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The count comes from the filtered list, so while a query is active, hidden paths have no
        // rows.
        return dataSetFiltered.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever rows move and do not identify files.
        return position;
    }

    /**
     * An inner class, so each holder keeps a reference to its adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        View rootLayout;
        TextView textName;
        TextView textExtension;
        ImageButton buttonMore;
        TextView textDate;
        TextView textSize;
        ImageView image;
        ProgressBar progressReading;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // findViewById returns null for any id missing from the inflated layout, which is why
            // several views are null-checked when bound.
            rootLayout = itemView.findViewById(R.id.layout_root);
            textName = itemView.findViewById(R.id.txt_name);
            textExtension = itemView.findViewById(R.id.text_extension);
            buttonMore = itemView.findViewById(R.id.button_more);
            textDate = itemView.findViewById(R.id.txt_date);
            textSize = itemView.findViewById(R.id.txt_size);
            image = itemView.findViewById(R.id.image);
            progressReading = itemView.findViewById(R.id.progress_reading);
        }


    }

    @Override
    public Filter getFilter() {
        // An empty query restores the full list, which is the same object as dataSet. Otherwise
        // matching is a case-insensitive substring test on the whole path, folder names included.
        // performFiltering runs on the Filter's worker thread and only builds the result;
        // publishResults assigns dataSetFiltered on the UI thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                String charString = charSequence.toString();
                ArrayList<String> result;
                if (charString.isEmpty()) {
                    // The full list is returned as the same object, not a copy, so publishing it
                    // makes the two fields one list again.
                    result = dataSet;
                } else {
                    ArrayList<String> filteredList = new ArrayList<>();
                    for (String string : dataSet) {
                        // Both strings are lowercased for each entry. For example, the query
                        // "Report" matches "/sdcard/reports/a.pdf" through its folder name.
                        if (string.toLowerCase().contains(charString.toLowerCase())) {
                            filteredList.add(string);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // An unchecked cast; performFiltering only ever stores an ArrayList<String> in
                // values.
                dataSetFiltered = (ArrayList<String>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }


}
