/*
 * Names how tracks are played; STREAM is its only mode.
 */
package com.Solleren.NehaKakkarJukebox;

public enum PlaybackMode {
    STREAM
}
