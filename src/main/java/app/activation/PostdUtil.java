package app.activation;

import app.obneza.StringUtil;
import items.ApplicationItem;
import items.ImageDefinition;
import items.RequestConfig;
import requests.RequestParameters;
import utils.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.ManagerException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Helper class for POSTD functions, particularly the parameter replacement.
 */
public abstract class PostdUtil {

	/**
	 * Whether the requests were already checked for POSTD
	 */
	private static boolean postdChecked;
	
	/**
	 * POSTD found
	 */
	private static boolean postdFound;

	/**
	 * Detect if POSTD is used in any of the url parameters
	 * 
	 * @return True if POSTD is used somewhere
	 */
	public static boolean hasPostd() {
		// The result is computed once and cached in static fields. No code here resets
		// postdChecked, so later changes to the customization are not seen.
		if (!postdChecked) {
			List<RequestParameters> urlParams = new ArrayList<RequestParameters>();

			List appItemList = CustomizationManager.getActiveCustomization().getItemList().getItems();
			for (int i = 0; i < appItemList.size(); i++) {
				Object candidate = appItemList.get(i);
				
				// Only enabled image requests and non-empty anti replay configs are scanned for
				// the marker.
				if (candidate instanceof ImageDefinition) {
					RequestConfig request = ((ImageDefinition) candidate).getRequestConfig();
					if (request.isEnabled()) {
						urlParams.add(request.getRequest());
					}
				}
				else if (candidate instanceof ApplicationItem) {
					ApplicationItem item = (ApplicationItem) candidate;
					if (!item.getAntiReplayConfig().isEmpty()) {
						urlParams.add(item.getAntiReplayConfig().getRequest());
					}
				}
			}

			for (int j = 0; j < urlParams.size(); j++) {
				if (StringUtil.containsText(urlParams.get(j), ";postd=")) {
					postdFound = true;
					break;
				}
			}
			
			postdChecked = true;
		}
		
		return postdFound;
	}

	/**
	 * Store IVR settings for postd
	 * @param settings The hashtable with the IVR settings
	 * @throws ManagerException If an error occurs with the storage
	 */
	public static void sendIvrSettings(Hashtable settings) throws ManagerException {
		// A missing key passes null for that setting.
		if (PostdUtil.hasPostd()) {
			PostdUtil.storeIvrSettings((String) settings.get("IVRPOSTD"), (String) settings.get("IVRPAUSE"), (String) settings.get("IVRENABLED"));
		}
	}

	/**
	 * Utility function to replace parts of a request parameter in order to support anti replay (POSTD) and IVR.
	 * The function will cut the request at the POSTD parameter if IVR is disabled, otherwise it will replace the label and the name.
	 * 
	 * @param request
	 *            The request to transform
	 */
	public static void applyPostd(RequestParameters request) {
		// The first two '0' characters are taken as separators, so a label or name containing '0'
		// is split in the wrong place.
		if (StringUtil.containsText(request, ";postd=")) {
			// stored state contains the label and name of the initial request. The format is as follows:
			// <label>0<name>0<ivrEnabled>
			String storedState = StorageManager.getInstance().getState().getLabel();

			String currentPostdLabel;
			String currentPostdName;
			boolean ivrEnabled = true;

			if (!StringUtils.isEmpty(storedState) && storedState.indexOf("0") != -1) {
				int firstIndex = storedState.indexOf("0");
				int secondIndex = storedState.indexOf("0", firstIndex + 1);

				currentPostdLabel = storedState.substring(0, firstIndex);
				currentPostdName = storedState.substring(firstIndex + 1, secondIndex);
				ivrEnabled = "true".equals(storedState.substring(secondIndex + 1));
			}
			else {
				// With no stored state, the flow label and name are used and IVR stays enabled.
				currentPostdLabel = AbstractFlowManager.getInstance().getFlowLabel();
				currentPostdName = AbstractFlowManager.getInstance().getFlowName();
			}

			if (ivrEnabled) {
				// The marker is replaced by the stored label, and "p" by the stored name, unless
				// each is already equal to what it would replace.
				if (!";postd=".equals(currentPostdLabel)) {
					StringUtil.replaceInMessage(request, ";postd=", currentPostdLabel);
				}

				if (!"p".equals(currentPostdName)) {
					StringUtil.replaceInMessage(request, "p", currentPostdName);
				}
			}
			else {
				// Remove the data from the POSTD parameter on, in the url and in the post data
				// (each only where it holds the parameter: a request without body has it in the url only)
				String url = request.getUrl();
				if (url.indexOf(";postd=") != -1) {
					request.setUrl(url.substring(0, url.indexOf(";postd=")));
				}

				String data = request.getBody();
				if (data != null && data.indexOf(";postd=") != -1) {
					request.setBody(data.substring(0, data.indexOf(";postd=")));
				}
			}
		}
	}

	/**
	 * Save the IVR settings that were used in the initial POSTD request. These will be used to transform the IVR anti replay request.
	 * 
	 * @param ivrPostd
	 *            Variable in the POSTD markup (POSTD)
	 * @param ivrPause
	 *            Variable in the POSTD markup (PAUSE)
	 * @param ivrEnabled
	 *            Variable in the POSTD markup (ENABLED)
	 * @throws ManagerException If an error occurs with the storage
	 */
	private static void storeIvrSettings(String ivrPostd, String ivrPause, String ivrEnabled) throws ManagerException {
		// Values are written in the order postd, pause, enabled and are read back as label, name
		// and IVR flag. String concatenation writes a null as "null", so ("A", "5", null) is
		// stored as "A050null": label "A", name "5", IVR disabled.
		if (!StringUtils.isEmpty(ivrEnabled) || (!StringUtils.isEmpty(ivrPostd) && !StringUtils.isEmpty(ivrPause))) {
			String postdInformation = ivrPostd + '0' + ivrPause + '0' + ivrEnabled;
			StorageManager.getInstance().getState().setLabel(postdInformation);
			StorageManager.getInstance().save();
		}
	}

}
