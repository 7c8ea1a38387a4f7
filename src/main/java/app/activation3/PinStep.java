/*
 * Turns one configured image definition and the current profile's response block into a signature.
 * It gathers the data fields from auto-launch data, a scan or user entry, and checks each field's
 * length. It then gets a PIN, which is typed, taken from biometrics or made by a fallback, and
 * either dispatches the result or shows it. onOtherEvent sends each result code to a handler
 * chosen by the context's step (6, 17 or 18). ContextDataManager carries data fields and responses
 * between passes. The validationPending and cancelled flags change where getInstance sends the
 * flow.
 */
package app.activation3;

import app.activation.AbstractBiometricManager;
import app.activation.AbstractPinFallbackManager;
import app.activation.ActivationUtils;
import app.activation.XmlResponseParser;
import app.activation.SecureBuffer;
import app.obneza.OtpData;
import app.obneza.SegmentRanges;
import app.obneza.StringUtil;
import app.task.BackgroundTask;
import app.task.ConfirmationMessageTask;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import exceptions.CancelException;
import exceptions.ManagerException;
import requests.RequestParameters;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;
import listeners.FlowListener;
import results.AuthResponse;
import response.DigipassResponse;
import response.DigipassResponse.ResponseBlock;
import items.Boundary;
import items.ImageDefinition;
import utils.StringUtils;

import java.util.Hashtable;
import java.util.Map;

public class PinStep extends BaseAuthenticationHandler {

    /**
     * Item from the active customization's list at the constructor index; its block id,
     * boundaries, messages and flags drive every step here.
     */
    private ImageDefinition image;
    private int index;

    /**
     * Set only in dispatchResponse when internal validation starts, so that a later getInstance
     * moves the flow on instead of going by step.
     */
    private boolean validationPending = false;
    /**
     * Set when a CancelException is caught; getInstance at step 0 passes its negation to
     * startSelectedFlow.
     */
    private boolean cancelled = false;

    public PinStep(FlowListener context, int index) {
        super(context);
        // Runs in the constructor so that image is set before any handler reads it; the index must
        // be inside the item list.
        initImage(context, index);
    }

    /**
     * Maps scanned keys to slot numbers: CHALLENGE alone fills slot 0, otherwise DTF1..DTF8 fill
     * slots 0..7. size ends as the highest slot filled plus one, not the number of keys: with only
     * DTF3 scanned, size is 3.
     */
    private void validateFields(Hashtable fields) throws ManagerException {
        Hashtable fieldsData = new Hashtable();
        int size = 0;
        // When CHALLENGE is present, any DTF keys are ignored.
        if (fields.containsKey("CHALLENGE")) {
            fieldsData.put(new Integer(0), (String) fields.get("CHALLENGE"));
            size = 1;
        } else {
            if (fields.containsKey("DTF1")) {
                fieldsData.put(new Integer(0), (String) fields.get("DTF1"));
                size = 1;
            }
            if (fields.containsKey("DTF2")) {
                fieldsData.put(new Integer(1), (String) fields.get("DTF2"));
                size = 2;
            }
            if (fields.containsKey("DTF3")) {
                fieldsData.put(new Integer(2), (String) fields.get("DTF3"));
                size = 3;
            }
            if (fields.containsKey("DTF4")) {
                fieldsData.put(new Integer(3), (String) fields.get("DTF4"));
                size = 4;
            }
            if (fields.containsKey("DTF5")) {
                fieldsData.put(new Integer(4), (String) fields.get("DTF5"));
                size = 5;
            }
            if (fields.containsKey("DTF6")) {
                fieldsData.put(new Integer(5), (String) fields.get("DTF6"));
                size = 6;
            }
            if (fields.containsKey("DTF7")) {
                fieldsData.put(new Integer(6), (String) fields.get("DTF7"));
                size = 7;
            }
            if (fields.containsKey("DTF8")) {
                fieldsData.put(new Integer(7), (String) fields.get("DTF8"));
                size = 8;
            }
        }

        OtpData currentSignature = StorageManager.getCurrentProfile();
        ResponseBlock profileBlock = currentSignature.findBlock(image.getBlockId());

        // A slot past the block's field count rejects the scan; for example, DTF5 against a block
        // of 4 fields gives size 5 > 4.
        if (size > profileBlock.getCount()) {
            throw new ManagerException("ImageInvalid", image.getMessage("ImageInvalid").getText());
        }

        Boundary[] boundaries = this.image.getBoundaries();
        // Reads boundaries by slot up to the block count, so the image needs at least that many
        // boundaries.
        for (int i = 0; i < (int) profileBlock.getCount(); i++) {
            // boundaries of type 1 must be present in the scanned data, all others must not
            if (boundaries[i].getType() != 1 && fieldsData.containsKey(new Integer(i)) || boundaries[i].getType() == 1 && !fieldsData.containsKey(new Integer(i))) {
                throw new ManagerException("ImageInvalid", image.getMessage("ImageInvalid").getText());
            } else {
                if (fieldsData.containsKey(new Integer(i))) {
                    String d = (String) fieldsData.get(new Integer(i));
                    // The scan is rejected when SegmentRanges.isLengthInvalid returns true for a
                    // slot value.
                    if (SegmentRanges.isLengthInvalid(this.image, currentSignature, i, d)) {
                        throw new ManagerException("ImageInvalid", image.getMessage("ImageInvalid").getText());
                    }
                }
            }
        }
    }

