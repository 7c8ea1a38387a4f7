package com.cyvevex.dp4mobile.common.managers;

import exceptions.ManagerException;

import java.util.ArrayList;
import java.util.List;

/**
 * The values a flow collects on its way (activation data, data fields, transaction lists...),
 * kept in memory by type and tagged with where they came from. A value stored for a flow step
 * (the signature backup) outlives clearEntries, which ends a flow; clear drops everything.
 * Storing again under the same type, origin and step replaces the value; lookups by type alone
 * give the latest one.
 */
public final class ContextDataManager {

    public enum Type {
        ACTION_INDEX, ACTIVATION_CODE, ACTIVATION_PASSWORD, AUTHORIZATION_CODE, CHALLENGE, CHALLENGE_KEY,
        CLIENT_NONCE, DATA_FIELDS, DSAPP_CLIENT_INITIAL_VECTOR, DSAPP_ENCRYPTED_SERVER_NONCE, ERC,
        FULL_ACTIVATION_DATA, GEOLOCATION_STATUS_ACQUIRED, INSTANCE_ACTIVATION_MESSAGE, LICENSE_ACTIVATION_MESSAGE,
        REGISTRATION_ID, RESPONSE, SECURE_CHANNEL_ACTION_ID, SECURE_CHANNEL_MESSAGE, SELECTED_TRANSACTION,
        SERIAL_NUMBER, TRANSACTION_LIST, USER_ID
    }

    public enum Origin {
        SERVER, UI, SCANNER, AUTOLAUNCH, NOTIFICATION, UNDEFINED
    }

    public enum FlowStep {
        SIGNATURE_BACKUP
    }

    private static final class Entry {
        final Object value;
        final Type type;
        final Origin origin;
        final FlowStep step;

        Entry(Object value, Type type, Origin origin, FlowStep step) {
            this.value = value;
            this.type = type;
            this.origin = origin;
            this.step = step;
        }
    }

    private static final List<Entry> entries = new ArrayList<>();

    private ContextDataManager() {
    }

    public static synchronized void initialize() {
        entries.clear();
    }

    public static void store(Object value, Type type) {
        storeWithOrigin(value, type, Origin.UNDEFINED);
    }

    public static synchronized void storeWithOrigin(Object value, Type type, Origin origin) {
        add(value, type, origin, null);
    }

    /**
     * Keeps a value for a flow step, such as the signature backup; a null value throws, since it
     * could not be told from a missing one.
     */
    public static synchronized void put(Object value, Type type, Origin origin, FlowStep step) throws ManagerException {
        if (value == null) {
            throw new ManagerException("No " + type + " to keep for " + step + ".");
        }
        add(value, type, origin, step);
    }

    /** The latest value of this type, whatever its origin, or null. */
    public static synchronized Object getByType(Type type) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).type == type) {
                return entries.get(i).value;
            }
        }
        return null;
    }

    /** The latest value of this type from this origin, or null. */
    public static synchronized Object getByTypeAndOrigin(Type type, Origin origin) {
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry entry = entries.get(i);
            if (entry.type == type && entry.origin == origin) {
                return entry.value;
            }
        }
        return null;
    }

    /** The value of this type from the first of the origins that has one, or null. */
    public static synchronized Object getByTypeAndOrigins(Type type, Origin[] origins) {
        for (Origin origin : origins) {
            Object value = getByTypeAndOrigin(type, origin);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public static synchronized Object getByTypeOriginAndStep(Type type, Origin origin, FlowStep step) {
        for (Entry entry : entries) {
            if (entry.type == type && entry.origin == origin && entry.step == step) {
                return entry.value;
            }
        }
        return null;
    }

    /** Drops every value of this type. */
    public static synchronized void removeByType(Type type) {
        entries.removeIf(entry -> entry.type == type);
    }

    /** Drops the values of the flow that ends, keeping those stored for a flow step. */
    public static synchronized void clearEntries() {
        entries.removeIf(entry -> entry.step == null);
    }

    public static synchronized void clear() {
        entries.clear();
    }

    private static void add(Object value, Type type, Origin origin, FlowStep step) {
        entries.removeIf(entry -> entry.type == type && entry.origin == origin && entry.step == step);
        entries.add(new Entry(value, type, origin, step));
    }
}
