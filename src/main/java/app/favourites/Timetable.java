/*
 * Holds one timetable's label, note, active flag and separate weekday and weekend departure lists.
 * TimeComparator orders entries by their "HH:mm" time, and parseTime moves times before noon to
 * the next day so late-night services sort after evening ones. When either time fails to parse,
 * the comparator falls back to plain string order.
 */
package app.favourites;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class Timetable {
    public boolean active;
    public String label;
    public String note;

    public final ArrayList<TimetableEntry> weekdayEntries = new ArrayList<>();
    public final ArrayList<TimetableEntry> weekendEntries = new ArrayList<>();

    public class TimeComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            String s1 = ((TimetableEntry) o1).time;
            String s2 = ((TimetableEntry) o2).time;

            Calendar cal1 = parseTime(s1);
            Calendar cal2 = parseTime(s2);

            if (cal1 != null && cal2 != null) {
                // The gap between two parsed times is under two days, so the millisecond
                // difference fits in an int.
                return (int) (cal1.getTimeInMillis() - cal2.getTimeInMillis());
            }

            // Fall back on string value
            return ((TimetableEntry) o1).time.compareTo(((TimetableEntry) o2).time);
        }
    }

    public static Calendar parseTime(String time) {
        Calendar result = null;

        try {
            // A new formatter per call; SimpleDateFormat instances are not safe to share across
            // threads.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
            result = Calendar.getInstance(Locale.getDefault());
            result.setTime(sdf.parse(time));

            int hour = result.get(Calendar.HOUR_OF_DAY);
            // E.g. "00:30" gets a day added while "23:10" does not, so 00:30 sorts after 23:10.
            if (hour < 12) {
                // Add a day onto times between midnight and midday, to allow
                // it to appear at the end of the list
                result.add(Calendar.DAY_OF_MONTH, 1);
            }

        } catch (Exception e) {
            // Unparsable text returns null, which makes the comparator use string order.
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
