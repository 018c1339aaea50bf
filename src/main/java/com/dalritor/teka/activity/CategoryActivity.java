/*
 * Shows the product categories as a grid of square images fetched from the server in the current
 * language. setupUI applies the language settings, finds the grid and posts the request.
 * GetCategoryListener parses a 200 response, and setCategoryList then installs a fresh adapter and
 * click handler on the UI thread. Any other status, like having no network, shows an alert whose
 * OK returns to HomeActivity. Tapping a category opens CatalogActivity with that category's name
 * and id.
 */
package com.dalritor.teka.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.Category;
import com.dalritor.teka.model.CategoryElement;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.ui.CustomFontTextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryActivity extends MainActivity {

    private GridView gListCategory;
    /**
     * Replaced by a new instance on every successful load rather than updated in place.
     */
    private CategoryListAdapter gAdapter;

    /**
     * Latest parsed response. The click handler reads names and ids from it at tap time, so a
     * newer load changes what each position maps to.
     */
    private Category allCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setupUI runs on every resume, and Android calls onResume right after onCreate. The first
        // display therefore sends two category requests, and each return to the screen sends
        // another.
        setupUI();
    }

    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        // The grid is looked up before the request goes out: the answer arrives within the call
        // and setCategoryList fills gListCategory at once.
        initialUI();
        initialParam();
    }

    @Override
    public void clickHeaderBack(View sender) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen, and the event still reaches the superclass.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initialParam() {
        isSelectProductMenu=true;
        isSelectTubeMenu=false;
        loadCategory();
    }

    private void initialUI() {
        gListCategory = (GridView) findViewById(R.id.gvCategory);
    }



    private void loadCategory() {
        // The progress dialog is shown through runOnUiThread, so it also appears when loadCategory
        // is called off the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgressDialog(Const.LOADING);
            }
        });
        if (isNetworkOnline()) {
            // Only language_code is sent; unlike the catalog request, there is no page parameter.
            String url = server_url + Const.API_CATEGORY;
            Logger.Log("url language_code ", url);

            ArrayList<InputItem> items = new ArrayList<InputItem>();
            items.add(new InputItem("language_code", language_code));

            HttpCall.RQ_POST(url, items, new GetCategoryListener(), null);
        } else {

            // Offline: the same non-cancelable alert as in the error listener appears, and OK goes
            // to HomeActivity with CLEAR_TOP.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CategoryActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.network_error))
                            .setMessage(getString(R.string.concect_internet))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent i = new Intent(CategoryActivity.this, HomeActivity.class);
                                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(i);
                                        }
                                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public boolean isNetworkOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first, then Wi-Fi, and either being CONNECTED counts as online.
            // Exceptions and all other cases end in false.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    private void ProcessJsonCategory(String json) {
        JSONObject jsonObject = null;
        try {
            // A parse failure only prints the stack trace: the previous grid stays, and the
            // listener has already closed the progress dialog.
            jsonObject = new JSONObject(json);
            allCategory = new Category(jsonObject);
            setCategoryList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setCategoryList() {
        // All view work is posted to the UI thread, so this also works when the response listener
        // runs on another thread.
        runOnUiThread(new Runnable() {
        @Override
        public void run() {
            gAdapter = new CategoryListAdapter(allCategory.categoryList);
            gListCategory.setAdapter(gAdapter);
            gListCategory.setRecyclerListener(new AbsListView.RecyclerListener() {
                @Override
                public void onMovedToScrapHeap(View v) {
                    gListCategory.clearAnimation();
                    Logger.Log("MOVE","MOVE");
                }
            });
            gListCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The extras match what CatalogActivity.initialParam reads: category becomes
                    // its header text and category_id is sent as catalog_id.
                    Intent i = new Intent(getBaseContext(), CatalogActivity.class);
                    // Put Param
                    i.putExtra("category", allCategory.categoryList.get(position).catalog_name);
                    i.putExtra("category_id", allCategory.categoryList.get(position).catalog_id);
                    startActivity(i);
                }
            });
            }
        });

    }

    private class CategoryListAdapter extends BaseAdapter {

        // ViewHolder Pattern
        class  ViewHolderCategoryRow {
            public ImageView imgCategory;
            public CustomFontTextView tvCategory;
        }

        private ArrayList<CategoryElement> data;

        public CategoryListAdapter(ArrayList<CategoryElement> data) {
            this.data = data;
        }

        public void add(CategoryElement category) {
            data.add(category);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the CategoryElement.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CategoryElement category = data.get(position);
            ViewHolderCategoryRow row;

            // New views get a holder and their image size; recycled views keep both from when they
            // were inflated.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_category, parent, false);
                row = new ViewHolderCategoryRow();
                row.imgCategory = (ImageView) convertView.findViewById(R.id.imgCategory);
                row.tvCategory = (CustomFontTextView) convertView.findViewById(R.id.tvCategory);
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                // The square side is screen width divided by 3.5, rounded up; for example, a
                // 1080-pixel-wide screen gives ceil(308.57) = 309 pixels. Dividing the integer
                // width by a double keeps the fraction so that ceil can round it up.
                width = (int)Math.ceil(width/3.5);
                // The cast requires imgCategory to sit inside a FrameLayout in row_category; any
                // other parent type throws ClassCastException.
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) row.imgCategory
                        .getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                row.imgCategory.setLayoutParams(layoutParams);
                convertView.setTag(row);
            } else {
                row = (ViewHolderCategoryRow) convertView.getTag();
            }
            // The placeholder is set first so a recycled row does not show the previous category's
            // image while Picasso loads.
            row.imgCategory.setImageResource(R.drawable.empty);
            // A null element gets only the placeholder image; its name text is not set.
            if (category != null) {
                Picasso.with(getApplication()).load(category.image_cover).into(row.imgCategory);
                row.tvCategory.setText(category.catalog_name);
            }else{
                Logger.Log("empty","empty");
            }
            return convertView;
        }
    }

    private class GetCategoryListener extends HttpRQListener {
        @Override
        public void onComplete(int status, String body, Object tag) {
                hideProgressDialog();
                // Non-200 statuses are treated as network failures and show the same alert as
                // being offline.
                if (status == HttpURLConnection.HTTP_OK) {
                    ProcessJsonCategory(body);
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CategoryActivity.this);
                            alertDialogBuilder.setTitle(getString(R.string.network_error))
                                    .setMessage(getString(R.string.concect_internet))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    Intent i = new Intent(CategoryActivity.this, HomeActivity.class);
                                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    startActivity(i);
                                                }
                                            });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    });
                }
        }
    }
}
