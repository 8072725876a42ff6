/*
 * Lists the records of one layer type, chosen with a spinner, and opens the tapped record in
 * LayerInfoActivity. A single SearchCursorAdapter is created in onCreate and kept for the
 * fragment's whole life. The spinner listener and the SearchView text listener swap its cursor for
 * fresh DatabaseManager queries. Spinner positions 0 to 5 mean the same layer in every switch
 * here, so changing the order of R.array.layers means editing all four switches together. Menu
 * setup reads the spinner, so it depends on onCreateView having run, and each spinner change
 * rebuilds the menu so the search field fits the new layer.
 */
package it.velvotra.coordinatemobile.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.activity.BaseActivity;
import it.velvotra.coordinatemobile.activity.LayerInfoActivity;
import it.velvotra.coordinatemobile.adapter.SearchCursorAdapter;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.model.Allevamento;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.AreaDivieto;
import it.velvotra.coordinatemobile.model.FonteInquinante;
import it.velvotra.coordinatemobile.model.PuntoCampionamento;
import it.velvotra.coordinatemobile.model.StazioneCampionamento;

import org.apache.commons.lang3.StringUtils;

public class SearchFragment extends BaseFragment {

    /**
     * Menu item that holds the SearchView; it is replaced on every menu rebuild and hidden for
     * layers that have no text search.
     */
    MenuItem searchItem = null;
    private SearchView searchView = null;
    private ListView listView = null;
    /**
     * Its selected position is the layer selector read by the click, selection and query
     * listeners.
     */
    private Spinner layersSpinner = null;
    private ArrayAdapter<CharSequence> layersAdapter = null;
    /**
     * Shared by the list and all listeners; only its cursor is swapped, so the ListView never
     * needs a new adapter.
     */
    private SearchCursorAdapter listAdapter = null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the SearchView gets created at all.
        setHasOptionsMenu(true);
        layersAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.layers, android.R.layout.simple_spinner_item);
        layersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Starts with the position-0 query and a null query text, which matches the spinner's
        // first position before any selection is handled.
        listAdapter = new SearchCursorAdapter((BaseActivity) getActivity(), DatabaseManager.getInstance().fetchAllevamentiForSearch(null));
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_search, container, false);

        listView = (ListView) v.findViewById(R.id.listView);
        // The ListView shows this view whenever the adapter's cursor has no rows.
        listView.setEmptyView(v.findViewById(R.id.emptyView));
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // A null id means the row has no object to open, so the click is ignored.
                Long objId = listAdapter.getObjectId(position);
                if (objId != null) {
                    Intent i = new Intent(getActivity(), LayerInfoActivity.class);
                    // The spinner decides which table the id belongs to; the list cursor was
                    // loaded for the same position, so the two must agree.
                    int spinnerPos = layersSpinner.getSelectedItemPosition();
                    switch (spinnerPos) {
                        case 0:
                            // Each case loads the entity by id, turns it into a string with
                            // DataManager.mapper and passes it under its own extra key, so
                            // LayerInfoActivity can tell the type by which key is present. A
                            // missing entity, a blank string or any exception during serialization
                            // ends the click without starting anything.
                            Allevamento allevamento = DatabaseManager.getInstance().getAllevamento(objId);
                            if (allevamento != null) {
                                try {
                                    String allevamentoString = DataManager.mapper.writeValueAsString(allevamento);
                                    if (StringUtils.isNotBlank(allevamentoString)) {
                                        i.putExtra(LayerInfoActivity.ALLEVAMENTO_KEY, allevamentoString);
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 1:
                            // Same flow as position 0, with the entity passed under AMBITO_KEY.
                            Ambito ambito = DatabaseManager.getInstance().getAmbito(objId);
                            if (ambito != null) {
                                try {
                                    String ambitoString = DataManager.mapper.writeValueAsString(ambito);
                                    if (StringUtils.isNotBlank(ambitoString)) {
                                        i.putExtra(LayerInfoActivity.AMBITO_KEY, ambitoString);
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 2:
                            AreaDivieto areaDivieto = DatabaseManager.getInstance().getAreaDivieto(objId);
                            if (areaDivieto != null) {
                                try {
                                    String areaDivietoString = DataManager.mapper.writeValueAsString(areaDivieto);
                                    if (StringUtils.isNotBlank(areaDivietoString)) {
                                        i.putExtra(LayerInfoActivity.AREA_DIVIETO_KEY, areaDivietoString);
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 3:
                            FonteInquinante fonteInquinante = DatabaseManager.getInstance().getFonteInquinante(objId);
                            if (fonteInquinante != null) {
                                try {
                                    String fonteInquinanteString = DataManager.mapper.writeValueAsString(fonteInquinante);
                                    if (StringUtils.isNotBlank(fonteInquinanteString)) {
                                        i.putExtra(LayerInfoActivity.FONTE_INQUINANTE_KEY, fonteInquinanteString);
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 4:
                            PuntoCampionamento puntoCampionamento = DatabaseManager.getInstance().getPuntoCampionamento(objId);
                            if (puntoCampionamento != null) {
                                try {
                                    String puntoCampionamentoString = DataManager.mapper.writeValueAsString(puntoCampionamento);
                                    if (StringUtils.isNotBlank(puntoCampionamentoString)) {
                                        i.putExtra(LayerInfoActivity.PUNTO_CAMPIONAMENTO_KEY, puntoCampionamentoString);
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                        case 5:
                            // Last layer position; a position outside 0 to 5 matches no case and
                            // the click does nothing.
                            StazioneCampionamento stazioneCampionamento = DatabaseManager.getInstance().getStazioneCampionamento(objId);
                            if (stazioneCampionamento != null) {
                                try {
                                    String stazioneCampionamentoString = DataManager.mapper.writeValueAsString(stazioneCampionamento);
                                    if (StringUtils.isNotBlank(stazioneCampionamentoString)) {
                                        i.putExtra(LayerInfoActivity.STAZIONE_CAMPIONAMENTO_KEY, stazioneCampionamentoString);
                                        startActivity(i);
                                    }
                                } catch (Exception e) {
                                }
                            }
                            break;
                    }
                }
            }
        });

        // Assigned after the click listener is built; the listener reads it only at click time,
        // and menu setup reads it later still.
        layersSpinner = (Spinner) v.findViewById(R.id.layersSpinner);
        layersSpinner.setAdapter(layersAdapter);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        searchItem = menu.findItem(R.id.search);
        // Each inflation gives a new SearchView, so setupSearchView must attach its listener again
        // every time.
        searchView = (SearchView) searchItem.getActionView();
        // Both setup calls read layersSpinner, which onCreateView assigns, so the menu must not be
        // created before the view.
        setupSearchView();
        // The selection listener is installed only here, once searchView exists, because it reads
        // searchView's query.
        setupLayersSpinnerListener();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads the list when a layer is picked. Layers 0, 1 and 5 filter by the current query text,
     * and layers 2 to 4 are fetched whole with no text. The menu is then rebuilt so
     * setupSearchView can show or hide the search item for the new layer.
     */
    private void setupLayersSpinnerListener() {

        layersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchAllevamentiForSearch(searchView.getQuery().toString()));
                        break;
                    case 1:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchAmbiti(searchView.getQuery().toString()));
                        break;
                    case 2:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchAreeDivieto());
                        break;
                    case 3:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchFontiInquinanti());
                        break;
                    case 4:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchPuntiCampionamento());
                        break;
                    case 5:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchStazioniCampionamento(searchView.getQuery().toString()));
                        break;
                }
                // Triggers onCreateOptionsMenu again, which clears the query and resets the hint
                // and visibility for the new position. The cursor above was already loaded with
                // the query text as it stood before that reset.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Prepares the newly inflated SearchView: it is expanded and emptied. It is shown with a hint
     * only for layers that support text search (0, 1 and 5) and hidden for 2 to 4. Then the
     * live-filter listener is attached.
     */
    private void setupSearchView() {
        searchView.setIconified(false);
        // Cleared with submit set to false; the text listener is attached only afterwards, so this
        // reset runs no query.
        searchView.setQuery("", false);
        // A position outside 0 to 5 matches no case and leaves the item's visibility as it was
        // inflated.
        int position = layersSpinner.getSelectedItemPosition();
        switch (position) {
            case 0:
                searchItem.setVisible(true);
                searchView.setQueryHint("cerca per codice o nome");
                break;
            case 1:
                searchItem.setVisible(true);
                searchView.setQueryHint("cerca per codice o nome");
                break;
            case 2:
                searchItem.setVisible(false);
                break;
            case 3:
                searchItem.setVisible(false);
                break;
            case 4:
                searchItem.setVisible(false);
                break;
            case 5:
                searchItem.setVisible(true);
                searchView.setQueryHint("cerca per codice");
                break;

        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submission to the SearchView's default handling;
                // filtering already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Reads the position on every text change, so the filter always targets the layer
                // selected at that moment.
                int position = layersSpinner.getSelectedItemPosition();
                // Takes the text from the searchView field instead of the query argument.
                String fieldQuery = searchView.getQuery().toString();
                switch (position) {
                    case 0:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchAllevamentiForSearch(fieldQuery));
                        break;
                    case 1:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchAmbiti(fieldQuery));
                        break;
                    // Layers 2 to 4 have no text filter and their search item is hidden, so these
                    // branches leave the list unchanged.
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        break;
                    case 5:
                        listAdapter.setCursor(DatabaseManager.getInstance().fetchStazioniCampionamento(fieldQuery));
                        break;
                }
                // Returning false lets the SearchView apply its default behaviour as well.
                return false;
            }
        });
    }
}
