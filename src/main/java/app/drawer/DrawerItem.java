package app.drawer;

/**
 * Base class for items in the navigation drawer.
 */
public class DrawerItem {
    public int sortOrder;
    /**
     * Matched against the R.id drawer ids to pick the analytics event and navigation target.
     */
    public int itemId;
    public String label;
    public boolean selected = false;
}
