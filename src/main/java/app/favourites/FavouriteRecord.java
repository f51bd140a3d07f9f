/*
 * Plain holder for one favourite: ids, name, type, link and tagged flag.
 */
package app.favourites;

public class FavouriteRecord {

    public String id;
    public String name;
    public String type;
    public String url;
    public String stopCode;
    public String lineCode;
    public boolean isTagged;

}
