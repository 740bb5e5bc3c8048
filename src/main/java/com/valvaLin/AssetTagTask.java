package com.valvaLin;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/** Reads the tags of a bundled asset; the asset must be stored uncompressed to have a descriptor. */
public class AssetTagTask extends LoaderTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetTagTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        TrackMetadata tags = TrackMetadata.read(files[0]);
        try {
            files[0].close();
        } catch (IOException e) {
            // The tags are read already.
        }
        return tags;
    }

    @Override
    protected void onPostExecute(TrackMetadata tags) {
        callback.onMetadataResult(tags);
    }
}
