package com.cyvevex.dp4mobile.common.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvevex.dp4mobile.common.managers.ContextDataManager.FlowStep;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Origin;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager.Type;

import exceptions.ManagerException;

import org.junit.Before;
import org.junit.Test;

public class ContextDataManagerTest {

    @Before
    public void start() {
        ContextDataManager.initialize();
    }

    @Test
    public void valuesStayApartByOriginAndStep() throws ManagerException {
        ContextDataManager.storeWithOrigin("typed", Type.USER_ID, Origin.UI);
        ContextDataManager.storeWithOrigin("scanned", Type.USER_ID, Origin.SCANNER);
        ContextDataManager.put("backup", Type.USER_ID, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP);

        assertEquals("typed", ContextDataManager.getByTypeAndOrigin(Type.USER_ID, Origin.UI));
        assertEquals("scanned", ContextDataManager.getByTypeAndOrigins(Type.USER_ID, new Origin[]{Origin.SERVER, Origin.SCANNER, Origin.UI}));
        assertEquals("backup", ContextDataManager.getByTypeOriginAndStep(Type.USER_ID, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP));
        assertNull(ContextDataManager.getByTypeOriginAndStep(Type.USER_ID, Origin.UI, FlowStep.SIGNATURE_BACKUP));

        ContextDataManager.storeWithOrigin("retyped", Type.USER_ID, Origin.UI);
        assertEquals("retyped", ContextDataManager.getByType(Type.USER_ID));
    }

    @Test
    public void endingAFlowKeepsOnlyTheStepBackupAndClearDropsAll() throws ManagerException {
        ContextDataManager.store("123", Type.SERIAL_NUMBER);
        ContextDataManager.put("456", Type.SERIAL_NUMBER, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP);

        ContextDataManager.clearEntries();
        assertEquals("456", ContextDataManager.getByType(Type.SERIAL_NUMBER));
        assertNull(ContextDataManager.getByTypeAndOrigin(Type.SERIAL_NUMBER, Origin.UI));

        ContextDataManager.clear();
        assertNull(ContextDataManager.getByType(Type.SERIAL_NUMBER));
    }

    @Test(expected = ManagerException.class)
    public void aStepBackupNeedsAValue() throws ManagerException {
        ContextDataManager.put(null, Type.DATA_FIELDS, Origin.UNDEFINED, FlowStep.SIGNATURE_BACKUP);
    }
}
