package app.activation;

import app.obneza.CryptoHelper;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

/**
 * Holds the currently saved secure message.
 * This class provides thread-safe access to the variable and includes a thread to clean it after timeout.
 */
public class SecureBuffer {

	/**
	 * Shared by all callers. The synchronized methods lock on the class.
	 */
	private static byte[] encryptedData;
	private static WipeThread wipeThread;
	/**
	 * This is read each time startTimer creates a WipeThread, so a thread keeps the timeout that
	 * was current when it was created.
	 */
	private final int timeoutSeconds = CustomizationManager.getActiveCustomization().getSettings().getSecureBufferSettings().getTimeout();

	/**
	 * Private constructor for helper class
	 */
	private SecureBuffer() {
	}

	/**
	 * Stop the timer if one is running
	 */
	public static void stopTimer() {
		if (wipeThread != null) {
			wipeThread.interrupt(); // fast stop
			wipeThread = null;
		}
	}

	/**
	 * Returns the secure message stored.
	 * 
	 * @return the secure message string if present, an empty string otherwise
	 */
	public static synchronized String decrypt() {
		String result;
		if (encryptedData == null) {
			result = "";
		} else {
			String key = CryptoHelper.runCrypto("C5E5F216AAF64DD55C58EE0E8A108794", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
			result = new String(AbstractKeyManager.getInstance().encrypt(encryptedData, key, (byte) 3));
		}
		return result;
	}

	/**
	 * Returns whether there is currently a string stored or not
	 * 
	 * @return true if a string is stored, false otherwise
	 */
	public static synchronized boolean hasData() {
		return encryptedData != null;
	}

	/**
	 * Starts the wipe timer, or resets the running one, if the timer is enabled and there is data stored.
	 */
	public static synchronized void startTimer() {
		// A live thread is touched to restart its countdown instead of starting a second thread.
		if (
		    CustomizationManager.getActiveCustomization() != null &&
		    CustomizationManager.getActiveCustomization().getSettings().getSecureBufferSettings().isEnabled()
		    && encryptedData != null) {
			if (wipeThread != null && wipeThread.isAlive()) {
				wipeThread.touch();
			} else {
				// WipeThread is an inner class and needs an enclosing instance, which is why the
				// private constructor is used here.
				wipeThread = new SecureBuffer().new WipeThread();
				wipeThread.start();
			}
		}
	}

	/**
	 * Empty the currently stored string
	 */
	public static synchronized void wipe() {
		if (encryptedData!=null) {
			// The bytes are set to zero before the reference is dropped so the content does not
			// stay in the array.
			for (int i=0; i<encryptedData.length; i++) { 
				encryptedData[i] = 0;
			}

			encryptedData = null;
			wipeThread = null;
		}
	}

	/**
	 * Set the currently stored string
	 * 
	 * @param encryptMe
	 *            the string to store
	 */
	public static synchronized void store(String encryptMe) {
		// A null input is stored as an empty string. When the buffer is disabled, nothing is
		// stored and earlier data stays.
		if (encryptMe == null) {
			encryptMe = "";
		}
		
		if (CustomizationManager.getActiveCustomization().getSettings().getSecureBufferSettings().isEnabled()) {
			String key = CryptoHelper.runCrypto("C5E5F216AAF64DD55C58EE0E8A108794", "2EB93A24A3C22DF7C6FDFD376E2FCD3315DB0EB38C1297E44BF36850B52F770134619F53CB32E4C7EE023FA0A9EA449CFD6FB4F5B4A4F13AF2E676512AC6CF6E");
			encryptedData = AbstractKeyManager.getInstance().decrypt(encryptMe.getBytes(), key, (byte) 3);
			startTimer();
		}
	}

	/**
	 * Thread: must use notice of activity to stay alive, otherwise stops.
	 */
	private final class WipeThread extends Thread {
		/**
		 * These are volatile because touch and interrupt are called from other threads.
		 */
		private volatile long lastActivity;
		private volatile boolean interrupted = false;

		public WipeThread() {
			touch();
		}

		public void touch() {
			lastActivity = System.currentTimeMillis();
		}

		/**
		 * This only sets the flag and does not wake the sleep, so the thread ends at its next
		 * one-second check and does not wipe.
		 */
		@Override
		public void interrupt() {
			this.interrupted = true;
		}

		@Override
		public void run() {
			// Integer division gives whole seconds. With a timeout of 30, data is wiped after 30
			// to about 31 seconds without a touch.
			while (((System.currentTimeMillis() - lastActivity) / 1000) < timeoutSeconds && !interrupted) {
				try {
					// wake up every second to re-evaluate
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					if (!this.interrupted) {
						wipe();
					}
					return;
				}
			}

			// A thread stopped through interrupt leaves the data in place.
			if (!interrupted) {
				wipe();
			}
		}
	}
}
