/*
 * Runs the launch screen. It loads stored settings, registers or unregisters for C2DM push
 * messages, and downloads the remote XML configuration on a background task, then opens Drip or
 * closes with an error toast. onCreate calls setEnvironment first and then starts DownloadTask. It
 * also plays a scale animation whose end schedules a progress dialog six seconds later, which
 * onPostExecute cancels or hides. setOnline parses the configuration into static fields (feed
 * sizes, banner, cache lifetime, rating threshold, texts) that other screens read, and onStart
 * keeps launch, version and rating counters in Settings.
 */
package prireto.samsung.galaxy.siii;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;
import com.admob.android.ads.AdView;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.sql.Time;

public class splash extends Activity{
	public static final int rateAppDialog = 0;
	public static Integer articlesViewed = 0;
	/**
	 * Article count named in the rate dialog label; setOnline replaces it with RATE_POPUP_ARTICLES
	 * when that value parses as an integer.
	 */
	public static int rateAppThreshold = 3;
	public static Integer rateFilesLoaded = 0;
	public static boolean doneAndroidShare = false;
	public static Integer appCounter = 1;
	public ImageView splash_2;
	/**
	 * Return codes of setOnline; DownloadTask compares against INTERNET_CONNECTIVITY_PROBLEM to
	 * decide whether configHandler closes the screen.
	 */
	public final static int INTERNET_CONNECTIVITY_PROBLEM=1;
	public final static int ALLRIGHT=2;
	public static final int SPLASH_DELAY = 6;
	public static Handler handler = new Handler();
	public serverCom scom;
	public static ProgressDialog dialog; 
	static public Runnable dialogRunner;
	public String cache_key;
	public static Context splashContext;
	public static Resources resources;
	/**
	 * PACKAGE_NAME is declared further down, but as a compile-time constant read through the class
	 * name it already holds its full value here, so these paths point into the app's private data
	 * directory.
	 */
	public final static String CACHE_PATH = "/data/data/"+splash.PACKAGE_NAME+"/cache/" ;
	public final static String THUMBNAIL_PATH = "/data/data/"+splash.PACKAGE_NAME+"/cache/thumbnails/" ;
	public final static String PATH = "/data/data/"+splash.PACKAGE_NAME+"/" ;
	public final static int KeepLastThumbnailsInCache = 200;
	public static int scrW=0,scrH=0;
	public static String online_config ;
	public static BitmapDrawable sMap;
	/**
	 * Cache lifetime in milliseconds; setOnline overwrites it from CACHE_TTL, given in minutes, or
	 * with 750000 when that tag is empty.
	 */
	public static long EXPIRATION_TIME=10000000 ;//10,000 seconds
	/**
	 * Default latest-feed URL asking for 20 posts; setOnline rebuilds it from BASE_FEED_URL and
	 * LATEST_FEED_ITEMS.
	 */
	public static String late_site_name="http://feeds.example/samsung/galaxy_s_iii/rss.xml?linkto=source&content=full&posts=20&atts=true";
	public static String lead_feed;
	public static String pop_feed_item;
	public static String late_feed_item="20";
	public static String popupText;
	public static String wallPostTitle;
	public static String wallPostDescription;
	public static Bitmap bMap;
	public static boolean is_admob=false;
    public static boolean from_sync=false;
    public static boolean no_banner_atall=false;
    public static AdView adview;
    public static boolean firstRun=false;
    public static boolean isUpgrade=false;
    public static boolean use_caching_proxy=false;
    public static final String FULL_PRODUCT_NAME = "Samsung Galaxy S III";
    public static final String PACKAGE_NAME = "prireto.samsung.galaxy.siii";
    public static final String LOGO_NAME = "Galaxy S III";
    public static final String BASE_FEED_URL ="http://feeds.example/samsung/galaxy_s_iii/rss.xml";
    public static boolean C2DMEnabled = true;
    public static boolean C2DMRetry = false;
    public static boolean showSettingsScreen = false;
    public static final String emailOfSender = "c2dm-sender@mail.example";
    /**
     * Filled by initC2DMSettings: C2DMLevel gets "Off" or a level from getNotificationLevel, and
     * the registration id stays null when no id is saved.
     */
    public static String C2DMLevel = null;
    public static String C2DMRegistrationId = null;
    public static int orientation;
    
