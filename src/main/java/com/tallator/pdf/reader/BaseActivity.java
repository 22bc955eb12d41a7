/*
 * Base activity for the reader screens that loads the pro flag and a pop-up ad counter from Paper
 * storage when each activity is created. isPro() reports the flag, and purchaseProDone turns it
 * on, saves it and shows a confirmation toast; subclasses can override purchaseProDone to pass the
 * change on.
 */
package com.tallator.pdf.reader;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.paperdb.Paper;

import me.drakeet.support.toast.ToastCompat;

public class BaseActivity extends AppCompatActivity {
    public static int numAdBetweenPage = 4;
    /**
     * Static, so one value is shared by every activity; each onCreate reloads it from storage,
     * with -1 when nothing is stored.
     */
    private static int adCount = -1;
    protected static long defaultScrollMode;
    protected MainApplication mApp;
    private boolean isPro;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApp = (MainApplication) getApplication();

        // Both values default when the key is missing, so a fresh install starts as not pro.
        isPro = Paper.book().read("is_pro_version", false);
        adCount = Paper.book().read("count_show_pop_up_ad", -1);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean isPro() {
        return isPro;
    }

    /**
     * Writing the flag back means later onCreate calls read true, so the pro state outlives this
     * activity.
     */
    public void purchaseProDone() {
        isPro = true;
        Paper.book().write("is_pro_version", isPro);
        ToastCompat.makeText(this, R.string.remove_all_ads_success, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
