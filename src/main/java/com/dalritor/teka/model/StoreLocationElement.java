/*
 * Reads one store's numeric id, name, address, coordinates, phone and type from JSON.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreLocationElement  implements Serializable {
	
	public int row_id;
	public String name_place;
	public String address;
	public Double latitude;
	public Double longitude;
	public String telephone;
	public String type;

	public StoreLocationElement(JSONObject jsonObj) {
		try {
			this.row_id = jsonObj.getInt("row_id");
			this.name_place = jsonObj.getString("name_place");
			this.address = jsonObj.getString("address");
			// Coordinates come from the keys lat and long and are boxed Doubles, so they stay null
			// rather than 0 if parsing stops before them.
			this.latitude = jsonObj.getDouble("lat");
			this.longitude = jsonObj.getDouble("long");
			this.telephone = jsonObj.getString("telephone");
			this.type = jsonObj.getString("type");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

}
