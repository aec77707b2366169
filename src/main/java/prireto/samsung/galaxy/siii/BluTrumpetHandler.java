/*
 * Opens a campaign link through an ad-tracking API before sending the user on. launch shows a
 * progress dialog and runs process on a background thread: it builds the API URL from the link if
 * none was given, fetches a JSON response, reads the impression and click tracking URLs, requests
 * the impression URL, then follows the click URL's redirects and opens the final address with
 * ACTION_VIEW. Any failure logs a tracker event and opens the original URL instead. The dialog is
 * always dismissed on the thread that called launch.
 */
package prireto.samsung.galaxy.siii;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/////////////////////////////////////////////////////////////////////////////////////////////////
///**************************************** BluTrumpet *****************************************///
/////////////////////////////////////////////////////////////////////////////////////////////////
public class BluTrumpetHandler
{
	/**
	 * apiURL stays null unless the constructor is told the URL already is the API link;
	 * impressionURL and clickURL are filled by apiResponseParser and used straight after it in
	 * process.
	 */
	private String apiURL, url, clickURL, impressionURL;
	private ProgressDialog loading;
	private boolean done, error;

	/**
	 * With isAPIonly the URL is used as the API request directly and generateApiLink is never
	 * needed.
	 */
	public BluTrumpetHandler(String url, boolean isAPIonly)
	{
		if(isAPIonly)
		{
			apiURL = url;
		}
		
		this.url = url;
		sc = new serverCom();
	}
	
	/**
	 * True when the campaign host appears anywhere in the URL, including after a '#'.
	 */
	public boolean isCampaign()
	{
		return url.contains("apps.blutrumpet.com");
	}
	
	private void generateApiLink(Context ctx) throws Exception
	{
		
		String apiURL = "", platform = "";
		String xid = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		String randomNum = String.valueOf(new Random().nextInt());
		
        platform = "android";
        
        Pattern pattern = Pattern.compile("#(http://apps\\.blutrumpet.com/.*)");
        Matcher matcher = pattern.matcher(url);
        if(matcher.find())
        {
        	apiURL = matcher.group(1);
        }
        else
        {
        	throw new Exception("bluetrumpt link was not found");
        }

        // Fill in the placeholders, or append the parameters when the link has none
        if(apiURL.contains("{UDID_OR_ANDROID_ID}"))
        {
        	apiURL = apiURL.replace("{UDID_OR_ANDROID_ID}", xid);
        }
        else
        {
        	apiURL += "&xid=" + xid;
        }
        
    	if(apiURL.contains("{PLATFORM}"))
    	{
    		apiURL = apiURL.replace("{PLATFORM}", platform);
    	}
        else
        {
        	apiURL += "&c.userplatform=" + platform;
        }
    	
    	if(apiURL.contains("{RANDOM_NUMBER}"))
    	{
    		apiURL = apiURL.replace("{RANDOM_NUMBER}", randomNum);
    	}
        else
        {
        	apiURL += "&cb=" + randomNum;
        }
    	
    	this.apiURL = apiURL;
	}
	
	public void launch(final Context ctx)
	{
		// Indeterminate, so no progress value is ever set; the finally block below dismisses it.
		loading = ProgressDialog.show(ctx, "", "Loading. Please wait...", true);
		// Created on the calling thread, so posted runnables run there; launch must therefore be
		// called from a thread with a Looper, such as the UI thread.
		handler = new Handler();
		
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					process(ctx);
					done = true;
				}
				catch(Exception e)
				{
					// Any failure in process, including a JSON or network error, falls back to
					// opening the original URL so the user still reaches the link.
					error = true;
					Drip.tracker.trackEvent("Outbound Traffic", "BluTrumpet Error", url, 1);
					
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					ctx.startActivity(browserIntent);
				}
				finally
				{
					// The dialog belongs to the launching thread, so its dismissal is posted back
					// there instead of being done on this worker thread.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							loading.dismiss();
						}
					});
				}
			}
		}.start();
	}
	private void process(Context ctx) throws Exception
	{
		// Built once; later calls reuse the stored API link.
		if(apiURL == null)
		{
			generateApiLink(ctx);
		}
		
		String apiResult = sc.getAns(apiURL, "", "");
		apiResponseParser(apiResult);
		
		// Report the impression
		sc.getAns(impressionURL, "", "");
		
		// The click URL's redirects are followed to the last address reached, which is then opened
		// with ACTION_VIEW.
		String googlePlayURL = redirectToGooglePlay(clickURL);
		
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayURL));
		ctx.startActivity(browserIntent);
	}
	private Handler handler;
	private serverCom sc;
	
	/**
	 * The response text is parsed as JSON and the tracking object of the first creative of the
	 * first ad is read; a missing key or empty array throws JSONException, which launch turns into
	 * the browser fallback.
	 */
	private void apiResponseParser(String json) throws JSONException
	{   
		JSONObject data = new JSONObject(json);
		JSONObject track = data.getJSONObject("ads").getJSONArray("ad").getJSONObject(0).getJSONArray("creative").getJSONObject(0).getJSONObject("tracking");
		
		impressionURL = track.getString("impression");
		clickURL = track.getString("click");
	}
	
    public static String playToMarketProtocol(String clickURL)
    {
    	if(clickURL.contains("https://play.google.com/store/apps/"))
		{
			clickURL = clickURL.replace("https://play.google.com/store/apps/", "market://");
		}
    	if(clickURL.contains("http://play.google.com/store/apps/"))
		{
			clickURL = clickURL.replace("http://play.google.com/store/apps/", "market://");
		}
		
		return clickURL;
    }

    // Follows Location headers by hand until none is left, returning the last URL reached
    public static String redirectToGooglePlay(String clickURL)
    {
		// Automatic redirects are turned off below so each Location header can be read, and the
		// method recurses on the last one. Any error, including a response without Location, ends
		// the chain and returns the URL reached so far, e.g. A redirecting to B, which answers
		// without Location, returns B.
		HttpGet request = new HttpGet(clickURL);
		DefaultHttpClient http_client = new DefaultHttpClient();
		HttpClientParams.setRedirecting(http_client.getParams(), false);

		try
		{
			HttpResponse response = http_client.execute(request);

			Header[] locationHeader = response.getHeaders("Location");

			if(locationHeader != null && locationHeader.length != 0)
			{
				String redirectUrl = locationHeader[locationHeader.length-1].getValue();		
				clickURL = redirectToGooglePlay(redirectUrl);
			}
			else
			{
				throw new Exception("Location header was not found");
			}

		}
		catch(Exception e) {  }

		return clickURL;
    }
    
    public boolean isReady()
    {
    	return done;
    }
    
    public boolean isError()
    {
    	return error;
    }
}
