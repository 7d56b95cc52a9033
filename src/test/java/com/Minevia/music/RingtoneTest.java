/*
 * Sets a track as the default ringtone, notification or alarm sound through the screen's track
 * context menu, and checks the media row and file this produces. setUp grants storage access and
 * mounts external storage before the screen opens, so the tests only need to take those away where
 * they check a refusal. select sends a menu item whose group picks the action and whose id is the
 * row position. Groups 1 to 3 set the three sounds and group 4 shares. canWrite switches the
 * write-settings app-op that gates changing the system's default sounds.
 */
package com.Minevia.music;

import static android.media.RingtoneManager.getActualDefaultRingtoneUri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Audio592368 activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Host.open().get();
    }

    /** Picks the track menu entry of the group for the row, and runs what it starts. */
    private void select(int group, int position) {
        // The item id is the row position the action applies to, e.g. select(2, 3) acts on row 3
        // with group 2.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        Host.run();
    }

    /** The switch on the system's write-settings screen. */
    private void canWrite(boolean allowed) {
        // MODE_ERRORED stands for the switch turned off, and MODE_ALLOWED for it turned on.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void setsTheAssetTrackAsEachDefaultSound() {
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // These match RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, in the
        // same order as the folders and flag columns.
        int[] types = {1, 2, 4};
        for (int i = 0; i < 3; i++) {
            select(i + 1, 0);

            Uri uri = getActualDefaultRingtoneUri(activity, types[i]);
            // The default sound's URI leads to a media row. The row's file has to sit in the
            // matching external folder, be non-empty, and have that type's flag column set to 1.
            try (Cursor row = activity.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.DATA, flags[i]}, null, null, null)) {
                assertTrue(row.moveToFirst());
                File file = new File(row.getString(0));
                assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
                assertTrue(file.length() > 0);
                assertEquals(1, row.getInt(1));
            }
        }
    }

    @Test
    public void asksForTheWriteSettingsRightFirst() {
        canWrite(false);
        select(2, 0);
        // Cancelling the explanation dialog starts nothing.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Cancel left nothing pending: a later return with the right granted sets nothing.
        canWrite(true);
        // A result for request code 50 that arrives after a cancel, even with the right granted,
        // finds nothing pending, so no notification sound is set.
        activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
        Host.run();
        assertNull(getActualDefaultRingtoneUri(activity, 2));

        canWrite(false);
        select(2, 0);
        click(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the system write-settings screen with request code 50.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        canWrite(true);
        // The settings screen returns RESULT_CANCELED, yet the sound is set once the right is on.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        Host.run();
        assertNotNull(getActualDefaultRingtoneUri(activity, 2));
    }

    @Test
    public void refusesStreamsWithoutStorageAndRingtonesWithoutPhone() {
        // Row 3 is a live stream, which is refused with a toast naming the notification sound.
        select(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage unmounted, an alarm sound cannot be set and none is recorded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(getActualDefaultRingtoneUri(activity, 4));

        assertTrue(menuGroups().contains(1));
        // On a device without phone hardware the ringtone group disappears from the track menu,
        // while the notification entries stay.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        List<Integer> groups = menuGroups();
        assertTrue(!groups.contains(1) && groups.contains(2));
    }

    private List<Integer> menuGroups() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Builds the context menu for row 0 and collects the group id of every entry, one per
        // item.
        activity.onCreateTrackContextMenu(menu, 0);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    @Test
    public void sharesTheListeningToText() {
        // Group 4 shares row 2, and the remote track's text carries its URI after the title.
        select(4, 2);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Remote Track http://localhost:8765/track.mp3"),
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
