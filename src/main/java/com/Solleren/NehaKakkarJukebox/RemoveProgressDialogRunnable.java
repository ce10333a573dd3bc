package com.Solleren.NehaKakkarJukebox;

/**
 * Posted when the progress dialog is prepared with no track pending: removes the progress dialog.
 */
class RemoveProgressDialogRunnable implements Runnable {
    private final Audio476908 activity;

    RemoveProgressDialogRunnable(Audio476908 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
    }
}
