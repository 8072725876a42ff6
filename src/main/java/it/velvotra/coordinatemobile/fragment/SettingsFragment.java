/*
 * Edits the settings held by SettingsManager: base URL, survey mode, coordinate format, two circle
 * radii, a location distance and a location interval. onCreateView builds the form, and onResume
 * loads the stored values into it each time the fragment comes back to the foreground. The confirm
 * button runs onConfirm, which validates, writes every value back, refreshes PositionManager's
 * location request and saves. Each numeric setting is a SeekBar whose progress counts fixed-size
 * steps (SettingsManager's *_STEP), converted by the three helpers at the end.
 */
package it.velvotra.coordinatemobile.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.activity.SettingsActivity;
import it.velvotra.coordinatemobile.manager.NetworkManager;
import it.velvotra.coordinatemobile.manager.PositionManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class SettingsFragment extends BaseFragment {

    /**
     * Integer tags that the shared seekBarListener switches on to tell which bar moved. Every bar
     * using that listener must carry one of them, because the tag is cast and unboxed.
     */
    private static final int INNER_RADIUS_TAG = 1000;
    private static final int OUTER_RADIUS_TAG = 1001;
    private static final int LOCATION_METERS_TAG = 1002;
    private static final int LOCATION_INTERVAL_TAG = 1003;
    private EditText baseUrlText = null;
    private TextView surveyModeTitle = null;
    private Spinner surveyModSpinner = null;
    private TextView coordinatesFormatTitle = null;
    private Spinner coordinatesFormatSpinner = null;
    private View innerRadiusView = null;
    private TextView innerRadiusTitle = null;
    private SeekBar innerRadiusBar = null;
    private TextView innerRadiusText = null;
    private TextView innerRadiusUnit = null;
    private View outerRadiusView = null;
    private TextView outerRadiusTitle = null;
    private SeekBar outerRadiusBar = null;
    private TextView outerRadiusText = null;
    private TextView outerRadiusUnit = null;
    private View metersView = null;
    private TextView metersTitle = null;
    private SeekBar metersBar = null;
    private TextView metersText = null;
    private TextView metersUnit = null;
    private View intervalView = null;
    private TextView intervalTitle = null;
    private SeekBar intervalBar = null;
    private TextView intervalText = null;
    private TextView intervalUnit = null;
    private Button confirmButton = null;
    private CoordinatorLayout coordinatorView = null;
    /**
     * One listener for all four bars, created in onCreate so it already exists when onCreateView
     * attaches it.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Turns progress back into the real value with the same step size used in setMax.
                // For example, progress 7 shows 700 on the inner bar and 7 on the interval bar.
                switch ((Integer) seekBar.getTag()) {
                    case INNER_RADIUS_TAG:
                        innerRadiusText.setText(String.valueOf(getValueFromProgress(progress, SettingsManager.INNER_RADIUS_STEP)));
                        break;
                    case OUTER_RADIUS_TAG:
                        outerRadiusText.setText(String.valueOf(getValueFromProgress(progress, SettingsManager.OUTER_RADIUS_STEP)));
                        break;
                    case LOCATION_METERS_TAG:
                        metersText.setText(String.valueOf(getValueFromProgress(progress, SettingsManager.LOCATION_METERS_STEP)));
                        break;
                    case LOCATION_INTERVAL_TAG:
                        intervalText.setText(String.valueOf(getValueFromProgress(progress, SettingsManager.LOCATION_INTERVAL_STEP)));
                        break;
                }
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {}
        };
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        // Inside NavigationActivity the base URL row is hidden, but baseUrlText is still filled by
        // onResume and still required by onConfirm.
        if (getActivity() instanceof NavigationActivity) {
            v.findViewById(R.id.baseUrlContainer).setVisibility(View.GONE);
        }

        baseUrlText = (EditText) v.findViewById(R.id.baseUrlText);
        surveyModeTitle = (TextView) v.findViewById(R.id.surveyModeTitle);
        surveyModeTitle.setText(getResources().getString(R.string.survey_mode_setting));
        // The order of this array fixes the spinner positions: 0 is the manual label and 1 the GPS
        // label. onResume and onConfirm map these positions to stored strings.
        String[] surveyModArray = {
                getResources().getString(R.string.survey_mode_manual),
                getResources().getString(R.string.survey_mode_gps)
        };
        surveyModSpinner = (Spinner) v.findViewById(R.id.surveyModSpinner);
        ArrayAdapter<String> surveyModAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, surveyModArray);
        surveyModAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        surveyModSpinner.setAdapter(surveyModAdapter);

        coordinatesFormatTitle = (TextView) v.findViewById(R.id.coordinatesFormatTitle);
        coordinatesFormatTitle.setText(getResources().getString(R.string.coordinates_format_setting));
        // onResume and onConfirm map positions 0, 1 and 2 to stored formats 1, 2 and 3.
        String[] coordinatesFormatArray = {
                getResources().getString(R.string.coordinates_format_decimal),
                getResources().getString(R.string.coordinates_format_sexagesimal),
                getResources().getString(R.string.coordinates_format_nautical)
        };
        coordinatesFormatSpinner = (Spinner) v.findViewById(R.id.coordinatesFormatSpinner);
        ArrayAdapter<String> coordinatesFormatAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, coordinatesFormatArray);
        coordinatesFormatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        coordinatesFormatSpinner.setAdapter(coordinatesFormatAdapter);

        innerRadiusView = v.findViewById(R.id.innerRadiusView);
        // The four slider rows reuse one sub-layout, so each title, bar, value and unit is looked
        // up inside its own row view rather than in v.
        innerRadiusTitle = (TextView) innerRadiusView.findViewById(R.id.title);
        innerRadiusTitle.setText(getResources().getString(R.string.inner_circle_setting));
        innerRadiusBar = (SeekBar) innerRadiusView.findViewById(R.id.bar);
        innerRadiusBar.setTag(INNER_RADIUS_TAG);
        // The max is a step count: 2000 / 100 gives 20, so the bar spans 0 to 2000 in steps of
        // 100.
        innerRadiusBar.setMax(getStepsCount(SettingsManager.INNER_RADIUS_MAX, SettingsManager.INNER_RADIUS_STEP));
        innerRadiusBar.setOnSeekBarChangeListener(seekBarListener);
        innerRadiusText = (TextView) innerRadiusView.findViewById(R.id.value);
        innerRadiusUnit = (TextView) innerRadiusView.findViewById(R.id.unit);
        innerRadiusUnit.setText(R.string.meters);

        outerRadiusView = v.findViewById(R.id.outerRadiusView);
        outerRadiusTitle = (TextView) outerRadiusView.findViewById(R.id.title);
        outerRadiusTitle.setText(getResources().getString(R.string.outer_circle_setting));
        outerRadiusBar = (SeekBar) outerRadiusView.findViewById(R.id.bar);
        outerRadiusBar.setTag(OUTER_RADIUS_TAG);
        // 5000 / 200 gives 25 steps of 200.
        outerRadiusBar.setMax(getStepsCount(SettingsManager.OUTER_RADIUS_MAX, SettingsManager.OUTER_RADIUS_STEP));
        outerRadiusBar.setOnSeekBarChangeListener(seekBarListener);
        outerRadiusText = (TextView) outerRadiusView.findViewById(R.id.value);
        outerRadiusUnit = (TextView) outerRadiusView.findViewById(R.id.unit);
        outerRadiusUnit.setText(R.string.meters);

        metersView = v.findViewById(R.id.metersView);
        metersTitle = (TextView) metersView.findViewById(R.id.title);
        metersTitle.setText(getResources().getString(R.string.meters_setting));
        metersBar = (SeekBar) metersView.findViewById(R.id.bar);
        metersBar.setTag(LOCATION_METERS_TAG);
        // 500 / 20 gives 25 steps of 20.
        metersBar.setMax(getStepsCount(SettingsManager.LOCATION_METERS_MAX, SettingsManager.LOCATION_METERS_STEP));
        metersBar.setOnSeekBarChangeListener(seekBarListener);
        metersText = (TextView) metersView.findViewById(R.id.value);
        metersUnit = (TextView) metersView.findViewById(R.id.unit);
        metersUnit.setText(R.string.meters);

        intervalView = v.findViewById(R.id.intervalView);
        intervalTitle = (TextView) intervalView.findViewById(R.id.title);
        intervalTitle.setText(getResources().getString(R.string.interval_setting));
        intervalBar = (SeekBar) intervalView.findViewById(R.id.bar);
        intervalBar.setTag(LOCATION_INTERVAL_TAG);
        // 10 / 1 gives 10 steps, so the interval runs from 0 to 10 seconds one second at a time.
        intervalBar.setMax(getStepsCount(SettingsManager.LOCATION_INTERVAL_MAX, SettingsManager.LOCATION_INTERVAL_STEP));
        intervalBar.setOnSeekBarChangeListener(seekBarListener);
        intervalText = (TextView) intervalView.findViewById(R.id.value);
        intervalUnit = (TextView) intervalView.findViewById(R.id.unit);
        intervalUnit.setText(R.string.seconds);

        confirmButton = (Button) v.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Validation and saving happen only on this button; moving a bar changes just the
                // displayed value.
                onConfirm();
            }
        });

        coordinatorView = (CoordinatorLayout) v.findViewById(R.id.coordinatorView);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        SettingsManager sm = SettingsManager.getInstance();

        // Clears any error left by a failed confirm before the form is shown again.
        baseUrlText.setError(null);

        // A blank stored URL leaves whatever text the field already holds.
        if (StringUtils.isNotBlank(sm.getBaseUrl())) {
            baseUrlText.setText(sm.getBaseUrl());
        }

        // setProgress can fire seekBarListener and overwrite the text with progress times step, so
        // the exact stored value is written after it. Integer division truncates: a stored 250
        // puts the bar at step 2 (200) while the text shows 250.
        innerRadiusBar.setProgress(getStepFromValue(sm.getInnerCircleRadius(), SettingsManager.INNER_RADIUS_STEP));
        innerRadiusText.setText(String.valueOf(sm.getInnerCircleRadius()));

        outerRadiusBar.setProgress(getStepFromValue(sm.getOuterCircleRadius(), SettingsManager.OUTER_RADIUS_STEP));
        outerRadiusText.setText(String.valueOf(sm.getOuterCircleRadius()));

        metersBar.setProgress(getStepFromValue(sm.getLocationMeters(), SettingsManager.LOCATION_METERS_STEP));
        metersText.setText(String.valueOf(sm.getLocationMeters()));

        intervalBar.setProgress(getStepFromValue(sm.getLocationInterval(), SettingsManager.LOCATION_INTERVAL_STEP));
        intervalText.setText(String.valueOf(sm.getLocationInterval()));

        // A stored "video" selects position 0 and "gps" selects position 1; any other value keeps
        // the current selection.
        if (sm.getSurveyMode().equals("video")) {
            surveyModSpinner.setSelection(NumberUtils.INTEGER_ZERO, true);
        } else if (sm.getSurveyMode().equals("gps")) {
            surveyModSpinner.setSelection(NumberUtils.INTEGER_ONE, true);
        }

        // Stored formats 1, 2 and 3 select positions 0, 1 and 2; any other value keeps the current
        // selection.
        if (sm.getCoordinatesFormat().equals(SettingsManager.COORDINATES_MODE_DECIMAL)) {
            coordinatesFormatSpinner.setSelection(NumberUtils.INTEGER_ZERO, true);
        } else if (sm.getCoordinatesFormat().equals(SettingsManager.COORDINATES_MODE_SEXAGESIMAL)) {
            coordinatesFormatSpinner.setSelection(NumberUtils.INTEGER_ONE, true);
        } else if (sm.getCoordinatesFormat().equals(SettingsManager.COORDINATES_MODE_NAUTICAL)) {
            coordinatesFormatSpinner.setSelection(2, true);
        }
    }

    /**
     * Saves the form only when the base URL is not blank. Otherwise it marks the field with the
     * mandatory-field error and returns without writing anything.
     */
    private void onConfirm() {
        Boolean isValid = true;
        SettingsManager sm = SettingsManager.getInstance();
        PositionManager pm = PositionManager.getInstance();
        if (StringUtils.isBlank(baseUrlText.getText().toString())) {
            isValid = false;
            baseUrlText.setError(getResources().getString(R.string.mandatory_field));
        }
        if (isValid) {
            // The reverse of the mapping in onResume; these positions must follow the array order
            // built in onCreateView.
            switch (surveyModSpinner.getSelectedItemPosition()) {
                case 0:
                    sm.setSurveyMode("video");
                    break;
                case 1:
                    sm.setSurveyMode("gps");
                    break;
            }
            switch (coordinatesFormatSpinner.getSelectedItemPosition()) {
                case 0:
                    sm.setCoordinatesFormat(SettingsManager.COORDINATES_MODE_DECIMAL);
                    break;
                case 1:
                    sm.setCoordinatesFormat(SettingsManager.COORDINATES_MODE_SEXAGESIMAL);
                    break;
                case 2:
                    sm.setCoordinatesFormat(SettingsManager.COORDINATES_MODE_NAUTICAL);
                    break;
            }
            // Values are rebuilt from bar progress, so a saved value is always a multiple of its
            // step; for example, inner progress 12 saves 1200.
            sm.setInnerCircleRadius(getValueFromProgress(innerRadiusBar.getProgress(), SettingsManager.INNER_RADIUS_STEP));
            sm.setOuterCircleRadius(getValueFromProgress(outerRadiusBar.getProgress(), SettingsManager.OUTER_RADIUS_STEP));
            sm.setLocationMeters(getValueFromProgress(metersBar.getProgress(), SettingsManager.LOCATION_METERS_STEP));
            sm.setLocationInterval(getValueFromProgress(intervalBar.getProgress(), SettingsManager.LOCATION_INTERVAL_STEP));
            // Called after the new distance and interval are set on SettingsManager and before
            // save.
            pm.refreshLocationRequestSettings();
            // The URL is normalised before it is stored, so the stored value always ends with a
            // slash.
            String baseUrl = sanitizeBaseUrl(baseUrlText.getText().toString());
            sm.setBaseUrl(baseUrl);
            sm.save();
            Toast.makeText(getActivity(), R.string.settingsSaved, Toast.LENGTH_LONG).show();
            // Outside SettingsActivity the fragment stays on screen after saving.
            if (getActivity() instanceof SettingsActivity) {
                getActivity().finish();
            }
        }
    }

    /**
     * Prefixes the http scheme when neither scheme string appears anywhere in the text, and
     * appends a trailing slash when one is missing. So a bare host name gains both, while a value
     * that already contains a scheme and ends with a slash comes back unchanged.
     */
    private String sanitizeBaseUrl(final String baseUrl) {
        String newBaseUrl = baseUrl;
        if (!StringUtils.contains(newBaseUrl, NetworkManager.HTTP) && !StringUtils.contains(newBaseUrl, NetworkManager.HTTPS)) {
            newBaseUrl = NetworkManager.HTTP + newBaseUrl;
        }
        if (!StringUtils.endsWith(newBaseUrl, "/")) {
            newBaseUrl = newBaseUrl + "/";
        }
        return newBaseUrl;
    }

    /**
     * Step index to real value; for example, progress 3 with step 200 gives 600.
     */
    private Integer getValueFromProgress(final Integer progress, final Integer stepValue) {
        return progress * stepValue;
    }

    /**
     * Real value to step index by integer division, so any remainder is dropped; for example, 730
     * with step 100 gives 7.
     */
    private Integer getStepFromValue(final Integer value, final Integer stepValue) {
        return value / stepValue;
    }

    /**
     * Same division, used for the SeekBar max; for example, 5000 with step 200 gives 25.
     */
    private Integer getStepsCount(final Integer maxValue, final Integer stepValue) {
        return maxValue / stepValue;
    }
}
