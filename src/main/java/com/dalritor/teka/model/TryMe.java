/*
 * Builds a serializable model from a JSON object: it reads update_date and then, under
 * pic_for_camera, turns each product and text array entry into an element object, appended in
 * array order.
 */
package com.dalritor.teka.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryMe implements Serializable{

	public String update_date;

	public ArrayList<TryMeProductElement> productList = new ArrayList<TryMeProductElement>();
	public ArrayList<TryMeTextElement> textList = new ArrayList<TryMeTextElement>();

	public TryMe(JSONObject json) {

		try {

			update_date = json.getString("update_date");
            JSONObject pic_for_camera = json.getJSONObject("pic_for_camera");

            JSONArray productArray = pic_for_camera.getJSONArray("product");
			for (int i = 0; i < productArray.length(); i++) {
				JSONObject productJSON = productArray.getJSONObject(i);

				TryMeProductElement element  = new TryMeProductElement(productJSON);
				productList.add(element);
			}


            // This is reached only if every product entry was read; a JSONException here or
            // earlier jumps to the catch, which keeps the entries added so far and leaves later
            // lists empty.
            JSONArray textArray = pic_for_camera.getJSONArray("text");
            for (int i = 0; i < textArray.length(); i++) {
                JSONObject textJSON = textArray.getJSONObject(i);

                TryMeTextElement element  = new TryMeTextElement(textJSON);
                textList.add(element);
            }



		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
