/*
 * Holds one news entry's id, title, description and two image paths, either read from JSON or
 * filled in by the no-argument constructor.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsElement  implements Serializable {
	
	public String news_id;
	public String title;
	public String description;
	public String image_cover;
	public String image_large;

	public NewsElement(JSONObject jsonObj) {
		try {
			this.news_id = jsonObj.getString("news_id");
			this.title = jsonObj.getString("title");
			this.description = jsonObj.getString("description");
			this.image_cover = jsonObj.getString("image_cover");
			this.image_large = jsonObj.getString("image_large");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets every field to the literal string first, giving an entry that needs no JSON.
	 */
	public NewsElement(){
		this.news_id = "first";
		this.title = "first";
		this.description = "first";
		this.image_cover = "first";
		this.image_large = "first";
	}

}
