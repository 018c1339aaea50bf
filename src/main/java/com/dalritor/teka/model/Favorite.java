/*
 * Serializable record of a favorited item's type, id, name and thumbnail, all set by its
 * constructor.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

public class Favorite implements Serializable {

	public String name;
	public String id;
	public String type;
	public String thumb;

	public Favorite(String type, String id, String name, String thumb) {
		this.type = type;
		this.id = id;
		this.name = name;
		this.thumb = thumb;

	}


}
