package policy;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;

import app.help.HelpWindow;
import app.parser.ParseState;
import app.token.Attribute;
import app.ui.model.Cell;
import app.ui.model.Group;
import config.ActivationConfig;
import config.ActivationSettings;
import config.ServerItem;
import config.ServerState;
import customization.SessionHolder;
import items.ApplicationItem;
import items.Boundary;
import items.CredentialItem;
import items.ImageDefinition;
import results.AuthResponse;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import app.obneza.OtpData;
import messages.MessageCatalog;
import model.ActionItem;
import model.CardSection;
import model.ClipboardItem;
import model.ColumnPair;
import model.DateTimeItem;
import model.EditableField;
import model.EulaContent;
import model.Label;
import model.LabelPair;
import model.OtpDetails;
import model.OtpEntry;
import style.BackgroundStyle;
import style.RgbColor;
import style.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Builds the screens of the flows from the customization's texts, items and look. Each screen
 * carries the id its step dispatches on; inputs carry the keys the step reads (2 password or PIN,
 * 3 activation code, 4 user id, 5 activation password, 6 authorization code, 7 registration id,
 * 8 ERC, 9 serial number, 10 date and time, 11 challenge, 13 instance name, 14 confirmation,
 * 100 + i data field i); buttons give 17 for OK, 0 for back or cancel.
 */
public abstract class ResultMapper {

    private static SessionHolder customization() {
        return CustomizationManager.getActiveCustomization();
    }

    private static MessageCatalog texts() {
        return customization().getTexts();
    }

    private static TextStyle style(boolean bold) {
        SessionHolder.Look look = customization().getLook();
        return new TextStyle(0, look.getFontSize(), look.getFontName(), bold, false, false,
                look.getColor("textColor", "#202020"));
    }

    /** An empty screen in the customization's look. */
    private static SecurityInfo screen(int screenId, String title) {
        SessionHolder.Look look = customization().getLook();
        SecurityInfo screen = new SecurityInfo(screenId, title);
        screen.setColors(look.getColor("titleColor", "#FFFFFF"), look.getColor("barColor", "#1F4E79"),
                look.getColor("backgroundColor", "#FFFFFF"));
        screen.setStyles(null, style(true), style(false));
        screen.setIconPath(look.getIconPath());
        screen.setBackground(look.getBackgroundImage(), look.getBackgroundMode());
        return screen;
    }

    private static SecurityInfo screen(int screenId, MessageCatalog texts, String titleId) {
        return screen(screenId, texts.getMessage(titleId).getText());
    }

    private static Label label(String text) {
        return new Label(text, style(false), null);
    }

    private static ActionItem action(int id, MessageCatalog texts, String labelId) {
        return new ActionItem(id, label(texts.getMessage(labelId).getText()));
    }

    private static SecurityInfo okCancel(SecurityInfo screen, MessageCatalog texts) {
        return screen.add(action(17, texts, "OK")).add(action(0, texts, "Cancel"));
    }

    private static EditableField field(int key, MessageCatalog texts, String labelId, String value, boolean password) {
        return new EditableField(key, new Label(texts.getMessage(labelId).getText(), style(false), null), value, false,
                -1, password, false, false);
    }

    private static LabelPair pair(MessageCatalog texts, String captionId, String value) {
        return new LabelPair(new Label(texts.getMessage(captionId).getText(), style(true), null), label(value),
                captionId, captionId);
    }

    /** A row of the menu that starts what its command id names. */
    private static OtpEntry row(int commandId, String title) {
        return new OtpEntry(commandId, new OtpDetails(null, title, style(true)), new BackgroundStyle(240, 240, 240, 255),
                new RgbColor(200, 200, 200));
    }

    private static SecurityInfo scanner(int screenId, MessageCatalog texts, int codeType) {
        SecurityInfo screen = screen(screenId, texts, "ScanTitle");
        screen.setScanner(codeType);
        return screen;
    }

    // ---- The app's own screens

