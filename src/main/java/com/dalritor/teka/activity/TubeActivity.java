/*
 * Asks the chosen server for videos in the stored language. With a "tube_id" extra it asks for
 * that single video, otherwise for the whole list. GetTubeListener passes a 200 body to
 * ProcessJsonTube, which fills tubelist. setTubeList then binds tubelist to lvTube through
 * TubeListAdapter and makes a row tap open the video. Each row's product icon opens
 * DetailActivity, and its favorite icon toggles an entry through clickFav. indexOfFav reads the
 * shared favorite lists afresh on every bind, so notifyDataSetChanged after clickFav or in
 * onResume is enough to redraw the icons.
 */
package com.dalritor.teka.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritor.teka.Const;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.Tube;
import com.dalritor.teka.model.TubeElement;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the videos from tubelist.php, or only the one named by the "tube_id" extra (from tube.php)
 * when FavActivity opens it. A video can be kept as a favorite of type "tube" in the same four
 * comma lists of the "param" preferences that DetailActivity and FavActivity use.
 */
public class TubeActivity extends MainActivity {

    private ListView lvTube;
    private TubeListAdapter gAdapter;
    /**
     * The "param" preferences; read again on each indexOfFav and clickFav, so edits made by other
     * screens show up.
     */
    private SharedPreferences favorite;

