/*
 * Drives the login screen. Each edit to the username and password fields is written straight into
 * the SettingsManager singleton, and onResume refills the fields from it. onConfirm then reads the
 * credentials back from SettingsManager rather than from the views. A valid confirm runs login and
 * then the layer update on an AsyncTask, keeping the screen on with progress shown until it ends;
 * on success the settings are saved and NavigationActivity replaces this screen. Server status
 * codes arrive separately through onEventMainThread and become toasts, and a base URL must be set
 * in SettingsActivity before any request is tried.
 */
package it.velvotra.coordinatemobile.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.LoginRequestObj;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * LoginActivity shows the login UI to get credential to access in the server
 */
public class LoginActivity extends BaseActivity {
    /**
     * EditText that shows username
     */
    private EditText usernameText = null;

    /**
     * EditText that shows password
     */
    private EditText passwordText = null;

    /**
     * Button to confirm credential and to do the login
     */
    private Button loginButton = null;

    /**
     * Button to settings
     */
    private ImageButton settingsButton = null;

    /**
     * Coordinator view of the layout
     */
    private View coordinatorView = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        coordinatorView = findViewById(R.id.coordinatorView);

        usernameText = (EditText) findViewById(R.id.usernameText);
        usernameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Every change is mirrored into SettingsManager, including the setText calls in
                // onResume and onEventMainThread, so the stored username always follows the field;
                // clearing the field stores an empty string.
                SettingsManager.getInstance().setUsername(usernameText.getText().toString());
            }
        });

        passwordText = (EditText) findViewById(R.id.passwordText);
        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The password is mirrored the same way, and onConfirm depends on this because it
                // validates and sends the values held by SettingsManager, not the text in the
                // views.
                SettingsManager.getInstance().setPassword(passwordText.getText().toString());
            }
        });
        loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        settingsButton = (ImageButton) findViewById(R.id.settingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SettingsActivity.class));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        SettingsManager sm = SettingsManager.getInstance();
        String username = sm.getUsername();
        String password = sm.getPassword();
        // Blank stored values are skipped so they never overwrite what is already typed; setting
        // the text here also fires the watchers, which writes the same value back into
        // SettingsManager.
        if (StringUtils.isNotBlank(username)) {
            usernameText.setText(username);
        }
        if (StringUtils.isNotBlank(password)) {
            passwordText.setText(password);
        }
    }
    
    /**
     * Handles the status of a server response
     * @param event the Map with the arrived information from server, the status code is under key 100
     */
    @Override
    public void onEventMainThread(Map<Integer, Object> event) {
        // Events without key 100 are ignored; the value is unboxed by the cast, so it must be a
        // non-null Integer.
        if (event != null && event.containsKey(100)) {
            int status = (int) event.get(100);
            // Codes not listed, for example 200, show nothing; 999 shows the no-network text, and
            // 400, 403, 404, 422 and 500 all share the http500 message.
            switch (status) {
                case 999:
                    Toast.makeText(this, R.string.httpNoNetwork, Toast.LENGTH_LONG).show();
                    break;
                case 400:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 401:
                    Toast.makeText(this, R.string.http401, Toast.LENGTH_LONG).show();
                    // Clearing both fields also blanks the stored credentials through the
                    // watchers, so the next confirm fails validation until new ones are typed.
                    usernameText.setText("");
                    passwordText.setText("");
                    break;
                case 403:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 404:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 422:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 500:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Method that checks the fields to do the login. If the fields are correct it starts the request
     * of token to the server / if not shows an error message
     */
    private void onConfirm () {
        final SettingsManager sm = SettingsManager.getInstance();
        // Without a base URL no request is made and the user is sent to SettingsActivity instead.
        if (StringUtils.isBlank(sm.getBaseUrl())) {
            Toast.makeText(this, R.string.warning_missing_server, Toast.LENGTH_LONG).show();
            startActivity(new Intent(this, SettingsActivity.class));
        } else {
            // Both fields are checked before deciding, so each blank one gets its own error marker
            // in a single pass.
            Boolean isValid = true;
            if (StringUtils.isBlank(sm.getUsername())) {
                isValid = false;
                usernameText.setError(getResources().getString(R.string.mandatory_field));
            }

            if (StringUtils.isBlank(sm.getPassword())) {
                isValid = false;
                passwordText.setError(getResources().getString(R.string.mandatory_field));
            }

            if (isValid) {
                // The request object is built from the values held at this moment, before the
                // background work starts.
                final LoginRequestObj loginRequestObj = new LoginRequestObj(sm.getUsername(), sm.getPassword());
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // The screen stays on and progress is shown for the whole network
                        // sequence; onPostExecute undoes both whatever the outcome.
                        enableScreenOn();
                        showProgress();
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        Boolean success = false;
                        // Layers are refreshed only after a successful login, so the result is
                        // true only when both steps succeed and a failed login returns false
                        // without updating.
                        if (DataManager.getInstance().login(loginRequestObj)) {
                            success = DataManager.getInstance().updateLayers();
                        }
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        super.onPostExecute(success);
                        disableScreenOn();
                        dismissProgress();

                        // On failure no message is shown here and the login screen simply stays
                        // open.
                        if (success) {
                            // Settings are persisted only after login and layer update both
                            // succeed.
                            SettingsManager.getInstance().save();
                            Intent i = new Intent(LoginActivity.this, NavigationActivity.class);
                            // CLEAR_TOP with SINGLE_TOP reuses a NavigationActivity already in the
                            // back stack instead of stacking a new one, and finish removes the
                            // login screen so Back does not return to it.
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(i);
                            finish();
                        }
                    }
                }.execute();
            }
        }
    }
}
