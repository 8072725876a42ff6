/*
 * Connects the mobile client to its server and local store, and holds session state plus
 * coordinate, date and GeoJSON helpers. A lazily created singleton owns the current survey, a
 * recording status that cycles through three values, and the set of enabled map layers. Login,
 * logout, survey upload and layer refresh call the NetworkManager, SettingsManager and
 * DatabaseManager singletons; server replies are parsed into HttpResponseObj through one shared
 * Jackson mapper. Layer refresh clears the stored layers and then downloads six layer kinds in a
 * fixed order, stopping at the first failure. The static helpers turn GeoJSON polygon rings into
 * map bounds and polygon options, and format coordinates and dates as text.
 */
package it.velvotra.coordinatemobile.manager;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import it.velvotra.coordinatemobile.Application;
import it.velvotra.coordinatemobile.model.Allevamento;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.AreaDivieto;
import it.velvotra.coordinatemobile.model.FonteInquinante;
import it.velvotra.coordinatemobile.model.HttpResponseObj;
import it.velvotra.coordinatemobile.model.LoginRequestObj;
import it.velvotra.coordinatemobile.model.PuntoCampionamento;
import it.velvotra.coordinatemobile.model.StazioneCampionamento;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.Geometry;
import it.velvotra.coordinatemobile.model.geojson.LineString;
import it.velvotra.coordinatemobile.model.geojson.MultiPolygon;
import it.velvotra.coordinatemobile.model.geojson.Point;
import it.velvotra.coordinatemobile.model.geojson.Polygon;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class DataManager {

	/**
	 * Values of currentStatus; updateCurrentStatus moves through them in this order and wraps back
	 * to idle.
	 */
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_RECORDING = 1;
	public static final int STATUS_COMPLETED = 2;

	/**
	 * Pattern for dates exchanged with the server; the shared mapper reads and writes it in GMT,
	 * while the static date helpers below use the device time zone.
	 */
	public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String HUMAN_READABLE_DATE_FORMAT = "dd/MMM/yyyy - HH:mm:ss";

	/**
	 * Layer indices, stored as members of layersFilterSet to record which map layers are enabled.
	 */
	public static final int ALLEVAMENTO_LAYER_INDEX = 0;
	public static final int AMBITO_LAYER_INDEX = 1;
	public static final int AREA_DIVIETO_LAYER_INDEX = 2;
	public static final int FONTE_INQUINANTE_LAYER_INDEX = 3;
	public static final int PUNTO_CAMPIONAMENTO_LAYER_INDEX = 4;
	public static final int STAZIONE_CAMPIONAMENTO_LAYER_INDEX = 5;

	/**
	 * Shared by every instance method and static helper; its date format and unknown-property
	 * setting are applied only when the singleton is first built, so static callers see them only
	 * after getInstance has run once.
	 */
	public static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Prints at most five fraction digits and drops trailing zeros, e.g. 45.123456 becomes
	 * "45.12346" and 45.5 becomes "45.5"; the decimal separator follows the default locale.
	 */
	public static final DecimalFormat COORDINATES_FORMAT = new DecimalFormat("#.#####");

	private static DataManager instance = null;

	private Survey currentSurvey;
	private int currentStatus;

	/**
	 * Initially holds the ambito and area-divieto indices, so those two layers start enabled.
	 */
	private Set<Integer> layersFilterSet;

	private DataManager() {
		currentSurvey = null;
		currentStatus = STATUS_IDLE;
		layersFilterSet = new HashSet<Integer>();
		DateFormat formatter = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());
		// Server timestamps are treated as GMT, so a Date read or written by the mapper matches
		// the server's clock regardless of the device zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		mapper.setDateFormat(formatter);
		// Lets server objects carry fields the model classes lack without failing the whole parse.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		layersFilterSet.add(AMBITO_LAYER_INDEX);
		layersFilterSet.add(AREA_DIVIETO_LAYER_INDEX);
	}

	/**
	 * Synchronized so two threads calling at once cannot each build an instance and reconfigure
	 * the shared mapper.
	 */
	public static synchronized DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/**
	 * Returns true only when the reply is non-blank, parses, reports success and carries a data
	 * node; any parse error is printed and yields false.
	 */
	public Boolean login(LoginRequestObj loginObj) {
		Boolean res = false;
		SettingsManager sm = SettingsManager.getInstance();
		NetworkManager nm = NetworkManager.getInstance();
		String json = NetworkManager.getInstance().postData(NetworkManager.ENDPOINT_LOGIN, null, loginObj);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					// findValue searches the whole data tree for the first "token" field, not only
					// its top level.
					sm.setToken(httpResp.getData().findValue("token").asText());
					// Credentials are set from the stored username and the token just saved, so
					// the token must be stored before this call.
					nm.setCredentials(sm.getUsername(), sm.getToken());
					res = true;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Clears settings, network credentials and the database, in that order, with no server call.
	 */
	public void logout() {
		SettingsManager.getInstance().invalidateSettings();
		NetworkManager.getInstance().clearCredentials();
		DatabaseManager.getInstance().resetDb();
	}

	/**
	 * Uploads the given surveys in one request and reports true only when the server accepts them
	 * and the local database reset also succeeds.
	 */
	public Boolean postSurveys(List<Survey> surveysList) {
		Boolean res = false;
		String json = NetworkManager.getInstance().postData(NetworkManager.ENDPOINT_SURVEY, null, surveysList);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				// Short-circuit order means the local reset runs only after the server reports
				// success, so a rejected upload leaves local data in place.
				if (httpResp != null && httpResp.getSuccess() && DatabaseManager.getInstance().resetDb()) {
					res = true;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
			} catch (JsonMappingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Clears stored layers first, then refreshes each kind in order; because && short-circuits,
	 * the first failing step stops the rest and later layers are not fetched.
	 */
	public Boolean updateLayers() {
		Boolean res = false;
		if (DatabaseManager.getInstance().resetLayers() && updateAllevamenti() && updateAmbiti()
				&& updateAreeDivieto() && updateFontiInquinanti() && updatePuntiCampionamento()
				&& updateStazioniCampionamento()) {
			res = true;
		}
		return res;
	}

	/**
	 * Each layer method follows the same pattern: a blank reply gives false, a reply without
	 * success or data gives false, a missing "items" node or an empty list gives true with nothing
	 * inserted, and any parse or mapping error on a single item aborts the whole layer with false
	 * before anything is stored.
	 */
	private Boolean updateAllevamenti() {
		Boolean res = true;
		Map<String, String> p = new HashMap<String, String>();
		p.put("layer", "allevamento");
		String json = NetworkManager.getInstance().getData(NetworkManager.ENDPOINT_LAYER, p);
		// Blank or null reply means the request failed, so the layer counts as not updated.
		res = StringUtils.isNotBlank(json);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					JsonNode itemsObj = httpResp.getData().findValue("items");
					if (itemsObj != null) {
						List<Allevamento> l = new ArrayList<Allevamento>();
						for (JsonNode obj : itemsObj) {
							// treeToValue failures surface as JsonProcessingException, which the
							// IOException handler below catches.
							Allevamento allev = mapper.treeToValue(obj, Allevamento.class);
							if (allev != null) {
								l.add(allev);
							}
						}
						// Insertion is skipped for an empty list, so a layer with no items still
						// counts as success.
						if (l.size() > 0) {
							if (!DatabaseManager.getInstance().insertAllevamenti(l)) {
								res = false;
							}
						}
					}
				} else {
					res = false;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				res = false;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Same flow as updateAllevamenti, requesting the "ambito" layer and storing Ambito rows.
	 */
	private Boolean updateAmbiti() {
		Boolean res = true;
		Map<String, String> p = new HashMap<String, String>();
		p.put("layer", "ambito");
		String json = NetworkManager.getInstance().getData(NetworkManager.ENDPOINT_LAYER, p);
		res = StringUtils.isNotBlank(json);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					JsonNode itemsObj = httpResp.getData().findValue("items");
					if (itemsObj != null) {
						List<Ambito> l = new ArrayList<Ambito>();
						for (JsonNode obj : itemsObj) {
							Ambito ambito = mapper.treeToValue(obj, Ambito.class);
							if (ambito != null) {
								l.add(ambito);
							}
						}
						if (l.size() > 0) {
							if (!DatabaseManager.getInstance().insertAmbiti(l)) {
								res = false;
							}
						}
					}
				} else {
					res = false;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				res = false;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Same flow as updateAllevamenti, requesting the "areaDivieto" layer and storing AreaDivieto
	 * rows.
	 */
	private Boolean updateAreeDivieto() {
		Boolean res = true;
		Map<String, String> p = new HashMap<String, String>();
		p.put("layer", "areaDivieto");
		String json = NetworkManager.getInstance().getData(NetworkManager.ENDPOINT_LAYER, p);
		res = StringUtils.isNotBlank(json);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					JsonNode itemsObj = httpResp.getData().findValue("items");
					if (itemsObj != null) {
						List<AreaDivieto> l = new ArrayList<AreaDivieto>();
						for (JsonNode obj : itemsObj) {
							AreaDivieto divieto = mapper.treeToValue(obj, AreaDivieto.class);
							if (divieto != null) {
								l.add(divieto);
							}
						}
						if (l.size() > 0) {
							if (!DatabaseManager.getInstance().insertAreeDivieto(l)) {
								res = false;
							}
						}
					}
				} else {
					res = false;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				res = false;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Same flow as updateAllevamenti, requesting the "fonteInquinante" layer and storing
	 * FonteInquinante rows.
	 */
	private Boolean updateFontiInquinanti() {
		Boolean res = true;
		Map<String, String> p = new HashMap<String, String>();
		p.put("layer", "fonteInquinante");
		String json = NetworkManager.getInstance().getData(NetworkManager.ENDPOINT_LAYER, p);
		res = StringUtils.isNotBlank(json);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					JsonNode itemsObj = httpResp.getData().findValue("items");
					if (itemsObj != null) {
						List<FonteInquinante> l = new ArrayList<FonteInquinante>();
						for (JsonNode obj : itemsObj) {
							FonteInquinante fonte = mapper.treeToValue(obj, FonteInquinante.class);
							if (fonte != null) {
								l.add(fonte);
							}
						}
						if (l.size() > 0) {
							if (!DatabaseManager.getInstance().insertFontiInquinanti(l)) {
								res = false;
							}
						}
					}
				} else {
					res = false;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				res = false;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Same flow as updateAllevamenti, requesting the "puntoCampionamento" layer and storing
	 * PuntoCampionamento rows.
	 */
	private Boolean updatePuntiCampionamento() {
		Boolean res = true;
		Map<String, String> p = new HashMap<String, String>();
		p.put("layer", "puntoCampionamento");
		String json = NetworkManager.getInstance().getData(NetworkManager.ENDPOINT_LAYER, p);
		res = StringUtils.isNotBlank(json);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					JsonNode itemsObj = httpResp.getData().findValue("items");
					if (itemsObj != null) {
						List<PuntoCampionamento> l = new ArrayList<PuntoCampionamento>();
						for (JsonNode obj : itemsObj) {
							PuntoCampionamento punto = mapper.treeToValue(obj, PuntoCampionamento.class);
							if (punto != null) {
								l.add(punto);
							}

						}

						if (l.size() > 0) {
							if (!DatabaseManager.getInstance().insertPuntiCampionamento(l)) {
								res = false;
							}
						}
					}
				} else {
					res = false;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				res = false;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Same flow as updateAllevamenti, requesting the "stazioneCampionamento" layer and storing
	 * StazioneCampionamento rows.
	 */
	private Boolean updateStazioniCampionamento() {
		Boolean res = true;
		Map<String, String> p = new HashMap<String, String>();
		p.put("layer", "stazioneCampionamento");
		String json = NetworkManager.getInstance().getData(NetworkManager.ENDPOINT_LAYER, p);
		res = StringUtils.isNotBlank(json);
		if (StringUtils.isNotBlank(json)) {
			try {
				HttpResponseObj httpResp = mapper.readValue(json, new TypeReference<HttpResponseObj>() {});
				if (httpResp != null && httpResp.getSuccess() && (httpResp.getData() != null)) {
					JsonNode itemsObj = httpResp.getData().findValue("items");
					if (itemsObj != null) {
						List<StazioneCampionamento> l = new ArrayList<StazioneCampionamento>();
						for (JsonNode obj : itemsObj) {
							StazioneCampionamento stazione = mapper.treeToValue(obj, StazioneCampionamento.class);
							if (stazione != null) {
								l.add(stazione);
							}
						}
						if (l.size() > 0) {
							if (!DatabaseManager.getInstance().insertStazioniCampionamento(l)) {
								res = false;
							}
						}
					}
				} else {
					res = false;
				}
			} catch (JsonParseException e) {
				e.printStackTrace();
				res = false;
			} catch (JsonMappingException e) {
				e.printStackTrace();
				res = false;
			} catch (IOException e) {
				e.printStackTrace();
				res = false;
			}
		}
		return res;
	}

	/**
	 * Converts density-independent pixels to screen pixels with the display density, rounding to
	 * nearest: 16 dp at density 2.0 gives 32 px, 3 dp at 1.5 gives 4.5, rounded to 5.
	 */
	public static int dpTopx(int dp) {
		float scale = Application.getContext().getResources().getDisplayMetrics().density;
		return Math.round((float) dp * scale);
	}

	public Survey getCurrentSurvey() {
		return currentSurvey;
	}

	public void setCurrentSurvey(Survey currentSurvey) {
		this.currentSurvey = currentSurvey;
	}

	public Set<Integer> getLayersFilterSet() {
		return layersFilterSet;
	}

	/**
	 * Replaces the set itself, so later changes to the passed set are seen through
	 * getLayersFilterSet.
	 */
	public void setLayersFilterSet(Set<Integer> layers) {
		this.layersFilterSet = layers;
	}

	/**
	 * Arithmetic mean of the points, longitude as x and latitude as y: (10, 40) and (12, 42) give
	 * (11, 41). Sums are kept in float, so precision is about seven significant digits; an empty
	 * list divides 0 by 0 and yields NaN.
	 */
	public static Point getLineCentroid(List<Point> points) {
		float pairCount = points.size();
		float pairsTotalX = 0.0f; float pairsTotalY = 0.0f;
		for (Point p : points) {
			pairsTotalX += p.getLongitude();
			pairsTotalY += p.getLatitude();
		}
		return new Point(pairsTotalX/pairCount, pairsTotalY/pairCount);
	}

	/**
	 * Smallest bounds that contain every point; an empty list leaves the builder empty and build()
	 * throws IllegalStateException.
	 */
	public static LatLngBounds getPointsPoolBBox(List<Point> points) {
		LatLngBounds.Builder poolBuilder = new LatLngBounds.Builder();
		for (Point p : points) {
			poolBuilder.include(new LatLng(p.getLatitude(), p.getLongitude()));
		}
		return poolBuilder.build();
	}

	/**
	 * Uses only the outer ring of a Polygon, or the outer ring of the first polygon in a
	 * MultiPolygon; other geometry types or an empty ring return null.
	 */
	public static LatLngBounds getGeometryBBox(Geometry geom) {
		LatLngBounds bbox = null;
		List<double[]> coordinatesList = null;
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

		if (geom instanceof Polygon) {
			coordinatesList = ((Polygon) geom).getCoordinates().get(0);
		} else if (geom instanceof MultiPolygon) {
			coordinatesList = ((MultiPolygon) geom).getCoordinates().get(0).get(0);
		}

		if ((coordinatesList != null) && (coordinatesList.size() > 0)) {
			for (int i = 0; i < coordinatesList.size(); i++) {
				// GeoJSON positions are [longitude, latitude], so index 1 feeds the LatLng
				// latitude and index 0 the longitude.
				boundsBuilder.include(new LatLng(coordinatesList.get(i)[1], coordinatesList.get(i)[0]));
			}
			bbox = boundsBuilder.build();
		}
		return bbox;
	}

	public int getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Advances idle to recording, recording to completed, completed back to idle; any other value
	 * is left unchanged.
	 */
	public void updateCurrentStatus() {
		switch (currentStatus) {
			case STATUS_IDLE:
				currentStatus = STATUS_RECORDING;
				break;
			case STATUS_RECORDING:
				currentStatus = STATUS_COMPLETED;
				break;
			case STATUS_COMPLETED:
				currentStatus = STATUS_IDLE;
				break;
			default:
				break;
		}
	}

	public void resetCurrentStatus() {
		currentStatus = STATUS_IDLE;
	}

	/**
	 * MMM prints the abbreviated month name in the default locale, and the date is shown in the
	 * device time zone.
	 */
	public static String humanReadableStringFromDate(Date date) {
		return DateFormatUtils.format(date, HUMAN_READABLE_DATE_FORMAT);
	}

	/**
	 * Reparses a server-format string in the device time zone and reformats it for display; an
	 * unparseable string prints the error and returns null.
	 */
	public static String dateStringToHumanDateString(String dateString) {
		String result = null;
		DateFormat formatter = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());
		try {
			Date tmpDate = formatter.parse(dateString);
			if (tmpDate != null) {
				result = humanReadableStringFromDate(tmpDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Parses in the device time zone, unlike the mapper, which reads the same pattern as GMT;
	 * returns null when parsing fails.
	 */
	public static Date dateFromString(String dateString) {
		Date result = null;
		DateFormat formatter = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.getDefault());
		try {
			result = formatter.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String stringFromDate(Date date) {
		return DateFormatUtils.format(date, SERVER_DATE_FORMAT);
	}

	public static String formatDouble(Double d, DecimalFormat format) {
		return (format.format(d));
	}

	/**
	 * Picks the text form from the SettingsManager coordinate mode; an unknown mode yields an
	 * empty string.
	 */
	public static String stringFromCoordinates(LatLng coordinates, int format) {
		String coordinatesString = "";
		switch (format) {
			case SettingsManager.COORDINATES_MODE_DECIMAL:
				coordinatesString = decimalStringFromCoordinates(coordinates);
				break;
			case SettingsManager.COORDINATES_MODE_SEXAGESIMAL:
				coordinatesString = sexagesimalFromDecimalCoordinates(coordinates);
				break;
			case SettingsManager.COORDINATES_MODE_NAUTICAL:
				coordinatesString = nauticalFromDecimalCoordinates(coordinates);
				break;
			default:
				break;
		}
		return coordinatesString;
	}

	public static String decimalStringFromCoordinates(LatLng coordinate) {
		return (formatDouble(coordinate.latitude, COORDINATES_FORMAT) + " / " + formatDouble(coordinate.longitude, COORDINATES_FORMAT));
	}

	/**
	 * Degrees, whole minutes and seconds with hemisphere letters. For latitude 45.5125: degrees
	 * 45, 0.5125 × 60 = 30.75 gives 30 minutes, 0.75 × 60 = 45 seconds, printed "N 45° 30' 45"".
	 * Longitude -7.25 prints "W 7° 15' 0"".
	 */
	public static String sexagesimalFromDecimalCoordinates(LatLng coordinate) {
		StringBuilder coordinateStringBuilder = new StringBuilder();

		double latitude = coordinate.latitude;
		double longitude = coordinate.longitude;
		String latName;
		String lonName;

		if (latitude < 0) {
			latName = "S";
		} else {
			latName = "N";
		}

		if (longitude < 0) {
			lonName = "W";
		} else {
			lonName = "E";
		}

		// Casting truncates toward zero, so the degree part of a negative value is negated to a
		// positive count; the sign is carried only by the S or W letter.
		int latitudeDegree = Math.abs((int) latitude);
		coordinateStringBuilder.append(latName).append(" ").append(latitudeDegree).append("°").append(" ");
		int latitudeMinutes = (int) ((Math.abs(latitude) - latitudeDegree) * 60);
		coordinateStringBuilder.append(latitudeMinutes).append("'").append(" ");
		double latitudeSeconds = ((Math.abs(latitude) - latitudeDegree) * 60 - latitudeMinutes) * 60;
		// Seconds pass through COORDINATES_FORMAT, so small floating error such as 44.9999999
		// rounds to 45.
		coordinateStringBuilder.append(formatDouble(latitudeSeconds, COORDINATES_FORMAT)).append("\"");

		coordinateStringBuilder.append(" / ");

		int longitudeDegree = Math.abs((int) longitude);
		coordinateStringBuilder.append(lonName).append(" ").append(longitudeDegree).append("°").append(" ");
		int longitudeMinutes = (int) ((Math.abs(longitude) - longitudeDegree) * 60);
		coordinateStringBuilder.append(longitudeMinutes).append("'").append(" ");
		double longitudeSeconds = ((Math.abs(longitude) - longitudeDegree) * 60 - longitudeMinutes) * 60;
		coordinateStringBuilder.append(formatDouble(longitudeSeconds, COORDINATES_FORMAT)).append("\"");

		return coordinateStringBuilder.toString();
	}

	/**
	 * Degrees and decimal minutes with a leading minus for negative values. Longitude -7.25 gives
	 * degree -7, minutes (7.25 - 7) × 60 = 15, printed "-7° 15'".
	 */
	public static String nauticalFromDecimalCoordinates(LatLng coordinate) {
		StringBuilder coordinateStringBuilder = new StringBuilder();
		double latitude = coordinate.latitude;
		double longitude = coordinate.longitude;
		int latitudeDegree = (int) latitude;
		double latitudeMinutes;
		int longitudeDegree = (int) longitude;
		double longitudeMinutes;

		// The sign is taken from the full value, not the degree part, so -0.5 still prints "-0°
		// 30'" even though its integer degree is 0.
		coordinateStringBuilder.append(latitude < 0 ? "-" : "").append(Math.abs(latitudeDegree)).append("°").append(" ");
		latitudeMinutes = (Math.abs(latitude) - Math.abs(latitudeDegree))*60;
		coordinateStringBuilder.append(formatDouble(latitudeMinutes, COORDINATES_FORMAT)).append("'");
		coordinateStringBuilder.append(" / ");
		coordinateStringBuilder.append(longitude < 0 ? "-" : "").append(Math.abs(longitudeDegree)).append("°").append(" ");
		longitudeMinutes = (Math.abs(longitude) - Math.abs(longitudeDegree))*60;
		coordinateStringBuilder.append(formatDouble(longitudeMinutes, COORDINATES_FORMAT)).append("'");

		return coordinateStringBuilder.toString();
	}

	/**
	 * Builds a closed five-point ring: southwest, northwest, northeast, southeast and back to
	 * southwest, since a GeoJSON ring must end where it starts. Returns null if serialization
	 * fails.
	 */
	public static String getGeoJsonBBox(LatLngBounds bbox) {
		String boxJson = null;
		List<Point> pointsList = new ArrayList<Point>();
		List<LineString> linesList = new ArrayList<LineString>();
		pointsList.add(new Point(bbox.southwest.longitude, bbox.southwest.latitude));
		pointsList.add(new Point(bbox.southwest.longitude, bbox.northeast.latitude));
		pointsList.add(new Point(bbox.northeast.longitude, bbox.northeast.latitude));
		pointsList.add(new Point(bbox.northeast.longitude, bbox.southwest.latitude));
		pointsList.add(new Point(bbox.southwest.longitude, bbox.southwest.latitude));
		LineString line = new LineString(pointsList);
		linesList.add(line);
		Polygon box = new Polygon(linesList);
		try {
			boxJson = mapper.writeValueAsString(box);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return boxJson;
	}

	public static String getGeoJsonPoint(LatLng point) {
		String pointJson = null;
		// Point takes longitude first, matching GeoJSON order.
		Point p = new Point(point.longitude, point.latitude);
		try {
			pointJson = mapper.writeValueAsString(p);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return pointJson;
	}

	/**
	 * Applies the same ring selection as getGeometryBBox and returns null when no ring is found;
	 * the outline uses a fixed stroke width of 3 with the given stroke and fill colors.
	 */
	public static PolygonOptions polygonFromGeometry(Geometry geom, int polyColor, int fillColor) {
		PolygonOptions result = null;
		List<double[]> coordinatesList = null;

		if (geom instanceof Polygon) {
			coordinatesList = ((Polygon) geom).getCoordinates().get(0);
		} else if (geom instanceof MultiPolygon) {
			coordinatesList = ((MultiPolygon) geom).getCoordinates().get(0).get(0);
		}

		if ((coordinatesList != null) && (coordinatesList.size() > 0)) {
			result = new PolygonOptions().strokeWidth(3).strokeColor(polyColor).fillColor(fillColor);
			for (int i = 0; i < coordinatesList.size(); i++) {
				result.add(new LatLng(coordinatesList.get(i)[1], coordinatesList.get(i)[0]));
			}
		}
		return result;
	}
}
