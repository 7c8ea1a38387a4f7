/*
 * Validates transaction-signing message groups and fills placeholders in the requests sent for a
 * credential. `validateMessages` is the entry point for checks. For a secure-channel credential,
 * each group's icon carries a secure channel message checked by `checkSecureMessage`. Otherwise
 * the group's cells form an index-to-value table checked by `checkDataFields` against the current
 * profile block. The build methods read the current profile from `StorageManager` and the selected
 * account from `AbstractFlowManager`, so both must be set first; the class itself keeps no state.
 */
package app.activation;

import app.activation3.MessageUtils;
import app.activation3.TransactionAuthFlow;
import app.obneza.OtpData;
import app.obneza.RandomBytes;
import app.obneza.StringUtil;
import items.ApplicationItem;
import requests.RequestParameters;
import response.DigipassResponse.ResponseBlock;
import app.parser.ParseState;
import requests.AccountRequest;
import app.ui.model.Cell;
import app.ui.model.Group;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.ManagerException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import obneza.ObnezaApi;
import utils.StringUtils;

/**
 * Utility class to validate TDS messages and to build the requests for transaction signing.
 */
public abstract class TdsMessageBuilder {

	/**
	 * Validate that the data fields for TDS are correct. Data fields must have values for all indexes between 1 and n, where n is the number of data fields.<br/>
	 * If the data fields/index do not respect the rules, an exception is thrown
	 * 
	 * @param credentialItem
	 *            The credential item from which to gather the length requirements
	 * @param dataFields
	 *            The table of data fields to check
	 * @throws ManagerException
	 *             If the data fields are not conform to the selected credential OBNEZA length requirements
	 */
	private static void checkDataFields(ApplicationItem credentialItem, Hashtable dataFields) throws ManagerException {
		// Checks run in this order, and the first failure throws: empty table, a key of 0, a gap
		// in 1..n, too many fields, then value lengths.
		if (dataFields.isEmpty()) {
			throw new ManagerException("TDSInvalidDataFieldsNumber", credentialItem.getMessage("TDSInvalidDataFieldsNumber").getText());
		}

		// The block is looked up by the credential's crypto application index in the current
		// profile and supplies the field count and per-field length limits.
		ResponseBlock currentProfileResponseBlock = StorageManager.getCurrentProfile().findBlock(credentialItem.getCryptoApplicationIndex());

		Enumeration keys = dataFields.keys();
		while (keys.hasMoreElements()) {
			// Keys are taken as `Integer`, which is how `validateMessages` builds the table.
			Integer key = (Integer) keys.nextElement();
			if (key.intValue() == 0) {
				throw new ManagerException("TDSInvalidDataFields", credentialItem.getMessage("TDSInvalidDataFields").getText());
			}
		}

		// Since n keys must cover 1..n, any key outside that range leaves a gap. {1,3} has size 2
		// but lacks 2 and is rejected, while {1,2,3} passes.
		for (int i = 1; i <= dataFields.size(); i++) {
			if (!dataFields.containsKey(new Integer(i))) {
				throw new ManagerException("TDSInvalidDataFields", credentialItem.getMessage("TDSInvalidDataFields").getText());
			}
		}

		// Having more fields than the block allows is a count error, not a field error, even when
		// the indexes are contiguous.
		if (dataFields.size() > currentProfileResponseBlock.getCount()) {
			throw new ManagerException("TDSInvalidDataFieldsNumber", credentialItem.getMessage("TDSInvalidDataFieldsNumber").getText());
		}

		for (int i = 1; i <= dataFields.size(); i++) {
			String valueNTimes = (String) dataFields.get(new Integer(i));
			// Field i is checked by character length against entry i-1 of the block's max and min
			// arrays. With limits 1..8, a 9-character value is rejected.
			if ((valueNTimes.length() > currentProfileResponseBlock.getMaxBytes()[i - 1]) || (valueNTimes.length() < currentProfileResponseBlock.getMinBytes()[i - 1])) {
				throw new ManagerException("TDSInvalidDataFields", credentialItem.getMessage("TDSInvalidDataFields").getText());
			}
		}
	}

