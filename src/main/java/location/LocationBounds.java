package location;

/**
 * This class represents a rectangle in geographic coordinates, marked by its
 * minimum and maximum latitude and longitude.
 */
public class LocationBounds {

	/**
	 * Smallest latitude in the range. This is the southern border.
	 */
	private double minLatitude;
	
	/**
	 * Smallest longitude in the range. This is the western border.
	 */
	private double minLongitude;
	
	/**
	 * Upper latitude range. This is the northern border.
	 */
	private double maxLatitude;
	
	/**
	 * Largest longitude in the range. This is the eastern border.
	 */
	private double maxLongitude;

	/**
	 * Creates the rectangle from its southern, western, northern and eastern borders.
	 * @param minLatitude 
	 * 			Smallest latitude value.
	 * @param minLongitude
	 * 			Westernmost longitude.
	 * @param maxLatitude
	 * 			Northernmost latitude.
	 * @param maxLongitude
	 * 			Easternmost longitude.
	 */
	public LocationBounds(double minLatitude, double minLongitude, 
			double maxLatitude, double maxLongitude) {
		// Values are stored without checks; LocationFinder checks them before use.
		this.minLatitude = minLatitude;
		this.minLongitude = minLongitude;
		this.maxLatitude = maxLatitude;
		// Borders are in degrees; maxLongitude must exceed minLongitude to pass the checks in
		// LocationFinder.
		this.maxLongitude = maxLongitude;
	}

	/**
	 * Get the maximum longitude.
	 */
	public double getMaxLongitude() {
		return this.maxLongitude;
	}

	/**
	 * Get the maximum latitude in degree.
	 */
	public double getMaxLatitude() {
		return this.maxLatitude;
	}

	/**
	 * Get the minimum latitude.
	 * 
	 */
	public double getMinLatitude() {
		return this.minLatitude;
	}

	/**
	 * Get the minimum longitude.
	 * 
	 */
	public double getMinLongitude() {
		return this.minLongitude;
	}
}
