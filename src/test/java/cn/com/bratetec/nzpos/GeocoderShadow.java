/*
 * Replaces Geocoder's reverse lookup, so every instance answers from one static list that a test
 * sets.
 */
package cn.com.bratetec.nzpos;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's geocoder: every Geocoder answers with the addresses the host set here (Robolectric's
 * own shadow keeps them per instance, out of the test's reach).
 */
@Implements(Geocoder.class)
public class GeocoderShadow {
    static List<Address> addresses = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns at most maxResults entries as a view of the list: one address with maxResults 5
        // gives that one, and an empty list gives an empty result.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }
}
