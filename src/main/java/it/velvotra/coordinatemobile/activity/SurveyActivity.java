/*
 * Shows a form for labelling the survey that DataManager currently holds. The note field writes
 * every change straight into that survey's label and is prefilled with default text built from the
 * Ambito code found at the survey's centroid and from its timestamp. Saving needs a non-blank
 * label, serializes the survey geometry, inserts the survey through DatabaseManager and returns to
 * NavigationActivity. Back asks for confirmation and then returns without inserting anything. The
 * current survey must be set in DataManager before this activity starts, because onCreate uses it
 * at once.
 */
package it.velvotra.coordinatemobile.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.model.LatLng;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.Survey;

import org.apache.commons.lang3.StringUtils;

/**
 * SurveyActivity show a form to enter the information for creating a new survey
 */
public class SurveyActivity extends BaseActivity {
    /**
     * This is the object DataManager returned at creation, so label edits land directly on it.
     */
    private Survey currentSurvey = null;
    private EditText noteText = null;
    private Button saveButton = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        currentSurvey = DataManager.getInstance().getCurrentSurvey();
        noteText = (EditText) findViewById(R.id.noteText);
        noteText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is registered before the default text is set at the end of onCreate,
                // so the prefilled text also becomes the label.
                currentSurvey.setLabel(noteText.getText().toString());
            }
        });
        saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClick();
            }
        });
        // Example: with codamb A1 and a readable timestamp the text becomes "Ambito A1 - "
        // followed by the date; with only a date it is just the date; with neither it is empty,
        // which leaves the label empty and blocks saving.
        StringBuilder  sb = new StringBuilder();
        if (currentSurvey.getCentroid() != null) {
            // The centroid is converted to a LatLng to look up an Ambito for that point; a null
            // result or a blank code adds nothing.
            Ambito ambito = DatabaseManager.getInstance().getAmbitoFromTap(new LatLng(currentSurvey.getCentroid().getLatitude(), currentSurvey.getCentroid().getLongitude()));
            if (ambito != null && StringUtils.isNotBlank(ambito.getCodamb())) {
                sb.append("Ambito").append(" ").append(ambito.getCodamb());
            }
        }
        if (currentSurvey.getTimestamp() != null) {
            String date = DataManager.humanReadableStringFromDate(currentSurvey.getTimestamp());
            if (StringUtils.isNotBlank(date)) {
                // The separator is added only when the Ambito part is already present.
                if (StringUtils.isNotBlank(sb.toString())) {
                    sb.append(" - ");
                }
                sb.append(date);
            }
        }
        noteText.setText(sb.toString());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Method called by the button to save the current survey
     */
    private void onSaveClick() {
        Boolean isValid = true;
        DatabaseManager dbm = DatabaseManager.getInstance();
        DataManager dm = DataManager.getInstance();

        // Validation reads the label from the survey, not from the field; the two match because of
        // the watcher.
        if (StringUtils.isBlank(currentSurvey.getLabel())) {
            isValid = false;
            noteText.setError(getResources().getString(R.string.mandatory_field));
        }

        if (isValid) {
            // insertSurvey runs only if serializeGeometry returned true; if either returns false
            // the failure toast is shown and the form stays open for another try.
            if (dm.getCurrentSurvey().serializeGeometry() && dbm.insertSurvey(dm.getCurrentSurvey())) {
                Toast.makeText(this, R.string.survey_save_success, Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, NavigationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            } else {
                Toast.makeText(this, R.string.survey_save_fail, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving this screen without saving needs confirmation; cancel only dismisses the dialog.
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(R.string.dialog_exit_survey_msg)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        Intent i = new Intent(SurveyActivity.this, NavigationActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(i);
                        finish();
                    }
                })
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }
}
