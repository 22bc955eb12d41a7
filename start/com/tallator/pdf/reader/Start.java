package com.tallator.pdf.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start under Robolectric, as Android starts it: MainApplication, then StartActivity.
 * The PDFs of the folder given as -Dpdfs are put in external storage and the storage permission is
 * granted; the file names that the Home tab shows are printed and the window is written to
 * target/start.png.
 */
public class Start extends AppCase {

    @Test
    public void start() throws Exception {
        File[] pdfs = new File(System.getProperty("pdfs", "src/main/assets")).listFiles();
        for (File pdf : pdfs == null ? new File[0] : pdfs) {
            if (pdf.getName().toLowerCase().endsWith(".pdf")) {
                Files.copy(pdf.toPath(), storage(pdf.getName()).toPath());
            }
        }
        StartActivity activity = startMain();
        // Lets the thumbnails be drawn before the window is.
        Thread.sleep(500);
        waitFor(() -> true);

        RecyclerView list = activity.getCurrentFragment().getView().findViewById(R.id.list_pdf);
        System.out.println("Home tab shows " + list.getAdapter().getItemCount() + " file(s):");
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText());
        }

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to target/start.png");
    }
}
