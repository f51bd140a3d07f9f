package app.drawer;

/**
 * A basic {@link DrawerItem}.
 */
public class DrawerItemBasic extends DrawerItem {
}
