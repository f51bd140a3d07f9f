/*
 * Plain holder for one tweet's text, formatted age, user name and icon URL.
 */
package app.tweets;

public class Tweet {
	
	public String text;
	public String timeAgo;
	public String userName;
	public String iconUrl;

}
