package com.valvaLin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches the status page /7.html from the server of a live stream, given the stream's uri. */
public class StreamMetadataTask extends LoaderTask<String, StreamMetadata> {
    /** The status page could not be read. */
    public static final int ERROR_UNREACHABLE = -1;
    /** The status page holds no status line. */
    public static final int ERROR_NO_STATUS = -3;

    public interface Listener {
        /** The server's status, StreamMetadata.empty() when there is none. */
        void onMetadataLoaded(StreamMetadata metadata);

        /** Told first when the status page of the stream uri failed, with one of the ERROR_ codes. */
        default void onError(String uri, int code) {
        }
    }

    private final Listener listener;
    private String uri;
    private int error;

    public StreamMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        uri = uris[0];
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A Shoutcast server sends the stream itself to a client that doesn't look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; )
                    page.write(buffer, 0, n);
                StreamMetadata metadata = StreamMetadata.parse(page.toString("UTF-8"));
                error = metadata == null ? ERROR_NO_STATUS : 0;
                return metadata;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            error = ERROR_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata == null)
            listener.onError(uri, error);
        listener.onMetadataLoaded(metadata != null ? metadata : StreamMetadata.empty());
    }
}
