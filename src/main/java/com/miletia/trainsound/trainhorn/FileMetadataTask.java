package com.miletia.trainsound.trainhorn;

// SKELETON (API contract only): to be replaced by the real implementation.
class FileMetadataTask extends PendingTask<String> {
    FileMetadataTask(MetadataListener listener) { super(listener); }

    @Override
    protected AudioMetadata doInBackground(String... sources) { return null; }
}
