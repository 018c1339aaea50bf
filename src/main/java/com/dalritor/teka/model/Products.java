/*
 * Holds a product's id, title, modification time and thumbnail; the String constructor sets only
 * the id, and the JSON constructor sets no field.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

import org.json.JSONObject;

public class Products implements Serializable {

	public String title;
	public String id;
	public String last_modified;
	
	public String thumb;
	
	public Products(String id){
		this.id = id;
	}
	
	public Products(JSONObject item){

	}

}
