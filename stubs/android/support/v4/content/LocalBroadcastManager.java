// Stand-in for the support library's LocalBroadcastManager (not served): in-process broadcasts,
// delivered on the main thread to the receivers whose filters match.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
    private static LocalBroadcastManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object[]> registrations = new ArrayList<>();

    private LocalBroadcastManager(Context context)
    {
        appContext = context;
    }

    public static synchronized LocalBroadcastManager getInstance(Context context)
    {
        Context app = context.getApplicationContext();
        // Here a call with a different application context replaces the shared instance and drops
        // its receivers, while the support library keeps the first instance for the process.
        if (instance == null || instance.appContext != app)
            instance = new LocalBroadcastManager(app);
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        synchronized (registrations)
        {
            registrations.add(new Object[] { receiver, filter });
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver)
    {
        synchronized (registrations)
        {
            for (int i = registrations.size() - 1; i >= 0; i--)
                if (registrations.get(i)[0] == receiver)
                    registrations.remove(i);
        }
    }

    public boolean sendBroadcast(final Intent intent)
    {
        final List<Object[]> matches = new ArrayList<>();
        synchronized (registrations)
        {
            for (Object[] r : registrations)
            {
                IntentFilter filter = (IntentFilter) r[1];
                if (filter.match(intent.getAction(), intent.resolveTypeIfNeeded(appContext.getContentResolver()),
                        intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
                    matches.add(r);
            }
        }
        if (matches.isEmpty())
            return false;
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (Object[] r : matches)
                {
                    boolean registered;
                    synchronized (registrations)
                    {
                        registered = registrations.contains(r);
                    }
                    if (registered)
                        ((BroadcastReceiver) r[0]).onReceive(appContext, intent);
                }
            }
        });
        return true;
    }
}
