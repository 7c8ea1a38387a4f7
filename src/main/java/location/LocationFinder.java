package location;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Searches for a current location and checks locations against a set of boundaries.
 */
public class LocationFinder {

	/**
	 * Listens for location updates. In case an update arrives, it is stored and
	 * the main class is notified using the lock object.
	 */
	private class LocationCollector implements LocationListener {

		/**
		 * The owning finder, whose lock guards lastLocation and is notified on each update.
		 */
		private LocationFinder finder;
		
		/**
		 * Position that was received most recently.
		 */
		private Location lastLocation;
		
		protected LocationCollector(LocationFinder finder) {
			this.finder = finder;
		}
		
		/**
		 * Get the last location. Note that this value can be null.
		 * @see LocationFinder#toFix(Location)
		 * @return 
		 *		The position that was received most recently.
		 */
		public Location getLastLocation() {
			// Read by the waiting thread while it holds the finder's lock.
			return this.lastLocation;
		}
		
		@Override
		public void onLocationChanged(Location location) {
			// set the last position value, and signal the matter to the main class
			synchronized (this.finder.lock) {
				this.lastLocation = location;
				// Wakes the waiting loop in getCurrentLocation, which then reads lastLocation.
				this.finder.lock.notifyAll();
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
	
	/**
	 * Use this lock to signal a location fix to the main class.
	 */
	private final Object lock = new Object();

	/**
	 * True while the waiting time has not expired; the timer sets it to false.
	 */
	private boolean waiting;
	
	/**
	 * Constructs the finder and its lock.
	 */
	private LocationFinder() {
		super();
		// Set before the timer starts; only the timer task sets it to false.
		this.waiting = true;
	}

	/**
	 * Set by the update thread; read in the finally block of getCurrentLocation so the looper can
	 * be quit.
	 */
	private Looper looper;
	
	/**
	 * Converts a location object to the fix value.
	 * @param location
	 * 		The location object that was received.
	 * @return
	 * 		The location object that represents the position
	 * 		of the input.
	 */
	private static LocationFix toFix(Location location) {
		// Location time is in milliseconds; dividing by 1000 gives the seconds LocationFix
		// expects, e.g. 1500000000123 becomes 1500000000.
		return new LocationFix(location.getLatitude(), location.getLongitude(),
				location.getAccuracy(), location.getTime() / 1000l);
	}

	/**
	 * Moves a point north by a distance, using simplified equations.
	 * 
	 * @param locationFix
	 * 			The starting point.
	 * @param delta
	 * 			The distance in north direction in meters. Note that negative values are also allowed.
	 * 
	 * @return
	 * 			The point that is going north from the input point.
	 */
	private static LocationFix offsetNorth(LocationFix locationFix, double delta) {
		// Meters per degree of latitude at this latitude; at the equator this is about 111132.954
		// - 559.822 + 1.175.
		double resolutionNorth = 111132.954 - 559.822 * Math.cos(Math.toRadians(locationFix.getLatitude()) * 2)
				+ 1.175 * Math.cos(Math.toRadians(locationFix.getLatitude()) * 4);
		// The sign is dropped so a northward delta always raises latitude.
		if(resolutionNorth < 0) {
			resolutionNorth = -resolutionNorth;
		}
		
		// Example: delta 1000 m with about 111000 m per degree gives about 0.009 degrees.
		double differenceLatitude = delta / resolutionNorth;
		double latitude = locationFix.getLatitude() + differenceLatitude;
		
		// The result has no accuracy and no time; only its latitude is used.
		return new LocationFix(latitude, locationFix.getLongitude(), 0, 0l);
	}

	/**
	 * Moves a point east by a distance, using simplified equations.
	 * 
	 * @param locationFix
	 * 			The starting point.
	 * @param delta
	 * 			The distance in east direction. Note that negative values are also allowed.
	 * 
	 * @return
	 * 			The point that is going east from the input point.
	 */
	private static LocationFix offsetEast(LocationFix locationFix, double delta) {
		// Meters per degree of longitude; shrinks towards the poles, e.g. about 111319 m at the
		// equator.
		double resolutionEast = 111319.49079327357 * Math.cos(Math.atan(0.99664719
				* Math.tan(Math.toRadians(locationFix.getLatitude()))));
		
		// The cosine can come out slightly negative near the poles; the sign is dropped so east
		// stays east.
		if(resolutionEast < 0) {
			resolutionEast = -resolutionEast;
		}
		
		// At a pole resolutionEast is near zero and the difference becomes very large or infinite.
		double differenceLongitude = delta / resolutionEast;
		double longitude = locationFix.getLongitude() + differenceLongitude;
		
		return new LocationFix(locationFix.getLatitude(), longitude, 0, 0l);
	}
	
	/**
	 * Request updates from two different types of providers on a new thread. Failures of
	 * the requests are ignored.
	 */
	private void requestUpdates(final Context context, final LocationCollector collector) {
		// the updates are delivered on a new thread with its own looper
		new Thread(
			new Runnable() {
				@Override
				public void run() {
					// set the looper for regular threads
					Looper.prepare();
					// keep the looper, so it can be stopped later
					looper = Looper.myLooper();
					LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
					// try to get an update from GPS
					try {
						// Zero time and distance ask for every update the provider delivers.
						mgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, collector);
					} catch(Exception ex) {
						// exceptions have no impact on the main result
					}
					// try to get a network update (via Wifi or Cell)
					try {
						mgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0f, collector);
					} catch(Exception ex) {
						// exceptions have no impact on the main result
					}
					// loop for getting updates
					Looper.loop();
				}
			}
		).start();
	}
	
