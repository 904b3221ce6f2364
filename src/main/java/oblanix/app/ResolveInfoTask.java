/*
 * Derives the status page address from the stream uri's protocol, host and port, reads the page in
 * the background and returns it as text. On an I/O error it stores the message in errorMessage and
 * returns null, and both reach the listener through the base class.
 */
package oblanix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's station status page, 7.html at the root of the stream's server.
 */
public class ResolveInfoTask extends TrackInfoTask<String> {

    public ResolveInfoTask(AbstractConnectionListener listener) {
        super(listener);
    }

    @Override
    protected String doInBackground(String... uris) {
        HttpURLConnection connection = null;

        try {
            URL stream = new URL(uris[0]);
            // The stream's path is dropped. A uri with no port gives -1, which URL treats as the
            // protocol's default port.
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Stations answer 7.html to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();

            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];

                // The size cap is checked before each read, so the page can exceed 65536 bytes by
                // up to 4095. Cancelling stops reading early.
                for (int count; !isCancelled() && page.size() < 65536 && (count = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, count);
                }
            }

            return page.toString("UTF-8");
        } catch (IOException e) {
            errorMessage = e.getMessage();
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