    /**
     * True when the request's raw data contains the placeholder text anywhere, at any position.
     */
    protected static boolean containsUserIdentifier(final RequestParameters parameters) {
        final String[] strings = new String[]{
                "%_UserIdentifier_%",
        };
        return parameters.getRawData().indexOf(strings[0]) != (-1);
    }


    /**
     * Handles result codes at step 6: 0 closes or proceeds, 9 goes home, and any other code starts
     * signing.
     */
    private void handleFirstStep(int resultCode) throws ManagerException {
        switch (resultCode) {
            case 0:
                // Goes back only if the profile is not multi-device, the image has no slot one and some
                // candidate exists. In every other case the step ends and the flow moves on.
                if (!(AuthRules.isMultiDevice() ||
                        AuthRules.hasSlotOne(this.image) ||
                        !AuthRules.hasAnyCandidate())) {
                    this.context.close();
                    return;
                }
                this.generateIdentifier();
                AbstractFlowManager.getInstance().proceedNext();
                break;
            case 9:
                this.generateIdentifier();
                AbstractFlowManager.getInstance().showHome();
                break;
            default:
                // With biometrics on, the PIN comes later from biometrics or fallback, so
                // an empty string is passed. Otherwise the PIN is the text entered at key 2.
                if (AuthRules.isBiometricEnabled()) {
                    processAuthentication("");
                } else {
                    final String result = this.context.getParam(2);
                    processAuthentication(result);
                }
                return;
        }
    }

    /**
     * Handles step 17. Code 0 moves on. Any other code parses the scanned text from param 12,
     * validates it against the boundaries and stores the slot values. It then either shows the
     * fields screen or signs at once.
     */
    private void handleSignatureStep(int resultCode) throws ManagerException {
        if (resultCode == 0) {
            this.generateIdentifier();
            AbstractFlowManager.getInstance().proceedNext();
        } else {
            Hashtable fields;
            String fieldsResult = this.context.getParam(12);
            // Encoding stays 2 when param 15 is absent; a non-numeric value makes parseInt throw
            // NumberFormatException, which the ManagerException catch in onOtherEvent does not
            // handle.
            int encoding = 2;
            if (this.context.getParam(15) != null) {
                encoding = Integer.parseInt(this.context.getParam(15));
            }

            final OtpData currentSignature = StorageManager.getCurrentProfile();
            final ResponseBlock challengeBlock = currentSignature.findBlock(this.image.getBlockId());

            // The last argument is true only when the block has more than one field.
            fields = XmlResponseParser.parseQrCode(fieldsResult, encoding, this.image, challengeBlock.getCount() > 1);
            this.validateFields(fields);

            // Sized to the block count. With CHALLENGE only slot 0 is set and the rest stay null;
            // otherwise slot i gets DTF(i+1), or null where that key is missing.
            String[] result = new String[challengeBlock.getCount()];
            if (fields.containsKey("CHALLENGE")) {
                result[0] = (String) fields.get("CHALLENGE");
            } else {
                for (int i = 0; i < result.length; i++) {
                    result[i] = (String) fields.get("DTF" + (i + 1));
                }
            }


            // SCANNER origin lets processAuthentication fall back to these values when no
            // AUTOLAUNCH fields are stored.
            ContextDataManager.storeWithOrigin(result, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.SCANNER);
            // The fields screen, with the idle timer, is shown when a PIN must be typed, a field
            // is required or slot two needs input; otherwise signing starts with a null PIN.
            if (AuthRules.isPinEntryRequired() || this.image.isRequiredField() || AuthRules.hasSlotTwo(this.image)) {
                AbstractFlowManager.getInstance().startIdleTimer();
                this.context.showScreen(ResultMapper.buildFieldsResult(this.image, result, false));
            } else {
                this.processAuthentication(null);
            }
        }
    }

