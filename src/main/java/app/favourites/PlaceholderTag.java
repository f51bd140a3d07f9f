/*
 * Empty class, used only as the parameter type of the view holder constructors.
 */
package app.favourites;

public class PlaceholderTag {
}
