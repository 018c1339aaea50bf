/*
 * Parses a category list response into status, description and one CategoryElement per entry of
 * the catalog array, in array order.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Serializable {

	public String status;
    public String description;
	public ArrayList<CategoryElement> categoryList = new ArrayList<CategoryElement>();
    public Category (JSONObject jsonObj){

        try{

            this.status = jsonObj.getString("status");
            this.description = jsonObj.getString("description");

            // A missing array or earlier key leaves categoryList empty, since the failure is
            // caught and only printed.
            JSONArray catalogArray = jsonObj.getJSONArray("catalog");

            for (int i = 0; i < catalogArray.length(); i++ ){
                this.categoryList.add(new CategoryElement(catalogArray.getJSONObject(i)));
            }

        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
