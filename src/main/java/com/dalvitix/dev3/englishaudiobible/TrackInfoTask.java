package com.dalvitix.dev3.englishaudiobible;

import android.os.AsyncTask;

/**
 * A running track info lookup; its result reaches the listener on the main thread. The screen keeps
 * it so that it can cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
