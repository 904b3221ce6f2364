package oblanix.app;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, enters the copy in the
 * media store and makes it the default sound of that type. The result goes back as a RINGTONE_SET
 * or ERROR local broadcast that carries the type.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("oblanix.app.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("oblanix.app.SetRingtoneService.AUDIO_FOLDER");
        // With no type extra, the track becomes the ringtone.
        int type = intent.getIntExtra("oblanix.app.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;

        try {
            // Order matters: the file must exist before the media store takes it, and the store's
            // uri is what becomes the default.
            File file = copyTrack(item, folder, type);
            Uri uri = addToMediaStore(file, item, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent("oblanix.app.SetRingtoneService.RINGTONE_SET");
        } catch (IOException e) {
            result = new Intent("oblanix.app.SetRingtoneService.ERROR");
            result.putExtra("oblanix.app.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
        }

        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both outcomes carry the type, so a receiver can tell which sound the result is about.
        result.putExtra("oblanix.app.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes the track's audio into the shared folder of the sound type: a bundled asset from the
     * assets, a downloaded track from the download cache, any other from its web address.
     */
    private File copyTrack(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));

        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }

        // A file of the same name is overwritten.
        File file = new File(directory, getFileName(item));
        // The download cache is only consulted for tracks that are not bundled assets.
        AudioCacheMap cacheMap = item.isLocalFile() ? null : AudioCacheService.getCacheMap("audio_cache.dat");
        HttpURLConnection connection = null;
        InputStream in;

        if (item.isLocalFile()) {
            in = getAssets().open(folder + "/" + item.uri);
        } else if (cacheMap != null && cacheMap.isCached(item.uri)) {
            in = new FileInputStream(cacheMap.getFilePath(item.uri));
        } else {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                // The finally block below is not reached from here, so the connection is closed
                // before throwing.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }

            in = connection.getInputStream();
        }

        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];

            for (int count; (count = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Runs after both streams are closed, whether or not the copy failed.
            if (connection != null) connection.disconnect();
        }

        return file;
    }

    /**
     * Enters the copy in the media store as a sound of this type only, replacing any earlier
     * entry for the same file.
     */
    private Uri addToMediaStore(File file, AudioItem item, int type) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : file.getName());
        // Null when the extension is unknown or missing.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
        // At most one flag is true; a type other than these three sets none of them, though its
        // file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Deleting any row for this path first means setting the same file again does not leave
        // two entries.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri uri = getContentResolver().insert(contentUri, values);

        if (uri == null) {
            throw new IOException("The media store did not take " + file);
        }

        return uri;
    }

    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            // TYPE_RINGTONE and any unknown type both use the ringtones folder.
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /**
     * The title, without characters that file names may not hold, or else the uri's last part;
     * with the uri's extension.
     */
    private static String getFileName(AudioItem item) {
        String last = Uri.parse(item.uri).getLastPathSegment();
        // A uri with no path segments still gets a name.
        if (last == null) last = "sound";
        int dot = last.lastIndexOf('.');
        // A dot at index 0 is not an extension. For example, "a.mp3" gives ".mp3", while ".mp3"
        // gives "".
        String extension = dot > 0 ? last.substring(dot) : "";

        if (item.title != null && item.title.trim().length() > 0) {
            // Replaces \ / : * ? " < > | with "_". For example, the title "AC/DC: Live" with
            // ".mp3" gives "AC_DC_ Live.mp3".
            return item.title.trim().replaceAll("[\\\\/:*?\"<>|]", "_") + extension;
        }

        // Without a title, the uri's last part is used unchanged, with its own extension.
        return last;
    }
}
