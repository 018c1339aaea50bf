/*
 * Reads a category's id, name and cover image path from JSON; a missing key stops reading there,
 * leaving that field and later ones null.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryElement implements Serializable {

	public String catalog_id;
	public String catalog_name;
	public String image_cover;

    public CategoryElement(JSONObject jsonObj){
        try{
            this.catalog_id = jsonObj.getString("catalog_id");
            this.catalog_name = jsonObj.getString("catalog_name");
            this.image_cover = jsonObj.getString("image_cover");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