    /**
     * Handles step 18. Code 10 re-sends the stored response, 9 goes home and 29 restarts the
     * selected flow with false. Any other code closes or proceeds.
     */
    private void handleResponseStep(int resultCode) throws ManagerException {
        if (resultCode == 10) {
            final AuthResponse response = (AuthResponse) ContextDataManager.getByType(ContextDataManager.Type.RESPONSE);
            // An earlier auto-submit pass stored RESPONSE and DATA_FIELDS: the result screen offers
            // code 10 only where the flags ask to store them.
            final String[] dataFields = (String[]) ContextDataManager.getByType(ContextDataManager.Type.DATA_FIELDS);
            this.dispatchResponse(response.getOtp(), dataFields);
        } else if (resultCode == 9) {
            generateIdentifier();
            AbstractFlowManager.getInstance().showHome();
        } else if (resultCode == 29) {
            generateIdentifier();
            AbstractFlowManager.getInstance().startSelectedFlow(false);
        } else {
            // Closes only when all four conditions hold; otherwise the flow proceeds.
            if (AuthRules.isSingleEligible() && AuthRules.hasAnyCandidate() && !AuthRules.isAccountListMode() && !AuthRules.hasPrimaryAccount()) {
                this.context.close();
            } else {
                this.generateIdentifier();
                AbstractFlowManager.getInstance().proceedNext();
            }
        }
    }

