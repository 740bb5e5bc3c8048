package com.valvaLin;

/** Told on the main thread of a track's tags, or of null when they could not be read. */
public interface MetadataCallback {
    void onMetadataResult(TrackMetadata metadata);
}
