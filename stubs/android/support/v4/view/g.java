// Stand-in for the support library's obfuscated MenuItemCompat helper (not served): b() shows an
// indeterminate progress bar in place of a menu item's icon, a() puts the icon back.
package android.support.v4.view;

import android.view.MenuItem;

public class g
{
    public static MenuItem b(MenuItem item)
    {
        return item.setActionView(com.lorralio.sariswas.R.layout.refresh_progress);
    }

    public static MenuItem a(MenuItem item)
    {
        return item.setActionView(null);
    }
}
