/*
 * Builds one product from JSON: text fields, two path lists and two flags. Unlike CatalogElement,
 * the dimension and manual arrays hold objects, and only their dimension_path and manual_path
 * strings are kept.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductElement implements Serializable {

	public String row_id;
    public String pd_name;
    public String image_cover;
    public String image_large;
    public String detail;
    public String pdf;
    public String manual_pdf;
    public boolean is_new;
    public String catalog_id;
    public boolean is_manual_pdf;
    
    /**
     * Both lists start empty, so they are never null, even when parsing stops early.
     */
    public ArrayList<String> dimension_array = new ArrayList<String>();
    public ArrayList<String> manual_array = new ArrayList<String>();


    public ProductElement(JSONObject jsonObj){
        try{

            this.row_id = jsonObj.getString("row_id");
            this.pd_name = jsonObj.getString("pd_name");
            this.image_cover = jsonObj.getString("image_cover");
            this.image_large = jsonObj.getString("image_large");
            this.detail = jsonObj.getString("detail");
            this.pdf = jsonObj.getString("pdf");
            this.manual_pdf = jsonObj.getString("manual_pdf");

            JSONArray dimension_jsonArray = jsonObj.getJSONArray("dimension");

            for(int i=0; i<dimension_jsonArray.length(); i++){
                JSONObject jsonObject= dimension_jsonArray.getJSONObject(i);
                this.dimension_array.add(jsonObject.getString("dimension_path"));
            }
            
            JSONArray manual_jsonArray = jsonObj.getJSONArray("manual");
            for(int i=0; i<manual_jsonArray.length(); i++){
                JSONObject jsonObject= manual_jsonArray.getJSONObject(i);
                this.manual_array.add(jsonObject.getString("manual_path"));
            }

            // The two flags use different encodings: is_new is true only for the string 1, while
            // is_manual_pdf needs the string true, so a value of true for is_new gives false.
            this.is_new = "1".equals(jsonObj.getString("is_new"));
            this.is_manual_pdf = "true".equals(jsonObj.getString("is_manual_pdf"));
            // catalog_id is read last, so any earlier failure leaves it null.
            this.catalog_id = jsonObj.getString("catalog_id");


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
