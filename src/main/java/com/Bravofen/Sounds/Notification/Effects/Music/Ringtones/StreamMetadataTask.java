/*
 * doInBackground runs on the task's background thread. It builds the statistics URL from the
 * stream URL's protocol, host and port, fetches it with 10-second connect and read timeouts, reads
 * the body until the end or until cancelled, and hands the text to parse. Every failure (a
 * malformed URL, a non-200 reply, an I/O error or an unparsable body) returns the shared empty
 * TrackMetadata instead of throwing.
 */
package com.Bravofen.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast server's statistics page (/7.html on the stream's host and port), whose body
 * is "currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(MetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statsUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statsUrl.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast serves the statistics page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // Cancellation is checked between reads, so a cancelled task stops early and
                // passes the partial body to parse.
                while (!isCancelled() && (count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }

            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                // The connection is released on every path, including the early non-200 return and
                // the failures.
                connection.disconnect();
            }
        }
    }

    /**
     * The song title is the last field and may itself hold commas. Throws NumberFormatException
     * for a page that is not the statistics line.
     */
    private static TrackMetadata parse(String html) {
        // Tags are stripped first. For example, "<body>12,1,40,100,30,128,Artist - Song,
        // Live</body>" gives seven fields with the title "Artist - Song, Live", because the limit
        // of 7 stops splitting at the title.
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A short body such as an empty page returns the empty result without trying to parse
        // numbers.
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }

        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
