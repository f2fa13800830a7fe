package app.sync;

/**
 * State of a pending change that CheckedChangeHandler, ResetOnClickListener and ConfirmClickListener work on:
 * whether something changed since the last reset, and whether the user confirmed it.
 */
final class ProgressState {
    boolean changed;
    boolean confirmed;

    void resetSync() {
        changed = false;
    }

    void initNewSync() {
        confirmed = false;
    }

    static void onConfirmed(ProgressState state) {
        state.confirmed = true;
    }
}
