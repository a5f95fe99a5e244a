// Stand-in for the ad service (not rebuilt): it loads no ad and hides the space kept for one.
package com.lorralio.sariswas;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public class AdManager
{
    public static void loadContentAd(Activity activity, LinearLayout layout)
    {
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    public static void onActivityRestart()
    {
    }
}
