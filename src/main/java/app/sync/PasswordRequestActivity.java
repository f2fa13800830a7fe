/*
 * Shows a request-password screen whose OK button leads on to the MSISDN login screen. finish is
 * overridden so every call to it, the OK button included, first starts MsisdnLoginActivity.
 */
package app.sync;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mtn.savemycontacts.R;

public class PasswordRequestActivity extends BaseActivity implements View.OnClickListener
{
    private Button okButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // loading is cleared before the base onCreate runs.
        loading = false;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_request_password);

        AppLogger.writeTrace("SWITCHING TO REQUEST PASSWORD SCREEN");

        okButton = (Button) findViewById(R.id.btnOK);
        okButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v == okButton)
            finish();
    }

    @Override
    public void finish()
    {
        Intent intent = new Intent(this, MsisdnLoginActivity.class);
        startActivity(intent);
        super.finish();
    }

    @Override
    protected void onStop()
    {
        // Calls the base finish directly, so leaving the foreground closes the screen without
        // opening the login screen.
        super.finish();
        super.onStop();
    }
}
