/*
 * Holds an underground leg's ticket type, ticket time and exact cost, filled by Leg.create.
 */
package app.journey.legs;

public class UndergroundLeg extends Leg {

    public String ticketType;
    public String ticketTime;
    public int exactCost;
}
