/*
 * One departure: its time text, destination, and a skipped flag that starts false.
 */
package app.favourites;

public class TimetableEntry {

    public boolean skipped = false;
    public String time;
    public String destination;
}
