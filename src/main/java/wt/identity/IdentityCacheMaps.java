/*
 * Keeps two caches keyed by object, one of display identities and one of row objects, behind a
 * single shared instance. The identity cache obeys IdentityFactory.getCalculateTranslatedValue:
 * while it is false, lookups return null, bulk adds are ignored and puts remove the key. On the
 * server, keys become the object reference string, so different objects that resolve to the same
 * reference share one entry. Elsewhere the object itself is the key.
 */
package wt.identity;

import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;

import java.util.Map;

import wt.fc.ObjectReference;
import wt.method.MethodLocalMap;
import wt.method.RemoteMethodServer;
import wt.type.TypedUtility;

public final class IdentityCacheMaps {
	private final MethodLocalMap<Object, DisplayIdentity> identityMap = new MethodLocalMap();
	private final MethodLocalMap<Object, Object> rowObjectMap = new MethodLocalMap();

	private IdentityCacheMaps() {
	}

	private static final IdentityCacheMaps instance = new IdentityCacheMaps();

	public static IdentityCacheMaps getInstance() {
		return instance;
	}

	MethodLocalMap<Object, DisplayIdentity> getIdentityMap() {
		return this.identityMap;
	}

	/**
	 * Entries are stored under the caller's own keys without going through _getKey, so getIdentity
	 * finds them only if those keys already match the normalized form.
	 */
	void addIdentityMap(Map identities) {
		if (!(IdentityFactory.getCalculateTranslatedValue()))
			return;
		this.identityMap.putAll(identities);
	}

	DisplayIdentity getIdentity(Object object) {
		if (!(IdentityFactory.getCalculateTranslatedValue()))
			return null;
		DisplayIdentity identity = (DisplayIdentity) this.identityMap.get(_getKey(object));
		return identity;
	}

	/**
	 * Removing the entry while the flag is off keeps a stale identity from being returned once the
	 * flag is on again.
	 */
	void putIdentity(Object object, DisplayIdentity identity) {
		Object key = _getKey(object);

		if (IdentityFactory.getCalculateTranslatedValue()) {
			this.identityMap.put(key, identity);
		} else {
			this.identityMap.remove(key);
		}
	}

	public Object getRowObject(Object object) {
		return this.rowObjectMap.get(_getKey(object));
	}

	void putRowObject(Object object, Object rowObject) {
		this.rowObjectMap.put(_getKey(object), rowObject);
	}

	void clearRowObjects() {
		this.rowObjectMap.clear();
	}

	/**
	 * Falls back to the object itself when no instance identifier or object reference can be
	 * resolved.
	 */
	Object _getKey(Object object) {
		Object key = object;

		if (RemoteMethodServer.ServerFlag) {
			TypeInstanceIdentifier tii;
			Object key2 = null;
			if (object instanceof TypeInstanceIdentifier)
				tii = (TypeInstanceIdentifier) object;
			else {
				tii = TypedUtility.getTypeInstanceIdentifier(object);
			}
			if (tii != null) {
				ObjectReference objectReference = TypeIdentifierUtility.getObjectReference(tii);
				if (objectReference != null)
					key = objectReference.toString();
			}
		}
		return key;
	}
}
