package com.valvaLin;

/** Reads the tags of a remote track file from its URL. */
public class StreamInfoTask extends LoaderTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public StreamInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        return TrackMetadata.read(uris[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        callback.onMetadataResult(tags);
    }
}
