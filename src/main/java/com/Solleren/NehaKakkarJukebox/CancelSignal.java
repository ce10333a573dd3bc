package com.Solleren.NehaKakkarJukebox;

/**
 * A {@link Cancellable} that is only a flag, safe to set from any thread.
 */
public class CancelSignal implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
