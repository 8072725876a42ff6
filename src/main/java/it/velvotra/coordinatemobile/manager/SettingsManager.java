/*
 * Holds the app settings in memory, loads them from the default shared preferences and writes them
 * back, and also holds device data read at load time. One instance from getInstance serves the
 * whole app. Until load runs, the text fields are null, the numeric fields are 0 and the
 * coordinate format is null, so load should come before the getters are used. Setters change
 * memory only and save persists them, while invalidateCredentials and invalidateSettings write to
 * storage at once.
 */
package it.velvotra.coordinatemobile.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import it.velvotra.coordinatemobile.Application;

import org.apache.commons.lang3.StringUtils;

/**
 * Manager to get/set/store app settings and useful data.
 */
public class SettingsManager {

	/**
	 * Preference keys for each stored value; renaming one leaves values saved under the old key
	 * unread.
	 */
	private static final String BASEURL_KEY = "BASEURL_KEY";
	private static final String USERNAME_KEY = "USERNAME_KEY";
	private static final String PASSWORD_KEY = "PASSWORD_KEY";
	private static final String TOKEN_KEY = "TOKEN_KEY";

    /**
     * Upper bounds and step sizes for these four settings. Nothing in this class clamps values to
     * them, and load uses the two radius maxima, 2000 and 5000, as defaults.
     */
    public static final int INNER_RADIUS_MAX = 2000;
	public static final int OUTER_RADIUS_MAX = 5000;
    public static final int LOCATION_METERS_MAX = 500;
    public static final int LOCATION_INTERVAL_MAX = 10;

    public static final int INNER_RADIUS_STEP = 100;
    public static final int OUTER_RADIUS_STEP = 200;
    public static final int LOCATION_METERS_STEP = 20;
    public static final int LOCATION_INTERVAL_STEP = 1;

    private static final String INNER_RADIUS_KEY = "INNER_RADIUS_KEY";
    private static final String OUTER_RADIUS_KEY = "OUTER_RADIUS_KEY";
    private static final String LOCATION_METERS_KEY = "LOCATION_METERS_KEY";
    private static final String LOCATION_INTERVAL_KEY = "LOCATION_INTERVAL_KEY";
    private static final String SURVEY_MODE_KEY = "SURVEY_MODE_KEY";

	private static final String COORDINATES_FORMAT_KEY = "COORDINATES_FORMAT_KEY";
	/**
	 * Format codes stored under COORDINATES_FORMAT_KEY; load falls back to decimal (1).
	 */
	public static final int COORDINATES_MODE_DECIMAL   = 1;
	public static final int COORDINATES_MODE_SEXAGESIMAL = 2;
	public static final int COORDINATES_MODE_NAUTICAL = 3;


	private static SettingsManager instance = null;

	/**
	 * Backing store, set once in the constructor and shared by save, load and both invalidate
	 * methods.
	 */
	private SharedPreferences settings = null;


	private String baseUrl = null;
	private String username = null;
	private String password = null;
	private String token = null;

	/**
	 * These start at 0 or null and get real values from load; coordinatesFormat stays null until
	 * then.
	 */
	private Integer innerCircleRadius = 0;
	private Integer outerCircleRadius = 0;
	private Integer locationMeters = 0;
	private Integer locationInterval = 0;
	private String surveyMode = null;
	private Integer coordinatesFormat = null;

	// non persistent data
	private String imei = null;
	/**
	 * Filled by load from system services and never written by save.
	 */
	private String appVersion = null;
	private String osVersion = null;
	private DisplayMetrics metrics = null;

	/**
	 * Class constructor.
	 */
	private SettingsManager() {
		settings = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

		// get a bunch of useful data
		WindowManager wm = (WindowManager) Application.getContext().getSystemService(Context.WINDOW_SERVICE);

		// Filled once here, so a later rotation or display change is not reflected in
		// getScreenWidth or getScreenHeight.
		metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
	}

	/**
	 * Creates and returns an instance of SettingsManager.
	 *
	 * @return SettingsManager instance
	 */
	public static synchronized SettingsManager getInstance() {
		// Lazy creation inside a synchronized method, so concurrent first calls still build one
		// instance.
		if (instance == null) {
			instance = new SettingsManager();
		}

		return instance;
	}

