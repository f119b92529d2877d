package com.torlavel.dennycaknan;

import android.os.AsyncTask;

/**
 * The common type of the tasks behind the track info dialog: MetadataFetchTask for live streams,
 * TrackInfoTask for URLs and AssetDescriptorTask for assets. The screens keep the running one in
 * a field of this type so they can cancel it. Results go to the task's listener on the main
 * thread.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
