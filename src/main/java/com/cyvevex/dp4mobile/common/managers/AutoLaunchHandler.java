/*
 * Acts on a launch URI. After the startup checks, the text after "://" is split at "?" into an
 * action and a query whose keys are lowercased, and the action picks the path. The secure-channel
 * action initialises and runs the app-to-app handler. An action naming a server config entry
 * starts activation, either by codes or by password credentials. Any other action selects an
 * account and opens a PIN step for the first matching image definition, with data fields taken
 * from the query. Failures are ManagerExceptions, reported through the secure channel or on the
 * current view; several cases send step result 18 instead.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.activation3.ActivationController;
import app.activation3.ActivationFlow;
import app.activation3.BaseActivationHandler;
import app.activation3.PinStep;

import app.activation.ActivationUtils;

import response.DigipassResponse;

import customization.SessionHolder;

import app.obneza.SegmentRanges;
import app.obneza.OtpData;
import app.obneza.StringUtil;

import items.ImageDefinition;

import model.ErrorEvent;

import exceptions.ManagerException;

import policy.AuthRules;

import config.ActivationItem;
import config.ExtendedItem;
import config.ServerConfig;
import config.ServerItem;

import app.session.ActivationState;

import utils.StringUtils;

import java.util.Hashtable;
import java.util.List;

public abstract class AutoLaunchHandler {
    /**
     * If str has no "://", indexOf gives -1, so parsing starts at the third character. Only
     * ManagerException is caught here, so str must not be null.
     */
    public static void launch(String str) {
        // Starts true and is cleared only when the action is something other than the
        // secure-channel action.
        boolean isSecureChannel = true;
        // Stays null when the split yields no segments; a null action never equals the
        // secure-channel name and leads to step result 18.
        String action = null;
        ManagerException managerException;
        // The start's checks (storage loaded, root policy; a disabled location service accepted)
        // run first, as a link may start the app. Their failure is held back here and thrown only
        // after the URI has been parsed and the secure channel set up, so it can be reported
        // through the secure channel.
        try {
            AbstractFlowManager.getInstance().runStartupChecks(true);
            managerException = null;
        } catch (ManagerException e) {
            managerException = e;
        }
        // Errors while parsing the URI always go to the current view; later ones go back
        // through the secure channel when the URI asked for it
        boolean reportToSecureChannel = false;
        try {
            String[] segments = StringUtil.splitString(str.substring(str.indexOf("://") + 3), "?");
            Hashtable hashtable;
            // Only the first two segments are used: the first is the action and the second is the
            // query. Any further segments are ignored.
            if (segments.length > 1) {
                action = segments[0];
                hashtable = parseQueryParameters(segments[1]);
            } else if (segments.length == 1) {
                action = segments[0];
                hashtable = null;
            } else {
                hashtable = null;
            }
            if ("app2app_secure_channel".equalsIgnoreCase(action)) {
                app.activation.AutoLaunchHandler.getInstance().init(hashtable);
            } else {
                isSecureChannel = false;
            }
            // Set only after init has run, so an exception thrown by init still goes to the
            // current view. A held startup-check failure thrown next goes to the secure channel
            // only when that was the action.
            reportToSecureChannel = isSecureChannel;
            if (managerException != null) {
                throw managerException;
            } else if (CustomizationManager.getActiveCustomization().getSettings().isEnabled() && !StorageManager.getInstance().getState().isBusy()) {
                AbstractFlowManager.getInstance().handleStepResult(18);
            } else if (StringUtils.isNullOrEmpty(action)) {
                AbstractFlowManager.getInstance().handleStepResult(18);
            } else if (isSecureChannel) {
                app.activation.AutoLaunchHandler.getInstance().launch();
            } else {
                ServerConfig fromCustomization = CustomizationManager.getActiveCustomization().getServerConfig();
                List allBindings = fromCustomization.getItems();
                // The first entry whose name matches the action, ignoring case, wins. Entries are
                // cast to ActivationItem or ExtendedItem by the config's serial-based flag.
                for (int i = 0; i < allBindings.size(); i++) {
                    ServerItem serverEntry = (ServerItem) allBindings.get(i);
                    if (serverEntry.getName().equalsIgnoreCase(action)) {
                        if (fromCustomization.usesLegacyFormat()) {
                            startActivationWithCode((ActivationItem) serverEntry, hashtable);
                        } else {
                            startActivation((ExtendedItem) serverEntry, hashtable);
                        }
                        // The first matching entry ends the launch, so activateDevice is never
                        // tried for a name that also matches a config entry.
                        return;
                    }
                }
                // No config entry matched, so the action is looked up among the image definitions
                // instead.
                activateDevice(action, hashtable);
            }
        } catch (ManagerException e2) {
            if (reportToSecureChannel) {
                app.activation.AutoLaunchHandler.getInstance().returnException(e2);
            } else {
                AbstractFlowManager.getInstance().getCurrentView().showError(new ErrorEvent(e2));
            }
        }
    }

    /**
     * Splits the query at "&" and each pair at "=". A pair is kept only when it gives exactly two
     * parts. Keys are lowercased so later lookups use names such as "serialnumber", while values
     * keep their case. Hashtable.put overwrites, so a repeated key keeps its last value.
     */
    private static Hashtable parseQueryParameters(String parameters) {
        Hashtable parts = new Hashtable();
        for (String x : StringUtil.splitString(parameters, "&")) {
            String[] arr = StringUtil.splitString(x, "=");
            if (arr.length == 2) {
                String key = arr[0].toLowerCase();
                parts.put(key, arr[1]);
            }
        }
        return parts;
    }

    /**
     * deviceId is the URI action, matched against the action of the image definitions. The account
     * comes from the serialnumber parameter when given; otherwise the first stored account is
     * used. The PIN step is then built for the first image definition of type 1 or 2 whose action
     * matches.
     */
    private static void activateDevice(String deviceId, Hashtable queryParams) throws ManagerException {
        SessionHolder customization = CustomizationManager.getActiveCustomization();
        // Both texts are read before any check so each throw below can carry them.
        String message = customization.getTexts().getMessage("AutoLaunchError").getText();
        String notFoundMessage = customization.getTexts().getMessage("AutoLaunchSerialNumberNotFound").getText();
        ImageDefinition imageDefinition = null;
        String serialNumber = null;
        if (queryParams != null) {
            // The serial number is taken out of the map; the later lookups only read the challenge
            // and dtf keys.
            serialNumber = (String) queryParams.remove("serialnumber");
        }

        // In account list mode a link must name a serial number.
        if (StringUtils.isNullOrEmpty(serialNumber) && AuthRules.isAccountListMode()) {
            throw new ManagerException("AutoLaunchError", message);
        }

        List accounts = StorageManager.getInstance().getState().getAccounts();
        OtpData profile;
        if (StringUtils.isNullOrEmpty(serialNumber)) {
            if (accounts.size() > 0) {
                AbstractFlowManager.getInstance().setSelectedAccount((ActivationState) accounts.get(0));
                profile = StorageManager.getProfile((ActivationState) accounts.get(0));
            } else {
                // With no stored accounts the profile comes from getProfile(null), and no account
                // is selected.
                profile = StorageManager.getProfile(null);
            }
        } else {
            ActivationState activationState = null;
            profile = null;
            // The loop does not stop at a match, so when several profiles carry the same serial
            // number the last one is selected. A null profile serial never matches, since
            // equalsIgnoreCase(null) is false.
            for (int i = 0; i < accounts.size(); i++) {
                ActivationState activationState2 = (ActivationState) accounts.get(i);
                OtpData otpData = StorageManager.getProfile(activationState2);
                if (serialNumber.equalsIgnoreCase(otpData.getSerialNumber())) {
                    activationState = activationState2;
                    profile = otpData;
                }
            }
            if (activationState != null) {
                AbstractFlowManager.getInstance().setSelectedAccount(activationState);
            } else {
                throw new ManagerException("AutoLaunchSerialNumberNotFound", notFoundMessage);
            }
        }
        // A missing profile, or one that fails isMode1or3, gets step result 18 rather than an
        // error.
        if (profile == null || !profile.isMode1or3()) {
            AbstractFlowManager.getInstance().handleStepResult(18);
            return;
        }
        List dataItems = CustomizationManager.getActiveCustomization().getItemList().getItems();
        // The imageDefinition == null test ends the scan at the first match. Items that are not
        // ImageDefinition are skipped.
        for (int i2 = 0; imageDefinition == null && i2 < dataItems.size(); i2++) {
            if (dataItems.get(i2) instanceof ImageDefinition) {
                ImageDefinition imageDefinition3 = (ImageDefinition) dataItems.get(i2);
                if (imageDefinition3.getAction().equalsIgnoreCase(deviceId) && (imageDefinition3.getType() == 1 || imageDefinition3.getType() == 2)) {
                    imageDefinition = imageDefinition3;
                }
            }
        }
        if (imageDefinition == null) {
            throw new ManagerException("AutoLaunchError", message);
        }
        // An invalid definition produces its application message through processResponse, and no
        // PIN step is opened.
        if (!imageDefinition.isValid()) {
            AbstractFlowManager.getInstance().processResponse(ActivationUtils.getApplicationMessage(imageDefinition));
            return;
        }
        DigipassResponse.ResponseBlock responseBlock = profile.findBlock(imageDefinition.getBlockId());
        boolean candidateValid = AuthRules.isCandidateValid(imageDefinition);
        if (candidateValid) {
            byte count = responseBlock.getCount();
            // hasSlotOne forces the count to zero, so no data fields are read or length-checked.
            if (AuthRules.hasSlotOne(imageDefinition)) {
                count = 0;
            }
            String[] strArr = new String[count];
            if (count > 0) {
                if (queryParams != null) {
                    // Example: a count of 1 reads "challenge" into slot 0; a count of 3 reads
                    // "dtf1", "dtf2" and "dtf3" into slots 0 to 2. With no query the slots stay
                    // null but are still checked below.
                    if (count == 1) {
                        strArr[0] = (String) queryParams.get("challenge");
                    } else {
                        for (int i3 = 0; i3 < count; i3++) {
                            strArr[i3] = (String) queryParams.get("dtf" + (i3 + 1));
                        }
                    }
                }
                // Each field, null or not, is checked for its index against the definition and
                // profile; the first failure aborts with AutoLaunchError before anything is
                // stored.
                for (int i4 = 0; i4 < count; i4++) {
                    if (SegmentRanges.isLengthInvalid(imageDefinition, profile, i4, strArr[i4])) {
                        throw new ManagerException("AutoLaunchError", message);
                    }
                }
            }
            // The fields are stored with the AUTOLAUNCH origin even when the array is empty, and
            // this happens before the PIN step is created and made current.
            ContextDataManager.storeWithOrigin(strArr, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
            // The index counts all items in the customization list, not only image definitions.
            PinStep pinStep = new PinStep(AbstractFlowManager.getInstance().getCurrentView(), dataItems.indexOf(imageDefinition));
            AbstractFlowManager.getInstance().setCurrentStepValue(pinStep);
            AbstractFlowManager.getInstance().getCurrentStep().getDeviceIdentifier();
        } else {
            AbstractFlowManager.getInstance().handleStepResult(18);
        }
    }

    /**
     * Starts activation for a non-legacy config entry. It fails with the entry's
     * SerialNumberAlreadyActivated text when an entry is already active outside account list mode.
     * Password-based configs submit the query's credentials at once through completeActivation.
     * Other configs make the flow the current step and call showRetry on it.
     */
    private static void startActivation(ExtendedItem keyMaterial, Hashtable queryParams) throws ManagerException {
        String message = CustomizationManager.getActiveCustomization().getTexts().getMessage("AutoLaunchError").getText();
        String message2 = keyMaterial.getActivationConfig().getMessage("SerialNumberAlreadyActivated").getText();
        if (AuthRules.hasActiveEntry() && !AuthRules.isAccountListMode()) {
            throw new ManagerException("SerialNumberAlreadyActivated", message2);
        }
        BaseActivationHandler baseActivationHandler = new ActivationFlow(AbstractFlowManager.getInstance().getCurrentView());
        // The entry must be attached before the handler is made current or given credentials.
        baseActivationHandler.activationContext = keyMaterial;
        if (keyMaterial.getActivationConfig().isPasswordBased()) {
            completeActivation(queryParams, baseActivationHandler, message);
            return;
        }
        AbstractFlowManager.getInstance().setCurrentStepValue(baseActivationHandler);
        ((ActivationFlow) AbstractFlowManager.getInstance().getCurrentStep()).showRetry();
    }

    /**
     * Legacy counterpart of startActivation, with the same already-active check. Password-based
     * configs go through completeActivation with an ActivationController. Other configs read
     * serialnumber, activationcode, erc, userid and challenge from the query, validate them, then
     * call activateWithCodes on a new controller set as the current step.
     */
    private static void startActivationWithCode(ActivationItem byteUtils, Hashtable queryParams) throws ManagerException {
        String message = CustomizationManager.getActiveCustomization().getTexts().getMessage("AutoLaunchError").getText();
        String message2 = byteUtils.getActivationConfig().getMessage("SerialNumberAlreadyActivated").getText();
        if (AuthRules.hasActiveEntry() && !AuthRules.isAccountListMode()) {
            throw new ManagerException("SerialNumberAlreadyActivated", message2);
        } else if (byteUtils.getActivationConfig().isPasswordBased()) {
            BaseActivationHandler activationController = new ActivationController(AbstractFlowManager.getInstance().getCurrentView());
            activationController.activationContext = byteUtils;
            completeActivation(queryParams, activationController, message);
        } else {
            String str = null;
            String activationCode = null;
            String erc = null;
            String userId = null;
            String challenge = null;
            if (queryParams != null) {
                str = (String) queryParams.get("serialnumber");
                activationCode = (String) queryParams.get("activationcode");
                erc = (String) queryParams.get("erc");
                userId = (String) queryParams.get("userid");
                challenge = (String) queryParams.get("challenge");
            }
            // erc is uppercased before validation, so it is checked and sent in upper case; null
            // or empty values pass through unchanged.
            String upperCase = !StringUtils.isNullOrEmpty(erc) ? erc.toUpperCase() : erc;
            // Validation runs before the controller is created, so a rejected link leaves the
            // current step as it was.
            validateSerialActivation(message, byteUtils, str, activationCode, upperCase, userId, challenge);
            BaseActivationHandler activationController2 = new ActivationController(AbstractFlowManager.getInstance().getCurrentView());
            activationController2.activationContext = byteUtils;
            AbstractFlowManager.getInstance().setCurrentStepValue(activationController2);
            ((ActivationController) AbstractFlowManager.getInstance().getCurrentStep()).activateWithCodes(str, activationCode, upperCase, userId, challenge);
        }
    }

    /**
     * Parameters in order: error text, serial number, activation code, erc, user ID and challenge.
     * Only non-empty values are checked, so missing ones pass. Limits: serial number at most 10
     * characters, erc at most 91, user ID at most 40, activation code at most
     * AuthRules.getCapacity().
     */
    private static void validateSerialActivation(String str, ActivationItem byteUtils, String str2, String str3, String str4, String str5, String str6) throws ManagerException {
        OtpData currentProfile = StorageManager.getCurrentProfile();
        if (!StringUtils.isNullOrEmpty(str2) && str2.length() > 10) {
            throw new ManagerException("AutoLaunchError", str);
        }
        if (!StringUtils.isNullOrEmpty(str3)) {
            // The current profile's locked flag picks the character rule. Example: code "12AB"
            // fails on a locked profile, which needs digits only, but passes on an unlocked one if
            // it is within capacity.
            if ((currentProfile.isLocked() && !StringUtils.isNumeric(str3)) || (!currentProfile.isLocked() && !StringUtils.isAlphanumeric(str3)) || str3.length() > AuthRules.getCapacity()) {
                throw new ManagerException("AutoLaunchError", str);
            }
        }
        if (!StringUtils.isNullOrEmpty(str4)) {
            if ((currentProfile.isLocked() && !StringUtils.isNumeric(str4)) || (!currentProfile.isLocked() && !StringUtils.isAlphanumeric(str4)) || str4.length() > 91) {
                throw new ManagerException("AutoLaunchError", str);
            }
        }
        if (!StringUtils.isNullOrEmpty(str5) && str5.length() > 40) {
            throw new ManagerException("AutoLaunchError", str);
        }
        // The challenge is checked only when both the current-entry and first-entry rules allow
        // it.
        boolean z = AuthRules.isCurrentEntryAllowed() && AuthRules.isFirstEntryAllowed();
        // Example: if the first max-bytes value for the entry's slot block is 16, a 17-character
        // challenge is rejected.
        if (!StringUtils.isNullOrEmpty(str6) && z && str6.length() > currentProfile.findBlock(byteUtils.getSlotConfig().getIndex()).getMaxBytes()[0]) {
            throw new ManagerException("AutoLaunchError", str);
        }
    }

    /**
     * Parameters are the error text, identifier, authorization code and activation password. Each
     * non-empty value is limited to 40 characters, and the authorization code must also pass
     * isPrintableAscii. Empty or missing values pass.
     */
    private static void validateActivationCredentials(String str, String str2, String str3, String str4) throws ManagerException {
        if (!StringUtils.isNullOrEmpty(str2) && str2.length() > 40) {
            throw new ManagerException("AutoLaunchError", str);
        }
        if (!StringUtils.isNullOrEmpty(str3) && (str3.length() > 40 || !BaseActivationHandler.isPrintableAscii(str3))) {
            throw new ManagerException("AutoLaunchError", str);
        }
        if (!StringUtils.isNullOrEmpty(str4) && str4.length() > 40) {
            throw new ManagerException("AutoLaunchError", str);
        }
    }

    /**
     * Shared by both activation paths for password-based configs. It reads identifier,
     * authorizationcode, activationpassword and userid from the query, which may be null. The user
     * ID is not validated here.
     */
    private static void completeActivation(Hashtable hashtable, BaseActivationHandler baseActivationHandler, String str) throws ManagerException {
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        if (hashtable != null) {
            str2 = (String) hashtable.get("identifier");
            str3 = (String) hashtable.get("authorizationcode");
            str4 = (String) hashtable.get("activationpassword");
            str5 = (String) hashtable.get("userid");
        }

        // A validation failure throws before the handler becomes the current step, so nothing is
        // submitted.
        validateActivationCredentials(str, str2, str3, str4);

        AbstractFlowManager.getInstance().setCurrentStepValue(baseActivationHandler);
        ((BaseActivationHandler) AbstractFlowManager.getInstance().getCurrentStep()).submitCredentials(str2, str3, str4, str5);
    }
}