	/**
	 * Utility function to check that secure channel message reference a valid Secure Channel Block and has correct parameters (Sign and DisplayData)
	 * 
	 * @param credentialItem
	 *            The credential item from which to gather information about the ts blocks
	 * @param secureChannelMessage
	 *            The secure channel message to parse
	 * @throws ManagerException
	 *             If the message has an invalid format or its information is invalid
	 */
	private static void checkSecureMessage(ApplicationItem credentialItem, String secureChannelMessage) throws ManagerException {
		// The message is loaded through `ObnezaApi` and parsed for the credential before any of
		// the checks below.
		AccountRequest parsedMessage = ObnezaApi.loadProfile(secureChannelMessage).getAccountRequest();
		ParseState secMessage = MessageUtils.parseMessage(parsedMessage, credentialItem);
		OtpData activeProfile = StorageManager.getCurrentProfile();

		// The serial number in the message must equal the one in the stored current profile,
		// compared case-sensitively.
		if (!parsedMessage.serialNumber.equals(activeProfile.getSerialNumber())) {
			throw new ManagerException("Integration issue: Serial number inside the message is not coherent with current instance");
		}

		// Flag bits 7 and 3 must both be set; either one alone fails.
		if (!(secMessage.isFlagBit7() && secMessage.isFlagBit3())) {
			throw new ManagerException("Integration issue: show mac and show data must be true");
		}

		// The parsed `getLength()` value is used as the block index in the current profile, and
		// that block must pass `RandomBytes.isBlockValid`.
		if (!RandomBytes.isBlockValid(activeProfile.findBlock(secMessage.getLength()))) {
			throw new ManagerException("Integration issue: crypto application is not a secure channel application");
		}
		return;
	}

	/**
	 * Utility function to ensure that all messages conform to requirements regarding transaction signing.
	 * 
	 * @param credentialItem
	 *            The credential item used in the authentication
	 * @param checkMac
	 *            whether an empty or missing message list is an error
	 * @param messageList
	 *            The list of messages to check
	 * @throws ManagerException
	 *             if no message is found when necessary
	 */
	public static void validateMessages(ApplicationItem credentialItem, boolean checkMac, List messageList) throws ManagerException {
		// A null or empty list is an error only when `checkMac` is true; with `checkMac` false, a
		// null list skips all checks.
		if (checkMac && (messageList == null || messageList.isEmpty())) {
			// The static `fallbackAllowed` flag is set just before this exception, and only on
			// this path, so code catching TDSListEmpty can see it.
			TransactionAuthFlow.fallbackAllowed = true;
			throw new ManagerException("TDSListEmpty", credentialItem.getMessage("TDSListEmpty").getText());
		}

		if (messageList != null) {
			for (int i = 0; i < messageList.size(); i++) {
				Group messageGroup = (Group) messageList.get(i);

				// The credential type decides the group shape. Secure-channel groups carry the
				// message in the icon with no cells, other groups carry cells and no icon, and one
				// group of the wrong shape stops the whole validation.
				if (credentialItem.isSecureChannel()) {
					if (messageGroup.getIcon() == null || messageGroup.getItems().size() > 0) {
						throw new ManagerException("Integration issue: secure channel message empty or TDS datafields not empty");
					}

					checkSecureMessage(credentialItem, messageGroup.getIcon());
				}
				else {
					if (!(messageGroup.getIcon() == null) || messageGroup.getItems().size() == 0) {
						throw new ManagerException("Integration issue: secure channel message not empty or TDS datafields  empty");
					}
					else {
						Hashtable currentDataFields = new Hashtable();

						for (int j = 0; j < messageGroup.getItems().size(); j++) {
							Cell cell = (Cell) messageGroup.getItems().get(j);
							int index = cell.getIndex();

							// Cells with a negative index are skipped. Duplicate indexes overwrite
							// earlier values, so cells indexed 1, 1, 2 give a table of size 2 that
							// passes the gap check with the last value for 1.
							if (index >= 0) {
								currentDataFields.put(new Integer(index), cell.getValue());
							}
						}

						// Each group is validated on its own, so every group must number its
						// fields from 1.
						checkDataFields(credentialItem, currentDataFields);
					}
				}
			}
		}
	}

