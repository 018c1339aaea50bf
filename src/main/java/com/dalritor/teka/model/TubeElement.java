/*
 * Holds one video entry read from JSON: its id, title, model, images and URL, its source type
 * mapped to a constant, and a linked product id and cover.
 */
package com.dalritor.teka.model;

import android.util.Log;

import com.dalritor.teka.Const;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TubeElement implements Serializable {
    public String row_id;
    public String title_video;
    public String model_name;
    public String image_cover;
    public String image_large;
    public String tube_url;
    public int tube_type; // Const.TUBETYPE_YOUTUBE or Const.TUBETYPE_YOUKU
    public int pd_id;
    public String pd_image_cover;


    public TubeElement (JSONObject json) {

        try {
            row_id = json.getString("row_id");
            title_video = json.getString("title_video");
            model_name = json.getString("model_name");
            image_cover = json.getString("image_cover");
            image_large = json.getString("image_large");
            tube_url = json.getString("tube_url");

            Log.e("title_video", title_video);
            Log.e("model_name", model_name);
            Log.e("image_cover", image_cover);
            Log.e("image_large", image_large);

            // Any other tube_type string leaves tube_type at its int default of 0.
            if (json.getString("tube_type").equals("YOUTUBE")) {
                tube_type = Const.TUBETYPE_YOUTUBE;
            } else if (json.getString("tube_type").equals("YOUKU")) {
                tube_type = Const.TUBETYPE_YOUKU;
            }

            // getInt also accepts a numeric string; a missing or non-numeric pd_id throws, which
            // leaves pd_id at 0 and pd_image_cover null.
            pd_id = json.getInt("pd_id");
            pd_image_cover = json.getString("pd_image_cover");


        } catch (JSONException e) {
            // Exceptions are only printed, so callers get a partly filled element instead of an
            // error.
            e.printStackTrace();
        }
    }
}
