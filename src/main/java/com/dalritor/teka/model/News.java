/*
 * Parses one page of a news response into paging counters, status, description and one NewsElement
 * per entry of the newslist array.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class News  implements Serializable {
	
	public int totalpage;
	public int currentpage;
	public int numpage;
	public String status;
	public String description;
	public ArrayList<NewsElement> newslist = new ArrayList<NewsElement>();
	
	public News(JSONObject jsonObj){
		
		try{
			
			
			
			// A JSONException is only printed, so a failed read leaves the remaining counters at 0
			// and newslist holding only the entries parsed before it.
			this.totalpage = jsonObj.getInt("totalpage");
			this.currentpage = jsonObj.getInt("currentpage");
			this.numpage = jsonObj.getInt("numpage");
			this.status = jsonObj.getString("status");
			this.description = jsonObj.getString("description");
			
			JSONArray newsArray = jsonObj.getJSONArray("newslist");
			
			for(int i=0; i<newsArray.length(); i++){
				this.newslist.add(new NewsElement(newsArray.getJSONObject(i)));
			}
		}catch(JSONException e){
            e.printStackTrace();
        }
		
	}

}
