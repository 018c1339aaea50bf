/*
 * Parses a product response into status, description and one ProductElement per object in the
 * product array, in array order.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product implements Serializable {


	public String status;
    public String description;
	public ArrayList<ProductElement> product = new ArrayList<ProductElement>();


    public Product (JSONObject jsonObj){

        try{

            this.status = jsonObj.getString("status");
            this.description = jsonObj.getString("description");

            // Parse failures are only printed, so product may be empty or hold only the entries
            // read before the failing one.
            JSONArray productlist = jsonObj.getJSONArray("product");

            for (int i = 0; i < productlist.length(); i++ ){
                this.product.add(new ProductElement(productlist.getJSONObject(i)));
            }

        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
