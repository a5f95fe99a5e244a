// Stand-in for the support library's ContextCompat (not served): hands on to the framework.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class ContextCompat
{
    public static int checkSelfPermission(Context context, String permission)
    {
        return context.checkSelfPermission(permission);
    }

    public static void startForegroundService(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
