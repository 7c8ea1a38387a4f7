package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import app.credentials.ActionController;
import app.credentials.SecureStorageManager;
import app.session.ActivationState;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManagerTest;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.obneza.sdk.obfuscated.TokenFixture;
import exceptions.ManagerException;
import keystore.AndroidKeyStoreProvider;
import obneza.ObnezaApiTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivationUtilsTest {

    /** The device key, which the platform derives from hidden material. */
    static class Keys extends AbstractKeyManager {
        protected String buildFromSeed(String password) { return "device"; }
        protected String buildFromDevice() { return "device"; }
        protected String buildFromHost() { return "device"; }
        protected String buildFromPassword(String password) { return "device"; }
        protected String buildDefault() { return "device"; }
    }

    /** A wrong PIN against the stored activation (two tries left) counts down, kept over a restart (the store read again), then locks it. */
    @Test
    public void aWrongPinCountsDownThenLocksTheActivation() throws Exception {
        CustomizationManagerTest.install(null);
        AbstractKeyManager.instance = new Keys();
        ActionController.install();
        AndroidKeyStoreProvider.install();
        SecureStorageManager.install(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().load();
        ActivationState account = new ActivationState();
        account.setActivationCode("Work");
        byte[] sv = TokenFixture.staticVector();
        account.setPayload(sv);
        account.setSignature(ObnezaApiTest.dynamicVector(sv));
        StorageManager.getInstance().getState().addAccount(account);
        StorageManager.getInstance().save();

        String[] expected = {"The password is wrong. 1 tries left.", "The password is wrong. 0 tries left.",
                "This activation is locked. Activate the app again."};
        for (String message : expected) {
            StorageManager.getInstance().load();
            AbstractFlowManager.getInstance().setSelectedAccount((ActivationState) StorageManager.getInstance().getState().getAccounts().get(0));
            try {
                ActivationUtils.verifyPassword("2468", CustomizationManager.getInstance().getMessageCatalog());
                fail();
            } catch (ManagerException e) {
                assertEquals(message, e.getMessage());
            }
        }
    }
}
