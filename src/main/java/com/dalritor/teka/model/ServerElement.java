/*
 * Reads one server's id, name and URL, then builds a Language from each object in its
 * language_list array.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerElement implements Serializable {

	public String server_id;
    public String server_name;
    public String server_url;

	/**
	 * Starts empty, so callers get an empty list rather than null when parsing fails before the
	 * array.
	 */
	public ArrayList<Language> language_list = new ArrayList<Language>();


    public ServerElement(JSONObject jsonObj){
        try {
            this.server_id = jsonObj.getString("server_id");
            this.server_name = jsonObj.getString("server_name");
            this.server_url = jsonObj.getString("server_url");

            JSONArray language_list_jsonArray = jsonObj.getJSONArray("language_list");

            for (int i = 0; i < language_list_jsonArray.length(); i++) {
                this.language_list.add(new Language(language_list_jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
			e.printStackTrace();
		}
    }


}
