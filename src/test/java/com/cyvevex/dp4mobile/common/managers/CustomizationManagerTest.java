package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.AssetManager;

import customization.SessionHolder;
import exceptions.ManagerException;
import items.CredentialItem;
import items.ImageDefinition;
import requests.RequestParameters;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomizationManagerTest {

    /** Serves the app's assets as ProfileRepository does, or one given profile. */
    static class Assets extends CustomizationManager {
        private final String profile;

        Assets(String profile) {
            this.profile = profile;
        }

        private AssetManager assets() {
            return RuntimeEnvironment.getApplication().getAssets();
        }

        @Override
        protected InputStream openTextStream(String fileName) throws ManagerException {
            try {
                return profile != null ? new ByteArrayInputStream(profile.getBytes(StandardCharsets.UTF_8))
                        : assets().open("xml/" + fileName);
            } catch (Exception e) {
                throw new ManagerException("Unable to open the selected profile.", e);
            }
        }

        @Override
        protected List listTextKeys() throws ManagerException {
            try {
                return new ArrayList<>(Arrays.asList(assets().list("xml")));
            } catch (Exception e) {
                throw new ManagerException("Unable to parse the profile list.", e);
            }
        }

        @Override
        protected InputStream openCustomizationStream(String fileName) {
            return null;
        }

        @Override
        protected List listCustomizationNames() {
            return new ArrayList<>();
        }

        @Override
        protected InputStream openAlternateTextStream(String fileName) {
            return null;
        }

        @Override
        protected List listAlternateTextKeys() {
            return new ArrayList<>();
        }

        @Override
        public String getLanguageCode() {
            return "en-US";
        }
    }

    /** Installs a manager and drops whatever customization an earlier test loaded. */
    public static void install(String profile) throws ManagerException {
        CustomizationManager.instance = new Assets(profile);
        CustomizationManager.instance.reload();
    }

    @Test
    public void theShippedCustomizationGivesWhatItsXmlSays() throws Exception {
        install(null);
        SessionHolder customization = CustomizationManager.getActiveCustomization();

        assertEquals("Enter the password.", customization.getTexts().getMessage("PasswordEmpty").getText());
        assertEquals("http://127.0.0.1:18765", customization.getSettings().getServerUrl());
        assertEquals(120, customization.getSettings().getSecureBufferSettings().getTimeout());

        ImageDefinition signature = (ImageDefinition) customization.getItemList().getItems().get(1);
        assertEquals(2, signature.getFieldCount());
        assertEquals(4, signature.getBoundaries()[0].getMin());
        assertEquals(16, signature.getBoundaries()[0].getMax());

        // A relative template is put after the server URL; each read is a fresh copy.
        RequestParameters check = customization.getProfileInfo().getSettings().getRequest();
        assertEquals("http://127.0.0.1:18765/update?serialNumber=%_SerialNumber_%&version=%_Version_%&platform=%_PlatformName_%",
                check.getUrl());
        check.setUrl("filled");
        assertTrue(customization.getProfileInfo().getSettings().getRequest().getUrl().contains("%_SerialNumber_%"));
    }

    @Test
    public void aPartTakesTheTopTextsButAMissingIdThrowsWithTheId() throws Exception {
        install(null);
        CredentialItem channel = (CredentialItem) CustomizationManager.getActiveCustomization().getItemList().getItems().get(3);
        assertEquals("Messages from the bank", channel.getMessage("Title").getText());
        assertEquals("Cancel", channel.getMessage("Cancel").getText());
        try {
            channel.getMessage("NoSuchText");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof ManagerException);
            assertEquals("NoSuchText", ((ManagerException) e).getErrorCode());
        }
    }

    @Test
    public void aMalformedProfileThrowsAndLeavesNoCustomization() throws Exception {
        install("<customization><settings></customization>");
        try {
            CustomizationManager.getInstance().load();
            fail();
        } catch (ManagerException e) {
            assertEquals("The customization en.xml could not be read.", e.getMessage());
        }
        assertNull(CustomizationManager.getActiveCustomization());
    }
}
