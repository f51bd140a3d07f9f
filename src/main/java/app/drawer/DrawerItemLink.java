package app.drawer;

/**
 * An extension of {@link DrawerItem} with an icon name and primary and secondary text.
 */
public class DrawerItemLink extends DrawerItem {
    /**
     * Extra fields that only DrawerItemLink items carry.
     */
    public String iconName;
    public String primaryText;
    public String secondaryText;
}
