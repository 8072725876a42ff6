/*
 * Checks that DatabaseManager.resetLayers clears every layer table while leaving stored surveys
 * alone. The test starts from the logged-in state with layers downloaded, then stores one survey
 * before the reset.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.velvotra.coordinatemobile.manager.DatabaseManager;

import java.util.Date;

import org.junit.Test;

/** The local SpatiaLite database through DatabaseManager: what no screen's test shows. */
public class DatabaseManagerTest extends AppTest {

    @Test
    public void resetLayersKeepsTheSurveys() throws Exception {
        loggedIn();
        DatabaseManager dbm = DatabaseManager.getInstance();
        insertSurvey("rilievo", "gps", new Date(), 12.5, 41.9);
        assertTrue(dbm.resetLayers());
        // The six layer fetches are summed, so one assertion covers all of them; a leftover row in
        // any table makes the sum non-zero.
        assertEquals(0, dbm.fetchAmbiti(null).getCount() + dbm.fetchAllevamentiForSearch(null).getCount()
                + dbm.fetchAreeDivieto().getCount() + dbm.fetchFontiInquinanti().getCount()
                + dbm.fetchPuntiCampionamento().getCount() + dbm.fetchStazioniCampionamento(null).getCount());
        assertEquals(1, dbm.getSurveys().size());
    }
}
