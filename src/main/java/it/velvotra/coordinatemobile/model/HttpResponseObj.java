package it.velvotra.coordinatemobile.model;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * The server's answer: a success flag and the data it carries.
 */
public class HttpResponseObj {

	private Boolean success = false;

	private JsonNode data = null;

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}

	public JsonNode getData() {
		return data;
	}

	public void setData(JsonNode data) {
		this.data = data;
	}
}
