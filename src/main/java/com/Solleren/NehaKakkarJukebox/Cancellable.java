package com.Solleren.NehaKakkarJukebox;

/**
 * Something a long task checks now and then, so another thread can stop it.
 */
public interface Cancellable {
    /** Asks the task to stop. */
    void cancel();

    /** True once cancel has been called. */
    boolean isCancelled();
}
