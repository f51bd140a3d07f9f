package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.teldera.isubway.model.Place;
import uk.co.teldera.isubway.model.SearchableLocation;

@RunWith(RobolectricTestRunner.class)
public class PlaceHelperTest {

    @Test
    public void distanceIsInMetres() {
        // Tokyo Station to Shinjuku Station: about 6.1 km
        int d = PlaceHelper.distanceMetres(35.681236, 139.767125, 35.690921, 139.700258);
        assertTrue(String.valueOf(d), d > 6000 && d < 6200);
        assertEquals(0, PlaceHelper.distanceMetres(35.0, 139.0, 35.0, 139.0));
    }

    @Test
    public void taggedPlaceIsStoredReadAndCleared() {
        Place place = new Place();
        place.setName("Office");
        place.setLatitude(35.5);
        place.setLongitude(139.5);
        place.setLocationTag("work");
        PlaceHelper.storeTaggedPlace(place);

        SearchableLocation work = PlaceHelper.getWorkPlace();
        assertEquals("Office", work.getTitle());
        assertEquals("35.5,139.5", work.getLocation());
        assertEquals("Office", PlaceHelper.getTaggedPlaceTitle("work"));
        assertNull(PlaceHelper.getHomePlace());
        assertEquals(1, PlaceHelper.getTaggedPlaces().size());

        PlaceHelper.clearTaggedPlace("work");
        assertNull(PlaceHelper.getWorkPlace());
        assertFalse(PlaceHelper.isTaggedAs(work, "work"));
    }
}
