/*
 * Application class that sets up Paper storage once at process start, before any activity reads
 * from it, and enables vector drawables from resources for AppCompat.
 */
package com.tallator.pdf.reader;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import io.paperdb.Paper;

import java.util.HashMap;

public class MainApplication extends MultiDexApplication {
    public boolean mIsDisable = true;
    public HashMap<String, Integer> mapReadingProgress = new HashMap<>();
    public int readingCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any Paper.book() call; the activities read from it in their own
        // onCreate, which comes after this.
        Paper.init(this);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }


}
