/*
 * Shows a scrolling list of the latest articles stored behind ArticlesContentProvider and pages in
 * more of a remote RSS-style feed as the user reaches the end. A scroll at the bottom starts
 * ServiceWorker on a background thread, which calls loadItems to download one page, slice each
 * <item> with string searches, skip duplicates and insert the new rows in one transaction. It then
 * messages the UI-thread handler, which starts a ThumbsDownloadTask for the inserted _id range and
 * requeries the cursor. Static fields (page, first, last, no_more_items, loadingMoreItems,
 * count_items) carry paging state between these steps and across activity instances.
 */
package prireto.samsung.galaxy.siii;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class Lead extends ListActivity {

	/**
	 * Once count_items reaches this after a batch is inserted, no_more_items is set and paging
	 * stops.
	 */
	public final static int max_num_items = 250;
	/**
	 * Rows inserted since the table was last cleared on a first-page or modal load; onCreate also
	 * shows the banner footer only when it is above 4.
	 */
	public static int count_items = 0;
	/**
	 * Number of <item> pieces in the last accepted feed, i.e. the split length minus the header
	 * piece before the first <item>.
	 */
	public static int current_batch_size;
	/**
	 * Items in the last batch that passed the locale and duplicate checks, counted before
	 * insertion.
	 */
	public static int actually_filled;
	/**
	 * Next feed page to request; set in onCreate from the stored row count, advanced after each
	 * non-modal load, reset in onDestroy.
	 */
	public static int page = 1;
	/**
	 * Page number reported to the tracker, normally one less than page because page has already
	 * been advanced.
	 */
	public static int actual_page = 1;
	/**
	 * List position that, once reached after a load finishes, triggers one page-view report; 0
	 * means none is pending.
	 */
	private int track_pagination = 0;
    public static String[] raw_items;
    public static String site_name;
    /**
     * Held true while a background load runs; onScroll claims it with compareAndSet, and the
     * handler or onPause clears it.
     */
    public static AtomicBoolean loadingMoreItems = new AtomicBoolean(false);
    /**
     * Set when a page comes back short, the page size is 0 or unparsable, or the item cap is
     * reached; the loading footer is then removed.
     */
    public static boolean no_more_items = false;
    /**
     * Dismisses the dialog it is attached to by cancelling it.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
	};
    
    /**
     * _id range, as text, of the rows inserted by the latest batch; ThumbsDownloadTask reads these
     * when it runs. The start values span any row id up to 999999.
     */
    private static String first = "0";
    private static String last = "999999";
    
    public static UrlQuerySanitizer utils = new UrlQuerySanitizer();
    private Dialog rateDialog;    
    public serverCom scom = new serverCom();
    public RTLAdapter tabAdapter;
    public ListView tabLay;
    /**
     * Cursor over every stored latest article backing the adapter; requeried after each load and
     * closed in onDestroy.
     */
    Cursor c;
    private Thread thr;
    private downloadMan dm;
    View footerLoading;
    /**
     * Thumbnail tasks still running; each removes itself when it finishes or is cancelled, and the
     * exit dialog cancels any left.
     */
    public static ArrayList<ThumbsDownloadTask> downloadTasks = new ArrayList<ThumbsDownloadTask>();
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("FeedReader" ,"Lead onCreate");
        // Without the online config (e.g. the process was restarted straight into this screen),
        // relaunch the app's launch activity with CLEAR_TOP so it loads first, and stop here.
        if (splash.online_config == null){
        	Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	this.finish();
        	return;
        }
        
		// Collects up to 20 numeric post ids of stored articles in _id order, skipping unparsable
		// ones, and saves them to latest_articles.txt.
		ArrayList<Integer> postIds = new ArrayList<Integer>();
		Cursor ep = getBaseContext().getContentResolver().query(
                ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
                new String[] {
                        "post_id" 
                }, null, null,
                "_id ASC"
        );
		
		// Resumes paging after the rows already stored: with 45 rows and a page size of "20",
		// 45/20 = 2, so page is 3 and actual_page is 2.
		page = (ep.getCount()/ Integer.valueOf(splash.late_feed_item) ) + 1;
		actual_page = page -1;
		
        if (ep.moveToFirst()) {
	        do {	        	
	        	try{
	        		int p = Integer.parseInt(ep.getString(ep.getColumnIndex("post_id")));	        	
		        	postIds.add(	p );
	        	}catch (NumberFormatException ignore){
	        		
	        	}	        
	        }	while (postIds.size() < 20 && ep.moveToNext());
        }
        ep.close();
        PostIdList.storeList(this, postIds , "latest_articles.txt");
        
        dm = new downloadMan();
        // First thumbnail pass; first and last still hold their start values here unless an
        // earlier instance left a batch range in them.
        downloadTasks.add( (ThumbsDownloadTask) new ThumbsDownloadTask(first,last).execute("") );
        
        // Must come before setContentView, otherwise the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        setContentView(R.layout.main);
        this.tabLay = this.getListView();
        site_name=getIntent().getExtras().getString("site_name");
        
        LayoutInflater inflate = LayoutInflater.from(this);
		// Footer with a spinner shown while more items load; footers are added before setAdapter,
		// which older list views require.
		footerLoading = inflate.inflate(R.layout.loaditems, null);        
	    this.tabLay.addFooterView(footerLoading);
	    
	    TextView tv = (TextView) this.findViewById(R.id.loading_more);
        tv.setTypeface(Drip.font);
	    
	    footerLoading.setClickable(false);
	    // Banner footer only when banners are enabled and more than four items were counted in
	    // this process.
	    if (!splash.no_banner_atall && count_items > 4){	    	
		    View footer = inflate.inflate(R.layout.footer, null);
		    this.tabLay.addFooterView(footer);
	    }
	    this.tabLay.requestLayout();
        
        c = getBaseContext().getContentResolver().query(
                ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
                null, null, null,
                "_id ASC"
        );	        
	    
        // Same adapter construction as in ThumbsDownloadTask.onPostExecute, both bound to cursor
        // c.
        tabAdapter = new RTLAdapter(
                getBaseContext(), R.layout.item,
                c,
                new String[] {"_id", "item", "post_date", "desc", "fileName" },
                new int[] { R.id.excerpt, R.id.date, R.id.description }
        );

        tabLay.setAdapter(tabAdapter);
        // If an earlier load already exhausted the feed, the loading footer is not shown.
        if (no_more_items){ 
        	this.tabLay.removeFooterView(footerLoading);
        	tabAdapter.notifyDataSetChanged();
        }
            
        this.tabLay.setOnScrollListener(scrollListener);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// Opens Home at the clicked position over the same latest-articles URI, and counts the
    	// view for the rating prompt and the counter saved in onDestroy.
    	Intent itemIntent = new Intent().setClass(getApplicationContext(), Home.class);
    	itemIntent.putExtra("position", position);
    	itemIntent.setData(ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI);
    	startActivity(itemIntent);
    	splash.articlesViewed++;
    }   
       
    /**
     * totalItemCount at the last load request, so reaching the bottom again with an unchanged list
     * does not request again.
     */
    private int LastUpdateItemCount;
    
    AbsListView.OnScrollListener scrollListener =  new AbsListView.OnScrollListener() {		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// The last visible row is the last row, footers included: first 15 + visible 6 >=
			// total 21, and 21 differs from the stored count, so a load may start.
			if ( ((firstVisibleItem + visibleItemCount) >= totalItemCount) && ( totalItemCount != LastUpdateItemCount)) { // Make sure we haven't already requested more.
		        	// compareAndSet lets only one caller start a load until the handler or onPause
		        	// resets the flag.
		        	if (!no_more_items && loadingMoreItems.compareAndSet(false, true)){
			            LastUpdateItemCount = totalItemCount;
			            thr = new Thread(null, new ServiceWorker(), "LeadBackgroundThread");
			            thr.start();
				        
		                // Spinner turns 2050 degrees every 3 seconds without end after an 800 ms
		                // delay; the handler clears it.
		                RotateAnimation anim = new RotateAnimation(0.0f, 2050.0f , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		                anim.setInterpolator(new LinearInterpolator());
		                anim.setRepeatCount(Animation.INFINITE);
		                anim.setDuration(3000);
		                anim.setStartOffset(800);
		        
		                ImageView spinner = (ImageView) Lead.this.findViewById(R.id.loading_icon);
		                spinner.startAnimation(anim);
		                // Target two rows past the current end: 15 + 6 + 2 = 23, reached only once
		                // new rows have arrived.
		                track_pagination = firstVisibleItem+visibleItemCount+2;
		            }
			}else{
				// Reports the page view once the user scrolls onto the target position and no load
				// is running, then clears the target.
				if(track_pagination > 0 && track_pagination == firstVisibleItem+visibleItemCount && !loadingMoreItems.get()) {

					track_pagination = 0;
					// loadItems has already advanced page, so the page just shown is one less.
					actual_page = page - 1;
					new Thread() {
			            public synchronized void run() {			            					
							Drip.tracker.trackPageView("/Samsung Galaxy S III/Latest/Page/"+actual_page);
					    }
			        }.start();
				}
			}
			
		}
		
	};
	
	
	/**
	 * Runs loadItems with network and database work off the UI thread, then messages handler so
	 * the list refresh runs on the UI thread.
	 */
	class ServiceWorker implements Runnable {
        public void run() { //Load more data.
            loadItems(Lead.this, Lead.this.dm, Lead.this.scom, false);        
            handler.sendMessage(handler.obtainMessage());
        }        
    }
	
	
	/**
	 * Created during activity construction on the UI thread, so handleMessage runs there; onStart
	 * also sends it a message.
	 */
	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
        	ImageView spinner=null;
			try{
				spinner = (ImageView) findViewById(R.id.loading_icon);
			}catch(Exception ignore){
				
			}
			// Returns early when the views or adapter are not ready yet.
			if (spinner == null || Lead.this.footerLoading == null || Lead.this.tabLay == null || Lead.loadingMoreItems == null || Lead.this.tabAdapter == null) return;
        	
            // Starts a thumbnail task for the first..last range set by the batch just inserted.
            fillItems();             
            spinner.setAnimation(null);
            
            if (no_more_items) tabLay.removeFooterView(footerLoading);
			
			// Requery so the cursor sees the inserted rows before the adapter is notified.
			c.requery();
			Lead.this.tabAdapter.notifyDataSetChanged();
            // Cleared last so onScroll can start the next load only after this refresh.
            loadingMoreItems.set(false);
        }
    };

	
		
	/**
	 * The task reads Lead.first and Lead.last when it runs, not the values passed here.
	 */
	void fillItems(){
		downloadTasks.add( (ThumbsDownloadTask) new ThumbsDownloadTask(first,last).execute("") );
    }
    
    /**
     * String.split treats delim as a regular expression; "<item>" contains no special characters.
     */
    public static String[] splitter (String in,String delim){
        
        return in.split(delim);
    }
    
    /**
     * Downloads one feed page and stores its new items; blocking, so callers run it off the UI
     * thread. With is_modal it always fetches page 1, clears the table when items arrive, and
     * neither advances page nor sets no_more_items from the batch size.
     */
    public static void loadItems(Context ctx, downloadMan dm, serverCom scom, boolean is_modal) { 
    	
    	// Offline: nothing is fetched and no state changes.
    	if (!splash.testConnectivity(ctx)){
    		return;
    	}
    	
    	// Partial wake lock keeps the CPU running through download and insert; released on the
    	// IOException returns and at the end.
    	PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Lead");
        wl.acquire();
        
        if (!is_modal){
	    	try {
				splash.lead_feed=scom.getAns(splash.late_site_name + "&page=" + page, "","");
			} catch (IOException e1) {
                e1.printStackTrace();
                wl.release();
                return;
			}//download feed
        }else{
        	try {
				splash.lead_feed=scom.getAns(splash.late_site_name + "&page=1", "", "");
			} catch (IOException e1) {
                e1.printStackTrace();
                wl.release();
                return;
			}//download feed
        }
        
        // Only a response containing the closing </rss> tag is parsed; otherwise lead_feed is set
        // to null and the table and paging are untouched.
        if(!splash.lead_feed.equalsIgnoreCase(serverCom.NO_FEED) && splash.lead_feed.indexOf("</rss>")!=-1){
	        // Entities are decoded and newlines and tabs removed before splitting, so tag searches
	        // see one line.
	        splash.lead_feed=validator(splash.lead_feed);
	        raw_items= splitter(splash.lead_feed,"<item>");
	        // "<rss>..<item>A<item>B" splits into 3 pieces, giving a batch of 2; piece 0 is the
	        // header, hence i+1 below.
	        current_batch_size = raw_items.length - 1;//split batch
	        // Clearing only when the batch is non-empty keeps the old rows if page 1 comes back
	        // empty.
	        if( (page == 1 || is_modal) && current_batch_size > 0){
		        ctx.getContentResolver().delete(
        				ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, 
                        null, null
                );
		        count_items = 0;			        
		    }
	        // Configured page size; stays 0 when it cannot be parsed.
	        int bound=0;
	        try{
		        bound = Integer.parseInt(splash.late_feed_item);
	        } catch (NumberFormatException nfe) {
	        	System.out.println("Could not parse " + nfe);
	        }
	        
	        // Page size 20 with 13 items returned means this was the last page; a size of 0 ends
	        // paging at once.
	        if (!is_modal && (current_batch_size < bound || bound == 0 ))
	        	no_more_items=true;
    		actually_filled = 0;
    		ArrayList<ContentValues> contentValuesList = new ArrayList<ContentValues>();
	        for(int i=0; i < current_batch_size; i++){
	        	// <locale> holds comma-separated allowed locales; the item is skipped when the
	        	// user's locale is not listed or the check throws.
	        	if(raw_items[i+1].indexOf("<locale>") != -1){
	        		String fetched_locale=raw_items[i+1].substring(raw_items[i+1].indexOf("<locale>") + 8, raw_items[i+1].indexOf("</locale>"));
	        		try
	        		{
	        			String[] listOfAllowedLocations = fetched_locale.split(",");

	        			if (!UserUtils.isInLocale(listOfAllowedLocations, ctx)) continue;
	        		}catch(Exception e)
	        		{
	        			continue;
	        		}	        		
	        	}
	        	
	        	// Each field is cut between its tags using the open tag's length, e.g. 7 for
	        	// "<title>"; a missing tag makes substring throw, and that exception leaves
	        	// loadItems.
	        	String fetched_item=raw_items[i+1].substring(raw_items[i+1].indexOf("<title>") + 7, raw_items[i+1].indexOf("</title>"));
	        	String fetched_link=raw_items[i+1].substring(raw_items[i+1].indexOf("<link>") + 6, raw_items[i+1].indexOf("</link>"));
	        	String fetched_post_date=raw_items[i+1].substring(raw_items[i+1].indexOf("<pubDate>") + 9, raw_items[i+1].indexOf("</pubDate>"));
	        	// description and content:encoded also drop the last three characters before their
	        	// closing tags.
	        	String fetched_desc =raw_items[i+1].substring(raw_items[i+1].indexOf("<description>")+13, raw_items[i+1].indexOf("</description>")-3);
	        	String fetched_data_encoded=raw_items[i+1].substring(raw_items[i+1].indexOf("<content:encoded>")+17, raw_items[i+1].indexOf("</content:encoded>")-3);
	        	String fetched_post_id=raw_items[i+1].substring(raw_items[i+1].indexOf("<post_id>")+9, raw_items[i+1].indexOf("</post_id>"));
	        	
	        	// Items whose post_id is already stored are skipped before the remaining fields
	        	// are parsed.
	        	Cursor d = ctx.getContentResolver().query(
		        		ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI, 
	                    new String[] {"_id" }, 
	                    "post_id = ?", new String[] {fetched_post_id},  
	                    null
	                );
	        	
	        	if (d.getCount() > 0){
	        	    //post exist dont insert!
	        		d.close();
	        		continue;
	        	}else{
	        		d.close();
	        	}
	        	
	        	String fetched_post_link=raw_items[i+1].substring(raw_items[i+1].indexOf("<post_link>")+11, raw_items[i+1].indexOf("</post_link>"));
	        	String fetched_thumb_url=raw_items[i+1].substring(raw_items[i+1].indexOf("<thumbnail>")+11, raw_items[i+1].indexOf("</thumbnail>"));
	        	String fetched_post_credit="";
	        	// An author, when present, is prefixed as "author, " before the source text.
	        	if(raw_items[i+1].indexOf("<article_author>")>0)
	        	{	
	        		fetched_post_credit = raw_items[i+1].substring(raw_items[i+1].indexOf("<article_author>")+16, raw_items[i+1].indexOf("</article_author>"))+", ";	        		
	        	}
	        	fetched_post_credit+=raw_items[i+1].substring(raw_items[i+1].indexOf("<article_source>")+16, raw_items[i+1].indexOf("</article_source>"));
	        	
	        	String fetched_file_name;
	        	// File name comes from the post id and the original URL's extension: post 123 with
	        	// a .gif URL gets "123.jpg"; only .png keeps .png.
	        	if(fetched_thumb_url.equalsIgnoreCase("none")){
					fetched_file_name = "None";
				} else if (fetched_thumb_url.endsWith(".png")){
					fetched_file_name = fetched_post_id + ".png";
				} else{
					fetched_file_name = fetched_post_id + ".jpg";
				}

	        	// The proxy rewrite happens after the file name is chosen, so the extension still
	        	// follows the original URL.
	        	if (!fetched_thumb_url.equalsIgnoreCase("none") && splash.use_caching_proxy)
	        		fetched_thumb_url = "http://thumbs.example/s/140/?url="+URLEncoder.encode(fetched_thumb_url);
	        	
	        	int isWidget = 0;
	        	
	        	if(raw_items[i+1].indexOf("<widget>")!=-1){
	        		String s = raw_items[i+1].substring(raw_items[i+1].indexOf("<widget>")+8, raw_items[i+1].indexOf("</widget>"));
	        		// Parsed without a catch, so a non-numeric <widget> throws out of loadItems; a
	        		// bad <post_flag> below just leaves 0.
	        		isWidget = Integer.parseInt(s);
	        	}
	        	
	        	int flag = 0;
	        	if(raw_items[i+1].indexOf("<post_flag>")!=-1){
	        		String s = raw_items[i+1].substring(raw_items[i+1].indexOf("<post_flag>")+11, raw_items[i+1].indexOf("</post_flag>"));
	        		try
	        		{
	        			flag = Integer.parseInt(s);
	        		}catch(NumberFormatException nfe)
	        		{
	        			
	        		}
	        	}
	        	
		        // Rows are collected first and inserted together in one transaction below.
		        ContentValues cv = new ContentValues(12);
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
	            cv.put("widget",isWidget);
	            cv.put("flag", flag);
	            contentValuesList.add(cv);
	            actually_filled ++;
	        }
	        {
				// Inserts straight into the database; first and last record the new _ids, e.g.
				// rows 41 to 58 give "41" and "58". With nothing inserted they keep the previous
				// batch's range.
				ArticlesDatabase ad = new ArticlesDatabase(ctx);
				SQLiteDatabase db = ad.getWritableDatabase();
				db.beginTransaction();
				boolean isFirst = true;
				for(ContentValues value: contentValuesList) {
					
			    	long row = db.insert(
		        			ArticlesDatabase.TABLE_LATEST_ARTICLES, null, 
		        			value
		            );
			    	String rowID = Long.toString(row);
					if(isFirst){
			    		first = rowID;
			    		isFirst = false;
			    	}
			    	last = rowID;
			    	
					count_items++;
				}
				db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
			}

	        // Cap on rows since the last clear, checked after each batch.
	        if (count_items >= max_num_items)
	        	no_more_items=true;
	        
	        // Page advances after any accepted non-modal page, even when every item was a
	        // duplicate.
	        if (!is_modal)
	        	page++;	        
        }else
        	splash.lead_feed=null;
        
        wl.release();
    }
    
    /**
     * Applies a fixed chain of replacements in order, then trims; because &amp; goes before &lt;,
     * "&amp;lt;" becomes "&lt;" and then "<". The $ replacement is escaped since replaceAll treats
     * $ as a group reference.
     */
    public static String validator(String in)
    {
    		return in.replaceAll("&#039;","\'").replaceAll("&#39;","\'").replaceAll("&#8217;","\'").replaceAll("&amp#039;","\'").replaceAll("&amp;#39;","\'").replaceAll("&amp;", "&").replaceAll("&lt;", "<").replaceAll("&gt;",">").replaceAll("&quot;","\"").replaceAll("&#8220;","\"").replaceAll("&#8221;","\"").replaceAll("&#8211;","-").replaceAll("&#160;", " ").replaceAll("\n", "").replaceAll("\t", "").replaceAll("&#187;","...").replaceAll("&#8212;","-").replaceAll("&#163;","\u00ac\u00a3").replaceAll("&#37;","%").replaceAll("&#36;","\\$").replaceAll("&#35;","#").replaceAll("&#34;","\"").replaceAll("&#33;","!").replaceAll("%E2%80%93","\u201a\u00c4\u00ec").replaceAll("\u221a\u00a2\u00ac\u00c4\u00ac\u00ec","\u201a\u00c4\u00ec").replaceAll("\u221a\u00a2\u00ac\u00c4\u00ac\u00f4","'").replaceAll("&#8216;","\u201a\u00c4\u00f2").replaceAll("&#8230;", "...").replaceAll("&nbsp;", " ").trim();
    }
    
    @Override
    public void onStop(){
        super.onStop();
	}
    
    @Override
    public void onDestroy(){
    	
    	super.onDestroy();   	
    	// Closes the list cursor and resets static paging state and the thumbnail range so the
    	// next instance starts over.
    	if (c != null) c.close();
		page = 1;
		actual_page = 1;    	
		
    	first = "0";
    	last = "999999";    	
		
    	//saving article views counter    	
        if( splash.articlesViewed != null && splash.articlesViewed > 0 ){    	
        	Settings articleViewsSettings = new Settings("ArticlesViewsCounter");        	
        	articleViewsSettings.WriteSettings(this,splash.articlesViewed.toString());
        }
        
		// Dismisses a pending rating dialog so it does not outlive the activity.
		if ( rateDialog != null){
			rateDialog.dismiss();
			rateDialog = null;
		}    	
    }
    
    @Override
    public void onStart(){
        super.onStart();
        try{
        	// Runs the handler refresh on every start, including the first, which adds a second
        	// thumbnail task after the one from onCreate.
        	handler.sendMessage(handler.obtainMessage());
        } catch (Exception ignore){
        	
        }
    }
    
    @Override
    public void onRestart(){    	
    	super.onRestart();
    	
    	// Rebuilds environment and online state if the config was lost while stopped.
    	if (splash.online_config == null){
    		splash.setEnvironment(this, true);    			
        	splash.setOnline(this, scom, false, false);
    	}
    	
    	// Shows the rating prompt once: rateAction is set to 3 and saved, and the check requires
    	// more than 3. The dialog shows after 1 second if onDestroy has not cleared it.
    	if( splash.rateAction > 3 && splash.appCounter > 1 && splash.articlesViewed >= splash.rateAppThreshold ){			
			Settings rateSettings = new Settings("AppRated");			
			splash.rateAction = 3;	
			rateSettings.WriteSettings(this,"3");			
			if  (splash.resources == null) splash.resources = getResources();			
			rateDialog = splash.createRateDialog(splash.rateAppDialog, this, this.getAppVersion());                 
			Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                	if ( rateDialog != null) rateDialog.show();                    
                }
            }, 1000);
    	}     	    	
    }
    
    @Override
    public void onResume(){
    	
    	Drip.pop_bar.setVisibility(View.GONE);
    	
    	// Tracker is created lazily, with a 10-second dispatch period.
    	if (Drip.tracker == null){
			Drip.tracker = GoogleAnalyticsTracker.getInstance();            
       		Drip.tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
        }
    	
    	// Reports the current page path, or the base path on the first page.
    	if (actual_page > 1){    	
			Drip.tracker.trackPageView("/Samsung Galaxy S III/Latest/Page/"+actual_page);
    	}else{    		
    		Drip.tracker.trackPageView("/Samsung Galaxy S III/Latest");
    	}
    	super.onResume();
    	if (Drip.dialog != null) Drip.dialog.hide();
    }
    
    @Override
    public void onPause(){
    	super.onPause();    	
		// Clears the loading flag so a new load can start after returning, even if a worker is
		// still running.
		Lead.loadingMoreItems.set(false);
    }    
    
    /**
     * On a background thread, true registers and false unregisters.
     */
    private class C2DMRegistrationTask extends AsyncTask<Boolean, Void, Object>{
        
    	protected Boolean doInBackground(Boolean... params) {
            if (params[0])
            	Lead.this.registerC2DM();
            else
            	Lead.this.unregisterC2DM();
            return true;
        }
    
        protected void onPostExecute(Object result) {
        }        
    }
    
    /**
     * Starts the registration service with a pending intent identifying the app and the sender
     * extra.
     */
    private void registerC2DM(){
    	Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
		registrationIntent.putExtra("sender", "YOUR_C2DM_SENDER_ID");
	    this.startService(registrationIntent);
    }
    
    private void unregisterC2DM(){
    	Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		this.startService(unregIntent);
    }
    
    /**
     * Returns the installed version name, or "Error" if the lookup fails.
     */
    String getAppVersion(){
        PackageManager pm = this.getPackageManager();
        String currentVersionName = "Error";
        PackageInfo pi;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            currentVersionName = pi.versionName;
        } catch (Exception ignore) {
        }
        return currentVersionName;
    }        
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          boolean state = false;        
          // Back is consumed here; OK cancels every thumbnail task in this screen and in
          // Categories, finishes, and moves the task to the back.
          if (keyCode == KeyEvent.KEYCODE_BACK) {
              state = true;
              new AlertDialog.Builder(this)
              .setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle("Exit")
              .setMessage("Are you sure you want to leave?")
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {                      
              public void onClick(DialogInterface dialog, int which) {
            	  for(ThumbsDownloadTask dt: downloadTasks){
                   	dt.cancel(true); //No more downloads.
                  }	
            	  for(Categories.FollowThumbsDownloadTask dt: Categories.downloadTasks){
                   	dt.cancel(true); //No more downloads.
                  }	
                  Lead.this.finish();
                  moveTaskToBack(true);
              }
          }).show();}
          else
          state = super.onKeyDown(keyCode, event);
      return state;
    }
    

        
    /**
     * Starts one unsupervised thread per row in the _id range of uri whose thumb_url is not
     * "none"; returns without waiting for them.
     */
    public static void downloadThumbnailsForMe(Context ctx, int first, int last, Uri uri){
    	Cursor c = ctx.getContentResolver().query(
    			uri,
                new String[] {"thumb_url","fileName" }, 
                "_id >= "+first+" AND _id <= "+last, 
                null,  
                "_id ASC"
        );	   
    	final downloadMan dm = new downloadMan();
        if (c.moveToFirst()) {
            do {
            	final String thumb_url = c.getString(c.getColumnIndex("thumb_url"));
				final String fileName = c.getString(c.getColumnIndex("fileName"));
            	if(!thumb_url.equalsIgnoreCase("none")){
            		 new Thread() {
        	            public void run() {
        	            	dm.DownloadFromUrl(thumb_url, fileName);
        	        	}
        	        }.start();
				}
            } while (c.moveToNext());
        }
        c.close();        
    }
        
    /**
     * Downloads thumbnails for the rows of the latest batch, then rebuilds the list adapter. The
     * constructor values are stored, but the query reads Lead.first and Lead.last when the task
     * runs.
     */
    public class ThumbsDownloadTask extends AsyncTask<String, Integer, Object> {
    	private String from_thumb;
    	private String to_thumb;
    	
    	public ThumbsDownloadTask(String first, String last){
    		from_thumb = first;
    		to_thumb = last;
    	}
    	
        /**
         * Returns once the threads are started, not when downloads finish; each thread's
         * publishProgress refreshes the list as its file lands.
         */
        protected Void doInBackground(String... args) {
        	if ( isCancelled() ){
            	return null;
            }
        	try{
        		final Cursor c = Lead.this.getContentResolver().query(
        				ArticlesContentProvider.LATEST_ARTICLES_CONTENT_URI,
        				new String[] {"thumb_url", "fileName" }, 
                        "_id >= "+Lead.first+" AND _id <= "+Lead.last,
                        null,  
                        "_id ASC"
        		);	
        		
                final downloadMan dm = new downloadMan();
                if (c.moveToFirst()) {
                    do {
                    	// Cancellation stops starting new downloads; threads already started keep
                    	// running.
                    	if ( isCancelled() ) break;
                    	final String thumb_url = c.getString(c.getColumnIndex("thumb_url"));
        				final String fileName = c.getString(c.getColumnIndex("fileName"));
        				
                    	if(!thumb_url.equalsIgnoreCase("none")){
                    		 new Thread() {
                	            public void run() {
                	            	dm.DownloadFromUrl(thumb_url, fileName);
                	            	ThumbsDownloadTask.this.publishProgress(0);
                	        	}
                	        }.start();
        				}
                    } while (c.moveToNext());
                }
                // Any exception here is printed and the task still finishes normally.
                c.close();    		
        	} catch (Exception e){
        		e.printStackTrace();
        	}        	
    		return null;
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	Lead.this.tabAdapter.notifyDataSetChanged();
        }          

        @Override
        protected void onPostExecute(Object result) {
        	// Rebuilds the adapter on the same cursor; scroll state is saved before setAdapter,
        	// which resets position, and restored afterwards, falling back to the first visible
        	// position.
        	downloadTasks.remove(this);
        	Lead.this.tabAdapter = new RTLAdapter(
					getBaseContext(), R.layout.item,
					Lead.this.c,
					new String[] {"_id", "item", "post_date", "desc", "fileName" },
					new int[] { R.id.excerpt, R.id.date, R.id.description }
			);
        	int currLoc =0;
			Parcelable state = tabLay.onSaveInstanceState();						
			if (state == null) 
				currLoc = tabLay.getFirstVisiblePosition();
        	
        	Lead.this.tabLay.requestLayout();
        	
        	tabLay.setAdapter(Lead.this.tabAdapter);

			Lead.this.tabAdapter.notifyDataSetInvalidated();
			                
			if (state != null)
				Lead.this.tabLay.onRestoreInstanceState(state);
		    else
		    	Lead.this.tabLay.setSelection(currLoc);
        }
        
        @Override
        protected void onCancelled(Object result) {
        	// A cancelled task also leaves the list, so the exit dialog sees only live tasks.
        	downloadTasks.remove(this);
        }
        
    }
}
