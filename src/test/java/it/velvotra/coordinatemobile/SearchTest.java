/*
 * Checks the search section of NavigationActivity, a spinner of six layers above a list of their
 * features filtered by a SearchView. open selects the search item through onNavigationItemSelected
 * and keeps the fragment, spinner and list. select and type change the spinner or the query and
 * idle the looper so pending updates run before titles reads the adapter. titles joins the rows'
 * title texts with commas, so a whole result is compared in one assertion; spinner positions
 * follow the layer order checked in the first test.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import it.velvotra.coordinatemobile.activity.LayerInfoActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.manager.DataManager;

import org.junit.Test;

/** Searching the layers. */
public class SearchTest extends AppTest {

    private NavigationActivity nav;
    private Fragment search;
    private Spinner spinner;
    private ListView list;

    private void open() throws Exception {
        loggedIn();
        nav = launch(NavigationActivity.class);
        NavigationView nv = nav.findViewById(R.id.navigationView);
        nav.onNavigationItemSelected(nv.getMenu().findItem(R.id.navSearch));
        shadowOf(Looper.getMainLooper()).idle();
        search = nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        spinner = nav.findViewById(R.id.layersSpinner);
        list = nav.findViewById(R.id.listView);
    }

    /**
     * layer is the spinner position, from 0 for Allevamenti to 5 for Stazioni di campionamento.
     */
    private void select(int layer) {
        spinner.setSelection(layer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text into the search field, as the user does, and gives the codes listed. */
    private String type(String text) throws Exception {
        get(search, "searchView", SearchView.class).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
        return titles();
    }

    private String titles() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built through getView with no recycled view and its titleText appended
            // after a comma; an empty list gives an empty string.
            sb.append(sb.length() > 0 ? "," : "").append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.titleText)).getText());
        }
        return sb.toString();
    }

    private boolean searchShown() throws Exception {
        // Reads the fragment's searchItem menu item, visible on Ambiti and hidden on the three
        // layers listed whole.
        return get(search, "searchItem", MenuItem.class).isVisible();
    }

    @Test
    public void textFiltersAllevamentiAmbitiAndStazioniOthersAreListedWhole() throws Exception {
        open();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.append(spinner.getItemAtPosition(i)).append(';');
        }
        assertEquals("Allevamenti;Ambiti;Aree di divieto;Fonti inquinanti;Punti di campionamento;Stazioni di campionamento;", names.toString());
        assertEquals("IT091RM017", titles());
        assertEquals("IT091RM017", type("colle oppio"));
        // A code that matches nothing leaves the list empty.
        assertEquals("", type("IT091RM018"));
        select(1);
        assertTrue(searchShown());
        assertEquals("L01,M01", type(""));
        assertEquals("M01", type("castro"));
        assertEquals("L01", type("L0"));
        // The query is cleared before switching layer, so the next list is checked unfiltered.
        type("");
        select(5);
        assertEquals("SC-2018/003,SC-2018/004", titles());
        assertEquals("SC-2018/004", type("004"));
        // Positions 2 to 4 match whole[layer - 2]: their lists show every row regardless of the
        // search.
        String[] whole = { "Zona di rispetto di 150 m: divieto di campionamento",
                "Autofficina via Labicana,Stazione di servizio via Marsala", "PC-2018/014,PC-2018/015" };
        for (int layer = 2; layer <= 4; layer++) {
            select(layer);
            assertFalse(searchShown());
            assertEquals(whole[layer - 2], titles());
        }
    }

    @Test
    public void tappingARowOpensTheFeatureInLayerInfo() throws Exception {
        open();
        // the last row of each layer
        String[][] expected = { { "ALLEVAMENTO_KEY", "codice317", "IT091RM017" }, { "AMBITO_KEY", "codamb", "M01" },
                { "AREA_DIVIETO_KEY", "num_fonte", "FI-058091-001" }, { "FONTE_INQUINANTE_KEY", "codice", "FI-058091-002" },
                { "PUNTO_CAMPIONAMENTO_KEY", "nverbale", "PC-2018/015" }, { "STAZIONE_CAMPIONAMENTO_KEY", "nverbale", "SC-2018/004" } };
        for (int layer = 0; layer < 6; layer++) {
            select(layer);
            int last = list.getAdapter().getCount() - 1;
            // The last row is clicked by position and adapter id, as the list's click listener
            // receives them.
            list.performItemClick(null, last, list.getAdapter().getItemId(last));
            Intent i = shadowOf(nav).getNextStartedActivity();
            assertEquals(LayerInfoActivity.class.getName(), i.getComponent().getClassName());
            // The intent carries one extra, named after the layer, holding the feature as JSON
            // that DataManager's mapper reads back.
            assertEquals(1, i.getExtras().size());
            JsonNode model = DataManager.mapper.readTree(i.getStringExtra(expected[layer][0]));
            // Each expected row gives the extra name, the JSON field holding the feature's code,
            // and that code.
            assertEquals(expected[layer][2], model.get(expected[layer][1]).asText());
        }
    }
}
