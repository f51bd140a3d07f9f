/*
 * Holds one predicted vehicle arrival, filled by setters that normalise raw feed strings and read
 * back by getters. The line name is cut at its colon and the platform is cut to its first word.
 * Clock times become second offsets from the request time, with -2 when no time was given and 0
 * when a time can't be parsed.
 */
package uk.co.teldera.isubway.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Arrival implements Serializable {

    private String line;
    private String platform;
    private String currentLocation;
    private String departingToStop;
    private String nextStop;
    private String status;
    private boolean isScheduled;

    private int eta;

    private int etd;

    public String getLine() { return line; }

    public String getPlatform() {
        return this.platform;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public String getDepartingToStop() { return departingToStop; }

    public int getEta() {
        return this.eta;
    }

    public int getEtd() {
        return this.etd;
    }

    public boolean isScheduled() {
        return this.isScheduled;
    }

    public String getStatus() {
        return this.status;
    }

    public void setCurrentLocation(String vehicle_location) {
        this.currentLocation = vehicle_location;
    }

    public void setDepartingToStop(String departingToStop) {
        this.departingToStop = departingToStop;
    }

    public void setLine(String line) {
        // "Northern: Bank branch" keeps "Northern"; text with no colon, or with a colon at index
        // 0, gives an empty line.
        final int bulletPosition = line.indexOf(":");
        if (bulletPosition > 0) {
            this.line = line.substring(0, bulletPosition);
        } else {
            this.line = "";
        }
    }

    public void setEta(String eta, String requestDate) {
        if (eta != null && !"".equals(eta)) {
            this.eta = secondsBetween(eta, requestDate);
        } else {
            // -2 marks a missing time, which keeps it apart from 0, the value secondsBetween
            // returns on a parse error.
            this.eta = -2;
        }
    }

    public void setEtd(String etd, String requestDate) {
        if (etd != null && !"".equals(etd)) {
            this.etd = secondsBetween(etd, requestDate);
        } else {
            this.etd = -2;
        }
    }

    /**
     * Both strings are parsed with the same pattern, and dividing by 1000 gives whole seconds. For
     * example, start 23:50:00 and end 00:05:00 give 300 - 85800 = -85500, which is below -43200,
     * so 86400 is added to give 900.
     */
    public final int secondsBetween(String endTime, String startTime) {
        try {
            SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            long timeInMSStart = time.parse(startTime).getTime() / 1000;
            long timeInMSEnd = time.parse(endTime).getTime() / 1000;

            long diff = (timeInMSEnd - timeInMSStart);
            // Times carry no date: a gap of more than half a day backwards means the end time is past midnight
            if (diff < -12 * 60 * 60) {
                diff += 24 * 60 * 60;
            }
            return (int) diff;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void setNextStop(String nextStop) {
        this.nextStop = nextStop;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setPlatform(final String platform) {
        // Keeps only the text before the first run of whitespace, e.g. "Westbound Platform 3"
        // becomes "Westbound".
        this.platform = platform.split("\\s+")[0];
    }

    public void setScheduled(final boolean scheduled) {
        this.isScheduled = scheduled;
    }
}
