/*
 * Two constants with no fields or methods of their own; other code chooses between them.
 */
package com.dalvitix.dev3.englishaudiobible;

/**
 * How a track is played by default: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
