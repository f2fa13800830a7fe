package app.sync;

/**
 * When run, opens the calendar picker (as automatic) on the settings screen it was created with.
 */
final class DelayedCalendarPickerRunnable implements Runnable {
    private SettingsActivity settingsScreen;

    DelayedCalendarPickerRunnable(SettingsActivity screenSettings){
        this.settingsScreen = screenSettings;
    }

    @Override
    public final void run() {
        SettingsActivity.startCalendarPicker(this.settingsScreen, true);
    }
}
