/*
 * Runs the screen where the user connects a Facebook account, registers with the app's server and
 * is offered a wall post. onCreate restores the shared session, sets the login button to match it
 * and fills the title and text from stored configuration. A login through onFBLogin or
 * onNoFacebookFBLogin turns the button into a logout control, and onFBLogout turns it back. Static
 * fields are shared with the rest of the app: FaceContext is set only while this screen is
 * resumed, so the auth listener shows its toast only then. Listeners added in onCreate are removed
 * in onDestroy.
 */
package prireto.samsung.galaxy.siii;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class Face extends Activity {
	
    private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
    
    public Handler handler = new Handler();
    /**
     * Static, so every instance of this screen and the rest of the app share one Facebook client;
     * SessionStore.restore and save read and write its token.
     */
    public static Facebook facebook = new Facebook(APP_ID);
    private AsyncFacebookRunner mAsyncRunner;
    /**
     * Assigned in onFBLogin just before the feed dialog opens, and passed to that dialog as its
     * listener.
     */
    public static SampleDialogListener diaListener;
    /**
     * Set to true by onFBLogout once the session has been logged out and the empty session saved.
     */
    public static Boolean SSOLogoutDone = false;
    
    /**
     * Points at the resumed instance: set in onCreate and onResume, cleared in onPause.
     */
    public static Context FaceContext;
    /**
     * Set in onCreate and cleared in onDestroy, but only while it still points at the instance
     * being destroyed.
     */
    public static Context FaceCtx;
    /**
     * Static typefaces, loaded from assets on first use in onCreate and reused by later instances.
     */
    private static Typeface font;
    private static Typeface fontRoundedBold;
    /**
     * Built in onCreate to toast LoginButton.me; the auth listener posts it with a delay.
     */
    public Runnable prireto_registration_response;
    public SampleAuthListener faceAuthLis = new SampleAuthListener();
    public SampleLogoutListener faceOutLis = new SampleLogoutListener();
    private LoginButton mLoginButton;
    
    public RelativeLayout register_lay;
    
    /**
     * Registered with SessionEvents in onCreate and removed in onDestroy, so it hears auth results
     * only while this activity exists.
     */
    public class SampleAuthListener implements SessionEvents.AuthListener {
        public void onAuthSucceed() {
        	// The flag is set before the screen check, so it changes even when this screen is not
        	// in front.
        	splash.from_sync = true;
        	Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Success", 1);
        	// only show the registration response while this screen is the active one
        	if ((FaceContext != null) && (FaceContext==Face.this))
        	{
        		if (LoginButton.me != null)
            	{
            		// Removing any pending run first means repeated successes give one toast: two
            		// successes 500 ms apart produce a single toast 2000 ms after the second.
            		handler.removeCallbacks(prireto_registration_response);
            		handler.postDelayed(prireto_registration_response, 2000);
            	}
        	}        	
        }

        public void onAuthFail(String error) {
        	Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Fail", 1);
        }
    }

    public class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        }
        
        public void onLogoutFinish() {
        }
    }
    /**
     * Handles the reply to the async request made for a published post, logging its "message"
     * field.
     */
    public class WallPostRequestListener extends BaseRequestListener {

        public void onComplete(final String response) {
          Log.d("Facebook-Example", "Got response: " + response);
          // Stays "<empty>" when parsing fails or the reply has no "message" key, because
          // getString throws JSONException and that is caught.
          String message = "<empty>";
          try {
              JSONObject json = Util.parseJson(response);
              message = json.getString("message");
          } catch (JSONException e) {
            Log.w("Facebook-Example", "JSON Error in response");
          } catch (FacebookError e) {
            Log.w("Facebook-Example", "Facebook Error: " + e.getMessage());
          }
          Log.w("Facebook-Example", "Facebook Error: " + message);
          Face.this.runOnUiThread(new Runnable() {
              public void run() {
              }
          });
        }

        public void onFacebookError(FacebookError e) {
        }
    }
    
    /**
     * Listener for the feed dialog; a post_id in the result means the post was published.
     */
    public class SampleDialogListener extends BaseDialogListener {

        public void onComplete(Bundle values) {
            // No post_id comes back when the dialog closes without publishing, which is counted as
            // "Not Published".
            final String postId = values.getString("post_id");
            if (postId != null) {
            	Drip.tracker.trackEvent("Get in sync", "Wall Post", "Published", 1);
                mAsyncRunner.request(postId, new WallPostRequestListener());
            } else {
            	Drip.tracker.trackEvent("Get in sync", "Wall Post", "Not Published", 1);
            }
        }
        
        public void onError(DialogError e)
        {
        	Drip.tracker.trackEvent("Get in sync", "Wall Post", "Error", 1);
        }
        
        public void onFacebookError(FacebookError e) {
        	Drip.tracker.trackEvent("Get in sync", "Wall Post", "Error", 1);
        }
        
    }
    
	public serverCom scom = new serverCom();
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The session must be restored before isSessionValid is checked below, or a saved login
        // would show as logged out.
        SessionStore.restore(facebook, this);
        
        // The tracker is shared and created only once; startNewSession takes the account id, a
        // dispatch period of 10 seconds and this context.
        if (Drip.tracker == null)
        {
        	Drip.tracker = GoogleAnalyticsTracker.getInstance();
        	Drip.tracker.startNewSession("UA-XXXXXXXX-X", 10, this);
        }
        
        FaceContext = this;
        FaceCtx = this;
                
        // without the online configuration, restart the app from its launcher activity
        if (splash.online_config == null)
        {
        	Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage( getBaseContext().getPackageName() );
        	// CLEAR_TOP removes activities above the launcher activity if it is already in the
        	// task; calling finish() inside onCreate sends this activity to onDestroy without it
        	// being resumed.
        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(i);
        	finish();
        }
        else
        {
	        if (APP_ID == null) {
	            Util.showAlert(this, "Warning", 
	                           "Facebook Applicaton ID must be " + 
	                           "specified before running this example: see Example.java");
	        }
	        
	        setContentView(R.layout.face);
	        if (font == null) font = Typeface.createFromAsset(getApplicationContext().getAssets(),"arial.ttf"); 
	        if (fontRoundedBold == null) fontRoundedBold = Typeface.createFromAsset(getApplicationContext().getAssets(),"arlrdbd.ttf"); 
	        // With a valid session the button shows the logout image: ACTION_DOWN swaps to the
	        // pressed image and ACTION_UP logs out. Returning true consumes every event, so no
	        // click handler on the button runs. onFBLogin, onNoFacebookFBLogin and onResume
	        // install the same handler.
	        if (facebook.isSessionValid()) {
	        	final Button v=(Button) findViewById(R.id.facebooklogin);
	            v.setBackgroundResource(R.drawable.logout);
	            v.setOnTouchListener(new View.OnTouchListener() {			
	    			public boolean onTouch(View v, MotionEvent theMotion) {
	    				switch (theMotion.getAction())
	    					{
	    					  case MotionEvent.ACTION_DOWN:
	    						v.setBackgroundResource(R.drawable.logout_down);
	    						break;
	    					  case MotionEvent.ACTION_UP:
	    						  onFBLogout(v);
	    						  break;
	    					}
	    				return true;
	    			}
	    		});
	        }
	        
	        // Must exist before the auth listener registered below can post it.
	        prireto_registration_response = new Runnable() {
	    	      public void run() {
	    	    	 Toast.makeText(Face.this, LoginButton.me, Toast.LENGTH_LONG).show();
	    	      }
	    	 };
	    	mLoginButton = (LoginButton) findViewById(R.id.login);
	        // The button stays hidden, yet init below still binds it to the shared client with the
	        // "email" permission.
	        mLoginButton.setVisibility(View.GONE);
	        mAsyncRunner = new AsyncFacebookRunner(facebook);
	        
	        SessionStore.restore(facebook, this);
	        // Only added on this branch, so the early-finish path above never registers them.
	        SessionEvents.addAuthListener(faceAuthLis);
	        SessionEvents.addLogoutListener(faceOutLis);
	        mLoginButton.init(this, facebook, new String[] { "email" });
        
	        // registration page title and text
	        
	        String config 	   = getSharedPreferences("Prireto", Context.MODE_PRIVATE).getString("Prireto", "bob");
	        // "bob" is the default returned when no configuration is stored, and it leaves the
	        // layout's own title and text in place.
	        if (!config.equalsIgnoreCase("bob"))
	        {
	        	// 25 is the length of "<REGISTRATION_PAGE_TITLE>", so the substring is the text
	        	// between the tags: for "<REGISTRATION_PAGE_TITLE>Hi</REGISTRATION_PAGE_TITLE>" it
	        	// runs from index 25 to 27 and gives "Hi". Both tags must be present; otherwise
	        	// indexOf gives -1 and substring throws.
	        	String sync_string = config.substring(config.indexOf("<REGISTRATION_PAGE_TITLE>")+25, config.indexOf("</REGISTRATION_PAGE_TITLE>")).replace("%fullname%", splash.FULL_PRODUCT_NAME);
	        	// Empty text between the tags keeps the title from the layout.
	        	if (sync_string.length()>0)
	        	{
	        		TextView sync_title = (TextView) findViewById(R.id.RegisterTitle);
	        		sync_title.setText(sync_string);
	        		sync_title.setTypeface(fontRoundedBold);
	        	}
	        	// 24 is the length of "<REGISTRATION_PAGE_TEXT>"; the same tag-pair rule as for
	        	// the title applies.
	        	sync_string = config.substring(config.indexOf("<REGISTRATION_PAGE_TEXT>")+24, config.indexOf("</REGISTRATION_PAGE_TEXT>")).replace("%fullname%", splash.FULL_PRODUCT_NAME);
	        	if (sync_string.length()>0)
	        	{
	        		TextView sync_text = (TextView) findViewById(R.id.RegisterText);
	        		sync_text.setText(sync_string);
	        		sync_text.setTypeface(font);
	        	}
	        }
        }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Passes the single-sign-on result to the SDK; without it the listener given to authorize
	    // in onFBLogin would not be told that login finished.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	/**
	 * Logs in with the "email" permission. On success it swaps the button to logout, saves the
	 * session, fetches the user's profile, registers the user with the server, opens the feed
	 * dialog and toasts the server's reply.
	 */
	public void onFBLogin(View v) {
		facebook.authorize(Face.this, new String[] { "email" }, new Facebook.DialogListener() {		
	            public void onComplete(Bundle values) {
	            	v.setBackgroundResource(R.drawable.logout);
	            	v.setOnTouchListener(new View.OnTouchListener() {			
	        			public boolean onTouch(View v, MotionEvent theMotion) {
	        				switch (theMotion.getAction())
	        					{
	        					  case MotionEvent.ACTION_DOWN:
	        						v.setBackgroundResource(R.drawable.logout_down);
	        						break;
	        					  case MotionEvent.ACTION_UP:
	        						onFBLogout(v);
	        						break;
	        					}
	        				return true;
	            		}
	            	});
		            
		        	// Saving right after login lets restore in onCreate and onResume bring the
		        	// session back later.
		        	SessionStore.save(facebook, getApplicationContext());
	            	Drip.tracker.trackPageView("/welcome/");
	            	Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Success", 1);
                    
						String response;
						try {
							facebook.request("me");
							// The "me" reply is the user's profile as JSON; its fields fill the
							// registration form below.
							response = facebook.request("me");
							// Any missing field, such as email when it was not granted, makes
							// getString throw JSONException. The catch then skips registration,
							// the dialog and the toast, but the button swap and session save above
							// have already happened.
							JSONObject fb_me = new JSONObject(response);
							
							// register the user with the server
							String get_uid="";
							
							// Falls back to the widget's shared client when scom is null; both
							// calls send the same fields.
							if (scom!=null)
								get_uid = scom.postAns("https://news.example/add-user.php",
								    "fbid", fb_me.getString("id"),
								    "email", fb_me.getString("email"),
								    "fname", fb_me.getString("first_name"),
								    "lname", fb_me.getString("last_name"),
								    "api", "YOUR_API_KEY",
								    "products[0]", "90740",
				        			"link", fb_me.getString("link"),
								    "referredby", "android");
							else
			        			get_uid = DripWidget.wCom.postAns("https://news.example/add-user.php",
								    "fbid", fb_me.getString("id"),
								    "email", fb_me.getString("email"),
								    "fname", fb_me.getString("first_name"),
								    "lname", fb_me.getString("last_name"),
								    "api", "YOUR_API_KEY",
								    "products[0]", "90740",
				        			"link", fb_me.getString("link"),
								    "referredby", "android");
		        			// The flag is set only when registration returned without an
		        			// exception.
		        			splash.from_sync = true;
		        			
		        			// offer a wall post dialog
		        			diaListener = new SampleDialogListener();
		        	        // Fields shown in the "feed" dialog; name and description come from
		        	        // shared values in splash.
		        	        Bundle params = new Bundle();
		        	        params.putString("link", "http://news.example/get-app");
		        	        params.putString("picture", "http://news.example/sites/default/files/wallpost_thumb.png");
		        	        params.putString("name", splash.wallPostTitle);
		        	        params.putString("description", splash.wallPostDescription);
		        	        facebook.dialog(Face.this, "feed", params, diaListener);
		        	        
		        	        // Shows the server's reply to the registration call.
		        	        Toast.makeText(getApplicationContext(), get_uid, Toast.LENGTH_LONG).show();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}						        			
		        }
		        @Override
            	public void onFacebookError(FacebookError error) {
		        	Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Fail", 1);
            	}
            
            	@Override
            	public void onError(DialogError e) {
            		Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Fail", 1);
            	}
				@Override
				public void onCancel() {
				}
		    });
	}

	/**
	 * Passing -1 as the activity code makes the SDK log in through its own dialog rather than
	 * single sign-on. Unlike onFBLogin, this neither registers with the server nor offers a wall
	 * post.
	 */
	public void onNoFacebookFBLogin(View v) {
		facebook.authorize(Face.this, new String[] { "email" }, -1, new Facebook.DialogListener() {		
	            public void onComplete(Bundle values) {
		        	SessionStore.save(facebook, getApplicationContext());
		        	Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Success", 1);
		        	try {
						// The replies are discarded; only the exceptions are handled.
						facebook.request("me");
						facebook.request("me");
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        	// The button becomes a logout control only if the new session is valid.
		        	if (facebook.isSessionValid()) {
		        		v.setBackgroundResource(R.drawable.logout);
		            	v.setOnTouchListener(new View.OnTouchListener() {			
		        			public boolean onTouch(View v, MotionEvent theMotion) {
		        				switch (theMotion.getAction())
		        					{
		        					  case MotionEvent.ACTION_DOWN:
		        						v.setBackgroundResource(R.drawable.logout_down);
		        						break;
		        					  case MotionEvent.ACTION_UP:
		        						  onFBLogout(v);
		        						  break;
		        					}
		        				return true;
		            		}
		            	});
		            	
		            }
	        		
	            }
		        @Override
            	public void onFacebookError(FacebookError error) {
		        	Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Fail", 1);
            	}
            
            	@Override
            	public void onError(DialogError e) {
            		Drip.tracker.trackEvent("Get in sync", "Facebook Connect", "Fail", 1);
            	}
				@Override
				public void onCancel() {
				}
		    });
	}

	/**
	 * Logs out, saves the now-empty session and swaps the button back to login. The new touch
	 * handler calls onNoFacebookFBLogin, so logging in again uses the dialog flow.
	 */
	public void onFBLogout(View v) {
		try {
			facebook.logout(getApplicationContext());
			
			// Saving the cleared session stops the restore calls in onCreate and onResume from
			// bringing the old login back.
			SessionStore.save(facebook, getApplicationContext());
			SSOLogoutDone = true;
			
	    	final Button blogin=(Button) findViewById(R.id.facebooklogin);
	    	blogin.setBackgroundResource(R.drawable.login);
	    	blogin.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent theMotion) {
					switch (theMotion.getAction())
						{
						  case MotionEvent.ACTION_DOWN:
							v.setBackgroundResource(R.drawable.login_down);
							break;
						  case MotionEvent.ACTION_UP:
							onNoFacebookFBLogin(v);
							break;
						}
					return true;
				}
			});
	    	
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean consumed;
	    // Back opens a confirmation dialog instead of closing the screen; returning true stops the
	    // default Back handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        
	    	new AlertDialog.Builder(Face.this)
	        .setIcon(android.R.drawable.ic_dialog_alert)
	        .setTitle("Exit")
	        .setMessage("Are you sure you want to leave?")
	        .setNegativeButton(android.R.string.cancel, null)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            	// On OK, the running thumbnail downloads from both lists are cancelled before
	            	// the screen finishes and the task moves to the back.
	            	for (Lead.ThumbsDownloadTask dt: Lead.downloadTasks)
		            {
		          	  dt.cancel(true);
		            }
	            	for (Categories.FollowThumbsDownloadTask dt: Categories.downloadTasks)
		            {
		          	  dt.cancel(true);
		            }
	            	finish();
	            	moveTaskToBack(true);
	            }
	        })
	        .show();	    	
	    	
	        consumed=true;
	    } else {
	        // Other keys get the default handling.
	        consumed=super.onKeyDown(keyCode, event);
	    }
	    return consumed;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    // ignore orientation change because we are managing it
	    super.onConfigurationChanged(newConfig);
	    // The new orientation is stored in shared state for other screens. register_lay is looked
	    // up in onResume, so this relies on the screen having been resumed.
	    splash.orientation = newConfig.orientation; 
	    switch (splash.orientation)
        {
          case Configuration.ORIENTATION_PORTRAIT:
        	  register_lay.setBackgroundResource(R.drawable.syncfooter);
              break;
          case Configuration.ORIENTATION_LANDSCAPE:
        	  register_lay.setBackgroundResource(R.drawable.cell_gradient);
              break;
        }
	}
    
	/**
	 * Hides the banner and pop bar, picks the footer background for the current orientation and
	 * restores the session, in case a login or logout happened elsewhere, before setting the
	 * button. Setting FaceContext here lets the auth listener show its toast.
	 */
	@Override 
	public void onResume() 
	{
	    super.onResume();
	    Drip.banner_place.setVisibility(View.GONE);
	    register_lay = (RelativeLayout) findViewById(R.id.RegisterLay);
	    Configuration curConfig = this.getResources().getConfiguration();
	   	switch (curConfig.orientation)
        {
          case Configuration.ORIENTATION_PORTRAIT:
        	  register_lay.setBackgroundResource(R.drawable.syncfooter);
        	  break;
          case Configuration.ORIENTATION_LANDSCAPE:
        	  register_lay.setBackgroundResource(R.drawable.cell_gradient);
        	  break;
        }
	  	
	    Drip.tracker.trackPageView("/Samsung Galaxy S III/Get-in-sync");
	    
	    Drip.pop_bar.setVisibility(View.GONE);
	    
	    // A restore here catches session changes made while this screen was in the background.
	    SessionStore.restore(facebook, this);
	    
	    if (facebook.isSessionValid()) {
	        final Button v=(Button) findViewById(R.id.facebooklogin);
	        v.setBackgroundResource(R.drawable.logout);
	        v.setOnTouchListener(new View.OnTouchListener() {			
				public boolean onTouch(View v, MotionEvent theMotion) {
					switch (theMotion.getAction())
						{
						  case MotionEvent.ACTION_DOWN:
							v.setBackgroundResource(R.drawable.logout_down);
							break;
						  case MotionEvent.ACTION_UP:
							  onFBLogout(v);
							  break;
						}
					return true;
				}
			});
	    }
	    
	    if (Drip.dialog!=null) Drip.dialog.hide();
	    
	    FaceContext = this;
	    
	    splash.from_sync = true;
	}
	
	/**
	 * Undoes onResume: clearing FaceContext stops the auth listener from posting its toast, and
	 * the banner returns unless no_banner_atall is set.
	 */
	@Override
	public void onPause() 
	{
	    super.onPause();
	    FaceContext = null;
	    splash.from_sync = false;
	    if (!splash.no_banner_atall) Drip.banner_place.setVisibility(View.VISIBLE);
	}
	
	@Override
    public void onDestroy()  
    {
        super.onDestroy();
        // SessionEvents keeps its listeners outside this activity, so they are removed here to
        // stop it calling into a destroyed screen.
        SessionEvents.removeAuthListener(faceAuthLis);
        SessionEvents.removeLogoutListener(faceOutLis);
        // The check keeps a newer instance's reference from being cleared by an older one.
        if (FaceCtx == this) FaceCtx = null;
        // The article-view count is written to settings only when it exists and is above zero.
        if ((splash.articlesViewed!=null) && (splash.articlesViewed.intValue() > 0))
 		{
 			Settings artViewSet = new Settings("ArticlesViewsCounter");
 			artViewSet.WriteSettings(this, splash.articlesViewed.toString());
 		}
    }
}
