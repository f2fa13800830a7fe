package app.sync;

import android.view.Gravity;
import android.widget.Toast;

/**
 * Runnable instance to schedule toast alert.
 *
 */
final class ToastRunner implements Runnable {
    /**
     * Owning auth result handler.
     */
    private AuthResultHandler owner;
    /**
     * Message to display in toast.
     */
    private String message;

    /**
     * Constructor to initialize owner reference and message.
     *
     * @param owner   reference of auth result handler.
     * @param message message to display in toast.
     */
    ToastRunner(AuthResultHandler owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    /**
     * Show toast when message is available.
     */
    @Override
    public final void run() {
        // Null or empty messages show nothing, so callers may post this runnable unconditionally.
        if (null != message && !message.isEmpty()) {
            // Toast.makeText needs a Looper thread, so post this runnable to the main thread.
            Toast toast = Toast.makeText(owner.activity, message, Toast.LENGTH_SHORT);
            // The toast is centred on screen with zero offsets.
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
