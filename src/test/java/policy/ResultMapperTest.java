package policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManagerTest;

import exceptions.ManagerException;
import items.ImageDefinition;
import model.ActionItem;
import model.EditableField;
import model.ErrorEvent;
import model.EulaContent;
import model.OtpEntry;

import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResultMapperTest {

    @Before
    public void loadTheShippedCustomization() throws Exception {
        CustomizationManagerTest.install(null);
    }

    private static int id(Object item) {
        return item instanceof OtpEntry ? ((OtpEntry) item).getCommandId() : ((ActionItem) item).getId();
    }

    @Test
    public void theWelcomeScreenShowsTheShippedLicenceWithNextAndQuit() throws Exception {
        SecurityInfo welcome = ResultMapper.welcome();
        assertEquals(5, welcome.getScreenId());
        String file = ((EulaContent) welcome.getItems().get(0)).getFileName();
        try (InputStream eula = RuntimeEnvironment.getApplication().getAssets().open("eula/" + file)) {
            assertTrue(eula.read() != -1);
        }
        assertEquals(17, id(welcome.getActions().get(0)));
        assertEquals(0, id(welcome.getActions().get(1)));
    }

    @Test
    public void theItemScreenOffersEachItemUnderTheCodeItsHandlerReads() {
        SecurityInfo items = ResultMapper.mainMenu();
        assertEquals(1, items.getScreenId());
        assertEquals("Obneza", items.getTitle());
        List rows = items.getItems();
        // image definitions 100 + position, the application item 8, credentials 500 + position,
        // help windows 600 + position
        int[] codes = {100, 101, 8, 503, 604};
        for (int i = 0; i < codes.length; i++) {
            assertEquals(codes[i], id(rows.get(i)));
        }
        assertEquals("Sign a transfer", ((OtpEntry) rows.get(1)).getDetails().getName());
        assertEquals(9, id(items.getActions().get(0)));
    }

    @Test
    public void anImageDefinitionAsksForItsDataFieldsWithinTheirBoundsAndThePin() {
        ImageDefinition signature = (ImageDefinition) CustomizationManager.getActiveCustomization().getItemList().getItems().get(1);
        SecurityInfo fields = ResultMapper.buildFieldsResult(signature, new String[]{"NL01", null}, true);
        assertEquals(6, fields.getScreenId());
        EditableField account = (EditableField) fields.getItems().get(0);
        EditableField amount = (EditableField) fields.getItems().get(1);
        EditableField pin = (EditableField) fields.getItems().get(2);
        assertEquals(100, account.getId());
        assertEquals("Account number", account.getLabel().getText());
        assertEquals(16, account.getMaxLength());
        assertEquals("NL01", account.getValue());
        assertTrue(account.isReadOnly());
        assertEquals(101, amount.getId());
        assertEquals(10, amount.getMaxLength());
        assertEquals(2, pin.getId());
        assertTrue(pin.isPassword());
    }

    @Test
    public void anErrorCarriesItsIdAndTheCustomizationsText() {
        String text = CustomizationManager.getActiveCustomization().getTexts().getMessage("PasswordEmpty").getText();
        ErrorEvent error = ErrorMapper.fromException(new ManagerException("PasswordEmpty", text));
        assertEquals("PasswordEmpty", error.getErrorId());
        assertEquals("Enter the password.", error.getMessage());
        assertFalse(error.isProgress());
        assertFalse(error.isFinishOnCancel());
        assertTrue(ErrorMapper.fromException(new ManagerException("RootDetection", text), true).isFinishOnCancel());
    }
}
