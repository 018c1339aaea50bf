/*
 * Builds one catalog item from a JSON object: strings for its id, name, image paths and detail,
 * two string lists, and a new flag.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogElement  implements Serializable {
	
	public String row_id;
	public String pd_name;
	public String image_cover;
	public String image_large;
	public String detail;
	public boolean is_new;
	public ArrayList<String> dimension;
	public ArrayList<String> manual;

	public CatalogElement(JSONObject jsonObj) {
		try {
			this.row_id = jsonObj.getString("row_id");
			this.pd_name = jsonObj.getString("pd_name");
			this.image_cover = jsonObj.getString("image_cover");
			this.image_large = jsonObj.getString("image_large");
			this.detail = jsonObj.getString("detail");
			JSONArray dimension_jsonArray = jsonObj.getJSONArray("dimension");
			
			// The lists are created only after the earlier keys succeed, so a failed parse can
			// leave dimension or manual null.
			this.dimension = new ArrayList<String>();
			for (int i = 0; i < dimension_jsonArray.length(); i++) {
				this.dimension.add(dimension_jsonArray.getString(i));
			}
			JSONArray manual_jsonArray = jsonObj.getJSONArray("manual");
			this.manual = new ArrayList<String>();
			for (int i = 0; i < manual_jsonArray.length(); i++) {
				this.manual.add(manual_jsonArray.getString(i));
			}
			// is_new is true only when the value is exactly the string true; any other string,
			// such as 1 or TRUE, gives false.
			this.is_new = "true".equals(jsonObj.getString("is_new"));
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
