/*
 * Opens the document named by the "file_path" extra with MuPDFCore, asks for its password first
 * when the core needs one, and then fills a RecyclerView whose rows are either page images or ad
 * frames. Page numbers and list positions differ once ad slots are present, so isAdSlot,
 * PageAdapter, the bookmark restore and savePosition convert between them through Util's position
 * helpers. Scrolling writes the bookmark and the reading progress to Paper and to the
 * application's map. Pages render on a single-thread executor and come back through runOnUiThread,
 * where the view tag decides whether the bitmap is still wanted. The invert choice, the history
 * and the favorites live in Paper, so each new reader picks them up.
 */
package com.tallator.pdf.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.tallator.RateUS_Dialog;
import com.tallator.pdf.reader.Ads.Full_Screen_Ads;
import com.tallator.pdf.reader.adapter.OutlineAdapter;
import com.tallator.pdf.reader.util.Key;
import com.tallator.pdf.reader.util.Util;

import io.paperdb.Paper;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.drakeet.support.toast.ToastCompat;

/**
 * Reader screen: the pages of the document in "file_path", one under another, with an ad slot
 * after every numAdBetweenPage pages for non-pro users.
 */
public class PDFOpenActivity extends BaseActivity {
    /**
     * getItemViewType returns these; onCreateViewHolder builds a bare FrameLayout for TYPE_AD and
     * inflates the page layout for TYPE_PAGE, and onBindViewHolder only draws TYPE_PAGE rows.
     */
    private static final int TYPE_PAGE = 0;
    private static final int TYPE_AD = 1;

