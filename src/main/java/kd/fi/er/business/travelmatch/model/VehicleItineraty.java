/*
 * A vehicle itinerary (交通行程) that is attached to one leg of a trip. TravelRecord keeps the
 * itineraries attached to it in its vehicleItineratys list.
 */
package kd.fi.er.business.travelmatch.model;

import java.io.Serializable;

public class VehicleItineraty implements Serializable {
	private static final long serialVersionUID = 1L;
}
