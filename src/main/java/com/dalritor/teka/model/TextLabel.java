/*
 * Holds the interface text strings read from one JSON object, with one public field per label,
 * each under a key of the same name. The constructor reads them in declaration order. The first
 * missing key throws JSONException, which is printed and swallowed, leaving that label and every
 * later one null.
 */
package com.dalritor.teka.model;

import com.dalritor.teka.Loger.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TextLabel implements Serializable {
	
	public String catalog;
	public String tryme;
	public String store;
	public String news;
	public String back;
	public String product;
	public String teka_tube;
	public String dimension;
	public String manual;
	public String favorite;
	public String share;
	public String myfavorite;
	public String select_products;
	public String hide_products;
	public String select_texts;
	public String hide_texts;
	public String select_stamps;
	public String hide_stamps;
	public String get_direction;
	public String settings;
	public String location;
	public String language;
	public String ok;
	public String font;
	public String contact_email;

	public TextLabel(JSONObject jsonObj) {
		try {
			this.catalog = jsonObj.getString("catalog");
			this.tryme = jsonObj.getString("tryme");
			this.store = jsonObj.getString("store");
			this.news = jsonObj.getString("news");
			this.back = jsonObj.getString("back");
			this.product = jsonObj.getString("product");
			this.teka_tube = jsonObj.getString("teka_tube");
			// The teka_tube value is also sent to the project's Logger, reading the key a second
			// time.
			Logger.Log("teka_tube", jsonObj.getString("teka_tube"));
			this.dimension = jsonObj.getString("dimension");
			this.manual = jsonObj.getString("manual");
			this.favorite = jsonObj.getString("favorite");
			this.share = jsonObj.getString("share");
			this.myfavorite = jsonObj.getString("myfavorite");

			// Select and hide labels come in pairs for products, texts and stamps.
			this.select_products = jsonObj.getString("select_products");
			this.hide_products = jsonObj.getString("hide_products");

			this.select_texts = jsonObj.getString("select_texts");
			this.hide_texts = jsonObj.getString("hide_texts");

			this.select_stamps = jsonObj.getString("select_stamps");
			this.hide_stamps = jsonObj.getString("hide_stamps");

			this.get_direction = jsonObj.getString("get_direction");
			this.settings = jsonObj.getString("settings");
			this.location = jsonObj.getString("location");
			this.language = jsonObj.getString("language");
			this.ok = jsonObj.getString("ok");
			this.font = jsonObj.getString("font");
			// contact_email is the last key read, so it is null whenever any earlier label is
			// missing.
			this.contact_email = jsonObj.getString("contact_email");
			
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
