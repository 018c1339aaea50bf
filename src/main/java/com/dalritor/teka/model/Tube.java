/*
 * Parses a JSON reply that has a status and a description plus either a list of tube entries or a
 * single tube entry, filling tubelist or tube to match.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tube implements Serializable {

	public String status;
	public String description;
	public ArrayList<TubeElement> tubelist = new ArrayList<TubeElement>();
	public TubeElement tube;

	public Tube(JSONObject json) {

		try {

			status = json.getString("status");
			description = json.getString("description");

			// tubelist wins when both keys are present; with neither key, tubelist stays empty and
			// tube stays null.
			if (json.has("tubelist")) {
				JSONArray tubeArray = json.getJSONArray("tubelist");
				for (int i = 0; i < tubeArray.length(); i++) {
					JSONObject tubeJSON = tubeArray.getJSONObject(i);

					TubeElement element = new TubeElement(tubeJSON);
					tubelist.add(element);
				}
			} else if (json.has("tube")) {
				JSONObject tubeJSON = json.getJSONObject("tube");
				TubeElement element = new TubeElement(tubeJSON);
				tube = element;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
