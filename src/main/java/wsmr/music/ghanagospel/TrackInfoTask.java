package wsmr.music.ghanagospel;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details; the screen keeps the running one so it can cancel it.
 */
abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {
}
