/*
 * Shows the terms screen and makes the READ_PHONE_STATE grant a condition for accepting the terms.
 * requestPhoneStatePermission looks up the permission state and then either requests the
 * permission directly, shows a rationale with a listener, or shows a plain rationale message. A
 * grant for request 70 leads to onTermsAccepted, which sets the "hassub" flag, opens ScreenMain
 * and closes this screen. A denial asks again through PermissionChecker, so the screen stays until
 * the permission is granted.
 */
package app.sync;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mtn.savemycontacts.R;
import com.cylevan.core.syncml.datatypes.SyncProfile;
import com.cylevan.o3sis.ScreenMain;

public class TermsAndConditionsActivity extends Activity
{
    Button continueButton;

    public TermsAndConditionsActivity()
    {
    }

    /**
     * The state is used as a 1-based index, so getRationaleState must return at least 1.
     * Request code 70 must match the check in onRequestPermissionsResult().
     */
    static void requestPhoneStatePermission(TermsAndConditionsActivity activity)
    {
        int state = PermissionChecker.getRationaleState(activity, Manifest.permission.READ_PHONE_STATE);
        // map the permission state to the action to take
        switch (PermissionStateSwitchMap.states[state - 1])
        {
            // Case 1 asks the system directly. The return skips the code after the switch, and the
            // result arrives in onRequestPermissionsResult().
            case 1:
                ActivityCompat.requestPermissions(activity, new String[] {
                    Manifest.permission.READ_PHONE_STATE
                }, 70);
                return;
            case 2:
                // Case 2 shows the phone rationale, and PhonePermissionListener receives the
                // outcome of that dialog.
                PermissionChecker.showPhonePermissionRationale(activity, new PhonePermissionListener(activity));
                return;
            case 3:
                // Case 3 shows the rationale text with a null listener and makes no request, so
                // nothing calls back into this activity.
                PermissionChecker.showRationaleDialog(activity, activity.getString(R.string.phone_permission_request_rationale), null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_terms_and_conditions);
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
        try
        {
            // Clears notification id 23565255 when the screen opens. Any exception is ignored so
            // that the layout setup below still runs.
            manager.cancel(23565255);
        }
        catch (Exception localException1)
        {
        }
        // The profile is read once here and used for both the link listener and the checkbox's
        // starting state.
        SyncProfile profile = ProfileManager.getInstance(this).getSelectedProfile();
        // decode bitmap
        Bitmap header = BitmapFactory.decodeResource(this.getResources(), R.drawable.header);
        // create new drawable from bitmap
        BitmapDrawable nev = new BitmapDrawable(this.getResources(), header);
        // adjust width/height mode
        nev.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.MIRROR);
        // apply the drawable
        ((TextView) findViewById(R.id.textHeader)).setBackgroundDrawable(nev);

        // setup text views
        TextView TextViewTnC01 = (TextView) findViewById(R.id.TextViewTnC01);
        TextViewTnC01.setVisibility(View.VISIBLE);
        TextViewTnC01.setText(AppConfig.getResourceString(R.string.tnc_text));
        final TextView TextViewTnC = (TextView) findViewById(R.id.TextViewTnC);
        // The link is an HTML anchor with an empty href, rendered through Html.fromHtml. Clicks
        // are handled by the listener on the whole TextView, not by the anchor.
        java.lang.StringBuilder builder = (new java.lang.StringBuilder()).append(AppConfig.getResourceString(R.string.tnc_link_text_pre));
        builder.append(" <a href=''> ").append(AppConfig.getResourceString(R.string.tnc_link_text))
            .append("</a>").append(AppConfig.getResourceString(R.string.tnc_link_text_post));
        TextViewTnC.setText(Html.fromHtml(builder.toString()));
        TextViewTnC.setOnClickListener(new TermsClickListener(this, profile));

        // setup OK and Exit buttons
        continueButton = (Button) findViewById(R.id.btnContinue);
        continueButton.setOnClickListener(new PhonePermissionClickListener(this));
        Button button = (Button) findViewById(R.id.btnCancel);
        button.setOnClickListener(new CancelClickListener(this));

        // Checkbox with T&C
        boolean tncChecked = AppConfig.getProfileBoolean("TermsAndConditions", profile, false);
        CheckBox CBox01 = (CheckBox) findViewById(R.id.CBox01);
        // The listener is set before setChecked, so a stored value of true goes through it as a
        // normal change. A stored false on an unchecked box triggers no callback.
        CBox01.setOnCheckedChangeListener(new app.sync.EnableOnCheckListener(this));
        CBox01.setChecked(tncChecked);
    }
    
    /**
     * The flag is committed synchronously before ScreenMain starts. The terms-checked event is
     * recorded after finish() and only when initStatistics returns true.
     */
    final void onTermsAccepted()
    {
        SharedPreferences prefs = getSharedPreferences("O3SISLauncherPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("hassub", true);
        editor.commit();
        Intent nextIntent = new Intent(this, ScreenMain.class);
        startActivity(nextIntent);
        finish();
        UpdateNotifier.getInstance();
        if (UpdateNotifier.initStatistics(this))
        {
            AnalyticsTracker.getInstance(this).recordTermsChecked();
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults)
    {
        // Results for any other request code are ignored, and no super call is made.
        if (requestCode == 70)
        {
            if (PermissionChecker.allGranted(grantResults))
            {
                AppLogger.writeTrace("ScreenTermsAndCondition:  READ_PHONE_STATE permission granted");
                onTermsAccepted();
            }
            else
            {
               AppLogger.writeTrace("ScreenTermsAndCondition: READ_PHONE_STATE permission denied");
                // A denial asks for the permission again, so onTermsAccepted is reached only after
                // a grant.
                PermissionChecker.requestPermission(this, Manifest.permission.READ_PHONE_STATE);
             }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        try
        {
            // A second notification, id 0xaa85, is cleared each time the screen starts, with
            // errors ignored as in onCreate.
            mNotifyMgr.cancel(0xaa85);
        }
        catch (Exception localException2)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

}
