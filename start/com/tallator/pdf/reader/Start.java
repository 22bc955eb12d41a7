package com.tallator.pdf.reader;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tallator.pdf.reader.pdfui.home.LocalPdfFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/**
 * The app's start under Robolectric, as Android starts it: MainApplication, then StartActivity.
 * The PDFs of the folder given as -Dpdfs are put in external storage and the storage permission is
 * granted; the file names that the Home tab shows are printed and the window is written to
 * target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File[] pdfs = new File(System.getProperty("pdfs", "src/main/assets")).listFiles();
        for (File pdf : pdfs == null ? new File[0] : pdfs) {
            if (pdf.getName().toLowerCase().endsWith(".pdf")) {
                Files.copy(pdf.toPath(), new File(Environment.getExternalStorageDirectory(), pdf.getName()).toPath());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        LocalPdfFragment home = (LocalPdfFragment) activity.getCurrentFragment();
        do {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        } while (home.isGettingFile);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = home.getView().findViewById(R.id.list_pdf);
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
