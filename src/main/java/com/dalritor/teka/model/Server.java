/*
 * Parses a server list response into status, description and one ServerElement per entry of the
 * server_list array, each carrying its own languages.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Server implements Serializable {
	
	public String status;
    public String description;
	public ArrayList<ServerElement> server_list = new ArrayList<ServerElement>();


    public Server (JSONObject jsonObj){

        try{

            this.status = jsonObj.getString("status");
            this.description = jsonObj.getString("description");

            // A missing or malformed entry ends the loop; entries before it stay in server_list,
            // and the exception is only printed.
            JSONArray serverArray = jsonObj.getJSONArray("server_list");

            for (int i = 0; i < serverArray.length(); i++ ){
                this.server_list.add(new ServerElement(serverArray.getJSONObject(i)));
            }

        } catch (JSONException e) {
			e.printStackTrace();
		}
    }
}
