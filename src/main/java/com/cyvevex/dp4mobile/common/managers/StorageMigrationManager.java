/*
 * Rebuilds the in-memory Session from older persisted formats during the last migration step of
 * StorageManager.load. migrate first tries an encrypted payload: its first four characters hold a
 * retry count, and the rest is hex ciphertext that is decrypted with a PBKDF2-derived key and
 * parsed as tagged sections. Only when no payload exists does it read a structured legacy record.
 * The payload path sets the session timeout to 2 and the record path sets it to 1; both end with a
 * retry count of 5. Subclasses supply the raw reads, the storage slot and the cleanup hooks that
 * load calls afterwards.
 */
package com.cyvevex.dp4mobile.common.managers;

import app.activation.AbstractKeyManager;
import app.activation.ActivationUtils;
import app.obneza.OtpData;
import app.obneza.StringUtil;
import crypto.Pbkdf2;
import obneza.ObnezaApi;
import exceptions.ManagerException;
import results.CryptoResponse;
import app.session.ActivationState;
import app.session.ConnectionInfo;
import app.session.Session;
import crypto.StringUtils;

import com.cyvevex.obneza.sdk.utils.utilities.UtilitiesSDKCryptoResponse;

import java.io.IOException;

/**
 * Handles one-time migration of legacy persisted state to the current on-disk
 * format.
 */
public abstract class StorageMigrationManager {

    /**
     * Singleton assigned by the platform subclass; getInstance throws IllegalStateException until
     * it is set.
     */
    protected static StorageMigrationManager instance;

    /**
     * Uses the session timeout as the key type. migrateFromPayload sets that timeout to 2 just
     * before calling here, so key type 2 is used. That key is salted with the device id and
     * derived to 32 bytes, with the subclass slot as the third derive argument. A non-zero return
     * code from verifyCommand becomes a ManagerException instead of returning partial output.
     */
    private String decryptPayload(String payload) throws ManagerException {
		int mode = StorageManager.getInstance().getState().getTimeout();
		int slot = getStorageSlot();
		
		String key = AbstractKeyManager.getInstance().getKeyForType(mode);
		
		byte[] newK = Pbkdf2.derive(key.getBytes(), StorageManager.getInstance().getDeviceId().getBytes(), slot, 32);
		
		byte[] encrypted = StringUtils.hexToBytes(payload);
		
		CryptoResponse cryptoResponse = ObnezaApi.verifyCommand((byte) 3, (byte) 3, newK, null, encrypted);

		if (cryptoResponse.getReturnCode() != 0)
		{
			throw new ManagerException(ActivationUtils.createErrorFromReturnCode(cryptoResponse.getReturnCode()));
		}
		else
			return new String(cryptoResponse.getOutput()); 
	}
	
	private void parseLegacyState(String s, Session state) {
		String[] dfms = StringUtil.splitString(s, "\u00a7");
		
		// One locked "OBNEZA+" entry is shared by all dpp* tags. It becomes the current entry only
		// when at least one of dppSv, dppDv or dppPostAct appears.
		ActivationState dsInstance = new ActivationState();
		dsInstance.setActivationCode("OBNEZA+");
		dsInstance.setLocked(true);
		
		
		for (int j=0; j<dfms.length; j++) 
		{
			String[] sectionData = StringUtil.splitString(dfms[j], "\u00a8");
			if (sectionData.length==2) 
			{
				String tag = sectionData[0];
				String data = sectionData[1];
				if ("lg".equals(tag))
				{
					state.setToken(data);
				}
				else if ("eula".equals(tag)) 
				{
					state.setBusy(data.equals("true"));
				}
				else if ("ivr".equals(tag)) 
				{
					state.setLabel(data);
				}
				else if ("ts".equals(tag)) 
				{
					// A non-numeric value throws NumberFormatException, which is unchecked and
					// escapes migrate.
					state.setTime(Integer.parseInt(data), false);
				}
				else if ("dppSv".equals(tag)) 
				{
					state.setCurrent(dsInstance);
					dsInstance.setPayload(StringUtils.hexToBytes(data));
				}
				else if ("dppDv".equals(tag)) 
				{
					state.setCurrent(dsInstance);
					dsInstance.setSignature(StringUtils.hexToBytes(data));
				}
				else if ("dppPostAct".equals(tag)) 
				{
					state.setCurrent(dsInstance);
					dsInstance.setVerified(data.equals("true"));
				}
				else if ("dppTs".equals(tag)) 
				{
					state.setTime(Integer.parseInt(data), true);
				}
				else if ("instance".equals(tag)) 
				{
					ActivationState instance = new ActivationState();
					state.getAccounts().add(instance);
					String[] sectionDataArr = StringUtil.splitString(data, "\u00a6");
					for (int i=0; i<sectionDataArr.length; i++) 
					{
						String[] sectionDataDetail = StringUtil.splitString(sectionDataArr[i], "\u00af");
						if (sectionDataDetail.length==2) 
						{
							String tagDetail = sectionDataDetail[0];
							String dataDetail = sectionDataDetail[1];
							if ("name".equals(tagDetail))
							{
								instance.setActivationCode(dataDetail);
							}
							else if ("sv".equals(tagDetail))
							{
								instance.setPayload(StringUtils.hexToBytes(dataDetail));
							}
							else if ("dv".equals(tagDetail))
							{
								instance.setSignature(StringUtils.hexToBytes(dataDetail));
							}
							else if ("uId".equals(tagDetail))
							{
								instance.setUserId(dataDetail);
							}
							else if ("rId".equals(tagDetail))
							{
								instance.setServerUrl(dataDetail);
							}
							else if ("tds".equals(tagDetail))
							{
								instance.setStatus(dataDetail);
							}
							else if ("postAct".equals(tagDetail))
							{
								instance.setVerified(dataDetail.equals("true"));
							}
						}
					}
				}
			}
		}
	}
	
