/*
 * Logs a message through the restricted or the normal logger, depending on the active
 * customization profile, and returns false instead of throwing when a CodedException is raised.
 */
package app.obneza;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import app.errors.CodedException;
import logging.Logger;

public abstract class MessageDispatcher {

	public static boolean sendMessage(String message) {
		try {
			if (CustomizationManager.getActiveCustomization().getProfile().isRestricted()) {
				Logger.logRestricted(message);
			} else {
				Logger.log(message);
			}
			return true;
		} catch (CodedException e) {
			return false;
		}
	}

}
