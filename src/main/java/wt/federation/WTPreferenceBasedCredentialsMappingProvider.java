/*
 * Supplies per-user credential mappings to MapCredentials from a multi-valued preference. Each
 * preference instance keys a federated adapter name to an encrypted credential string. register
 * adds the shared instance to MapCredentials. getMappings reads the session user's instances,
 * builds a CredentialsMapping from each with a DESede key read from a file under wt.home, and
 * writes the preference back without the instances that failed. updateCredentials and
 * removeCredentials edit the same preference for the session principal and notify MapCredentials.
 * A thread-local flag stops getMappings from re-entering itself on one thread.
 */
package wt.federation;

import com.infoengine.util.IEException;
import com.infoengine.webject.mgt.MapCredentials;
import com.infoengine.webject.mgt.MapCredentials.CredentialsMapping;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.org.WTUser;
import wt.preference.MultiValuedPreferenceInstance;
import wt.preference.PreferenceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

/**
 * This exposes the method used for reading (and converting) the existing
 * /wt/federation/CredentialsMappings preference into an implementation of
 * CredentialsMappingProvider.
 * <p>
 * The implementation makes use of WT Preferences to store a mapping of
 * authenticated userName for the session to the set of userName password
 * pairs used to login to a given FederatedAdapter instance.
 *
 */
public class WTPreferenceBasedCredentialsMappingProvider implements MapCredentials.CredentialsMappingProvider
{
  
  /**
   * The PreferenceDefinition
   */
  private static final String PREFERENCE_DEFINITION_NAME = "/wt/federation/CredentialsMappings";
  private static final char CREDENTIALS_SEPARATOR = 0xA; // newline
  private static final Logger LOG = LogR.getLogger(WTPreferenceBasedCredentialsMappingProvider.class.getName());
  
  private static boolean REGISTERED = false;

	/**
	 * The single provider used by register and by the static helpers.
	 */
	private static final WTPreferenceBasedCredentialsMappingProvider INSTANCE = new WTPreferenceBasedCredentialsMappingProvider();

	/**
	 * Per-thread flag, false at first. It is true for the length of getMappings, so a nested call
	 * on the same thread returns null instead of recursing.
	 */
	private static final ThreadLocal<Boolean> LOOP_DETECTOR = new ThreadLocal< Boolean >()
	{
		protected Boolean initialValue()
		{
			return Boolean.FALSE;
		}
	};

