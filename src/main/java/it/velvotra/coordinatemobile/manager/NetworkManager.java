package it.velvotra.coordinatemobile.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import it.velvotra.coordinatemobile.Application;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * This manager is used to get and post data from/to network using HTTP/HTTPS protocol.
 */
public class NetworkManager {

	public static final String HTTP  = "http://";
	public static final String HTTPS = "https://";

	public static final String ENDPOINT_LOGIN  = "login";
	public static final String ENDPOINT_LOGOUT = "logout";
    public static final String ENDPOINT_LAYER  = "layer";
    public static final String ENDPOINT_SURVEY = "post";

	private static final String ENDPOINT_API_COMPONENT  = "api/mobile/";
	private static final String AUTHORIZATION_HEADER_KEY = "Authorization";

	/** NetworkManager single instance. */
	private static NetworkManager instance = null;

    /** Media type for JSON content in the HTTP request. */
    private static final MediaType JSON_CONTENT_TYPE = MediaType.parse("application/json; charset=utf-8");

    /** Basic Authentication credentials. */
    private String credentials = null;

    /** OkHttpClient instance. */
    private OkHttpClient client = null;


    /**
	 * Creates and returns an instance of this class.
	 *
	 * @return            NetworkManager instance.
	 */
	public static synchronized NetworkManager getInstance() {
		if (instance == null) {
			instance = new NetworkManager();
		}

		return instance;
	}

    /**
     * Private constructor.
     */
    private NetworkManager() {
        client = new OkHttpClient();
    }

	/**
	 * Returns the URL for the given endpoint.
	 *
	 * @param endpoint     endpoint for an api call.
	 *
	 * @return             endpoint URL.
	 */
	private static String getEndpointUrl(String endpoint) {
		return SettingsManager.getInstance().getBaseUrl() + ENDPOINT_API_COMPONENT + endpoint;
	}

	/**
	 * Creates an HttpUrl object combining the base URL, the API endpoint and the
	 * query parameters.
	 *
	 * @param endpoint         API endpoint.
	 * @param params           query parameters to set in the URL, null for none.
	 *
	 * @return                 HttpUrl the request's URL.
	 */
	private HttpUrl buildUrl(String endpoint, Map<String, String> params) {
		// parse the full URL into segments
		HttpUrl tempUrl = HttpUrl.parse(getEndpointUrl(endpoint));
		HttpUrl fullUrl = null;

		if (tempUrl != null) {
			// build it from scratch adding the correct query parameters
			HttpUrl.Builder fullUrlBuilder = new HttpUrl.Builder()
						.scheme(tempUrl.scheme())
						.host(tempUrl.host())
						.port(tempUrl.port());

			List<String> segments = tempUrl.pathSegments();
			for (String seg : segments) {
				fullUrlBuilder.addPathSegment(seg);
			}

			// check if there are params to set
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					fullUrlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
				}
			}