	public static StorageMigrationManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
		}
		return instance;
	}
	
	/**
	 * Returns false only when no record exists. A record without an account still updates the
	 * session fields and returns true.
	 */
	private boolean migrateFromLegacyRecord(Session state) throws IOException, ManagerException {
		ConnectionInfo record = readLegacyRecord();
		
		if (record == null) {
			return false;
		}

		state.setTimeout(1);
		state.setRetryCount(5);
		state.setTime(record.getTimestamp(), false);
		state.setLabel(record.getHost());
		state.setBusy(record.isOnline());
		
		// Needs both secret and nonce. getProfile therefore builds OtpData from this entry, not
		// the default profile, and the entry is kept only when that profile is not mode 0.
		if (record.getSecret() != null && record.getNonce() != null) {
			ActivationState dsInstance = new ActivationState();
			dsInstance.setVerified(true);
			
			dsInstance.setPayload(record.getSecret());
			dsInstance.setSignature(record.getNonce());
			// The record's user id is stored as the server URL, and its name as the user id.
			dsInstance.setServerUrl(record.getUserId());
			dsInstance.setUserId(record.getName());
			dsInstance.setStatus(record.getState());
			
			OtpData idInfo = StorageManager.getProfile(dsInstance);
			
			if (!idInfo.isMode0()) {
				dsInstance.setActivationCode(idInfo.getSerialNumber());
				state.getAccounts().add(dsInstance);
			}
		}
		
		return true;
	}
	
	private boolean migrateFromPayload(Session state) throws IOException, ManagerException {
		// Accounts are cleared before the read, so a missing payload also leaves the account list
		// empty.
		state.getAccounts().clear();
		String payload = readLegacyPayload();

		if (payload == null) {
			return false;
		}

		// For example, "0003…" gives a retry count of 3 while decrypting. That count is replaced
		// by 5 once parsing succeeds.
		state.setRetryCount(Integer.parseInt(payload.substring(0, 4)));
		// Must precede decryptPayload, which reads this value as its key type.
		state.setTimeout(2);

		String serializedState = decryptPayload(payload.substring(4));
		parseLegacyState(serializedState, state);

		state.setRetryCount(5);
		return true;
	}
	
	/** Applies the storage cipher with the built-in key; mode {@code 0} keeps only the first 56 bytes of the result. */
	protected byte[] transform(byte[] bytes, int sourceMode, boolean decrypt) throws ManagerException {
		if (sourceMode == 0) {
			String key = "";

			// The key stays empty when the flow manager is ready. Otherwise it comes from
			// decrypting the fixed byte arrays below, and a failure there raises ManagerException.
			if (!AbstractFlowManager.isReady()) {
				UtilitiesSDKCryptoResponse cr = StringUtils.decrypt(StringUtils.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5"), StringUtils.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D2C543157588BC9987EBB5C495DC45AD5549DBBD8927278D47342E60362D2F26AE7B7F021CEBAA4FC743C"));
				
				if (cr.getReturnCode() != 0) {
					throw new ManagerException(ActivationUtils.createErrorFromReturnCode(cr.getReturnCode()));
				}

				key = new String(cr.getOutputData());
			}
			
			byte[] ciphertext = AbstractKeyManager.getInstance().encryptInternal(bytes, key, (byte) 2, decrypt);
			byte[] data = new byte[56];
			// Throws if the cipher output is shorter than 56 bytes.
			System.arraycopy(ciphertext, 0, data, 0, data.length);
			
			return data;
		}
		else
		{
			UtilitiesSDKCryptoResponse cryptoResponse = StringUtils.decrypt(StringUtils.hexToBytes("B71B085A4E2E7E30E00962B852EC81A5"), StringUtils.hexToBytes("DED08A211B6DBBBC34294AC18750CE4D2C543157588BC9987EBB5C495DC45AD5549DBBD8927278D47342E60362D2F26AE7B7F021CEBAA4FC743C"));

			if (cryptoResponse.getReturnCode() != 0) {
				throw new ManagerException(ActivationUtils.createErrorFromReturnCode(cryptoResponse.getReturnCode()));
			}

			String storedDeviceIdenfier = new String(cryptoResponse.getOutputData());
			return AbstractKeyManager.getInstance().encrypt(bytes, storedDeviceIdenfier, (byte) 3);
		}
	}
	
	public void migrate(Session state) throws IOException, ManagerException {
		// The legacy record is consulted only when no payload was found; its return value is
		// discarded.
		if (!migrateFromPayload(state)) {
			migrateFromLegacyRecord(state);
		}
	}
	
	public abstract void clearLegacyData();

	public abstract void finishMigration();
	
	/**
	 * Passed as the third Pbkdf2.derive argument when deriving the payload key.
	 */
	protected abstract int getStorageSlot();

	protected abstract ConnectionInfo readLegacyRecord() throws IOException, ManagerException;

	protected abstract String readLegacyPayload() throws IOException;
}