    public static SharedPreferences LEhState;
    public static SharedPreferences.Editor LEed;
    
    public static SharedPreferences TLEhState;
    public static SharedPreferences.Editor TLEed;
    
    public static Integer rateAction;
    
    /**
     * Push registration and the configuration download run off the main thread here, and
     * onPostExecute returns to the main thread to choose the next screen.
     */
    class DownloadTask extends AsyncTask<String, Void, Object> {

		@Override
		protected Void doInBackground(String... args) {
			// If the saved locale changed, the C2DM registration has to be retried
			  boolean isLocaleC2DMupdateneeded = UserUtils.saveLocale(splash.this.getApplicationContext());
		      if(isLocaleC2DMupdateneeded) {
		        	// Persisting "1" keeps the retry pending across launches, because
		        	// initC2DMSettings reads C2DMRetry back from this setting; the static flag
		        	// makes the check below register now.
		        	new Settings("C2DMRetry").WriteSettings(splash.this.getApplicationContext(), "1");C2DMRetry=true;
		       }
		      
		      // unless we've turned it off, if we're currently not registered (or must retry), now we will be!
		      if(!C2DMLevel.equalsIgnoreCase("Off") && (C2DMRegistrationId==null || C2DMRetry)) { registerC2DM(); } 
		      		// and if we deliberately turned it off, we should also unregister.
		      		else if(C2DMLevel.equalsIgnoreCase("Off") && C2DMRegistrationId!=null) { unregisterC2DM(); }
		      		
			
			  // refreshLeadFeed true and forceTotalRefresh false, so the lead feed items are also
			  // loaded unless another load is already running.
			  scom = new serverCom();
              int flag = splash.setOnline(splash.this, scom ,true, false);
              if(flag==INTERNET_CONNECTIVITY_PROBLEM) {
          		  // configHandler was built on the main thread, so the message is handled there;
          		  // sending it before returning queues it ahead of onPostExecute.
          		  configHandler.sendMessage(handler.obtainMessage());
              }
              return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Hiding the dialog and removing dialogRunner stops a loading dialog from appearing
			// after the work is done, for example when the download ends inside the six-second
			// delay.
			if(dialog!=null) dialog.hide();
			if(handler!=null)handler.removeCallbacks(dialogRunner);
			if(splash.this.isFinishing()) return; // configHandler already told the user
			// A null or NO_FEED value in either field counts as a failed download even when
			// setOnline returned ALLRIGHT, so only a complete configuration leads on to Drip.
			if((online_config==null)||(lead_feed==null)||
				(online_config.equalsIgnoreCase(serverCom.NO_FEED))||
				(lead_feed.equalsIgnoreCase(serverCom.NO_FEED)))
			{
                  Toast.makeText(splash.this, "Can't connect to our servers. Please make sure you have Internet connection and try again.", Toast.LENGTH_LONG).show();
                  splash.this.finish();
			} else {
					splash.this.startActivity(new Intent().setClass(splash.this.getApplicationContext(),Drip.class));
					splash.this.finish();
			}
		}
    	
    }
    
    /**
     * Returns true only when an active network exists and reports itself connected; with no active
     * network the result is false.
     */
    public static boolean testConnectivity (Context local_context) {

        ConnectivityManager conMgr = (ConnectivityManager)local_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo i = conMgr.getActiveNetworkInfo();
        if (i != null){
             if (!i.isConnected()) return false;
        } else return false;
        
        return true;
     }
    
