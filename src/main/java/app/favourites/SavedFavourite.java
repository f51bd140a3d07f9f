package app.favourites;

/**
 * Key, url and label of one stored favourite entry.
 */
public class SavedFavourite {

    public String key;
    public String url;
    public String label;

}
