/*
 * Holds one text entry's cover and large image strings, read the same way as a product entry.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TryMeTextElement implements Serializable {
	public String image_cover;
	public String image_large;


	public TryMeTextElement (JSONObject json) {

		try {

			image_cover = json.getString("image_cover");
			image_large = json.getString("image_large");

		} catch (JSONException e) {
			// Any missing key leaves the fields after it null.
			e.printStackTrace();
		}
	}
}
