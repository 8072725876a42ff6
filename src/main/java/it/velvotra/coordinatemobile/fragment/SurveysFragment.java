/*
 * Shows the surveys stored in the local database in a list, deletes one after a long press and a
 * confirmation dialog, and synchronizes with a floating button. A single Cursor field backs the
 * list adapter. onCreate opens it, onCreateView attaches the adapter, and refreshList closes and
 * replaces cursor and adapter on every resume, successful deletion and successful sync. Sync runs
 * in an AsyncTask that posts the surveys and then updates the layers off the UI thread, keeping
 * the screen on and a progress indicator visible until it finishes.
 */
package it.velvotra.coordinatemobile.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.activity.BaseActivity;
import it.velvotra.coordinatemobile.adapter.SurveyCursorAdapter;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.Survey;

import java.util.List;

import mbanje.kurt.fabbutton.FabButton;

public class SurveysFragment extends BaseFragment {

    private ListView listView = null;
    /**
     * Cursor feeding the current adapter; refreshList closes it before fetching a new one, so the
     * previous query result is released on each reload.
     */
    private Cursor cursor = null;
    private SurveyCursorAdapter adapter = null;
    private FabButton syncButton = null;

    public SurveysFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Ottiene la lista delle survey presente in DB
        cursor = DatabaseManager.getInstance().fetchSurveys();
        // Built before any view exists so that onCreateView can attach it directly.
        adapter = new SurveyCursorAdapter((BaseActivity) getActivity(), cursor);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_surveys, container, false);

        // Recupera la references al ListView, al Button di sync e al messagio di lista vuota
        listView = (ListView) v.findViewById(R.id.listView);
        // The list shows this view instead of rows when the adapter has zero surveys.
        listView.setEmptyView(v.findViewById(R.id.emptyView));
        listView.setAdapter(adapter);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // getSurvey can yield null for a position; then no dialog opens, but the long
                // press is still consumed below.
                final Survey s = adapter.getSurvey(position);
                if (s != null) {
                    new MaterialDialog.Builder(getActivity())
                            .content(R.string.dialog_delete_survey_msg)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    // Only a true result reloads the list, so the deleted row
                                    // disappears; on false the list is left as it was and a
                                    // failure message is shown.
                                    if (DatabaseManager.getInstance().deleteObject(Survey.class, s.getId())) {
                                        refreshList();
                                        Toast.makeText(getActivity(), R.string.survey_delete_success, Toast.LENGTH_LONG).show();
                                    }
                                    else {
                                        Toast.makeText(getActivity(), R.string.survey_delete_fail, Toast.LENGTH_LONG).show();
                                    }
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

                // Returning true marks the long press as handled, so the list does not also treat
                // it as a normal item click.
                return true;
            }
        });
        syncButton = (FabButton) v.findViewById(R.id.syncButton);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSyncClick();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        // Preferences are loaded again and the list rebuilt every time the fragment comes back to
        // the foreground.
        super.onResume();

        // Ricarica i dati di preferences
        SettingsManager.getInstance().load();

        // Ricrea la lista
        refreshList();
    }

    /**
     * Needs both onCreate (for cursor) and onCreateView (for listView) to have run. It builds a
     * fresh adapter on the new cursor rather than reusing the old one.
     */
    private void refreshList() {
        // Chiude il cursor precedente, ottiene la lista delle survey presente in DB e reimposta l'adapter
        cursor.close();
        cursor = DatabaseManager.getInstance().fetchSurveys();
        adapter = new SurveyCursorAdapter((BaseActivity) getActivity(), cursor);
        listView.setAdapter(adapter);
    }

    private void onSyncClick() {
        // Ottiene la lista di survey da sincronizzare
        List<Survey> surveys = DatabaseManager.getInstance().getSurveys();

        // Invia in backgound la lista e aggiorna i layer, params[0] = lista di survey
        // result = esito della sincronizzazione (true/false)
        new AsyncTask<List<Survey>, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) getActivity()).enableScreenOn();
                ((BaseActivity) getActivity()).showProgress();
            }

            @Override
            protected Boolean doInBackground(List<Survey>... params) {
                // Starting at true means an empty or null list skips the post and still goes on to
                // update the layers.
                Boolean success = true;
                List<Survey> surveys = params[0];
                if (surveys != null && surveys.size() > 0) {
                    success = DataManager.getInstance().postSurveys(params[0]);
                }
                if (success) {
                    // Layers are updated only if the post succeeded or there was nothing to post.
                    // For example, with 3 surveys and a failed post, success stays false and
                    // updateLayers is never called.
                    success = DataManager.getInstance().updateLayers();
                }
                return success;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                super.onPostExecute(success);

                // Il fragment non è più attaccato (schermo ruotato o chiuso): niente da aggiornare
                if (getActivity() == null) {
                    return;
                }

                ((BaseActivity) getActivity()).disableScreenOn();
                ((BaseActivity) getActivity()).dismissProgress();

                // Se la sincronizzazione è andata a buon fine ricarica la lista delle survey
                if (success) {
                    refreshList();
                    Toast.makeText(getActivity(), R.string.surveys_sync_success, Toast.LENGTH_LONG).show();
                }
            }
        }.execute(surveys);
    }
}