    /**
     * Builds the data fields and checks their lengths, resolves the PIN and calls
     * generateSignature. The response is then dispatched, or shown when auto-submit is on. A
     * cancel inside is caught here and does not reach the caller.
     */
    private void processAuthentication(String applicationPin) throws ManagerException {
        try {
            String pin = applicationPin;

            final OtpData currentSignature = StorageManager.getCurrentProfile();
            final ResponseBlock profileBlock = currentSignature.findBlock(this.image.getBlockId());

            String[] dataFields = null;

            final ContextDataManager.Type type = ContextDataManager.Type.DATA_FIELDS;
            // AUTOLAUNCH fields win over any other source and are used as they stand.
            String[] challengeFields = (String[]) ContextDataManager.getByTypeAndOrigin(type, ContextDataManager.Origin.AUTOLAUNCH);

            // A block count of zero leaves dataFields null and skips the length checks.
            if (profileBlock.getCount() > 0) {
                dataFields = new String[profileBlock.getCount()];
                if (challengeFields == null) {
                    // Type 1 slots index into these scanned values, so a scanner store must exist
                    // when the image has a type 1 boundary.
                    challengeFields = (String[]) ContextDataManager.getByTypeAndOrigin(type, ContextDataManager.Origin.SCANNER);
                    Boundary[] boundaries = this.image.getBoundaries();
                    for (int i = 0; i < dataFields.length; i++) {
                        // type 1: scanned value, type 2: value entered by the user (the fields proceed asks
                        // for), otherwise taken from the given source
                        if (boundaries[i].getType() == 1) {
                            dataFields[i] = challengeFields[i];
                        } else if (boundaries[i].getType() == 2) {
                            // Same param keys as createDataFields: slot i is read from 100 + i.
                            dataFields[i] = this.context.getParam(100 + i);
                        } else {
                            if (boundaries[i].getSource() == 0) {
                                // Source 0 is the version with dots removed; for example, "4.12.0"
                                // becomes "4120".
                                dataFields[i] = StringUtil.replaceAll(AbstractFlowManager.getInstance().getVersion(), ".", "");
                            } else if (boundaries[i].getSource() == 1) {
                                // Source 1 is "1" when the cached status is 2, else "0".
                                dataFields[i] = (AbstractFlowManager.getInstance().getCachedStatus() == 2) ? "1" : "0";
                            } else if (boundaries[i].getSource() == 2) {
                                // Source 2 drops the first three characters of the serial number;
                                // a serial shorter than three characters throws.
                                dataFields[i] = currentSignature.getSerialNumber().substring(3);
                            } else if (boundaries[i].getSource() == 3) {
                                // Source 3 is the key type in decimal. Any other source leaves the
                                // slot null, which then counts as length 0 below.
                                dataFields[i] = String.valueOf((int) currentSignature.getKeyType());
                            }
                        }
                    }
                } else {
                    dataFields = challengeFields;
                }
                // A null field counts as length 0. When too short, X is the 1-based slot, so index
                // 1 gives DataField2TooShort with %_MinLength_% filled in; when too long, an
                // InternalError is thrown.
                for (int i = 0; i < profileBlock.getCount(); i++) {
                    final int minLength = SegmentRanges.getMinLength(this.image, currentSignature, i);
                    final int maxLength = SegmentRanges.getMaxLength(this.image, currentSignature, i);
                    final String dataField = dataFields[i];
                    int dataFieldLength = 0;
                    if (dataField != null) {
                        dataFieldLength = dataField.length();
                    }
                    if (dataFieldLength < minLength) {
                        final String errorCode = "DataField{X}TooShort".replace("{X}", "" + (i + 1));
                        final String errorMessage = this.image.getMessage(errorCode).getText().replace("%_MinLength_%", "" + minLength);
                        throw new ManagerException(errorCode, errorMessage);
                    }
                    if (dataFieldLength > maxLength) {
                        final String errorCode = "InternalError";
                        final String errorMessage = this.image.getMessage(errorCode).getText();
                        throw new ManagerException(errorCode, errorMessage);
                    }
                }

            }

            // Biometrics run only when biometrics are on and no PIN is buffered yet.
            // Once a PIN is stored in SecureBuffer, later calls skip the prompt.
            if (AuthRules.isBiometricEnabled() && !SecureBuffer.hasData()) {
                String fingerprintMessage = null;
                String fallbackMessage = null;
                String errorMessage = null;

                // Type 0 picks the fingerprint messages and any other value picks the face
                // messages.
                if (AuthRules.getBiometricType() == 0) {
                    fingerprintMessage = this.image.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                    fallbackMessage = this.image.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                    errorMessage = this.image.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                } else {
                    fingerprintMessage = this.image.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                    fallbackMessage = this.image.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                    errorMessage = this.image.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                }

                final String fallbackButtonLabel = this.image.getMessage("Fallback").getText();

                Map.Entry result;
                boolean fallbackEnabled = true;

                // The fallback button is off when the alternate setting is off or no biometric
                // value is stored for the serial, whether null or empty.
                if (!CustomizationManager.getActiveCustomization().getSettings().isAlternateEnabled() || AbstractBiometricManager.getInstance().getValue(currentSignature.getSerialNumber()) == null || AbstractBiometricManager.getInstance().getValue(currentSignature.getSerialNumber()).isEmpty()) {
                    fallbackEnabled = false;
                }

                result = AbstractBiometricManager.getInstance().authenticate(
                        fingerprintMessage,
                        AuthRules.getBiometricType(),
                        this.image.getMessage("Cancel").getText(),
                        errorMessage,
                        fallbackButtonLabel,
                        fallbackEnabled
                );
                // 1: failed, 2: canceled, 3: fall back to PIN entry
                if ((Integer) result.getKey() == 1) {
                    throwDialogError(errorMessage, result);
                } else if ((Integer) result.getKey() == 2) {
                    throw new CancelException();
                } else if ((Integer) result.getKey() == 3) {
                    result = AbstractPinFallbackManager.getInstance().generateFallbackPin(
                            fallbackMessage,
                            this.image.getMessage("Cancel").getText(),
                            this.image.getMessage("OK").getText(),
                            currentSignature.getSequence()
                    );
                    // The fallback result uses the same key codes, 1 for failed and 2 for
                    // canceled; any other key takes its value as the PIN.
                    if ((Integer) result.getKey() == 1) {
                        throwDialogError(errorMessage, result);
                    } else if ((Integer) result.getKey() == 2) {
                        throw new CancelException();
                    }
                    // A fallback PIN is not put in SecureBuffer, so the next call prompts again.
                    pin = (String) result.getValue();
                } else {
                    // Any key other than 1, 2 or 3 counts as success: the PIN stored for this
                    // serial is read and buffered. When the prompt is skipped, pin keeps the
                    // caller's value.
                    pin = AbstractBiometricManager.getInstance().getValue(currentSignature.getSerialNumber());
                    SecureBuffer.store(pin);
                }
            }

            final AuthResponse response = ActivationUtils.generateSignature(this.image, this.image.getBlockId(), pin, dataFields, this.image.isOptionalField());
            // Without auto-submit the response is sent on at once; with it, the result screen is
            // shown, after the response and fields are stored when shouldStore is set.
            if (!this.image.getSecurityFlags().isAutoSubmit()) {
                this.dispatchResponse(response.getOtp(), dataFields);
                return;
            } else {
                if (this.image.getSecurityFlags().shouldStore()) {
                    ContextDataManager.store(response, ContextDataManager.Type.RESPONSE);
                    if (dataFields != null && dataFields.length > 0) {
                        ContextDataManager.store(dataFields, ContextDataManager.Type.DATA_FIELDS);
                    }
                }
                if (this.context != null) {
                    this.context.showScreen(ResultMapper.buildAuthResult(this.image, response));
                }
            }
        } catch (CancelException ex) {
            // Marks the cancel, then lets getInstance choose the next screen from the current
            // step.
            this.cancelled = true;
            getInstance();
        }
    }


