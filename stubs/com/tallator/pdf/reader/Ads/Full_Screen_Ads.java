// Stand-in for the ad network's native ad loader (not rebuilt): shows a plain "Ad" placeholder.
package com.tallator.pdf.reader.Ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tallator.pdf.reader.BaseActivity;

public class Full_Screen_Ads {

    public static void refreshAd(Activity activity, FrameLayout frame, int height) {
        show(activity, frame, height, Glob.google_native);
    }

    public static void small_native(Activity activity, FrameLayout frame, int height) {
        show(activity, frame, height, Glob.google_small_native);
    }

    /** Pro users get an empty frame; others a centred "Ad" view height dp tall, tagged with the unit. */
    private static void show(Activity activity, FrameLayout frame, int height, String unit) {
        frame.removeAllViews();
        if (activity instanceof BaseActivity && ((BaseActivity) activity).isPro()) {
            return;
        }
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.parseColor("#EEEEEE"));
        ad.setTag(unit);
        float density = activity.getResources().getDisplayMetrics().density;
        frame.addView(ad, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * density + 0.5f)));
    }
}
