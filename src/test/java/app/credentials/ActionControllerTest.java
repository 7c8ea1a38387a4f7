package app.credentials;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManagerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActionControllerTest {

    private AbstractFlowManager flow;

    @Before
    public void setUp() throws Exception {
        CustomizationManagerTest.install(null);
        ActionController.install();
        flow = AbstractFlowManager.getInstance();
    }

    @Test
    public void aResetFreesTheFlowForTheNextEvent() {
        assertTrue(flow.tryStartTask());
        assertFalse(flow.tryStartTask());
        flow.resetState(false);
        assertTrue(flow.tryStartTask());
    }

    @Test
    public void aRunningTaskHoldsEventsBackUntilItEnds() {
        flow.taskStarted();
        assertFalse(flow.tryStartTask());
        flow.taskFinished();
        assertTrue(flow.tryStartTask());
    }
}
