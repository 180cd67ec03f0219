/*
 * Runs the app's single screen: a WebView that shows a locally stored guide page with its own
 * button images and looping background music, plus panels for a server guide list, the user's
 * saved guides and recommended apps. On creation the three lists are read from DatabaseHelper into
 * their adapters, then refreshed from the server through BehaviorManager and AsyncTaskManager
 * callbacks that parse JSON into Telrilin and RecommendApp objects. The Handler does the timed UI
 * work: polling for app initialisation, pushing recommended apps into the page with
 * javascript:updateAd calls every minute, and timing back-key presses. mWantOpenUrl, set by
 * loadTelrilin, ties these together, since page-finished and ad updates act only on the page last
 * requested. Download progress for recommended apps is shown in notifications keyed by app nid,
 * and onDestroy writes all lists back to the database before ending the process.
 */
package com.telrilin.zhaonimeigonglue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.telrilin.zhaonimeigonglue.bean.Telrilin;
import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.common.AsyncTaskManager;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager;
import com.telrilin.zhaonimeigonglue.common.ConstantClass;
import com.telrilin.zhaonimeigonglue.common.Logs;
import com.telrilin.zhaonimeigonglue.common.Utils;
import com.telrilin.zhaonimeigonglue.database.DatabaseHelper;
import com.telrilin.zhaonimeigonglue.view.AppRecommendListAdapter;
import com.telrilin.zhaonimeigonglue.view.MyTelrilinListAdapter;
import com.telrilin.zhaonimeigonglue.view.ServerTelrilinListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements View.OnClickListener{
	RelativeLayout mTopBar;
	RelativeLayout mTelrilinDetailLayout;
	RelativeLayout mServerTelrilinLayout;
	RelativeLayout mMyTelrilinLayout;
	RelativeLayout mAppRecommendLayout;
	ProgressDialog mProgressDialog;
	
	ImageView mTelrilinDetailButton;
	ImageView mServerTelrilinButton;
	ImageView mMyTelrilinButton;
	ImageView mBgMusicView;
	WebView mWebView;
	ListView mServerTelrilinListview;
	ListView mMyTelrilinListview;
	ImageView mEditButton;
	
	TextView mAppRecommendTitle;
	ListView mAppRecommendListview;
	ImageView mCloseLayoutView;
	
	ServerTelrilinListAdapter mServerTelrilinAdapter;
	MyTelrilinListAdapter mMyTelrilinAdapter;
	AppRecommendListAdapter mAppRecommendListAdapter;
	
	/**
	 * Values for mCurLayout, which decides how the back key behaves in onKeyDown.
	 */
	final int LAYOUT_MAIN = 0;
	final int LAYOUT_TELRILIN_LIST = 1;
	final int LAYOUT_MY_TELRILIN = 2;
	final int LAYOUT_APP_RECOMMEND = 3;
	
	int mCurLayout = LAYOUT_MAIN;
	
	private int mDeviceWidth;
	private int mDeviceHeight;
	
	String mCurTelrilinUrl = "";
	
	/**
	 * One RemoteViews per recommended app nid, created in showAppNotification, so later progress
	 * updates change the same notification layout.
	 */
	HashMap<Integer, RemoteViews> mAppsDownloadMap = new HashMap<Integer, RemoteViews>();
	
	Bitmap mButton1Unselected;
	Bitmap mButton1Selected;
	
	MediaPlayer mBgMusic;
	boolean mIsBgMusicPlay = true;
	
	/**
	 * Back presses counted outside the main layout within one 300 ms window; the Handler reads and
	 * resets it.
	 */
	int mClickBackNum = 0;
	/**
	 * True for 1500 ms after a first back press on the main guide page; a second press in that
	 * time finishes the activity.
	 */
	boolean mHasClickBackInMainLayout = false;
	
	/**
	 * Exposed to page scripts under the name JsInterface in initView; its click listener is
	 * JsShowAppRecommend.
	 */
	JsInterface mJsInterface = new JsInterface();
	
	private final int MSG_TEST_APP_HAS_INIT = 0;
	private final int MSG_DISMISS_PROGRESS = 1;
	private final int MSG_SHOW_APP_RECOMMEND_LAYOUT = 2;
	private final int MSG_UPDATE_APP_RECOMMEND = 3;
	private final int MSG_UPDATE_APP_RECOMMEND_ITEM = 4;
	private final int MSG_CLICK_BACK_NOT_IN_MAIN_LAYOUT = 5;
	private final int MSG_CLEAR_BACK_SIGNAL_IN_MAIN_LAYOUT = 6;
	private Handler mHandler = new Handler(){
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			// Polls once a second until ZhaonimeiApp.mApp.mIsInit turns false, then adds the
			// built-in guide to the saved list, stores that list, opens the guide, and closes the
			// progress dialog 500 ms later.
			case MSG_TEST_APP_HAS_INIT:
				if(!ZhaonimeiApp.mApp.mIsInit){
					Telrilin gl = new Telrilin();
					// Nid and timestamp of -1 mark this built-in guide, whose file URL is built
					// from constants rather than server data.
					gl.mNid = -1;
					gl.mTimestamp = -1;
					gl.mTitle = ConstantClass.ZhaonimeiTelrilinName;
					gl.mFileUrl = ConstantClass.ServerFilePrefix + ConstantClass.ZhaonimeiTelrilinPath;
					
					mMyTelrilinAdapter.addTelrilin(gl);
					
					DatabaseHelper dbh = DatabaseHelper.getInstance(MainActivity.this);
					dbh.resetDataMyTelrilin(mMyTelrilinAdapter.getData());
					dbh.close();
					
					loadTelrilin(Utils.getTelrilinHtmlPath(gl.mFileUrl));
					
					sendEmptyMessageDelayed(MSG_DISMISS_PROGRESS, 500);
				}else{
					sendEmptyMessageDelayed(MSG_TEST_APP_HAS_INIT, 1000);
				}
				break;
				
			case MSG_DISMISS_PROGRESS:
				mProgressDialog.dismiss();
				break;
				
			// Sent from the page script through JsShowAppRecommend so the view change runs on the
			// UI thread.
			case MSG_SHOW_APP_RECOMMEND_LAYOUT:
				mAppRecommendLayout.setVisibility(View.VISIBLE);
				mCurLayout = LAYOUT_APP_RECOMMEND;
				break;
				
			// Refreshes the page's ad slots only while the WebView shows the page that
			// loadTelrilin last asked for, then reschedules itself every 60000 ms whether or not
			// anything was shown.
			case MSG_UPDATE_APP_RECOMMEND:
				Logs.e("kke", "MSG_UPDATE_APP_RECOMMEND");
				String url = mWebView.getUrl();
				if(url != null && url.equals(mWantOpenUrl)){
					Logs.e("kke", "mWantOpenUrl = " + mWantOpenUrl);
					String image;
					// Element i goes to slots ad(i+1), so i = 0 fills ad1_text, ad1_image and
					// ad1_nid.
					RecommendApp[] ras = mAppRecommendListAdapter.getRAs(3);
					if(ras != null){
						for(int i=0; i<ras.length; i++){
							// With no image URL, the literal text "null", a missing file or a file
							// that fails isGoodImage, the slot shows ConstantClass.DownloadingPath
							// instead.
							if(ras[i].mImageUrl == null || ras[i].mImageUrl.equals("null")){
								image = ConstantClass.DownloadingPath;
							}else{
								image = Utils.getRecommendAppImageLocalPath(ras[i]);
								File file = new File(image);
								if(!file.exists() || !Utils.isGoodImage(file)){
									image = ConstantClass.DownloadingPath;
								}
							}
	
							// The title is HTML-encoded, wrapped in center tags and then quoted as
							// a JavaScript string literal, so markup in a title is shown as text.
							String args = "\"ad" + (i+1) + "_text\", " + toJsString("<center>" + TextUtils.htmlEncode(String.valueOf(ras[i].mTitle)) + "</center>") + ", ";
							args += ("\"ad" + (i+1) + "_image\", " + toJsString(image) + ", ");
							args += ("\"ad" + (i+1) + "_nid\", \"" + ras[i].mNid + "\"");
							
							Logs.e("kke", "args = " + args);
							mWebView.loadUrl(String.format("javascript:updateAd(" + args + ")"));
						}
					}
				}
				mHandler.sendEmptyMessageDelayed(MSG_UPDATE_APP_RECOMMEND, 60000);
				break;
				
			// Sent when one recommended app image finishes downloading; arg1 is that app's list
			// index.
			case MSG_UPDATE_APP_RECOMMEND_ITEM:
					RecommendApp ra =(RecommendApp) msg.obj;
					int index = msg.arg1;
					int offset = mAppRecommendListAdapter.getRAIndexOffset(index);
					// Only offsets 1 to 3 map to a slot, as 3 - offset + 1: offset 1 fills ad3 and
					// offset 3 fills ad1. The page changes only when the new image file exists and
					// passes isGoodImage.
					if(offset > 0 && offset <= 3){
						if(ra.mImageUrl != null && !ra.mImageUrl.equals("null")){
							String image = Utils.getRecommendAppImageLocalPath(ra);
							File file = new File(image);
							if(file.exists() && Utils.isGoodImage(file)){
								
								String args = "\"ad" + (3-offset+1) + "_text\", " + toJsString("<center>" + TextUtils.htmlEncode(String.valueOf(ra.mTitle)) + "</center>") + ", ";
								args += ("\"ad" + (3-offset+1) + "_image\", " + toJsString(image) + ", ");
								args += ("\"ad" + (3-offset+1) + "_nid\", \"" + ra.mNid + "\"");
								
								Logs.e("kke", "args = " + args);
								mWebView.loadUrl(String.format("javascript:updateAd(" + args + ")"));
							}
						}
					}
				break;
				
			// Fires 300 ms after the first back press outside the main page: one press in that
			// window returns to the guide page, two or more open the exit dialog.
			case MSG_CLICK_BACK_NOT_IN_MAIN_LAYOUT:
				if(mClickBackNum == 1){
					clickBottomButton(R.id.telrilin_detail_button);
				}else{
					exit();
				}
				mClickBackNum = 0;
				break;
				
			case MSG_CLEAR_BACK_SIGNAL_IN_MAIN_LAYOUT:
				mHasClickBackInMainLayout = false;
				break;
			}
		};
	};
	
	int info = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Screen size is read before initView and loadSpInfo because both use mDeviceWidth and
		// mDeviceHeight.
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);   
		mDeviceWidth = dm.widthPixels;
		mDeviceHeight = dm.heightPixels;

		initView();
		
		// Has to run after initView, since it sets the icon of mBgMusicView.
		loadSpInfo();
	
		DatabaseHelper dbh = DatabaseHelper.getInstance(this);
		ArrayList<Telrilin> myTelrilinList = dbh.getMyTelrilinData();
		mMyTelrilinAdapter = new MyTelrilinListAdapter(this);
		mMyTelrilinAdapter.setData(myTelrilinList);
		mMyTelrilinListview.setAdapter(mMyTelrilinAdapter);
		
		ArrayList<Telrilin> serverTelrilinList = dbh.getServerTelrilinData();
		mServerTelrilinAdapter = new ServerTelrilinListAdapter(this);
		// The two guide adapters are given references to each other before their data is set.
		mServerTelrilinAdapter.setMyTelrilinAdapter(mMyTelrilinAdapter);
		mMyTelrilinAdapter.setServerTelrilinAdapter(mServerTelrilinAdapter);
		mServerTelrilinAdapter.setData(serverTelrilinList);
		mServerTelrilinListview.setAdapter(mServerTelrilinAdapter);
		
		ArrayList<RecommendApp> recommendAppList = dbh.getRecommendAppData();
		mAppRecommendListAdapter = new AppRecommendListAdapter(this);
		mAppRecommendListAdapter.setData(recommendAppList);
		mAppRecommendListview.setAdapter(mAppRecommendListAdapter);
		
		// Local lists are shown first; the two requests below replace them when the server
		// answers.
		dbh.close();
		
		getServerTelrilinList();
		getServerAppRecommendList();
		
		// Setting the default URL before clickBottomButton makes the guide button's branch load it
		// when the app is not initialising.
		mCurTelrilinUrl = ConstantClass.ZhaonimeiDefaultUrl;
		clickBottomButton(R.id.telrilin_detail_button);
		
		// Fetched last; notification methods skip posting while this is still null.
		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
	}
	
	/**
	 * Converts the screen size to density-independent units (px * 160 / densityDpi) the first
	 * time, caches it in preferences, and publishes it on ZhaonimeiApp.mApp; also restores the
	 * music toggle.
	 */
	private void loadSpInfo(){
		int myDensity = this.getResources().getDisplayMetrics().densityDpi;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		boolean needCommit = false;
		
		int webViewHeight = sp.getInt("web_view_height", -1);
		int webViewWidth = sp.getInt("web_view_width", -1);
		// -1 is the default for a missing key, so the size is computed only when nothing is stored
		// yet. Example: height 1280, status bar 50 and 320 dpi give (1280 - 50) * 160 / 320 = 615.
		if(webViewHeight < 0){
			int statusHeight = Utils.getStatusHeight(this);
			// The status bar is subtracted only when its height is positive and less than the
			// screen height; otherwise the whole height is used.
			if(statusHeight > 0 && statusHeight < mDeviceHeight){
				webViewHeight = (mDeviceHeight - statusHeight)*160 / myDensity;
			}else{
				webViewHeight = mDeviceHeight*160 / myDensity;
			}
			
			Logs.e("kke", "webViewHeight = " + webViewHeight);
			editor.putInt("web_view_height", webViewHeight);
			needCommit = true;
		}
		if(webViewWidth < 0){
			// Example: 720 px wide at 320 dpi gives 720 * 160 / 320 = 360.
			webViewWidth = mDeviceWidth*160 / myDensity;
			
			Logs.e("kke", "webViewWidth = " + webViewWidth);
			editor.putInt("web_view_width", webViewWidth);
			needCommit = true;
		}
		ZhaonimeiApp.mApp.mWebViewHeight = webViewHeight;
		ZhaonimeiApp.mApp.mWebViewWidth = webViewWidth;
		
		mIsBgMusicPlay = sp.getBoolean("is_bg_music_play", true);
		if(mIsBgMusicPlay){
			mBgMusicView.setImageResource(R.drawable.sound);
		}else{
			mBgMusicView.setImageResource(R.drawable.soundstop);
		}
		
		// Commits only when at least one size was newly computed.
		if(needCommit){
			editor.commit();
		}
	}
	
	/**
	 * Stores only the music toggle; loadSpInfo reads it back on the next launch.
	 */
	private void saveSpInfo(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putBoolean("is_bg_music_play", mIsBgMusicPlay);
		
		editor.commit();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While the app reports it is still initialising, a progress dialog is shown and the
		// MSG_TEST_APP_HAS_INIT poll starts.
		if(ZhaonimeiApp.mApp.mIsInit){
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle("初始化ing");
			mProgressDialog.show();
			mHandler.sendEmptyMessageDelayed(MSG_TEST_APP_HAS_INIT, 1000);
		}
	}

	private void initView(){
		mTopBar = (RelativeLayout)this.findViewById(R.id.top_bar);
		mTelrilinDetailLayout = (RelativeLayout)this.findViewById(R.id.telrilin_detail_layout);
		mServerTelrilinLayout = (RelativeLayout)this.findViewById(R.id.server_telrilin_layout);
		mMyTelrilinLayout = (RelativeLayout)this.findViewById(R.id.my_telrilin_layout);
		mAppRecommendLayout = (RelativeLayout)this.findViewById(R.id.app_recommend_layout);
		
		mTelrilinDetailButton = (ImageView)this.findViewById(R.id.telrilin_detail_button);
		mServerTelrilinButton = (ImageView)this.findViewById(R.id.server_telrilin_button);
		mMyTelrilinButton = (ImageView)this.findViewById(R.id.my_telrilin_button);
		mBgMusicView = (ImageView)this.findViewById(R.id.bg_sound);
		
		mWebView = (WebView)this.findViewById(R.id.webview);
		mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Network images are blocked for the page, so loaded pages draw only images that do not
		// come from the network.
		mWebView.getSettings().setBlockNetworkImage(true);
		mServerTelrilinListview = (ListView)this.findViewById(R.id.server_gonelue_listview);
		mMyTelrilinListview = (ListView)this.findViewById(R.id.my_gonelue_listview);
		mEditButton = (ImageView)this.findViewById(R.id.edit_button);
		
		mAppRecommendTitle = (TextView)this.findViewById(R.id.app_recommend_title);
		mAppRecommendListview = (ListView)this.findViewById(R.id.app_recommend_listview);
		mCloseLayoutView = (ImageView) this.findViewById(R.id.app_recommend_close);
		
		mTelrilinDetailButton.setOnClickListener(this);
		mServerTelrilinButton.setOnClickListener(this);
		mMyTelrilinButton.setOnClickListener(this);
		mBgMusicView.setOnClickListener(this);
		mEditButton.setOnClickListener(this);
		mCloseLayoutView.setOnClickListener(this);
		mAppRecommendLayout.setOnClickListener(this);
		
		// Swaps in the page-supplied pressed and normal bitmaps while the guide button is touched,
		// only when loadTelrilin loaded both. Returning false lets the click still reach onClick.
		mTelrilinDetailButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mButton1Selected != null && mButton1Unselected != null){
					int action = event.getAction();
					if(action == MotionEvent.ACTION_DOWN){		
						mTelrilinDetailButton.setImageBitmap(mButton1Selected);
					}else if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP){	
						mTelrilinDetailButton.setImageBitmap(mButton1Unselected);
					}
				}
				
				return false;
			}
		});
		
		mServerTelrilinListview.setDivider(null); 
		mMyTelrilinListview.setDivider(null); 
		
		mAppRecommendTitle.getPaint().setFakeBoldText(true);
		
		// The two side buttons get a third of the width each and the guide button gets the rest,
		// so the row always fills the screen: 1081 px gives 360, 360 and 361.
		int bottomButtonWidth = mDeviceWidth / 3;
		int mainButtonWidth = mDeviceWidth - 2*bottomButtonWidth;
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mTelrilinDetailButton.getLayoutParams();
		lp.width = mainButtonWidth;
		mTelrilinDetailButton.setLayoutParams(lp);
		
		LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams)mServerTelrilinButton.getLayoutParams();
		lp1.width = bottomButtonWidth;
		mServerTelrilinButton.setLayoutParams(lp1);
		
		LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams)mMyTelrilinButton.getLayoutParams();
		lp2.width = bottomButtonWidth;
		mMyTelrilinButton.setLayoutParams(lp2);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.addJavascriptInterface(mJsInterface, "JsInterface");
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Logs.e("kke", "onPageFinished");
				// When the requested page finishes, any pending ad refresh is dropped and one runs
				// at once, which also restarts the 60-second cycle.
				if(url.equals(mWantOpenUrl)){
					mHandler.removeMessages(MSG_UPDATE_APP_RECOMMEND);
					mHandler.sendEmptyMessage(MSG_UPDATE_APP_RECOMMEND);
				}
				// When the blank page finishes, the last requested URL is loaded in its place.
				if(url.equals(ConstantClass.BlankUrl)){
					mWebView.loadUrl(mWantOpenUrl);
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				Logs.e("kke", "onPageStarted");
			}
		});
		
		mJsInterface.setClientClickListener(new JsShowAppRecommend());
	}
	
	/**
	 * Posts a request for the server guide list; when it finishes, the adapter's list is replaced
	 * with the parsed guides.
	 */
	private void getServerTelrilinList(){

		// The request data is the URL, ConstantClass.TelrilinId and the content type; the
		// behaviour is registered with BehaviorManager and then run by AsyncTaskManager.
		BehaviorManager.Behavior b = BehaviorManager.getInstance().new Behavior();
		b.seq = BehaviorManager.getInstance().getSequence();
		b.type = AsyncTaskManager.TYPE_POST_DATA;
		b.data = new Object[3];
		b.data[0] = "http://server.example:8000/s/?q=client/taxonomy_term/selectNodes.json";
		b.data[1] = ConstantClass.TelrilinId;
		b.data[2] = ConstantClass.JsonContentType;
		b.setCallBack(new BehaviorManager.BehaviorCallBack() {
			@Override
			public void onStart(BehaviorManager.Behavior b) {
			}
			@Override
			public void onFinished(BehaviorManager.Behavior b) {
				// On finish, b.data[0] holds the response text. The CLEAR_LIST value empties the
				// list.
				if(((String) b.data[0]).equals(ConstantClass.CLEAR_LIST)){
					mServerTelrilinAdapter.setData(new ArrayList<Telrilin>());
					mServerTelrilinAdapter.notifyDataSetChanged();
				}else{
					JSONArray jsonArray;
					try {
						// A JSONException from any required field of any entry drops the whole
						// response and leaves the old list in place.
						jsonArray = new JSONArray((String) b.data[0]);
						ArrayList<Telrilin> newList = new ArrayList<Telrilin>();
						for(int i=0 ; i<jsonArray.length(); i++){
							Logs.e("kke", "iii = " + i);
							JSONObject json = jsonArray.getJSONObject(i);
							Telrilin gl = new Telrilin();
							gl.mNid = json.getInt("nid");
							gl.mTimestamp = json.getLong("revision_timestamp");
							gl.mTitle = json.getString("title");
							// The hot and new flags are true only when the nested value is 1.
							gl.mIsHot = json.getJSONObject("field_ishot").getJSONArray("und").getJSONObject(0).getInt("value") == 1;
							gl.mIsNew = json.getJSONObject("field_isnew").getJSONArray("und").getJSONObject(0).getInt("value") == 1;
							JSONObject obj = null;
							// field_file is optional: getJSONObject throws when it is missing, so
							// the exception is caught here and mFileUrl stays unset.
							try {
								obj = json.getJSONObject("field_file");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(obj != null){
								gl.mFileUrl = obj.getJSONArray("und").getJSONObject(0).getString("uri");
							}
							
							Logs.e("kke", "mNid = " + gl.mNid);
							Logs.e("kke", "mTimestamp = " + gl.mTimestamp);
							Logs.e("kke", "mTitle = " + gl.mTitle);
							Logs.e("kke", "mIsHot = " + gl.mIsHot);
							Logs.e("kke", "mIsNew = " + gl.mIsNew);
							Logs.e("kke", "mFileUrl = " + gl.mFileUrl);
							
							newList.add(gl);
						}
						mServerTelrilinAdapter.setData(newList);
						mServerTelrilinAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailed(BehaviorManager.Behavior b, int errNo) {
			}
			@Override
			public void onInfo(BehaviorManager.Behavior b, int info) {
			}
		});
		
		BehaviorManager.getInstance().appendBehavior(b);
		
		AsyncTaskManager.getInstance().execute(b);
	}
	
	/**
	 * Same request and parsing pattern as getServerTelrilinList, using
	 * ConstantClass.RecommendAppId; after the list is replaced it may refresh the page ads and
	 * starts image downloads.
	 */
	private void getServerAppRecommendList(){

		BehaviorManager.Behavior b = BehaviorManager.getInstance().new Behavior();
		b.seq = BehaviorManager.getInstance().getSequence();
		b.type = AsyncTaskManager.TYPE_POST_DATA;
		b.data = new Object[3];
		b.data[0] = "http://server.example:8000/s/?q=client/taxonomy_term/selectNodes.json";
		b.data[1] = ConstantClass.RecommendAppId;
		b.data[2] = ConstantClass.JsonContentType;
		b.setCallBack(new BehaviorManager.BehaviorCallBack() {
			@Override
			public void onStart(BehaviorManager.Behavior b) {
			}
			@Override
			public void onFinished(BehaviorManager.Behavior b) {
				if(((String) b.data[0]).equals(ConstantClass.CLEAR_LIST)){
					mAppRecommendListAdapter.setData(new ArrayList<RecommendApp>());
					mAppRecommendListAdapter.notifyDataSetChanged();
				}else{
					JSONArray jsonArray;
					try {
						jsonArray = new JSONArray((String) b.data[0]);
						ArrayList<RecommendApp> newList = new ArrayList<RecommendApp>();
						for(int i=0 ; i<jsonArray.length(); i++){
							Logs.e("kke", "iii = " + i);
							JSONObject json = jsonArray.getJSONObject(i);
							RecommendApp ra = new RecommendApp();
							ra.mNid = json.getInt("nid");
							ra.mTimestamp = json.getLong("revision_timestamp");
							ra.mTitle = json.getString("title");
							
							// Summary, image, file and rating are each optional and read the same
							// way: a missing object is caught and its field stays unset.
							JSONObject obj = null;
							try {
								obj = json.getJSONObject("field_adsummary");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(obj != null){
								ra.mSummary = obj.getJSONArray("und").getJSONObject(0).getString("value");
							}
							
							obj = null;
							try {
								obj = json.getJSONObject("field_image");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(obj != null){
								ra.mImageUrl = obj.getJSONArray("und").getJSONObject(0).getString("uri");
							}
							
							obj = null;
							try {
								obj = json.getJSONObject("field_file");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(obj != null){
								ra.mFileUrl = obj.getJSONArray("und").getJSONObject(0).getString("uri");
							}
							// When there is no file URI, or its text is "null", the download URL
							// comes from the value in field_adurl.
							if(ra.mFileUrl == null || ra.mFileUrl.equals("null")){
								try {
									obj = json.getJSONObject("field_adurl");
									
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(obj != null){
									ra.mFileUrl = obj.getJSONArray("und").getJSONObject(0).getString("value");
								}
							}
							
							obj = null;
							try {
								obj = json.getJSONObject("field_rating");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(obj != null){
								ra.mRating = obj.getJSONArray("und").getJSONObject(0).getInt("value");
							}
							
							Logs.e("kke", "mNid = " + ra.mNid);
							Logs.e("kke", "mTimestamp = " + ra.mTimestamp);
							Logs.e("kke", "mTitle = " + ra.mTitle);
							Logs.e("kke", "mSummary = " + ra.mSummary);
							Logs.e("kke", "mImageUrl = " + ra.mImageUrl);
							Logs.e("kke", "mFileUrl = " + ra.mFileUrl);
							Logs.e("kke", "mRating = " + ra.mRating);
							
							newList.add(ra);
						}
						
						mAppRecommendListAdapter.setData(newList);
						mAppRecommendListAdapter.notifyDataSetChanged();
						// The page ads are refreshed at once only when getCurRAsIndex() returns 0.
						if(mAppRecommendListAdapter.getCurRAsIndex() == 0){
							mHandler.removeMessages(MSG_UPDATE_APP_RECOMMEND);
							mHandler.sendEmptyMessage(MSG_UPDATE_APP_RECOMMEND);
						}
						
						getRecommendAppImage();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailed(BehaviorManager.Behavior b, int errNo) {
			}
			@Override
			public void onInfo(BehaviorManager.Behavior b, int info) {
			}
		});
		
		BehaviorManager.getInstance().appendBehavior(b);
		
		AsyncTaskManager.getInstance().execute(b);
	}
	
	/**
	 * Starts one download per recommended app whose image URL is set and whose local image is
	 * missing or fails isGoodImage; apps with a usable cached image are skipped.
	 */
	private void getRecommendAppImage(){
		Logs.e("kke", "getRecommendAppImage");
		ArrayList<RecommendApp> list = mAppRecommendListAdapter.getData();
		for(int i=0; i<list.size(); i++){
			RecommendApp ra = list.get(i);
			if(ra.mImageUrl != null && !ra.mImageUrl.equals("null")){
				File file = new File(Utils.getRecommendAppImageLocalPath(ra));
				if(!file.exists() || !Utils.isGoodImage(file)){
					BehaviorManager.Behavior b = BehaviorManager.getInstance().new Behavior();
					b.seq = BehaviorManager.getInstance().getSequence();
					b.type = AsyncTaskManager.TYPE_DOWNLOAD_RECOMMEND_APP_BITMAP;
					b.data = new Object[2];
					b.data[0] = Utils.getImageServerPath(ra.mImageUrl);
					// The app travels in data[1] so the callback gets it back from the finished
					// behaviour.
					b.data[1] = ra;
					// Copied into a final local so the callback can report the app's list
					// position.
					final int index = i;
					b.setCallBack(new BehaviorManager.BehaviorCallBack() {
						@Override
						public void onStart(BehaviorManager.Behavior b) {
						}
			
						@Override
						public void onInfo(BehaviorManager.Behavior b, int info) {
						}
			
						@Override
						public void onFinished(BehaviorManager.Behavior b) {
							Logs.e("kke", "bitmap onFinished");
							// The result goes through the Handler, which puts the image into the
							// page slot when that app is among the ones shown.
							Message msg = new Message();
							msg.what = MSG_UPDATE_APP_RECOMMEND_ITEM;
							msg.arg1 = index;
							msg.obj = b.data[1];
							mHandler.sendMessage(msg);
							mAppRecommendListAdapter.notifyDataSetChanged();
						}
			
						@Override
						public void onFailed(BehaviorManager.Behavior b, int errNo) {
						}
					});
					
					BehaviorManager.getInstance().appendBehavior(b);
					
					AsyncTaskManager.getInstance().execute(b);
				}
			}
		}
		
	}
	
	/**
	 * Hides all four panels, then shows the one for id and records it in mCurLayout; any other id
	 * leaves every panel hidden.
	 */
	private void clickBottomButton(final int id){
		mTelrilinDetailLayout.setVisibility(View.GONE);
		mServerTelrilinLayout.setVisibility(View.GONE);
		mMyTelrilinLayout.setVisibility(View.GONE);
		mAppRecommendLayout.setVisibility(View.GONE);
		switch (id) {
		case R.id.telrilin_detail_button:
			// Skipped while the app is initialising, because the Handler loads the built-in guide
			// when that ends. loadTelrilin itself does nothing if the WebView already shows the
			// URL.
			if(!ZhaonimeiApp.mApp.mIsInit){
				loadTelrilin(mCurTelrilinUrl);
			}
			
			mTopBar.setVisibility(View.GONE);
			mTelrilinDetailLayout.setVisibility(View.VISIBLE);
			mCurLayout = LAYOUT_MAIN;
			break;

		case R.id.server_telrilin_button:
			mTopBar.setVisibility(View.GONE);
			mServerTelrilinLayout.setVisibility(View.VISIBLE);
			mCurLayout = LAYOUT_TELRILIN_LIST;
			break;
			
		case R.id.my_telrilin_button:
			// The top bar, with the edit button, shows only with the saved-guides list and is
			// raised above the other views.
			mTopBar.setVisibility(View.VISIBLE);
			mTopBar.bringToFront();
			mMyTelrilinLayout.setVisibility(View.VISIBLE);
			mCurLayout = LAYOUT_MY_TELRILIN;
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.menu_share:
			share();
			break;
			
		case R.id.menu_exit:
			exit();
			break;
		}
		return true;
	}

	/**
	 * Back is always consumed. On the main layout showing the current guide it needs a second
	 * press within 1500 ms to finish; elsewhere the presses are counted and settled 300 ms after
	 * the first.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean boolInfo = true;
		
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Main layout counts only while the WebView shows mCurTelrilinUrl; after following a
			// link in the guide, back goes through the counting branch.
			if(mCurLayout == LAYOUT_MAIN && mCurTelrilinUrl.equals(mWebView.getUrl())){
				if(mHasClickBackInMainLayout){
					finish();
				}
				mHasClickBackInMainLayout = true;
				Toast.makeText(this, "再按一次退出找你妹攻略大全", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessageDelayed(MSG_CLEAR_BACK_SIGNAL_IN_MAIN_LAYOUT, 1500);
			}else{
				mClickBackNum++;
				if(mClickBackNum == 1){
					mHandler.sendEmptyMessageDelayed(MSG_CLICK_BACK_NOT_IN_MAIN_LAYOUT, 300);
				}
			}
		}else{
			boolInfo = super.onKeyDown(keyCode, event);
		}
		
		return boolInfo;
	}
	
	/**
	 * Sends a share intent with a fixed subject and text through a chooser titled with the
	 * activity title.
	 */
	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.putExtra(Intent.EXTRA_TEXT, "分享找你妹攻略！！");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(Intent.createChooser(intent, getTitle()));
	}
	
	/**
	 * Asks for confirmation; only the positive button finishes the activity.
	 */
	public void exit(){
		new AlertDialog.Builder(this)
		.setTitle("找你妹攻略")
		.setMessage("确定退出找你妹攻略吗？")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				finish();
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		})
		.show();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch (id) {
		case R.id.telrilin_detail_button:
			clickBottomButton(id);
			break;
			
		case R.id.server_telrilin_button:
			clickBottomButton(id);
			break;
			
		case R.id.my_telrilin_button:
			clickBottomButton(id);
			break;
			
		case R.id.edit_button:
			// toggleEditMode returns the new mode, and the icon follows it.
			boolean edit = mMyTelrilinAdapter.toggleEditMode();
			if(edit){
				mEditButton.setImageResource(R.drawable.edit_selected);
			}else{
				mEditButton.setImageResource(R.drawable.edit_unselected);
			}
			break;
			
		case R.id.bg_sound:
			toggleBgMusicView();
			Logs.e("kke", "mWebView.getUrl() = " + mWebView.getUrl());
			break;
			
		case R.id.app_recommend_close:
			mAppRecommendLayout.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Flips the music flag and pauses or resumes the current player, if any; loadTelrilin reads
	 * the same flag when it creates a new player, and saveSpInfo stores it.
	 */
	public void toggleBgMusicView(){
		mIsBgMusicPlay = !mIsBgMusicPlay;
		if(mIsBgMusicPlay){
			mBgMusicView.setImageResource(R.drawable.sound);
			if(mBgMusic != null){
				mBgMusic.start();
			}
		}else{
			mBgMusicView.setImageResource(R.drawable.soundstop);
			if(mBgMusic != null){
				mBgMusic.pause();
			}
		}
	}
	
	/**
	 * Opens a guide only when its HTML file exists on disk; otherwise the current guide stays.
	 */
	public void setTelrilin(Telrilin gl){
		String url = Utils.getTelrilinHtmlPath(gl.mFileUrl);
		Logs.e("kke", "setTelrilin url = " + url);
		File file = new File(url.substring("file://".length()));
		if(file != null && file.exists()){
			mCurTelrilinUrl = url;
			clickBottomButton(R.id.telrilin_detail_button);
		}
	}
	
	private static String toJsString(String s){
		return JSONObject.quote(s).replace("%", "\\u0025");
	}
	
	/**
	 * Last URL passed to loadTelrilin; onPageFinished and the ad refresh compare the WebView's URL
	 * against it.
	 */
	String mWantOpenUrl;
	/**
	 * Loads a local guide page plus the button images and background music kept in the same
	 * folder; does nothing when the WebView already shows the URL.
	 */
	private void loadTelrilin(String url){
		
		if(!url.equals(mWebView.getUrl())){
			mWantOpenUrl = url;
			mWebView.loadUrl(url);
			
			String unSelected = mWantOpenUrl.substring("file://".length(), mWantOpenUrl.lastIndexOf("/")+1) + "button1_unselected.png";
			String selected = mWantOpenUrl.substring("file://".length(), mWantOpenUrl.lastIndexOf("/")+1) + "button1_selected.png";
			
			// The old bitmaps are recycled only when both were loaded, which is the only case the
			// touch listener uses them.
			if(mButton1Unselected != null && mButton1Selected != null){
				mButton1Unselected.recycle();
				mButton1Selected.recycle();
				mButton1Unselected = null;
				mButton1Selected = null;
			}
			mButton1Unselected = BitmapFactory.decodeFile(unSelected);
			mButton1Selected = BitmapFactory.decodeFile(selected);
			
			// If either image fails to decode, the built-in button drawable is shown instead.
			if(mButton1Unselected != null && mButton1Selected != null){
				mTelrilinDetailButton.setImageBitmap(mButton1Unselected);
			}else{
				mTelrilinDetailButton.setImageResource(R.drawable.button1);
			}
			
			// The previous player is stopped and released before a new one is made for the new
			// folder.
			if(mBgMusic != null){
				mBgMusic.stop();
				mBgMusic.release();
				mBgMusic = null;
			}
			String musicPath = mWantOpenUrl.substring("file://".length(), mWantOpenUrl.lastIndexOf("/")+1) + "bg_music.mp3";
			// MediaPlayer.create returns null when the file cannot be played, so a guide without
			// usable music plays nothing.
			mBgMusic = MediaPlayer.create(this, Uri.parse(musicPath));
			if(mBgMusic != null){
				mBgMusic.setLooping(true);
				if(mIsBgMusicPlay){
					mBgMusic.start();
				}
			}
		}
	}
	
	NotificationManager mNotificationManager;
	
	/**
	 * Posts an ongoing, non-clearable download notification with an empty 0-of-100 progress bar,
	 * using the app's nid as the notification id and as the key for its stored views.
	 */
	public void showAppNotification(RecommendApp ra){
		Logs.e("kke", "ra.mNid" + ra.mNid);
		Logs.e("kke", "ra.image" + Utils.getRecommendAppImageLocalPath(ra));
		Logs.e("kke", "ra.mTitle" + ra.mTitle);
		
		Intent notificationIntent = new Intent(this, getClass());
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Tapping the notification brings this activity forward, with CLEAR_TOP removing anything
		// stacked above it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		RemoteViews rv = new RemoteViews(this.getPackageName(), R.layout.notification_for_recommend_app);
		rv.setImageViewResource(R.id.icon, R.drawable.downloads_section);
		rv.setTextViewText(R.id.content, ra.mTitle);
		rv.setProgressBar(R.id.progress_bar, 100, 0, false);
		mAppsDownloadMap.put(ra.mNid, rv);
		
		Notification notification = new Notification(android.R.drawable.stat_sys_download, ra.mTitle, System.currentTimeMillis());
		notification.flags = (notification.flags | Notification.FLAG_ONGOING_EVENT) | Notification.FLAG_NO_CLEAR;	//通知栏拖动清除无效

		notification.contentView = rv;
		notification.contentIntent = contentIntent;
		
		if (mNotificationManager != null) {
		    mNotificationManager.notify(ra.mNid, notification);
		}
	}
	
	/**
	 * Info 0 to 99 is a progress percentage, 100 means done, and any other value means the
	 * download failed. The progress branch needs showAppNotification to have stored views for this
	 * nid first.
	 */
	public void notifyAppNotification(final RecommendApp ra, final int info){
		final Notification notification = new Notification(android.R.drawable.stat_sys_download, ra.mTitle, System.currentTimeMillis());
		if(info >= 0 && info < 100){
			RemoteViews rv = mAppsDownloadMap.get(ra.mNid);
			rv.setProgressBar(R.id.progress_bar, 100, info, false);
			
			notification.contentView = rv;
			
			Intent notificationIntent = new Intent(this, getClass());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			notification.contentIntent = contentIntent;
			notification.flags = notification.flags + Notification.FLAG_ONGOING_EVENT + Notification.FLAG_NO_CLEAR;
		}else if(info == 100){
			// When done, the notification is removed and the downloaded file is opened with the
			// package installer's MIME type; no notification is posted for 100.
			dismissAppNotification(ra);
			
			Intent notificationIntent = new Intent();
			notificationIntent.setAction(Intent.ACTION_VIEW);
			notificationIntent.setDataAndType(Uri.parse("file://" + Utils.getRecommendAppLocalPath(ra)), "application/vnd.android.package-archive");
			startActivity(notificationIntent);
		}else{
			// On failure the stored views are dropped and a tap-to-dismiss notification with a
			// failure message replaces the progress one under the same id.
			mAppsDownloadMap.remove(ra.mNid);
			
			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.setLatestEventInfo(this, ra.mTitle, "下载失败！", null);
			notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
		}
		
		if (mNotificationManager != null && info != 100) {
		    mNotificationManager.notify(ra.mNid, notification);
		}
	}

	public void dismissAppNotification(RecommendApp ra){
		mAppsDownloadMap.remove(ra.mNid);
		
		if (mNotificationManager != null) {
		    mNotificationManager.cancel(ra.mNid);
		}
	}
	
	/**
	 * Receives calls from the page script through JsInterface; showing the panel goes through the
	 * Handler because those calls arrive off the UI thread.
	 */
	class JsShowAppRecommend implements JsInterface.ClientClickListener{

		@Override
		public void showAppRecommend() {
			Logs.e("kke", "showAppRecommend");
			mHandler.sendEmptyMessage(MSG_SHOW_APP_RECOMMEND_LAYOUT);
		}

		@Override
		public void downloadApps(int nid) {
			mAppRecommendListAdapter.downloadAppByNid(nid);
		}
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logs.e("kke", "onDestroy1");
		// Ends every pending app download through BehaviorManager with false.
		ArrayList<BehaviorManager.Behavior> list = BehaviorManager.getInstance().findBehaviorsByType(AsyncTaskManager.TYPE_DOWNLOAD_RECOMMEND_APP);
		if(list != null){
			for(int i=0; i<list.size(); i++){
				BehaviorManager.Behavior b = list.get(i);
				BehaviorManager.getInstance().endBehavior(b.seq, false);
			}
		}
		mHandler.removeMessages(MSG_UPDATE_APP_RECOMMEND);
		if(mBgMusic != null){
			mBgMusic.stop();
			mBgMusic.release();
		}
		
		
		Logs.e("kke", "onDestroy2");
		// All three lists are written back so the next onCreate shows them before the server
		// answers.
		DatabaseHelper dbh = DatabaseHelper.getInstance(this);
		dbh.resetDataServerTelrilin(mServerTelrilinAdapter.getData());
		dbh.resetDataMyTelrilin(mMyTelrilinAdapter.getData());
		dbh.resetDataRecommendApp(mAppRecommendListAdapter.getData());
		dbh.close();
		
		saveSpInfo();
		Logs.e("kke", "onDestroy3");
		// Ends the whole process, so saving the lists and preferences above must happen first.
		System.exit(0);
		Logs.e("kke", "onDestroy4");
	}
}
