package app.drawer;

/**
 * Marker interface for the object that receives drawer item clicks.
 */
public interface DrawerHost {
}
