/*
 * Gathers static helpers for the PDF reader: opening a file in the reader activity, sharing and
 * printing, rename, delete and properties dialogs, size and date formatting, bitmap color
 * inversion, and mapping page positions around ad slots. Rename and delete keep side data in step
 * with the file on disk: the history and favorite lists and the per-name values stored through
 * Paper, plus the cached thumbnail whose name getCachedBitmapFile derives from the file path.
 * Those Paper keys are built with normalizeString from the file name, so a rename must recompute
 * them from the new name. The ad helpers all depend on BaseActivity.numAdBetweenPage and return
 * their input unchanged for pro users.
 */
package com.tallator.pdf.reader.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.tallator.pdf.reader.BaseActivity;
import com.tallator.pdf.reader.PDFOpenActivity;
import com.tallator.pdf.reader.R;
import com.tallator.pdf.reader.adapter.PdfPrintAdapter;

import io.paperdb.Paper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.drakeet.support.toast.ToastCompat;

public class Util {

    /**
     * Passes the path in the file_path extra and uses REQUEST_READING, so the reader's result
     * comes back to this activity's onActivityResult.
     */
    public static void viewPDF(Activity context, String filePath) {
        Intent intent = new Intent(context, PDFOpenActivity.class);
        intent.putExtra("file_path", filePath);
        context.startActivityForResult(intent, Key.REQUEST_READING);
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the ASCII filter
     * then drops, and each whitespace run becomes one underscore; for example "Báo cáo 1.pdf"
     * gives "Bao_cao_1.pdf". Characters with no ASCII base disappear entirely, so different names
     * can map to the same key.
     */
    public static String normalizeString(String input) {
        return Normalizer
                .normalize(input, Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll("\\s+","_");
    }

    /**
     * The prefix is joined with no separator, so "My file.pdf" gives
     * "key_reading_progressMy_file.pdf"; showRenameDialog moves the value stored under this key
     * when a file is renamed.
     */
    public static String getKeyReadingProgress(String filename) {
        return "key_reading_progress" + normalizeString(filename);
    }

    /**
     * Reads the favorite list from Paper on each call and matches the exact path string; if the
     * list was never written the answer is false.
     */
    public static boolean isFavorite(String filePath) {
        ArrayList<String> lsF = Paper.book().read(Key.KEY_LIST_FAVORITE);
        if(lsF != null) {
            return lsF.contains(filePath);
        }
        return false;
    }

    /**
     * Any exception thrown while building or starting the share chooser is swallowed, so the call
     * then does nothing visible.
     */
    public static void shareApp(Activity activity) {
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = activity.getString(R.string.share_text) + " http://play.google.com/store/apps/details?id=" + activity.getPackageName() + "\n\n";
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            activity.startActivity(Intent.createChooser(sharingIntent, activity.getString(R.string.share_title)));
        } catch(Exception e) {
        }
    }

    /**
     * Sets a "rate" flag in the package-named preferences file, the same file
     * SharedPreferencesUtil opens, before opening the store page; unlike shareApp, nothing catches
     * a failure to start the activity.
     */
    public static void reviewApp(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        pref.edit().putBoolean("rate", true).apply();
        final String appPackageName = activity.getPackageName();
        activity.startActivity(new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)
        ));
    }

    public static Drawable getDrawable(Activity activity, int resId) {
        return activity.getResources().getDrawable(resId);
    }

    /**
     * Only the last dot counts, so "a.b.pdf" gives "a.b" and ".pdf" gives an empty string; unlike
     * getFileExtension it does not look for path separators, so callers here pass bare file names.
     */
    public static String stripExtension(final String str) {
        // Handle null case specially.
        if (str == null) return null;

        // Get position of last '.'.
        int pos = str.lastIndexOf(".");

        // If there wasn't any '.' just return the string as is.
        if (pos == -1) return str;

        // Otherwise return the string, up to the dot.
        return str.substring(0, pos);
    }

    /**
     * Shows the name without its extension in an edit box; on OK the file is renamed in its own
     * folder with the old extension kept. On success the history and favorite entries, the page
     * and progress values in Paper, and the cached thumbnails are brought in line before the
     * listener gets the new absolute path. An unchanged name, a missing parent folder or a missing
     * old file ends quietly, and an existing target only shows a toast.
     */
    public static void showRenameDialog(final Context context, final String path, final OnRenameDoneListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.rename);
        final File file = new File(path);

        final String oldName = stripExtension(file.getName());
        View dialog = LayoutInflater.from(context).inflate(R.layout.dialog_input_rename, null, false);
        final EditText editName = dialog.findViewById(R.id.input);
        editName.setSelectAllOnFocus(true);
        editName.setText(oldName);

        builder.setView(dialog);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = editName.getText().toString();
                // The extension comes from the original path, so the user cannot change it; for a
                // file with no extension the dot is still added, giving a name such as "report.".
                String typeFile = Util.getFileExtension(path);

                File parentFile = file.getParentFile();
                if(parentFile.exists()) {
                    // Compared with the text first shown, so pressing OK without editing closes
                    // the dialog with no toast and no callback.
                    if (!newName.equals(oldName)) {
                        // Stored lists are matched on this file's getAbsolutePath, so only entries
                        // saved as that exact string are replaced.
                        File oldFile = new File(parentFile, file.getName());

                        File newFile = new File(parentFile, newName + "." + typeFile);
                        if (!oldFile.exists()) {
                            return;
                        }
                        if (newFile.exists()) {
                            ToastCompat.makeText(context,newFile.getAbsolutePath() + " " +context.getString(R.string.file_already_exists), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // renameTo reports failure by returning false rather than throwing, which
                        // leads to the rename_fail toast.
                        if (oldFile.renameTo(newFile)) {
                            // indexOf finds only the first matching entry, and the list is written
                            // back only when a match was replaced.
                            ArrayList<String> history = Paper.book().read(Key.KEY_LIST_HISTORY);
                            if (history != null) {
                                int index = history.indexOf(oldFile.getAbsolutePath());
                                if (index != -1) {
                                    history.set(index, newFile.getAbsolutePath());
                                    Paper.book().write(Key.KEY_LIST_HISTORY, history);
                                }
                            }

                            ArrayList<String> favorite = Paper.book().read(Key.KEY_LIST_FAVORITE);
                            if (favorite != null) {
                                int index = favorite.indexOf(oldFile.getAbsolutePath());
                                if (index != -1) {
                                    favorite.set(index, newFile.getAbsolutePath());
                                    Paper.book().write(Key.KEY_LIST_FAVORITE, favorite);
                                }
                            }

                            // Both keys come from the file name alone, not its folder, so
                            // same-named files in different folders share these Paper entries;
                            // each value is read as an int, written under the key for the new
                            // name, then the old key is deleted.
                            String keyBookmark = Util.normalizeString(oldFile.getName());
                            String keyReadingProgress = Util.getKeyReadingProgress(oldFile.getName());

                            if (Paper.book().contains(keyBookmark)) {
                                int oldPage = Paper.book().read(keyBookmark);
                                Paper.book().write(Util.normalizeString(newName + "." + typeFile), oldPage);
                                Paper.book().delete(keyBookmark);
                            }
                            if (Paper.book().contains(keyReadingProgress)) {
                                int oldProgress = Paper.book().read(keyReadingProgress);
                                Paper.book().write(Util.getKeyReadingProgress(newName + "." + typeFile), oldProgress);
                                Paper.book().delete(keyReadingProgress);
                            }

                            // Thumbnail names follow the file path, so the old one would no longer
                            // be found; any image already cached under the new name is also
                            // removed so no earlier picture remains for it.
                            File oldThumb = getCachedBitmapFile(context,oldFile);
                            if (oldThumb.exists()) {
                                oldThumb.delete();
                            }
                            File newThumb = getCachedBitmapFile(context,newFile);
                            if (newThumb.exists()) {
                                newThumb.delete();
                            }

                            ToastCompat.makeText(context, R.string.rename_success, Toast.LENGTH_SHORT).show();
                            listener.onDone(newFile.getAbsolutePath());
                        } else {
                            ToastCompat.makeText(context, R.string.rename_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }

        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        // The positive button is fetched in onShow because the dialog's buttons are only available
        // once it has been shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        });
        alert.show();
    }

    /**
     * Asks for confirmation with the file name; on Yes it deletes the file and its cached
     * thumbnail and calls the listener, otherwise it shows a failure toast. History, favorite and
     * Paper values are left as they are, and removedNonExistFiles can later drop the missing path
     * from a list.
     */
    public static void showDeleteDialog(final Context context, final String path, final OnActionDoneListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.delete_file);
        final File file = new File(path);

        builder.setMessage(context.getString(R.string.do_you_want_delete) + " " + file.getName() + "?");
        builder.setCancelable(true);
        builder.setPositiveButton(
                R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (file.delete()) {
                            // The thumbnail name is derived from the path alone, so it can still
                            // be computed after the file itself is gone.
                            File thumb = getCachedBitmapFile(context,file);
                            if (thumb.exists()) {
                                thumb.delete();
                            }
                            ToastCompat.makeText(context, R.string.delete_success, Toast.LENGTH_SHORT).show();
                            listener.onDone();
                        } else {
                            ToastCompat.makeText(context, R.string.delete_fail, Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(
                R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        final AlertDialog alert = builder.create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }
        });

        alert.show();
    }

    public static void showDetailFile(Context context, String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.properties);
        File file = new File(path);

        // Labels are fixed English text, while the date and size come from the helpers below.
        String details = "File Name: " + file.getName() + "\n\nPath: " + path + "\n\nLast Modified: " + Util.getDateModifiedFile(file) + "\n\nSize: " + Util.getStringSizeLengthFile(file);
        builder.setMessage(details);
        builder.setCancelable(true);
        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * lastModified gives 0 for a missing file, so such a file shows the epoch in the device time
     * zone, for example 01/01/1970 00:00:00 in UTC.
     */
    public static String getDateModifiedFile(File file) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(file.lastModified()));
    }

    /**
     * Same as getDateModifiedFile but without the time of day.
     */
    public static String getDateModifiedFile2(File file) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(file.lastModified()));
    }

    /**
     * Day and month only, with no year or time.
     */
    public static String getDateModifiedFile3(File file) {
        return new SimpleDateFormat("dd/MM").format(new Date(file.lastModified()));
    }

    /**
     * Uses 1024-based units with two decimals in the default locale's format; everything under 1
     * MiB, zero bytes included, is shown in Kb. For example 500 bytes gives "0.49 Kb" and 1572864
     * bytes gives "1.50 Mb", while 1024 Gb or more gives an empty string.
     */
    public static String getStringSizeLengthFile(File file) {
        long size = file.length();
        DecimalFormat df = new DecimalFormat("0.00");
        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        if (size < sizeMb)
            return df.format(size / sizeKb) + " Kb";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " Mb";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " Gb";
        return "";
    }

    /**
     * FileProvider.getUriForFile throws unless this authority is a configured provider that covers
     * the file's folder; the content URI is sent as application/pdf through a chooser.
     */
    public static void shareFile(Activity activity, String path) {
        File file = new File(path);
        Uri uri = FileProvider.getUriForFile(activity, "com.tallator.pdf.reader.provider", file);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_TEXT, "Sharing File...");
        share.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(Intent.createChooser(share, activity.getResources().getString(R.string.text_share)));
    }

    /**
     * Filters the list in place to non-null paths whose files exist, keeping their order, and
     * saves the filtered copy under key only when something was dropped, so an unchanged list
     * causes no write.
     */
    public static void removedNonExistFiles(ArrayList<String> list, String key) {
        ArrayList<String> tmp = new ArrayList<>();
        for (String fName : list) {
            if (fName != null) {
                File f = new File(fName);
                if (f.exists()) {
                    tmp.add(fName);
                }
            }
        }

        if (tmp.size() != list.size()) {
            Paper.book().write(key, tmp);
        }

        list.clear();
        list.addAll(tmp);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is flushed or closed here,
     * so the caller keeps ownership of both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while (true) {
            read = in.read(buffer);
            if (read == -1) {
                break;
            }
            out.write(buffer, 0, read);
        }
    }

    public static void printDocument(Activity activity, String path) {
        String typeFile = Util.getFileExtension(path);

        // Only a "pdf" extension, in any letter case, is printed; getFileExtension returns an
        // empty string rather than null when there is none, so the toLowerCase call is safe from
        // null.
        if (!typeFile.toLowerCase().equals("pdf")) {
            ToastCompat.makeText(activity, R.string.cannot_print_document, Toast.LENGTH_SHORT).show();
        } else {
            PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            String jobName = "Document";

            // The job is named "Document", PdfPrintAdapter receives the path, and the attributes
            // are an empty default set.
            printManager.print(jobName, new PdfPrintAdapter(activity,path), new PrintAttributes.Builder().build());
        }
    }

    /**
     * A dot counts only after the last '/' or '\\', so "docs.v2/readme" gives "" and "a/b.PDF"
     * gives "PDF" with case kept; a trailing dot also gives an empty string.
     */
    public static String getFileExtension(final String path) {
        final int period = path.lastIndexOf('.');
        final int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return period > sep ? path.substring(period + 1) : "";
    }

    /**
     * Covers the red, green and blue bytes of an ARGB int and leaves alpha untouched.
     */
    private static final int RGB_MASK = 0x00FFFFFF;

    /**
     * Inverts colors in place by XORing each pixel's RGB bits, so 0xFF102030 becomes 0xFFEFDFCF;
     * it allocates one int per pixel, and setPixels needs a mutable bitmap.
     */
    public static void invert(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int [] pixels = new int [width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < width * height; i++) {
            pixels[i] ^= RGB_MASK;
        }

        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Builds, but never creates, a JPEG path in the app cache folder from the parent path with '/'
     * replaced by '_', then the name without extension and "_thumb.jpg"; for example
     * /sdcard/Docs/a.pdf maps to "_sdcard_Docs_a_thumb.jpg". Files that differ only by extension
     * in one folder get the same name.
     */
    public static File getCachedBitmapFile(Context context, File file) {
        File cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        String filename;
        File parent = file.getParentFile();

        filename = stripExtension(file.getName()) + "_thumb.jpg";

        if(parent != null){
            String parentName = parent.getPath().replace("/", "_");
            filename = parentName +"_" +filename;
            Log.e("ffff", "cached bitmap file name " + filename);
        }

        return new File(cacheDir, filename);
    }

    /**
     * With N as numAdBetweenPage, an ad follows each full block of N pages except after the last
     * page. With N=5, a count of 10 gives 1 and a count of 11 gives 2. Pro users and a count of 0
     * get 0.
     */
    public static int numberOfAdInserted(BaseActivity activity, int position) {
        if (activity.isPro()) {
            return 0;
        }

        // Integer division counts full blocks, so with N=5 a count of 4 gives 0 and a document
        // shorter than one block gets no ad.
        int result = position/ BaseActivity.numAdBetweenPage;
        if (position > 0 && position % BaseActivity.numAdBetweenPage == 0) {
            result--;
        }
        return result;
    }

    /**
     * Total item count with ads included: real pages plus ad slots, so 11 pages with N=5 gives 11
     * + 2 = 13.
     */
    public static int getPageCountWithAd(BaseActivity activity, int pageCount) {
        if (activity.isPro()) {
            return pageCount;
        }
        return pageCount + numberOfAdInserted(activity, pageCount);
    }

    /**
     * Maps a zero-based page index to its slot by adding one for each full block before it: with
     * N=5, page 4 stays 4 and page 5 becomes 6 because an ad takes slot 5.
     */
    public static int getPositionWithAd(BaseActivity activity, int position) {
        if (activity.isPro()) {
            return position;
        }
        return position + position/ BaseActivity.numAdBetweenPage;
    }

    /**
     * Each block spans N+1 slots, so this reverses getPositionWithAd for page slots: with N=5,
     * slot 6 gives 6 - 1 = 5. An ad slot maps to the page after it, so slot 5 gives 5 and slot 11
     * gives 10.
     */
    public static int getRealPositionBeforeAd(BaseActivity activity, int position) {
        if (activity.isPro()) {
            return position;
        }
        return position - position/(BaseActivity.numAdBetweenPage + 1);
    }

    /**
     * A null context gives false; otherwise only a current configuration reporting landscape gives
     * true, and any other orientation value gives false.
     */
    public static boolean isLandscape(Context context) {
        boolean result = false;
        if (context != null) {
            result = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }
        return result;
    }
}
