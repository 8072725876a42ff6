package it.velvotra.coordinatemobile.model;

import com.j256.ormlite.field.DatabaseField;

/**
 * Base of every stored object: the id is the primary key column of its table and the "id" of the server's JSON.
 */
public class BaseObject {

	@DatabaseField(generatedId = true)
	private Long id = null;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
