package com.cyvevex.dp4mobile.common.managers;

import app.activation.AbstractKeyManager;
import app.obneza.OtpData;
import app.obneza.StringUtil;
import exceptions.ManagerException;
import notification.ProtocolClient;
import policy.AuthRules;
import app.session.ActivationState;
import app.session.Session;
import utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Manages persistence of the authentication session held in
 * {@link #getState()}.
 *
 * <p>Concrete subclasses plug in the platform persistence primitives.</p>
 */
public abstract class StorageManager 
{
	protected static StorageManager instance;

	private final Session state = new Session();
	
	/** Rethrows the exception as a {@link ManagerException} with {@code InternalError} code when the application context is available. */
	private void rethrowAsInternalError(Exception e) throws ManagerException
	{
		// Without an application context, this returns without throwing.
		if (CustomizationManager.getActiveCustomization() != null)
		{
			String errorDesc = CustomizationManager.getActiveCustomization().getSettings().getMessage("InternalError").getText();
			
			// A ManagerException keeps its own message. Any other exception gets the generic
			// InternalError description with the error code "-100".
			errorDesc = (e instanceof ManagerException)? e.getMessage() : StringUtil.replaceAll(errorDesc, "%_ErrorCode_%", "-100");
			
			throw new ManagerException("InternalError", errorDesc, e);
		}
	}
	
	/**
	 * Serializes the given {@link Session} into the tag-value map that
	 * {@link #save()} persists.
	 *
	 * @param state the state to serialize
	 * @throws ManagerException if serialization fails
	 */
	private void serializeState(Session state) throws ManagerException
	{
		// Values that are null or empty are not written, and reading them back yields 0, null or
		// false.
		writeStringIfPresent("v", state.getRetryCount() + "");
		writeStringIfPresent("cVersion", state.getTimeout() + "");
		int length = state.getAccounts().size();
		writeStringIfPresent("instCnt", length + "");			
		writeStringIfPresent("lg", state.getToken());
		writeStringIfPresent("eula", state.isBusy() + "");
		writeStringIfPresent("ts", state.getTime(false) + "");
		writeStringIfPresent("ivr", state.getLabel());
		writeBytesIfPresent("notifStack", state.getClient().toBytes());
		
		// A finished flag writes "dppPostAct" as false and resets the flag. The default entry is
		// then not written for this save.
		if(state.isFinished())
		{
			writeStringIfPresent("dppPostAct", "false");
			state.setFinished(false);
		}
		else if(state.getCurrent() != null)
		{
			ActivationState ds = state.getCurrent();
			
			writeBytesIfPresent("dppSv", ds.getPayload());
			writeBytesIfPresent("dppDv", ds.getSignature());
			writeStringIfPresent("dppPostAct", ds.isVerified() + "");
			writeStringIfPresent("dppTs", state.getTime(true) + "");
		}
		
		// Entries are keyed instance0 up to instance(n-1), matching the "instCnt" count.
		for (int i=0; i<length; i++) 
		{
			ActivationState instance = (ActivationState)state.getAccounts().get(i);
			String iDx = "instance"+i;
			writeStringIfPresent(iDx+"initialized", instance.isReceived()+"");
			// Check if the instance is fully loaded.
			if (instance.getActivationCode() != null)
			{
				writeStringIfPresent(iDx+"name", instance.getActivationCode());
				writeBytesIfPresent(iDx+"sv", instance.getPayload());
				writeBytesIfPresent(iDx+"dv", instance.getSignature());
				writeStringIfPresent(iDx+"uId", instance.getUserId());
				writeStringIfPresent(iDx+"rId", instance.getServerUrl());
				writeStringIfPresent(iDx+"tds", instance.getStatus());
				writeStringIfPresent(iDx+"postAct", instance.isVerified()+"");
				writeStringIfPresent(iDx+"biometricUsed", instance.isEnabled()+"");
				writeStringIfPresent(iDx+"biometricAsked", instance.isExpired()+"");
				writeStringIfPresent(iDx+"notifId", instance.getDeviceId());
				writeStringIfPresent(iDx+"pwdFrmt", instance.getVersion()+"");
				writeStringIfPresent(iDx+"fingerprintVersion", instance.getMaxRetries()+"");
			}
		}
		
		Hashtable hashtable  = readHashtable();
		Iterator keys = hashtable.keySet().iterator();
		while (keys.hasNext())
		{
			String key = (String) keys.next();
			
			// This removes keys that start with "instance"+length, which are left over from an
			// entry that no longer exists. With 3 accounts it removes "instance3..." keys, and by
			// prefix also "instance30...".
			if(!key.startsWith("instance"+length))
				continue;

			removeKey(key);
		}
	}
	
	/**
	 * Restores {@link #state} fields from the deserialized tag-value map.
	 *
	 * @param h     the tag-value map read from storage
	 * @param state the {@link Session} to populate
	 * @throws IOException if the notification stack cannot be read
	 */
	private void deserializeState(Hashtable h, Session state) throws IOException
	{
		state.setRetryCount(getInt(h, "v"));
		state.setTimeout(getInt(h, "cVersion"));
		state.setToken(getString(h, "lg"));
		state.setBusy(getBoolean(h, "eula"));
		state.setTime(getInt(h, "ts"), false);
		state.setLabel(getString(h, "ivr"));
		
		byte[] notifStack = getBytes(h, "notifStack");
		
		if(notifStack != null)
			state.setClient(deserializeNotification(notifStack));
		
		// The default entry is only restored when its payload exists and post-activation is
		// "true".
		if(h.containsKey("dppSv") && getBoolean(h, "dppPostAct"))
		{
			ActivationState ds = getOrCreateDefaultEntry();
			
			ds.setPayload(getBytes(h, "dppSv"));
			ds.setSignature(getBytes(h, "dppDv"));
			ds.setVerified(getBoolean(h, "dppPostAct"));
			state.setTime(getInt(h, "dppTs"), true);
		}
		
		int count = getInt(h, "instCnt");
		
		for (int i=0; i<count; i++) 
		{
			ActivationState instance = new ActivationState();
			String iDx = "instance"+i;
			instance.setReceived(getBoolean(h, iDx+"initialized"));
			
			// Entries not marked initialized are skipped entirely.
			if (instance.isReceived())
			{
				instance.setActivationCode(getString(h, iDx+"name"));
				instance.setPayload(getBytes(h, iDx+"sv"));
				instance.setSignature(getBytes(h, iDx+"dv"));
				instance.setUserId(getString(h, iDx+"uId"));
				instance.setServerUrl(getString(h, iDx+"rId"));
				instance.setStatus(getString(h, iDx+"tds"));
				instance.setVerified(getBoolean(h, iDx+"postAct"));
				instance.setEnabled(getBoolean(h, iDx+"biometricUsed"));
				instance.setExpired(getBoolean(h, iDx+"biometricAsked"));
				instance.setDeviceId(getString(h, iDx+"notifId"));
				instance.setVersion(getInt(h, iDx+"pwdFrmt"));
				
				int fingerprintVersion = getInt(h, iDx+"fingerprintVersion");
				// A missing value reads as 0 and is stored as 3.
				fingerprintVersion = (fingerprintVersion==0)? 3 : fingerprintVersion;
				instance.setMaxRetries(fingerprintVersion);
				
				// Only keep instances that have a name.
				if (instance.getActivationCode() != null)
				{
					state.addAccount(instance);
				}
			}
		}
	}
	
	/**
	 * Validates an entry read back from persistence and drops it from the
	 * internal collection if it is not usable (missing profile or a profile
	 * inconsistent with the current rules).
	 *
	 * @param dsInstance the entry to validate
	 * @throws ManagerException if the removal fails
	 */
	private void removeInvalidEntry(ActivationState dsInstance) throws ManagerException
	{
		try
		{
			// Unverified entries are always removed.
			if(!dsInstance.isVerified())
			{
				state.removeAccount(dsInstance);
				save();
			}
			else
			{
				OtpData profile = getProfile(dsInstance);

				// Remove entries whose profile no longer satisfies the current rules.
				if(!dsInstance.isLocked() && profile != null && profile.isMode2() && !AuthRules.isProfileModeAllowed())
				{
					state.removeAccount(dsInstance);
					save();
				}
				else if(profile == null || profile.isMode0() || profile.isMode4())
				{
					state.removeAccount(dsInstance);
					save();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure during validation removes the entry.
			state.removeAccount(dsInstance);
			save();
		}
	}
	
	/**
	 * Deserializes a serialized {@link ProtocolClient} notification stack.
	 *
	 * @param notifStack the raw bytes returned by {@link ProtocolClient#toBytes()}
	 * @return the restored {@link ProtocolClient}, or a new empty stack if
	 *         the class could not be resolved
	 * @throws IOException if the payload is corrupted
	 */
	private ProtocolClient deserializeNotification(byte[] notifStack) throws IOException
	{
		ProtocolClient transactionStack = null;
		
		try 
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(notifStack);
		    ObjectInputStream ois = new ObjectInputStream(byteStream);
		    transactionStack = (ProtocolClient) ois.readObject();
		}
		catch (ClassNotFoundException e) 
		{
			// An unresolvable class yields an empty stack instead of failing the load.
			transactionStack = new ProtocolClient();
		}
		
		return transactionStack;
	}
	
	/** @return {@code true} if the value is the literal {@code "true"} */
	private boolean getBoolean(Hashtable hashtable, String key)
	{
		// Any value other than exactly "true", including a missing key, reads as false.
		return "true".equals(hashtable.get(key));
	}
	
	/** @return the raw bytes associated with the key (may be {@code null}) */
	private byte[] getBytes(Hashtable hashtable, String key)
	{
		return (byte[])hashtable.get(key);
	}
	
	/**
	 * Returns the {@link OtpData} profile for the selected account, falling back
	 * to the first stored account when the rules allow it.
	 *
	 * @return the {@link OtpData} for the current or selected profile, or {@code null}
	 */
	public static OtpData getCurrentProfile()
	{
		ActivationState ds = null;
		
		if(AuthRules.hasAnyEntryReady())
		{	
			ds = AbstractFlowManager.getInstance().getSelectedAccount();
			// With fallback enabled and no selection, the first stored account is used when one
			// exists.
			ds = (ds == null && getInstance().getState().getAccounts().size()>0)? (ActivationState)getInstance().getState().getAccounts().get(0) : ds; 
		}
		else
			ds = AbstractFlowManager.getInstance().getSelectedAccount();
		
		return getProfile(ds);
	}
	
	/**
	 * Creates an {@link OtpData} instance for the given instance, falling back
	 * to the default profile when the instance is unavailable.
	 *
	 * @param instance the instance to build the profile from, or {@code null}
	 *                 to use the default profile
	 * @return a freshly built {@link OtpData}, or {@code null} when no default profile exists
	 */
	public static OtpData getProfile(ActivationState instance)
	{
		// Both the payload and the signature are required. Otherwise the default profile is used.
		if(instance!=null && instance.getPayload()!=null && instance.getSignature()!=null)
			return new OtpData(instance);
		else
		{
			String currentUserProfile = CustomizationManager.getActiveCustomization().getProfiles().getDefaultProfile(); 
			
			if(currentUserProfile != null)
				return new OtpData(StringUtils.hexToBytes(currentUserProfile));
			else
				return null;
		}
	}
	
	/** Returns the active device profile when no OTP secret is stored yet, or {@code null}. */
	public static OtpData getActiveProfile()
	{
		return getFallbackProfile(AbstractFlowManager.getInstance().getSelectedAccount());
	}
	
	/** Builds a fallback {@link OtpData} from the cached device profile, if available. */
	private static OtpData getFallbackProfile(ActivationState instance)
	{
		if(instance == null || instance.getPayload() == null || instance.getSignature() == null)
		{
			String currentUserProfile = CustomizationManager.getActiveCustomization().getProfiles().getFallbackProfile(); 
			
			if(currentUserProfile != null)
				return new OtpData(StringUtils.hexToBytes(currentUserProfile));
		}

		return null;
	}

	/**
	 * Returns the initialized singleton instance.
	 *
	 * @return The concrete instance created by the platform-specific subclass.
	 * @throws IllegalStateException if the library has not yet been initialized
	 */
	public static StorageManager getInstance()
	{
		if(instance == null)
			throw new IllegalStateException("AbstractStorageManager not initialized");
		
		return instance;
	}
	
	/**
	 * Finds the stored entry associated with the given Obneza serial number.
	 *
	 * @param serialNumber the serial number to look up
	 * @return the matching {@link ActivationState}, or {@code null} when no match is found
	 */
	public static ActivationState findEntryById(String serialNumber)
	{
		List entries = getInstance().getState().getAccounts();
		ActivationState currentEntry = null;
		
		for(int x = 0; currentEntry == null && x < entries.size(); x++)
			if(serialNumber.equals(getProfile((ActivationState) entries.get(x)).getSerialNumber()))
				currentEntry = (ActivationState) entries.get(x);

		return currentEntry;
	}
	
	/** @return the integer value associated with the key, or {@code 0} when missing */
	private int getInt(Hashtable hashtable, String key)
	{
		String value = (String)hashtable.get(key);
		
		if (value == null)
		{
			value = "0";
		}
		
		// A value that is not numeric throws NumberFormatException.
		return Integer.parseInt(value);
	}
	
	/** @return the string value associated with the key (may be {@code null}) */
	private String getString(Hashtable hashtable, String key)
	{
		return (String)hashtable.get(key);
	}
	
	/** Stores the bytes only when the value is non-{@code null}. */
	private void writeBytesIfPresent(String key, byte[] value) throws ManagerException
	{
		if (value != null)
		{
			writeBytes(key, value);
		}
	}
	
	/** Stores the string only when the value is a non-empty string. */
	private void writeStringIfPresent(String key, String value) throws ManagerException
	{
		if (!StringUtils.isNullOrEmpty(value))
		{
			writeString(key, value);
		}
	}
	
	/**
	 * Serializes the in-memory {@code state} and persists it with the runtime
	 * key derived from the device identifier.
	 *
	 * @throws ManagerException if a serialization or storage operation fails
	 */
	public void save() throws ManagerException
	{
		try
		{
			// The runtime key is the type 5 key followed by the device identifier.
			String runtimeKey = AbstractKeyManager.getInstance().getKeyForType(5)+getDeviceId();
			serializeState(state);
			persistSnapshot(runtimeKey);
		}
		catch (Exception e)
		{
			rethrowAsInternalError(e);
		}
	}
	
	/**
	 * Walks the entry list and drops any entries that are corrupted or no
	 * longer satisfy policy rules.
	 *
	 * @throws ManagerException if removal fails
	 */
	public void validateEntries() throws ManagerException
	{
		// The walk goes backwards so that removing an entry does not shift entries not yet
		// visited.
		for (int i = state.getAccounts().size() - 1; i>=0; i--)
		{
			ActivationState instance = (ActivationState)state.getAccounts().get(i);
			removeInvalidEntry(instance);
		}
		
		if(state.getCurrent() != null)
			removeInvalidEntry(state.getCurrent());
	}
	
	/**
	 * Ensures there is a default {@link ActivationState} available, creating
	 * one in the locked state if necessary.
	 *
	 * @return the default entry (which may be freshly created)
	 */
	public ActivationState getOrCreateDefaultEntry()
	{
		if(state.getCurrent() == null)
		{
			ActivationState dsInstance = new ActivationState();
			dsInstance.setActivationCode("OBNEZA+");
			dsInstance.setLocked(true);
			state.setCurrent(dsInstance);
		}
		
		return state.getCurrent();
	}
	
	/** {@return the current in-memory {@link Session}} */
	public Session getState()
	{
		return state;
	}
	
	/**
	 * Loads a {@link Session} snapshot into {@link #state}, migrating data from
	 * the {@code dfms48} / {@code dfms} stores or the legacy format when required.
	 *
	 * @throws ManagerException if reading or decrypting fails
	 */
	public void load() throws ManagerException
	{
		try 
		{
			// Accounts are cleared first, so a repeated load does not append duplicates.
			state.getAccounts().clear();
			
			String runtimeKey = AbstractKeyManager.getInstance().getKeyForType(5)+getDeviceId();
			
			// The current store is selected before reading, so an empty result means no current
			// data.
			writeKey("dfms4142", runtimeKey);
			
			Hashtable h = readHashtable();
			
			if (!h.isEmpty())
			{
				deserializeState(h, state);
				return;
			}

			// Older stores are only migrated when enabled.
			if(CustomizationManager.getActiveCustomization().getSettings().isMigrationEnabled())
			{
				String legacyKey = AbstractKeyManager.getInstance().getKeyForType(4);
				
				if (legacyKey != null)
				{
					writeKey("dfms48", legacyKey+getDeviceId());
					h = readHashtable();
				}
				
				if (!h.isEmpty())
				{
					deserializeState(h, state);
					// Migrated state always gets retry count 5.
					state.setRetryCount(5);
					
					// The store is switched back before saving, so migrated data lands in the
					// current store. Only after that is the old store deleted.
					writeKey("dfms4142", runtimeKey);
					save();
					
					deleteKey("dfms48");
					return;
				}
				
				String oldestKey = AbstractKeyManager.getInstance().getKeyForType(3);
				
				if (oldestKey != null)
				{
					writeKey("dfms", oldestKey+getDeviceId());
					h = readHashtable();
				}
			
				if (!h.isEmpty())
				{
					deserializeState(h, state);
					state.setRetryCount(5);
					
					writeKey("dfms4142", runtimeKey);
					save();
					
					deleteKey("dfms");
					return;
				}
				// With neither older store present, the legacy migration runs and its result is
				// saved to the current store.
				StorageMigrationManager.getInstance().migrate(state);
				
				state.setRetryCount(5);
				
				writeKey("dfms4142", runtimeKey);
				save();
				
				StorageMigrationManager.getInstance().clearLegacyData();
				StorageMigrationManager.getInstance().finishMigration();
			}
		}
		catch(Exception e)
		{
			rethrowAsInternalError(e);
		}
	}
	
	protected abstract void removeKey(String key) throws ManagerException;
	
	protected abstract void persistSnapshot(String runtimeKey) throws ManagerException;
	
	protected abstract void deleteKey(String key) throws ManagerException;
	
	protected abstract Hashtable readHashtable() throws ManagerException;
	
	protected abstract String getDeviceId();
	
	protected abstract void writeKey(String key, String value) throws ManagerException;
	
	protected abstract void writeBytes(String key, byte[] data) throws ManagerException;
	
	protected abstract void writeString(String key, String value) throws ManagerException;
}
