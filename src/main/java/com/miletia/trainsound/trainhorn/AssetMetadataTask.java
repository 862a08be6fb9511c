package com.miletia.trainsound.trainhorn;

// SKELETON (API contract only): to be replaced by the real implementation.
class AssetMetadataTask extends PendingTask<android.content.res.AssetFileDescriptor> {
    AssetMetadataTask(MetadataListener listener) { super(listener); }

    @Override
    protected AudioMetadata doInBackground(android.content.res.AssetFileDescriptor... sources) { return null; }
}
