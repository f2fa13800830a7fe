package app.sync;

/**
 * When run, opens the calendar picker (as automatic) on the settings screen it was created with.
 */
final class DelayedEnableRunnable implements Runnable {
    private SettingsActivity settingsScreen;

    DelayedEnableRunnable(SettingsActivity screenSettings){
        this.settingsScreen = screenSettings;
    }

    @Override
    public final void run() {
        SettingsActivity.startCalendarPicker(this.settingsScreen, true);
    }
}
