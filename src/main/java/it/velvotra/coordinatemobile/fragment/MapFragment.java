/*
 * Shows a Google map with the user's position, the stored surveys and several database layers, and
 * drives the recording of a new survey. Each camera change restarts a one-second delay. When it
 * runs out, a background task fills the layer lists and the PolygonOptions maps. Its result step
 * then turns them into polygons and markers, kept in maps from Polygon or Marker to model so that
 * taps and info-window clicks can find the object. Recording moves through idle, recording and
 * completed states held by DataManager. Points come from location events in "gps" mode or from map
 * taps in "video" mode, collect in pointsPool and are redrawn as a polyline. After the point or
 * line dialog, a centroid marker and two circles appear, and the next button press clears them and
 * opens SurveyActivity.
 */
package it.velvotra.coordinatemobile.fragment;

import android.animation.Animator;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.activity.BaseActivity;
import it.velvotra.coordinatemobile.activity.LayerInfoActivity;
import it.velvotra.coordinatemobile.activity.SurveyActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.PositionManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.Allevamento;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.AreaDivieto;
import it.velvotra.coordinatemobile.model.FonteInquinante;
import it.velvotra.coordinatemobile.model.PuntoCampionamento;
import it.velvotra.coordinatemobile.model.StazioneCampionamento;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.LineString;
import it.velvotra.coordinatemobile.model.geojson.Point;
import it.velvotra.coordinatemobile.util.ScaleBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mbanje.kurt.fabbutton.FabButton;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

import org.apache.commons.lang3.StringUtils;

public class MapFragment extends BaseFragment {
    /**
     * Accuracy thresholds in metres, compared against the truncated int accuracy. For example, 15
     * is high, 16 to 50 is medium, and 51 or more is low.
     */
    private static final int HIGH_PRECISION_THRESHOLD = 15;
    private static final int MEDIUM_PRECISION_THRESHOLD = 50;
    /**
     * Milliseconds for each half of the info stripe animation, so a full text change (slide out,
     * then slide back) takes about 300 ms.
     */
    private static final int ANIMATION_STRIPE_DURATION = 150;
    /**
     * Milliseconds of camera stillness required before layers are queried. Every new camera change
     * restarts this wait.
     */
    private static final int LAYERS_REDRAW_DELAY = 1000;
    /**
     * Zoom level from which layers are loaded and polygon taps are tested. Below it the layer
     * lists stay empty and the zoom hint may show.
     */
    private static final double LAYERS_ZOOM_THRESHOLD = 12;

    // Constant and variables
    private MapView mapView = null;
    /**
     * Obtained in onCreateView; the helpers that check it for null do nothing before then.
     */
    private GoogleMap map = null;
    /**
     * Last known position. It is set from PositionManager in onCreate and replaced by every
     * location event, and it is read without null checks in onCreateView and the location button.
     */
    private Location userLocation = null;
    private Marker userLocationMarker = null;
    private ImageButton userLocationButton = null;
    private FabButton surveyButton = null;
    /**
     * Points of the survey being recorded, in recording order. They are built longitude first,
     * then latitude, and emptied at the start of each survey and by clearSurveyLayers.
     */
    private List<Point> pointsPool = new ArrayList<Point>();
    /**
     * Marker drawn at each survey point, paired with its position. drawSurveyGeometry rebuilds it
     * in full on every new point.
     */
    private Map<Marker, LatLng> pointsMap = new HashMap<Marker, LatLng>();
    /**
     * Polyline of the survey being recorded. It is replaced on each redraw and removed for point
     * surveys or when survey layers are cleared.
     */
    private Polyline lineString;
    private ScaleBar scaleBar = null;
    private ImageView precisionMeter = null;
    private TextView precisionLabel = null;
    private TextView infoStripe = null;
    private TextView layersZoomHint = null;
    /**
     * Last position reported by the camera listener. It is null until the first camera change;
     * setupLayersZoomHint checks for that.
     */
    private CameraPosition currentCamPosition;
    /**
     * Centroid marker and circles shown after the survey type is chosen. clearSurveyLayers removes
     * them.
     */
    private Marker centroidMarker = null;
    private Circle innerCircle = null;
    private Circle outerCircle = null;
    /**
     * Debounce pair: the same runnable instance is posted and removed, so removeCallbacks can
     * cancel a pending redraw.
     */
    private Handler updateLayersHandler;
    private Runnable updateLayersRunnable;
    /** Number of the last layers task started: an older one draws nothing, a newer one fills the layers. */
    private int layersTaskCount = 0;
    /**
     * Made visible when a layers task starts and hidden only by the newest task's result.
     */
    private MaterialProgressBar progressBar = null;
    /**
     * Marker added at a tap point so a polygon layer can show an info window. It is removed on
     * camera changes, new taps, layer reloads and survey button presses.
     */
    private Marker infoMarker = null;
    /**
     * Model of the polygon last tapped. The info-window click reads it for polygon layers, because
     * the tap marker is not in any layer map; camera changes, reloads and the survey button reset
     * it.
     */
    private Object selectedLayer = null;
    /**
     * Stored surveys, plus the marker drawn for each one.
     */
    private List<Survey> surveys = new ArrayList<>();
    private Map<Marker, Survey> surveyMap = new HashMap<>();

    // Layers
    private List<Allevamento> allevamenti = new ArrayList<>();
    /**
     * Polygons currently on the map, keyed to their model. addAllevamenti fills this map and
     * clearAllevamenti empties it, removing the shapes.
     */
    private Map<Polygon, Allevamento> allevamentiMap = new HashMap<>();
    /**
     * Polygon options built in the background task and keyed to their model. addAllevamenti
     * converts them to polygons on the main thread and then empties the map.
     */
    private Map<PolygonOptions, Allevamento> allevamentiPolygonMap = new HashMap<>();

    /**
     * Same list, drawn-polygon map and pending-options map scheme as the previous layer.
     */
    private List<Ambito> ambiti = new ArrayList<>();
    private Map<Polygon, Ambito> ambitiMap = new HashMap<>();
    private Map<PolygonOptions, Ambito> ambitiPolygonMap = new HashMap<>();

