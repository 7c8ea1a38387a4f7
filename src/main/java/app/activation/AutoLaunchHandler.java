/*
 * Handles an authentication request started from an outside link. `init` reads the x-success,
 * x-error and x-cancel URLs and a secure_message from the parameter table. It URL-decodes the
 * three URLs and accepts each only if it starts with a configured allowed prefix that ends at a
 * host boundary. `launch` then checks the auth rules, reports failures through the error URL, and
 * hands the secure message to a `SecureChannelHandler` made the current flow step. The outcome is
 * reported later by `cancel`, `returnError`, `returnException` or `returnWithOtp`, which all send
 * through the flow manager. The URLs live in one shared instance, so `init` must succeed before
 * `launch` or any return method is called.
 */
package app.activation;

import app.activation3.SecureChannelHandler;
import app.obneza.StringUtil;
import model.ErrorEvent;
import listeners.FlowListener;
import items.CredentialItem;
import requests.RequestParameters;
import utils.StringUtils;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import exceptions.ManagerException;
import java.util.Hashtable;
import java.util.List;
import policy.AuthRules;

/**
 * This class allows launching the authentication feature using the specified input parameters.
 */
public class AutoLaunchHandler {

	/**
	 * Single shared instance created by `getInstance` on first use. The URL and message fields
	 * below belong to it, so values set by `init` stay until the next `init` call.
	 */
	private static AutoLaunchHandler instance;

	/**
	 * This is the url code for success
	 */
	private String successUrl;

	/**
	 * This is the url code for error
	 */
	private String errorUrl;

	/**
	 * This is the url code for cancel
	 */
	private String cancelUrl;

	/**
	 * Secure message string
	 */
	private String secureMessage;

	/**
	 * Private constructor for singleton
	 */
	private AutoLaunchHandler() {
	}

	/**
	 * Utility function to decode an url, based on the url encoding standard.
	 * 
	 * @param url
	 *            The url to decode
	 * @return The decoded url
	 */
	private String decodeUrl(String url) {
		String decodedUrl = StringUtil.urlDecode(url);

		// depending on the way the request link is encoded, characters might be encoded twice.
		if (decodedUrl.indexOf("%3A%2F%2F") != -1) {
			decodedUrl = StringUtil.urlDecode(decodedUrl);
		}

		return decodedUrl;
	}

	/**
	 * Helper function to send an url request
	 * 
	 * @param req
	 *            The request to send
	 */
	private void sendRequest(RequestParameters req) {
		try {
			AbstractFlowManager.getInstance().processResponse(req);
		}
		catch (ManagerException e) {

			// A `ManagerException` from the flow manager is shown on the current view instead of
			// propagating, so the cancel and return methods do not pass it on to their callers.
			AbstractFlowManager.getInstance().getCurrentView().showError(new ErrorEvent(e));
		}
	}

	/**
	 * Helper function to send a request which only contains an url, without post parameters.
	 * 
	 * @param url
	 *            The url to send
	 */
	private void sendUrl(String url) {
		RequestParameters req = new RequestParameters();
		req.setUrl(url);
		sendRequest(req);
	}

	/**
	 * Utility function to convert an exception code to an auto launch error code.
	 * <ul>
	 * <li>1: Invalid parameter</li>
	 * <li>2: Check Disabled</li>
	 * <li>3: Root detected
	 * <li>4: Variable(s) missing from secure channel message</li>
	 * <li>5: Integrity error</li>
	 * <li>6: Incorrect license key</li>
	 * <li>7: Incorrect signature</li>
	 * <li>8: Application locked</li>
	 * </ul>
	 * 
	 * @param code
	 *            The code provided by the manager exception
	 * @return The auto launch error code
	 */
	private int errorCodeFor(String code) {
		// Matching is exact and case-sensitive, and a null or unrecognised code falls through
		// every branch to 1. For example, "SVModified" gives 2 but "svmodified" gives 1.
		if ("RootDetection".equals(code)) {
			return 3;
		}
		else if ("TransactionMessageImageNotValid".equals(code) || "TransactionMessageNotValid".equals(code)) {
			return 5;
		}
		else if ("TransactionMessageLicenseIncorrect".equals(code)) {
			return 6;
		}
		else if ("TransactionMessageSignatureNotValid".equals(code)) {
			return 7;
		}
		else if ("ApplicationLocked".equals(code)) {
			return 8;
		}
		else if ("SVModified".equals(code) || "TransactionMessageCryptoApplicationIndexIncorrect".equals(code)) {
			// Both of these codes give 2, the same value `launch` reports when the multi-device
			// rule fails.
			return 2;
		}

		return 1;
	}

