/*
 * Shows one map layer feature: its attributes in a scrolling info panel and its geometry on an
 * embedded map, alongside a marker for the user's position. The caller puts one JSON string in the
 * intent under one of the six keys. onCreate reads the starting location, wires the views and map,
 * and parses that string into the matching model field. onResume then clears the map, fills the
 * panel for whichever model is set, draws a polygon or point marker, frames the camera, and adds
 * the user marker. Location events carried under key 1000 move that marker, and MapView lifecycle
 * calls are forwarded from the activity.
 */
package it.velvotra.coordinatemobile.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.PositionManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.Allevamento;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.AreaDivieto;
import it.velvotra.coordinatemobile.model.FonteInquinante;
import it.velvotra.coordinatemobile.model.PuntoCampionamento;
import it.velvotra.coordinatemobile.model.StazioneCampionamento;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LayerInfoActivity extends BaseActivity {

    /**
     * Intent extra keys, each holding a JSON string for one model type. onCreate tests them in
     * this declaration order and reads only the first one present, so a second key in the same
     * intent is ignored.
     */
    public static final String ALLEVAMENTO_KEY = "ALLEVAMENTO_KEY";
    public static final String AMBITO_KEY = "AMBITO_KEY";
    public static final String AREA_DIVIETO_KEY = "AREA_DIVIETO_KEY";
    public static final String FONTE_INQUINANTE_KEY = "FONTE_INQUINANTE_KEY";
    public static final String PUNTO_CAMPIONAMENTO_KEY = "PUNTO_CAMPIONAMENTO_KEY";
    public static final String STAZIONE_CAMPIONAMENTO_KEY = "STAZIONE_CAMPIONAMENTO_KEY";

    /**
     * Touches on this view drive the listener set in onCreate, which decides whether the
     * ScrollView may take over the gesture.
     */
    private ImageView supportTouchView = null;
    private ScrollView scrollview = null;
    private MapView mapView = null;
    private GoogleMap map = null;
    /**
     * Latest known user position. It is set from PositionManager in onCreate and replaced by each
     * location event. The centering button and both marker methods read it.
     */
    private Location userLocation = null;
    /**
     * Null until the first onResume calls addUserLocationMarker. Location events that arrive
     * before then do not move a marker; the next onResume draws one at the stored position
     * instead.
     */
    private Marker userLocationMarker = null;
    private ImageButton userLocationButton = null;

    /**
     * Header label whose text and background color name the kind of feature shown.
     */
    private TextView layerType = null;

    /**
     * One panel per model type. onResume makes only the panel for the non-null model visible.
     */
    private View allevamentoInfo = null;
    private View ambitoInfo = null;
    private View areaDivietoInfo = null;
    private View fonteInquinanteInfo = null;
    private View puntoCampionamentoInfo = null;
    private View stazioneCampionamentoInfo = null;

    /**
     * Because onCreate parses through an else-if chain, at most one of these is non-null. A
     * feature also stays null when its string is blank or fails to parse.
     */
    private Allevamento allevamento = null;
    private Ambito ambito = null;
    private AreaDivieto areaDivieto = null;
    private FonteInquinante fonteInquinante = null;
    private PuntoCampionamento puntoCampionamento = null;
    private StazioneCampionamento stazioneCampionamento = null;

    /**
     * Raw JSON strings as received from the intent, kept beside the parsed models.
     */
    private String allevamentoString = null;
    private String ambitoString = null;
    private String areaDivietoString = null;
    private String fonteInquinanteString = null;
    private String puntoCampionamentoString = null;
    private String stazioneCampionamentoString = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups find
        // nothing.
        setContentView(R.layout.activity_layer_info);

        //Get user location
        userLocation = PositionManager.getInstance().getCurrentLocation();

        //Get views from layout
        supportTouchView = (ImageView) findViewById(R.id.supportTouchView);
        scrollview = (ScrollView) findViewById(R.id.scrollview);
        layerType = (TextView) findViewById(R.id.layerType);
        allevamentoInfo = findViewById(R.id.allevamentoInfo);
        ambitoInfo = findViewById(R.id.ambitoInfo);
        areaDivietoInfo = findViewById(R.id.areaDivietoInfo);
        fonteInquinanteInfo = findViewById(R.id.fonteInquinanteInfo);
        puntoCampionamentoInfo = findViewById(R.id.puntoCampionamentoInfo);
        stazioneCampionamentoInfo = findViewById(R.id.stazioneCampionamentoInfo);
        userLocationButton = (ImageButton) findViewById(R.id.userLocationButton);
        // When GPS is off, the user is offered the system location settings. Otherwise the camera
        // animates to the stored userLocation at zoom 16, so it goes to the last known fix and not
        // a freshly requested one.
        userLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PositionManager.getInstance().isGpsEnabled()) {
                    showGpsAlert();
                } else {
                    moveCamera(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), 16, true);
                }
            }
        });


        //Initialize map
        mapView = (MapView) findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before use; the state comes from the bundle
        // written in onSaveInstanceState below.
        mapView.onCreate(savedInstanceState);
        // Gets the GoogleMap synchronously; every later map call goes through this field.
        map = mapView.getMap();
        // The built-in location layer is off because the user is drawn as a custom marker.
        // Rotation and tilt are off, which matches moveCamera always setting bearing and tilt to
        // 0.
        map.setMyLocationEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);

        //Fixing scrollview behavior over map
        supportTouchView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                // Returning false lets the event continue to other views under the touch point,
                // while returning true consumes it.
                boolean result = false;

                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        // On press and drag the ScrollView is told not to intercept, so a drag in
                        // this area reaches the map instead of scrolling the page. Both cases
                        // return false so the gesture still continues past this view.
                        scrollview.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        scrollview.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting the finger gives interception back to the ScrollView, so later
                        // vertical drags elsewhere scroll the page again.
                        scrollview.requestDisallowInterceptTouchEvent(false);
                        result = true;
                        break;
                    default:
                        // All other actions are consumed without changing the interception
                        // request.
                        result = true;
                        break;
                }

                return result;
            }
        });

        // Only the first matching key is read. A blank string skips parsing. Any parse exception
        // is swallowed, leaving the model null, and onResume then shows no feature panel or
        // geometry, only the user marker.
        Intent intent = getIntent();
        if (intent.hasExtra(ALLEVAMENTO_KEY)) {
            allevamentoString = intent.getStringExtra(ALLEVAMENTO_KEY);
            if (StringUtils.isNotBlank(allevamentoString)) {
                try {
                    // The anonymous TypeReference subclass tells Jackson the target type to build
                    // from the JSON string.
                    allevamento = DataManager.mapper.readValue(allevamentoString, new TypeReference<Allevamento>(){});
                } catch (Exception ex){
                    //Do nothing
                }
            }
        } else if (intent.hasExtra(AMBITO_KEY)) {
            ambitoString = intent.getStringExtra(AMBITO_KEY);
            if (StringUtils.isNotBlank(ambitoString)) {
                try {
                    ambito = DataManager.mapper.readValue(ambitoString, new TypeReference<Ambito>(){});
                } catch (Exception ex){
                    //Do nothing
                }
            }
        } else if (intent.hasExtra(AREA_DIVIETO_KEY)) {
            areaDivietoString = intent.getStringExtra(AREA_DIVIETO_KEY);
            if (StringUtils.isNotBlank(areaDivietoString)) {
                try {
                    areaDivieto = DataManager.mapper.readValue(areaDivietoString, new TypeReference<AreaDivieto>(){});
                } catch (Exception ex){
                    //Do nothing
                }
            }
        } else if (intent.hasExtra(FONTE_INQUINANTE_KEY)) {
            fonteInquinanteString = intent.getStringExtra(FONTE_INQUINANTE_KEY);
            if (StringUtils.isNotBlank(fonteInquinanteString)) {
                try {
                    fonteInquinante = DataManager.mapper.readValue(fonteInquinanteString, new TypeReference<FonteInquinante>(){});
                } catch (Exception ex){
                    //Do nothing
                }
            }
        } else if (intent.hasExtra(PUNTO_CAMPIONAMENTO_KEY)) {
            puntoCampionamentoString = intent.getStringExtra(PUNTO_CAMPIONAMENTO_KEY);
            if (StringUtils.isNotBlank(puntoCampionamentoString)) {
                try {
                    puntoCampionamento = DataManager.mapper.readValue(puntoCampionamentoString, new TypeReference<PuntoCampionamento>(){});
                } catch (Exception ex){
                    //Do nothing
                }
            }
        } else if (intent.hasExtra(STAZIONE_CAMPIONAMENTO_KEY)) {
            stazioneCampionamentoString = intent.getStringExtra(STAZIONE_CAMPIONAMENTO_KEY);
            if (StringUtils.isNotBlank(stazioneCampionamentoString)) {
                try {
                    stazioneCampionamento = DataManager.mapper.readValue(stazioneCampionamentoString, new TypeReference<StazioneCampionamento>(){});
                } catch (Exception ex){
                    //Do nothing
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView is resumed before anything is drawn on the map.
        mapView.onResume();

        //Clear map
        map.clear();

        //Display layer info and geometry
        if (allevamento != null) {
            allevamentoInfo.setVisibility(View.VISIBLE);
            layerType.setText("Allevamento");
            // Each panel row holds a title/text pair inside a container id; both TextViews are
            // looked up through that container and filled.
            layerType.setBackgroundColor(getResources().getColor(R.color.allevamento));

            ((TextView) allevamentoInfo.findViewById(R.id.codice317).findViewById(R.id.title)).setText("Codice allevamento");
            ((TextView) allevamentoInfo.findViewById(R.id.codice317).findViewById(R.id.text)).setText(allevamento.getCodice317());
            ((TextView) allevamentoInfo.findViewById(R.id.nomeall).findViewById(R.id.title)).setText("Nome allevamento");
            ((TextView) allevamentoInfo.findViewById(R.id.nomeall).findViewById(R.id.text)).setText(allevamento.getNomeall());
            ((TextView) allevamentoInfo.findViewById(R.id.superficie).findViewById(R.id.title)).setText("Superficie");
            ((TextView) allevamentoInfo.findViewById(R.id.superficie).findViewById(R.id.text)).setText(allevamento.getArea());
            ((TextView) allevamentoInfo.findViewById(R.id.specieall).findViewById(R.id.title)).setText("Specie");
            ((TextView) allevamentoInfo.findViewById(R.id.specieall).findViewById(R.id.text)).setText(allevamento.getSpecieall());
            ((TextView) allevamentoInfo.findViewById(R.id.note).findViewById(R.id.title)).setText("N. concessione");
            ((TextView) allevamentoInfo.findViewById(R.id.note).findViewById(R.id.text)).setText(allevamento.getNote());
            ((TextView) allevamentoInfo.findViewById(R.id.datecreation).findViewById(R.id.title)).setText("Data concessione");
            ((TextView) allevamentoInfo.findViewById(R.id.datecreation).findViewById(R.id.text)).setText(allevamento.getDatecreation());

            // Colors are ARGB ints: the first is an opaque stroke, and the second is a fill with
            // alpha 0x88 (136 of 255, about 53% opacity).
            PolygonOptions polygon = DataManager.polygonFromGeometry(allevamento.getGeom(), 0xFFFFBB00, 0x88FFE100);
            LatLngBounds bbox = DataManager.getGeometryBBox(allevamento.getGeom());
            // The polygon is drawn and the camera moved only when both the polygon and its bounds
            // could be built from the geometry; otherwise the map shows no feature shape.
            if (polygon!=null && bbox!=null) {
                map.addPolygon(polygon);
                // This newLatLngBounds variant takes an explicit size: screen width by 200dp
                // converted to pixels, with 25dp padding. That lets it fit the bounds without
                // depending on the map having finished layout.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bbox, SettingsManager.getInstance().getScreenWidth(), DataManager.dpTopx(200), DataManager.dpTopx(25)));
            }

        } else if (ambito != null) {
            ambitoInfo.setVisibility(View.VISIBLE);
            layerType.setText("Ambito");

            PolygonOptions polygon;
            // A tipoamb of exactly "L" selects one header color and polygon palette; any other
            // value selects the second palette.
            if (ambito.getTipoamb().equals("L")) {
                layerType.setBackgroundColor(getResources().getColor(R.color.ambitoL));
                polygon = DataManager.polygonFromGeometry(ambito.getGeom(), 0xFF005500, 0x88AAFF7F);
            } else {
                layerType.setBackgroundColor(getResources().getColor(R.color.ambitoM));
                polygon = DataManager.polygonFromGeometry(ambito.getGeom(), 0xFF1D3DCC, 0x882BD6F0);
            }
            // Bounds come from the same geometry as the polygon, and the draw-and-frame step
            // matches the allevamento branch.
            LatLngBounds bbox = DataManager.getGeometryBBox(ambito.getGeom());
            if (polygon!=null && bbox!=null) {
                map.addPolygon(polygon);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bbox, SettingsManager.getInstance().getScreenWidth(), DataManager.dpTopx(200), DataManager.dpTopx(25)));
            }

            ((TextView) ambitoInfo.findViewById(R.id.codamb).findViewById(R.id.title)).setText("Codice ambito");
            ((TextView) ambitoInfo.findViewById(R.id.codamb).findViewById(R.id.text)).setText(ambito.getCodamb());
            ((TextView) ambitoInfo.findViewById(R.id.nomeamb).findViewById(R.id.title)).setText("Nome ambito");
            ((TextView) ambitoInfo.findViewById(R.id.nomeamb).findViewById(R.id.text)).setText(ambito.getNomeamb());
            ((TextView) ambitoInfo.findViewById(R.id.note).findViewById(R.id.title)).setText("Classificazione ambito");
            ((TextView) ambitoInfo.findViewById(R.id.note).findViewById(R.id.text)).setText(ambito.getNote());


        } else if (areaDivieto != null) {
            areaDivietoInfo.setVisibility(View.VISIBLE);
            layerType.setText("Area di divieto");
            layerType.setBackgroundColor(getResources().getColor(R.color.areaDivieto));

            ((TextView) areaDivietoInfo.findViewById(R.id.esclusione).findViewById(R.id.title)).setText("Tipo");
            ((TextView) areaDivietoInfo.findViewById(R.id.esclusione).findViewById(R.id.text)).setText(areaDivieto.getEsclusione());

            PolygonOptions polygon = DataManager.polygonFromGeometry(areaDivieto.getGeom(), 0xFFD40F0F, 0x88E05652);
            LatLngBounds bbox = DataManager.getGeometryBBox(areaDivieto.getGeom());
            if (polygon!=null && bbox!=null) {
                map.addPolygon(polygon);
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(bbox, SettingsManager.getInstance().getScreenWidth(), DataManager.dpTopx(200), DataManager.dpTopx(25)));
            }

        } else if (fonteInquinante != null) {
            fonteInquinanteInfo.setVisibility(View.VISIBLE);
            layerType.setText("Fonte inquinante");
            layerType.setBackgroundColor(getResources().getColor(R.color.fonteInquinante));

            ((TextView) fonteInquinanteInfo.findViewById(R.id.descriptionname).findViewById(R.id.title)).setText("Tipo");
            ((TextView) fonteInquinanteInfo.findViewById(R.id.descriptionname).findViewById(R.id.text)).setText(fonteInquinante.getDescriptionname());

            // Point features use a marker centered on the coordinate by the 0.5/0.5 anchor. The
            // camera animates there at zoom 12 rather than fitting bounds.
            LatLng latLng = new LatLng(fonteInquinante.getGeom().getLatitude(), fonteInquinante.getGeom().getLongitude());
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_fonte_inquinante))
                    .anchor(0.5f, 0.5f));
            moveCamera(latLng, 12, true);

        } else if (puntoCampionamento != null) {
            puntoCampionamentoInfo.setVisibility(View.VISIBLE);
            layerType.setText("Punto di campionamento");
            layerType.setBackgroundColor(getResources().getColor(R.color.puntoCampionamento));

            ((TextView) puntoCampionamentoInfo.findViewById(R.id.codice).findViewById(R.id.title)).setText("Codice");
            ((TextView) puntoCampionamentoInfo.findViewById(R.id.codice).findViewById(R.id.text)).setText(puntoCampionamento.getNverbale());

            // Same point handling as the branch above, with this layer's icon and the verbale
            // number shown as its code.
            LatLng latLng = new LatLng(puntoCampionamento.getGeom().getLatitude(), puntoCampionamento.getGeom().getLongitude());
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_punto_campionamento))
                    .anchor(0.5f, 0.5f));
            moveCamera(latLng, 12, true);

        } else if (stazioneCampionamento != null) {
            stazioneCampionamentoInfo.setVisibility(View.VISIBLE);
            layerType.setText("Stazione di campionamento");
            layerType.setBackgroundColor(getResources().getColor(R.color.stazioneCampionamento));

            ((TextView) stazioneCampionamentoInfo.findViewById(R.id.nverbale).findViewById(R.id.title)).setText("Codice stazione");
            ((TextView) stazioneCampionamentoInfo.findViewById(R.id.nverbale).findViewById(R.id.text)).setText(stazioneCampionamento.getNverbale());

            // Same point handling again, with the station icon.
            LatLng latLng = new LatLng(stazioneCampionamento.getGeom().getLatitude(), stazioneCampionamento.getGeom().getLongitude());
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_stazione_campionamento))
                    .anchor(0.5f, 0.5f));
            moveCamera(latLng, 12, true);

        }

        // The user marker is added after the feature so it is drawn last and survives the
        // map.clear above on every resume.
        addUserLocationMarker();
    }

    @Override
    public void onEventMainThread(Map<Integer, Object> event) {
        // The base class handles the event first. Only key 1000 is read here, and its value is
        // cast to a Location.
        super.onEventMainThread(event);
        if (event!=null && event.containsKey(1000)) {
            //Get and show user location
            userLocation = (Location) event.get(1000);
            // This only moves an existing marker. If onResume has not run yet, the new position is
            // picked up when the marker is first added.
            updateUserLocationMarker();
        }
    }

    /**
     * Method that moves camera to the position defined by target, using zoom specified and
     * the animated param if set to true.
     *
     * @param target camera target
     * @param zoom zoom level
     * @param animated boolean to set if movement must be animated
     */
    private void moveCamera(LatLng target, Integer zoom, Boolean animated) {
        // Does nothing when the map is null. Bearing and tilt are forced to 0, so the view is
        // always north-up and flat. The Integer zoom is widened to the float the builder takes.
        if (map != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(target)
                    .zoom(zoom)
                    .bearing(0)
                    .tilt(0)
                    .build();

            // The animated path glides to the new position; the other path jumps there
            // immediately.
            if (animated) {
                map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Method that adds user location marker on the map
     */
    private void addUserLocationMarker() {
        if (map != null) {
            // The returned marker is kept so updateUserLocationMarker can move it in place. Its
            // snippet is the position formatted in the coordinate format chosen in settings.
            userLocationMarker = map.addMarker(new MarkerOptions()
                    .position(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_user_location))
                    .anchor(0.5f, 0.5f)
                    .title(getResources().getString(R.string.userMarkerTitle))
                    .snippet(DataManager.stringFromCoordinates(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), SettingsManager.getInstance().getCoordinatesFormat())));
        }
    }

    /**
     * Method that update user location marker on the map
     */
    private void updateUserLocationMarker() {
        // The marker is moved and its snippet reformatted rather than recreated, so no extra
        // marker is added per location event.
        if (userLocationMarker != null) {
            userLocationMarker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
            userLocationMarker.setSnippet(DataManager.stringFromCoordinates(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), SettingsManager.getInstance().getCoordinatesFormat()));
        }
    }

    /**
     * Method that shows an alert dialog offering user to go to settings to enable GPS
     */
    private void showGpsAlert() {
        // The positive action opens the system location settings screen. The negative action just
        // closes the dialog, leaving GPS off.
        new MaterialDialog.Builder(this)
                .title(R.string.warning)
                .content(R.string.gpsDialogMsg)
                .positiveText(R.string.ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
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

    @Override
    protected void onPause() {
        super.onPause();
        // MapView must receive the host's lifecycle calls; this pause mirrors the mapView.onResume
        // in onResume.
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The MapView is destroyed together with the activity.
        mapView.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's own state goes into the same bundle that onCreate later hands to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low-memory notices are passed on so the MapView can release what it can.
        mapView.onLowMemory();
    }

}