    /**
     * Screen 1, the items: image definitions (100 + position), the application item (8), credential
     * items (500 + position) and help windows (600 + position); Menu opens screen 2.
     */
    public static SecurityInfo mainMenu() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(1, customization().getTexts().getAppTitle());
        List items = customization().getItemList().getItems();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            if (item instanceof ImageDefinition) {
                screen.add(row(100 + i, ((ImageDefinition) item).getMessage("Title").getText()));
            } else if (item instanceof ApplicationItem) {
                screen.add(row(8, ((ApplicationItem) item).getMessage("Title").getText()));
            } else if (item instanceof CredentialItem) {
                screen.add(row(500 + i, ((CredentialItem) item).getMessage("Title").getText()));
            } else if (item instanceof HelpWindow) {
                screen.add(row(600 + i, ((HelpWindow) item).getTitle()));
            }
        }
        return screen.add(action(9, texts, "Menu")).add(action(0, texts, "Quit"));
    }

    /**
     * Screen 2, the menu: settings, information, activations, biometrics and the help topics
     * (700 + position).
     */
    public static SecurityInfo home() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(2, texts, "MenuTitle");
        String[] entries = {"MenuOtp", "MenuCredentials", "MenuProfiles", "MenuState", "MenuNewActivation",
                "MenuSetTime", "MenuServerTime", "MenuRenewActivation", "MenuRenameActivation", "MenuRemoveActivation",
                "MenuServers", "MenuBiometrics"};
        int[] codes = {19, 11, 12, 13, 14, 15, 16, 25, 26, 27, 400, 800};
        for (int i = 0; i < entries.length; i++) {
            screen.add(row(codes[i], texts.getMessage(entries[i]).getText()));
        }
        List topics = customization().getTexts().getHelpTopics();
        for (int i = 0; i < topics.size(); i++) {
            screen.add(row(700 + i, ((HelpWindow) topics.get(i)).getTitle()));
        }
        return screen.add(action(0, texts, "Back"));
    }

    /** Screen 5, the licence to accept (17) or quit (0) before the first use. */
    public static SecurityInfo welcome() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(5, texts, "WelcomeTitle");
        screen.add(new EulaContent(customization().getStartupConfig().getEulaFile(), style(false)));
        return screen.add(action(17, texts, "Next")).add(action(0, texts, "Quit"));
    }

    /** Screen 3, the PIN change: the current PIN (0), the new one (1) and its confirmation (14). */
    public static SecurityInfo credentials() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(3, texts, "MenuCredentials");
        screen.add(field(0, texts, "OldPassword", null, true)).add(field(1, texts, "NewPassword", null, true))
                .add(field(14, texts, "ConfirmPassword", null, true));
        return okCancel(screen, texts);
    }

    /** Screen 4, what the app is and from whom. */
    public static SecurityInfo state() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(4, texts, "MenuState");
        screen.add(pair(texts, "ProviderInfo", customization().getTexts().getAppTitle()));
        return screen.add(action(17, texts, "OK"));
    }

    /**
     * Screen 14, the stored activations: one section each, with the values the activation
     * parameters give (SERIALNUMBER, USERID, GMTTIME, APPCOUNTER_n...).
     */
    public static SecurityInfo profiles(List profiles) {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(14, texts, "MenuProfiles");
        for (Object profile : profiles) {
            List<ColumnPair> rows = new ArrayList<>();
            for (Object entry : ((Map) profile).entrySet()) {
                Map.Entry value = (Map.Entry) entry;
                rows.add(new ColumnPair(label(String.valueOf(value.getKey())), label(String.valueOf(value.getValue()))));
            }
            Object serial = ((Map) profile).get("SERIALNUMBER");
            screen.add(new CardSection(new ClipboardItem(label(String.valueOf(serial)), true,
                    texts.getMessage("ClipboardCopySerial").getText(), "SerialNumber"), rows));
        }
        return screen.add(action(17, texts, "OK"));
    }

    /**
     * Screen 25: the activations to choose from (300 + position), by their instance name or else
     * their serial number; a new activation (25) or close (0).
     */
    public static SecurityInfo accountList() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(25, texts, "MenuTitle");
        List accounts = StorageManager.getInstance().getState().getAccounts();
        for (int i = 0; i < accounts.size(); i++) {
            ActivationState account = (ActivationState) accounts.get(i);
            String name = account.getActivationCode();
            if (name == null || name.isEmpty()) {
                OtpData profile = StorageManager.getProfile(account);
                name = profile != null ? profile.getSerialNumber() : "";
            }
            screen.add(row(300 + i, name));
        }
        return screen.add(action(25, texts, "MenuNewActivation")).add(action(0, texts, "Quit"));
    }

    /** A computed response to copy (ResultResponse), with the host code when asked and there is one. */
    private static SecurityInfo responseScreen(int screenId, MessageCatalog texts, AuthResponse response, boolean hostCode) {
        SecurityInfo screen = screen(screenId, texts, "Title");
        screen.add(new ClipboardItem(label(response.getOtp()), true, texts.getMessage("ClipboardCopyResponse").getText(), "ResultResponse"));
        if (hostCode && response.getSecondPart() != null && !response.getSecondPart().isEmpty()) {
            screen.add(new ClipboardItem(label(response.getSecondPart()), true, texts.getMessage("ClipboardCopyHostCode").getText(), "ResultHostCode"));
        }
        return screen;
    }

    /** Screen 22, the device's date and time in GMT (key 10). */
    public static SecurityInfo timeSettings() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(22, texts, "MenuSetTime");
        screen.add(new DateTimeItem(10, label(texts.getMessage("PhoneGMTTime").getText()), System.currentTimeMillis()));
        return okCancel(screen, texts);
    }

    /** Screen 27, the customization profiles to choose from (400 + position). */
    public static SecurityInfo settings() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(27, texts, "MenuServers");
        List servers = CustomizationManager.getInstance().getServers();
        for (int i = 0; i < servers.size(); i++) {
            screen.add(row(400 + i, ((String[]) servers.get(i))[0]));
        }
        return screen.add(action(0, texts, "Back"));
    }

    /** Screen 44, the password that protects the biometric enrolment (key 2). */
    public static SecurityInfo passwordPrompt() {
        MessageCatalog texts = texts();
        return okCancel(screen(44, texts, "MenuBiometrics").add(field(2, texts, "Password", null, true)), texts);
    }

    /** A help window's text on the given screen: 41 in an activation, 42 from the items, 43 from the menu. */
    public static SecurityInfo helpTopic(HelpWindow window, int screenId) {
        SecurityInfo screen = screen(screenId, window.getTitle());
        screen.add(new ClipboardItem(label(window.getMessage("HelpText").getText()), false, null, "HelpText"));
        return screen.add(action(17, window, "OK"));
    }

    // ---- Signing with an image definition (PinStep)

    /**
     * Screen 6: one input per data field (100 + i), labelled DataField1... by the image definition
     * and bounded by the field's maximum, then the PIN (2). Values already known fill the fields,
     * read-only when readOnly is set.
     */
    public static SecurityInfo buildFieldsResult(ImageDefinition image, String[] values, boolean readOnly) {
        SecurityInfo screen = screen(6, image, "Title");
        Boundary[] fields = image.getBoundaries();
        for (int i = 0; i < image.getFieldCount(); i++) {
            String value = values != null && i < values.length ? values[i] : null;
            screen.add(new EditableField(100 + i, new Label(image.getMessage("DataField" + (i + 1)).getText(), style(false), null),
                    value, false, fields[i].getMax(), false, readOnly, false));
        }
        screen.add(field(2, image, "Password", null, true));
        return screen.add(action(17, image, "OK")).add(action(9, image, "Menu")).add(action(0, image, "Back"));
    }

    /**
     * Screen 18: the signature computed over the data fields; send it (10, where the flags store
     * it for PinStep to send), menu (9) or OK (17).
     */
    public static SecurityInfo buildAuthResult(ImageDefinition image, AuthResponse response) {
        SecurityInfo screen = responseScreen(18, image, response, false);
        if (image.getSecurityFlags().shouldStore()) {
            screen.add(action(10, image, "Validate"));
        }
        return screen.add(action(9, image, "Menu")).add(action(17, image, "OK"));
    }

    /** Screen 17: the scanner reads the data fields of the image definition. */
    public static SecurityInfo buildPrompt(ImageDefinition image) {
        return scanner(17, image, 2);
    }

    // ---- The one-time password without data fields (BiometricAuthFlow)

    /** Screen 19: the PIN (2) and the challenge (11) an OTP is computed from. */
    public static SecurityInfo createNoOpResult() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(19, texts, "MenuOtp");
        screen.add(field(2, texts, "Password", null, true)).add(field(11, texts, "Challenge", null, false));
        return okCancel(screen, texts);
    }

    /** Screen 24: the one-time password. */
    public static SecurityInfo createMessageResult(String otp) {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(24, texts, "MenuOtp");
        screen.add(new ClipboardItem(label(otp), true, texts.getMessage("ClipboardCopyResponse").getText(), "ResultResponse"));
        return screen.add(action(17, texts, "OK"));
    }

    /** Screen 26: the new name of the selected activation (13). */
    public static SecurityInfo homeResult() {
        MessageCatalog texts = texts();
        return okCancel(screen(26, texts, "MenuRenameActivation").add(field(13, texts, "InstanceName", null, false)), texts);
    }

    // ---- Activation, both kinds (BaseActivationHandler)

    /**
     * Screen 21: the server items to activate with (1000 + position), their online help windows
     * (2000 + position) and help windows (3000 + position).
     */
    public static SecurityInfo createHomeResult() {
        MessageCatalog texts = texts();
        SecurityInfo screen = screen(21, texts, "ActivationTitle");
        List servers = customization().getServerConfig().getItems();
        for (int i = 0; i < servers.size(); i++) {
            screen.add(row(1000 + i, ((ServerItem) servers.get(i)).getName()));
        }
        List online = customization().getServerConfig().getOnlineHelpWindows();
        for (int i = 0; i < online.size(); i++) {
            screen.add(row(2000 + i, ((MessageCatalog) online.get(i)).getTitle()));
        }
        List help = customization().getServerConfig().getHelpWindows();
        for (int i = 0; i < help.size(); i++) {
            screen.add(row(3000 + i, ((MessageCatalog) help.get(i)).getTitle()));
        }
        return screen.add(action(0, texts, "Back"));
    }

    /** Screen 23: the credentials computed for an offline activation, token and nonce. */
    public static SecurityInfo createCredentialsResult(ActivationSettings settings, String token, String nonce) {
        SecurityInfo screen = screen(23, settings, "ActivationTitle");
        screen.add(pair(settings, "ResultResponse", token));
        if (nonce != null) {
            screen.add(pair(settings, "ResultHostCode", nonce));
        }
        return screen.add(action(17, settings, "OK"));
    }

    /** Screen 23: the activation is complete. */
    public static SecurityInfo mapCompletion() {
        MessageCatalog texts = texts();
        return screen(23, texts, "ActivationTitle").add(new ClipboardItem(label(
                texts.getMessage("MultiDeviceLicenseActivationSuccess").getText()), false, null, "ConfirmationMessage"))
                .add(action(17, texts, "OK"));
    }

    // ---- Single-device activation (ActivationController)

    /** Screen 9: the activation data typed in, filled with what is known. */
    public static SecurityInfo mapInputState(ServerItem item, String serialNumber, String activationCode, String activationPassword,
                                             String userId, String erc, String challenge, boolean showUserId) {
        ActivationConfig texts = item.getActivationConfig();
        SecurityInfo screen = screen(9, texts, "ActivationTitle");
        screen.add(field(9, texts, "SerialNumber", serialNumber, false)).add(field(3, texts, "ActivationCode", activationCode, false))
                .add(field(8, texts, "ERC", erc, false));
        if (showUserId) {
            screen.add(field(4, texts, "UserIdentifier", userId, false));
        }
        screen.add(field(11, texts, "Challenge", challenge, false));
        return okCancel(passwords(screen, texts), texts);
    }

    private static SecurityInfo passwords(SecurityInfo screen, MessageCatalog texts) {
        return screen.add(field(2, texts, "Password", null, true)).add(field(14, texts, "ConfirmPassword", null, true));
    }

    /** Screen 10: the online activation data still missing. */
    public static SecurityInfo mapStatus(ActivationConfig texts, boolean registrationIdMissing, boolean authorizationCodeMissing,
                                         boolean activationPasswordMissing, String registrationId, String authorizationCode,
                                         String activationPassword) {
        return missingData(10, texts, registrationIdMissing, authorizationCodeMissing, activationPasswordMissing,
                registrationId, authorizationCode, activationPassword);
    }

    private static SecurityInfo missingData(int screenId, ActivationConfig texts, boolean registrationIdMissing,
                                            boolean authorizationCodeMissing, boolean activationPasswordMissing,
                                            String registrationId, String authorizationCode, String activationPassword) {
        SecurityInfo screen = screen(screenId, texts, "ActivationTitle");
        if (registrationIdMissing) {
            screen.add(field(7, texts, "RegistrationIdentifier", registrationId, false));
        }
        if (authorizationCodeMissing) {
            screen.add(field(6, texts, "AuthorizationCode", authorizationCode, false));
        }
        if (activationPasswordMissing) {
            screen.add(field(5, texts, "ActivationPassword", activationPassword, true));
        }
        return okCancel(screen, texts);
    }

    /** Screen 11: the scanner reads the credential image (QR code). */
    public static SecurityInfo mapPasswordPrompt(ServerItem item) {
        return scanner(11, item.getActivationConfig(), 0);
    }

    /** Screen 12: the user id, when asked for, and the new password. */
    public static SecurityInfo mapUserIdRequired(MessageCatalog texts, String userId, boolean flagged, int sequence) {
        SecurityInfo screen = screen(12, texts, "ActivationTitle");
        if (flagged) {
            screen.add(field(4, texts, "UserIdentifier", userId, false));
        }
        return okCancel(passwords(screen, texts), texts);
    }

    /** Screen 15: the codes that go with a scanned image. */
    public static SecurityInfo mapScannedCodes(ServerItem item) {
        ActivationConfig texts = item.getActivationConfig();
        SecurityInfo screen = screen(15, texts, "ActivationTitle");
        screen.add(field(9, texts, "SerialNumber", null, false)).add(field(3, texts, "ActivationCode", null, false))
                .add(field(5, texts, "ActivationPassword", null, true)).add(field(4, texts, "UserIdentifier", null, false))
                .add(field(8, texts, "ERC", null, false)).add(field(11, texts, "Challenge", null, false));
        return okCancel(passwords(screen, texts), texts);
    }

    /** Screen 16: the scanner reads the activation image (QR code or Cronto image). */
    public static SecurityInfo mapAccountChoice(ServerItem item) {
        return scanner(16, item.getActivationConfig(), 2);
    }

    /** Screen 16, after the typed data were kept: the activation image comes next. */
    public static SecurityInfo mapStoredData(MessageCatalog texts) {
        return scanner(16, texts, 2);
    }

    /**
     * Screen 28: the values the activation uses, and the new password. They are kept as the
     * screen's (UI) values, where step 28 reads them back when it activates.
     */
    public static SecurityInfo mapCredentials(ServerItem item, String serialNumber, String activationCode, String erc,
                                              String userId, String challenge) {
        ActivationConfig texts = item.getActivationConfig();
        SecurityInfo screen = screen(28, texts, "ActivationTitle");
        String[][] known = {{"SerialNumber", serialNumber}, {"ActivationCode", activationCode}, {"ERC", erc},
                {"UserIdentifier", userId}, {"Challenge", challenge}};
        ContextDataManager.Type[] types = {ContextDataManager.Type.SERIAL_NUMBER, ContextDataManager.Type.ACTIVATION_CODE,
                ContextDataManager.Type.ERC, ContextDataManager.Type.USER_ID, ContextDataManager.Type.CHALLENGE};
        for (int i = 0; i < known.length; i++) {
            if (known[i][1] != null) {
                screen.add(pair(texts, known[i][0], known[i][1]));
                ContextDataManager.storeWithOrigin(known[i][1], types[i], ContextDataManager.Origin.UI);
            }
        }
        return okCancel(passwords(screen, texts), texts);
    }

    /**
     * Screen 10 when nothing is known yet: the online activation data the policy asks for (screen
     * 28 shows what an earlier step already kept, and has no field of its own for them).
     */
    public static SecurityInfo mapPasswordNeeded(ServerItem item) {
        ActivationConfig texts = item.getActivationConfig();
        return mapStatus(texts, texts.getPolicy().isLegacy(), texts.getPolicy().isSecure(), texts.hasPendingPrompt(), null, null, null);
    }

    /** Screen 29: the user id (when needUserId) and the new password that register the activation. */
    public static SecurityInfo mapUserPrompt(ServerItem item, String userId, boolean flagged, int sequence, boolean needUserId) {
        ActivationConfig texts = item.getActivationConfig();
        SecurityInfo screen = screen(29, texts, "ActivationTitle");
        if (needUserId) {
            screen.add(field(4, texts, "UserIdentifier", userId, false));
        }
        return okCancel(passwords(screen, texts), texts);
    }

    /** Screen 30: the activation is set up; OK completes it. */
    public static SecurityInfo mapSetupComplete(ActivationConfig texts) {
        return okCancel(screen(30, texts, "ActivationTitle").add(new ClipboardItem(label(
                texts.getMessage("PressOkMessage").getText()), false, null, "PressOkMessage")), texts);
    }

    // ---- Multi-device activation (ActivationFlow)

    /** Screen 32: the licence activation data still missing. */
    public static SecurityInfo buildCredentialScreen(ActivationConfig texts, boolean registrationIdMissing,
                                                     boolean authorizationCodeMissing, boolean pinMissing) {
        return missingData(32, texts, registrationIdMissing, authorizationCodeMissing, pinMissing, null, null, null);
    }

    /** Screen 33: the scanner reads the credential image. */
    public static SecurityInfo buildRetryScreen(ActivationConfig texts) {
        return scanner(33, texts, 0);
    }

    /** Screen 34: the scanner reads the licence activation image. */
    public static SecurityInfo buildMainScreen(ActivationConfig texts) {
        return scanner(34, texts, 2);
    }

    /** Screen 35: the one-time password that activates this device. */
    public static SecurityInfo buildInstanceScreen(ActivationConfig texts, String otp) {
        SecurityInfo screen = screen(35, texts, "ActivationTitle");
        screen.add(new ClipboardItem(label(otp), true, texts.getMessage("ClipboardCopyResponse").getText(), "ResultResponse"));
        return okCancel(screen, texts);
    }

    /** Screen 36: the scanner reads the device activation image. */
    public static SecurityInfo buildStatusScreen(ActivationConfig texts) {
        return scanner(36, texts, 2);
    }

    /** Screen 37: the PIN (2), the challenge (11), the user id (4) and a second id (14) as asked for. */
    public static SecurityInfo buildActivationScreen(MessageCatalog texts, ServerState state, boolean verified,
                                                     boolean userIdRequired, boolean secondIdAllowed) {
        SecurityInfo screen = screen(37, texts, "ActivationTitle");
        screen.add(field(2, texts, "Password", null, true));
        if (!verified) {
            screen.add(field(11, texts, "Challenge", null, false));
        }
        if (userIdRequired) {
            screen.add(field(4, texts, "UserIdentifier", null, false));
        }
        // ActivationFlow reads the PIN's confirmation (second id) from 14 where the texts enable it.
        if (secondIdAllowed || CustomizationManager.getActiveCustomization().getTexts().isSecondaryIdEnabled() && !AuthRules.isPinSecondaryId()) {
            screen.add(field(14, texts, "ConfirmPassword", null, true));
        }
        return okCancel(screen, texts);
    }

    /** Screen 38: the credential item the activation message belongs to. */
    public static SecurityInfo buildDetailScreen(CredentialItem item) {
        return okCancel(screen(38, item, "Title"), item);
    }

    /** Screen 41: the activation succeeded. */
    public static SecurityInfo buildWelcomeScreen() {
        MessageCatalog texts = texts();
        return screen(41, texts, "ActivationTitle").add(new ClipboardItem(label(
                texts.getMessage("MultiDeviceLicenseActivationSuccess").getText()), false, null, "ConfirmationMessage"))
                .add(action(17, texts, "OK"));
    }

    // ---- Transactions (TransactionAuthFlow) and secure channel (SecureChannelHandler)

    /** Screen 7: signing is blocked until the PIN (2) is given. */
    public static SecurityInfo createBlockedResult(ApplicationItem item) {
        return okCancel(screen(7, item, "Title").add(field(2, item, "Password", null, true)), item);
    }

    /** Screen 13: the transactions to sign, each by its name (200 + position). */
    public static SecurityInfo createTransactionList(ApplicationItem item, List transactions) {
        SecurityInfo screen = screen(13, item, "Title");
        for (int i = 0; i < transactions.size(); i++) {
            Group group = (Group) transactions.get(i);
            screen.add(row(200 + i, group.getName()));
        }
        return screen.add(action(0, item, "Back"));
    }

    /** Screen 8: one transaction's fields; sign (17), reject (31) or back (0). */
    public static SecurityInfo createTransactionResult(ApplicationItem item, Group transaction) {
        SecurityInfo screen = screen(8, transaction.getName());
        List<ColumnPair> rows = new ArrayList<>();
        for (Object value : transaction.getItems()) {
            Cell cell = (Cell) value;
            if (!cell.isHidden()) {
                rows.add(new ColumnPair(label(String.valueOf(cell.getIndex())), label(cell.getValue())));
            }
        }
        screen.add(new CardSection(new ClipboardItem(label(transaction.getDescription()), false, null, "TDSDetails"), rows));
        return screen.add(action(17, item, "Sign")).add(action(31, item, "Reject")).add(action(0, item, "Back"));
    }

    /** Screen 38: the scanner reads a secure-channel message (QR code or Cronto image). */
    public static SecurityInfo cancelResult(CredentialItem item) {
        return scanner(38, item, 2);
    }

    /** Screen 46: a secure-channel transaction to validate (30) or reject (31). */
    public static SecurityInfo transactionResult(CredentialItem item) {
        SecurityInfo screen = screen(46, item, "Title");
        return screen.add(action(30, item, "Validate")).add(action(31, item, "Reject")).add(action(0, item, "Back"));
    }

    /** Screen 47: the PIN (2) the validation is signed with; OK (17) sends it. */
    public static SecurityInfo validationResult(CredentialItem item) {
        return okCancel(screen(47, item, "Title").add(field(2, item, "Password", null, true)), item);
    }

    /** The fields of a transaction message: its name and value pairs, or its key and value. */
    private static CardSection messageFields(MessageCatalog texts, ParseState state) {
        List<ColumnPair> rows = new ArrayList<>();
        Attribute[] pairs = state.getPairs();
        if (pairs != null) {
            for (Attribute pair : pairs) {
                rows.add(new ColumnPair(label(pair.getName().getText()), label(pair.getValue().getText())));
            }
        } else if (state.getKey() != null) {
            rows.add(new ColumnPair(label(state.getKey().getText()),
                    label(state.getValue() != null ? state.getValue().getText() : "")));
        }
        return new CardSection(new ClipboardItem(label(texts.getMessage("Title").getText()), false, null, "TDSDetails"), rows);
    }

    /** Screen 39: a transaction message to sign with the PIN (2) (17), reject (31) or leave (0). */
    public static SecurityInfo createPromptResult(ApplicationItem item, ParseState state) {
        SecurityInfo screen = screen(39, item, "Title").add(messageFields(item, state)).add(field(2, item, "Password", null, true));
        return screen.add(action(17, item, "Sign")).add(action(31, item, "Reject")).add(action(0, item, "Back"));
    }

    /**
     * Screen 39: a secure-channel message's fields and the PIN (2) that signs it (17), or leave (0); step 39
     * reads the message stored without origin, 46 needs the server's (challenge, NOTIFICATION origin).
     */
    public static SecurityInfo secureChannelResult(CredentialItem item, ParseState state) {
        return okCancel(screen(39, item, "Title").add(messageFields(item, state)).add(field(2, item, "Password", null, true)), item);
    }

    /** Screen 47: a secure-channel message's fields to confirm (17) or leave (0). */
    public static SecurityInfo confirmedResult(CredentialItem item, ParseState state) {
        return okCancel(screen(47, item, "Title").add(messageFields(item, state)), item);
    }

    /** Screen 40: the signature of a transaction message, with its host code where the options ask for one. */
    public static SecurityInfo createAuthResult(ApplicationItem item, ParseState state, AuthResponse response, boolean readOnly,
                                                boolean hostCode, int length, int encoding) {
        return responseScreen(40, item, response, hostCode).add(action(17, item, "OK"));
    }

    /** Screen 40: the signature of a listed transaction, shown before it is sent. */
    public static SecurityInfo createResponseResult(ApplicationItem item, AuthResponse response) {
        return responseScreen(40, item, response, false).add(action(17, item, "OK"));
    }

    /** Screen 40: the response to a secure-channel message with its host code; OK (17) or leave (0). */
    public static SecurityInfo sendResultMessage(CredentialItem item, ParseState state, AuthResponse response, boolean storedInput,
                                                 int mode, int options, int attempts) {
        return okCancel(responseScreen(40, item, response, true), item);
    }
}
