/*
 * Base class for activities: subscribes each activity to the notification dispatcher between
 * onStart and onStop and reacts to HTTP status codes delivered as event maps. A 401 clears stored
 * credentials and returns to the login screen, while other listed codes show a toast. It also
 * offers a shared progress dialog, recursive disabling of a view tree, and a keep-screen-on toggle
 * that is cleared on every pause.
 */
package it.velvotra.coordinatemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.fragment.ProgressDialogFragment;
import it.velvotra.coordinatemobile.manager.NetworkManager;
import it.velvotra.coordinatemobile.manager.NotificationManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import java.util.Map;

public class BaseActivity extends AppCompatActivity {

    private FragmentManager fragmentManager = null;
    /**
     * Created in onCreate, so showProgress and dismissProgress only work after onCreate has run.
     */
    private ProgressDialogFragment progressDialogFragment = null;

    // Activity Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentManager = getSupportFragmentManager();
        progressDialogFragment = new ProgressDialogFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so events reach this activity only while it is
        // started.
        NotificationManager.getInstance().getDispatcher().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears whatever enableScreenOn set, so callers must enable it again after resuming.
        disableScreenOn();
    }

    @Override
    protected void onStop() {
        NotificationManager.getInstance().getDispatcher().unregister(this);
        super.onStop();
    }

    // Event bus
    public void onEventMainThread(Map<Integer, Object> event) {
        // key 100 carries the HTTP status code; 999 means no network
        if (event != null && event.containsKey(100)) {
            // The value under key 100 is cast to Integer and unboxed, so a null or non-Integer
            // value throws here.
            int status = (int) event.get(100);

            // Codes not listed, for example 200, fall through with no action.
            switch (status) {
                case 401:
                    // Credentials are cleared in both managers before redirecting, so the login
                    // screen starts without them.
                    SettingsManager.getInstance().invalidateCredentials();
                    NetworkManager.getInstance().clearCredentials();

                    Intent i = new Intent(this, LoginActivity.class);
                    // Together these flags reuse an existing LoginActivity in the task and finish
                    // the activities above it, instead of stacking a new one.
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                    finish();
                    break;
                case 999:
                    Toast.makeText(this, R.string.httpNoNetwork, Toast.LENGTH_LONG).show();
                    break;
                // Codes 400, 404, 403 and 422 all show the same message as 500.
                case 400:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 404:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 500:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 403:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
                case 422:
                    Toast.makeText(this, R.string.http500, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * Recurses into nested ViewGroups, so the given layout and every descendant end up disabled.
     * An exception is printed and stops the traversal at that point.
     */
    public void disableActivityInteraction(ViewGroup layout) {
        try {
            layout.setEnabled(false);

            for (int i = 0; i < layout.getChildCount(); ++i) {
                View child = layout.getChildAt(i);

                if (child instanceof ViewGroup) {
                    disableActivityInteraction((ViewGroup) child);
                } else {
                    child.setEnabled(false);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void showProgress() {
        // The fixed tag identifies the dialog inside the fragment manager.
        progressDialogFragment.show(fragmentManager, "PROGRESS_DIALOG_TAG");
    }

    public void dismissProgress() {
        progressDialogFragment.dismiss();
    }

    public void enableScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void disableScreenOn() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
