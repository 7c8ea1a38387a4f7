package location;

/**
 * This class represents a geographic fix. A fix consists of a latitude, a
 * longitude, an accuracy and a time. Positive latitude stands for northern
 * hemisphere, negative latitude for southern hemisphere. Positive longitude
 * describes a position in the eastern hemisphere, and a negative value stands
 * for a position on the western hemisphere.
 */
public class LocationFix {

	/**
	 * Latitude in degree. Positive latitude is northern hemisphere,
	 * negative latitude is southern.
	 */
	private double latitude;

	/**
	 * Longitude in degree. Positive longitude is eastern, negative longitude is
	 * western hemisphere.
	 */
	private double longitude;

	/**
	 * Inaccuracy of the position.
	 */
	private double accuracy;

	/**
	 * The time when this fix has been obtained, given in seconds after
	 * 1970, January 1, 00:00:00 GMT.
	 */
	private long time;

	/**
	 * Create a position object with latitude, longitude, accuracy and time. Latitude
	 * and longitude are in degree.
	 * @param latitude
	 * 			The vertical coordinate, that is the northwards value.
	 * @param longitude
	 * 			The horizontal coordinate, that is the eastwards value.
	 * @param accuracy
	 * 			The inaccuracy of the value.
	 * @param time
	 * 			The time the fix was obtained.
	 */
	public LocationFix(double latitude, double longitude, double accuracy, long time) {
		this.latitude = latitude;
		this.longitude = longitude;
		// LocationFinder reads this as meters when it offsets the point; zero means a single
		// point.
		this.accuracy = accuracy;
		// Seconds since 1970, not milliseconds; LocationFinder divides Location time by 1000.
		this.time = time;
	}

	/**
	 * Get the accuracy of the position. Higher values mean less accuracy.
	 * 
	 * @return The accuracy of the fix.
	 */
	public double getAccuracy() {
		// LocationFinder uses this value as a distance in meters when testing bounds.
		return this.accuracy;
	}

	/**
	 * Get the latitude of the current position fix in degree and decimals, where
	 * any positive latitude means a position in northern direction, and any
	 * negative latitude describes a position in southern direction.
	 * 
	 * @return The vertical coordinate of the current fix.
	 * @see android.location.Location#getLatitude()
	 */
	public double getLatitude() {
		return this.latitude;
	}

	/**
	 * Get the longitude of the current position fix in degree and decimals, where
	 * any positive longitude means a position in eastern direction, and any
	 * negative longitude describes a position in western direction.
	 * 
	 * @return The horizontal coordinate of the current fix.
	 * @see android.location.Location#getLongitude()
	 */
	public double getLongitude() {
		return this.longitude;
	}
}
