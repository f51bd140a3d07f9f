/*
 * RecyclerView adapter that shows each tweet in its own list as one tweet_item row. It turns
 * mentions, hashtags and web addresses in the text into links. Owners fill the public tweets list
 * and then call notifyDataSetChanged, as TweetLoader does. As Linkify's transform filter, it
 * reduces each matched mention or hashtag to the captured name, so each link becomes the base URL
 * plus that name.
 */
package app.tweets;

import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.teldera.tokyometro.R;

public class TweetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Linkify.TransformFilter
{

    /**
     * Group 1 captures the name after @ or # (letters, digits, underscore and hyphen);
     * transformUrl returns it.
     */
    public final Pattern mentionPattern = Pattern.compile("@([A-Za-z0-9_-]+)");
    public final Pattern hashtagPattern = Pattern.compile("#([A-Za-z0-9_-]+)");

    public final Context context;

	public final ArrayList<Tweet> tweets = new ArrayList<Tweet>();
	
	public TweetAdapter(Context context)
    {
        this.context = context;
    }

    public class TweetViewHolder extends RecyclerView.ViewHolder {

        public final RoundedImageView profileImage;
        public final TextView userScreenName;
        public final TextView tweetTime;
        public final TextView tweetText;

        private TweetViewHolder(View view)
        {
            super(view);

            profileImage = (RoundedImageView)view.findViewById(R.id.profile_image);
            userScreenName = (TextView)view.findViewById(R.id.user_screen_name);
            tweetTime = (TextView)view.findViewById(R.id.tweet_time);
            tweetText = (TextView)view.findViewById(R.id.tweet_text);
        }
    }

	@Override
	public int getItemCount() {
		return tweets.size();
	}
	
	@Override
	public long getItemId(int position) {
	    if(tweets != null) {
	        Tweet tweet = tweets.get(position);
	        if(tweet != null) {
	            // Ids come from the text's hash, so two tweets with the same text share an id, and
	            // a null text throws.
	            return tweet.text.hashCode();
	        }else{
	            return 0L;
	        }
	        
	    }else{
	        return 0L;
	    }
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int pos)
	{
		final Tweet tweet = tweets.get(pos);
        final TweetViewHolder holder = (TweetViewHolder)viewHolder;
		
		// A null entry binds nothing, so a recycled row keeps showing whatever it held before.
		if(tweet != null)
		{

            Glide.with(context).load(tweet.iconUrl).into(holder.profileImage);

            holder.userScreenName.setText(tweet.userName);
            Linkify.addLinks(holder.userScreenName, mentionPattern, "http://www.twitter.com/", null, this);

            holder.tweetTime.setText(tweet.timeAgo);

            // setText must come before addLinks, because setting new text drops any spans added
            // earlier.
            holder.tweetText.setText(tweet.text);
            // WEB_URLS must run before the pattern calls: this mask form removes existing URL
            // spans, while the pattern form only adds new ones.
            Linkify.addLinks(holder.tweetText, Linkify.WEB_URLS);
            Linkify.addLinks(holder.tweetText, mentionPattern, "http://www.twitter.com/", null, this);
            Linkify.addLinks(holder.tweetText, hashtagPattern, "http://www.twitter.com/search/", null, this);


        }
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
	{
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.tweet_item, viewGroup, false);

		return new TweetViewHolder(v);
	}

	@Override
	public String transformUrl(Matcher match, String url)
    {
        // For example, for the match "@someone" this returns "someone", which Linkify then joins
        // to the scheme prefix.
        return match.group(1);
    }
}
