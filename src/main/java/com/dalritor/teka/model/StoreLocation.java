/*
 * Parses a store locator response into status, description and one StoreLocationElement per entry
 * of the locationlist array.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreLocation  implements Serializable {

	public String status;
	public String description;
	public ArrayList<StoreLocationElement> locationList = new ArrayList<StoreLocationElement>();

	public StoreLocation(JSONObject jsonObj){
		
		try{
			
			
			this.status = jsonObj.getString("status");
			this.description = jsonObj.getString("description");
			
			// The JSON key is locationlist, all lower case; failures are only printed and leave
			// the list with whatever was parsed.
			JSONArray locationArray = jsonObj.getJSONArray("locationlist");
			
			for(int i=0; i<locationArray.length(); i++){
				this.locationList.add(new StoreLocationElement(locationArray.getJSONObject(i)));
			}
		}catch(JSONException e){
            e.printStackTrace();
		}
		
	}


}
