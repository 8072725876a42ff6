/*
 * Fills card_survey views from cursor rows. Each row gives a label, a centroid stored as JSON that
 * is parsed into a Point and shown in the user's chosen coordinate format, a timestamp turned into
 * readable text, and a mode. getSurvey goes from a list position to that row's id and loads the
 * full Survey through DatabaseManager. New query results come in through setCursor.
 */
package it.velvotra.coordinatemobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.android.gms.maps.model.LatLng;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.activity.BaseActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.Point;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter to populate the surveys list
 */
public class SurveyCursorAdapter extends CursorAdapter {
    private BaseActivity activity = null;
    private TextView noteText = null;
    private String note = null;
    private TextView centroidText = null;
    private String centroid = null;
    private TextView dateText = null;
    private String date = null;
    private TextView modeText = null;
    private String mode = null;

    /**
     *  Constructor
     *  @param activity is the Activity that extends BaseActivity
     *  @param c is the cursor with the surveys
     */
    public SurveyCursorAdapter(BaseActivity activity, Cursor c) {
        super(activity, c, false);
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return activity.getLayoutInflater().inflate(R.layout.card_survey, parent, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        noteText = (TextView) view.findViewById(R.id.noteText);
        // The cursor must have label, centroid, timestamp and mode columns; a blank label clears
        // the text that a recycled view still shows, other blank values leave the view untouched.
        note = cursor.getString(cursor.getColumnIndex("label"));
        if (StringUtils.isNotBlank(note)) {
            noteText.setText(note);
        } else {
            noteText.setText("");
        }
        centroidText = (TextView) view.findViewById(R.id.centroidText);
        centroid = cursor.getString(cursor.getColumnIndex("centroid"));
        if (StringUtils.isNotBlank(centroid)) {
            Point c = null;
            try {
                // The column holds a JSON Point; on a parse error the stack trace is printed and
                // the centroid text is left as is, and binding goes on with the remaining fields.
                c = DataManager.mapper.readValue(centroid, new TypeReference<Point>() {});
                if (c != null) {
                    // The coordinate format is read from SettingsManager on every bind, so a
                    // changed setting shows as rows are rebound.
                    centroidText.setText(DataManager.stringFromCoordinates(new LatLng(c.getLatitude(), c.getLongitude()), SettingsManager.getInstance().getCoordinatesFormat().intValue()));
                }
            } catch (JsonParseException e1) {
                e1.printStackTrace();
            } catch (JsonMappingException e2) {
                e2.printStackTrace();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        dateText = (TextView) view.findViewById(R.id.dateText);
        date = cursor.getString(cursor.getColumnIndex("timestamp"));
        if (StringUtils.isNotBlank(date)) {
            // The stored string is converted again and is set only if the conversion gives
            // non-blank text.
            date = DataManager.dateStringToHumanDateString(date);
            if (StringUtils.isNotBlank(date)) {
                dateText.setText(date);
            }
        }

        modeText = (TextView) view.findViewById(R.id.modeText);
        mode = cursor.getString(cursor.getColumnIndex("mode"));
        if (StringUtils.isNotBlank(mode)) {
            // Only the two known modes set text: "video" gets the literal prefix plus the
            // manual-mode string, "gps" gets the gps string, and any other value leaves the view
            // unchanged.
            if (mode.equals("video")) {
                modeText.setText("Rilievo " + activity.getResources().getString(R.string.survey_mode_manual));
            } else if (mode.equals("gps")) {
                modeText.setText(R.string.survey_mode_gps);
            }
        }
    }

    /**
     * Set a new cursor, will swap the current Cursor with the new one and notify the observers
     * @param c is the new cursor
     */
    public void setCursor(Cursor c) {
        // changeCursor closes the old cursor before notifying the list to rebind.
        changeCursor(c);
        notifyDataSetChanged();
    }

    /**
     * Get survey object from db associated to position
     * @param position in the ListView
     * @return the Survey definition if found, null otherwise
     */
    public Survey getSurvey(int position) {
        Cursor c = getCursor();
        Survey s = null;
        // An out-of-range position returns null without touching the database; otherwise the row's
        // id is passed to DatabaseManager to load the full Survey.
        if (c.moveToPosition(position)) {
            Long id = c.getLong(c.getColumnIndex("id"));
            if (id != null) {
                s = DatabaseManager.getInstance().getSurvey(id);
            }
        }
        return s;
    }
}