    /**
     * Set in onCreate and then read by showPages, the menu actions and the render thread. When
     * opening throws, it stays null and the activity finishes before anything reads it.
     */
    MuPDFCore core;
    String path;
    String fileName;
    /**
     * Set by showPages from the core; savePosition divides by it to get the percent.
     */
    int pageCount;
    /**
     * No page is -1, so the first scroll event after opening always writes the bookmark.
     */
    int lastPage = -1;
    /**
     * drawPage copies this at submit time, and onOptionsItemSelected flips it and stores it in
     * Paper.
     */
    boolean invert;
    RecyclerView listPages;
    LinearLayoutManager layoutManager;
    PageAdapter adapter;
    /**
     * One thread draws the pages, so the core is never used by two renders at once.
     */
    ExecutorService executorService = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_open);

        // The whole path is kept: history, favorites and the progress map use it as their key.
        path = getIntent().getStringExtra("file_path");
        try {
            core = new MuPDFCore(this, path);
        } catch (Exception e) {
            ToastCompat.makeText(this, R.string.reader_cannot_open, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The bookmark and progress keys are built from this name alone, not from the full path.
        fileName = new File(path).getName();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(fileName);
        setSupportActionBar(toolbar);

        // Read here, so a change made in an earlier document holds for this one.
        invert = Paper.book().read(Key.KEY_INVERT_COLOR, false);

        listPages = findViewById(R.id.list_pages);
        // Kept in a field because showPages restores the scroll through it and savePosition reads
        // the first visible row from it.
        layoutManager = new LinearLayoutManager(this);
        listPages.setLayoutManager(layoutManager);

        // showPages runs only once the core can be read: at once here, or from the password dialog
        // after authenticatePassword succeeds.
        if (core.needsPassword()) {
            askPassword();
        } else {
            showPages();
        }
    }

    /**
     * Asks again after a wrong password. Cancel closes the reader.
     */
    private void askPassword() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Because the dialog is not cancelable, back cannot dismiss it, so the reader leaves it
        // only through OK or Cancel.
        new AlertDialog.Builder(this)
                .setTitle(R.string.reader_enter_password)
                .setView(input)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A wrong entry shows a toast and opens a fresh dialog, so the prompt
                        // repeats until the password is right or the user cancels.
                        if (core.authenticatePassword(input.getText().toString())) {
                            showPages();
                        } else {
                            ToastCompat.makeText(PDFOpenActivity.this, R.string.reader_wrong_password, Toast.LENGTH_SHORT).show();
                            askPassword();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    private void showPages() {
        // Read after authentication, because a locked document has to be unlocked before its pages
        // can be counted.
        pageCount = core.countPages();

        // The path goes first in the history, once.
        ArrayList<String> history = Paper.book().read(Key.KEY_LIST_HISTORY, new ArrayList<String>());
        // Removing the path first keeps a single entry. For example, ["/other.pdf", path] becomes
        // [path, "/other.pdf"].
        history.remove(path);
        history.add(0, path);
        Paper.book().write(Key.KEY_LIST_HISTORY, history);

        adapter = new PageAdapter();
        listPages.setAdapter(adapter);

        // The bookmark holds a page number, not a list position. With numAdBetweenPage 4, the ad
        // slot at position 4 moves page 7 to position 8, and getPositionWithAd supplies that
        // position.
        String keyBookmark = Util.normalizeString(fileName);
        if (Paper.book().contains(keyBookmark)) {
            int page = Paper.book().read(keyBookmark);
            layoutManager.scrollToPositionWithOffset(Util.getPositionWithAd(this, page), 0);
        }

        // Added after the restore, and the lastPage check in savePosition limits its writes to
        // real page changes.
        listPages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                savePosition();
            }
        });
    }

    /**
     * Stores the first visible page as the bookmark and the reading progress in percent.
     */
    private void savePosition() {
        // The result is NO_POSITION while no row is laid out, and nothing is saved then.
        int first = layoutManager.findFirstVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return;
        }
        // The first visible row may be an ad slot, so the list position is turned back into a page
        // index before it is stored.
        int page = Util.getRealPositionBeforeAd(this, first);
        if (page == lastPage) {
            return;
        }
        lastPage = page;
        // The page index is zero-based, so (page + 1) is pages read. Page 7 of 10 gives 8 * 100 /
        // 10 = 80, and the last page gives 100.
        int percent = (page + 1) * 100 / pageCount;
        Paper.book().write(Util.normalizeString(fileName), page);
        Paper.book().write(Util.getKeyReadingProgress(fileName), percent);
        // The in-memory map is keyed by the full path, while the Paper entries above are keyed by
        // the file name.
        mApp.mapReadingProgress.put(path, percent);
    }

    /**
     * A slot comes at every (numAdBetweenPage + 1)th position. With 4 that is positions 4, 9 and
     * 14; with 2 it is positions 2, 5 and 8. Pro users get none.
     */
    boolean isAdSlot(int position) {
        return !isPro() && (position + 1) % (BaseActivity.numAdBetweenPage + 1) == 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pdf_open, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after invalidateOptionsMenu, so the title follows the favorite toggle below.
        menu.findItem(R.id.favorite).setTitle(Util.isFavorite(path) ? R.string.reader_remove_favorite : R.string.reader_add_favorite);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.favorite) {
            // Toggles membership in the favorite list; a new favorite goes to the front.
            ArrayList<String> favorite = Paper.book().read(Key.KEY_LIST_FAVORITE, new ArrayList<String>());
            if (favorite.contains(path)) {
                favorite.remove(path);
            } else {
                favorite.add(0, path);
            }
            Paper.book().write(Key.KEY_LIST_FAVORITE, favorite);
            invalidateOptionsMenu();
        } else if (id == R.id.outline) {
            RecyclerView outline = new RecyclerView(this);
            outline.setLayoutManager(new LinearLayoutManager(this));
            // A fresh list of the core's outline is built on every press and shown in a plain
            // dialog.
            outline.setAdapter(new OutlineAdapter(this, core.getOutline()));
            new AlertDialog.Builder(this)
                    .setTitle(R.string.reader_outline)
                    .setView(outline)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else if (id == R.id.print) {
            Util.printDocument(this, path);
        } else if (id == R.id.invert) {
            // Stored so the next reader starts with the same setting. notifyDataSetChanged rebinds
            // every row, and each rebind redraws with the new value.
            invert = !invert;
            Paper.book().write(Key.KEY_INVERT_COLOR, invert);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Util.reviewApp stores "rate"; RateUS_Dialog finishes the activity itself.
        SharedPreferences pref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if (pref.getBoolean("rate", false)) {
            finish();
        } else {
            new RateUS_Dialog(this).show();
        }
    }

    @Override
    public void onDestroy() {
        // Drops queued renders and interrupts the one that is running, so no new page draw starts
        // after the activity is gone.
        executorService.shutdownNow();
        super.onDestroy();
    }

    /**
     * Draws the page at the list's width on the executor and posts the bitmap back. The tag on
     * the view tells whether it still shows that page when the bitmap arrives.
     */
    private void drawPage(final ImageView imageView, final int page) {
        // Before the list is laid out its width is 0, so the screen width is used instead.
        final int width = listPages.getWidth() > 0 ? listPages.getWidth() : getResources().getDisplayMetrics().widthPixels;
        PointF size = core.getSinglePageSize(page);
        // Keeps the page's aspect ratio. A page 100 wide and 141 high, shown in a 1000-pixel list,
        // gives a height of 1410.
        final int height = (int) (width * size.y / size.x);
        // Setting the height before the bitmap arrives gives the row its final size, so the rows
        // below do not move when the page fills in.
        imageView.getLayoutParams().height = height;
        // Clearing the old bitmap and tagging the view with its new page lets a recycled view
        // ignore any late result for the page it showed before.
        imageView.setImageBitmap(null);
        imageView.setTag(page);
        // Captured now, so a toggle made while this render is queued affects only the redraws that
        // notifyDataSetChanged starts.
        final boolean invertPage = invert;
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The whole page is drawn at its full size, from the origin, into a new bitmap.
                core.drawPage(bitmap, page, width, height, 0, 0, width, height, core.new Cookie());
                if (invertPage) {
                    Util.invert(bitmap);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The tag holds a boxed Integer from setTag(page), so equals compares page
                        // numbers. A view rebound to another page in the meantime keeps its newer
                        // image.
                        if (Integer.valueOf(page).equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Includes the ad slots: 5 pages with 2 pages per block give 7 rows, 0 pages give 0,
            // and a pro user's 5 pages give 5.
            return Util.getPageCountWithAd(PDFOpenActivity.this, pageCount);
        }

        @Override
        public int getItemViewType(int position) {
            return isAdSlot(position) ? TYPE_AD : TYPE_PAGE;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView;
            if (viewType == TYPE_AD) {
                // The ad is put in once; a recycled ad row keeps it.
                FrameLayout frame = new FrameLayout(parent.getContext());
                frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                Full_Screen_Ads.small_native(PDFOpenActivity.this, frame, 100);
                itemView = frame;
            } else {
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page, parent, false);
            }
            // An empty anonymous subclass, because RecyclerView.ViewHolder is abstract and these
            // rows need no extra fields.
            return new RecyclerView.ViewHolder(itemView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_PAGE) {
                // Turns the list position into a page index. With 2 pages per block, position 6 is
                // page 4.
                drawPage((ImageView) holder.itemView, Util.getRealPositionBeforeAd(PDFOpenActivity.this, position));
            }
        }
    }
}