	/**
	 * Saves data to storage.
	 */
	public void save() {
		SharedPreferences.Editor editor = settings.edit();

		try {
			// write all data on storage
			editor.putString(BASEURL_KEY, baseUrl);
			editor.putString(USERNAME_KEY, username);
			// the password only serves the login: the token stands for it once saved
			editor.remove(PASSWORD_KEY);
			editor.putString(TOKEN_KEY, token);
			editor.putInt(INNER_RADIUS_KEY, innerCircleRadius);
			editor.putInt(OUTER_RADIUS_KEY, outerCircleRadius);
			editor.putInt(LOCATION_METERS_KEY, locationMeters);
			editor.putInt(LOCATION_INTERVAL_KEY, locationInterval);
			editor.putString(SURVEY_MODE_KEY, surveyMode);
			// putInt takes an int, so a null coordinatesFormat throws here. The catch below
			// swallows it, and commit still writes the puts made before.
			editor.putInt(COORDINATES_FORMAT_KEY, coordinatesFormat);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// always commit everything
		editor.commit();
	}

	/**
	 * Load data from storage.
	 */
	public void load() {
		// load all settings from storage, set defaults
		baseUrl = settings.getString(SettingsManager.BASEURL_KEY, "http://survey-server.example/");
		// Empty-string defaults mean a fresh install has no credentials, so hasCredentials returns
		// false.
		username = settings.getString(SettingsManager.USERNAME_KEY, "");
		password = settings.getString(SettingsManager.PASSWORD_KEY, "");
		token = settings.getString(SettingsManager.TOKEN_KEY, "");

		innerCircleRadius = settings.getInt(INNER_RADIUS_KEY, INNER_RADIUS_MAX);
		outerCircleRadius = settings.getInt(OUTER_RADIUS_KEY, OUTER_RADIUS_MAX);
		// PositionManager multiplies the interval by 1000, so the default 5 becomes a 5000 ms
		// request interval; 0 meters means no displacement filter.
		locationMeters = settings.getInt(LOCATION_METERS_KEY, 0);
		locationInterval = settings.getInt(LOCATION_INTERVAL_KEY, 5);
		surveyMode = settings.getString(SURVEY_MODE_KEY, "gps");
		coordinatesFormat = settings.getInt(COORDINATES_FORMAT_KEY, COORDINATES_MODE_DECIMAL);

		// non persistent data
		TelephonyManager telephonyManager = (TelephonyManager) Application.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		imei = telephonyManager.getDeviceId();
		try {
			PackageInfo packageInfo = Application.getContext().getPackageManager().getPackageInfo(Application.getContext().getPackageName(), 0);
			// If the package lookup fails, appVersion keeps its previous value, which is null on
			// the first load.
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		osVersion = Build.VERSION.RELEASE;
	}

	public Boolean hasCredentials() {
		// Only username and token count, not the password. Because save removes the stored
		// password, a reload after save still reports credentials as present.
		return StringUtils.isNotBlank(this.username) && StringUtils.isNotBlank(this.token);
	}

	public void invalidateCredentials() {
		this.username = null;
		this.password = null;
		// Clears memory and storage together without waiting for save; NetworkManager calls this
		// when a request gets HTTP 401.
		this.token = null;

		SharedPreferences.Editor editor = settings.edit();

		editor.remove(USERNAME_KEY);
		editor.remove(PASSWORD_KEY);
		editor.remove(TOKEN_KEY);

		// commit writes synchronously, so the removal is on storage when this returns.
		editor.commit();
	}

	/**
	 * Delete all settings and reload the defaults.
	 */
	public void invalidateSettings() {
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();

		// After the store is cleared, load puts the defaults back into the fields and rereads the
		// device data.
		this.load();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Like every setter here, this changes memory only; call save to persist it.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getInnerCircleRadius() {
		return innerCircleRadius;
	}

	public void setInnerCircleRadius(Integer innerCircleRadius) {
		this.innerCircleRadius = innerCircleRadius;
	}

	public Integer getOuterCircleRadius() {
		return outerCircleRadius;
	}

	public void setOuterCircleRadius(Integer outerCircleRadius) {
		this.outerCircleRadius = outerCircleRadius;
	}

	public Integer getLocationMeters() {
		return locationMeters;
	}

	public void setLocationMeters(Integer locationMeters) {
		this.locationMeters = locationMeters;
	}

	public Integer getLocationInterval() {
		return locationInterval;
	}

	public void setLocationInterval(Integer locationInterval) {
		this.locationInterval = locationInterval;
	}

	public String getSurveyMode() {
		return surveyMode;
	}

	public void setSurveyMode(String surveyMode) {
		this.surveyMode = surveyMode;
	}

	public Integer getCoordinatesFormat() {
		return coordinatesFormat;
	}

	public void setCoordinatesFormat(Integer coordinatesFormat) {
		this.coordinatesFormat = coordinatesFormat;
	}

	public String getImei() {
		return imei;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public int getScreenWidth() {
		// Pixel size captured in the constructor, not the current display size.
		return metrics.widthPixels;
	}

	public int getScreenHeight() {
		return metrics.heightPixels;
	}

}
