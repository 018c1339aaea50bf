/*
 * Shows one category's products as a grid of pages fetched from the server, adding pages as the
 * user scrolls to the bottom. Setup reads the category name and id from the launching Intent, puts
 * the name in the header and requests page 1. Each request records in the activity field loadMore
 * whether its result should be appended, and the response listener parses the JSON and hands the
 * list to setCatalogList. The first response builds the adapter and wires the scroll and click
 * handlers, while later responses go to that adapter, which clears or appends according to the
 * flag. Tapping a product opens DetailActivity, and with no network an alert sends the user back
 * to HomeActivity.
 */
package com.dalritor.teka.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dalritor.teka.Const;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.Catalog;
import com.dalritor.teka.model.CatalogElement;
import com.dalritor.teka.model.InputItem;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CatalogActivity extends MainActivity {

    private TextView tvHeader;
    private TextView tvNodata;
    private GridView gvCatalog;
    /**
     * Created by the first successful response only; it stays null until then, and later responses
     * reuse it.
     */
    private CatalogListAdapter gAdapter;

    private String paramCategory;
    private String paramCategoryId;

    /**
     * Latest parsed response; every successful load replaces it, so it holds only the most recent
     * page and not all pages loaded.
     */
    private Catalog allCatalog;

    /**
     * True until the first response is handled; it decides whether setCatalogList builds the grid
     * or feeds the existing adapter.
     */
    private boolean isFirstTimeCreate;
    /**
     * Set by loadCatalog when a request goes out and read when the response arrives: true appends
     * the page, false replaces the grid's contents. Only one value is kept, so it reflects the
     * most recent request.
     */
    private boolean loadMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_catalog);
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each return to the screen so language changes made elsewhere show up; the
        // catalog itself is not reloaded here.
        setLanguagePreferences();
        setLabelString();
    }

    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        // initialUI must run first, because it finds tvHeader, which initialParam sets, and resets
        // isFirstTimeCreate before the first request.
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
            // Back closes the screen here, and the key event is still passed on to the superclass
            // afterwards.
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void initialParam() {
        Intent intent = getIntent();
        // Both extras come from CategoryActivity's item click: the name goes into the header and
        // the id is sent as catalog_id. If an extra is absent, its value stays null.
        paramCategory = intent.getStringExtra("category");
        paramCategoryId = intent.getStringExtra("category_id");
        isSelectProductMenu = true;
        isSelectTubeMenu = false;
        tvHeader.setText(paramCategory);
        // Page numbers start at 1; false means this first result replaces rather than appends.
        loadCatalog("1", false);
    }

    private void initialUI() {
        isFirstTimeCreate = true;
        tvHeader = (TextView) findViewById(R.id.tvHeader);
        tvNodata = (TextView) findViewById(R.id.tvNodata);
        gvCatalog = (GridView) findViewById(R.id.gvCatalog);
    }

    @Override
    public boolean isNetworkOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile data is checked first, and Wi-Fi only if mobile is missing or not connected;
            // either one being CONNECTED is enough to return true.
            NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                Logger.Log("Error", "Error");
                return true;
            } else {
                netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                Logger.Log("Error1", "Error1");
                if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                    return true;
                else
                    return false;
            }
        } catch (Exception e) {
            // Any failure while querying connectivity is treated as being offline.
            e.printStackTrace();
            Logger.Log("Error2", "Error2");
            return false;
        }

    }

    private void loadCatalog(String page, boolean isLoadMore) {
        showProgressDialog(Const.LOADING);
        // Recorded before the request so that setCatalogList knows, when the answer arrives,
        // whether to append this page.
        loadMore = isLoadMore;
        if (isNetworkOnline()) {
            String url = server_url + Const.API_CATALOG;
            Logger.Log("url Loading ", url);

            ArrayList<InputItem> items = new ArrayList<InputItem>();
            items.add(new InputItem("language_code", language_code));
            items.add(new InputItem("catalog_id", paramCategoryId));
            items.add(new InputItem("page", page));
            // GetCatalogListener receives the result and drives the rest of the load.
            HttpCall.RQ_POST(url, items, new GetCatalogListener(), null);
        } else {
            // Offline: the progress dialog is closed and a non-cancelable alert offers only OK,
            // which returns to HomeActivity. CLEAR_TOP removes the screens above an existing
            // HomeActivity from the back stack.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hideProgressDialog();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CatalogActivity.this);
                    alertDialogBuilder.setTitle(getString(R.string.network_error)).setMessage(getString(R.string.concect_internet))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                            Intent i = new Intent(CatalogActivity.this, HomeActivity.class);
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

    private void ProcessJsonCatalog(String json) {
        JSONObject jsonObject = null;
        try {
            // A malformed body raises JSONException, which is ignored: allCatalog and the grid
            // keep their previous state and no message is shown.
            jsonObject = new JSONObject(json);
            allCatalog = new Catalog(jsonObject);
            setCatalogList();
        } catch (JSONException e) {
        }
    }

    private void setCatalogList() {
        // Later pages: the adapter appends when loadMore is true and replaces its rows otherwise.
        if (!isFirstTimeCreate) {
            gAdapter.setIsLoadMore(loadMore);
            gAdapter.add(allCatalog.productlist);

        } else {
            isFirstTimeCreate = false;
            // The adapter keeps this list object itself rather than a copy, so later add calls
            // modify the first response's list.
            gAdapter = new CatalogListAdapter(allCatalog.productlist);
            gAdapter.setIsLoadMore(loadMore);
            // totalpage bounds the scroll listener's requests; for example, totalpage 3 allows
            // pages 2 and 3 to be fetched after page 1.
            gAdapter.setPageSize(allCatalog.totalpage);
            TekaOnScrollListener gridScrollListener = new TekaOnScrollListener(gAdapter);
            // Handlers are wired only when page 1 has products. An empty or missing first list
            // shows the no-data text instead, and because no scroll listener is set, nothing more
            // is ever requested.
            if (allCatalog.productlist != null && allCatalog.productlist.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gvCatalog.setAdapter(gAdapter);
                    }
                });
                gvCatalog.setOnScrollListener(gridScrollListener);
                gvCatalog.setRecyclerListener(new AbsListView.RecyclerListener() {
                    @Override
                    public void onMovedToScrapHeap(View v) {
                        gvCatalog.clearAnimation();
                        Logger.Log("MOVE",v.toString());
                    }
                });
                gvCatalog.setOnItemClickListener(gAdapter.clickListener);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        gvCatalog.setVisibility(View.GONE);
                        tvNodata.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    public class GetCatalogListener extends HttpRQListener {
        @Override
        public void onComplete(int status, String body, Object tag) {
            hideProgressDialog();
            // Non-200 statuses end the load silently once the dialog is closed.
            if (status == HttpURLConnection.HTTP_OK) {
                ProcessJsonCatalog(body);
            }
        }
    }


    class CatalogListAdapter extends BaseAdapter {


        private ArrayList<CatalogElement> data;
        /**
         * Copied from the activity's loadMore before each add; it decides between clearing before
         * adding and appending.
         */
        private boolean isLoadMore;
        /**
         * Total page count reported by the server. It defaults to 1, which stops the scroll
         * listener from fetching anything until setPageSize is called.
         */
        private int pageSize;

        public CatalogListAdapter(ArrayList<CatalogElement> data) {
            this.data = data;
            pageSize = 1;
        }

        public void setIsLoadMore(Boolean isloadmore) {
            isLoadMore = isloadmore;
        }

        public void add(CatalogElement catalogElement) {
            data.add(catalogElement);
        }

        public void add(ArrayList<CatalogElement> catalogElements) {
            try {

                // In replace mode the rows are cleared first. A null list then leaves the grid
                // data empty, because addAll throws NullPointerException, which is swallowed along
                // with any other exception before notifyDataSetChanged runs.
                if (!isLoadMore) {
                    data.clear();
                }
                data.addAll(catalogElements);
                notifyDataSetChanged();
            } catch (Exception e) {
            }
        }

        public void setPageSize(int page) {
            pageSize = page;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the CatalogElement; click handling reads data
            // directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CatalogElement product = data.get(position);
            ViewHolderCatalogRow row;
            // A view without a holder tag is inflated afresh; otherwise the recycled row's holder
            // is reused to avoid repeating findViewById.
            if (convertView == null || convertView.getTag() == null) {
                convertView = getLayoutInflater().inflate(R.layout.row_catalog, parent, false);
                row = new ViewHolderCatalogRow();
                row.tvName = (TextView) convertView.findViewById(R.id.tvName);
                row.imgProduct = (ImageView) convertView.findViewById(R.id.imgProduct);
                row.imgNew = (ImageView) convertView.findViewById(R.id.imgNew);
                row.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
                convertView.setTag(row);
            } else {
                row = (ViewHolderCatalogRow) convertView.getTag();
            }
            row.tvName.setText(product.pd_name);
            row.progressBar.setVisibility(View.GONE);
            // The placeholder is set before Picasso starts so a recycled row does not briefly show
            // the previous product's image.
            row.imgProduct.setImageResource(R.drawable.empty);
            Picasso.with(getApplication()).load(product.image_cover).into(row.imgProduct);
            // A fixed pixel size of 500 by 100 is written into the existing layout params on every
            // bind.
            row.imgProduct.getLayoutParams().width = 500;
            row.imgProduct.getLayoutParams().height = 100;
            if (product.is_new)
                row.imgNew.setVisibility(View.VISIBLE);
            else
                row.imgNew.setVisibility(View.GONE);
            return convertView;
        }


        class ViewHolderCatalogRow {
            public TextView tvName;
            public ImageView imgNew;
            public ProgressBar progressBar;
            public ImageView imgProduct;
        }


        /**
         * Passes row_id, the name and the whole element, which goes as a Serializable extra.
         */
        public AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(getBaseContext(), DetailActivity.class);
                i.putExtra("row_pd", data.get(position).row_id);
                i.putExtra("product", data.get(position));
                i.putExtra("pd_name", data.get(position).pd_name);
                startActivity(i);
            }
        };
    }

    /**
     * Requests the next page when the grid is scrolled to its end, at most once each time the
     * bottom is reached.
     */
    class TekaOnScrollListener implements AbsListView.OnScrollListener {
        CatalogListAdapter adapter;
        /**
         * Last page requested; it starts at 1 because initialParam has already requested page 1.
         */
        int page;
        /**
         * Guards against repeat requests: it is set on reaching the bottom and cleared only when
         * the end scrolls out of view. It is separate from the activity's loadMore field of the
         * same name.
         */
        boolean loadMore;

        public TekaOnScrollListener(CatalogListAdapter ctadapter) {

            adapter = ctadapter;
            page = 1;
            loadMore = false;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // This is also true when all items fit on screen, for example first 0 + visible 6 >=
            // total 6, so page 2 can be requested without any scrolling.
            if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                // Last Row Reached !
                if (!loadMore) {
                    loadMore = true;
                    // Trace with pageSize 3: the first arrival at the bottom requests page 2, the
                    // next arrival after scrolling away requests page 3, and later arrivals
                    // request nothing because 3 < 3 fails.
                    if (page < adapter.pageSize) {
                        ++page;
                        // loadMore is always true at this point, so the response is appended to
                        // the grid.
                        loadCatalog(page + "", loadMore);
                    }
                }

            } else {
                loadMore = false;
            }

        }

    }
}
