/*
 * Binds search-result rows from a Cursor to card_search views using the optional title and snippet
 * columns, and maps a list position back to that row's id column. Each new result Cursor is
 * swapped in through setCursor.
 */
package it.velvotra.coordinatemobile.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.activity.BaseActivity;

import org.apache.commons.lang3.StringUtils;

/**
 * Adapter to populate the search box
 */
public class SearchCursorAdapter extends CursorAdapter {
    private BaseActivity activity = null;
    private TextView titleText = null;
    private String title = null;
    private TextView snippetText = null;
    private String snippet = null;

    /**
     *  Constructor
     *  @param activity is the Activity that extends BaseActivity
     *  @param c is the cursor from result search
     */
    public SearchCursorAdapter(BaseActivity activity, Cursor c) {
        // With autoRequery false the adapter never requeries the cursor itself, so new data must
        // arrive through setCursor.
        super(activity, c, false);
        this.activity = activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return activity.getLayoutInflater().inflate(R.layout.card_search, parent, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        titleText = (TextView) view.findViewById(R.id.titleText);
        title = "";
        // A missing column (index -1) and a null or blank value are treated alike, so the view
        // always gets a string and an empty value replaces any text left from a recycled view.
        int index = cursor.getColumnIndex("title");
        if (index > -1 && StringUtils.isNotBlank(cursor.getString(index))) {
            title = cursor.getString(index);
        }
        titleText.setText(title);

        snippetText = (TextView) view.findViewById(R.id.snippetText);
        snippet = "";
        index = cursor.getColumnIndex("snippet");
        if (index > -1 && StringUtils.isNotBlank(cursor.getString(index))) {
            snippet = cursor.getString(index);
        }
        snippetText.setText(snippet);
    }

    /**
     * Set a new cursor, will swap the current Cursor with the new one and notify the observers
     * @param c is the new cursor
     */
    public void setCursor(Cursor c) {
        // changeCursor closes the previous cursor, so callers must not keep using it afterwards.
        changeCursor(c);
        notifyDataSetChanged();
    }

    /**
     * Return the column id for the item of ListView
     * @param position is the position of the item
     * @return the id of the element in the db
     */
    public Long getObjectId(int position)
    {
        Cursor cursor = getCursor();
        Long id = null;
        // An out-of-range position returns null; the cursor must contain an id column for getLong
        // to read.
        if (cursor.moveToPosition(position)) {
            id = cursor.getLong(cursor.getColumnIndex("id"));
        }
        return id;
    }
}
