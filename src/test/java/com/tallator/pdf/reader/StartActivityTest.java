/*
 * Exercises the main screen: StartActivity with its bottom tabs, drawer, toolbar search and view
 * switch, the per-file menu, thumbnails, the storage permission and the pro purchase. Most tests
 * begin with startMain, which grants storage and waits for the Home scan to finish. list and names
 * read the rows that are actually laid out in a tab's RecyclerView, so they reflect what is on
 * screen rather than the adapter's data. Files are created under the emulated external storage
 * with pdf() and storage(), and saved lists are seeded or checked through Paper.
 */
package com.tallator.pdf.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tallator.pdf.reader.adapter.PDFViewAdapter;
import com.tallator.pdf.reader.pdfui.BaseFragment;
import com.tallator.pdf.reader.pdfui.home.LocalPdfFragment;
import com.tallator.pdf.reader.util.Key;
import com.tallator.pdf.reader.util.Util;

import io.paperdb.Paper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartActivityTest extends AppCase {

    /**
     * Every tab fragment's list is looked up under the same list_pdf id.
     */
    private static RecyclerView list(BaseFragment fragment) {
        return fragment.getView().findViewById(R.id.list_pdf);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only the child views that are laid out, so rows scrolled out of view are not
            // counted.
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    /** Opens the file menu of the row at position and picks its entry 1 to 4. */
    private static void fileMenu(StartActivity activity, int position, int entry) {
        RecyclerView list = list(activity.getCurrentFragment());
        // The more button opens a PopupMenu. Its item ids as used here are 1 detail, 2 rename, 3
        // delete and 4 share.
        list.getChildAt(position).findViewById(R.id.button_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(entry));
    }

    @Test
    public void startShowsToolbarDrawerTabsAndAdSlot() {
        StartActivity activity = startMain();
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        // Home is the tab selected at start.
        assertEquals(R.id.navigation_home, nav.getSelectedItemId());
        assertTrue(activity.getCurrentFragment() instanceof LocalPdfFragment);
        assertTrue(activity.getCurrentFragment().isVisible());
        FrameLayout banner = activity.findViewById(R.id.fb_banner);
        // The banner slot is expected to hold a TextView reading "Ad".
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText());

        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Clicks every ImageButton in the toolbar; the navigation button among them opens the
        // drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer slides as frames are drawn, each of which calls computeScroll.
        waitFor(() -> {
            activity.drawer.computeScroll();
            return activity.drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void recreationKeepsTheRestoredTabs() {
        // Granted before setup, so the first scan can read storage.
        grantStorage();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favorite);
        controller.recreate();
        // Exactly 3 fragments after recreation shows that the restored tabs are reused, not added
        // again.
        assertEquals(3, controller.get().getSupportFragmentManager().getFragments().size());
        assertTrue(controller.get().getCurrentFragment().isVisible());
        ((BottomNavigationView) controller.get().findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_home);
        assertTrue(controller.get().getCurrentFragment() instanceof LocalPdfFragment);
        // Waits because the tab switch does not show the fragment immediately.
        waitFor(() -> controller.get().getCurrentFragment().isVisible());
    }

    @Test
    public void homeListsDocumentsNewestFirstAndShowsTheLastScanAtOnce() throws Exception {
        File older = pdf(storage("older.pdf"), 1, null);
        File newer = storage("books/newer.epub");
        Files.write(newer.toPath(), new byte[10]);
        Files.write(storage("notes.txt").toPath(), new byte[10]);
        // newer is given the later modification time, so it must come first. notes.txt has an
        // extension that is not listed, so it is left out.
        older.setLastModified(1000000000000L);
        newer.setLastModified(1100000000000L);

        StartActivity activity = startMain();
        RecyclerView list = list(activity.getCurrentFragment());
        assertEquals(Arrays.asList("newer.epub", "older.pdf"), names(list));
        TextView type = list.getChildAt(0).findViewById(R.id.text_extension);
        assertEquals("EPUB", type.getText());
        // The scan result is saved in Paper in the same order as it is shown.
        assertEquals(Arrays.asList(newer.getPath(), older.getPath()), Paper.book().read(Key.KEY_LIST_LOCAL));

        // Created and started without the permission grant or a wait, yet it shows the 2 saved
        // entries, so the last scan appears before any new one ends.
        StartActivity next = Robolectric.buildActivity(StartActivity.class).create().start().get();
        assertEquals(2, list(next.getCurrentFragment()).getAdapter().getItemCount());
    }

    @Test
    public void scanShowsLoadingThenEmptyText() throws Exception {
        StartActivity activity = startMain();
        LocalPdfFragment home = (LocalPdfFragment) activity.getCurrentFragment();
        // While the scan runs, the loading view shows and the refresh button animates; both stop
        // when it ends, and an empty result shows the empty view.
        home.loadData();
        assertEquals(View.VISIBLE, home.viewLoading.getVisibility());
        assertTrue(home.getView().findViewById(R.id.button_refresh).getAnimation() != null);
        waitFor(() -> !home.isGettingFile);
        assertEquals(View.GONE, home.viewLoading.getVisibility());
        assertNull(home.getView().findViewById(R.id.button_refresh).getAnimation());
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.list_empty).getVisibility());

        pdf(storage("a.pdf"), 1, null);
        home.loadData();
        // Polls Paper without running the main looper. The saved list fills in from the background
        // scan while fileList stays empty until the main thread runs.
        long end = System.currentTimeMillis() + 10000;
        while (Paper.book().read(Key.KEY_LIST_LOCAL, new ArrayList<>()).isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The scan is saved, but the list that the adapter shows changes on the main thread only.
        assertTrue(home.fileList.isEmpty());
        waitFor(() -> home.fileList.size() == 1);
    }

    @Test
    public void permissionIsAskedAndItsGrantCopiesTheSampleOnce() {
        // As on a device, the app's external files lie inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath().getParent().getParent().getParent());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Without a grant, the first start requests WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        LocalPdfFragment home = (LocalPdfFragment) activity.getCurrentFragment();
        waitFor(() -> !home.isGettingFile);

        grantStorage();
        // A result of 0 is PERMISSION_GRANTED. The grant copies sample.pdf, sets "copy_sample",
        // and rescans, finding only the sample.
        home.onRequestPermissionsResult(LocalPdfFragment.REQUEST_PERMISSIONS, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        File sample = new File(activity.getExternalFilesDir(null), "sample.pdf");
        assertTrue(sample.length() > 0);
        assertTrue(Paper.book().read("copy_sample", false));
        waitFor(() -> !home.isGettingFile);
        assertEquals(Arrays.asList(sample.getPath()), home.fileList);
    }

    @Test
    public void deniedPermissionLeadsToSettingsDialogOnNextResume() {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        LocalPdfFragment home = (LocalPdfFragment) controller.get().getCurrentFragment();
        // A result of -1 is PERMISSION_DENIED. The next resume then offers a dialog whose positive
        // button opens the app details settings.
        home.onRequestPermissionsResult(LocalPdfFragment.REQUEST_PERMISSIONS, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        controller.pause().resume();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.go_to_settings), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // After a grant, another resume shows no new dialog, so the latest one is still the
        // earlier one.
        grantStorage();
        controller.pause().resume();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * The saved list holds a path that does not exist and one that does. The tab is expected to
     * show only the existing one and to rewrite the saved list without the other. Once that file
     * is also deleted, a reload shows the empty view.
     */
    private void checkSavedTab(String key, int tab) throws Exception {
        File kept = pdf(storage("kept.pdf"), 1, null);
        String gone = storage("gone.pdf").getPath();
        Paper.book().write(key, new ArrayList<>(Arrays.asList(gone, kept.getPath())));
        StartActivity activity = startMain();
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(tab);
        waitFor(() -> list(activity.getCurrentFragment()).getChildCount() == 1);
        assertEquals(Arrays.asList("kept.pdf"), names(list(activity.getCurrentFragment())));
        assertEquals(Arrays.asList(kept.getPath()), Paper.book().read(key));

        kept.delete();
        activity.getCurrentFragment().loadData();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.getCurrentFragment().getView().findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void favoriteTabListsSavedFavoritesThatExist() throws Exception {
        checkSavedTab(Key.KEY_LIST_FAVORITE, R.id.navigation_favorite);
    }

    @Test
    public void historyTabListsSavedHistoryThatExists() throws Exception {
        checkSavedTab(Key.KEY_LIST_HISTORY, R.id.navigation_history);
    }

    @Test
    public void searchFiltersTheVisibleTabByPath() throws Exception {
        pdf(storage("Report.pdf"), 1, null);
        pdf(storage("letters/note.pdf"), 1, null);
        StartActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.appSearchBar).getActionView();
        RecyclerView list = list(activity.getCurrentFragment());

        // Matching ignores case and looks at the whole path: "REP" finds Report.pdf, "LETTERS"
        // finds note.pdf through its folder, and an empty query shows both again.
        search.setQuery("REP", false);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(Arrays.asList("Report.pdf"), names(list));
        search.setQuery("LETTERS", false);
        waitFor(() -> names(list).equals(Arrays.asList("note.pdf")));
        search.setQuery("", false);
        waitFor(() -> list.getChildCount() == 2);
    }

    @Test
    public void viewButtonSwitchesListAndGridOnAllTabsAndKeepsIt() throws Exception {
        pdf(storage("a.pdf"), 1, null);
        StartActivity activity = startMain();
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        MenuItem button = toolbar.getMenu().findItem(R.id.appViewList);
        GridLayoutManager grid = (GridLayoutManager) list(activity.getCurrentFragment()).getLayoutManager();
        // 3 columns to start, from Key.NUM_OF_GRID_COL as reset by AppCase.
        assertEquals(3, grid.getSpanCount());

        // The first press switches to a one-column list and stores "is_view_grid" as false.
        activity.onOptionsItemSelected(button);
        assertEquals(1, grid.getSpanCount());
        assertFalse(Paper.book().read("is_view_grid", true));

        // From the list, the button opens a popup; the item with id 3 gives 4 columns. The History
        // tab uses the same count.
        activity.onOptionsItemSelected(button);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(3));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(4, grid.getSpanCount());
        ((BottomNavigationView) activity.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_history);
        assertEquals(4, ((GridLayoutManager) list(activity.getCurrentFragment()).getLayoutManager()).getSpanCount());

        // A new main screen keeps 4 columns even after the field is set back to 3, so the choice
        // is read from storage.
        Key.NUM_OF_GRID_COL = 3;
        StartActivity next = startMain();
        assertEquals(4, ((GridLayoutManager) list(next.getCurrentFragment()).getLayoutManager()).getSpanCount());
    }

    @Test
    public void detailShowsNamePathDateAndSize() throws Exception {
        File file = pdf(storage("a.pdf"), 1, null);
        StartActivity activity = startMain();
        // Entry 1 opens a dialog whose message holds the name, path, date and size lines.
        fileMenu(activity, 0, 1);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message.contains("File Name: a.pdf"));
        assertTrue(message.contains("Path: " + file.getPath()));
        assertTrue(message.contains("Last Modified: " + Util.getDateModifiedFile(file)));
        assertTrue(message.contains("Size: " + Util.getStringSizeLengthFile(file)));
    }

    @Test
    public void renameKeepsExtensionAndMovesSavedEntries() throws Exception {
        File file = pdf(storage("old name.pdf"), 1, null);
        Paper.book().write(Key.KEY_LIST_HISTORY, new ArrayList<>(Arrays.asList(file.getPath())));
        Paper.book().write(Key.KEY_LIST_FAVORITE, new ArrayList<>(Arrays.asList(file.getPath())));
        // A bookmark and a progress value under the old name, which the rename must move to the
        // new name.
        Paper.book().write(Util.normalizeString("old name.pdf"), 2);
        Paper.book().write(Util.getKeyReadingProgress("old name.pdf"), 50);
        StartActivity activity = startMain();

        fileMenu(activity, 0, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.input);
        // The input starts with the name minus its extension, and the entry "new" becomes new.pdf.
        assertEquals("old name", input.getText().toString());
        input.setText("new");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !((LocalPdfFragment) activity.getCurrentFragment()).isGettingFile);

        String renamed = storage("new.pdf").getPath();
        assertFalse(file.exists());
        assertTrue(new File(renamed).exists());
        // The history and favorite entries, the bookmark and the progress are moved to the new
        // path or name, and the old bookmark key is removed.
        assertEquals(Arrays.asList(renamed), Paper.book().read(Key.KEY_LIST_HISTORY));
        assertEquals(Arrays.asList(renamed), Paper.book().read(Key.KEY_LIST_FAVORITE));
        assertEquals(2, (int) Paper.book().read(Util.normalizeString("new.pdf")));
        assertEquals(50, (int) Paper.book().read(Util.getKeyReadingProgress("new.pdf")));
        assertFalse(Paper.book().contains(Util.normalizeString("old name.pdf")));
        assertEquals(Arrays.asList("new.pdf"), names(list(activity.getCurrentFragment())));
    }

    @Test
    public void renameRefusesAnExistingTargetAndIgnoresAnUnchangedName() throws Exception {
        File file = pdf(storage("a.pdf"), 1, null);
        File other = pdf(storage("b.pdf"), 1, null);
        StartActivity activity = startMain();

        // The callback throws, so the rename must not report success. An existing target gives the
        // toast "<path> already exists" and leaves the file in place.
        Util.showRenameDialog(activity, file.getPath(), path -> { throw new AssertionError(); });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("b");
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(other.getPath() + " already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());

        ShadowToast.reset();
        Util.showRenameDialog(activity, file.getPath(), path -> { throw new AssertionError(); });
        // Submitting the unchanged name neither renames nor shows a toast.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(file.exists());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void deleteAsksThenRemovesFileAndThumbnail() throws Exception {
        File file = pdf(storage("a.pdf"), 1, null);
        StartActivity activity = startMain();
        File thumb = Util.getCachedBitmapFile(activity, file);
        // The scan writes a cached thumbnail, and the delete below must remove it.
        waitFor(thumb::exists);

        fileMenu(activity, 0, 3);
        // Entry 3 asks first: the negative button keeps the file, and the positive one deletes the
        // file and its thumbnail, then shows a toast and empties the list.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(file.exists());

        fileMenu(activity, 0, 3);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertFalse(thumb.exists());
        assertEquals(activity.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
        waitFor(() -> list(activity.getCurrentFragment()).getAdapter().getItemCount() == 0);
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        pdf(storage("a.pdf"), 1, null);
        StartActivity activity = startMain();
        // Entry 4 starts a chooser that wraps an intent whose stream is a content URI from the
        // app's file provider.
        fileMenu(activity, 0, 4);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.tallator.pdf.reader.provider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/a.pdf"));
    }

    @Test
    public void thumbnailIsPageOneOrThePasswordPicture() throws Exception {
        File open = pdf(storage("open.pdf"), 1, null);
        File locked = pdf(storage("locked.pdf"), 1, "secret");
        // The locked file is made newer, so it is the first row. It shows the password picture,
        // compared at pixel (1, 1), and gets no cached thumbnail.
        locked.setLastModified(open.lastModified() + 5000);
        StartActivity activity = startMain();
        File thumb = Util.getCachedBitmapFile(activity, open);
        waitFor(thumb::exists);
        byte[] jpeg = Files.readAllBytes(thumb.toPath());
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The thumbnail is a JPEG, so thresholds are used instead of exact colors: dark at the
        // lower left, light at the upper right.
        assertTrue(Color.red(page.getPixel(2, page.getHeight() - 3)) < 50);
        assertTrue(Color.red(page.getPixel(page.getWidth() - 3, 2)) > 200);
        ImageView image = list(activity.getCurrentFragment()).getChildAt(0).findViewById(R.id.image);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1)
                == BitmapFactory.decodeResource(activity.getResources(), R.drawable.bg_pdf_password).getPixel(1, 1));
        assertFalse(Util.getCachedBitmapFile(activity, locked).exists());
        // Also waits until the process no longer holds the thumbnail file open.
        waitFor(() -> !isOpen(thumb));
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) {
        try {
            // On Linux, /proc/self/fd has one link per open descriptor, and getCanonicalFile
            // resolves each link to its target file.
            for (File fd : new File("/proc/self/fd").listFiles()) {
                if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    public void lateThumbnailStaysOutOfARecycledRow() throws Exception {
        StartActivity activity = startMain();
        File first = pdf(storage("first.pdf"), 1, null);
        File second = storage("second.pdf");
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A red JPEG is cached for second ahead of time, so its thumbnail loads straight from the
        // cache, while first's has to be rendered.
        try (FileOutputStream out = new FileOutputStream(Util.getCachedBitmapFile(activity, second))) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        PDFViewAdapter adapter = new PDFViewAdapter(activity, new ArrayList<>(Arrays.asList(first.getPath(), second.getPath())), null);
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list(activity.getCurrentFragment()), 1);
        // Gives the row a 400 by 200 size, as a laid-out row would have.
        holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        holder.itemView.layout(0, 0, 400, 200);
        ImageView image = holder.itemView.findViewById(R.id.image);
        // Binding first and then second on the same holder recycles the row. The red picture for
        // second must stay after first's thumbnail is finished.
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        waitFor(() -> image.getDrawable() instanceof BitmapDrawable
                && Color.green(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1)) < 50);
        waitFor(Util.getCachedBitmapFile(activity, first)::exists);
        // The sleep and the final waitFor let any late result from first's load reach the main
        // thread before the check; red has a green value of 0.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(Color.green(((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(1, 1)) < 50);
    }

    @Test
    public void drawerRowsOpenHomeFileBrowserStorePageAndShare() throws Exception {
        // A temporary folder under /mnt holds one PDF and one subfolder; the finally block deletes
        // them.
        File folder = Files.createTempDirectory(Paths.get("/mnt"), "docs").toFile();
        try {
            File doc = pdf(new File(folder, "doc.pdf"), 1, null);
            new File(folder, "sub").mkdir();
            StartActivity activity = startMain();
            ListView rows = activity.findViewById(R.id.lst_menu_items);
            BottomNavigationView nav = activity.findViewById(R.id.nav_view);

            nav.setSelectedItemId(R.id.navigation_history);
            // Drawer row 0 switches back to the Home tab from History.
            rows.getAdapter().getView(0, null, rows).findViewById(R.id.llmenu).performClick();
            assertEquals(R.id.navigation_home, nav.getSelectedItemId());
            assertTrue(activity.getCurrentFragment() instanceof LocalPdfFragment);

            // Row 1 opens a file picker. Inside the folder it lists "..", then folders, then
            // files, and picking doc.pdf starts the reader with its path.
            rows.getAdapter().getView(1, null, rows).findViewById(R.id.llmenu).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            ListView files = (ListView) ((android.view.ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
            pick(files, folder.getName());
            assertEquals(Arrays.asList("..", "sub", "doc.pdf"), items(files));
            pick(files, "doc.pdf");
            Intent reader = shadowOf(activity).getNextStartedActivity();
            assertEquals(PDFOpenActivity.class.getName(), reader.getComponent().getClassName());
            assertEquals(doc.getPath(), reader.getStringExtra("file_path"));

            // Row 2 opens the store page and stores "rate" as true.
            rows.getAdapter().getView(2, null, rows).findViewById(R.id.llmenu).performClick();
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.tallator.pdf.reader"), shadowOf(activity).getNextStartedActivity().getData());
            assertTrue(activity.getSharedPreferences(activity.getPackageName(), 0).getBoolean("rate", false));

            // Row 3 starts a chooser whose text contains the store id.
            rows.getAdapter().getView(3, null, rows).findViewById(R.id.llmenu).performClick();
            Intent share = shadowOf(activity).getNextStartedActivity();
            assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("id=com.tallator.pdf.reader"));
        } finally {
            for (File f : folder.listFiles()) {
                f.delete();
            }
            folder.delete();
        }
    }

    private static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    private static void pick(ListView list, String name) {
        int position = items(list).indexOf(name);
        // Clicks by position with no view, using the position as the item id as well.
        list.performItemClick(null, position, position);
    }

    @Test
    public void backClosesTheDrawerElseAsksToExit() {
        StartActivity activity = startMain();
        // Back with the drawer open closes it and shows no dialog.
        activity.drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());

        activity.drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, back shows an exit popup: "no" dismisses it and keeps the
        // activity, "rate_app" opens a view intent, and "yes" finishes.
        activity.onBackPressed();
        Dialog popup = ShadowDialog.getLatestDialog();
        popup.findViewById(R.id.tv_no).performClick();
        assertFalse(popup.isShowing());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.rate_app).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void purchaseProDropsTheAdEntryAndEmptiesAdSlots() throws Exception {
        File file = pdf(storage("a.pdf"), 1, null);
        // The saved list holds the ad marker entry ahead of a real file. The activity is only
        // created and started, so the saved list is what the Home tab shows.
        Paper.book().write(Key.KEY_LIST_LOCAL, new ArrayList<>(Arrays.asList(Key.KEY_THIS_IS_AN_AD, file.getPath())));
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).create().start().get();
        LocalPdfFragment home = (LocalPdfFragment) activity.getCurrentFragment();
        // The purchase removes the ad marker from the shown list, shows a toast and makes isPro
        // true. A later main screen leaves the banner frame empty.
        activity.purchaseProDone();
        assertEquals(Arrays.asList(file.getPath()), home.fileList);
        assertEquals(activity.getString(R.string.remove_all_ads_success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isPro());

        StartActivity next = startMain();
        assertEquals(0, ((FrameLayout) next.findViewById(R.id.fb_banner)).getChildCount());
    }
}
