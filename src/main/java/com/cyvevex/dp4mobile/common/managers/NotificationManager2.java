package com.cyvevex.dp4mobile.common.managers;

import messages.MessageCatalog;

import app.activation.AbstractKeyManager;
import app.obneza.StringUtil;
import obneza.ObnezaApi;
import exceptions.ManagerException;
import items.ApplicationItem;
import items.CredentialItem;
import notification.ActivationInfo;
import policy.AuthRules;
import results.InitResponse;
import results.ServerResponse;
import app.session.ActivationState;
import app.task.NotificationRetryTask;
import utils.StringUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps the pending push notification, checks stored notifications against the
 * activated instances and builds notifications from incoming push payloads.
 *
 * <p>Concrete subclasses implement the platform-specific refresh.</p>
 */
public abstract class NotificationManager2 {

    protected static boolean         enabled             = false;
    protected static NotificationManager2 instance     = null;
    private static ActivationInfo  currentNotification = null;

    /**
     * Persists the given notification info to local storage.
     *
     * @param infoProtocol notification data to store
     * @throws ManagerException if persistence fails
     */
    public static 	void saveNotification(ActivationInfo infoProtocol) throws ManagerException
	{
		// The entry is pushed before saving, so the saved snapshot includes it.
		StorageManager.getInstance().getState().getClient().push(infoProtocol);
		StorageManager.getInstance().save();
	}
    
	/**
	 * Returns the initialized singleton instance.
	 *
	 * @return The concrete instance created by the platform-specific subclass.
	 */
	public static NotificationManager2 getInstance()
	{
		if (instance == null)
		{
			throw new IllegalStateException("AbstractNotificationManager not initialized");
		}
		return instance;
	}
	
	/**
	 * Returns the notification currently waiting to be shown to the user.
	 *
	 * @return The pending {@link ActivationInfo}, or {@code null}.
	 */
	public static ActivationInfo getNotification()
	{
		return currentNotification;
	}
	
	/** {@return {@code true} if the notification manager is active} */
	public static boolean isEnabled()
	{
		return enabled;
	}
	
	/**
	 * Reads the stored notification and verifies it is still valid.
	 *
	 * <p>Invalid entries are purged automatically.</p>
	 *
	 * @return {@code true} if a valid notification is available, otherwise {@code false}.
	 * @throws ManagerException if a storage operation fails
	 */
	public static boolean checkNotification() throws ManagerException
	{
		ActivationInfo object = StorageManager.getInstance().getState().getClient().peek();
		
		if (object == null)
		{
			return false;
		}
		
		try
		{
			// Clear the notification when the serial number or both action identifiers are missing.
			String sid    = object.getSerialNumber();
			String appId  = object.getTdsActionId();
			String credId = object.getSecureChannelActionId();
			
			if (StringUtils.isNullOrEmpty(sid) || 
					(StringUtils.isNullOrEmpty(appId) && StringUtils.isNullOrEmpty(credId)))
			{
				NotificationManager2.clearNotification();
				return false;
			}
			
			boolean isSerialFound = false;
			
			@SuppressWarnings({ "unchecked", "deprecation" })
			List<ActivationState> instances = StorageManager.getInstance().getState().getAccounts();
			
			for (ActivationState instance : instances) 
			{
				// Only received instances take part in the serial number match.
				if (instance.isReceived())
				{
					if (sid.compareToIgnoreCase(StorageManager.getProfile(instance).getSerialNumber()) == 0)
					{
						isSerialFound = true;
						break;
					}
				}
			}
			
			if (isSerialFound)
			{
				List<MessageCatalog> tds = CustomizationManager.getActiveCustomization().getItemList().getItems();
				
				for (MessageCatalog tdsItem : tds)
				{
					if (tdsItem instanceof ApplicationItem)
					{	
						// An item that is both kinds is also checked against the credential action
						// ID when its TDS action ID does not match.
						if (((ApplicationItem)tdsItem).getActionId().equals(appId))
						{
							return true;
						}
						else
						{
							if (tdsItem instanceof CredentialItem)
							{
								if (((CredentialItem)tdsItem).getActionId().equals(credId))
								{
									return true;
								}
							}
						}	
					}
					else if (tdsItem instanceof CredentialItem)
					{
						if (((CredentialItem)tdsItem).getActionId().equals(credId))
						{
							return true;
						}
					}
				}
				
				// A serial number that matches but has no matching action ID clears the stored
				// notification.
				NotificationManager2.clearNotification();
				return false;
			}
			
			NotificationManager2.clearNotification();
			return false;
		}
		catch(ManagerException e)
		{
			// Clearing can itself throw a ManagerException from here.
			NotificationManager2.clearNotification();
			return false;
		}
	}
		
