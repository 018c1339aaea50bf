/*
 * Loads the news list from the server and shows it in a grid whose first cell is a fixed header
 * image, followed by one cell per news item. loadNews posts the language code through HttpCall,
 * GetNewsListener passes the response text to ProcessJsonNews on the UI thread, and that method
 * builds the grid list and hands it to setNewsList. Tapping an item opens NewsDetailActivity with
 * request code 1, and onActivityResult hides the progress dialog when that screen returns. setupUI
 * runs from both onCreate and onResume, so the list is fetched again on every resume, including
 * right after creation.
 */
package com.dalritor.teka.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalritor.teka.Const;
import com.dalritor.teka.MainActivity;
import com.dalritor.teka.R;
import com.dalritor.teka.http.HttpCall;
import com.dalritor.teka.http.HttpRQListener;
import com.dalritor.teka.model.InputItem;
import com.dalritor.teka.model.News;
import com.dalritor.teka.model.NewsElement;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends MainActivity {

	private GridView gGridNews;
	/**
	 * Parsed server response; grid position p maps to allNews.newslist.get(p - 1), because
	 * position 0 is the header.
	 */
	private News allNews;
	private NewsListAdapter gAdapter;
	/**
	 * Grid contents: a blank header element followed by the items, so its size is the item count
	 * plus one.
	 */
	private ArrayList<NewsElement> newslist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		setupUI();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		setupUI();
	}
	
	/**
	 * Request code 1 is the detail screen started from the grid, which showed the progress dialog
	 * before launching it.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ((requestCode == 1) && (resultCode == RESULT_OK)) {
			data.getStringExtra("result");
			hideProgressDialog();
		}
	}

	private void setupUI() {
		setLanguagePreferences();
		setLabelString();
		initialUI();
		loadNews();
	}

	private void initialUI() {
		gGridNews = (GridView) findViewById(R.id.gvNews);
	}
	
	@Override
	public void clickHeaderBack(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
    		finish();
        }
		return super.onKeyDown(keyCode, event);
	}

	private void loadNews() {
		
		showProgressDialog(Const.LOADING);
		
		// The endpoint is plain concatenation of server_url and Const.API_NEWS, so any separator
		// must already be in one of them.
		String param_url = server_url + Const.API_NEWS;

		ArrayList<InputItem> lItem = new ArrayList<InputItem>();
		lItem.add(new InputItem("language_code",language_code));

		HttpCall.RQ_POST(param_url, lItem, new GetNewsListener(), null);
	}

	public class GetNewsListener extends HttpRQListener {
		/**
		 * Parsing and adapter setup are posted to the UI thread because they touch views; a status
		 * other than 200 only hides the dialog and leaves the grid as it was.
		 */
		public void onComplete(int statusCode, final String response_text, Object param) {
			hideProgressDialog();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				runOnUiThread(new Runnable() {
					public void run() {
						ProcessJsonNews(response_text);
					}
				}); 
			}
		}
	}
	
	/**
	 * Example: a response with 3 items gives newslist [header, n0, n1, n2] of size 4. On a
	 * JSONException the trace is printed and the grid is left unchanged.
	 */
	public void ProcessJsonNews(String json) {
		try {
			JSONObject json_object = new JSONObject(json);
			allNews = new News(json_object);

			// first cell is the header image, news items follow
			NewsElement header = new NewsElement();
			newslist = new ArrayList<NewsElement>();
			newslist.add(header);
			for (int count_h = 0; count_h < allNews.newslist.size(); count_h++) {
				newslist.add(allNews.newslist.get(count_h));
			}
			
			setNewsList();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After ProcessJsonNews the list always holds at least the header, so the else branch only
	 * clears the grid when newslist is null.
	 */
	public void setNewsList() {

		gAdapter = new NewsListAdapter(newslist);
		if (newslist != null && newslist.size() > 0) {
			gGridNews.setAdapter(gAdapter);
			gGridNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> av, View v, int position, long id) {
					
					// Position 0 is the header and opens nothing. Position 3 sends
					// allNews.newslist.get(2), and the 1-based position is passed on, where the
					// detail screen subtracts 1.
					if (position > 0) {
						
						showProgressDialog(Const.LOADING);
						
						Intent gDetailPage = new Intent(getBaseContext(), NewsDetailActivity.class);
						gDetailPage.putExtra("all_news", allNews);
						gDetailPage.putExtra("position", position);
						gDetailPage.putExtra("news", allNews.newslist.get(position - 1));
						gDetailPage.putExtra("news_image", allNews.newslist.get(position - 1).image_large);
						gDetailPage.putExtra("news_title", allNews.newslist.get(position - 1).title);
						gDetailPage.putExtra("news_description", allNews.newslist.get(position - 1).description);
						startActivityForResult(gDetailPage, 1);
					}
				}
			});
		} else {
			gGridNews.setAdapter(null);
		}

	}
	
	class NewsListAdapter extends BaseAdapter {
		private ArrayList<NewsElement> data;
		
		public NewsListAdapter(ArrayList<NewsElement> data) {
			this.data = data;
		}
		
		public void add(NewsElement news) {
			data.add(news);
		}

		public int getCount() {
			return data.size();
		}

		/**
		 * Returns the position itself, not an element.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolderNewsRow {
			public ImageView ivNews;
			public ProgressBar progressBar;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row;
			ViewHolderNewsRow holder;
			
			// A view without a holder tag is inflated fresh; a tagged recycled view reuses its
			// holder, so findViewById runs once per row view.
			if ((convertView == null) || (convertView.getTag() == null)) {
				LayoutInflater mInflater = getLayoutInflater();
				row = mInflater.inflate(R.layout.row_news, parent, false);

				holder = new ViewHolderNewsRow();
				holder.ivNews = (ImageView) row.findViewById(R.id.ivNews);
				holder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
				row.setTag(holder);
	        }else{
				row = convertView;
				holder = (ViewHolderNewsRow) convertView.getTag();
			}
			
			// The header cell uses the bundled drawable; every other cell loads the item's
			// image_cover through imageLoader, shifted by one as in the click handler.
			if (position == 0) {
				holder.ivNews.setImageDrawable(getResources().getDrawable(R.drawable.news_first));
			} else {
				imageLoader.displayImage(
						allNews.newslist.get(position -1).image_cover,
						holder.ivNews, options);
			}
			return row;
		}
	}
}