	/**
	 * Retrieve the single instance for the handler
	 * 
	 * @return The instance of the handler for auto launch
	 */
	public static AutoLaunchHandler getInstance() {
		// The object is created on the first call only; later calls return the same object with
		// its stored URLs.
		if (instance == null) {
			instance = new AutoLaunchHandler();
		}

		return instance;
	}

	/**
	 * Utility function to check that an url is authorized to redirect the user towards
	 * 
	 * @param redirectUrl
	 *            The url to check
	 * @return True if the url is allowed, false otherwise
	 */
	private boolean isAllowedUrl(String redirectUrl) {
		// Each configured item is cast to `RequestParameters` and its URL is used as an allowed
		// prefix, so an empty list rejects every URL. An item of another type raises
		// `ClassCastException`, which `init` turns into AutoLaunchError.
		List allowedUrlList = CustomizationManager.getActiveCustomization().getSettings().getItems();

		for (int i = 0; i < allowedUrlList.size(); i++) {
			String allowedUrl = ((RequestParameters) allowedUrlList.get(i)).getUrl();
			if (redirectUrl.startsWith(allowedUrl) && endsAtAuthorityBoundary(allowedUrl, redirectUrl)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Utility function to check that a prefix which ends inside the host part of an url is followed in the redirect url by the end of the host part (an optional port, then the end of the url, a path, a query or a fragment).
	 * 
	 * @param allowedUrl
	 *            The allowed url prefix
	 * @param redirectUrl
	 *            The url starting with the prefix
	 * @return True if the prefix does not end inside the host part, or if the host part of the redirect url ends with the prefix
	 */
	private boolean endsAtAuthorityBoundary(String allowedUrl, String redirectUrl) {
		int schemeEnd = allowedUrl.indexOf("://");
		// With no scheme separator the prefix is not treated as containing a host, so only the
		// `startsWith` test in the caller applies.
		if (schemeEnd == -1) {
			return true;
		}

		String authority = allowedUrl.substring(schemeEnd + 3);
		// An empty host, or one already followed by a path, query or fragment, means the prefix
		// ends past the host, so no further boundary test is needed.
		if (authority.length() == 0 || authority.indexOf('/') != -1 || authority.indexOf('?') != -1 || authority.indexOf('#') != -1) {
			return true;
		}

		// `next` indexes the first redirect character after the prefix; the caller's `startsWith`
		// guarantees the prefix fits inside the redirect URL.
		int next = allowedUrl.length();
		if (next < redirectUrl.length() && redirectUrl.charAt(next) == ':') {
			int portStart = next + 1;
			next = portStart;
			while (next < redirectUrl.length() && Character.isDigit(redirectUrl.charAt(next))) {
				next++;
			}
			if (next == portStart) {
				return false;
			}
		}

		// The URL is accepted only when it ends exactly here or the next character is '/', '?' or
		// '#'.
		return next == redirectUrl.length() || "/?#".indexOf(redirectUrl.charAt(next)) != -1;
	}

	/**
	 * This function call urlSession with the url for cancel
	 * 
	 */
	public void cancel() {
		// Needs `cancelUrl` set by a successful `init`; the URL is sent with no post parameters.
		sendUrl(cancelUrl);
	}

	/**
	 * This function call urlSession with the url for error
	 * 
	 * @param errorCode
	 *            The code to add to the url parameters
	 */
	public void returnError(int errorCode) {
		StringBuffer url = new StringBuffer(errorUrl);

		if (errorUrl.indexOf("?") == -1) {
			url.append('?');
		}
		else {
			url.append('&');
		}

		url.append("ErrorCode=").append(errorCode);

		sendUrl(url.toString());
	}

	/**
	 * This function call urlSession with the url for error
	 * 
	 * @param ex
	 *            The exception which got thrown
	 */
	public void returnException(ManagerException ex) {
		// The exception's code goes through `errorCodeFor`, so an unknown code is reported as 1.
		returnError(errorCodeFor(ex.getErrorCode()));
	}

	/**
	 * This function call urlSession with the url for success and the otp replaced in the parameters
	 * 
	 * @param otp
	 *            The otp to send to the server
	 */
	public void returnWithOtp(String otp) {
		RequestParameters req = new RequestParameters();
		req.setUrl(successUrl);
		// The %_OTP_% placeholder in the request is replaced by the given OTP. The stored
		// `successUrl` string itself is immutable and stays unchanged for later calls.
		StringUtil.replaceInMessage(req, "%_OTP_%", otp);

		sendRequest(req);
	}

	/**
	 * This function load the url for success, error and cancel
	 * 
	 * @param params
	 *            The parameters for the url
	 * @throws ManagerException
	 *             if parameters are bad
	 */
	public void init(Hashtable params) {
		try {
			try {
				// A null or empty table fails at once, and every failure inside this block ends as
				// a `ManagerException` with code AutoLaunchError.
				if ((params == null) || params.isEmpty()) {
					throw new ManagerException("AutoLaunchError", CustomizationManager.getActiveCustomization().getSettings().getMessage("AutoLaunchError").getText());
				}

				// Fields are assigned before validation, so if a later check fails the handler
				// keeps the values read so far.
				successUrl = (String) params.get("x-success");
				errorUrl = (String) params.get("x-error");
				cancelUrl = (String) params.get("x-cancel");
				secureMessage = (String) params.get("secure_message");

				// All four values are required. Unlike the three URLs, `secureMessage` is only
				// checked for presence, not decoded or matched against allowed prefixes.
				if (StringUtils.isEmpty(successUrl) || StringUtils.isEmpty(errorUrl) || StringUtils.isEmpty(cancelUrl) || StringUtils.isEmpty(secureMessage)) {
					throw new ManagerException("AutoLaunchError", CustomizationManager.getActiveCustomization().getSettings().getMessage("AutoLaunchError").getText());
				}

				successUrl = decodeUrl(successUrl);
				errorUrl = decodeUrl(errorUrl);
				cancelUrl = decodeUrl(cancelUrl);

				// The prefix test runs on the decoded strings, which are the same strings stored
				// and later sent.
				if (!isAllowedUrl(successUrl) || !isAllowedUrl(errorUrl) || !isAllowedUrl(cancelUrl)) {
					throw new ManagerException("AutoLaunchError", CustomizationManager.getActiveCustomization().getSettings().getMessage("AutoLaunchError").getText());
				}
			}
			catch (Exception e) {
				// Any exception from the steps above is replaced by a fresh AutoLaunchError
				// exception, so callers see one code for every bad input. This covers the
				// `ManagerException`s thrown inside and a `ClassCastException` from a non-string
				// parameter.
				throw new ManagerException("AutoLaunchError", CustomizationManager.getActiveCustomization().getSettings().getMessage("AutoLaunchError").getText());
			}
		}
		catch (Throwable thrown) {
			// `rethrow` lets whatever was thrown, including the AutoLaunchError exception, leave
			// `init` unchanged without `init` declaring it.
			throw rethrow(thrown);
		}
	}

	/**
	 * The launcher of the authentication
	 */
	public void launch() {

		// The checks run in this order and stop at the first failure, reporting through the error
		// URL: code 2 when the multi-device rule fails, code 4 when entries are incomplete.
		if (!AuthRules.isMultiDevice()) {
			returnError(2);
			return;
		}

		if (!AuthRules.hasCompleteEntries()) {
			returnError(4);
			return;
		}

		FlowListener currentView = AbstractFlowManager.getInstance().getCurrentView();
		String defaultAppIdentifier = CustomizationManager.getActiveCustomization().getSettings().getDefaultApplicationId();

		CredentialItem appItemToLaunch = null;
		List appItemList = CustomizationManager.getActiveCustomization().getItemList().getItems();

		// There is no break, so when several credential items match the default id ignoring case,
		// the last one wins. With no match, `appItemToLaunch` stays null and is passed as null.
		for (int i = 0; i < appItemList.size(); i++) {
			Object candidate = appItemList.get(i);
			if ((candidate instanceof CredentialItem)) {
				CredentialItem temp = (CredentialItem) candidate;
				if (temp.getId().compareToIgnoreCase(defaultAppIdentifier) == 0) {
					appItemToLaunch = temp;
				}
			}
		}

		SecureChannelHandler sc = new SecureChannelHandler(currentView, appItemToLaunch);
		// The handler becomes the flow's current step before it receives the secure message and
		// before `getDeviceIdentifier` is called on it.
		AbstractFlowManager.getInstance().setCurrentStepValue(sc);

		sc.setStoredInput(secureMessage);
		sc.getDeviceIdentifier();
	}

	/**
	 * Rethrows the given throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// `T` is erased, so the cast is unchecked and the original throwable is thrown as is,
		// checked or not. The method never returns; its `RuntimeException` return type only lets
		// callers write `throw rethrow(x)`.
		throw (T) thrown;
	}
}
