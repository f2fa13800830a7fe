package app.sync;

/**
 * Maps a PermissionChecker.RationaleState value (used as a 1-based index) to the case taken by
 * TermsAndConditionsActivity.requestPhoneStatePermission: 1 requests the permission, 2 explains
 * and then requests it, 3 only tells the user that it was denied for good.
 */
final class PermissionStateSwitchMap {
    static final int[] states = new int[PermissionChecker.RationaleState.values().length];

    static {
        states[PermissionChecker.RationaleState.DEFAULT_DIALOG - 1] = 2;
        states[PermissionChecker.RationaleState.DONT_ASK_AGAIN - 1] = 3;
        states[PermissionChecker.RationaleState.NONE - 1] = 1;
    }

    private PermissionStateSwitchMap() {
    }
}
