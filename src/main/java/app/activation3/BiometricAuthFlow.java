/*
 * Turns a request for a one-time code into a screen. proceed either shows a no-op result or
 * generates an OTP and shows it through the shared context. When biometrics are on and nothing is
 * buffered, the OTP's secret comes from a biometric prompt or a fallback PIN. Events at steps 19
 * and 24 either regenerate a code from context parameters 2 and 11 or end the flow. Each end of
 * the flow calls generateIdentifier before the home screen is shown.
 */
package app.activation3;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;

import app.activation.AbstractBiometricManager;
import app.activation.AbstractPinFallbackManager;
import app.activation.ActivationUtils;
import app.activation.SecureBuffer;
import app.obneza.OtpData;
import exceptions.CancelException;
import exceptions.ManagerException;
import listeners.FlowListener;
import policy.AuthRules;
import policy.ErrorMapper;
import policy.ResultMapper;
import messages.MessageCatalog;
import utils.StringUtils;

import java.util.Map;

public class BiometricAuthFlow extends BaseAuthenticationHandler {
    public BiometricAuthFlow(FlowListener listener) {
        super(listener);
    }

    private void finishFlowQuietly() {
        completeFlow();
    }

    /**
     * Any nonzero action regenerates a code from context parameters 2 and 11 and shows it. A
     * generation failure is shown as a mapped error instead of propagating. Action 0 ends the
     * flow.
     */
    private void handleFallbackInput(int action) {
        if (action != 0) {
            try {
                context.showScreen(ResultMapper.createMessageResult(ActivationUtils.generateOtp(context.getParam(2), context.getParam(11))));
            } catch (ManagerException e) {
                context.showError(ErrorMapper.fromException(e));
            }
        } else {
            completeFlow();
        }
    }

    /**
     * generateIdentifier runs before showHome, so every exit through this method resets the
     * identifier first.
     */
    private void completeFlow() {
        generateIdentifier();
        AbstractFlowManager.getInstance().showHome();
    }

    /**
     * Always throws with the fingerprint error code. The message is the entry's value, or the
     * supplied message when that value is blank. For example, an entry of (1, "") throws with the
     * catalog failure text.
     */
    private void throwFingerprintFailure(String message, Map.Entry entry) throws ManagerException {
        if (StringUtils.isBlank((String)entry.getValue())) {
            throw new ManagerException("BiometricFingerprintRecognitionAuthenticationFailed", message);
        }
        throw new ManagerException("BiometricFingerprintRecognitionAuthenticationFailed", (String)entry.getValue());
    }

    @Override
    public void onResult(int i) {
    }

    @Override
    protected void onFirstStep() {
        completeFlow();
    }

    @Override
    public void onOtherEvent(int i) {
        // Only steps 19 and 24 are handled; events at any other step are ignored.
        int step = context.getStep();
        if (step == 19) {
            handleFallbackInput(i);
        } else if (step == 24) {
            finishFlowQuietly();
        }
    }

    @Override
    protected void proceed() throws ManagerException {
        // A PIN to type and the skip-OTP state both show a screen without generating an OTP.
        if (AuthRules.isPinEntryRequired()) {
            context.showScreen(ResultMapper.createNoOpResult());
        } else if (AuthRules.canUseFastPath()) {
            context.showScreen(ResultMapper.createNoOpResult());
        } else {
            String fallback2;
            // The profile read here supplies the serial number for the biometric manager and the
            // sequence for the PIN fallback.
            MessageCatalog catalog = CustomizationManager.getActiveCustomization().getTexts();
            OtpData otp = StorageManager.getCurrentProfile();
            try {
                // With biometrics off, or a value already buffered, the OTP is generated
                // with a null secret.
                if (!AuthRules.isBiometricEnabled() || SecureBuffer.hasData()) {
                    fallback2 = null;
                } else {
                    String biometricMessage;
                    String fallbackDescription;
                    String failureMessage;
                    // Type 0 selects fingerprint texts and any other type selects face texts.
                    // throwFingerprintFailure uses the fingerprint error code for both types.
                    if (AuthRules.getBiometricType() == 0) {
                        biometricMessage = catalog.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
                        fallbackDescription = catalog.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
                        failureMessage = catalog.getMessage("BiometricFingerprintRecognitionAuthenticationFailed").getText();
                    } else {
                        biometricMessage = catalog.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
                        fallbackDescription = catalog.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
                        failureMessage = catalog.getMessage("BiometricFaceRecognitionAuthenticationFailed").getText();
                    }
                    String fallbackLabel = catalog.getMessage("Fallback").getText();
                    // The fallback button is offered only when alternates are enabled and the
                    // biometric manager holds a non-empty value for this serial number.
                    boolean fallbackSupported = CustomizationManager.getActiveCustomization().getSettings().isAlternateEnabled()
                            && AbstractBiometricManager.getInstance().getValue(otp.getSerialNumber()) != null
                            && !AbstractBiometricManager.getInstance().getValue(otp.getSerialNumber()).isEmpty();
                    Map.Entry result = AbstractBiometricManager.getInstance().authenticate(
                            biometricMessage, AuthRules.getBiometricType(), catalog.getMessage("Cancel").getText(), failureMessage, fallbackLabel, fallbackSupported);
                    // Key 1 is a failure and always throws, 2 is a cancel, and 3 opens the PIN
                    // fallback. Any other key takes the stored value for the serial number as the
                    // secret.
                    if (((Integer)result.getKey()).intValue() == 1) {
                    	throwFingerprintFailure(failureMessage, result);
                        fallback2 = null;
                    } else if (((Integer)result.getKey()).intValue() == 2) {
                        throw new CancelException();
                    } else if (((Integer)result.getKey()).intValue() == 3) {
                        // The PIN result uses the same meanings for keys 1 and 2; otherwise its
                        // value becomes the secret.
                        result = AbstractPinFallbackManager.getInstance().generateFallbackPin(fallbackDescription,
                                catalog.getMessage("Cancel").getText(), catalog.getMessage("OK").getText(), otp.getSequence());
                        if (((Integer)result.getKey()).intValue() == 1) {
                        	throwFingerprintFailure(failureMessage, result);
                        } else if (((Integer)result.getKey()).intValue() == 2) {
                            throw new CancelException();
                        }
                        fallback2 = (String)result.getValue();
                    } else {
                        fallback2 = AbstractBiometricManager.getInstance().getValue(otp.getSerialNumber());
                    }
                }
                // The second argument is null here, whereas handleFallbackInput passes context
                // parameter 11.
                String otpCode = ActivationUtils.generateOtp(fallback2, null);
                context.showScreen(ResultMapper.createMessageResult(otpCode));
            } catch (ManagerException e) {
                // Only the fingerprint and face failure codes are shown here, followed by
                // generateIdentifier; any other ManagerException propagates to the caller.
                if ("BiometricFingerprintRecognitionAuthenticationFailed".equals(e.getErrorCode()) || "BiometricFaceRecognitionAuthenticationFailed".equals(e.getErrorCode())) {
                    context.showError(ErrorMapper.fromException(e));
                    generateIdentifier();
                    return;
                }
                throw e;
            } catch (CancelException e2) {
                // A cancel from either prompt shows nothing and only calls generateIdentifier.
                generateIdentifier();
            }
        }
    }
}
