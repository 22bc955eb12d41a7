/*
 * Lists document files found on shared storage in a one-column or grid RecyclerView. On start it
 * shows the last scan saved under the Paper key "list_local". A rescan runs on a worker thread: it
 * walks the storage tree, sorts the paths newest first, saves them, then swaps them into fileList
 * on the UI thread. Storage permission is checked on each resume; the first time the permission is
 * granted, a bundled sample.pdf is copied into the app's external files folder. The isGettingFile
 * flag, set and cleared around each scan, keeps scans from overlapping.
 */
package com.tallator.pdf.reader.pdfui.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.drakeet.support.toast.ToastCompat;

public class LocalPdfFragment extends BaseFragment implements OnActionDoneListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    public static int REQUEST_PERMISSIONS = 1;
    private static final int REQUEST_PERMISSION_SETTING = 111;

    /**
     * 1 in list mode, Key.NUM_OF_GRID_COL in grid mode; used as the full-row span in the grid
     * lookup.
     */
    public int currentSpanCount = 1;
    /**
     * Root of the scan: the external storage directory, set in init.
     */
    File dir;
    public WrapGridLayoutManager layoutManager;
    boolean booleanPermission;
    public View viewLoading;
    private TextView textEmpty;
    private ImageButton buttonRefresh;
    /**
     * Kept only in memory, so it resets to false when the fragment is recreated.
     */
    private boolean permissionNeverAskAgain;
    RecyclerViewEmptySupport listPDF;
    PDFViewAdapter adapter;
    /**
     * Two worker threads for scans; shut down in onDestroy.
     */
    private ExecutorService executors = Executors.newFixedThreadPool(2);
    /**
     * Paths shown by the adapter; only cleared and refilled on the UI thread after a scan.
     */
    public ArrayList<String> fileList = new ArrayList<>();
    /**
     * True from the start of a scan until its UI-thread step finishes; loadData does nothing while
     * it is set.
     */
    public boolean isGettingFile = false;
    /**
     * Filled by getfile on the worker thread; read on the UI thread only after the scan ends, and
     * the next scan cannot clear it until isGettingFile is reset.
     */
    ArrayList<String> newfileList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.home_fragment, container, false);
        textEmpty = rootView.findViewById(R.id.list_empty);
        viewLoading = rootView.findViewById(R.id.layout_loading);
        buttonRefresh = rootView.findViewById(R.id.button_refresh);
        init();
        return rootView;
    }

    private void init() {
        if (Paper.book().read("is_view_grid", true)) {
            currentSpanCount = Key.NUM_OF_GRID_COL;
        } else {
            currentSpanCount = 1;
        }
        listPDF = rootView.findViewById(R.id.list_pdf);
        layoutManager = new WrapGridLayoutManager(activity, currentSpanCount);
        setSpanSizeLookup();
        listPDF.setLayoutManager(layoutManager);
        listPDF.setHasFixedSize(true);


        listPDF.setEmptyView(textEmpty);
        dir = new File(Environment.getExternalStorageDirectory().toString());
        // The cached paths from the last scan let the list show at once; if none are cached,
        // adapter stays null until the first scan completes.
        fileList = Paper.book().read("list_local", new ArrayList<>());

        if (fileList != null && fileList.size() > 0) {
            adapter = new PDFViewAdapter(activity, fileList, this);
            adapter.setLayoutManager(layoutManager);
            adapter.setHasStableIds(true);
            listPDF.setAdapter(adapter);

        }

    }

    @Override
    public void updateViewList(boolean isGrid) {
        super.updateViewList(isGrid);
        // Does nothing while adapter is null, for example before the first scan when no paths were
        // cached.
        if (adapter != null) {
            if (isGrid) {
                currentSpanCount = Key.NUM_OF_GRID_COL;
            } else {
                currentSpanCount = 1;
            }
            layoutManager.setSpanCount(currentSpanCount);
            setSpanSizeLookup();
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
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
    public void onResume() {
        super.onResume();
        requestPermissionAndLoadData();
    }

    /**
     * Walks the tree depth first and appends matches to the field newfileList, not to a new list.
     * The results of the recursive calls therefore collect there, and the return value is that
     * same list. listFiles returns null for folders that cannot be read, and such folders are
     * skipped. The suffix test is case-sensitive, so "a.PDF" is not matched.
     */
    public ArrayList<String> getfile(File dir) {
        File listFile[] = dir.listFiles();
        if (listFile != null && listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    getfile(listFile[i]);
                } else {
                    if (listFile[i].getName().endsWith(".pdf")
                            || listFile[i].getName().endsWith(".epub")
                            || listFile[i].getName().endsWith(".xps")
                            || listFile[i].getName().endsWith(".cbz")
                            || listFile[i].getName().endsWith(".oxps")
                            || listFile[i].getName().endsWith(".fb2")
                    ) {
                        newfileList.add(listFile[i].getAbsolutePath());
                    }
                }
            }
        }
        return newfileList;
    }

    private void requestPermissionAndLoadData() {
        // Set after a denial where no rationale may be shown again; from then on each resume sends
        // the user to the app settings screen, until the permission is granted there.
        if (permissionNeverAskAgain && ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.title_storage_permission);
            builder.setMessage(R.string.des_allow_storage_permission);
            builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                    dialog.cancel();
                }
            });

            builder.create().show();
        } else {
            // If the permission is missing, the user either sees a toast or gets the system
            // prompt, and the answer arrives in onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    ToastCompat.makeText(activity, R.string.allow_storage_permission, Toast.LENGTH_SHORT).show();
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_PERMISSIONS);

                }
            } else {

                // With the permission granted, this branch only ensures the sample file is copied.
                checkAndCopySamplePDF();
            }
        }
    }


    @Override
    public void loadData() {
        super.loadData();


        Log.e("ffff", "home load data");

        booleanPermission = true;
        if (!isGettingFile) {
            isGettingFile = true;
            // The full loading view appears only when there is nothing cached to show; otherwise
            // the old list stays visible and only the refresh button spins.
            if (fileList.size() == 0) {
                viewLoading.setVisibility(View.VISIBLE);
            }
            startRotateRefreshButton();
            executors.submit(new Runnable() {
                @Override
                public void run() {
                    // Clearing first is required because getfile only appends.
                    newfileList.clear();
                    getfile(dir);
                    // The newest file comes first: for o1 modified at 100 and o2 at 200, the
                    // comparator compares 200 with 100 and gets a positive result, so o2 sorts
                    // before o1.
                    Collections.sort(newfileList, new Comparator<String>() {  //sort by last modified
                                @Override
                                public int compare(String o1, String o2) {
                                    Long l1 = new File(o2).lastModified();
                                    Long l2 = new File(o1).lastModified();

                                    return l1.compareTo(l2);
                                }
                            }
                    );
                    // Saved before the UI update so the next init can show this result even if the
                    // fragment is gone by then.
                    Paper.book().write("list_local", newfileList);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // fileList is refilled in place on the UI thread, so an adapter built
                            // on it sees the new contents; only a refresh is then needed.
                            fileList.clear();
                            fileList.addAll(newfileList);
                            // The first scan without cached data creates the adapter; later scans
                            // only refresh the existing adapter.
                            if (adapter == null) {
                                adapter = new PDFViewAdapter(activity, fileList, LocalPdfFragment.this);
                                adapter.setLayoutManager(layoutManager);
                                adapter.setHasStableIds(true);
                                listPDF.setAdapter(adapter);
                            } else {
                                // Posting delays the notify until after the current frame, and it
                                // is skipped if a layout pass is running, because RecyclerView
                                // rejects notifications during layout.
                                listPDF.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!listPDF.isComputingLayout()) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                            viewLoading.setVisibility(View.GONE);
                            // Cleared only here, so a scan that throws on the worker thread leaves
                            // the flag set and blocks later scans.
                            isGettingFile = false;
                            stopRotateRefreshButton();

                        }
                    });
                }
            });

        }
    }

    private void startRotateRefreshButton() {
        Animation startRotateAnimation = AnimationUtils.loadAnimation(activity, R.anim.rotate);
        // Fill-after keeps the button at its last rotated angle until stopRotateRefreshButton
        // removes the animation.
        startRotateAnimation.setFillAfter(true);
        buttonRefresh.startAnimation(startRotateAnimation);
    }

    public void stopRotateRefreshButton() {
        buttonRefresh.setAnimation(null);
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] per, int[] results) {

        super.onRequestPermissionsResult(permsRequestCode, per, results);

        if (permsRequestCode == REQUEST_PERMISSIONS) {

            // An empty results array, as after a cancelled prompt, counts as a denial.
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                booleanPermission = true;
                // The sample is copied before the scan starts, so the scan can find it.
                checkAndCopySamplePDF();
                loadData();
            } else {
                // A denial with no rationale to show means the system will not prompt again; the
                // next resume then shows the settings dialog.
                if (getActivity() != null && !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionNeverAskAgain = true;
                }
            }
        }
    }


    private void checkAndCopySamplePDF() {
        // The flag is written only after a successful copy. If the file already exists while the
        // flag is false, nothing is copied, the flag stays false, and this check repeats on each
        // call.
        boolean isCopied = Paper.book().read("copy_sample", false);
        if (!isCopied) {
            // getExternalFilesDir(null) is the app's own folder on external storage, so the scan
            // of the storage root can reach the copied file.
            File dir = activity.getExternalFilesDir(null);
            String fileName = "sample.pdf";
            File file = new File(dir, fileName);
            if (!file.exists()) {
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = activity.getAssets().open(fileName);
                    out = new FileOutputStream(file);
                    Util.copyFile(in, out);
                    Paper.book().write("copy_sample", true);

                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + fileName, e);
                } finally {
                    // Each stream is closed separately so a failure closing one does not skip the
                    // other; errors on close are ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // NOOP
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a scan already running finish but accepts no new tasks.
        executors.shutdown();
    }

    @Override
    public void searchText(String text) {
        super.searchText(text);
        // Has no effect before the first adapter exists; a scan that only refreshes keeps the same
        // adapter and its filter.
        if (adapter != null) adapter.getFilter().filter(text);
    }

    @Override
    public void onDone() {
        // The adapter reports a finished action, so a new scan starts unless one is already
        // running.
        loadData();
    }

    @Override
    public void purchaseProDone() {
        super.purchaseProDone();
        // Removes the first entry of fileList only when it equals the fixed marker string, then
        // posts a full refresh that is skipped if a layout is running.
        if (fileList != null && fileList.size() > 0) {
            if (fileList.get(0).equals("this_is_an_ad_8b0ee0a01036af834aaa68e2c5da5c22")) {
                fileList.remove(0);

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
