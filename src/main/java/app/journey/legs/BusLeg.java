/*
 * Holds a bus leg's duration and estimated cost, which Leg.create fills from the supplier object.
 */
package app.journey.legs;

public class BusLeg extends Leg {

    public int duration;
    public int estimatedCost;
}
