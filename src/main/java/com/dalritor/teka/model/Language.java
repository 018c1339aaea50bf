/*
 * Reads a language's id, name and code from JSON; ServerElement builds one for each entry of a
 * server's language list, and a missing key leaves later fields null.
 */
package com.dalritor.teka.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Language  implements Serializable {
	
	public String language_id;
	public String language_name;
	public String language_code;

	public Language(JSONObject jsonObj) {
		try {
			this.language_id = jsonObj.getString("language_id");
			this.language_name = jsonObj.getString("language_name");
			this.language_code = jsonObj.getString("language_code");
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