	/**
	 * This method checks the boundaries. All corners must be valid coordinates, and
	 * the minimum values must be smaller than the maximum values.
	 */
	private static void checkBounds(LocationBounds bounds) throws LocationException {
		// check that the boundaries exist
		if(bounds == null) {
			// Each failed check has its own code, from -4710 to -4716.
			throw new LocationException(-4710);
		}
		
		if (!isValidLatitude(bounds.getMinLatitude())) {
			throw new LocationException(-4711);
		}

		if (!isValidLongitude(bounds.getMinLongitude())) {
			throw new LocationException(-4714);
		}

		if (!isValidLatitude(bounds.getMaxLatitude())) {
			throw new LocationException(-4712);
		}
		
		if (!isValidLongitude(bounds.getMaxLongitude())) {
			throw new LocationException(-4715);
		}

		// test that the rectangle has the correct form
		if (bounds.getMinLatitude() >= bounds.getMaxLatitude()) {
			// Equal limits are rejected, so every rectangle has a positive size.
			throw new LocationException(-4713);
		}
		// Longitude must increase west to east, so a rectangle across 180 degrees is rejected.
		if (bounds.getMinLongitude() >= bounds.getMaxLongitude()) {
			throw new LocationException(-4716);
		}
	
	}
	
	/**
	 * Check that the given point is a valid point, and throw an exception if check fails.
	 * @param point
	 * 			The point to check.
	 * @throws LocationException
	 * 			Thrown if point is null, has latitude outside -90 <= latitude <= 90, or longitude
	 * 			outside -180 <= longitude <=180.
	 */
	private static void checkPoint(LocationFix point) throws LocationException {
		if(point == null) {
			// Point checks use codes -4705 to -4707.
			throw new LocationException(-4705);
		}
		
		if (!isValidLatitude(point.getLatitude())) {
			throw new LocationException(-4706);
		}

		if (!isValidLongitude(point.getLongitude())) {
			throw new LocationException(-4707);
		}
	}
	
	/**
	 * Checks the bounds that are given. If a bounds rectangle has corner positions
	 * outside -90 <= latitude <= 90 or -180 <= longitude <= 180, then an exception is thrown.
	 * @see #checkBounds(LocationBounds).
	 * @param boundList
	 * 			collection of boundary values. The collection must not be null
	 * 			and must have at least one entry.
	 * @throws LocationException
	 * 			Thrown in case the bounds list is empty or unset, or if one of the 
	 * 			contained bounds object is invalid.
	 */
	private static void checkBoundsList(List boundList) throws LocationException {
		// test if list is set
		if(boundList == null) {
			throw new LocationException(-4708);
		}
		// test if list has at least one element
		if(boundList.isEmpty()) {
			throw new LocationException(-4709);
		}
		Iterator boundsIter = boundList.iterator();
		// check each element
		while (boundsIter.hasNext()) {
			// A null item reaches checkBounds and throws -4710; any other type throws
			// ClassCastException.
			LocationBounds bounds = (LocationBounds) boundsIter.next();
			checkBounds(bounds);
		}
	}
	
	/**
	 * Test if latitude is a valid coordinate in the range of [-90, 90]
	 * @param latitude 
	 * 			The position's latitude. This parameter is defined for 
	 * 			the range in degree.
	 * @return
	 * 			<code>true</code> if the latitude is valid.
	 */
	private static boolean isValidLatitude(double latitude) {
		// Both ends are allowed, so -90 and 90 are valid; NaN fails both tests.
		return latitude >= -90 && latitude <= 90;
	}

