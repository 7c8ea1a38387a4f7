package common;

import app.adid.BinderBase;

/**
 * Local side of GoogleCertificateInterface.
 */
public abstract class GoogleCertificateBase extends BinderBase implements GoogleCertificateInterface {
}
