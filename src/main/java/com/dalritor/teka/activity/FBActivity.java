/*
 * Runs one Facebook session task chosen by the "COMMAND" intent extra: "OPEN" opens the active
 * session with the login UI, while "PERMR" and "PERMW" ask an already open session for user_photos
 * or publish_actions. Each path sets RESULT_OK or RESULT_CANCELED, on the parent activity where
 * one exists, and finishes. UiLifecycleHelper, built first in onCreate, receives every lifecycle
 * call and the cancel callback. The static helpers use whatever session is active, send Graph API
 * requests with executeAndWait, which blocks until the reply, and record album names and ids in
 * albumMap.
 */
package com.dalritor.teka.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.os.Bundle;
import android.util.Base64;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.NewPermissionsRequest;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.dalritor.teka.Loger.Logger;
import com.dalritor.teka.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBActivity extends Activity {

	public static String [] publishPermission = {"publish_actions"};
    public static String [] readPermission = {"user_photos"};
	
	private Session session;
	
    /**
     * Shared by all callers. It is created lazily in getAlbumId and filled by getAlbumId and
     * createAlbum.
     */
    private static HashMap<String, String> albumMap;

	/**
	 * False with no session or a closed one; otherwise true only if the session holds every listed
	 * name. Example: {"publish_actions"} gives true only when that exact string is in
	 * getPermissions(). An empty array on an open session gives true.
	 */
	public static boolean hasPermission(String [] permission) {
		Session session = Session.getActiveSession();
		if(session == null || !session.isOpened())
			return false;
		for(int i = 0; i < permission.length; i++) {
			if(!session.getPermissions().contains(permission[i]))
				return false;
		}
		return true;
	}
	
	/**
	 * Searches one page of at most 50 of the user's albums, requesting the name field, with an
	 * exact, case-sensitive match. Returns null with no open session, on a null or failed
	 * response, on malformed JSON, or when nothing on that page matches.
	 */
	public static String getAlbumId(String albumName) {
		if(FBActivity.albumMap == null) {
			FBActivity.albumMap = new HashMap<String, String>();
		}

		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()) {
			Bundle params = new Bundle();
			params.putString("fields", "name");
			params.putString("limit", "50");
			Request request = new Request(session, "me/albums", params, HttpMethod.GET);
			
			Response response = request.executeAndWait();
			
			if(response == null) return null;
			
			if(response.getError() != null) return null;
			
			GraphObject ga = response.getGraphObject();
			JSONObject obj = ga.getInnerJSONObject();

			try {
				JSONArray arr = obj.getJSONArray("data");
				for(int i = 0; i < arr.length(); i++) {
					if(albumName.equals(arr.getJSONObject(i).getString("name"))) {
						albumMap.put(albumName, arr.getJSONObject(i).getString("id"));
						return arr.getJSONObject(i).getString("id");
					}
				}				
				if(obj.getJSONObject("paging").has("next")) {
					String cursor = obj.getJSONObject("paging").getJSONObject("cursors").getString("after");					
					params.putString("after", cursor);				
				}else
					Logger.Log("graphObj", ga.toString());
				Logger.Log("FBActivity", obj.toString());
			} catch (JSONException e) {}
		}
		return null;
	}

	/**
	 * Reuses the id when getAlbumId finds the name on that first page. Otherwise it POSTs a new
	 * album with that name and returns the id from the reply, or null on failure.
	 */
	public static String createAlbum(String albumName) {		
		String albumId = getAlbumId(albumName);		
		if (albumId != null) {
			return albumId;
		}

		Bundle bun = new Bundle();
		bun.putString("name", albumName);
		Request req = new Request(Session.getActiveSession(), "me/albums", bun, HttpMethod.POST);
		Response response = req.executeAndWait();

		if(response == null) return null;

		if(response.getError() != null) return null;

		GraphObject ga = response.getGraphObject();

		JSONObject obj = ga.getInnerJSONObject();
		try {
			albumMap.put(albumName, obj.getString("id"));
			return obj.getString("id");
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Posts the link to the user's feed. The result is true only when a response arrives and
	 * carries no error.
	 */
	public static boolean postLink(String link) {
		Bundle bun = new Bundle();
		bun.putString("link", link);
		Request req = new Request(Session.getActiveSession(), "me/feed", bun, HttpMethod.POST);
		Response response = req.executeAndWait();

		if(response == null) return false;

		if(response.getError() != null) return false;
		return true;
	}

	/**
	 * Finds the album by name, creating it if missing, then POSTs to <albumId>/photos with the url
	 * parameter. The Graph API then fetches the image from that address instead of receiving its
	 * bytes. True only for a response without error.
	 */
	public static boolean postPhotoPic(String album, String photo) {
	
		String albumId = getAlbumId(album);
		if (albumId == null) {
			albumId = createAlbum(album);
		}
	
		Bundle bun = new Bundle();
		bun.putString("url", photo);
		Request req = new Request(Session.getActiveSession(), albumId +"/photos", bun, HttpMethod.POST);
		Response response = req.executeAndWait();
	
		if(response == null) return false;
	
		if(response.getError() != null) return false;
		return true;
	}

	/**
	 * Same as postPhotoPic, with message added as the photo's caption.
	 */
	public static boolean postPhoto(String album, String photo, String message) {
		String albumId = getAlbumId(album);
		if (albumId == null) {
			albumId = createAlbum(album);
		}
	
		Bundle bun = new Bundle();
		bun.putString("url", photo);
		bun.putString("message", message);
		Request req = new Request(Session.getActiveSession(), albumId +"/photos", bun, HttpMethod.POST);
		Response response = req.executeAndWait();
	
		if(response == null) return false;
	
		if(response.getError() != null) return false;
		return true;
	}
	
	/**
	 * Built at instance initialization with this activity as the requester; used by the PERMR and
	 * PERMW branches.
	 */
	NewPermissionsRequest readPermissionRequest = new NewPermissionsRequest(this, readPermission);
	NewPermissionsRequest publishPermissionsRequest = new NewPermissionsRequest(this, publishPermission);
	
	/**
	 * Only a cancelled operation acts here: it marks this activity and any parent as cancelled,
	 * then finishes.
	 */
	StatusCallback callback = new StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (exception instanceof FacebookOperationCanceledException) {
				setResult(RESULT_CANCELED);
				if (getParent() != null) {
					getParent().setResult(RESULT_CANCELED);
				}
				finish();
			}
		}
	};
	
	/**
	 * Forwards the result to the active session so it can complete the login or permission flow.
	 * It then passes resultCode through as this activity's result and closes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		setResult(resultCode);
		finish();
	}

    UiLifecycleHelper uiHelper;
    
	/**
	 * Each lifecycle method forwards to uiHelper after the superclass call. uiHelper exists once
	 * onCreate has run, which Android always does first.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);
		uiHelper.onSaveInstanceState(savedState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_fb);
		Intent intent = getIntent();
		session = Session.getActiveSession();
		// Logs the Base64 SHA-1 digest of each signing certificate of the app's package, the key
		// hash form Facebook uses to recognise an Android app. Any failure here is only logged.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.dalritor.teka", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Logger.Log("hash key", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
				}
			} catch (NameNotFoundException e) {
				Logger.Log("name not found", e.toString());
			} catch (NoSuchAlgorithmException e) {
				Logger.Log("no such an algorithm", e.toString());
			} catch (Exception e) {
				Logger.Log("exception", e.toString());
			}

	// The callback may run several times as the state changes. It finishes on cancellation or once
	// the session opens; otherwise it logs and waits for the next call.
	if("OPEN".equals(intent.getStringExtra("COMMAND"))) {
		session = Session.openActiveSession(this, true, new StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (exception instanceof FacebookOperationCanceledException) {
					setResult(RESULT_CANCELED);
					if (getParent() != null) {
						getParent().setResult(RESULT_CANCELED);
					}
					finish();
					return;
				}
				if (session.isOpened()) {
					Logger.Log("FBActivity", "session.isOpened");
					if (getParent() == null) {
						setResult(RESULT_OK);
						Logger.Log("getParent() == null ", String.valueOf(RESULT_OK));
					} else {
						getParent().setResult(RESULT_OK);
						Logger.Log("getParent() != null", getParent().toString());
					}
					finish();
				} else {
					Logger.Log("FBActivity", "session.notOpened");
				}
			}
		});
	} else if ("PERMR".equals(intent.getStringExtra("COMMAND"))) {
		
		session = Session.getActiveSession();
		if(session == null || !session.isOpened()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The request completes later through the permission dialog and onActivityResult, which
		// sets the result again and finishes. The check below sees only permissions already held,
		// and then closes at once with RESULT_OK.
		if(!hasPermission(readPermission)) {
			session.requestNewReadPermissions(readPermissionRequest);
			Logger.Log("readPermissionRequest", "readPermissionRequest");
		}
		if(hasPermission(readPermission)) {
			setResult(RESULT_OK);
			finish();
		}else {
			setResult(RESULT_CANCELED);
		}
	} else if ("PERMW".equals(intent.getStringExtra("COMMAND"))) {
		session = Session.getActiveSession();
		if(session == null || !session.isOpened()) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// Same flow as PERMR, for publish_actions.
		if(!hasPermission(publishPermission)) {
			session.requestNewPublishPermissions(publishPermissionsRequest);
			Logger.Log("readPermissionRequest", String.valueOf(publishPermission));
		}
		if(hasPermission(publishPermission)) {
			setResult(RESULT_OK);
			finish();
		}else {
			setResult(RESULT_CANCELED);
		}
	} else {
		// An absent or unknown COMMAND closes at once without setting a result, which leaves
		// Android's default RESULT_CANCELED.
		finish();
	}
	}
}
