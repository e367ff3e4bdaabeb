package com.dalvitix.dev3.englishaudiobible;

/**
 * Runs a tick on the main thread at a fixed rate until stopped.
 */
public class BlinkTimer {
    public BlinkTimer(Runnable tick) { throw new UnsupportedOperationException("TODO"); }
    public void start() { throw new UnsupportedOperationException("TODO"); }
    public void stop() { throw new UnsupportedOperationException("TODO"); }
}