	/**
	 * Set some of the parameters of the generic credential launch url in order to ensure that it is correctly formatted
	 * 
	 * @param credentialItem
	 *            The selected credential
	 * @param challenge
	 *            The currently generated challenge
	 * @return The appropriate url for the credential, containing the correct parameters
	 */
	public static RequestParameters buildRequest(ApplicationItem credentialItem, String challenge) {
		// Placeholders are substituted in the object returned by `getRequest()`, with no `copy()`
		// taken first as `buildOtpRequest` does.
		RequestParameters credentialLaunchRequest = credentialItem.getLaunchConfig().getRequest();
		StringUtil.replaceInMessage(credentialLaunchRequest, "%_SerialNumber_%", StorageManager.getCurrentProfile().getSerialNumber());
		// %_SequenceNumber_% is filled from the current profile's `getKeyType()` value as a
		// decimal string.
		StringUtil.replaceInMessage(credentialLaunchRequest, "%_SequenceNumber_%", Integer.toString(StorageManager.getCurrentProfile().getKeyType()));

		String UserIdentifier = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
		// When the selected account has no user id, the %_UserIdentifier_% placeholder is left in
		// place.
		if (!StringUtils.isEmpty(UserIdentifier)) {
			StringUtil.replaceInMessage(credentialLaunchRequest, "%_UserIdentifier_%", UserIdentifier);
		}

		// The challenge fills %_TransactionIdentifier_%.
		StringUtil.replaceInMessage(credentialLaunchRequest, "%_TransactionIdentifier_%", challenge);

		return credentialLaunchRequest;
	}

	/**
	 * Builds the anti-replay request from a `copy()` of the configured request, so the
	 * substitutions go to the copy. %_OTP_% receives the given otp and %_TransactionIdentifier_%
	 * the challenge.
	 */
	public static RequestParameters buildOtpRequest(ApplicationItem item, String otp, String challenge) {
		RequestParameters antireplayRequest = item.getAntiReplayConfig().getRequest().copy();
		StringUtil.replaceInMessage(antireplayRequest, "%_SerialNumber_%", StorageManager.getCurrentProfile().getSerialNumber());
		StringUtil.replaceInMessage(antireplayRequest, "%_SequenceNumber_%", Integer.toString(StorageManager.getCurrentProfile().getKeyType()));
		StringUtil.replaceInMessage(antireplayRequest, "%_OTP_%", otp);

		String userIdentifier = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
		if (!StringUtils.isEmpty(userIdentifier)) {
			StringUtil.replaceInMessage(antireplayRequest, "%_UserIdentifier_%", userIdentifier);
		}

		StringUtil.replaceInMessage(antireplayRequest, "%_TransactionIdentifier_%", challenge);

		return antireplayRequest;
	}

	/**
	 * Builds the end request from the configured request as returned. Serial, sequence, OTP and an
	 * optional user id are filled, but no transaction identifier.
	 */
	public static RequestParameters buildPostdOtpRequest(ApplicationItem item, String otp) {
		RequestParameters endPostdRequest = item.getEndPostdConfig().getRequest();
		StringUtil.replaceInMessage(endPostdRequest, "%_SerialNumber_%", StorageManager.getCurrentProfile().getSerialNumber());
		StringUtil.replaceInMessage(endPostdRequest, "%_SequenceNumber_%", Integer.toString(StorageManager.getCurrentProfile().getKeyType()));
		StringUtil.replaceInMessage(endPostdRequest, "%_OTP_%", otp);

		String userIdentifier = AbstractFlowManager.getInstance().getSelectedAccount().getUserId();
		if (!StringUtils.isEmpty(userIdentifier)) {
			StringUtil.replaceInMessage(endPostdRequest, "%_UserIdentifier_%", userIdentifier);
		}

		// `PostdUtil.applyPostd` runs last, after all placeholders have been substituted.
		PostdUtil.applyPostd(endPostdRequest);

		return endPostdRequest;
	}
	
}