    /**
     * Same three-part scheme as the other polygon layers.
     */
    private List<AreaDivieto> areeDivieto = new ArrayList<>();
    private Map<Polygon,AreaDivieto> areeDivietoMap = new HashMap<>();
    private Map<PolygonOptions,AreaDivieto> areeDivietoPolygonMap = new HashMap<>();

    /**
     * Point layers keep only a list and a marker map. The add methods create markers straight from
     * the list, with no options stage.
     */
    private List<FonteInquinante> fonti = new ArrayList<>();
    private Map<Marker, FonteInquinante> fontiMap = new HashMap<>();

    private List<PuntoCampionamento> puntiCampionamento = new ArrayList<>();
    private Map<Marker, PuntoCampionamento> puntiCampionamentoMap = new HashMap<>();

    private List<StazioneCampionamento> stazioniCampionamento = new ArrayList<>();
    private Map<Marker, StazioneCampionamento> stazioniCampionamentoMap = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The options menu supplies the filter and map-type items handled below.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Get user's location
        userLocation = PositionManager.getInstance().getCurrentLocation();

        // Map layers
        updateLayersHandler = new Handler();
        // Built once so that updateLayersCallback can cancel a pending run by identity before
        // posting it again.
        updateLayersRunnable = new Runnable() {
            @Override
            public void run() {
                updateLayers();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup layout
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        // Setup map
        mapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded. onCreate must come before the map is read;
        // the other overrides forward resume, pause, destroy, save and low-memory calls.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        // The built-in location layer is off; the position is drawn by userLocationMarker instead.
        map.setMyLocationEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        // On every camera change, the listener stores the position, redraws the scale bar, drops
        // the tap marker and selection, restarts the layer delay and refreshes the hint.
        // Continuous panning therefore loads layers only once the camera stays still for
        // LAYERS_REDRAW_DELAY ms.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                currentCamPosition = cameraPosition;
                scaleBar.invalidate();
                if (infoMarker != null) {
                    infoMarker.hideInfoWindow();
                    infoMarker.remove();
                }
                selectedLayer = null;
                updateLayersCallback();
                setupLayersZoomHint();
            }
        });
        // Chooses what to open in LayerInfoActivity. The three point layers are looked up by the
        // clicked marker, in a fixed order; once `layer` is found, the later checks are skipped.
        // Polygon layers fall back to selectedLayer, because their info window belongs to the tap
        // marker.
        map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                Set<Integer> s = DataManager.getInstance().getLayersFilterSet();
                Intent i = new Intent(getActivity(), LayerInfoActivity.class);
                String serialized;
                Object layer = null;

                // A layer counts only while its index is in the filter set, so markers of a layer
                // that was switched off are ignored.
                if (s.contains(DataManager.STAZIONE_CAMPIONAMENTO_LAYER_INDEX)) {
                    layer = stazioniCampionamentoMap.get(marker);
                    if (layer != null) {
                        try {
                            // Failures to serialize are swallowed, and blank JSON is not sent; in
                            // both cases no activity opens.
                            serialized = DataManager.mapper.writeValueAsString(layer);
                            if (StringUtils.isNotBlank(serialized)) {
                                i.putExtra(LayerInfoActivity.STAZIONE_CAMPIONAMENTO_KEY, serialized);
                                startActivity(i);
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // Checked only when no earlier layer matched, so the first match decides the extra
                // key.
                if (s.contains(DataManager.PUNTO_CAMPIONAMENTO_LAYER_INDEX) && layer == null) {
                    layer = puntiCampionamentoMap.get(marker);
                    if (layer != null) {
                        try {
                            serialized = DataManager.mapper.writeValueAsString(layer);
                            if (StringUtils.isNotBlank(serialized)) {
                                i.putExtra(LayerInfoActivity.PUNTO_CAMPIONAMENTO_KEY, serialized);
                                startActivity(i);
                            }
                        } catch (Exception ignored) {}
                    }
                }

                if (s.contains(DataManager.FONTE_INQUINANTE_LAYER_INDEX) && layer == null) {
                    layer = fontiMap.get(marker);
                    if (layer != null) {
                        try {
                            serialized = DataManager.mapper.writeValueAsString(layer);
                            if (StringUtils.isNotBlank(serialized)) {
                                i.putExtra(LayerInfoActivity.FONTE_INQUINANTE_KEY, serialized);
                                startActivity(i);
                            }
                        } catch (Exception ignored) {}
                    }
                }

                // The instanceof test sends only the type of polygon that was actually tapped,
                // even when several polygon layers are enabled.
                if (s.contains(DataManager.AREA_DIVIETO_LAYER_INDEX) && layer == null && selectedLayer instanceof AreaDivieto) {
                    try {
                        serialized = DataManager.mapper.writeValueAsString(selectedLayer);
                        if (StringUtils.isNotBlank(serialized)) {
                            i.putExtra(LayerInfoActivity.AREA_DIVIETO_KEY, serialized);
                            startActivity(i);
                        }
                    } catch (Exception ignored) {}
                }

                if (s.contains(DataManager.AMBITO_LAYER_INDEX) && layer == null && selectedLayer instanceof Ambito) {
                    try {
                        serialized = DataManager.mapper.writeValueAsString(selectedLayer);
                        if (StringUtils.isNotBlank(serialized)) {
                            i.putExtra(LayerInfoActivity.AMBITO_KEY, serialized);
                            startActivity(i);
                        }
                    } catch (Exception ignored) {}
                }

                if (s.contains(DataManager.ALLEVAMENTO_LAYER_INDEX) && layer == null && selectedLayer instanceof Allevamento) {
                    try {
                        serialized = DataManager.mapper.writeValueAsString(selectedLayer);
                        if (StringUtils.isNotBlank(serialized)) {
                            i.putExtra(LayerInfoActivity.ALLEVAMENTO_KEY, serialized);
                            startActivity(i);
                        }
                    } catch (Exception ignored) {}
                }
            }
        });
        // While a "video" survey is recording, a tap adds a point. Otherwise, at zoom 12 or more,
        // the tap is tested against the enabled polygon layers in priority order: area divieto,
        // then allevamento, then ambito. Where shapes overlap, only the first match shows.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // 1) Manual survey on
                if (SettingsManager.getInstance().getSurveyMode().equals("video") && DataManager.getInstance().getCurrentStatus() == DataManager.STATUS_RECORDING) {
                    // Point takes longitude first, then latitude, the same order recordPoint uses.
                    pointsPool.add(new Point(latLng.longitude, latLng.latitude));
                    drawSurveyGeometry();
                }
                // 2) No survey
                else {
                    // Closing info window and deleting marker
                    if (infoMarker != null) {
                        // The previous tap marker is cleared before a new hit test, so at most one
                        // info window from a tap is open.
                        infoMarker.hideInfoWindow();
                        infoMarker.remove();
                    }

                    Set<Integer> s = DataManager.getInstance().getLayersFilterSet();
                    // Below the layer zoom no polygons are loaded, so taps there select nothing.
                    if (currentCamPosition.zoom >= LAYERS_ZOOM_THRESHOLD) {
                        // Tap on area di divieto
                        AreaDivieto areaDivieto = null;
                        if (s.contains(DataManager.AREA_DIVIETO_LAYER_INDEX)) {
                            areaDivieto = DatabaseManager.getInstance().getAreaDivietoFromTap(latLng);
                            if (areaDivieto != null) {
                                // A marker at the tap point carries the title and snippet for the
                                // info window. Its click is resolved through selectedLayer in
                                // onInfoWindowClick.
                                infoMarker = map.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_fake))
                                        .anchor(0.5f, 0.5f)
                                        .title("Area di divieto")
                                        .snippet(areaDivieto.getEsclusione()));
                                infoMarker.showInfoWindow();
                                selectedLayer = areaDivieto;
                            }
                        }

                        // Tap on Allevamento
                        Allevamento allevamento = null;
                        // Skipped when an area divieto already matched, so a tap never stacks two
                        // info markers.
                        if (s.contains(DataManager.ALLEVAMENTO_LAYER_INDEX) && areaDivieto == null) {
                            allevamento = DatabaseManager.getInstance().getAllevamentoFromTap(latLng);
                            if (allevamento != null) {
                                infoMarker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_fake))
                                .anchor(0.5f, 0.5f)
                                .title("Allevamento")
                                .snippet(allevamento.getCodice317()));
                                infoMarker.showInfoWindow();
                                selectedLayer = allevamento;
                            }
                        }

                        // Tap on Ambito
                        if (s.contains(DataManager.AMBITO_LAYER_INDEX) && areaDivieto == null && allevamento == null) {
                            Ambito ambito = DatabaseManager.getInstance().getAmbitoFromTap(latLng);
                            if (ambito != null) {
                                infoMarker = map.addMarker(new MarkerOptions()
                                        .position(latLng)
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_fake))
                                        .anchor(0.5f, 0.5f)
                                        .title("Ambito")
                                        .snippet(ambito.getCodamb()));
                                infoMarker.showInfoWindow();
                                selectedLayer = ambito;
                            }
                        }
                    }
                }
            }
        });

        // User location button
        userLocationButton = (ImageButton) v.findViewById(R.id.userLocationButton);
        // With GPS off, the button shows the settings alert. Otherwise it animates to the last
        // known position at zoom 16, without waiting for a fresh fix.
        userLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the GPS is not enabled, showing user an alert
                if(!PositionManager.getInstance().isGpsEnabled()) {
                    showGpsAlert();
                }
                // Otherwise, moving the camera to centre position
                else {
                    moveCamera(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 16, true);
                }
            }
        });

        // Survey button
        surveyButton = (FabButton) v.findViewById(R.id.surveyButton);
        // Each press advances the survey state; see onSurveyButtonClick.
        surveyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSurveyButtonClick();
            }
        });

        // Info stripe
        infoStripe = (TextView) v.findViewById(R.id.infoStripe);
        // Starts with the idle text; animateInfoStripe changes it as the survey state moves.
        infoStripe.setText(R.string.map_info_stripe_idle);

        // Layers zoom hint
        layersZoomHint = (TextView) v.findViewById(R.id.layersZoomHint);

        // ProgressBar
        progressBar = (MaterialProgressBar) v.findViewById(R.id.progressBar);

        // Scalebar
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DataManager.dpTopx(50));
        // The scale bar is 50 dp tall and full width, centred, with 10 dp margins on each side. It
        // is built in code with the map reference and added to the map container.
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.setMargins(DataManager.dpTopx(10), DataManager.dpTopx(10), DataManager.dpTopx(10), DataManager.dpTopx(10));
        // ScaleBar receives the map here; the camera listener calls invalidate so it redraws after
        // each move.
        scaleBar = new ScaleBar(getActivity(), map);
        scaleBar.setLayoutParams(lp);
        ((RelativeLayout) v.findViewById(R.id.mapContainer)).addView(scaleBar);

        // Precision meter
        precisionMeter = (ImageView) v.findViewById(R.id.precisionMeter);
        precisionLabel = (TextView) v.findViewById(R.id.precisionLabel);

        // Render user location marker
        addUserLocationMarker();

        // Render surveys
        addSurveys();

        // Initial camera position
        moveCamera(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 16, true);

        // The user marker and survey markers are drawn before the first camera move, and that move
        // also fires the listener that schedules the first layer load.
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings are reloaded on every resume, so changes to survey mode, coordinate format or
        // circle radii apply when returning to the map.
        SettingsManager.getInstance().load();
        mapView.onResume();
        // If the GPS is not enabled, showing user an alert
        if(!PositionManager.getInstance().isGpsEnabled()) {
            // Checked on every resume, so the alert shows again after returning from settings with
            // GPS still off.
            showGpsAlert();
        }
        // Refreshed here because the layer filter may have changed while the fragment was paused.
        setupLayersZoomHint();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending layer reload so updateLayers does not run after the MapView is
        // destroyed.
        updateLayersHandler.removeCallbacks(updateLayersRunnable);
        mapView.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Draws the user marker once, with the formatted coordinates as snippet. Later positions move
     * this same marker through updateUserLocationMarker.
     */
    private void addUserLocationMarker() {
        if (map != null) {
            userLocationMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_user_location))
                    .anchor(0.5f, 0.5f)
                    .title(getResources().getString(R.string.userMarkerTitle))
                    .snippet(DataManager.stringFromCoordinates(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), SettingsManager.getInstance().getCoordinatesFormat())));
        }
    }

    /**
     * Removes the previous survey markers first, so repeated calls do not duplicate them. Then one
     * marker is drawn per stored survey at its centroid and mapped to that survey.
     */
    private void addSurveys() {
        if (map != null) {
            clearSurveys();
            surveys = DatabaseManager.getInstance().getSurveys();
            for (Survey s:surveys) {
                LatLng p = new LatLng(s.getCentroid().getLatitude(), s.getCentroid().getLongitude());
                Marker m = map.addMarker(new MarkerOptions()
                        .position(p)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_survey))
                        .anchor(0.5f, 0.5f)
                        .title(s.getLabel())
                        .snippet(DataManager.stringFromCoordinates(p, SettingsManager.getInstance().getCoordinatesFormat())));
                surveyMap.put(m, s);
            }
        }
    }

    /**
     * Removes every survey marker from the map, then empties the map, leaving the surveys list as
     * it was.
     */
    private void clearSurveys() {
        for (Map.Entry<Marker,Survey> entry : surveyMap.entrySet()) {
            entry.getKey().remove();
        }
        surveyMap.clear();
    }

    /**
     * Moves the existing marker and updates its snippet. Nothing happens if the marker was never
     * created.
     */
    private void updateUserLocationMarker() {
        if (userLocationMarker != null) {
            userLocationMarker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
            userLocationMarker.setSnippet(DataManager.stringFromCoordinates(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), SettingsManager.getInstance().getCoordinatesFormat()));
        }
    }

    /**
     * Debounces layer loads. For example, camera changes at 0, 400 and 700 ms each cancel the
     * pending run, so updateLayers runs once, at 1700 ms.
     */
    private void updateLayersCallback() {
        updateLayersHandler.removeCallbacks(updateLayersRunnable);
        updateLayersHandler.postDelayed(updateLayersRunnable, LAYERS_REDRAW_DELAY);
    }

    /**
     * Each call takes a new task number and starts a background query on the visible bounds. If
     * tasks 3 and 4 overlap, task 3 returns without drawing, because the counter is already 4, and
     * only task 4 redraws and hides the progress bar.
     */
    private void updateLayers() {
        final int layersTask = ++layersTaskCount;
        new AsyncTask<LatLngBounds,Void,Void>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Shown for every task; only the newest task's result hides it.
                progressBar.setVisibility(View.VISIBLE);
                if (infoMarker != null) {
                    infoMarker.hideInfoWindow();
                    infoMarker.remove();
                }
            }

            @Override
            protected Void doInBackground(LatLngBounds... params) {
                Set<Integer> s = DataManager.getInstance().getLayersFilterSet();

                // The visible region is read on the main thread when execute is called and passed
                // in here, so the query uses the bounds at that moment.
                LatLngBounds bounds = params[0];

                // All lists and pending maps are emptied first. When zoom is below the threshold
                // they stay empty, so the result step removes every layer shape.
                allevamenti.clear();
                ambiti.clear();
                areeDivieto.clear();
                fonti.clear();
                puntiCampionamento.clear();
                stazioniCampionamento.clear();
                allevamentiPolygonMap.clear();
                ambitiPolygonMap.clear();
                areeDivietoPolygonMap.clear();
                // Cleared because the shapes it might point at are about to be replaced.
                selectedLayer = null;

                // Retrieving layers from db
                if (currentCamPosition.zoom >= LAYERS_ZOOM_THRESHOLD) {
                    // Allevamenti
                    if (s.contains(DataManager.ALLEVAMENTO_LAYER_INDEX)) {
                        // Replaces the list with only the records that fall in the visible bounds.
                        allevamenti = DatabaseManager.getInstance().getAllevamenti(bounds);
                        for (Allevamento a:allevamenti) {
                            // Geometries that polygonFromGeometry returns null for are skipped and
                            // never drawn.
                            PolygonOptions p = DataManager.polygonFromGeometry(a.getGeom(), 0xFFFFBB00, 0x88FFE100);
                            if (p != null) {
                                allevamentiPolygonMap.put(p, a);
                            }
                        }
                    }

                    // Ambiti
                    if (s.contains(DataManager.AMBITO_LAYER_INDEX)) {
                        ambiti = DatabaseManager.getInstance().getAmbiti(bounds);
                        for (Ambito a:ambiti) {
                            PolygonOptions p;
                            // Ambiti with tipoamb "L" get one colour pair; every other value gets
                            // the other pair.
                            if (a.getTipoamb().equals("L"))
                                p = DataManager.polygonFromGeometry(a.getGeom(), 0xFF005500, 0x88AAFF7F);
                            else
                                p = DataManager.polygonFromGeometry(a.getGeom(), 0xFF1D3DCC, 0x882BD6F0);
                            if (p != null) {
                                ambitiPolygonMap.put(p, a);
                            }
                        }
                    }

                    // Aree divieto
                    if (s.contains(DataManager.AREA_DIVIETO_LAYER_INDEX)) {
                        areeDivieto = DatabaseManager.getInstance().getAreeDivieto(bounds);
                        for (AreaDivieto a:areeDivieto) {
                            PolygonOptions p = DataManager.polygonFromGeometry(a.getGeom(), 0xFFD40F0F, 0x88E05652);
                            if (p != null) {
                                areeDivietoPolygonMap.put(p, a);
                            }
                        }
                    }

                    // Fonti inquinanti
                    if (s.contains(DataManager.FONTE_INQUINANTE_LAYER_INDEX)) {
                        // Point layers only fill their list; markers are created in onPostExecute.
                        fonti = DatabaseManager.getInstance().getFontiInquinanti(bounds);
                    }

                    // Punti campionamento
                    if (s.contains(DataManager.PUNTO_CAMPIONAMENTO_LAYER_INDEX)) {
                        puntiCampionamento = DatabaseManager.getInstance().getPuntiCampionamento(bounds);
                    }

                    // Stazioni di campionamento
                    if (s.contains(DataManager.STAZIONE_CAMPIONAMENTO_LAYER_INDEX)) {
                        stazioniCampionamento = DatabaseManager.getInstance().getStazioniCampionamento(bounds);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A newer task has started since this one, so its result is discarded and the
                // progress bar stays on for the newer task.
                if (layersTask != layersTaskCount) {
                    return;
                }
                // INVISIBLE keeps the bar's space in the layout.
                progressBar.setVisibility(View.INVISIBLE);
                // Each layer is removed before it is redrawn, so a reload never leaves old shapes
                // behind. A layer that was filtered out has empty data and ends up with nothing
                // drawn.
                clearAmbiti();
                addAmbiti();
                clearAllevamenti();
                addAllevamenti();
                clearAreeDivieto();
                addAreeDivieto();
                clearFontiInquinanti();
                addFontiInquinanti();
                clearStazioniCampionamento();
                addStazioniCampionamento();
                clearPuntiCampionamento();
                addPuntiCampionamento();
            }
        }.execute(map.getProjection().getVisibleRegion().latLngBounds);
    }

    /**
     * Removes every drawn ambito polygon from the map, then forgets them.
     */
    private void clearAmbiti() {
        for (Map.Entry<Polygon,Ambito> entry:ambitiMap.entrySet()) {
            entry.getKey().remove();
        }
        ambitiMap.clear();
    }

    /**
     * Turns the pending options into polygons and records which model each one belongs to. The
     * options map is then emptied, so a second call without a new task draws nothing.
     */
    private void addAmbiti() {
        for (Map.Entry<PolygonOptions, Ambito> entry : ambitiPolygonMap.entrySet()) {
            Polygon p = map.addPolygon(entry.getKey());
            ambitiMap.put(p, entry.getValue());
        }
        ambitiPolygonMap.clear();
    }

    /**
     * Same removal as clearAmbiti, for allevamento polygons.
     */
    private void clearAllevamenti() {
        for (Map.Entry<Polygon,Allevamento> entry:allevamentiMap.entrySet()) {
            entry.getKey().remove();
        }
        allevamentiMap.clear();
    }

    /**
     * Same conversion as addAmbiti, for allevamento options.
     */
    private void addAllevamenti() {
        for (Map.Entry<PolygonOptions, Allevamento> entry : allevamentiPolygonMap.entrySet()) {
            Polygon p = map.addPolygon(entry.getKey());
            allevamentiMap.put(p, entry.getValue());
        }
        allevamentiPolygonMap.clear();
    }

    /**
     * Same removal as clearAmbiti, for area divieto polygons.
     */
    private void clearAreeDivieto() {
        for (Map.Entry<Polygon,AreaDivieto> entry:areeDivietoMap.entrySet()) {
            entry.getKey().remove();
        }
        areeDivietoMap.clear();
    }

    /**
     * Same conversion as addAmbiti, for area divieto options.
     */
    private void addAreeDivieto() {
        for (Map.Entry<PolygonOptions, AreaDivieto> entry : areeDivietoPolygonMap.entrySet()) {
            Polygon p = map.addPolygon(entry.getKey());
            areeDivietoMap.put(p, entry.getValue());
        }
        areeDivietoPolygonMap.clear();
    }

    /**
     * Removes the fonte markers; the list is kept until the next task clears it.
     */
    private void clearFontiInquinanti() {
        for (Map.Entry<Marker,FonteInquinante> entry:fontiMap.entrySet()) {
            entry.getKey().remove();
        }
        fontiMap.clear();
    }

    /**
     * Draws one marker per fonte from the current list. The list is not emptied here, so this must
     * follow clearFontiInquinanti or markers would be duplicated.
     */
    private void addFontiInquinanti() {
        for (FonteInquinante f : fonti) {
            LatLng t = new LatLng(f.getGeom().getLatitude(), f.getGeom().getLongitude());
            Marker m = map.addMarker(new MarkerOptions()
                    .position(t)
                    .title("Fonte inquinante")
                    .snippet(f.getDescriptionname())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_fonte_inquinante))
                    .anchor(0.5f, 0.5f));
            fontiMap.put(m, f);
        }
    }

    /**
     * Removes the stazione markers; the list is kept until the next task.
     */
    private void clearStazioniCampionamento() {
        for (Map.Entry<Marker,StazioneCampionamento> entry:stazioniCampionamentoMap.entrySet()) {
            entry.getKey().remove();
        }
        stazioniCampionamentoMap.clear();
    }

    /**
     * One marker per stazione, mapped back to its model so the info-window click can serialize it.
     */
    private void addStazioniCampionamento() {
        for (StazioneCampionamento s : stazioniCampionamento) {
            LatLng t = new LatLng(s.getGeom().getLatitude(), s.getGeom().getLongitude());
            Marker m = map.addMarker(new MarkerOptions()
                    .position(t)
                    .title("Stazione di campionamento")
                    .snippet(s.getNverbale())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_stazione_campionamento))
                    .anchor(0.5f, 0.5f));
            stazioniCampionamentoMap.put(m, s);
        }
    }

    /**
     * Removes the punto markers; the list is kept until the next task.
     */
    private void clearPuntiCampionamento() {
        for (Map.Entry<Marker,PuntoCampionamento> entry:puntiCampionamentoMap.entrySet()) {
            entry.getKey().remove();
        }
        puntiCampionamentoMap.clear();
    }

    /**
     * One marker per punto, mapped back to its model for the info-window click.
     */
    private void addPuntiCampionamento() {
        for (PuntoCampionamento p : puntiCampionamento) {
            LatLng t = new LatLng(p.getGeom().getLatitude(), p.getGeom().getLongitude());
            Marker m = map.addMarker(new MarkerOptions()
                    .position(t)
                    .title("Punto di campionamento")
                    .snippet(p.getNverbale())
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_punto_campionamento))
                    .anchor(0.5f, 0.5f));
            puntiCampionamentoMap.put(m, p);
        }
    }

    /**
     * Bearing and tilt are reset to 0 on each move. The boxed zoom and flag are unboxed, so null
     * arguments would throw. Does nothing before the map is obtained.
     */
    private void moveCamera(LatLng target, Integer zoom, Boolean animated) {
        if (map != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();
            if (animated) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            else {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Handle events: user location update and survey abort
     * @param event The bus event
     */
    @Override
    public void onEventMainThread(Map<Integer, Object> event) {
        super.onEventMainThread(event);
        // Key 1000 carries a Location and key 1001 marks an aborted survey. Both can arrive in one
        // event and are handled in that order.
        if (event != null) {
            // User location update
            if (event.containsKey(1000)) {
                // The marker, the precision label and then the survey point are updated in turn,
                // so a recording "gps" survey gets each new position.
                userLocation = (Location) event.get(1000);
                updateUserLocationMarker();
                refreshPrecision();
                recordPoint();
            }

            // Survey aborted
            if (event.containsKey(1001)) {
                // Video
                ((BaseActivity) getActivity()).disableScreenOn();
                // Button
                surveyButton.showProgress(false);
                // The button returns to the start icon and the survey drawing is cleared. The
                // status is reset in DataManager, so the next press begins a new survey.
                surveyButton.setIcon(R.drawable.start, R.drawable.save);
                // Video
                ((BaseActivity) getActivity()).disableScreenOn();
                // Map
                clearSurveyLayers();
                // Status
                DataManager.getInstance().resetCurrentStatus();
                // Info stripe
                animateInfoStripe(getString(R.string.map_info_stripe_idle));
            }
        }
    }

    /**
     * Dispatches on survey mode. A disabled GPS blocks only "gps" mode, while "video" mode works
     * without it; any other mode string only closes the tap marker.
     */
    private void onSurveyButtonClick() {
        // Common variables
        SettingsManager sm = SettingsManager.getInstance();

        // If the GPS is not enabled and GPS mode is on, showing user an alert
        if(!PositionManager.getInstance().isGpsEnabled() && sm.getSurveyMode().equals("gps")) {
            showGpsAlert();
        }
        // Otherwise, or we are in GPS mode, or we are in Manual mode: do all the stuff

        // 1) GPS survey on
        else if (sm.getSurveyMode().equals("gps")) {
            gpsSurveyFlow();
        }
        // 2) Manual survey on
        else if (sm.getSurveyMode().equals("video")) {
            manualSurveyFlow();
        }

        // Closing info window and deleting marker
        if (infoMarker != null) {
            // Closed on every press, so a tap info window does not stay over the survey drawing.
            infoMarker.hideInfoWindow();
            infoMarker.remove();
        }
        selectedLayer = null;
    }

    /**
     * One press per state. Idle: creates a survey stamped with the time and mode, starts recording
     * and records the first point at once. Recording: needs at least one point, then asks for the
     * type. Completed: clears the drawing, opens SurveyActivity and finishes the host activity.
     * Other states leave the stripe text empty.
     */
    private void gpsSurveyFlow() {
        String infoStripeText = "";
        switch (DataManager.getInstance().getCurrentStatus()) {
            case DataManager.STATUS_IDLE:
                // -> 1
                // Video
                ((BaseActivity) getActivity()).enableScreenOn();
                // Init
                SettingsManager sm = SettingsManager.getInstance();
                // The new survey lives in DataManager, where the type dialog and SurveyActivity's
                // flow read it.
                DataManager dm = DataManager.getInstance();
                pointsPool.clear();
                // Data
                Survey currentSurvey = new Survey();
                currentSurvey.setTimestamp(new Date());
                currentSurvey.setMode(sm.getSurveyMode());
                dm.setCurrentSurvey(currentSurvey);
                // Button
                surveyButton.showProgress(true);
                surveyButton.setIcon(R.drawable.stop, R.drawable.save);
                // Video
                ((BaseActivity) getActivity()).enableScreenOn();
                // Info stripe
                infoStripeText = getString(R.string.map_info_stripe_recording);
                // Status
                DataManager.getInstance().updateCurrentStatus();
                // Recording point
                recordPoint();
                break;

            case DataManager.STATUS_RECORDING:
                // With no points the state stays recording, and the toast asks the user to wait
                // for a fix.
                if (pointsPool.size() > 0) {
                    // Button
                    surveyButton.showProgress(false);
                    surveyButton.setIcon(R.drawable.save, R.drawable.save);
                    // Info stripe
                    infoStripeText = getString(R.string.map_info_stripe_completed);
                    // Process survey
                    DataManager.getLineCentroid(pointsPool);
                    // Type dialog
                    showSurveyTypeDialog();
                    // Status
                    DataManager.getInstance().updateCurrentStatus();
                }
                else {
                    // Info stripe
                    infoStripeText = getString(R.string.map_info_stripe_recording);
                    // Shown while the pool is empty; the stripe keeps the recording text.
                    Toast.makeText(getActivity(), "Attendi che venga rilevato almeno un punto per proseguire", Toast.LENGTH_SHORT).show();
                }
                break;

            case DataManager.STATUS_COMPLETED:
                // -> 0
                // Video
                ((BaseActivity) getActivity()).disableScreenOn();
                // Button
                surveyButton.setIcon(R.drawable.start, R.drawable.save);
                // Info stripe
                infoStripeText = getString(R.string.map_info_stripe_idle);
                // Map
                clearSurveyLayers();
                // Status
                DataManager.getInstance().updateCurrentStatus();
                // Survey activity
                Intent i = new Intent(getActivity(), SurveyActivity.class);
                startActivity(i);
                // Finishing the host activity leaves SurveyActivity as the screen, with the survey
                // still held in DataManager.
                getActivity().finish();
                break;

            default:
                break;
        }
        // Animating info stripe
        animateInfoStripe(infoStripeText);
    }

    /**
     * Same cycle as gpsSurveyFlow, but no point is recorded at the start: points come only from
     * map taps while recording. The stripe shows the tap prompt instead of the recording text.
     */
    private void manualSurveyFlow() {
        String infoStripeText = "";
        switch (DataManager.getInstance().getCurrentStatus()) {
            case DataManager.STATUS_IDLE:
                // -> 1
                // Init
                SettingsManager sm = SettingsManager.getInstance();
                DataManager dm = DataManager.getInstance();
                // Points from an earlier survey are dropped before the new one starts.
                pointsPool.clear();
                // Data
                Survey currentSurvey = new Survey();
                currentSurvey.setTimestamp(new Date());
                currentSurvey.setMode(sm.getSurveyMode());
                dm.setCurrentSurvey(currentSurvey);
                // Button
                surveyButton.showProgress(true);
                surveyButton.setIcon(R.drawable.stop, R.drawable.save);
                // Video
                ((BaseActivity) getActivity()).enableScreenOn();
                // Info stripe
                infoStripeText = getString(R.string.map_info_stripe_tap);
                // Status
                DataManager.getInstance().updateCurrentStatus();
                break;

            case DataManager.STATUS_RECORDING:
                // At least one tapped point is needed before the type dialog opens.
                if (pointsPool.size() > 0) {
                    // Button
                    surveyButton.showProgress(false);
                    surveyButton.setIcon(R.drawable.save, R.drawable.save);
                    // Info stripe
                    infoStripeText = getString(R.string.map_info_stripe_completed);
                    // Process survey
                    DataManager.getLineCentroid(pointsPool);
                    // Type dialog
                    showSurveyTypeDialog();
                    // Status
                    DataManager.getInstance().updateCurrentStatus();
                }
                else {
                    // Info stripe
                    infoStripeText = getString(R.string.map_info_stripe_tap);
                    // Shown while no point has been tapped; the stripe keeps the tap prompt.
                    Toast.makeText(getActivity(), "Inserisci almeno un punto di rilievo per proseguire", Toast.LENGTH_SHORT).show();
                }
                break;

            case DataManager.STATUS_COMPLETED:
                // -> 0
                // Video
                ((BaseActivity) getActivity()).disableScreenOn();
                // Button
                surveyButton.setIcon(R.drawable.start, R.drawable.save);
                // Info stripe
                infoStripeText = getString(R.string.map_info_stripe_idle);
                // Map
                clearSurveyLayers();
                // Status
                DataManager.getInstance().updateCurrentStatus();
                // Survey activity
                Intent i = new Intent(getActivity(), SurveyActivity.class);
                startActivity(i);
                // As in gps mode, the host activity finishes after SurveyActivity starts.
                getActivity().finish();
                break;

            default:
                break;
        }
        // Animating info stripe
        animateInfoStripe(infoStripeText);
    }

    /**
     * Redraws the whole survey from pointsPool: removes every point marker and the old line, draws
     * a new polyline, then places one marker per polyline vertex. Each new point therefore costs
     * work proportional to the pool size.
     */
    private void drawSurveyGeometry() {
        // Drawing the geometry
        PolylineOptions lineOpts = getLine(pointsPool);
        if (lineOpts != null) {
            // Removing previous points;
            for (Map.Entry<Marker, LatLng> entry : pointsMap.entrySet()) {
                entry.getKey().remove();
            }
            // Removing previous line (if any)
            if (lineString != null)
                lineString.remove();

            // Drawing line and points
            pointsMap.clear();
            // Markers are placed from the polyline's own vertices, so they match the drawn line
            // point for point.
            lineString = map.addPolyline(lineOpts);
            for (LatLng p : lineString.getPoints()) {
                Marker m = map.addMarker(new MarkerOptions()
                        .position(p)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_survey_point))
                        .anchor(0.5f, 0.5f));
                pointsMap.put(m, p);
            }
        }
    }

    /**
     * Converts each Point to LatLng in pool order, on a 20-pixel-wide line. An empty pool gives
     * options with no vertices.
     */
    private PolylineOptions getLine(List<Point> points) {
        PolylineOptions lineOpts = new PolylineOptions()
                .width(20)
                .color(0xFFFF4081);
        for (Point point:points){
            lineOpts.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return lineOpts;
    }

    /**
     * Accuracy is truncated to whole metres. For example, 32.7 becomes 32, which is medium, giving
     * "Precisione\nmedia\n32 m". A null location, or an accuracy below 1 m (which truncates to 0),
     * leaves the meter and label unchanged.
     */
    private void refreshPrecision() {
        String precisionString = "Precisione\n";
        if (userLocation != null && (int) userLocation.getAccuracy() != 0) {
            if ((int) userLocation.getAccuracy() <= HIGH_PRECISION_THRESHOLD) {
                precisionString += "alta\n";
                precisionMeter.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.precision_high));
            }
            else if ((int) userLocation.getAccuracy() <= MEDIUM_PRECISION_THRESHOLD){
                precisionString += "media\n";
                precisionMeter.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.precision_medium));
            }
            else {
                precisionString += "bassa\n";
                precisionMeter.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.precision_low));
            }
            precisionString += (int)userLocation.getAccuracy() + " m";
            precisionLabel.setText(precisionString);
        }
    }

    /**
     * Slides the stripe up 100 dp with acceleration. When that ends, it sets the new text and
     * slides back down with deceleration, so the text never changes while the stripe is visible.
     */
    private void animateInfoStripe(final String text) {
        infoStripe.animate()
                .translationY(-DataManager.dpTopx(100))
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(ANIMATION_STRIPE_DURATION)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        infoStripe.setText(text);
                        // The listener is cleared before the return animation. Otherwise its end
                        // would call onAnimationEnd again and the stripe would keep sliding.
                        infoStripe.animate().setListener(null)
                                .translationY(0)
                                .setInterpolator(new DecelerateInterpolator())
                                .setDuration(ANIMATION_STRIPE_DURATION);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    /**
     * For a point survey the polyline is removed, so only the centroid marker and circles remain.
     * A line survey keeps its line.
     */
    private void onTypeDialogDismiss() {
        Survey s = DataManager.getInstance().getCurrentSurvey();
        // Remove line if a point survey was chosen
        if (s.getGeometry() instanceof Point)
            lineString.remove();
        // Setup centroid marker
        setupCentroidMarker();
    }

    /**
     * Marks the current survey's centroid with a marker whose info window opens at once. Two
     * circles are centred on it, with radii from the settings (CircleOptions radii are in metres).
     */
    private void setupCentroidMarker() {
        SettingsManager sm = SettingsManager.getInstance();
        Point centroid = DataManager.getInstance().getCurrentSurvey().getCentroid();
        LatLng target = new LatLng(centroid.getLatitude(), centroid.getLongitude());

        // Marker
        centroidMarker = map.addMarker(new MarkerOptions()
                .position(target)
                .title(getResources().getString(R.string.centroidMarkerTitle))
                .snippet(DataManager.stringFromCoordinates(target, sm.getCoordinatesFormat())));
        centroidMarker.showInfoWindow();

        //Circles
        innerCircle = map.addCircle(new CircleOptions()
                .center(target)
                .radius(sm.getInnerCircleRadius())
                .strokeColor(0xffff0000)
                .strokeWidth(6)
                .fillColor(0x11ff0000));
        outerCircle = map.addCircle(new CircleOptions()
                .center(target)
                .radius(sm.getOuterCircleRadius())
                .strokeColor(0xff0000ff)
                .strokeWidth(4)
                .fillColor(0x110000ff));
        innerCircle.setCenter(target);
        outerCircle.setCenter(target);
    }

    /**
     * The dialog cannot be cancelled, so one of the two items is always chosen: position 0 makes a
     * point survey and position 1 a line survey. onTypeDialogDismiss then runs after either
     * choice.
     */
    private void showSurveyTypeDialog() {
        String[] items = {getResources().getString(R.string.surveyDialogPoint), getResources().getString(R.string.surveyDialogLine)};
        new MaterialDialog.Builder(getActivity())
                .title(R.string.surveyDialogTitle)
                .items(items)
                .cancelable(false)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Survey s = DataManager.getInstance().getCurrentSurvey();
                        Point centroid;

                        switch(which) {
                            // Point
                            case 0:
                                // The last recorded point becomes both centroid and geometry; with
                                // three points in the pool, index 2 is used.
                                centroid = pointsPool.get(pointsPool.size() - 1);
                                if (centroid != null) {
                                    // Removing previous points;
                                    for (Map.Entry<Marker, LatLng> entry : pointsMap.entrySet()) {
                                        entry.getKey().remove();
                                    }
                                    // Setting data
                                    s.setCentroid(centroid);
                                    s.setGeometry(centroid);
                                    // Moving camera
                                    moveCamera(new LatLng(centroid.getLatitude(), centroid.getLongitude()), 16, true);
                                }

                                break;
                            // Line
                            case 1:
                                // The line centroid comes from DataManager, and the geometry keeps
                                // every pooled point. The camera then fits their bounding box with
                                // 50 dp padding.
                                centroid = DataManager.getLineCentroid(pointsPool);
                                if (centroid != null) {
                                    s.setCentroid(centroid);
                                    s.setGeometry(new LineString(pointsPool));
                                }
                                // Moving camera
                                LatLngBounds bbox = DataManager.getPointsPoolBBox(pointsPool);
                                if (bbox != null) {
                                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(bbox, DataManager.dpTopx(50)));
                                }
                                break;

                            default:
                                break;
                        }

                        // On dialog dismiss callback
                        onTypeDialogDismiss();
                    }
                })
                .show();
    }

    /**
     * The positive button opens the system location settings; the negative button just dismisses
     * the dialog.
     */
    private void showGpsAlert() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.warning)
                .content(R.string.gpsDialogMsg)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

    /**
     * Adds the current position only in "gps" mode while recording, then redraws the survey.
     * Location events outside recording do nothing here.
     */
    private void recordPoint() {
        SettingsManager sm = SettingsManager.getInstance();
        DataManager dm = DataManager.getInstance();
        if (sm.getSurveyMode().equals("gps") && dm.getCurrentStatus() == DataManager.STATUS_RECORDING) {
            pointsPool.add(new Point(userLocation.getLongitude(), userLocation.getLatitude()));
            drawSurveyGeometry();
        }
    }

    /**
     * Removes the centroid marker, the circles, the point markers and the line, then empties the
     * pool. Used both when an aborted survey resets and when a completed survey hands over.
     */
    private void clearSurveyLayers() {
        if (centroidMarker != null)
            centroidMarker.remove();
        if (innerCircle != null)
            innerCircle.remove();
        if (outerCircle != null)
            outerCircle.remove();
        for (Map.Entry<Marker, LatLng> entry : pointsMap.entrySet()) {
            entry.getKey().remove();
        }
        if (lineString != null)
            lineString.remove();
        pointsMap.clear();
        pointsPool.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.map_type, menu);
        // Both menus are inflated, giving the filter and map-type items handled below.
        inflater.inflate(R.menu.filter, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Filter
            case R.id.filter:
                // The dialog preselects the positions in the current filter set. The chosen
                // positions replace the set, layers reload at once without the delay, and the zoom
                // hint refreshes.
                Set<Integer> s = DataManager.getInstance().getLayersFilterSet();
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.filter)
                        .items(R.array.layers)
                        .itemsCallbackMultiChoice(s.toArray(new Integer[s.size()]), new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                DataManager.getInstance().setLayersFilterSet(new HashSet<Integer>(Arrays.asList(which)));
                                updateLayers();
                                setupLayersZoomHint();
                                // Returning true lets the chosen selection stand.
                                return true;
                            }
                        }).positiveText(R.string.ok)
                        .show();
                break;
            case R.id.mapType:
                // Map type
                if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
                    map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
                else
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The hint shows only when zoom is below the layer threshold and at least one layer is
     * enabled. Before the first camera change it stays hidden.
     */
    private void setupLayersZoomHint() {
        Set<Integer> s = DataManager.getInstance().getLayersFilterSet();
        if (currentCamPosition != null && currentCamPosition.zoom < LAYERS_ZOOM_THRESHOLD && s.size() > 0) {
            layersZoomHint.setVisibility(View.VISIBLE);
        }
        else {
            layersZoomHint.setVisibility(View.GONE);
        }
    }
}