	/**
	 * Starts a retry task for every verified instance whose stored push token
	 * is missing or differs from the given one.
	 *
	 * @param pnToken push-notification token used for retry requests
	 */
	public static void sendNotifications(String pnToken)
	{
		@SuppressWarnings({ "unchecked", "deprecation" })
		List<ActivationState> instances = StorageManager.getInstance().getState().getAccounts();
		
		for (ActivationState instance : instances) 
		{
			if (instance.isVerified())
			{
				String existingToken = instance.getDeviceId();
				
				// Skip instances already registered with the same token.
				if (StringUtils.isNullOrEmpty(existingToken) || pnToken.compareTo(existingToken) != 0)
				{
					new NotificationRetryTask(instance, pnToken, 500).start(NotificationRetryTask.class.getName(), null, null);
				}
			}
		}
	}
	
	/**
	 * Clears stored notification details from local storage.
	 *
	 * @throws ManagerException if persistence fails
	 */
	public static void clearNotification() throws ManagerException
	{
		StorageManager.getInstance().getState().getClient().clear();
		StorageManager.getInstance().save();
	}
	
	/**
	 * Replaces placeholders in the given template with values from {@code tags}.
	 *
	 * @param template the template string with {@code %_KEY_%} placeholders
	 * @param tags     map of placeholder key/value pairs
	 * @return the resulting string with placeholders substituted
	 */
	private static String replacePlaceholders(String template, Map tags)
	{
		if (tags != null && tags.size() > 0)
		{
			Iterator i = tags.entrySet().iterator();
			while(i.hasNext())
			{
				Map.Entry e = (Map.Entry) i.next();
				// The key "Amount" becomes the placeholder "%_Amount_%"; the doubled %% writes a
				// literal percent sign.
				template = StringUtil.replaceAllOrEmpty(template, String.format("%%_%s_%%", e.getKey()), (String) e.getValue());
			}
		}
		return template;
	}
	
	/**
	 * Turns the notification manager on or off without modifying the current queue.
	 *
	 * @param enabled {@code true} to enable, {@code false} to disable
	 */
	public static void setEnabled(boolean enabled)
	{
		NotificationManager2.enabled = enabled;
	}
	
	/**
	 * Records the notification payload to be delivered to the user.
	 *
	 * @param _currentNotification the payload to show
	 */
	public static void setNotification(ActivationInfo _currentNotification)
	{
		currentNotification = _currentNotification;
	}

	/** {@return {@code true} if there are any stored notifications} */
	public static boolean hasStoredEntries()
	{
		return StorageManager.getInstance().getState().getClient().getEntries().size() > 0;
	}
	
	/**
	 * Confirms whether a valid notification exists and the manager is enabled.
	 *
	 * @return {@code true} when the stored notification is valid and the manager
	 *         is enabled, otherwise {@code false}
	 * @throws ManagerException if storage access fails
	 */
	public static boolean isNotificationReady() throws ManagerException {
		boolean hasValidPlaceholders = checkNotification();
		// checkNotification runs even when the manager is disabled, so invalid stored entries are
		// still purged.
		return (hasValidPlaceholders)? isEnabled() : false;
	}
	
	/** Refreshes notifications if policy rules require it. */
	static void updateNotificationIfNeeded()
	{
		try
		{
			boolean isRefreshEnabled = CustomizationManager.getActiveCustomization().getSettings().isRefreshEnabled();
			boolean isUserControl = AuthRules.isUserControlEnabled();
			
			if (isRefreshEnabled && (isUserControl))
			{
				NotificationManager2.getInstance().refresh();
			}
		} 
		catch (Exception e) 
		{}
	}
	