    /**
     * Builds request parameters from the OTP and fields. With internal validation, a background
     * ConfirmationMessageTask runs under a wait message and validationPending is set. Otherwise
     * the response goes straight to the flow manager.
     */
    private void dispatchResponse(String response, String[] dataFields) throws ManagerException {
        ImageDefinition cachedImage = this.image;
        final RequestParameters parameters = ActivationUtils.buildRequestParameters(cachedImage, response, dataFields);
        if (cachedImage.getSecurityFlags().requiresInternalValidation()) {
            this.validationPending = true;
            final BackgroundTask task = new ConfirmationMessageTask(this.context, cachedImage, parameters);
            String internalValidationWaitMessage = this.image.getMessage("InternalValidationWaitMessage").getText();
            task.start(ConfirmationMessageTask.class.getName(), internalValidationWaitMessage, "InternalValidationWaitMessage");
        } else {
            AbstractFlowManager.getInstance().processResponse(parameters);
            this.generateIdentifier();
        }

    }

    private void initImage(FlowListener context, int index) {
        this.index = index;
        // The cast throws ClassCastException if the item at index is not an ImageDefinition.
        this.image = (ImageDefinition) CustomizationManager.getActiveCustomization().getItemList().getItems().get(index);
    }

    /**
     * Throws in every case: a blank result value gives the fixed fingerprint-failure code with the
     * given message, and otherwise the value becomes the exception's argument.
     */
    private void throwDialogError(String errorMessage, Map.Entry result) throws ManagerException {
        if (StringUtils.isBlank((String) result.getValue())) {
            throw new ManagerException("BiometricFingerprintRecognitionAuthenticationFailed", errorMessage);
        } else {
            throw new ManagerException((String) result.getValue());
        }
    }

    /**
     * A positive amount together with an optional field routes through checkGeolocation; otherwise
     * the step runs directly.
     */
    @Override
    public void getDeviceIdentifier() {
        if (AuthRules.hasPositiveAmount() &&
                this.image.isOptionalField()) {
            checkGeolocation();
        } else {
            runStep();
        }
    }

    /**
     * Does nothing while checkPending is set. Step 17 or a pending validation proceeds to the next
     * step, step 1 only regenerates the identifier, step 0 restarts the selected flow, and any
     * other step goes to the superclass. Errors are shown, not thrown.
     */
    @Override
    public void getInstance() {
        if (AbstractFlowManager.getInstance().checkPending) {
            return;
        }
        if (this.context.getStep() == 17 || this.validationPending) {
            this.generateIdentifier();
            try {
                AbstractFlowManager.getInstance().proceedNext();
            } catch (ManagerException ex) {
                this.context.showError(ErrorMapper.fromException(ex));
            }
        } else if (this.context.getStep() == 1) {
            this.generateIdentifier();
        } else if (this.context.getStep() == 0) {
            this.generateIdentifier();
            try {
                AbstractFlowManager.getInstance().startSelectedFlow(!cancelled);
            } catch (ManagerException ex) {
                this.context.showError(ErrorMapper.fromException(ex));
            }
        } else {
            super.getInstance();
        }
    }


