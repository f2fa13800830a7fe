package app.sync;

/**
 * When run, calls saveSettings(true) on the settings screen it was created with.
 */
final class DelayedEnableRunnable implements Runnable {
    private PermissionActivity settingsScreen;

    DelayedEnableRunnable(PermissionActivity screenSettings){
        this.settingsScreen = screenSettings;
    }

    @Override
    public final void run() {
        this.settingsScreen.saveSettings(true);
    }
}
