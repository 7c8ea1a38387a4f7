package app.geo;

import messages.MessageCatalog;

/**
 * One zone of the customization's location settings: a rectangle in degrees, given by its
 * southern and northern latitude and its western and eastern longitude.
 */
public class BoundsEntry extends MessageCatalog {

    public double getMinLatitude() {
        return degrees("minLatitude");
    }

    public double getMaxLatitude() {
        return degrees("maxLatitude");
    }

    public double getMinLongitude() {
        return degrees("minLongitude");
    }

    public double getMaxLongitude() {
        return degrees("maxLongitude");
    }

    private double degrees(String name) {
        return Double.parseDouble(getString(name));
    }
}
