package app.sync;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.DataStoreItem;
import com.cylevan.core.syncml.datatypes.SyncProfile;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The base class for screens which may retrieve settings behind a progress dialog
 * before continuing.
 *
 */
public abstract class ProgressActivity extends BaseActivity
        implements DialogInterface.OnCancelListener {
    protected boolean tryAgain;
    protected boolean retryEnabled;
    protected boolean isRefresh;
    protected boolean isRefreshOptions;
    protected boolean backgroundSync;
    /**
     * Progress dialog shown while settings are retrieved.
     */
    protected ProgressDialog progressDialog;
    protected AuthResultHandler runner;
    protected SyncProfile syncProfile;
    /**
     * Read from configuration in onCreate. It decides whether startOperation fetches settings
     * before completing.
     */
    boolean settingsSavedRemotely = false;

    /**
     * Constructor to initialize handler instance.
     */
    protected ProgressActivity() {
        super();
        // Created in the constructor, before onCreate, and always targets this activity.
        runner = new AuthResultHandler(this);
    }

    /**
     * Create progress activity.
     *
     * @param icicle instance state information.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        settingsSavedRemotely = AppConfig.getBoolean("SettingsSavedRemotely", false);
    }

    /**
     * Returns the first store with a matching data type, or null if none matches. Hashtable order
     * is unspecified, so with duplicate types, which match is returned is undefined.
     */
    protected static DataStoreItem findItemByDataType(Hashtable stores, int datatype) {
        Enumeration iterator = stores.elements();
        while (iterator.hasMoreElements()) {
            DataStoreItem dsi = (DataStoreItem) iterator.nextElement();
            if (dsi.getDataType() == datatype) {
                return dsi;
            }
        }

        return null;
    }

    /**
     * Dismiss the progress dialog, if active, when activity paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // The dialog is not re-shown on resume here. ProgressShowRunner shows it again only while
        // the app is in the foreground.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected abstract void performSync();

    /**
     * Runs the auth result handler in the background behind a progress dialog.
     */
    final class SettingsFetchTask extends AsyncTask {
        /**
         * Progress activity reference.
         */
        private ProgressActivity owner;

        /**
         * Constructor to initialize activity reference.
         */
        private SettingsFetchTask() {
            super();
            this.owner = ProgressActivity.this;
        }

        @Override
        protected final Object doInBackground(Object[] s) {
            // AuthResultHandler.run executes on the background thread here, so any view work it
            // triggers must be posted to the main thread.
            owner.runner.run();
            return null;
        }

        /**
         * Show progress dialog when task is started.
         */
        @Override
        protected final void onPreExecute() {
            String title = AppConfig.getResourceString(R.string.please_wait);
            String msg = AppConfig.getResourceString(R.string.retrieving_settings);
            // Each execution creates a new dialog and replaces any earlier reference.
            owner.progressDialog = new ProgressDialog(owner);
            owner.progressDialog.setTitle(title);
            owner.progressDialog.setMessage(msg);
            owner.progressDialog.setIndeterminate(true);
            // Back cancels the dialog, but an outside touch does not. Cancelling calls onCancel,
            // which closes the screen.
            owner.progressDialog.setCancelable(true);
            owner.progressDialog.setOnCancelListener(owner);
            owner.progressDialog.setCanceledOnTouchOutside(false);
            owner.progressDialog.show();
        }

        @Override
        protected final void onPostExecute(Object result) {
        }
    }

    /**
     * Retrieve the settings first if they were saved remotely, otherwise complete right away.
     */
    protected final void startOperation() {
        // With remote settings, the work continues on the background handler. Otherwise
        // onOperationComplete runs synchronously on the caller's thread.
        if (settingsSavedRemotely) {
            (new SettingsFetchTask()).execute();
        } else {
            onOperationComplete();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the progress dialog leaves the screen entirely.
        progressDialog.dismiss();
        finish();
    }

    /**
     * Called directly from startOperation when settings were not saved remotely.
     */
    protected abstract void onOperationComplete();

    protected abstract void onOperationFailed();

}
