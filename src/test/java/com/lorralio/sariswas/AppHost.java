package com.lorralio.sariswas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the system's part for the app under Robolectric: one instance per service, bound services
 * handed to the binder, started services given their intents, until nothing is left to do.
 */
final class AppHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, as on a device, reused by both start and bind.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    AppHost() throws Exception
    {
        // Clears static state from earlier tests: the saved-file check, the current playlist and
        // the cache maps.
        Playlist.invalidateCache();
        Audio573063_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio573063_cache.dat", null);
        // Both audio actions are mapped so that binding with either intent reaches the same
        // AudioService binder.
        bindable(new Intent("com.example.sariswas.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.example.sariswas.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    private void bindable(Intent intent) throws Exception
    {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // Robolectric hands this binder to any bindService call whose intent matches this one.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type)
    {
        if (!services.containsKey(type))
            services.put(type, Robolectric.buildService(type).create().get());
        return (S) services.get(type);
    }

    /** Hands one intent to its service, as startService would. */
    void start(Intent intent) throws Exception
    {
        Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        // Robolectric also lists bound intents as started; the app starts its plain services
        // only with an action.
        if (intent.getAction() == null && !(service instanceof IntentService))
            return;
        // Each start gets a new, rising startId, as the system gives.
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService)
        {
            // IntentService works on its own looper. Idling it runs onHandleIntent before start
            // returns.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            shadowOf((Looper) field.get(service)).idle();
        }
    }

    /** Local broadcasts of the given prefix, as they arrive. */
    java.util.List<Intent> listen(String prefix, String... actions)
    {
        final java.util.List<Intent> heard = new java.util.ArrayList<>();
        android.content.IntentFilter filter = new android.content.IntentFilter();
        for (String action : actions)
            filter.addAction(prefix + action);
        // Broadcasts carrying CATEGORY_DEFAULT match only filters that list it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).registerReceiver(new android.content.BroadcastReceiver()
        {
            @Override
            public void onReceive(android.content.Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive, and the receiver stays registered.
        return heard;
    }

    /** Saves the screen's playlist file with these tracks, through the playlist manager. */
    void savePlaylist(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // build takes this as the id, so the playlist folder becomes "Audio573063".
        expander.baseArrayName = "Audio573063/playlist_1013062_796653_573063";
        expander.setTracks(files, titles, descriptions, types);
        Audio573063_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent save = new Intent("com.example.sariswas.Audio573063.PlaylistManager.action.SAVE", null, app, Audio573063_PlaylistManager.class);
        save.putExtra("com.example.sariswas.PlaylistManager.extra.FILENAME", "Audio573063_playlist.json");
        start(save);
        // Runs the SAVE start and any work it posts before returning.
        settle();
        // Makes a later hasSaved read the file afresh.
        Playlist.invalidateCache();
    }

    /** The list's row for the track at the index. */
    static View row(Audio573063 screen, int index)
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The rows are children of the list's first child view.
        return ((ViewGroup) list.getChildAt(0)).getChildAt(index);
    }

    /** Builds the row's context menu, as a long press does, and picks the entry with the title. */
    static void pickContextItem(Audio573063 screen, int index, String title)
    {
        // Builds the menu directly instead of long-pressing, then searches the entries the screen
        // added by title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle()))
            {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Fails the test when no entry has that title.
        throw new AssertionError("no context menu entry " + title);
    }

    /** Runs the main thread, the started services and background tasks until all is quiet. */
    void settle() throws Exception
    {
        ShadowApplication shadowApp = shadowOf(app);
        int quiet = 0;
        // Stops after three quiet passes in a row, 30 ms apart, which gives background threads
        // time to post more work.
        while (quiet < 3)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent != null)
            {
                start(intent);
                // New work resets the quiet count.
                quiet = 0;
            }
            else
            {
                quiet++;
                Thread.sleep(30);
            }
        }
    }
}
