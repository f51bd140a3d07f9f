/*
 * Builds a typed journey leg from one supplier JSON object. For supplier TFL, create makes an
 * UndergroundLeg or a BusLeg according to mode. Supplier UBER gives an UberLeg, mode WALK gives a
 * WalkLeg, and anything else gives a plain Leg. Subclass fields are read from that same object.
 * Every leg then gets the object itself, its passenger type and the cheapest journey.
 */
package app.journey.legs;

import org.json.JSONObject;

public class Leg {

    /**
     * Holds the same object as supplierInfo; create sets both at the end.
     */
    public JSONObject rawJourney;
    public String passengerType;

    public JSONObject supplierInfo;
    public JSONObject cheapestJourney;

    /**
     * supplierInfo must not be null, because it is dereferenced at once. Matching ignores case,
     * and missing keys read as an empty string or 0. For example, a TFL object without "mode"
     * yields a plain Leg, and a bus leg without "duration" gets duration 0.
     */
    public static Leg create(JSONObject fastestJourneyObject, JSONObject cheapestJourneyObject, JSONObject supplierInfo)
    {
        Leg newLeg = new Leg();

        // TFL
        if (supplierInfo.optString("supplier").equalsIgnoreCase("TFL")) {

            // Underground
            if (supplierInfo.optString("mode").equalsIgnoreCase("UNDERGROUND")) {

                UndergroundLeg undergroundLeg = new UndergroundLeg();
                newLeg = undergroundLeg;

                undergroundLeg.ticketType = supplierInfo.optString("ticket_type");
                undergroundLeg.ticketTime = (supplierInfo.optString("ticket_time"));
                undergroundLeg.exactCost = supplierInfo.optInt("exact_cost");

                newLeg.passengerType = (supplierInfo.optString("passenger_type"));
            }

            // Bus
            else if (supplierInfo.optString("mode").equalsIgnoreCase("BUS")) {

                BusLeg busLeg = new BusLeg();
                newLeg = busLeg;

                newLeg.passengerType = (supplierInfo.optString("passenger_type"));
                supplierInfo.optString("ticket_type");
                busLeg.estimatedCost = supplierInfo.optInt("estimated_cost");
                busLeg.duration = supplierInfo.optInt("duration");
            }

        }

        // Uber
        else if (supplierInfo.optString("supplier").equalsIgnoreCase("UBER"))
        {
            newLeg = new UberLeg();
        }

        // Walking
        else if (supplierInfo.optString("mode").equalsIgnoreCase("WALK"))
        {
            WalkLeg walkLeg = new WalkLeg();
            newLeg = walkLeg;

            walkLeg.duration = supplierInfo.optInt("duration");
            supplierInfo.optString("mode");
        }

        // Set the raw Journey and general leg info
        newLeg.rawJourney = supplierInfo;
        // Overwrites the passenger type already set in the underground and bus branches with the
        // same value. This is how walking, Uber and plain legs get it as well.
        newLeg.passengerType = supplierInfo.optString("passenger_type");
        supplierInfo.optString("mode");
        supplierInfo.optString("supplier");

        // Save original json leg and cheapest journey
        newLeg.supplierInfo = supplierInfo;
        // Stored as passed; null is allowed and is kept as is.
        newLeg.cheapestJourney = cheapestJourneyObject;

        // Return created Leg
        return newLeg;
    }

}
