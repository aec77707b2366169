/*
 * Shows a paged list of articles under three tabs (weekly, monthly, highlights), each backed by
 * its own content-provider URI and database table. A feed page is fetched on a background thread,
 * split on item tags, filtered by locale, skipped when its post_id already exists, and inserted in
 * one transaction. The UI thread then rebuilds the cursor and adapter and starts a task that
 * downloads thumbnails for the inserted row-id range. Scrolling to the bottom asks for the next
 * page until the feed runs short or the row cap is reached. Static fields page, count_items,
 * no_more_items, first and last are shared by the instance and static loaders, so whichever ran
 * last decides the next page and the thumbnail range.
 */
package prireto.samsung.galaxy.siii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Time;
import java.util.ArrayList;

public class Categories extends ListActivity{

	/**
	 * Cursor over the current tab's rows in _id order; it is replaced on each tab switch,
	 * requeried by the handler and closed in onDestroy.
	 */
	Cursor c;

	/**
	 * Holds one of weekly, monthly or highlights; loadItems uses it to choose the table to insert
	 * into. It is -1 when the intent lacks the extra, which matches no case in setTab or
	 * loadItems.
	 */
	private int whichCategory;
	/**
	 * Tab indexes, also used as feed ids by loadItemsStatic, where any other value falls through
	 * to highlights.
	 */
	public final static int weekly = 0;
	public final static int monthly = 1;
	public final static int highlights = 2;
	private Uri uriCategory;

	/**
	 * Row ids, as strings, of the first and last rows inserted by the most recent load from either
	 * loader; the thumbnail task bounds its query with them.
	 */
	private static String first;
	private static String last;


	private Thread thr;

	public String what;

	/**
	 * Footer holding the spinning loading icon; it stays attached while more pages may exist and
	 * is removed once no_more_items is set.
	 */
	public View footerLoading;
	/**
	 * Banner footer, added only when banners are enabled and more than four items are loaded.
	 */
	public View footer;

	public RTLAdapter FollowtabAdapter;
	public ListView FollowtabLay;

	/**
	 * Page number reported to analytics, kept one behind page because page is advanced after every
	 * successful load.
	 */
	public int actual_page = 1;
	
	/**
	 * Set when a batch is shorter than the configured bound, when the bound is zero or
	 * unparseable, or when count_items reaches max_num_items; it stops scroll-triggered loads
	 * until emptyAndAllocateStructures clears it.
	 */
	public static boolean no_more_items = false;

	/**
	 * Rows inserted for the current tab since page 1 last returned items, when it is reset to
	 * zero.
	 */
	public static int count_items =0;

	/**
	 * Next feed page to request; it starts at 1, rises after each successful load, and is reset by
	 * tab switches and onDestroy.
	 */
	public static int page = 1;

	/**
	 * Cap on rows per tab; if every page inserts 25 new rows, the tenth page brings count_items to
	 * 250 and loading stops.
	 */
	public static final int max_num_items = 250; 

	/**
	 * Feed URL that "&page=N" is appended to; onCreate and onListItemClick set it from this
	 * activity's intent, and setTab sets it from the chosen tab's intent.
	 */
	public static String site_name;

	public SharedPreferences.Editor FTed;
	public SharedPreferences FThState;

	/**
	 * Derived from site_name by removing a fixed feed-host prefix and turning each slash into an
	 * underscore, so "a/b/c" becomes "a_b_c"; it names the two preference files opened in
	 * onCreate.
	 */
	public String Fcache_key;
	public SharedPreferences FhState;
	public SharedPreferences.Editor Fed;

	/**
	 * Downloader that the thumbnail threads use to fetch each image into its fileName.
	 */
	private downloadMan dm;

	/**
	 * Static list of running thumbnail tasks; each task removes itself when it finishes or is
	 * cancelled, and the exit dialog cancels every task still listed.
	 */
	public static ArrayList<FollowThumbsDownloadTask> downloadTasks = new ArrayList<FollowThumbsDownloadTask>(); 

	public Button weeklyButton;
	public Button monthlyButton;
	public Button highlightsButton;

	private Dialog rateDialog;

	/**
	 * Analytics path for the selected tab; page views append "/Page/N" to it.
	 */
	private String tab_to_track;

	//For filling the list from the correct item and on
	public int current_batch_size;
	/**
	 * Items in the last instance load that passed the locale and duplicate checks.
	 */
	public int actually_filled;
	
	/**
	 * Guards against a second load starting; the scroll listener and emptyAndAllocateStructures
	 * set it, and fillItems clears it on the UI thread.
	 */
	public boolean loadingMoreItems = false;

	/**
	 * List position at which the next page view is reported; zero means none is pending.
	 */
	private int track_pagination = 0;


