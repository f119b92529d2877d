/*
 * Carries the service and the path of a cache-table file that mergeAndDelete deletes, as the
 * listener for that FileDeleteTask.
 */
package com.torlavel.dennycaknan;

class DeleteResultCallback implements FileDeleteTask.DeleteResultListener {
    final AudioCacheService service;
    final String path;

    DeleteResultCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean fileDeleted) {
        // no action needed
    }
};