  private WTPreferenceBasedCredentialsMappingProvider()
  {
  }
  
  
  /**
   * Adds the shared instance to MapCredentials' providers.
   */
  static void register() {
    if(!REGISTERED) {
      LOG.debug("Registering with MapCredentials");
      MapCredentials.addCredentialsMappingProvider(INSTANCE);
    }
  }
  
  
  /**
   * Returns null, not an empty set, in several cases: a null name, a re-entrant call, no principal
   * or one whose authentication name differs, no preference, or no valid mappings. Each call reads
   * the preference again.
   */
  public Set<CredentialsMapping> getMappings(String authenticatedUserName) throws IEException
  {
    if(authenticatedUserName == null)
      return null;
		
    
    boolean debug = LOG.isDebugEnabled();
    if(debug) {
      LOG.debug("getMappings for '"+authenticatedUserName+"'");
    }
		if(LOOP_DETECTOR.get().booleanValue())
		{
			LOG.debug("loop detected");
			return null;
		}
    LOOP_DETECTOR.set(Boolean.TRUE);
    try {
      WTUser user = null;
      try {
        // Only the session's own user is served. For example, a request for "bob" in alice's
        // session returns null.
        user = (WTUser)SessionHelper.getPrincipal();
        if(user != null && !authenticatedUserName.equals(user.getAuthenticationName())) {
          if(debug) {
            LOG.debug(String.format("Requested username does not match current session username.  Requested:'%s' AuthencationName:'%s'", authenticatedUserName, user.getAuthenticationName()));
          }
          user = null;
        }
      }
      catch(Throwable t) {
        // Failures looking up the principal, other than VirtualMachineError, are swallowed and
        // treated as having no user.
        if(t instanceof VirtualMachineError)
          throw (VirtualMachineError)t;
      }
      
      if(user == null) {
        LOG.debug("Unable to resolve WTUser object.");
        return null;
      }
  
  
      if(debug) {
        LOG.debug("Looking up preference '"+PREFERENCE_DEFINITION_NAME+"' for user '"+authenticatedUserName+"'");
      }
  
      HashSet preferences = PreferenceHelper.service.getMultiValuedPreferenceInstances(PREFERENCE_DEFINITION_NAME, null, null, user);
  
      if(preferences == null) {
        if(debug) {
          LOG.debug("No preference set.");
        }
        return null;
      }
      
      Set<CredentialsMapping> mappings = new java.util.HashSet();
      Set badPreferences = new java.util.HashSet();
      // Each instance is converted, and those that fail are collected rather than returned.
      for(Object obj : preferences) {
        CredentialsMapping mapping = preferenceToMapping((MultiValuedPreferenceInstance)obj);
        if(mapping == null) {
          // found a bad mapping.
          badPreferences.add(obj);
          continue;
        }
        else {
          mappings.add(mapping);
        }
      }
      
      if(!badPreferences.isEmpty()) {
        // found some bad preferences.
        if(debug) {
          LOG.debug("Found "+badPreferences.size()+" bad mapping preferences removing.");
        }
        try {
          // Invalid instances are dropped from the stored preference. If storing fails, it is
          // logged and the valid mappings are still returned.
          preferences.removeAll(badPreferences);
          PreferenceHelper.service.setValue(PREFERENCE_DEFINITION_NAME, preferences, user);
        }
        catch(WTException wte) {
          LOG.error("Error updating preference", wte);
        }
      }
      return ((mappings.isEmpty()) ? null : mappings);
    }
    catch(WTException wte) {
      LOG.error("", wte);
      // A preference lookup failure reaches the caller as IEException.
      throw new IEException(wte);
    }
		finally
		{
			// Cleared in finally, even on an exception; otherwise every later call on this thread
			// would return null.
			LOOP_DETECTOR.set(Boolean.FALSE);
		}
  }
  
  
  /**
   * Converts a preference to a CredentialsMapping, or null if the preference is invalid.
   */
  private CredentialsMapping preferenceToMapping(MultiValuedPreferenceInstance preference) {
    // The key gives the adapter name and the value gives the stored credential string; the mapping
    // is built with the shared secret key. Any exception, including one from reading the key,
    // yields null, and getMappings then removes that instance.
    if(preference == null)
      return null;
    String federatedAdapterName = preference.getValueKey();
    String adapterUserInfo = preference.getValueValue();
    if(federatedAdapterName == null || adapterUserInfo == null) {
      if(LOG.isInfoEnabled()) {
        // The credentials themselves are masked in the log.
        LOG.info("Invalid preference adapter:'"+federatedAdapterName+"' credentials:'"+(adapterUserInfo!=null?"*****":"null")+"'");
      }
      return null;
    }
    try {
      return new CredentialsMapping(federatedAdapterName, adapterUserInfo, getSecretKey());
    }
    catch(Exception e) {
      LOG.error("Error translating preference to credentials mapping.", e);
      return null;
    }
  }
  
  
  /**
   * True only when the session user has a valid mapping whose instance equals the adapter name.
   * Any failure other than VirtualMachineError gives false.
   */
  public static boolean registeredCredentials(String federatedAdapterName) {
    if(federatedAdapterName == null)
      return false;
    try {
      WTUser user = (WTUser)SessionHelper.getPrincipal();
      Set<CredentialsMapping> mappings = (user != null) ? INSTANCE.getMappings(user.getAuthenticationName()) : null;
      if(mappings != null) {
        for(CredentialsMapping mapping : mappings) {
          if(federatedAdapterName.equals(mapping.getInstance()))
            return true;
        }
      }
    }
    catch(Throwable t) {
      if(t instanceof VirtualMachineError)
        throw (VirtualMachineError)t;
    }
    return false;
  }
  
  
  public static boolean removeCredentials(String federatedAdapterName) throws WTException, WTPropertyVetoException {
    // A null password takes the removal path of updateCredentials.
    return updateCredentials(federatedAdapterName, null, null);
  }
  
  
  /**
   * Update or add a mapping for adpaterName to store adapterUserName and adapterPasswordNoEncrypt
   * encrypted in the underlying preference.
   * @param adapterName
   * @param adapterUserName
   * @param adpaterPasswordNoEncrypt
   * @return false if the adapterName was null or the adapterPassword is not null and the adapterUserName is null.
   * @throws WTException
   * @throws WTPropertyVetoException
   */
  public static boolean updateCredentials(String adapterName, String adapterUserName, String adpaterPasswordNoEncrypt) throws WTException, WTPropertyVetoException {

    // Rules: a null adapter name returns false; a password without a user name returns false. For
    // example, ("A", null, "p") is rejected, while ("A", "u", null) removes A's mapping.
    boolean debug = LOG.isDebugEnabled();
    if(adapterName == null) {
      if(debug) {
        LOG.debug("updateCredentials: adapter name is null.");
      }
      return false;
    }
    if(adpaterPasswordNoEncrypt != null && adapterUserName == null) {
      if(debug) {
        LOG.debug("updateCredentials: adpater password is non-null but username is null.");
      }
      return false;
    }
    
    if(debug) {
      LOG.debug(String.format("adapter:'%s' user:'%s' password:'%s'", adapterName, adapterUserName, (adpaterPasswordNoEncrypt != null ? "*****":"null")));
    }

		// Requires a session principal that is a WTUser; the preference is edited for that user.
		WTUser user = (WTUser)SessionHelper.getPrincipal();
    if(debug) {
      LOG.debug("Looking up credentials preference for '"+user.getAuthenticationName()+"'");
    }
    
    HashSet preferences = PreferenceHelper.service.getMultiValuedPreferenceInstances(PREFERENCE_DEFINITION_NAME, null, null, user);
    
    boolean changed = false;
    // Finds the existing instance by exact adapter name; it is null when the preference holds
    // none.
    MultiValuedPreferenceInstance mapping = findMappingForAdapter(adapterName, preferences);
        
    if(debug) {
      LOG.debug("Mapping for adapter "+((mapping != null) ? "found":"not found"));
    }
    if(adpaterPasswordNoEncrypt == null) {
      // Removing the instance from the set and storing the set deletes the stored mapping.
      if(mapping != null) {
        // removing values means removing the preference instance completely.
        // setting the value to null wouldn't be sufficient.
        LOG.debug("adapterPassword is null removing existing mapping.");
        preferences.remove(mapping);
        changed = true;
      }
      else {
        LOG.debug("adapterPassword is null but no mapping exists for adapter.");
      }
    }
    else {
			if(mapping != null)
				LOG.debug("Updating existing mapping.");
			else
      {
        LOG.debug("Creating new mapping.");
        // A new instance is keyed by adapter name, locked, and added to the set, which is created
        // when the user had no preference.
        mapping = MultiValuedPreferenceInstance.newMultiValuedPreferenceInstance();
        mapping.setValueKey(adapterName);
        mapping.setLocked(true);
				if(preferences == null)
        {
					preferences = new HashSet();
        }
				preferences.add(mapping);        
      }
			// The plain user name and password are encrypted with the shared key, and only the
			// encrypted string is stored.
			CredentialsMapping credentialsMapping = new CredentialsMapping(adapterName, adapterUserName, adpaterPasswordNoEncrypt);
			try
      {
        String encrypted = credentialsMapping.encryptedCredentials(getSecretKey());
				mapping.setValueValue(encrypted);
        changed = true;
      }
      catch(Exception e)
      {
        LOG.error("Error constructing encrypted credentials.", e);
				// On failure nothing is stored, and the caller gets a WTException.
				throw new WTException(e);
      }
    }
    
    // The preference is written only when something changed, and MapCredentials is then told which
    // user's credentials changed.
    if(changed) {
      LOG.debug("Storing new preference values.");
			PreferenceHelper.service.setValue(PREFERENCE_DEFINITION_NAME, preferences, user);
      MapCredentials.fireCredentialsChange(user.getAuthenticationName());
    }
    // Also true when there was nothing to remove.
    return true;
	}
  
  
  /**
   * Returns the first instance whose key equals the adapter name, or null for a null name or set.
   */
  private static MultiValuedPreferenceInstance findMappingForAdapter(String adapterName, HashSet<MultiValuedPreferenceInstance> preferenceValues) {
    if(adapterName == null || preferenceValues == null)
      return null;
    
    for(MultiValuedPreferenceInstance value : preferenceValues) {
      if(adapterName.equals(value.getValueKey()))
        return value;
    }
    return null;
  }
  
  
  /**
   * File holding the DESede secret key, relative to wt.home
   */
  private static final String SIP_SECRET_KEY_FILE = "bin/adminTools/sip/ksp/sip.ksp";
	private static final String SECRET_KEY_ALG = "DESede";


