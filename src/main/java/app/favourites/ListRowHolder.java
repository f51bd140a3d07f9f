/*
 * Empty base type. Each row class subclasses it to hold its own view references.
 */
package app.favourites;

public abstract class ListRowHolder {
}
