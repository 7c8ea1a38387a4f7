package app.parser;

/**
 * The fields of a credential image, in the order MessageParser.parseMultiPart reads them.
 */
public class ParsedMessage {

    private final String registrationId;
    private final String authorizationCode;
    private final String activationPassword;
    private final String userId;

    /**
     * The leading count is read by the parser but not kept.
     */
    public ParsedMessage(int count, String registrationId, String authorizationCode,
                         String activationPassword, String userId) {
        this.registrationId = registrationId;
        this.authorizationCode = authorizationCode;
        this.activationPassword = activationPassword;
        this.userId = userId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getActivationPassword() {
        return activationPassword;
    }

    public String getUserId() {
        return userId;
    }
}