	/**
	 * Starts the next page when the last row scrolls into view, and reports the page view once the
	 * user scrolls into the new rows.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		// Total item count when the last load was triggered, so a list that did not grow cannot
		// trigger the same load again.
		private int LastUpdateItemCount;


		@Override

		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}

		@Override

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// For example, with first visible 10, visible 5 and total 15 the bottom is reached; if
			// 15 is also the count from the last trigger, no new load starts.
			if ((firstVisibleItem+visibleItemCount >= totalItemCount) && (totalItemCount != LastUpdateItemCount) && !loadingMoreItems && !no_more_items) {

				if(!no_more_items){

					LastUpdateItemCount = totalItemCount;
					loadingMoreItems = true;

					// ServiceWorker runs loadItems off the UI thread and then messages the
					// handler, which stops this animation.
					thr = new Thread(null, new ServiceWorker(), "LeadBackgroundThread");
					thr.start();
					// Spins the icon 2050 degrees every 3 seconds, repeating until cleared,
					// starting 800 ms after the load begins.
					RotateAnimation anim = new RotateAnimation(0f, 2050f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					anim.setInterpolator(new LinearInterpolator()  );
					anim.setRepeatCount(Animation.INFINITE);
					anim.setDuration(3000);
					anim.setStartOffset(800);

					ImageView spinner = (ImageView) findViewById(R.id.loading_icon);    
					spinner.startAnimation(anim);
					
					// For example 10 + 5 + 2 = 17; the page view fires only when the bottom of the
					// view reaches row 17, which needs the new rows to have arrived.
					track_pagination = firstVisibleItem+visibleItemCount+2;

				}
			}else if((track_pagination >0) && (track_pagination == firstVisibleItem+visibleItemCount) && !loadingMoreItems){

				track_pagination = 0;

				// page already points at the next page to request, so after page 2 loads page is 3
				// and page 2 is reported.
				actual_page = page -1;

				new Thread(){
					public synchronized void run(){
						Drip.tracker.trackPageView(tab_to_track+"/Page/"+actual_page);

					}
				}.start();

			}

		}}; 

		/**
		 * Relaunches the app when splash.online_config is null; otherwise wires the tab buttons,
		 * selects the tab from the intent, loads the first page on a background thread and builds
		 * the list on the UI thread.
		 */
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			if(splash.online_config==null){

				// Starts the app's launch intent with FLAG_ACTIVITY_CLEAR_TOP and finishes this
				// activity, so no list is built without the online config.
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName() );
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();

			}else{
				
				track_pagination = 0;
				
				// Must come before setContentView below, which the window requires for feature
				// requests.
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				// The tab buttons live in the shared Drip.pop_bar rather than this layout, so they
				// are looked up there.
				weeklyButton = (Button)Drip.pop_bar.findViewById(R.id.weekly);
				weeklyButton.setOnClickListener(tabClickListener);
				weeklyButton.setSelected(false);

				monthlyButton = (Button)Drip.pop_bar.findViewById(R.id.monthly);
				monthlyButton.setOnClickListener(tabClickListener);
				monthlyButton.setSelected(false);

				highlightsButton = (Button)Drip.pop_bar.findViewById(R.id.highlights);
				highlightsButton.setOnClickListener(tabClickListener);
				highlightsButton.setSelected(false);

				whichCategory = getIntent().getIntExtra("category", -1);

				setTab(whichCategory);	

				Drip.pop_bar.setVisibility(View.VISIBLE);

				dm=new downloadMan();

				Drip.t = new Time(System.currentTimeMillis());

				site_name = getIntent().getExtras().getString("site_name");

				// Same derivation as in setTab, recomputed here from the intent's site_name.
				Fcache_key = site_name.replace("http://feeds.example/", "").replaceAll("/", "_");

				FhState = getSharedPreferences(Fcache_key,MODE_PRIVATE);
				Fed = FhState.edit();

				FThState = getSharedPreferences(Fcache_key+"T",MODE_PRIVATE);
				FTed = FThState.edit();

				setContentView(R.layout.main);

				FollowtabLay = getListView();

				// Replaces the button selection setTab made, while uriCategory still follows the
				// intent's category.
				if(splash.firstRun){

					highlightsButton.setSelected(true);

				}else{

					weeklyButton.setSelected(true);

				}

				// Sets loadingMoreItems so the scroll listener cannot start a second load before
				// fillItems clears it.
				emptyAndAllocateStructures();
				// The network call and inserts run here; everything that touches views is posted
				// back with runOnUiThread.
				new Thread(){
					public void run(){
						loadItems();
						runOnUiThread(new Runnable() {
					public void run() {
				fillItems();

				LayoutInflater inflate = LayoutInflater.from(Categories.this); 

				footerLoading = inflate.inflate(R.layout.loaditems, null); 
				// The footer is added before setAdapter, which older ListView versions require.
				FollowtabLay.addFooterView(footerLoading);

				((TextView) findViewById(R.id.loading_more)).setTypeface(Drip.font);

				footerLoading.setClickable(false);

				if(!splash.no_banner_atall){
					if(count_items>4){

						//The footer view
						footer = inflate.inflate(R.layout.footer, null); 
						FollowtabLay.addFooterView(footer);		
					}
				}

				// Closes the earlier cursor before the reference is replaced.
				if (c != null) {

					c.close();
				}

				// Ascending _id order shows rows in insertion order, which follows feed order page
				// by page.
				c = getBaseContext().getContentResolver()
						.query(uriCategory, null, null, null, "_id ASC");

				FollowtabAdapter= new RTLAdapter(getBaseContext(), R.layout.item, c,
						new String[]{
						"_id",
						"item",
						"post_date",
						"desc",
						"fileName"
						},
						new int[]{R.id.excerpt, R.id.date , R.id.description});

				FollowtabLay.setAdapter(FollowtabAdapter);
				// Drops the loading footer when the first page already ended the feed.
				if(no_more_items){
					FollowtabLay.removeFooterView(footerLoading);
					FollowtabAdapter.notifyDataSetChanged();

				}
				FollowtabLay.setOnScrollListener(scrollListener);

					// Dismisses the shared Drip.dialog two seconds after the list is built.
					Handler handler = new Handler(); 
					handler.postDelayed(new Runnable() { 
						public void run() { 

							if(Drip.dialog!=null)
								Drip.dialog.dismiss();
						} 
					}, 2000); 
				} }); } }.start();
			}
		}

		/**
		 * Points uriCategory, tab_to_track and site_name at the chosen tab and resets
		 * track_pagination; a value that matches no case only clears the buttons and recomputes
		 * Fcache_key from the current site_name.
		 */
		private void setTab(int i){

			// Clearing all three first means an unmatched index leaves no button selected.
			weeklyButton.setSelected(false);
			monthlyButton.setSelected(false);
			highlightsButton.setSelected(false);

			whichCategory = i;
			switch(i){

			case weekly:
				uriCategory = ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI;

				weeklyButton.setSelected(true);
				monthlyButton.setSelected(false);
				highlightsButton.setSelected(false);

				tab_to_track = "/Samsung Galaxy S III/Popular/Weekly";

				// Each tab's feed URL comes from the intent of Drip.tabs at index 4, 5 or 6 for
				// weekly, monthly and highlights.
				site_name = Drip.tabs.get(4).getIntent().getStringExtra("site_name");

				track_pagination = 0;

				break;

			case monthly:
				uriCategory = ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI;

				weeklyButton.setSelected(false);
				monthlyButton.setSelected(true);
				highlightsButton.setSelected(false);

				tab_to_track = "/Samsung Galaxy S III/Popular/Monthly";

				site_name = Drip.tabs.get(5).getIntent().getStringExtra("site_name");

				track_pagination = 0;

				break;

			case highlights:
				uriCategory = ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI;

				weeklyButton.setSelected(false);
				monthlyButton.setSelected(false);
				highlightsButton.setSelected(true);

				tab_to_track = "/Samsung Galaxy S III/Popular/Highlights";

				site_name = Drip.tabs.get(6).getIntent().getStringExtra("site_name");

				track_pagination = 0;

				break;
			}

			Fcache_key = site_name.replace("http://feeds.example/", "").replaceAll("/", "_");

		}
		/**
		 * Switches tabs and reloads page 1 of the chosen feed behind a progress dialog.
		 */
		View.OnClickListener tabClickListener = new View.OnClickListener() {

			public void onClick(final View v) {

				final ProgressDialog wait_sign = ProgressDialog.show(Categories.this, "", "Loading. Please wait...", true);

				// Dispatch uses the button's label text; a label that matches none keeps the
				// current tab but still reloads it.
				if(((Button)v).getText().equals("Weekly")){
					setTab(weekly);
				}else if(((Button)v).getText().equals("Monthly")){
					setTab(monthly);
				}else if(((Button)v).getText().equals("Highlights")){

					setTab(highlights);
				}	

				Drip.tracker.trackPageView(tab_to_track);

				// Removing and re-adding puts the loading footer back even if the previous tab had
				// removed it.
				FollowtabLay.removeFooterView(footerLoading);
				FollowtabLay.addFooterView(footerLoading);

				if(footer!=null){
					FollowtabLay.removeFooterView(footer);
					FollowtabLay.addFooterView(footer);
				}
				
				// Created on the UI thread, so the runnable posted from the worker thread runs
				// there.
				Handler handler = new Handler(); 

				new Thread(){
					public void run(){
						// Resets to page 1 before loading, so loadItems deletes the tab's old rows
						// once the new page returns items.
						emptyAndAllocateStructures();
						loadItems();
						handler.post(new Runnable() { 
					public void run() { 

						fillItems();

						// The banner footer is removed for four or fewer items and added back only
						// when the list has no footers at all.
						if(!splash.no_banner_atall){
							if(count_items<=4 ){
								FollowtabLay.removeFooterView(footer);
							}else{
								if(FollowtabLay.getFooterViewsCount()==0){
									FollowtabLay.addFooterView(footer);
								}
							}

						}

						// Closes the old tab's cursor before querying the newly selected URI.
						c.close();

						c = getBaseContext().getContentResolver()
								.query(uriCategory, null, null, null, "_id ASC");


						FollowtabAdapter= new RTLAdapter(getBaseContext(), R.layout.item, c,
								new String[]{
								"_id",
								"item",
								"post_date",
								"desc",
								"fileName"
								},
								new int[]{R.id.excerpt, R.id.date , R.id.description});

						FollowtabLay.setAdapter(FollowtabAdapter);

						if(no_more_items){
							FollowtabLay.removeFooterView(footerLoading);
						}

						FollowtabAdapter.notifyDataSetChanged();

						// The dismissal is posted to a new handler on the UI thread, so it runs
						// after this runnable returns.
						if(wait_sign!=null){
							
							Handler handler = new Handler(); 

							handler.post(new Runnable() { 
								public void run() { 

									wait_sign.dismiss();
								}
							}); 
						}
						
						
					} 
				}); } }.start(); 

				
			}
		};

		/**
		 * Only resets paging state; stored rows are deleted later by loadItems, and only if page 1
		 * returns items.
		 */
		void emptyAndAllocateStructures(){
			page=1;
			actual_page = 1;
			loadingMoreItems = true;
			no_more_items = false;

		}

		/**
		 * Clears the loading flag and starts a thumbnail task for the first..last range; the
		 * empty-string argument is not read by doInBackground.
		 */
		void fillItems(){

			loadingMoreItems=false;
			downloadTasks.add((FollowThumbsDownloadTask) new FollowThumbsDownloadTask(first, last).execute(""));
		}

		/**
		 * Bound to the UI thread, since the activity is built there; it receives a message after
		 * every background page load and on every onStart.
		 */
		Handler handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {

				fillItems();

				ImageView spinner = (ImageView) findViewById(R.id.loading_icon);
				// Clearing the animation stops the spinner started by the scroll listener.
				if(spinner!=null) spinner.setAnimation(null);

				// onStart sends a message before onCreate's background load has built the footer,
				// list and adapter, so those may still be null here.
				if (footerLoading!=null && FollowtabLay!=null && FollowtabAdapter!=null){
					if(no_more_items){
						FollowtabLay.removeFooterView(footerLoading);
					}
					c.requery();
					FollowtabAdapter.notifyDataSetChanged();
				}
			}
		};


		/**
		 * Fetches one feed page and stores its new items; it returns early without advancing page
		 * when offline, when the feed is empty or lacks a closing rss tag, or on IOException.
		 */
		void loadItems(){

			if (splash.testConnectivity(this)){
				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running through the network call and the
				// inserts.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Categories");
				wl.acquire();
				String what = null;
				String[] raw_items;

				//make the sever call here
				try {
					serverCom scom = new serverCom();
					// For example page 3 requests site_name followed by "&page=3".
					what = scom.getAns(site_name+"&page="+page,"","");

					// Treats NO_FEED or a reply without a closing rss tag as failure; page stays
					// the same, so the next load asks for the same page.
					if(what.equalsIgnoreCase(serverCom.NO_FEED)){
						wl.release();
						return;
					}else if(what.indexOf("</rss>")==(-1)){
						wl.release();
						return;
					}

				} catch (IOException e) {
					wl.release();
					return;
				}

				what= Lead.validator(what);
				// Element 0 is the text before the first item, so three items give four parts and
				// a batch size of 3.
				raw_items = Lead.splitter(what,"<item>");

				current_batch_size = raw_items.length-1;

				// Old rows are deleted only when page 1 actually returned items, so a failed
				// refresh keeps the previous list.
				if(page==1 && current_batch_size>0){
					getContentResolver().delete(uriCategory, null, null);

					count_items=0;
				}

				int bound = 0;

				try{
					// A non-numeric pop_feed_item leaves bound at 0, which ends paging below.
					bound =Integer.parseInt(splash.pop_feed_item);
				} catch(NumberFormatException nfe){
					System.out.println("Could not parse " + nfe);
				}


				// With bound 20, a batch of 12 ends paging while a batch of 20 keeps it going.
				if((current_batch_size<bound)||(bound==0)){
					no_more_items = true;
				}

				actually_filled = 0;

				ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

				for (int i=0 ; i < current_batch_size ; i++){
					
					// Items carrying a comma-separated locale list are skipped unless UserUtils
					// accepts this device; any exception also skips the item.
					if(raw_items[i+1].indexOf("<locale>")!=(-1)) {
						String fetched_locale = raw_items[i+1].substring(raw_items[i+1].indexOf("<locale>")+8, raw_items[i+1].indexOf("</locale>"));
						try {
							String[] listOfAllowedLocations = fetched_locale.split(",");
							if(!UserUtils.isInLocale(listOfAllowedLocations, getApplicationContext()))
								continue;
						}catch(Exception e) {
							continue;
						}
					}
					
					// Each offset is the length of its opening tag, such as 7 for "<title>"; every
					// one of these tags must be present, because indexOf returning -1 makes
					// substring throw.
					String fetched_item = raw_items[i+1].substring(raw_items[i+1].indexOf("<title>")+7, raw_items[i+1].indexOf("</title>"));
					String fetched_link = raw_items[i+1].substring(raw_items[i+1].indexOf("<link>")+6, raw_items[i+1].indexOf("</link>"));
					String fetched_post_date = raw_items[i+1].substring(raw_items[i+1].indexOf("<pubDate>")+9, raw_items[i+1].indexOf("</pubDate>"));
					// The description and encoded content also drop the three characters just
					// before their closing tags.
					String fetched_desc = raw_items[i+1].substring(raw_items[i+1].indexOf("<description>")+13, raw_items[i+1].indexOf("</description>")-3);
					String fetched_data_encoded = raw_items[i+1].substring(raw_items[i+1].indexOf("<content:encoded>")+17, raw_items[i+1].indexOf("</content:encoded>")-3);
					String fetched_post_id = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_id>")+9, raw_items[i+1].indexOf("</post_id>"));

					// Looks up post_id in the current tab so items already stored from an earlier
					// page or refresh are skipped.
					Cursor d = getContentResolver()
							.query(uriCategory, new String[] { "_id" }, "post_id = ?", new String[] { fetched_post_id }, null);

					if(d.getCount()>0){

						d.close();
					}else{		
						d.close();

						String fetched_post_link = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_link>")+11, raw_items[i+1].indexOf("</post_link>"));
						String fetched_thumb_url = raw_items[i+1].substring(raw_items[i+1].indexOf("<thumbnail>")+11, raw_items[i+1].indexOf("</thumbnail>"));

						String fetched_post_credit = "";

						if(raw_items[i+1].indexOf("<article_author>")>0){
							// When an author is present it is joined to the source as "author,
							// source"; otherwise the credit is the source alone.
							fetched_post_credit = raw_items[i+1].substring(raw_items[i+1].indexOf("<article_author>")+16, raw_items[i+1].indexOf("</article_author>")) +", ";
						}

						fetched_post_credit = fetched_post_credit + raw_items[i+1].substring(raw_items[i+1].indexOf("<article_source>")+16, raw_items[i+1].indexOf("</article_source>"));

						String fetched_file_name = "";
						// File.getName keeps the last path segment of post_id, so "x/123" with a
						// JPEG thumbnail becomes "123.jpg".
						String file_base = new File(fetched_post_id).getName();

						// A thumbnail of "none" in any case is stored as "None", which the
						// thumbnail task skips; ".png" URLs keep that extension and all others get
						// ".jpg".
						if(fetched_thumb_url.equalsIgnoreCase("none")){
							fetched_file_name = "None";
						}else if(fetched_thumb_url.endsWith(".png")){
							fetched_file_name = file_base +".png";
						}else{
							fetched_file_name = file_base +".jpg";
						}

						if(!fetched_thumb_url.equalsIgnoreCase("none") && splash.use_caching_proxy){
							// The original URL becomes a query parameter of the proxy; the
							// one-argument URLEncoder.encode uses the platform default encoding.
							fetched_thumb_url = "http://thumbs.example/s/140/?url="+URLEncoder.encode(fetched_thumb_url);
						}	
						
						// Flag stays 0 when the post_flag tag is missing or not a number.
						int flag = 0;
						if(raw_items[i+1].indexOf("<post_flag>") != -1) {
							String s = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_flag>")+11, raw_items[i+1].indexOf("</post_flag>"));
							try {
								flag = Integer.parseInt(s);
							} catch (NumberFormatException e) {}
						}

						ContentValues cv = new ContentValues(10);
						cv.put("link", fetched_link);
						cv.put("desc", fetched_desc);
						cv.put("data_encoded", fetched_data_encoded);
						cv.put("item", fetched_item);
						cv.put("fileName", fetched_file_name);
						cv.put("post_id", fetched_post_id);
						cv.put("post_link", fetched_post_link);
						cv.put("post_date", fetched_post_date);
						cv.put("thumb_url", fetched_thumb_url);
						cv.put("post_credit", fetched_post_credit);
						cv.put("flag", flag);

						contentValuesList.add(cv);
						actually_filled++;
					}
				}

				//insert all new rows in one transaction
				SQLiteDatabase db = new ArticlesDatabase(this).getWritableDatabase();
				db.beginTransaction();
				
				boolean isFirst = true;
				String dbName;
				// The table must match the uriCategory setTab chose, so inserts land where the
				// list cursor reads.
				switch (whichCategory) {
				case weekly:
					dbName = ArticlesDatabase.TABLE_WEEKLY_ARTICLES;
					break;
				case monthly:
					dbName = ArticlesDatabase.TABLE_MONTHLY_ARTICLES;
					break;
				case highlights:
					dbName = ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES;
					break;
				default:
					return;
				}

				//now it is ready for transactions
				for (ContentValues cv : contentValuesList) {
					// insert returns the new row id, or -1 if it fails; the first and last ids,
					// such as 41 and 60, bound the next thumbnail query.
					String rowID = Long.toString(db.insert(dbName, null, cv));
					if (isFirst) {
						first = rowID;
						isFirst = false;
					}
					last = rowID;
					count_items++;
				}

				// Marking the transaction successful before endTransaction makes it commit instead
				// of roll back.
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
				//Check if we have reached the maximum number of articles in this tab
				if(count_items>=max_num_items){
					no_more_items=true;
				}
				// Advanced only after a complete fetch and insert, so scrolling asks for the
				// following page.
				page++;
				wl.release();
			}
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {

			// Reads the URL from this activity's intent, not from the selected tab.
			site_name = getIntent().getExtras().getString("site_name");
			Intent itemIntent = new Intent().setClass(getApplicationContext(), Home.class);
			// Home receives the clicked position and the tab's URI, from which it can read the
			// same rows.
			itemIntent.putExtra("position", position);
			itemIntent.putExtra("tab_url_name", site_name);

			itemIntent.setData(uriCategory);

			startActivity(itemIntent);

			splash.articlesViewed++;
		}

		/**
		 * delim is a regular expression, and trailing empty strings are dropped from the result.
		 */
		public static String[] splitter(String in, String delim){

			return in.split(delim);
		}

		@Override
		public void onStop() {
			super.onStop();
		}

		@Override
		public void onDestroy() {
			// Closes the cursor, resets the shared paging, saves the article-view count when
			// positive and dismisses any rate dialog still showing.
			super.onDestroy();
			if (c != null) c.close();
			page=1;
			actual_page=1;
			if(splash.articlesViewed!=null){
				if(splash.articlesViewed>0){
					Settings articleViewsSettings = new Settings("ArticlesViewsCounter");
					articleViewsSettings.WriteSettings(this,splash.articlesViewed.toString());
				}
			}
			if(rateDialog!=null){
				rateDialog.dismiss();
				rateDialog = null;
			}
		}

		@Override
		public void onStart(){
			super.onStart();

			try{
				// Refreshes the list whenever the activity becomes visible; any exception from
				// sending the message is ignored.
				handler.sendMessage(handler.obtainMessage());

			}catch (Exception e) {
			}

		}

		@Override
		public void onRestart(){
			super.onRestart();

			// The prompt needs rateAction above 3, appCounter above 1 and articlesViewed at the
			// threshold or more; rateAction is then saved as 3, so it does not pass the check
			// again.
			if((splash.rateAction)>3){
				if((splash.appCounter)>1){
					if ((splash.articlesViewed)>=splash.rateAppThreshold){
						Settings rateSettings = new Settings("AppRated");
						splash.rateAction = 3;
						rateSettings.WriteSettings(Categories.this,"3");

						if(splash.resources==null) {
							splash.resources = getResources();
						}
						rateDialog = splash.createRateDialog(splash.rateAppDialog,Categories.this,getAppVersion());

						Handler handler = new Handler(); 
						// Shows the rate dialog one second later, unless onDestroy has already
						// cleared it.
						handler.postDelayed(new Runnable() { 
							public void run() { 

								if(rateDialog!=null) rateDialog.show();
							}
						}, 1000); 
					}
				}
			}
		}

		/**
		 * Returns the package versionName, or "Error" if the lookup throws.
		 */
		String getAppVersion()
		{
			PackageManager pm = this.getPackageManager();
			String currentVersionName = "Error";
			try {
				PackageInfo pi = pm.getPackageInfo(this.getPackageName(),PackageManager.GET_META_DATA);
				currentVersionName = pi.versionName;
			} catch (Exception e) {}
			return currentVersionName;
		}

		@Override
		public void onResume() {
			super.onResume();

			// Starts an analytics session the first time no tracker exists.
			if (Drip.tracker==null){                
				Drip.tracker =  GoogleAnalyticsTracker.getInstance();
				Drip.tracker.startNewSession("UA-00000000-0", 10, this);

			}

			// The selected button decides the path; with none selected it reports highlights.
			if(weeklyButton.isSelected()){
				tab_to_track ="/Samsung Galaxy S III/Popular/Weekly";
			}else if(monthlyButton.isSelected()){
				tab_to_track = "/Samsung Galaxy S III/Popular/Monthly";
			}else{
				tab_to_track = "/Samsung Galaxy S III/Popular/Highlights";
			}

			// Pages after the first add "/Page/N"; page 1 reports the bare tab path.
			if(actual_page>1){	
				Drip.tracker.trackPageView(tab_to_track+"/Page/"+actual_page);
			}else{
				Drip.tracker.trackPageView(tab_to_track);	
			}

			Drip.pop_bar.setVisibility(View.VISIBLE);

			// Dismisses the shared dialog now and again two seconds later.
			if(Drip.dialog!=null)
				Drip.dialog.dismiss();
			
			Handler handler = new Handler(); 

			handler.postDelayed(new Runnable() { 
				public void run() { 

					if(Drip.dialog!=null)
						Drip.dialog.dismiss(); 
				} 
			}, 2000); 
		}

		@Override
		public void onPause() {
			super.onPause();
		}

		public boolean onKeyDown(int keyCode, KeyEvent event)  {
			boolean pressed = false;

			// Consumes the back key and asks for confirmation instead of leaving at once.
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				pressed = true;
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Exit").setMessage("Are you sure you want to leave?")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						for(Lead.ThumbsDownloadTask dt : Lead.downloadTasks){

							dt.cancel(true);
						}

						// onCancelled, which removes a task from this list, runs later on the UI
						// thread, so the list does not change during this loop.
						for(FollowThumbsDownloadTask dt : downloadTasks){
							dt.cancel(true);
						}

						// After finishing, the task is moved to the background.
						finish();
						moveTaskToBack(true);
					}
				}).show();
			}

			if (pressed) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		}

		/**
		 * Runs one page load, then messages the handler so the list refreshes on the UI thread
		 * even when the load failed.
		 */
		class ServiceWorker implements Runnable {

			public void run() {
				loadItems();
				handler.sendMessage(handler.obtainMessage());
			}
		}
		
		/**
		 * Same fetch and parse as loadItems, but for a given context, feed id and URL. It updates
		 * the shared static page, count_items, no_more_items, first and last, so calling it
		 * changes what the activity loads next.
		 */
		public static void loadItemsStatic(Context ctx, int feed, String url_data){

			if (splash.testConnectivity(ctx)){
				PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Categories");
				wl.acquire();
				String what = null;
				String[] raw_items;
				Uri uriCategory;
				// Each switch branch below overwrites this starting value.
				String dbName = ArticlesDatabase.TABLE_WEEKLY_ARTICLES;
				
				//pick the feed's uri and table
				switch (feed) {
				case weekly:
					uriCategory = ArticlesContentProvider.WEEKLY_ARTICLES_CONTENT_URI;
					dbName = ArticlesDatabase.TABLE_WEEKLY_ARTICLES;
					break;
				case monthly:
					uriCategory = ArticlesContentProvider.MONTHLY_ARTICLES_CONTENT_URI;
					dbName = ArticlesDatabase.TABLE_MONTHLY_ARTICLES;
					break;
				default:
					uriCategory = ArticlesContentProvider.HIGHLIGHTS_ARTICLES_CONTENT_URI;
					dbName = ArticlesDatabase.TABLE_HIGHLIGHTS_ARTICLES;
					break;
				}

				//make the server call here
				try {
					serverCom scom = new serverCom();
					what = scom.getAns(url_data+"&page="+page,"","");

					if(what.equalsIgnoreCase(serverCom.NO_FEED)){
						wl.release();
						return;
					}else if(what.indexOf("</rss>")==(-1)){
						wl.release();
						return;
					}

				} catch (IOException e) {
					wl.release();
					return;
				}

				what= Lead.validator(what);
				raw_items = Lead.splitter(what,"<item>");

				int current_batch_size = raw_items.length-1;

				if(page==1 && current_batch_size>0){
					ctx.getContentResolver().delete(uriCategory, null, null);

					count_items=0;
				}

				int bound = 0;

				try{
					bound =Integer.parseInt(splash.pop_feed_item);
				} catch(NumberFormatException nfe){
					System.out.println("Could not parse " + nfe);
				}

				if((current_batch_size<bound)||(bound==0)){
					no_more_items = true;
				}

				int actually_filled = 0;

				ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();

				for (int i=0 ; i < current_batch_size ; i++){
					
					if(raw_items[i+1].indexOf("<locale>")!=(-1)) {
						String fetched_locale = raw_items[i+1].substring(raw_items[i+1].indexOf("<locale>")+8, raw_items[i+1].indexOf("</locale>"));
						try {
							String[] listOfAllowedLocations = fetched_locale.split(",");
							if(!UserUtils.isInLocale(listOfAllowedLocations, ctx.getApplicationContext()))
								continue;
						}catch(Exception e) {
							continue;
						}
					}

					String fetched_item = raw_items[i+1].substring(raw_items[i+1].indexOf("<title>")+7, raw_items[i+1].indexOf("</title>"));
					String fetched_link = raw_items[i+1].substring(raw_items[i+1].indexOf("<link>")+6, raw_items[i+1].indexOf("</link>"));
					String fetched_post_date = raw_items[i+1].substring(raw_items[i+1].indexOf("<pubDate>")+9, raw_items[i+1].indexOf("</pubDate>"));
					String fetched_desc = raw_items[i+1].substring(raw_items[i+1].indexOf("<description>")+13, raw_items[i+1].indexOf("</description>")-3);
					String fetched_data_encoded = raw_items[i+1].substring(raw_items[i+1].indexOf("<content:encoded>")+17, raw_items[i+1].indexOf("</content:encoded>")-3);
					String fetched_post_id = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_id>")+9, raw_items[i+1].indexOf("</post_id>"));

					Cursor d = ctx.getContentResolver()
							.query(uriCategory, new String[] { "_id" }, "post_id = ?", new String[] { fetched_post_id }, null);

					if(d.getCount()>0){

						d.close();
					}else{		
						d.close();

						String fetched_post_link = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_link>")+11, raw_items[i+1].indexOf("</post_link>"));
						String fetched_thumb_url = raw_items[i+1].substring(raw_items[i+1].indexOf("<thumbnail>")+11, raw_items[i+1].indexOf("</thumbnail>"));

						String fetched_post_credit = "";

						if(raw_items[i+1].indexOf("<article_author>")>0){
							fetched_post_credit = raw_items[i+1].substring(raw_items[i+1].indexOf("<article_author>")+16, raw_items[i+1].indexOf("</article_author>")) +", ";
						}

						fetched_post_credit = fetched_post_credit + raw_items[i+1].substring(raw_items[i+1].indexOf("<article_source>")+16, raw_items[i+1].indexOf("</article_source>"));

						String fetched_file_name = "";
						String file_base = new File(fetched_post_id).getName();

						if(fetched_thumb_url.equalsIgnoreCase("none")){
							fetched_file_name = "None";
						}else if(fetched_thumb_url.endsWith(".png")){
							fetched_file_name = file_base +".png";
						}else{
							fetched_file_name = file_base +".jpg";
						}

						if(!fetched_thumb_url.equalsIgnoreCase("none") && splash.use_caching_proxy){
							fetched_thumb_url = "http://thumbs.example/s/140/?url="+URLEncoder.encode(fetched_thumb_url);
						}	
						
						int flag = 0;
						if(raw_items[i+1].indexOf("<post_flag>") != -1) {
							String s = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_flag>")+11, raw_items[i+1].indexOf("</post_flag>"));
							try {
								flag = Integer.parseInt(s);
							} catch (NumberFormatException e) {}
						}

						ContentValues cv = new ContentValues(10);
						cv.put("link", fetched_link);
						cv.put("desc", fetched_desc);
						cv.put("data_encoded", fetched_data_encoded);
						cv.put("item", fetched_item);
						cv.put("fileName", fetched_file_name);
						cv.put("post_id", fetched_post_id);
						cv.put("post_link", fetched_post_link);
						cv.put("post_date", fetched_post_date);
						cv.put("thumb_url", fetched_thumb_url);
						cv.put("post_credit", fetched_post_credit);
						cv.put("flag", flag);

						contentValuesList.add(cv);
						actually_filled++;
					}
				}
				// Logs how many items passed the locale and duplicate checks.
				Log.v("ArticleFeed", "actually_filled "+actually_filled);

				//insert all new rows in one transaction
				SQLiteDatabase db = new ArticlesDatabase(ctx).getWritableDatabase();
				db.beginTransaction();
				
				boolean isFirst = true;

				//now it is ready for transactions
				for (ContentValues cv : contentValuesList) {
					String rowID = Long.toString(db.insert(dbName, null, cv));
					if (isFirst) {
						first = rowID;
						isFirst = false;
					}
					last = rowID;
					count_items++;
				}
				
				db.setTransactionSuccessful();
				db.endTransaction();
				db.close();
				
				//Check if we have reached the maximum number of articles in this tab
				if(count_items>=max_num_items){
					no_more_items=true;
				}

				page++;
				wl.release();
			}
		}

		/**
		 * Reads thumb_url and fileName for the current tab's rows between the static first and
		 * last ids at the time it runs, not the constructor values, and downloads each thumbnail
		 * on its own thread. It then rebuilds the adapter on the activity cursor while keeping the
		 * scroll position.
		 */
		public class FollowThumbsDownloadTask extends AsyncTask<String, Void, Object> {

			private String from_thumb;
			private String to_thumb;

			public FollowThumbsDownloadTask(String first, String last) {
				from_thumb = first;
				to_thumb = last;	
			}

			protected Void doInBackground(String... args) {

				// A task cancelled before it runs skips the query; cancellation is checked again
				// before each row.
				if (!isCancelled()) {



					try{
						// With first 41 and last 60 the selection becomes "_id >= 41 AND _id <=
						// 60".
						Cursor c = getContentResolver()
								.query(uriCategory, 
										new String[] { "thumb_url", "fileName" }, 
										"_id >= " + first + " AND _id <= " + last,
										null, "_id ASC");

						if (c.moveToFirst()){

							do {
								if (isCancelled()){

									break;
								}

								final String thumb_url = c.getString(c.getColumnIndex("thumb_url"));
								final String fileName = c.getString(c.getColumnIndex("fileName"));

								// Rows stored with fileName "None" came from "none" thumbnails and
								// are skipped.
								if(!thumb_url.equalsIgnoreCase("none")){

									// One thread per row lets downloads run in parallel without
									// holding doInBackground, so onPostExecute can run before they
									// finish.
									new Thread(){
										public void run() {

											dm.DownloadFromUrl(thumb_url, fileName);

											// Posts to onProgressUpdate on the UI thread after
											// each file is written.
											publishProgress();

										}	
									}.start();
								}

							} while (c.moveToNext());
						}
						c.close();
					}catch (Exception e){
						e.printStackTrace();
					}
				}

				return null;
			}        

			/**
			 * Redraws rows so newly downloaded thumbnails appear.
			 */
			protected void onProgressUpdate(Void... progress) {

				FollowtabAdapter.notifyDataSetChanged();
			}

			/**
			 * Rebuilds the adapter on the activity's cursor c, not the query cursor from
			 * doInBackground, and restores the list's scroll state afterwards.
			 */
			protected void onPostExecute(Object result){
				downloadTasks.remove(this);

				try{

					int currLoc = 0;

					Parcelable state = FollowtabLay.onSaveInstanceState();

					// The first visible position is only a fallback for when the list saves no
					// state.
					if (state == null) currLoc = FollowtabLay.getFirstVisiblePosition();

					FollowtabAdapter= new RTLAdapter(getBaseContext(), R.layout.item, c,
							new String[]{
							"_id",
							"item",
							"post_date",
							"desc",
							"fileName"
							},
							new int[]{R.id.excerpt, R.id.date , R.id.description});

					FollowtabLay.setAdapter(FollowtabAdapter);

					FollowtabAdapter.notifyDataSetInvalidated();

					if (state != null) {
						FollowtabLay.onRestoreInstanceState(state);
					} else {
						FollowtabLay.setSelection(currLoc);
					}

				}catch (Exception e){

					e.printStackTrace();
				}
			}
			/**
			 * Keeps downloadTasks limited to tasks that have not finished or been cancelled.
			 */
			protected void onCancelled() {
				downloadTasks.remove(this);
			}        
		}  
	}