    // shows the loading dialog a while after the splash animation ends
    Animation.AnimationListener splashAnimationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			// The 6000 ms wait follows the 500 ms animation, so the loading dialog appears about
			// 6.5 seconds after the splash starts, unless onPostExecute removed dialogRunner
			// first.
			handler.postDelayed( dialogRunner, 6000);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationStart(Animation animation) {}};
    
    /**
     * Created as a field, so it is built with the activity on the main thread; it treats every
     * message the same way, with the failure toast and closing the splash.
     */
    Handler configHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	    Toast.makeText(splash.this, "Can't connect to our servers. Please make sure you have Internet connection and try again.", Toast.LENGTH_LONG).show();
            	splash.this.finish();         	
        }
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before the task starts: it creates the analytics tracker and loads the C2DM
		// fields that DownloadTask and onStart read.
		setEnvironment(this, true);
		new DownloadTask().execute("");
		
		// setOnline's splash drawable and the Feedback button of createRateDialog read this static
		// copy.
		resources = getResources();
		// removing title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		// Both window calls come before setContentView, which Android requires for
		// requestWindowFeature.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		Display mDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		orientation = mDisplay.getOrientation();
		// Every branch stores the same display width and height, so scrW and scrH hold the size in
		// the current rotation whichever case runs.
		switch(orientation)
		{
		    case Surface.ROTATION_90: 
		    	scrW = mDisplay.getWidth();
		    	scrH = mDisplay.getHeight();	
		        break;
		
		    case Surface.ROTATION_180: 
		    	scrW = mDisplay.getWidth();
		    	scrH = mDisplay.getHeight();
		        break;
		
		    default: 
		    	scrW = mDisplay.getWidth();
		    	scrH = mDisplay.getHeight();
		        break;
		    }
		setContentView(R.layout.splash);

		// Dismisses any earlier dialog before showing a new one, so only one is on screen;
		// exceptions are swallowed, for instance when the window is gone by the time the delayed
		// call runs.
		dialogRunner = new Runnable() {
	        public void run() {
	        	try{
	        	  if(dialog!=null){
	        		  dialog.dismiss();
	        	  }
	        	  dialog = ProgressDialog.show(splash.this, "", "Loading. Please wait...", true);
	        	}catch(Exception e) {} 
	        }
	    };
		// Grows the splash image from nothing to full size around the screen centre over 500 ms,
		// e.g. pivot (240,400) on a 480x800 display.
		final Animation in = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, mDisplay.getWidth()/2,mDisplay.getHeight()/2);
		in.setDuration(500);
        in.setAnimationListener(splashAnimationListener);
		
        splash_2 = (ImageView)findViewById(R.id.SplashImg);
        splash_2.setAnimation(in);
	}
	
	/**
	 * Asks the C2DM service to register this app: the PendingIntent identifies the app and the
	 * sender extra names the account allowed to push. The call only starts the service and returns
	 * without waiting for an answer.
	 */
	public void registerC2DM() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
	    registrationIntent.putExtra("sender", emailOfSender); // The registered Google account granted access to server sending messages
	    startService(registrationIntent);
	}
	
	/**
	 * Same request form without a sender; the saved registration id is not cleared here.
	 */
	public void unregisterC2DM() {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
	    unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
	    startService(unregIntent);
	}

    /**
     * The analytics session starts only while Drip.tracker is still null, so repeated calls keep
     * one tracker. Passing false to setDefaultValues keeps values the user already changed, and
     * Drip.t records the start time only when firstRun is true.
     */
    public static void setEnvironment(Context c, boolean firstRun) {
    	  if(Drip.tracker==null) { Drip.tracker = GoogleAnalyticsTracker.getInstance() ;  Drip.tracker.startNewSession( "UA-XXXXXXXX-X", 10, c); }
		  initC2DMSettings(c);
            PreferenceManager.setDefaultValues(c, R.xml.settings_menu, false);
    	 
          if(firstRun) {
        	   Drip.t = new Time(System.currentTimeMillis());
          }
     }
    
	/**
	 * Downloads the configuration with serverCom, caches the raw text in the "Prireto" preferences
	 * and copies tag values into static fields. Returns INTERNET_CONNECTIVITY_PROBLEM when the
	 * download throws IOException, returns NO_FEED, or lacks </SETTINGS> or <LATEST_FEED_ITEMS>,
	 * and ALLRIGHT otherwise. Every tag read below must be present, since indexOf gives -1 for a
	 * missing one and substring then throws.
	 */
	public static int setOnline(Context c, serverCom scom, boolean refreshLeadFeed, boolean forceTotalRefresh){
		                /*Reading XML settings*/
		  
		                online_config = c.getResources().getString(R.string.config_url) ;
		                downloadMan dm = new downloadMan() ;
		                try {
		                    online_config = scom.getAns(c.getResources().getString(R.string.config_url),"","");
			                SharedPreferences configCache = c.getSharedPreferences("Prireto", Context.MODE_PRIVATE);
			                SharedPreferences.Editor configCacheEditor = configCache.edit();
			                // The cache is written only after this check, so a failed download
			                // leaves the previously cached copy untouched.
			                if((online_config.equalsIgnoreCase(serverCom.NO_FEED)) || (! online_config.contains("</SETTINGS>"))){
		                			return (INTERNET_CONNECTIVITY_PROBLEM);
			                }else{
			                	configCacheEditor.putString("Prireto",  online_config);
			                	configCacheEditor.commit();
			                }
		                } catch (IOException e1) {
		                	e1.printStackTrace();
		                	return INTERNET_CONNECTIVITY_PROBLEM;
		                }
		    			String file_name="";

		                if(online_config.equalsIgnoreCase(serverCom.NO_FEED) || (! online_config.contains("<LATEST_FEED_ITEMS>"))){
		                	// Setting NO_FEED makes onPostExecute treat the result as a failure as
		                	// well.
		                	online_config=serverCom.NO_FEED;
		                	return (INTERNET_CONNECTIVITY_PROBLEM);
		                } else {
		                	    /*Starting to read xml file*/
		                        String splash_url = online_config.substring(online_config.indexOf("<SECOND_SPLASH>")+15, online_config.indexOf("</SECOND_SPLASH>"));
		              			if(splash_url.length() > 0){
		            			    // Any URL not ending in ".png" is saved as splash2.jpg; the
		            			    // drawable is built from PATH plus that same name.
		            			    if(splash_url.endsWith(".png"))
		            			    	file_name = "splash2.png";
		            			    else 
		            			    	file_name = "splash2.jpg";
		              			    dm.DownloadFromUrl(splash_url, file_name);
		              		        String where =PATH + file_name;
		              		        sMap =  new BitmapDrawable(resources,where);
		                		}else{
		                			sMap = null ;
		                		}
		                		String cache_expiration = online_config.substring(online_config.indexOf("<CACHE_TTL>")+11, online_config.indexOf("</CACHE_TTL>"));
		               			if(cache_expiration.length() > 0){
		               				// Minutes to milliseconds: a CACHE_TTL of 15 gives 15*60*1000
		               				// = 900000. A non-numeric value throws NumberFormatException,
		               				// which is not caught here.
		               				EXPIRATION_TIME = Integer.valueOf(cache_expiration)*60*1000 ;
		               			}else{
		               				EXPIRATION_TIME = 750000 ; //750 seconds
		               			}
		              			
		              			/*After finishing with the splash screen it will put depend on setting banner if its on the screen or not.*/
		               			String banner = online_config.substring(online_config.indexOf("<BANNER_URL>")+12, online_config.indexOf("</BANNER_URL>"));
		               			// A banner URL takes precedence over the ad settings: the image is
		               			// downloaded and decoded into bMap. With no URL, ADMOB_ENABLED "1"
		               			// sets the publisher id and "0" sets no_banner_atall; any other
		               			// value leaves bMap and no_banner_atall as they were.
		               			if(banner.length() > 0){
		               				/*Placing new image*/
		               				if(banner.endsWith(".png"))
		            			    	file_name = "banner.png";
		            			    else 
		            			    	file_name = "banner.jpg";
		               			    dm.DownloadFromUrl(banner, file_name);
		              		        String where =PATH + file_name;
		              		       bMap = BitmapFactory.decodeFile(where);
		               			}else{ 
		               				/*here it depends on the Admob setting: if admob is enabled it sets that admob account, if disabled it sets no_banner_atall to true*/
		               				banner = online_config.substring(online_config.indexOf("<ADMOB_ENABLED>")+15, online_config.indexOf("</ADMOB_ENABLED>"));
		               				if(banner.equalsIgnoreCase("1"))
		               				{
		               					bMap =null;
		               					String admob_account_id = online_config.substring(online_config.indexOf("<ADMOB_ACCOUNT>")+15, online_config.indexOf("</ADMOB_ACCOUNT>"));
		               					AdManager.setPublisherId(admob_account_id);
		               		
		               				}else if(banner.equalsIgnoreCase("0")){
		               					bMap = null;
		               					no_banner_atall = true;
		               				}
		               			}	
		                		// For example "30" gives a URL ending in posts=30&atts=true; an
		                		// empty tag falls back to 20 in both the URL and late_feed_item.
		                		late_feed_item = online_config.substring(online_config.indexOf("<LATEST_FEED_ITEMS>")+19, online_config.indexOf("</LATEST_FEED_ITEMS>"));
		               			if(late_feed_item.length() > 0)
		          				{
		               				late_site_name =BASE_FEED_URL+"?linkto=source&content=full&posts="+late_feed_item+"&atts=true";
		          				}
		          				else
		          				{
		          					late_site_name =BASE_FEED_URL+"?linkto=source&content=full&posts=20&atts=true";
		          					late_feed_item ="20";
		          				}
		       					// Kept as a string; an empty tag becomes "10".
		       					pop_feed_item = online_config.substring(online_config.indexOf("<POPULAR_FEED_ITEMS>")+20, online_config.indexOf("</POPULAR_FEED_ITEMS>"));
		          				if(pop_feed_item.length() < 1){
		          					pop_feed_item ="10";	
		          				}
		          				popupText = online_config.substring(online_config.indexOf("<INSTALL_POPUP>")+15, online_config.indexOf("</INSTALL_POPUP>"));
		          				// The "%fullname%" placeholder in each of these three texts is
		          				// replaced with FULL_PRODUCT_NAME.
		          				popupText = popupText.replace("%fullname%", FULL_PRODUCT_NAME);
		          				wallPostTitle = online_config.substring(online_config.indexOf("<WALL_POST_TITLE>")+17, online_config.indexOf("</WALL_POST_TITLE>"));
		          				wallPostTitle = wallPostTitle.replace("%fullname%", FULL_PRODUCT_NAME);
		          				wallPostDescription = online_config.substring(online_config.indexOf("<WALL_POST_DESC>")+16, online_config.indexOf("</WALL_POST_DESC>"));
		          				wallPostDescription = wallPostDescription.replace("%fullname%", FULL_PRODUCT_NAME);
		          				String imageproxy = online_config.substring(online_config.indexOf("<IMAGE_PROXY>")+13, online_config.indexOf("</IMAGE_PROXY>"));
		          			    // Only the one value compared here, in any letter case, turns on
		          			    // the caching proxy; anything else, including an empty tag, turns
		          			    // it off.
		          			    if(imageproxy.equalsIgnoreCase("prireto-resizer")) 
		          			    {
		          			    	use_caching_proxy = true;
		          			    }else
		          			    {
		          			    	use_caching_proxy = false;
		          			    }
		          			    
		          			    // A value that is not an integer, including an empty tag, leaves
		          			    // rateAppThreshold at its previous value, 3 by default.
		          			    try { rateAppThreshold = Integer.parseInt(online_config.substring(online_config.indexOf("<RATE_POPUP_ARTICLES>")+21, online_config.indexOf("</RATE_POPUP_ARTICLES>"))); } catch (NumberFormatException e) {}
		          			    if(refreshLeadFeed){
			          			  // compareAndSet lets only one caller run loadItems at a time; a
			          			  // call made during another load skips the feed refresh and still
			          			  // returns ALLRIGHT.
			          			  if(Lead.loadingMoreItems.compareAndSet(false, true)) {	
			          				  Lead.no_more_items=false;
			          				  Lead.loadItems(c, dm, scom, forceTotalRefresh); 
			          				  Lead.loadingMoreItems.set(false);
			          			  }
		          			   }

		                }
		     return ALLRIGHT;
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// newConfig.orientation is a Configuration constant, whereas onCreate stores a Surface
		// rotation in the same field.
		orientation = newConfig.orientation;
	}
    
    @Override
    public void onStop() {
    	super.onStop();
    }
    
    @Override
    public void onDestroy() {
    	// Hide and dismiss run inside try because either can throw once the window is gone; such
    	// exceptions are ignored.
    	if(dialog!=null){
	            try{
	            	dialog.hide();
	                dialog.dismiss();
	            }catch(Exception e) {} 
    	}
    	super.onDestroy();
    }
	
	
	@Override
	public void onStart() {
			
		// reads the app's version name from the manifest and compares it with the saved one to detect an upgrade
		  PackageManager pm = getPackageManager();

		  PackageInfo pi; String version=null;
		  try { 
			  // versionName comes from the manifest; a failure leaves version null, which skips
			  // both upgrade detection and saving below.
			  pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			  version=pi.versionName;
		  }
		  catch(Exception e1) {}

		  Settings versionSettings = new Settings("PriretoVersion");    
		  
		  String savedVersion = versionSettings.ReadSettings(this);
		  // Any difference from the saved name, ignoring case, counts as an upgrade, and the new
		  // name is then saved so the next start compares against it.
		  if(version!=null) isUpgrade = !savedVersion.equalsIgnoreCase(version);
		  if(savedVersion=="") firstRun=true;
		  if(version!=null) versionSettings.WriteSettings(this, version);
		  // Drip.tracker exists here because setEnvironment ran in onCreate, which precedes
		  // onStart.
		  if(isUpgrade) Drip.tracker.trackEvent("Upgrades", version, FULL_PRODUCT_NAME, 1);

		
		// The counters are loaded unless rateFilesLoaded equals 2.
		if(rateFilesLoaded!=2) {
			Settings launchCounter = new Settings("AppOpenCounter");
			String s = launchCounter.ReadSettings(this);
			try {
			  // A saved "4" becomes 5 and is written back; a value that does not parse restarts
			  // the count at 1.
			  appCounter= Integer.parseInt(s)+1;
			} catch (NumberFormatException e) {
				// recount.
				e.printStackTrace(); 
				appCounter=1;
			}
			launchCounter.WriteSettings(this, appCounter.toString());
			// 1 and 2 are written by the rate dialog's buttons; a value that does not parse
			// becomes 4, and an unreadable article count becomes 0.
			try { rateAction = Integer.parseInt(new Settings("AppRated").ReadSettings(this)); } catch (NumberFormatException e) { rateAction = 4; }
			try { articlesViewed = Integer.parseInt(new Settings("ArticlesViewsCounter").ReadSettings(this)); } catch (NumberFormatException e) { articlesViewed = 0; }
		}

		super.onStart();
	}
	@Override
	public void onRestart() {
		super.onRestart();
		// Returning to the splash after it was stopped closes it instead of running the launch
		// again.
		this.finish();
	}
 	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Dismissing here as well as in onDestroy keeps the dialog from outliving the visible
		// activity; exceptions from a gone window are ignored.
		if(dialog!=null){
            try{
            	dialog.hide();
                dialog.dismiss();
            }catch(Exception e) {} 
		}
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		 boolean ret = true;
	     // Back sends the whole task to the background instead of finishing the splash, and
	     // returning true consumes the key; other keys get the default handling.
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	 this.moveTaskToBack(true);
	     } else { 
	    	 ret = super.onKeyDown(keyCode, event);
	     }
		return ret;
	}
	
	/**
	 * Builds the rating prompt; the tracked label tells whether sharing or reading triggered it,
	 * e.g. "Read 3 articles" with the default threshold. Each button logs its choice under that
	 * label and stores it in AppRated and rateAction: 1 for rating, 2 for feedback. Cancelling
	 * writes nothing.
	 */
	public static Dialog createRateDialog(int id, final Context context, final String currentVersion) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    final String s = (doneAndroidShare?"Shared an article":"Read "+rateAppThreshold+" articles");
	    Drip.tracker.trackEvent("Rate Popup", s, "Popup", 1);
	    
	    builder.setMessage("Show your support by rating it 5 stars!\nDon't think it deserves 5 stars? Tell us why.\nThanks!");
	   
	    builder.setTitle("Like our app?");
	    builder.setCancelable(true);
	    
	    builder.setPositiveButton("Rate 5 Stars", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(final DialogInterface dialog, final int id) {
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // Opens the store page for PACKAGE_NAME through the market scheme;
	            // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an activity start it.
	            i.setData(Uri.parse("market://details?id="+ PACKAGE_NAME));
	            context.startActivity(i);
	    		Drip.tracker.trackEvent("Rate Popup", s, "Rate", 1);	        	
	        	
	        	dialog.dismiss();
	        	Settings rateSettings = new Settings("AppRated");
			    rateAction=1;
	        	rateSettings.WriteSettings(context, "1");
	        }
	    });
	    builder.setNeutralButton("Feedback", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(final DialogInterface dialog, final int which) {
	        	Intent i = new Intent(Intent.ACTION_VIEW);
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	// Reads the static resources set in onCreate, so onCreate must have run first; the
	        	// body appends model, product, Android release, build and currentVersion.
	        	i.setData(Uri.parse(resources.getString(R.string.mailto_address)));
	        	i.putExtra(Intent.EXTRA_SUBJECT, "NewsHub "+FULL_PRODUCT_NAME+" Feedback");
	        	String message_info = "\n\nDevice info:\nModel: " + android.os.Build.MODEL + ", Product Name: " + android.os.Build.PRODUCT + "\nAndroid Version: "+ android.os.Build.VERSION.RELEASE + ", Build: " + android.os.Build.DISPLAY+"\n\nApp Version: "+currentVersion;
	        	i.putExtra(Intent.EXTRA_TEXT, message_info);
	            context.startActivity(i);
	        	Drip.tracker.trackEvent("Rate Popup", s, "Feedback", 1);
	        	
	        	dialog.dismiss();
	        	Settings rateSettings = new Settings("AppRated");
			    rateAction=2;
	        	rateSettings.WriteSettings(context, "2");
	        }
	    });
		
	    return builder.create();
	}
	
	// maps the notification level preference to the level used for C2DM ("Off" when disabled)
	public static String getNotificationLevel(int c2dmLevelPref) {
		        String level = "";
		        switch(c2dmLevelPref)
		        {
		            case 0:
		                level="Off";
		                break;
		            case 1:
		                level="5";
		                break;
		            case 2:
		                level="3";
		                break;
		            case 3:
		                level="2";
		                break;
		            case 4:
		                level="0";
		                break;
		            default:
		                level="2";
		        }
		        return level;
	    }
	
	public static void initC2DMSettings(Context c)
	{
		// Get info about whether the C2DM registration has to be retried
	        Settings retrySettings = new Settings("C2DMRetry");
	        String enabledRetry = retrySettings.ReadSettings(c);
	        // Only "1" means a retry is pending; any other stored value clears the flag.
	        C2DMRetry=enabledRetry.equalsIgnoreCase("1");
	        
	        // Get info about whether to enable c2dm
	        Settings C2DMEnabledSettings = new Settings("C2DMEnabled");
	        String enabledStr = C2DMEnabledSettings.ReadSettings(c);
	        // Enabled unless the stored value is exactly "0"; an empty value counts as enabled.
	        if(enabledStr.equalsIgnoreCase("")) { C2DMEnabled = true; } else { 
	          if(enabledStr.equalsIgnoreCase("0")) C2DMEnabled=false;
	          else C2DMEnabled=true;
	        }
	        
	        // Get info about how active the user wants the notifications
	        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
	        // -9999 marks a missing preference. When it is missing and C2DM is enabled, level "2"
	        // is used and preference 3 stored, which getNotificationLevel also maps to "2", so the
	        // next launch agrees.
	        int levelPref = sp.getInt("notificationLevel", -9999);
	        if(levelPref==-9999) {
	        	if(C2DMEnabled) { C2DMLevel="2"; sp.edit().putInt("notificationLevel", 3).commit(); } else {
	        		// first run, the C2DM is off but there's no C2DM level recorded yet
	        		C2DMLevel="Off";
	        		// Therefore, because it's a first run, tell the client to open the setting screen
	        	    showSettingsScreen=true;
	        	    // And disable notifications
	        	    SharedPreferences.Editor sped = sp.edit(); sped.putInt("notificationLevel", 0); 
	        	    	
	        	    // commit writes the disabled level to storage before initialisation continues.
	        	    sped.commit();
	        	    
	        	}
	        }  else C2DMLevel=getNotificationLevel(levelPref);
	        
	        // Find out if I'm currently registered, and what's my registration id
	        Settings registrationSettings = new Settings("C2DMRegistrationId");
	        String registrationId = registrationSettings.ReadSettings(c);
	        // An empty saved id becomes null, which DownloadTask reads as not registered.
	        C2DMRegistrationId=(registrationId.equalsIgnoreCase("")?null:registrationId);
	}
		    
	
}
