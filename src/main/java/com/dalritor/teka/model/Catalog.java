/*
 * Parses one page of a catalog response from JSON into paging counters, status, description,
 * catalog name and one CatalogElement per entry of the productlist array.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Catalog  implements Serializable {
	
	public int totalpage;
	public int currentpage;
	public int numpage;
	public String status;
	public String description;
	public String catalog_name;
	public ArrayList<CatalogElement> productlist = new ArrayList<CatalogElement>();

	public Catalog(JSONObject jsonObj) {

		// Keys are read in order. The first missing or mistyped key throws JSONException, which is
		// only printed, so that field and all later ones keep their defaults: 0, null, or a
		// productlist holding only the entries read so far.
		try {
			this.totalpage = jsonObj.getInt("totalpage");
			this.currentpage = jsonObj.getInt("currentpage");

			this.numpage = jsonObj.getInt("numpage");
			this.status = jsonObj.getString("status");
			this.description = jsonObj.getString("description");
			this.catalog_name = jsonObj.getString("catalog_name");
			JSONArray productlist = jsonObj.getJSONArray("productlist");
			for (int i = 0; i < productlist.length(); i++) {
				this.productlist.add(new CatalogElement(productlist.getJSONObject(i)));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
