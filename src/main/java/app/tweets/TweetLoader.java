/*
 * Handles the tweet HTTP response. onResponseReceived parses response.tweets into Tweet objects
 * with parseTweets. If the loader is still active and has a listener, it replaces the list of the
 * TwitterStatusFragment's adapter, notifies the adapter and refreshes the empty state. A failed
 * request only refreshes the empty state, and JSON that does not parse leaves the view untouched.
 * Both callbacks cast the listener to TwitterStatusFragment, so it must be one.
 */
package app.tweets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.http.HttpRequest;
import app.support.Logger;
import app.ui.screens.TwitterStatusFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TweetLoader implements HttpRequest.Listener {
	
	public interface TweetListener
    {
	
	}

	/**
	 * While true, results reach the listener; once false, later responses and failures are
	 * dropped.
	 */
	public boolean active = true;
	public TweetListener listener;
	public HttpRequest request;
	
	public TweetLoader(TweetListener tweetListener)
	{
		this.listener = tweetListener;
	}
	
	// get a list of tweets from a JSON array
	public static ArrayList<Tweet> parseTweets(JSONArray jsonTweets) throws JSONException
	{
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		
		// for each tweet
		for(int i=0; i<jsonTweets.length(); i++)
		{
			// parse JSON
			JSONObject tweetObj = jsonTweets.getJSONObject(i);
			
			Tweet tweet = new Tweet();
			
			// user info
			tweet.userName = tweetObj.getString("user");
			// An empty or missing hi-res icon falls back to icon-url. That key must exist, or
			// JSONException aborts the whole batch, not just this tweet.
			String hires = tweetObj.optString("icon-url-hires");
			
			if (hires != null && hires.length() > 0) {
				tweet.iconUrl = hires;
			}
			else {
				tweet.iconUrl = tweetObj.getString("icon-url");
			}

			// tweet id and age in seconds
			String oldDateStr = tweetObj.getString("id");
			// Date.parse turns the created-date text into epoch milliseconds, so this is the age
			// in whole seconds and is negative for a future date. Text it cannot parse throws
			// IllegalArgumentException, which the JSONException catch in onResponseReceived does
			// not handle.
			long oldEpochTime = (System.currentTimeMillis() - Date.parse(tweetObj.getString("created-date"))) / 1000;

			// is it in the future
			boolean futureDate = false;
			if (oldEpochTime < 0) {
				futureDate = true;
			}
			
			// format the time
			long epochTime = (System.currentTimeMillis() - Date.parse(tweetObj.getString("created-date"))) / 1000;
			String timeFormatted = "";
			// A future date shows the full day, month, year, hours and minutes in UK order instead
			// of an age.
			if (epochTime < 0 || futureDate == true) {
				SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.UK);
				Date date = new Date(Date.parse(tweetObj.getString("created-date")));
				timeFormatted = format.format(date);
			}
			else {
				// Integer division truncates before Math.round, so an age of 45 gives "45s", 150
				// gives "2m" and 7300 gives "2h". An age of 90000 or more shows only the date.
				if (epochTime < 60) {
					timeFormatted = epochTime + "s";
				}
				else if (epochTime < 60*60) {
					timeFormatted = Math.round(epochTime / 60) + "m";
				}
				else if(epochTime < 24*3600) {
					timeFormatted = Math.round(epochTime / 3600) + "h";
				}
				else {
					SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy", Locale.UK);	
					Date date = new Date(Date.parse(tweetObj.getString("created-date")));
					timeFormatted = format.format(date);
				}
			}
			// store the formatted time
			tweet.timeAgo = timeFormatted;

			// text
			tweet.text = tweetObj.getString("text").replace("&amp;", "&");

			// add the tweet to the list
			tweets.add(tweet);
		}
		
		// done
		return tweets;
	}

	@Override
	public void onRequestFailed(HttpRequest request, Exception exception)
	{
        Logger.error("MXTWEETREQUEST", "Tweet Request Failed, poor connection?");
		exception.printStackTrace();
		
		// update the view with the error
		if(active && listener != null)
        {
            // Any other TweetListener implementation throws ClassCastException here.
            TwitterStatusFragment statusFragment = (TwitterStatusFragment)listener;
            statusFragment.updateEmptyState();
        }

	}

	@Override
	public void onResponseReceived(HttpRequest request, String response)
	{
		// get the list of tweets
		ArrayList<Tweet> tweets;
		try
		{
			// get first array
			JSONObject jsonResponse = new JSONObject(response);
			// Expects an object of the form {"response": {"tweets": [...]}}; a missing key throws
			// JSONException, and the method returns before touching the view.
			JSONArray jsonTweets = jsonResponse.getJSONObject("response").getJSONArray("tweets");
			tweets = TweetLoader.parseTweets(jsonTweets);
			
			// log
			Logger.info("MXJSON", jsonTweets.toString());
		
		} catch (JSONException error) {

			// malformed response, leave the view unchanged
			return;
		}

		// update the view
		if(active && listener != null)
		{
            TwitterStatusFragment statusFragment = (TwitterStatusFragment)listener;

            TweetAdapter adapter = statusFragment.tweetAdapter;
            ArrayList<Tweet> tweets1 = adapter.tweets;

            // Refilling in place keeps the adapter's final list object, which getItemCount and
            // onBindViewHolder read directly.
            tweets1.clear();
            tweets1.addAll(tweets);
            // Refreshes every row, because this call does not track which individual items
            // changed.
            adapter.notifyDataSetChanged();

            statusFragment.updateEmptyState();
		}
		
	}

}