	/**
	 * Loaded on first use and then reused for the life of the class.
	 */
	private static SecretKey SECRET_KEY = null;



  /**
   * Reads the first line of the key file under wt.home and uses its bytes in the platform default
   * charset as a DESede key spec. DESedeKeySpec needs at least 24 bytes. Read and key errors go to
   * the caller.
   */
  private static SecretKey getSecretKey() throws GeneralSecurityException, IOException { 
    if(SECRET_KEY != null)
      return SECRET_KEY;
    File sip_ksp_file = new File(WTProperties.getLocalProperties().getProperty("wt.home"), SIP_SECRET_KEY_FILE);
    BufferedReader r = null;
    try {
      r = new BufferedReader(new FileReader(sip_ksp_file));
      String secretKeyString = r.readLine();
			KeyGenerator kg = KeyGenerator.getInstance(SECRET_KEY_ALG);
      DESedeKeySpec desSpec = new DESedeKeySpec(secretKeyString.getBytes());
      return (SECRET_KEY = SecretKeyFactory.getInstance(SECRET_KEY_ALG).generateSecret(desSpec));
    }
    finally {
      // The reader is always closed, and errors while closing it are ignored.
      if(r != null) {
        try {
          r.close();
        }
        catch(IOException ioe) {}
      }
    }
  }

}
