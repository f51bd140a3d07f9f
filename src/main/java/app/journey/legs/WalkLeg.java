/*
 * Holds a walking leg's duration, read from the supplier's duration field by Leg.create.
 */
package app.journey.legs;

public class WalkLeg extends Leg {

    public int duration;

}