    /**
     * Null when the screen opens without a "tube_id" extra, which selects the whole list.
     */
    private String paramTubeId;
    /**
     * Starts empty so the field is never null. ProcessJsonTube replaces it, and the adapter and
     * the row click listener both read the replacement.
     */
    private ArrayList<TubeElement> tubelist = new ArrayList<TubeElement>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tube);
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorites may have been deleted in FavActivity meanwhile, so the icons are redrawn.
        setLanguagePreferences();
        setLabelString();
        if (gAdapter != null) {
            gAdapter.notifyDataSetChanged();
        }
    }

    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        initialUI();
        initialParam();
    }

    private void initialUI() {
        lvTube = (ListView) findViewById(R.id.lvTube);
        favorite = getSharedPreferences("param", Context.MODE_PRIVATE);
    }

    private void initialParam() {
        paramTubeId = getIntent().getStringExtra("tube_id");
        isSelectProductMenu = false;
        isSelectTubeMenu = true;
        updateMenuProduct();
        loadTube();
    }

    /**
     * With a "tube_id" extra only that video is requested; otherwise the whole list.
     */
    private void loadTube() {
        showProgressDialog(Const.LOADING);
        if (isNetworkOnline()) {
            ArrayList<InputItem> items = new ArrayList<InputItem>();
            items.add(new InputItem("language_code", language_code));
            if (paramTubeId != null) {
                items.add(new InputItem("tube_id", paramTubeId));
                // Both requests share one listener, because ProcessJsonTube accepts either form of
                // answer.
                HttpCall.RQ_POST(server_url + Const.API_TUBE, items, new GetTubeListener(), null);
            } else {
                HttpCall.RQ_POST(server_url + Const.API_TUBELIST, items, new GetTubeListener(), null);
            }
        } else {
            showNetworkError();
        }
    }

    private class GetTubeListener extends HttpRQListener {
        @Override
        public void onComplete(int status, String body, Object tag) {
            hideProgressDialog();
            // Every other code, including -1 for a request that could not be made, shows the
            // network error.
            if (status == HttpURLConnection.HTTP_OK) {
                ProcessJsonTube(body);
            } else {
                showNetworkError();
            }
        }
    }

    /**
     * tube.php answers with "tube", tubelist.php with "tubelist"; both end up as one list.
     */
    private void ProcessJsonTube(String json) {
        try {
            Tube allTube = new Tube(new JSONObject(json));
            // A fresh list on each answer, so videos from an earlier answer are not kept.
            tubelist = new ArrayList<TubeElement>();
            // A non-null tube takes precedence, so an answer holding both keys shows only that one
            // video.
            if (allTube.tube != null) {
                tubelist.add(allTube.tube);
            } else {
                tubelist.addAll(allTube.tubelist);
            }
            setTubeList();
        } catch (JSONException e) {
            // On malformed JSON the earlier list and adapter stay, and only a stack trace is
            // printed.
            e.printStackTrace();
        }
    }

    private void setTubeList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter and the click listener use the same tubelist object, so a position
                // in lvTube is a position in tubelist.
                gAdapter = new TubeListAdapter(tubelist);
                lvTube.setAdapter(gAdapter);
                lvTube.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        openTube(tubelist.get(position));
                    }
                });
            }
        });
    }

    /**
     * A YouTube video keeps only its id in tube_url; a Youku one keeps the whole address.
     */
    private void openTube(TubeElement tube) {
        // E.g. a YouTube entry with tube_url "abc" opens Const.PATH_TUBE + "abc"; any other
        // tube_type is opened at its stored address.
        String url = tube.tube_type == Const.TUBETYPE_YOUTUBE ? Const.PATH_TUBE + tube.tube_url : tube.tube_url;
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Index of the "tube" entry with this id in the favorite lists, or -1.
     */
    private int indexOfFav(String rowId) {
        // Only fav_type and fav_id are compared. The loop stops at the shorter array, so lists of
        // unequal length are never read past their end. E.g. fav_type "product,tube" and fav_id
        // "12,7" give 1 for row id "7".
        String[] types = favorite.getString("fav_type", "").split(",");
        String[] ids = favorite.getString("fav_id", "").split(",");
        for (int i = 0; i < types.length && i < ids.length; i++) {
            if ("tube".equals(types[i]) && ids[i].equals(rowId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the video to the four lists, or removes its entry, in the format of
     * DetailActivity.addFav and delFav. Commas are taken out of the name, as they separate entries,
     * and fav_type alone tells whether the lists are empty, as a thumb may be "".
     */
    private void clickFav(TubeElement tube) {
        String[] keys = {"fav_type", "fav_id", "fav_name", "fav_thumb"};
        // String.valueOf turns a null title into "null", so replace never runs on null.
        String[] values = {"tube", tube.row_id, String.valueOf(tube.title_video).replace(",", " "), tube.image_cover};
        // The index is taken before the loop, because the loop's edits are only written at commit
        // and the reads must see the old lists.
        int index = indexOfFav(tube.row_id);
        boolean empty = "".equals(favorite.getString("fav_type", ""));
        SharedPreferences.Editor editor = favorite.edit();
        for (int k = 0; k < keys.length; k++) {
            String stored = favorite.getString(keys[k], "");
            if (index < 0) {
                // The first entry is stored bare and later ones after a comma, in the same order
                // on all four keys, so index i names one favorite in every list.
                stored = empty ? values[k] : stored + "," + values[k];
            } else {
                // The -1 limit keeps trailing empty tokens, such as a "" thumb at the end, so each
                // list still has one token per entry and the token at index is the one dropped.
                String[] tokens = stored.split(",", -1);
                String joined = null;
                // E.g. removing index 1 from "a,b,c" gives "a,c"; removing the only entry leaves
                // joined null, stored as "".
                for (int i = 0; i < tokens.length; i++) {
                    if (i != index) {
                        joined = joined == null ? tokens[i] : joined + "," + tokens[i];
                    }
                }
                stored = joined == null ? "" : joined;
            }
            editor.putString(keys[k], stored);
        }
        // commit comes before the redraw, so indexOfFav in getView already sees the new lists and
        // swaps the icon.
        editor.commit();
        gAdapter.notifyDataSetChanged();
    }

    /**
     * Binds each TubeElement to a row_tube row, reusing recycled rows through a ViewHolderTubeRow
     * kept as the view's tag.
     */
    private class TubeListAdapter extends BaseAdapter {

        class ViewHolderTubeRow {
            public ImageView ivCover;
            public TextView tvTitle;
            public TextView tvModel;
            public ImageView ivProduct;
            public ImageView ivFav;
        }

        private ArrayList<TubeElement> data;

        public TubeListAdapter(ArrayList<TubeElement> data) {
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TubeElement tube = data.get(position);
            ViewHolderTubeRow row;
            // A recycled view without a holder tag is inflated afresh instead of being cast.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_tube, parent, false);
                row = new ViewHolderTubeRow();
                row.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
                row.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                row.tvModel = (TextView) convertView.findViewById(R.id.tvModel);
                row.ivProduct = (ImageView) convertView.findViewById(R.id.ivProduct);
                row.ivFav = (ImageView) convertView.findViewById(R.id.ivFav);
                convertView.setTag(row);
            } else {
                row = (ViewHolderTubeRow) convertView.getTag();
            }
            row.tvTitle.setText(tube.title_video);
            row.tvModel.setText(Const.TUBE_MODEL + tube.model_name);
            // The cover and the product picture load through the inherited imageLoader with the
            // inherited options.
            imageLoader.displayImage(tube.image_cover, row.ivCover, options);
            imageLoader.displayImage(tube.pd_image_cover, row.ivProduct, options);
            // pd_id stays 0 when the video names no product, so there is nothing to open.
            row.ivProduct.setVisibility(tube.pd_id > 0 ? View.VISIBLE : View.INVISIBLE);
            // Set even when the icon is hidden, which is harmless because an INVISIBLE view
            // receives no taps.
            row.ivProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getBaseContext(), DetailActivity.class);
                    // pd_id is sent as a string under "row_pd", e.g. 42 becomes "42".
                    i.putExtra("row_pd", String.valueOf(tube.pd_id));
                    startActivity(i);
                }
            });
            // Recomputed on each bind from the stored lists, which is how notifyDataSetChanged
            // after clickFav or in onResume brings the icon up to date.
            row.ivFav.setImageResource(indexOfFav(tube.row_id) >= 0 ? R.drawable.menu_detail_favorite_se : R.drawable.menu_detail_favorite);
            // Set on every bind so a recycled row toggles the video it now shows, not the one it
            // showed before.
            row.ivFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickFav(tube);
                }
            });
            return convertView;
        }
    }
}