	/**
	 * Creates and stores a notification from an incoming push-notification.
	 *
	 * @param pn                             the push-notification payload
	 * @param tags                           map of tokens to substitute in the TDS message format
	 * @param isSecureChallenge              whether the current view receives the activation code
	 *                                       after the notification is built
	 * @param shouldOnlyBuildNotification    whether a disabled location service is tolerated while
	 *                                       reloading instances; also skips the view update
	 * @return the built {@link ActivationInfo}, or {@code null} if the payload is invalid
	 *         or matches no instance
	 * @throws ManagerException if building or storing the notification fails
	 */
	public static ActivationInfo buildNotification(String pn, Map tags, boolean isSecureChallenge, boolean shouldOnlyBuildNotification) throws ManagerException
	{
		if (StringUtils.isNullOrEmpty(pn))
		{
			return null;
		}
		
		// Payloads shorter than 15 characters are rejected because the plain format reads the
		// serial number from characters 2 to 11 and the action ID from index 14 onward. A
		// 15-character payload therefore yields a one-character TDS action ID.
		if (pn.length() < 15)
		{
			return null;
		}
		// The manager is disabled before any later step, so it stays disabled even when this
		// method returns null or throws below.
		NotificationManager2.setEnabled(false);
	    
	    List<ActivationState> instances = StorageManager.getInstance().getState().getAccounts();
	    
	    // Reload the instances when none are available yet.
	    if(instances.size() == 0)
	    {
	    	if (shouldOnlyBuildNotification)
	    	{
		    	try
		    	{
		    		AbstractFlowManager.getInstance().performSecurityChecks(false);
		    	}
		    	catch(ManagerException e)
		    	{
			    	// When only building, a disabled location service is tolerated. Any other code
			    	// is rethrown with the same code and message.
			    	if(!e.getErrorCode().equals("LocationServiceDisabled"))
			    	{
			    		throw new ManagerException(e.getErrorCode(), e.getMessage());
			    	}
		    	}
	    	}
	    	else
	    	{
	    		AbstractFlowManager.getInstance().performSecurityChecks(false);
	    	}
	    	
	    	// The list is re-read after the security checks, so that accounts they loaded are
	    	// taken into account.
	    	instances = StorageManager.getInstance().getState().getAccounts();
	    }
	    
	    InitResponse parsed = ObnezaApi.loadProfile(pn);
	    boolean isSecureChallengeNotification = parsed.getReturnCode() == 0;
	    
	    // For a plain TDS payload, the serial number is the 10 characters at indexes 2 to 11. For
	    // example, "xx1234567890xx..." yields "1234567890".
	    String serialNumber = (isSecureChallengeNotification)? parsed.getAccountRequest().serialNumber : pn.substring(2, 12);
	    boolean isSerialFound = false;
	    ActivationState instance = null;
	    
	    for (ActivationState instanceState : instances) 
		{
	    	if(instanceState.isReceived())
	    	{
	    		// Only received instances are matched. The match against the profile name ignores
	    		// case, and the first match wins.
	    		if (serialNumber.compareToIgnoreCase(StorageManager.getProfile(instanceState).getSerialNumber()) == 0)
				{	
					instance = instanceState;
					isSerialFound = true;
					break;
				}
	    	}
		}
	    
	    if (!isSerialFound)
	    {
	    	return null;
	    }
	    
	    String firstNotifiedLoginID = instance.getUserId();
	    String notificationMessageFormat = "";
	    String tdsActionId = null;
	    String secureChannelActionId = null;
	    String secureChannelData = null;
	   
	    if(isSecureChallengeNotification)
	    {
	    	try
	    	{
			    ServerResponse decrypted = ObnezaApi.createSequence(instance.getPayload(), 
			    		instance.getSignature(), 
			    		parsed.getAccountRequest(), 
			    		AbstractKeyManager.getInstance().getKeyForPolicy(instance));
	            if (decrypted.getReturnCode() != 0)
	            {
	            	// A nonzero return code is sent to the catch block below, which falls back to
	            	// the plain TDS path.
	            	throw new ManagerException("");
	            }
	            // The decrypted content holds ';'-separated fields: the action identifier and its data.
	            String[] fields = new String(StringUtils.hexToBytes(decrypted.getValue())).split(";");
	            // Field 0 is not used. If there are fewer than three fields, the array access
	            // throws and the same fallback applies.
	            secureChannelActionId = fields[1];
	            secureChannelData = fields[2];
	    	}
	    	catch (Exception e) 
	    	{
	    		// Fall back to a plain TDS notification when the secure channel message cannot be decrypted.
	    		tdsActionId = pn.substring(14);
	    		secureChannelData = null;
	    		isSecureChallengeNotification = false;
			}
	    }
	    else
	    {
	    	tdsActionId = pn.substring(14);
	    }
	        
	    List<MessageCatalog> tds = CustomizationManager.getActiveCustomization().getItemList().getItems();
	    
	    for (MessageCatalog tdsItem : tds)
		{
	    	// Only TDS formats get the caller's tags. Credential formats are used as they are,
	    	// before the standard placeholders.
	    	if (tdsItem instanceof ApplicationItem && tdsActionId != null)
			{
				ApplicationItem application = (ApplicationItem)tdsItem;
				if (tdsActionId.equals(application.getActionId()))
				{
					notificationMessageFormat = replacePlaceholders(application.getMessageFormat(), tags);
					break;
				}
			}
			
			if (tdsItem instanceof CredentialItem && secureChannelActionId != null)
			{
				CredentialItem credential = (CredentialItem)tdsItem;
				if (secureChannelActionId.equals(credential.getActionId()))
				{
					notificationMessageFormat = credential.getMessageFormat();
					break;
				}
			}	
		}
    	
	    // The standard placeholders are replaced after the tag substitution, so a tag cannot
	    // override them.
	    notificationMessageFormat = StringUtil.replaceAllOrEmpty(notificationMessageFormat,"%_SerialNumber_%",serialNumber);
	    notificationMessageFormat = StringUtil.replaceAllOrEmpty(notificationMessageFormat,"%_SecureChannelActionID_%",secureChannelActionId);
	    notificationMessageFormat = StringUtil.replaceAllOrEmpty(notificationMessageFormat,"%_TDSActionID_%",tdsActionId);
	    notificationMessageFormat = StringUtil.replaceAllOrEmpty(notificationMessageFormat,"%_UserIdentifier_%",firstNotifiedLoginID);
	    
	    ActivationInfo object = null;
	    
	    // The stored record and the returned object are built separately from the same values.
	    if(isSecureChallengeNotification) {
	    	storeFullNotification(serialNumber,
	    			notificationMessageFormat,
	    			secureChannelData,
	    			secureChannelActionId);
	    	
	    	object = new ActivationInfo(serialNumber,
	    			notificationMessageFormat,
	    			secureChannelData,
	    			secureChannelActionId);
    	}
    	else 
    	{
    		storeNotification(serialNumber,
    				notificationMessageFormat,
    				tdsActionId);
    		
    		object = new ActivationInfo(serialNumber,
		    	notificationMessageFormat,
		    	tdsActionId);
    	}
    	
	    // Views are only updated when a full build was requested, not when only building.
	    if (isSecureChallenge && !shouldOnlyBuildNotification)
		{
			String activationCode = CustomizationManager.getActiveCustomization().getSettings().getActivation().getCode();
			
			if(AbstractFlowManager.getInstance().getCurrentView() != null)
			{
				AbstractFlowManager.getInstance().getCurrentView().updateTitle(activationCode);
			}
		}
    	return object;
	}
	
	/**
	 * Stores a full notification record including the secure channel result.
	 *
	 * @param currentSerialNumber serial number of the OBNEZA
	 * @param notificationTx       formatted message to display
	 * @param otrDecryptedA        data decrypted from the secure channel message
	 * @param otrDecryptedB        secure channel action identifier
	 * @throws ManagerException if persistence fails
	 */
	private static void storeFullNotification(String currentSerialNumber, String notificationTx, String otrDecryptedA, String otrDecryptedB) throws ManagerException
	{
		saveNotification(new ActivationInfo(
				currentSerialNumber,
			    notificationTx,
			    otrDecryptedA,
			    otrDecryptedB));
	}
	
	/**
	 * Stores a notification record for a plain TDS action (no secure channel).
	 *
	 * @param currentSerialNumber serial number of the OBNEZA
	 * @param notificationTx       formatted message to display
	 * @param actionId             TDS action identifier
	 * @throws ManagerException if persistence fails
	 */
	private static void storeNotification(String currentSerialNumber, String notificationTx, String actionId) throws ManagerException
	{
		saveNotification(new ActivationInfo(
				currentSerialNumber,
		    	notificationTx,
		    	actionId));
	}
	
	protected abstract void refresh(); 	
}
