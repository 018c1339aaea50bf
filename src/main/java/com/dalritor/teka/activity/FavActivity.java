/*
 * Shows the user's saved favorites in a grid and lets them open or delete one. Favorites are kept
 * in the "param" shared preferences as four parallel comma-joined strings (type, id, name, thumb).
 * processData splits them into Favorite objects in fav, and setFavoriteList binds fav to a new
 * FavListAdapter on each load. Tapping a cell opens the product or tube screen, while the delete
 * icon calls processDelete, which removes the entry, writes the four strings back and reloads.
 * setupUI runs on both create and resume, so the list is re-read whenever the screen returns.
 */
package com.dalritor.teka.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.model.Favorite;

import java.util.ArrayList;

public class FavActivity extends MainActivity {

    /**
     * Handle to the "param" preferences, set by initSharePreferences. setupUI sets it before
     * initialParam so that processData has it to read.
     */
    private SharedPreferences    favorite;
    /**
     * The list the grid shows and the adapter holds. After a non-empty load it is the same object
     * as fav_product, so removing from one removes from the other.
     */
    private ArrayList<Favorite>  fav         = new ArrayList<>();
    private ArrayList<Favorite>  fav_product = new ArrayList<>();
    /**
     * Read by processDelete, which writes its entries before fav_product's. processData resets it
     * to an empty list and adds nothing to it.
     */
    private ArrayList<Favorite>  fav_tube    = new ArrayList<>();
    /**
     * Working copies of the four stored strings. processData reads them from preferences, and
     * processDelete rebuilds them before writing them back.
     */
    private String               fav_type;
    private String               fav_id;
    private String               fav_name;
    private String               fav_thumb;
    /**
     * Parallel arrays from splitting the stored strings; index i of each describes the same
     * favorite.
     */
    private String[]             tokens_type;
    private String[]             tokens_id;
    private String[]             tokens_name;
    private String[]             tokens_thumb;
    private GridView             gvFav;
    private FavListAdapter       gAdapter;
    /**
     * Always the opposite of isSelectTubeMenu, since initialParam sets them to true and false and
     * the menu clicks flip both together.
     */
    private boolean              isSelectProductMenu;
    private boolean              isSelectTubeMenu;
    private ImageView            btnProducts;
    private ImageView            btnTekatube;
    private ImageView            ivIconMenuProducts;
    private ImageView            ivIconMenuTube;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);
        // setupUI also runs from onResume, so on first start the preferences are read and the grid
        // is built twice.
        this.setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupUI();
    }

    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        // Preferences must be opened before initialParam, whose chain (updateMenuFav, processData,
        // setFavoriteList) reads them and looks up the grid. initialUI only finds the menu views.
        initSharePreferences();
        initialUI();
        initialParam();
    }

    @Override
    public void clickHeaderBack(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity, but the event is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initSharePreferences() {
        favorite = getSharedPreferences("param", Context.MODE_PRIVATE);
    }

    /**
     * Initial parameters
     */
    private void initialParam() {
        isSelectProductMenu = true;
        isSelectTubeMenu = false;
        updateMenuFav();
    }

    /**
     * Initial UI component
     */
    private void initialUI() {
        btnProducts = (ImageView) findViewById(R.id.btnProducts);
        btnTekatube = (ImageView) findViewById(R.id.btnTekatube);
        ivIconMenuProducts = (ImageView) findViewById(R.id.ivIconMenuProducts);
        ivIconMenuTube = (ImageView) findViewById(R.id.ivIconMenuTube);
    }

    /**
     * Get data from shared preferences
     */
    private void processData() {
        // Shared preferences
        {
            // These four reads must stay in step with the four keys that processDelete writes or
            // removes.
            fav_type = favorite.getString("fav_type", "");
            fav_id = favorite.getString("fav_id", "");
            fav_name = favorite.getString("fav_name", "");
            fav_thumb = favorite.getString("fav_thumb", "");

            // An empty type string means nothing is stored. The grid's list is emptied, as the
            // favorites may have been removed while this screen was hidden; setFavoriteList is not
            // called.
            if (fav_type == null || "".equals(fav_type)) {
                fav.clear();
                if (gAdapter != null) {
                    gAdapter.notifyDataSetChanged();
                }
                return;
            } else {
                // Values must not contain commas, since the comma separates entries. For example,
                // type "product,tube" with id "12,7" gives (product,12) and (tube,7). Every other
                // array needs at least as many items as tokens_type, or indexing below throws; the
                // -1 limit keeps trailing empty names and thumbs.
                tokens_type = fav_type.split(",");
                tokens_id = fav_id.split(",");
                tokens_name = fav_name.split(",", -1);
                tokens_thumb = fav_thumb.split(",", -1);

                // Fresh lists on each load, so entries are not appended twice when processData
                // runs again after a delete or a resume.
                fav = new ArrayList<>();
                fav_product = new ArrayList<>();
                fav_tube = new ArrayList<>();

                // Every entry goes to fav_product whatever its type, and fav then points at that
                // same list.
                for (int i = 0; i < tokens_type.length; i++) {
                    fav_product.add(new Favorite(tokens_type[i], tokens_id[i], tokens_name[i], tokens_thumb[i]));
                    fav = fav_product;
                }
            }

            // Reached only when at least one entry was parsed.
            processJsonCache();
        }
    }

    /**
     * Proceess json cache()
     */
    private void processJsonCache() {
        setFavoriteList();
    }

    /**
     * Process delete
     * 
     * @param index
     *            : position of fav_list
     */
    public void processDelete(int index) {
        // index is the grid position, which equals the index in fav because the adapter shows fav
        // in order. Since fav is fav_product after a load, this also drops the entry from
        // fav_product, which the rebuild below reads. The grid refreshes before preferences are
        // written.
        fav.remove(index);
        gAdapter.notifyDataSetChanged();

        SharedPreferences.Editor editor = favorite.edit();

        // Start from empty strings: the first entry appended is written without a leading comma,
        // and later ones get one.
        fav_type = "";
        fav_id = "";
        fav_name = "";
        fav_thumb = "";

        // For example, with products (product,12,A,a.jpg) and (product,7,B,b.jpg) left, the loops
        // give type "product,product", id "12,7", name "A,B" and thumb "a.jpg,b.jpg".
        if (fav_tube.size() + fav_product.size() > 0) {
            for (int i = 0; i < fav_tube.size(); i++) {
                if ("".equals(fav_type)) {
                    fav_type = fav_tube.get(i).type;
                    fav_id = fav_tube.get(i).id;
                    fav_name = fav_tube.get(i).name;
                    fav_thumb = fav_tube.get(i).thumb;
                } else {
                    fav_type += "," + fav_tube.get(i).type;
                    fav_id += "," + fav_tube.get(i).id;
                    fav_name += "," + fav_tube.get(i).name;
                    fav_thumb += "," + fav_tube.get(i).thumb;
                }
            }

            for (int i = 0; i < fav_product.size(); i++) {
                if ("".equals(fav_type)) {
                    fav_type = fav_product.get(i).type;
                    fav_id = fav_product.get(i).id;
                    fav_name = fav_product.get(i).name;
                    fav_thumb = fav_product.get(i).thumb;
                } else {
                    fav_type += "," + fav_product.get(i).type;
                    fav_id += "," + fav_product.get(i).id;
                    fav_name += "," + fav_product.get(i).name;
                    fav_thumb += "," + fav_product.get(i).thumb;
                }
            }

            editor.putString("fav_type", fav_type);
            editor.putString("fav_id", fav_id);
            editor.putString("fav_name", fav_name);
            editor.putString("fav_thumb", fav_thumb);
        } else {
            // Nothing is left, so the keys are removed. The next read then gets empty strings and
            // processData takes its empty branch.
            fav = new ArrayList<>();
            fav_tube = new ArrayList<>();
            fav_product = new ArrayList<>();
            editor.remove("fav_type");
            editor.remove("fav_id");
            editor.remove("fav_name");
            editor.remove("fav_thumb");
        }
        // commit writes synchronously, so the processData call below reads the new values and
        // rebuilds fav and the grid from them.
        editor.commit();

        processData();
    }

    /**
     * Set favorite list after load data
     */
    private void setFavoriteList() {

        // A new adapter is built over the current fav on each load, because processData replaces
        // the list object.
        gvFav = (GridView) findViewById(R.id.gvFav);
        gAdapter = new FavListAdapter(fav);

        // An empty list leaves the grid with no adapter, so no rows from a previous load remain.
        if (gvFav != null && fav.size() > 0) {
            gvFav.setAdapter(gAdapter);
            // The listener reads the fav field at click time, not the adapter's own list.
            gvFav.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // A product opens DetailActivity with its id as "row_pd", and a tube opens
                    // TubeActivity with "tube_id". Any other type does nothing.
                    if (fav.get(position).type.equals("product")) {
                        Intent intent = new Intent(getBaseContext(), DetailActivity.class);
                        intent.putExtra("row_pd", fav.get(position).id);
                        startActivity(intent);
                    }
                    if (fav.get(position).type.equals("tube")) {
                        Intent intent = new Intent(getBaseContext(), TubeActivity.class);
                        intent.putExtra("tube_id", fav.get(position).id);
                        startActivity(intent);
                    }
                }
            });
        } else {
            gvFav.setAdapter(null);
        }
    }

    /**
     * Grid adapter over a list of Favorite. Each cell shows the name, the thumbnail and a delete
     * icon.
     */
    private class FavListAdapter extends BaseAdapter {
        private ArrayList<Favorite> data;

        public FavListAdapter(ArrayList<Favorite> data) {
            this.data = data;
        }

        /**
         * Appends without notifying the grid, so the cell appears only after notifyDataSetChanged
         * is called.
         */
        public void add(Favorite object) {
            data.add(object);

        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the Favorite. The click handler above reads
            // fav by position instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Favorite fav = data.get(position);

            ViewHolderFavRow viewRow = null;

            // A recycled view without a holder tag is inflated afresh, so the cast below only runs
            // on views this adapter built.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_fav, parent, false);

                viewRow = new ViewHolderFavRow();
                viewRow.tvName = (TextView) convertView.findViewById(R.id.tvName);
                viewRow.imgProduct = (ImageView) convertView.findViewById(R.id.imgProduct);
                viewRow.imgDel = (ImageView) convertView.findViewById(R.id.imgDel);
                viewRow.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

                convertView.setTag(viewRow);

            } else {
                viewRow = (ViewHolderFavRow) convertView.getTag();
            }

            viewRow.tvName.setText(fav.name);
            // Loads the thumb address into imgProduct through imageLoader with the shared options.
            imageLoader.displayImage(fav.thumb, viewRow.imgProduct, options);

            // image delete fav
            viewRow.imgDel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is set again on each bind, so a recycled cell deletes its
                    // current position rather than the one it was first built for.
                    processDelete(position);
                }
            });

            return convertView;
        }

        /**
         * Caches a cell's child views and is stored as the cell's tag. progressBar is looked up
         * but not changed in this file.
         */
        class ViewHolderFavRow {
            public TextView    tvName;
            public ImageView   imgProduct;
            public ImageView   imgDel;
            public ProgressBar progressBar;
        }
    }

    /*****************************************************
     * Menu bottom
     *****************************************************/
    public void clickMenuFavProduct(View v) {
        // Switches the selection only if products were not already selected; the reload runs
        // either way.
        if (!isSelectProductMenu) {
            isSelectProductMenu = !isSelectProductMenu;
            isSelectTubeMenu = !isSelectTubeMenu;
        }
        updateMenuFav();
    }

    public void clickMenuFavTube(View v) {
        if (!isSelectTubeMenu) {
            isSelectProductMenu = !isSelectProductMenu;
            isSelectTubeMenu = !isSelectTubeMenu;
        }
        updateMenuFav();
    }

    /**
     * Update menu selection
     */
    public void updateMenuFav() {
        // The menu flags are not read here, so both menu buttons reload the same list from
        // preferences.
        processData();
    }
}
