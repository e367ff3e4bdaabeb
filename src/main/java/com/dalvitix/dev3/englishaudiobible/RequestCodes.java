package com.dalvitix.dev3.englishaudiobible;

/**
 * Request codes for PendingIntents, each one new.
 */
public class RequestCodes {
    public static int next() { throw new UnsupportedOperationException("TODO"); }
}
