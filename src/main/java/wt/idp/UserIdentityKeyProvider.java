package wt.idp;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.RemoteException;
import java.security.SecureRandom;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;

import wt.util.UniqueIdentifier;
import wt.util.WTRuntimeException;

/**
 * Provides new cryptographically random user <i>identity key</i>s and maps them back to the user name.
 * Keys are kept in an expiring cache and are deleted either by being looked up once or by expiring.
 */
public final class UserIdentityKeyProvider {

	/**
	 * Returns a new identity key text for the user after storing in local cache.
	 * @param userName The user's login name.
	 * @return The new identity key text for the user stored along with the user name in local cache.
	 */
	public static String getIdentityKey(String userName) {
		// Each call makes a new key, so one user may hold several live keys at once.
		String userIdentityKey = generateKey();
		getCache().put(userIdentityKey, userName);
		return userIdentityKey;
    }
	
	/**
	 * @param identityKey The user identity key text.
	 * @return The user name mapped to the identity key.  From local cache and identity key is removed.
	 */
	public static String getUser(String identityKey) {
		// A key is good for one lookup: a hit is removed; unknown or expired keys give null.
		UserIdentityKeyCache cache = getCache();
		String userName = (String) cache.get(identityKey);
		if (userName != null) {
			cache.remove(identityKey);
		}
		return userName;
	}
	
	private static String generateKey() {
		IdKey idKey = IdKey.newIdKey();
		String key = idKey.toString();
        // Drops the text after the last ';', then the id number is appended in base 36 instead.
        key = key.substring(0, key.lastIndexOf(';'));
        StringBuilder sb = new StringBuilder(key);
        replace(sb, ';', '.');
        sb.append('.').append(Long.toString(idKey.getIdNumber(), Character.MAX_RADIX));
        // Swap every second character of the first half with its mirror in the second half
        int endIndex = sb.length() - 1;
        // Only even positions in the first half are swapped; the loop bound is length / 2, so for
        // odd lengths the middle character stays put.
        for (int srcIndex = 0, length = sb.length() / 2; srcIndex < length; srcIndex += 2) {
            char temp = sb.charAt(srcIndex);
            sb.setCharAt(srcIndex, sb.charAt(endIndex - srcIndex));
            sb.setCharAt(endIndex - srcIndex, temp);
        }
		return sb.toString();
	}
    
    private static void replace(StringBuilder sb, char oldChar, char newChar) {
      	for (int i = 0, length = sb.length(); i < length; i++) {
    		if (sb.charAt(i) == oldChar) {
    			sb.setCharAt(i, newChar);
          	}
    	}
    }
	
	/**
	 * Double-checked lazy creation; idCache is volatile so the unsynchronized read sees a fully
	 * built cache.
	 */
	private static UserIdentityKeyCache getCache() {
		UserIdentityKeyCache cache = idCache;
		if (cache != null) {
			return cache;
		}
		createCache();
		return idCache;
	}

	/**
	 * The repeated null check under the lock stops two threads creating two caches.
	 */
	private static synchronized void createCache() {
		if (idCache == null) {
			try {
				idCache = new UserIdentityKeyCache();
			} catch (RemoteException e) {
				throw new WTRuntimeException(e);
			}
		}
	}

	private static volatile UserIdentityKeyCache idCache;

	// Similar to UniqueIdentifier except makes identity keys more random and storable in a URL-safe manner 
	private static final class IdKey extends UniqueIdentifier {

        static final long serialVersionUID = 1L;

		public IdKey() {
		}
		
		public IdKey(String text) {
			super(text);
		}
		
        static IdKey newIdKey() {
            IdKey id = new IdKey();
            // The base identity is set up before the random part, so both are present in the
            // string form.
            id.initializeBaseIdentity();
            id.randomString = nextRandomString();
            return id;
        }
		
        public String getRandomString() {
            return randomString;
        }

        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!super.equals(obj)) {
                return false;
            }
            if (!(obj instanceof IdKey)) {
                return false;
            }
            IdKey uid = (IdKey) obj;
            return (randomString == null) ? (uid.randomString == null) : randomString.equals(uid.randomString);
        }
		
	    public void appendTo(StringBuilder sb) {
	        // The random part comes first, ahead of the base fields, and is ended by ';';
	        // parseFields(Scanner) reads it back in that order.
	        sb.append(randomString).append(';');
	        super.appendTo(sb);
	    }
		
		protected void parseFields(String data) {
			// Text parsing through this path has no random part, so it is set to empty rather than
			// left null.
			randomString = "";
			super.parseFields(data);
		}
		
		protected void parseFields(Scanner s) {
			randomString = s.next();
			super.parseFields(s);
		}
		
        public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
            super.readExternal(input);
            // Read order must match writeExternal: base fields, then the random string.
            randomString = (String) input.readObject();
        }
        
        public void writeExternal(ObjectOutput output) throws IOException {
            super.writeExternal(output);
            output.writeObject(randomString);
        }
		
        private static String nextRandomString() {
        	// 20 random bytes give a 27-character URL-safe Base64 string with no padding.
        	byte[] bytes = new byte[20];
            secureRandom.nextBytes(bytes);
            return Base64.encodeBase64URLSafeString(bytes);
        }
		
	    private static final SecureRandom secureRandom = new SecureRandom();
	    private String randomString;
	}
	
}
