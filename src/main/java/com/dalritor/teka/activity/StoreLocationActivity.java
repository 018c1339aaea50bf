/*
 * Posts the stored language_code to the chosen server's store location address and shows the
 * answer as a list of stores. GetStoreLocationListener receives the reply and passes a 200 body to
 * ProcessJsonStoreLocation. That method parses it into allStoreLocation, and setStoreList binds
 * its locationList to lvStore through StoreListAdapter on the UI thread. When offline or on any
 * other code, a dialog sends the user back to HomeActivity. A malformed body only prints a stack
 * trace. The stores are fetched once, in onCreate.
 */
package com.dalritor.teka.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalritor.teka.Const;
import com.dalritor.teka.MainFragmentActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.StoreLocation;
import com.dalritor.teka.model.StoreLocationElement;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the stores from location.php. Each row's get-direction control opens the store's
 * position in a map application.
 */
public class StoreLocationActivity extends MainFragmentActivity {

    private ListView lvStore;
    /**
     * Built anew for each answer and kept while it backs lvStore.
     */
    private StoreListAdapter gAdapter;

    /**
     * Set only by a successful parse; setStoreList reads its locationList.
     */
    private StoreLocation allStoreLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_location);
        setupUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume only reapplies language and labels; the stores are not requested again.
        setLanguagePreferences();
        setLabelString();
    }

    private void setupUI() {
        setLanguagePreferences();
        setLabelString();
        initialUI();
        initialParam();
    }

    private void initialUI() {
        lvStore = (ListView) findViewById(R.id.lvStore);
    }

    private void initialParam() {
        loadStoreLocation();
    }

    /**
     * HttpCall delivers the answer to GetStoreLocationListener before RQ_POST returns, and that
     * listener closes the progress dialog opened here.
     */
    private void loadStoreLocation() {
        showProgressDialog(Const.LOADING);
        if (isNetworkOnline()) {
            ArrayList<InputItem> items = new ArrayList<InputItem>();
            items.add(new InputItem("language_code", language_code));
            HttpCall.RQ_POST(server_url + Const.API_STORE_LOCATION, items, new GetStoreLocationListener(), null);
        } else {
            showNetworkError();
        }
    }

    /**
     * Same dialog as MainActivity.showNetworkError, for this screen's base; OK returns to
     * HomeActivity.
     */
    private void showNetworkError() {
        // runOnUiThread runs the dialog at once when already on the UI thread and posts it from
        // any other thread, so this can be called from either.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                AlertDialog.Builder builder = new AlertDialog.Builder(StoreLocationActivity.this);
                // With setCancelable(false) the back key cannot dismiss the dialog, so only OK
                // leaves. FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing
                // HomeActivity, this one included, instead of stacking another home screen.
                builder.setTitle(getString(R.string.network_error))
                        .setMessage(getString(R.string.concect_internet))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent i = new Intent(StoreLocationActivity.this, HomeActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                            }
                        });
                builder.create().show();
            }
        });
    }

    private class GetStoreLocationListener extends HttpRQListener {
        @Override
        public void onComplete(int status, String body, Object tag) {
            hideProgressDialog();
            // Any other code, including -1 for a request that could not be made, shows the dialog.
            if (status == HttpURLConnection.HTTP_OK) {
                ProcessJsonStoreLocation(body);
            } else {
                showNetworkError();
            }
        }
    }

    private void ProcessJsonStoreLocation(String json) {
        try {
            allStoreLocation = new StoreLocation(new JSONObject(json));
            // Inside the try so that a parse failure never reaches setStoreList; the list then
            // stays empty or as before.
            setStoreList();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setStoreList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new adapter on each answer replaces all earlier rows; the adapter keeps the
                // locationList reference itself rather than a copy.
                gAdapter = new StoreListAdapter(allStoreLocation.locationList);
                lvStore.setAdapter(gAdapter);
            }
        });
    }

    /**
     * Opens the store's position, e.g. "geo:13.7,100.5?q=13.7,100.5", so a map application can
     * route to it. A store without coordinates opens nothing.
     */
    private void clickGetDirection(StoreLocationElement store) {
        // Both coordinates are needed because the same "latitude,longitude" string serves as the
        // geo point and as the query.
        if (store.latitude != null && store.longitude != null) {
            String position = store.latitude + "," + store.longitude;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position)));
        }
    }

    /**
     * Binds each StoreLocationElement to a row_store_location row, reusing recycled rows through a
     * ViewHolderStoreRow kept as the view's tag.
     */
    private class StoreListAdapter extends BaseAdapter {

        /**
         * Caches the row's four TextViews so findViewById runs only when a row is first inflated.
         */
        class ViewHolderStoreRow {
            public TextView tvName;
            public TextView tvAddress;
            public TextView tvTelephone;
            public TextView tvGetDirection;
        }

        private ArrayList<StoreLocationElement> data;

        public StoreListAdapter(ArrayList<StoreLocationElement> data) {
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
            // The position doubles as the id, since the rows have no stable ids of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final StoreLocationElement store = data.get(position);
            ViewHolderStoreRow row;
            // A recycled view without a holder tag is inflated afresh instead of being cast, so
            // the cast below only ever meets a ViewHolderStoreRow.
            if (convertView == null || convertView.getTag() == null) {
                // parent supplies the layout params; false leaves attaching the row to the
                // ListView.
                convertView = getLayoutInflater().inflate(R.layout.row_store_location, parent, false);
                row = new ViewHolderStoreRow();
                row.tvName = (TextView) convertView.findViewById(R.id.tvName);
                row.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
                row.tvTelephone = (TextView) convertView.findViewById(R.id.tvTelephone);
                row.tvGetDirection = (TextView) convertView.findViewById(R.id.tvGetDirection);
                convertView.setTag(row);
            } else {
                row = (ViewHolderStoreRow) convertView.getTag();
            }
            row.tvName.setText(store.name_place);
            row.tvAddress.setText(store.address);
            row.tvTelephone.setText(store.telephone);
            // setLabelString only reaches views of the activity's layout, so each row sets its own.
            String label = getLabelString("label_get_direction");
            row.tvGetDirection.setText(!"".equals(label) ? label : getString(R.string.get_direction));
            // Set on every bind, because a recycled row would otherwise still open the store it
            // showed before; the final store pins this row's element.
            row.tvGetDirection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickGetDirection(store);
                }
            });
            return convertView;
        }
    }
}
