package com.dalritor.teka;

public class Const {
	
	// ===========  Share ============
	public static final int SHARE_RQ = 10000;
	/**
	 * The share and contact values here are placeholders until real IDs and text are set.
	 */
	public static final String ID_FACEBOOK = "YOUR_FACEBOOK_APP_ID";
	public static final String ID_PINTEREST = "YOUR_PINTEREST_APP_ID";
	public static final String FB_ALBUM_NAME = "Teka Mobile App";
	public static final String ADDRESS = "Example Company Co., Ltd.<br>"
			+ "<br>100 Example Road, Example District, Example City 00000 "
			+ "<br>";
	public static final String ADDRESS_Tel = "Tel. 000-000-0000, 000-000-0000";
	
	/**
	 * These are tube type codes. PATH_TUBE ends with "?v=", so a video id is appended directly to
	 * it.
	 */
	public static final int TUBETYPE_YOUTUBE = 1;
	public static final int TUBETYPE_YOUKU = 2;
	public static final String PATH_TUBE = "http://www.youtube.com/watch?v=";
	public static final String TUBE_MODEL = "Model : " ;
	
	// ==================================

	public static final String LOADING = "Loading.. Please wait.";

	public static final String MAIN_API = "http://server.example/app_server/api/";
	
	/**
	 * This is a full URL that is requested as is. It returns the server list from which server_url
	 * is taken. The system property teka.api_server, when set, replaces it, so runs and tests reach
	 * the back-end stand-in.
	 */
	public static final String API_SERVER = System.getProperty("teka.api_server", "https://srv.example/api/available_server.php");
	/**
	 * These paths start with a slash and are appended to server_url. For example, server_url "S"
	 * gives "S/text_label.php".
	 */
	public static final String API_TEXT = "/text_label.php";
	public static final String API_CATEGORY = "/catalog.php";
	public static final String API_CATALOG = "/productlist.php";
	public static final String API_PRODUCT = "/product.php";
	public static final String API_TUBELIST = "/tubelist.php";
	public static final String API_TUBE = "/tube.php";
	public static final String API_NEWS = "/news.php";
	public static final String API_TUTORIAL = "/tutorial.php";
	public static final String API_CAMERA = "/camera.php";
	public static final String API_STORE_LOCATION = "/location.php";
	
	public static final String API_FB_SHARE = "/share.php";
	public static final String API_EMAIL_SHARE= "/share_email.php"; 


}