    /**
     * With auto-launch, or a user-identifier placeholder in the application message, backed-up
     * fields from the SIGNATURE_BACKUP step go to the fields screen, or the superclass runs when
     * there are none. Otherwise the application message is processed at once.
     */
    @Override
    protected void runStep() {
        try {
            if (this.image.isAutoLaunch() || containsUserIdentifier(ActivationUtils.getApplicationMessage(this.image))) {
                final ContextDataManager.Type type = ContextDataManager.Type.DATA_FIELDS;
                final ContextDataManager.Origin origin = ContextDataManager.Origin.UNDEFINED;
                final ContextDataManager.FlowStep step = ContextDataManager.FlowStep.SIGNATURE_BACKUP;
                final String[] dataFields = (String[]) ContextDataManager.getByTypeOriginAndStep(type, origin, step);
                if (dataFields != null) {
                    this.context.showScreen(ResultMapper.buildFieldsResult(this.image, dataFields, false));
                } else {
                    super.runStep();
                }
            } else {
                this.generateIdentifier();
                AbstractFlowManager.getInstance().processResponse(ActivationUtils.getApplicationMessage(this.image));
            }
        } catch (ManagerException ex) {
            this.context.showError(ErrorMapper.fromException(ex));
            this.generateIdentifier();
        }
    }

    @Override
    protected void onFirstStep() throws ManagerException {
        this.generateIdentifier();
        AbstractFlowManager.getInstance().proceedNext();
    }

    /**
     * Steps other than 6, 17 and 18 ignore the code. A CameraPermissionRequired error is mapped
     * with the extra true flag.
     */
    @Override
    public void onOtherEvent(int code) {
        try {
            if (this.context.getStep() == 6) {
                this.handleFirstStep(code);
            } else if (this.context.getStep() == 17) {
                this.handleSignatureStep(code);
            } else if (this.context.getStep() == 18) {
                this.handleResponseStep(code);
            }
        } catch (ManagerException ex) {
            if ("CameraPermissionRequired".equals(ex.getErrorCode())) {
                this.context.showError(ErrorMapper.fromException(ex, true));
            } else {
                this.context.showError(ErrorMapper.fromException(ex));
            }
        }
    }

    /**
     * Without auto-launch, the application message is processed directly. With it, the order of
     * checks is: slot one prompts, a PIN to type or slot two asks for fields, and otherwise signing
     * starts.
     */
    @Override
    protected void proceed() throws ManagerException {
        if (this.image.isAutoLaunch()) {
            if (AuthRules.hasSlotOne(this.image)) {
                this.context.showScreen(ResultMapper.buildPrompt(this.image));
            } else if (AuthRules.isPinEntryRequired() || AuthRules.hasSlotTwo(this.image)) {
                AbstractFlowManager.getInstance().startIdleTimer();
                final ContextDataManager.Type type = ContextDataManager.Type.DATA_FIELDS;
                final ContextDataManager.Origin origin = ContextDataManager.Origin.AUTOLAUNCH;
                final String[] dataFields = (String[]) ContextDataManager.getByTypeAndOrigin(type, origin);
                // The last argument is true only when auto-launch fields were stored.
                this.context.showScreen(ResultMapper.buildFieldsResult(this.image, dataFields, dataFields != null));
            } else {
                this.processAuthentication(null);
            }
        } else {
            this.generateIdentifier();
            AbstractFlowManager.getInstance().processResponse(ActivationUtils.getApplicationMessage(this.image));
        }
    }

    public int getIndex() {
        return this.index;
    }

    /**
     * Reads one entered value per block slot from params 100 + i; slots never entered stay as
     * whatever getParam returns.
     */
    public String[] createDataFields() {
        final OtpData currentSignature = StorageManager.getCurrentProfile();
        final DigipassResponse.ResponseBlock challengeBlock = currentSignature.findBlock(this.image.getBlockId());
        final String[] result = new String[challengeBlock.getCount()];
        for (int i = 0; i < challengeBlock.getCount(); i++) {
            result[i] = this.context.getParam(100 + i);
        }
        return result;
    }

    /**
     * True only when the block has fields and the image has neither slot one nor a first slot.
     */
    public boolean hasDataFields() {
        final ResponseBlock challengeBlock = StorageManager.getCurrentProfile().findBlock(image.getBlockId());
        return (challengeBlock.getCount() > 0 && !AuthRules.hasSlotOne(image) && !AuthRules.hasFirstSlot(image));
    }
}