			fullUrl = fullUrlBuilder.build();
		}

		return fullUrl;
	}

	/**
	 * Performs an HTTP GET request to the given endpoint with the given query parameters.
	 *
	 * @param endpoint        API endpoint to be called.
	 * @param params          query parameters to set in the URL, null for none.
	 *
	 * @return                 the server's response, null if error.
	 */
	public String getData(String endpoint, Map<String, String> params) {
		String responseText = null;

        // check if connectivity is ok
        if (isDeviceOnline()) {
            // build the URL
            HttpUrl fullUrl = buildUrl(endpoint, params);

            if (fullUrl != null) {
                // build the HTTP request
                Request req = new Request.Builder()
                                    .headers(getDeviceInfoHeaders())
                                    .url(fullUrl)
                                    .build();

                try {
                    // perform the REST call
                    Response res = client.newCall(req).execute();

                    Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + res.code());

                    if (res.isSuccessful()) {
                        // everything went fine
                        // get the response
                        responseText = res.body().string();

                        Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + responseText);
                    } else {
                        // notify the error status code
                        manageHttpCode(res.code());
                    }

                    // close all streams
                    res.body().close();
                } catch (IOException e) {
                    notifyHttp500();
                    e.printStackTrace();
                }
            }
        } else {
            // no network
            notifyNoNetwork();
        }

        return responseText;
	}


	/**
	 * Performs an HTTP POST request to the given endpoint with the given query parameters.
	 *
	 * @param endpoint        API endpoint to be called.
	 * @param params          query parameters to set in the URL, null for none.
     * @param serializable    the JSON bean to be posted to the endpoint.
	 *
	 * @return                the server's response, null if error.
	 */
	public String postData(String endpoint, Map<String, String> params, Object serializable) {
		String responseText = null;
        String message = null;

        // check if connectivity is ok
        if (isDeviceOnline()) {
            // build the URL
            HttpUrl fullUrl = buildUrl(endpoint, params);

            if (fullUrl != null) {
                // serialize the JSON message to post
                try {
                    message = DataManager.mapper.writeValueAsString(serializable);

                    Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + message);
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }

                // send the request if message is not blank
                if (StringUtils.isNotBlank(message)) {
                    // build the HTTP request
                    Request req = new Request.Builder()
                                        .url(fullUrl)
                                        .headers(getDeviceInfoHeaders())
                                        .post(RequestBody.create(JSON_CONTENT_TYPE, message))
                                        .build();

                    try {
                        // perform the REST call
                        Response res = client.newCall(req).execute();

                        Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + res.code());

                        if (res.isSuccessful()) {
                            // everything went fine
                            // get the response
                            responseText = res.body().string();

                            Log.i(NetworkManager.class.getSimpleName(), endpoint + ": " + responseText);
                        } else {
                            // notify the error status code
                            manageHttpCode(res.code());
                        }

                        // close all streams
                        res.body().close();
                    } catch (IOException e) {
                        notifyHttp500();
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // no network
            notifyNoNetwork();
        }

		return responseText;
	}

    /**
     * Notifies the given HTTP status code to subscribers.
     * @param code   the HTTP status code.
     */
    private void manageHttpCode(int code) {
        switch (code) {
            case 400:
                notifyHttp400();
                break;

            case 401:
                notifyHttp401();
                break;

            case 403:
                notifyHttp403();
                break;

            case 404:
                notifyHttp404();
                break;

            case 422:
                notifyHttp422();
                break;

            case 500:
                notifyHttp500();
                break;

            default:
                notifyHttp500();
        }
    }

	/**
	 * Performs an HTTP GET request to the given host to check if the server is reachable.
	 *
	 * @param host     the host to check.
	 *
	 * @return         true if the host answers with 2xx HTTP status code, false otherwise.
	 */
	public Boolean isHostReachable(String host) {
		Boolean success = false;

        // check if connectivity is ok
        if (isDeviceOnline()) {
            // build the HTTP request
            Request req = new Request.Builder()
								.url(host)
								.build();

			Response res;

			try {
				res = client.newCall(req).execute();
				if (res.isSuccessful()) {
					success = true;
				}
				res.body().close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        } else {
            // no network
            notifyNoNetwork();
        }

		return success;
	}

	/**
	 * Method to check network connectivity status.
	 *
	 * @return connected or not.
	 */
	public static boolean isDeviceOnline() {
        ConnectivityManager cm = (ConnectivityManager) Application.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

    /**
     * Builds a list of HTTP headers for phone/app related data.
     *
     * @return   a list of device related HTTP headers.
     */
    private Headers getDeviceInfoHeaders() {
        SettingsManager sm = SettingsManager.getInstance();

        Headers.Builder builder = new Headers.Builder();

        if (StringUtils.isNotBlank(this.credentials)) {
            builder.add(AUTHORIZATION_HEADER_KEY, this.credentials);
        }

        builder.add("app-version", sm.getAppVersion())
                .add("os-version", sm.getOsVersion())
                .add("imei", sm.getImei());

        return builder.build();
    }

    /**
     * Notifies the dispatcher an HTTP status code.
     *
     * @param statusCode   the HTTP status code to notify.
     */
    private void notifyHttpStatus(int statusCode) {
        NotificationManager.getInstance().dispatch(100, statusCode);
    }

    /**
     * Notify no network state.
     */
    private void notifyNoNetwork() {
        notifyHttpStatus(999);
    }

    /**
     * Notify HTTP 400 status code.
     */
    private void notifyHttp400() {
        notifyHttpStatus(400);
    }

    /**
     * Notify HTTP 401 status code.
     */
    private void notifyHttp401() {
        SettingsManager.getInstance().invalidateCredentials();
        clearCredentials();

        notifyHttpStatus(401);
    }

    /**
     * Notify HTTP 403 status code.
     */
    private void notifyHttp403() {
        notifyHttpStatus(403);
    }

    /**
     * Notify HTTP 404 status code.
     */
    private void notifyHttp404() {
        notifyHttpStatus(404);
    }

    /**
     * Notify HTTP 422 status code.
     */
    private void notifyHttp422() {
        notifyHttpStatus(422);
    }

    /**
     * Notify HTTP 500 status code.
     */
    private void notifyHttp500() {
        notifyHttpStatus(500);
    }

    /**
     * Set Basic Authentication credentials for HTTP communication.
     * @param username   username
     * @param password   password
     */
    public void setCredentials(String username, String password) {
        this.credentials = Credentials.basic(username, password);
    }

    /**
     * Clear Basic Authentication credentials.
     */
    public void clearCredentials() {
        this.credentials = null;
    }
}