	/**
	 * Tests if the input location falls into the bounds. This is done using the accuracy of the fix.
	 */
	private static boolean isInBounds(LocationFix locationFix, LocationBounds bounds) {
		// The fix only counts if its whole accuracy square is inside, e.g. accuracy 50 needs 50 m
		// of space on every side.
		return offsetNorth(locationFix, -locationFix.getAccuracy()).getLatitude() >= bounds.getMinLatitude()
			&& offsetNorth(locationFix, locationFix.getAccuracy()).getLatitude() <= bounds.getMaxLatitude()
			&& offsetEast(locationFix, -locationFix.getAccuracy()).getLongitude() >= bounds.getMinLongitude()
			&& offsetEast(locationFix, locationFix.getAccuracy()).getLongitude() <= bounds.getMaxLongitude();
	}

	private static boolean isValidLongitude(double longitude) {
		// test if longitude is valid
		return longitude >= -180 && longitude <= 180;
	}
	
	/**
	 * Finds the current location or raises an exception.
	 * 
	 * @param timeout
	 *            The waiting time in seconds. This number must be positive.
	 * @param context
	 *            The context of the application to get the current location.
	 * @param accuracy
	 *            The wanted accuracy of the position fix. A value less than zero
	 *            is forbidden. If no fix reaches it, the last received fix is used.
	 * @throws LocationException
     * 			  <dl>
     *            <dt>-4701</dt>
     *            <dd>in case the timeout is not positive</dd>
     *            <dt>-4702</dt>
     *            <dd>in case the accuracy is negative</dd>
     *            <dt>-4703</dt>
     *            <dd>in case neither the network nor the GPS provider is enabled</dd>
     *            <dt>-4704</dt>
     *            <dd>in case no location was received within the waiting time</dd>
     *            <dt>-4717</dt>
     *            <dd>in case neither the coarse nor the fine location permission is granted</dd>
     *            <dt>-4718</dt>
     *            <dd>in case the context is null</dd>
     *            <dt>-4700</dt>
     *            <dd>in case any other exception occurred</dd>
     *            </dl>
     * @return
     * 			  The location fix that was obtained.
	 */
	public static LocationFix getCurrentLocation(int timeout, Context context, double accuracy)
			throws LocationException {
		// This is the location fix that is obtained.
		LocationFix locationFix = null;
		// Test if timeout is in the valid range
		if(timeout <= 0) {
			// Checks run in this order, so a bad timeout is reported before a null context.
			throw new LocationException(-4701);
		}
		// test that a context is given
		if(context == null) {
			throw new LocationException(-4718);
		}
		// test that accuracy is in the valid range
		if (accuracy < 0) {
			throw new LocationException(-4702);
		}
		// Each call gets its own finder, lock and collector, so parallel calls do not share state.
		final LocationFinder selfHandle = new LocationFinder();
		Timer timer = null;
		LocationCollector collector = null;
		try {
			// the permissions are checked for apps that target Android 6 or later
			int permissionCheck = PackageManager.PERMISSION_DENIED;
			PackageManager pkManager = context.getPackageManager();
			// Throws NameNotFoundException, which becomes -4700 below.
			ApplicationInfo appInfo = pkManager.getApplicationInfo(context.getPackageName(), 0);

			// Apps that target older versions get permissions at install time and skip this check.
			if (appInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
				int checkCoarseLocation = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
				boolean isCoarseLocationGranted = (checkCoarseLocation == PackageManager.PERMISSION_GRANTED);
				int checkFineLocation = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
				boolean isFineLocationGranted = (checkFineLocation == PackageManager.PERMISSION_GRANTED);
				if (isCoarseLocationGranted || isFineLocationGranted) {
					permissionCheck = PackageManager.PERMISSION_GRANTED;
				}
				if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
					throw new LocationException(-4717);
				}
			}
			// test if any provider is available
			LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean network = mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gps = mgr.isProviderEnabled(LocationManager.GPS_PROVIDER);

			// Fails early before threads or timers are created, so the finally block has nothing
			// to release.
			if (!network && !gps) {
				throw new LocationException(-4703);
			}

			// initialize the collector for the provider's result
			collector = selfHandle.new LocationCollector(selfHandle);
			// initialize the timer

			timer = new Timer();
			// timeout * 1000 overflows int for timeouts above about 2147483 seconds.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					synchronized (selfHandle.lock) {
						// signal to the main thread that the waiting time is over
						selfHandle.waiting = false;
						// notify the main thread of the current change
						selfHandle.lock.notifyAll();
					}
				}
			}, timeout * 1000);
			// trigger the collector with a request for updates
			selfHandle.requestUpdates(context, collector);
			// here the locations are received; loop until the result is found; the
			// timeout restricts the time
			Location result = null;
			
			// The lock is held while checking waiting; wait releases it, so updates and the timer
			// can still get in.
			synchronized (selfHandle.lock) {
				// The loop ends either when the timer clears waiting or on break with a fix that
				// is accurate enough.
				while (selfHandle.waiting) {
					// wait for a signal to continue
					selfHandle.lock.wait();
					// get the provider's current result; it is null if nothing was received yet

					Location location = collector.getLastLocation();
					// Also covers spurious wakeups and the timer signal before any update came.
					if (location == null) {
						continue;
					}
					
					// accept only fixes that are not older than the timeout, and at least 60 seconds
					int expiry = Math.max(timeout, 60);
					// test if the result has not expired
					if (location.getTime() < System.currentTimeMillis() - expiry * 1000) {
						// An old cached fix is skipped, but result keeps any earlier accepted fix.
						continue;
					}
					// test if the accuracy is sufficient
					if (location.getAccuracy() <= accuracy) {
						// set result and quit the loop
						result = location;
						break;
					}
					// store the location in result, the collector not necessarily
					// produces another update, so we have to keep the last result
					result = location;
				}
			}
			// test if any result has been set at all
			if (result == null) {
				// Reached only when the timer ran out and no recent fix was seen.
				throw new LocationException(-4704);
			}
			// make the last position found the result of the search
			locationFix = toFix(result);
			// The finally block still runs, stopping the looper, the timer and the updates.
			return locationFix;
		} catch(LocationException phi) {
			// just pass these exceptions
			throw phi;
		} catch(Exception pex) {
			// all other exceptions are categorized much for a lack of something more precise
			throw new LocationException(-4700, pex);
		} finally {
			// May be null if the update thread had not started its looper yet; that thread then
			// keeps running.
			Looper looper = selfHandle.looper;
			if (looper != null) {
				looper.quit();
			}
			if (timer != null) {
				timer.cancel();
				// purge drops the cancelled task from the timer's queue.
				timer.purge();
			}
			// we also have to unregister the collector, so no old position value can impact the next request
			if (collector != null) {
				// Updates stop even after a failure, so a later call does not get an old value.
				LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				locationManager.removeUpdates(collector);
			}
		}
	}

	/**
	 * Check if a location fix falls within a list of given rectangles. If the list of rectangles is not
	 * set, or the location fix is undefined, or a rectangle is not plausible for the Earth, then an
	 * exception is thrown.
	 * @param locationFix
	 * 			The location fix to check. This is an existing position given in latitude and longitude.
	 * @param boundsList
	 * 			A list of boundaries for rectangles on the earth.
	 * @throws LocationException
	 * 			Thrown in case
	 * 			<ol>
	 * 				<li>locationFix is <code>null</code>.</li>
	 * 				<li>locationFix describes an invalid coordinate</li>
	 * 				<li>boundsList is <code>null</code> or empty.</li>
	 * 				<li>a bounds item is <code>null</code>.</li>
	 * 				<li>a bounds item is invalid</li>
	 * 			</ol>
	 * @return 
	 * 			true if the location fix point is contained in one of the given bounds rectangles.
	 * 			
	 */
	public static boolean isWithinAnyBounds(LocationFix locationFix, List boundsList)
			throws LocationException {
		try {
			// The point is checked first, so a bad point hides bad bounds.
			checkPoint(locationFix);
			checkBoundsList(boundsList);
			// scan the bounds list
			Iterator boundsIter = boundsList.iterator();
			// check each element in the boundsList. If an item is found which returns with a positive
			// answer when tested if the point is within the bounds.

			while (boundsIter.hasNext()) {
				LocationBounds bounds = (LocationBounds) boundsIter.next();
				// The first matching rectangle ends the scan; later rectangles are not checked.
				if (isInBounds(locationFix, bounds)) {
					return true;
				}
			}

			// Reached only when no rectangle holds the whole accuracy square.
			return false;
		} catch(LocationException phi) {
			// just pass these exceptions
			throw phi;
		} catch(Exception pex) {
			// all other exceptions are categorized much for a lack of something more precise
			throw new LocationException(-4700, pex);
		}
	}

	/**
	 * Tests if the network or the GPS location provider is enabled.
	 * @param context <p><i>Context in which the activity must operate in</i></p>
	 * @return true if at least one of the providers is enabled
	 * @throws LocationException if context is null, or if any other exception occurs
	 */
	public static boolean isLocationEnabled(Context context) throws LocationException {
		boolean providerEnabled = false;
		try {
			if (context == null) {
				// Thrown inside the try so that the first catch passes it on unchanged.
				throw new LocationException(-4718);
			}

			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			providerEnabled = network || gps;

		} catch (LocationException phi) {
			// just pass these exceptions
			throw phi;
		} catch (Exception e){
			// For example, a null location service causes a NullPointerException that ends up
			// here.
			throw new LocationException(-4700, e);
		}
		return providerEnabled;
	}
}
