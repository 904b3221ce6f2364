/*
 * Sets tracks as device sounds from the screen's context menu and checks the result through
 * RingtoneManager's default URIs and the host's media store rows, which name the files written.
 * Storage permission is granted through the Robolectric shadow or refused by answering the
 * screen's request as denied.
 */
package oblanix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import oblanix.host.Host;
import oblanix.host.StubServer;

/**
 * Job 9: a track set as ringtone, notification sound or alarm sound, through the screen's
 * permission steps and SetRingtoneService, and the cases the screen refuses.
 */
public class RingtoneTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsAssetAsRingtoneAndRemoteTrackAsAlarm() throws Exception {
        // Granted before launch, so no permission request comes up.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio56026 activity = launch();
        chooseContextItem(activity, 0, "Set as ringtone");
        assertTrue(Host.runUntil(() -> defaultSound(RingtoneManager.TYPE_RINGTONE) != null, 10000));
        // The copy is named after the track's title plus .wav, in the public ringtones folder, and
        // matches the bundled asset byte for byte.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Bundled Tone.wav"),
                soundFile(RingtoneManager.TYPE_RINGTONE));
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/Audio56026/bundled_tone.wav")),
                Files.readAllBytes(soundFile(RingtoneManager.TYPE_RINGTONE).toPath()));

        chooseContextItem(activity, 1, "Set as alarm sound");
        assertTrue(Host.runUntil(() -> defaultSound(RingtoneManager.TYPE_ALARM) != null, 10000));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Remote Tone.wav"),
                soundFile(RingtoneManager.TYPE_ALARM));
        // The alarm copy holds exactly the bytes the server sends for the remote track.
        assertArrayEquals(StubServer.toneWav(660, 3), Files.readAllBytes(soundFile(RingtoneManager.TYPE_ALARM).toPath()));
    }

    @Test
    public void setsNothingWithoutStoragePermissionOrForLiveStream() {
        Audio56026 activity = launch();
        chooseContextItem(activity, 0, "Set as notification sound");
        // Without the permission, choosing a sound makes the screen ask for
        // WRITE_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The denial is passed to the screen as a user's answer would be, and no sound may be set.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.run(300);
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Even with the permission granted, the live stream on row 2 is refused with a toast and
        // no media store row is added.
        chooseContextItem(activity, 2, "Set as ringtone");
        Host.run(300);
        assertEquals("Unable to set a live stream as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertTrue(Host.mediaStore.rows.isEmpty());
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /**
     * The file that the media store row of this type's default sound names.
     */
    private File soundFile(int type) {
        // The id at the end of the default sound's URI counts from 1, so row id minus one is the
        // index in the media store's list.
        ContentValues row = Host.mediaStore.rows.get((int) ContentUris.parseId(defaultSound(type)) - 1);
        return new File(row.getAsString(MediaStore.MediaColumns.DATA));
    }
}
