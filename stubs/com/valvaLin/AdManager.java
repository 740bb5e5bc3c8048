/*
 * Stand-in for the app's wrapper over an ad service, which is not rebuilt here: it shows a plain
 * placeholder in the ad slot that a screen hands it.
 */
package com.valvaLin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout layout) {
        if (layout == null)
            return;
        TextView placeholder = new TextView(activity);
        placeholder.setText(R.string.ad_placeholder);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setTextColor(Color.BLACK);
        placeholder.setBackgroundColor(Color.LTGRAY);
        layout.removeAllViews();
        layout.addView(placeholder, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /** The placeholder has nothing to refresh. */
    public static void refresh() {
    }
}
