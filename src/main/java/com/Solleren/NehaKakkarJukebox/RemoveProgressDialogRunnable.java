package com.Solleren.NehaKakkarJukebox;

/**
 * Posted when the progress dialog is prepared with no track pending: removes the progress dialog.
 */
class Audio476908$19 implements Runnable {
    private final Audio476908 activity;

    Audio476908$19(Audio476908 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
    }
}
