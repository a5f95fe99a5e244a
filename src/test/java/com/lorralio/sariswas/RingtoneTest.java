/*
 * Tests setting a track as the ringtone, notification or alarm sound from the screen's context
 * menu. The WRITE_SETTINGS app op, the WRITE_EXTERNAL_STORAGE permission, the phone type and the
 * storage state are set through Robolectric shadows. The test then reads the new default sound
 * back from the media store or checks the refusal toast. SetRingtoneService reports RINGTONE_SET
 * or ERROR, which host.listen collects.
 */
package com.lorralio.sariswas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * A one-element result array, matching the single permission passed to every
     * onRequestPermissionsResult call here.
     */
    private static final int GRANTED[] = { PackageManager.PERMISSION_GRANTED };

    private AppHost host;
    private Audio573063 screen;
    private List<Intent> heard;

    @Before
    public void setUp() throws Exception
    {
        host = new AppHost();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Starts with a GSM phone type. The ringtone refusal switches it to none later.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        heard = host.listen("com.example.sariswas.SetRingtoneService.", "RINGTONE_SET", "ERROR");
        screen = Robolectric.buildActivity(Audio573063.class).setup().get();
        host.settle();
    }

    private void canWriteSettings(boolean allowed)
    {
        // Denial uses MODE_ERRORED for the write-settings op of this app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The folder, name and size of the media store entry that the type's default sound points at. */
    private String defaultSound(int type) throws Exception
    {
        // Resolves the type's actual default URI and reads its display name, relative path and
        // byte count. The trailing slash of the path is trimmed, giving strings like
        // "Ringtones/track1.wav 8044".
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        assertNotNull(uri);
        String[] columns = { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH };
        try (Cursor cursor = host.app.getContentResolver().query(uri, columns, null, null, null);
             java.io.InputStream in = host.app.getContentResolver().openInputStream(uri))
        {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(1).replaceAll("/$", "") + "/" + cursor.getString(0) + " " + in.readAllBytes().length;
        }
    }

    @Test
    public void ringtoneWithPermissionsGrantedBecomesTheDefault() throws Exception
    {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE);

        // Picking row 0 with both rights granted copies track1.wav, 8044 bytes, into Ringtones,
        // makes it the default, and broadcasts RINGTONE_SET.
        AppHost.pickContextItem(screen, 0, "Set as ringtone");
        host.settle();

        assertEquals("Ringtones/track1.wav 8044", defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals("com.example.sariswas.SetRingtoneService.RINGTONE_SET", heard.get(0).getAction());
    }

    @Test
    public void notificationGoesThroughSettingsRationaleAndPermission() throws Exception
    {
        canWriteSettings(false);
        shadowOf(host.app).denyPermissions(WRITE);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);

        AppHost.pickContextItem(screen, 1, "Set as notification sound");
        // The first dialog leads to the system write-settings screen for this package. Its OK
        // result, with the op now allowed, moves on to the permission rationale dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.lorralio.sariswas", settings.getDataString());

        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        // The permission request from this notification flow uses code 2. The matching result with
        // GRANTED finishes the copy into Notifications.
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(WRITE);
        screen.onRequestPermissionsResult(2, new String[] { WRITE }, GRANTED);
        host.settle();
        assertEquals("Notifications/track2.wav 8044", defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsSayWhy() throws Exception
    {
        canWriteSettings(true);
        shadowOf(host.app).grantPermissions(WRITE);

        // Row 4 is a live stream, which is refused as an alarm sound before any permission is
        // checked.
        AppHost.pickContextItem(screen, 4, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        // A permission result with no pending pick reports that the selected item could not be
        // found.
        screen.onRequestPermissionsResult(2, new String[] { WRITE }, GRANTED);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());

        // With the permission denied, the ringtone pick waits for the result. The phone type is
        // changed before code 1 arrives, so the phone check runs at that point.
        shadowOf(host.app).denyPermissions(WRITE);
        AppHost.pickContextItem(screen, 0, "Set as ringtone");
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onRequestPermissionsResult(1, new String[] { WRITE }, GRANTED);
        assertEquals("A ringtone needs a phone", ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).grantPermissions(WRITE);
        // With storage removed, the notification pick is refused at once.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppHost.pickContextItem(screen, 0, "Set as notification sound");
        assertEquals("No external storage to save the notification sound on", ShadowToast.getTextOfLatestToast());

        // A screen opened while the manager is loading has no playlist yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A LOADING status in the manager's preferences leaves the new screen without a playlist.
        // By the end of the test no RINGTONE_SET or ERROR broadcast has been heard.
        host.app.getSharedPreferences("com.lorralio.sariswas.Audio573063.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "LOADING").commit();
        Audio573063 loading = Robolectric.buildActivity(Audio573063.class).setup().get();
        loading.onRequestPermissionsResult(3, new String[] { WRITE }, GRANTED);
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void serviceReportsAFailedCopy() throws Exception
    {
        // Starts the service directly for a file that cannot be copied, set as the alarm sound. It
        // must answer with ERROR.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra("com.example.sariswas.SetRingtoneService.AUDIO_ITEM", new AudioItem("missing.wav", "Missing", "", AudioItem.Type.AUDIO));
        intent.putExtra("com.example.sariswas.SetRingtoneService.AUDIO_FOLDER", "Audio573063");
        intent.putExtra("com.example.sariswas.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.start(intent);
        host.settle();
        assertEquals("com.example.sariswas.SetRingtoneService.ERROR", heard.get(0).getAction());
    }
}
