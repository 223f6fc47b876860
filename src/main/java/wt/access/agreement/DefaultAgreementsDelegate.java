/*
 * Default guardian lookup for agreements, which finds no guardian objects.
 */
package wt.access.agreement;

import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.util.WTException;

public class DefaultAgreementsDelegate extends AuthorizationAgreementsDelegate{
	/*
	 * Shared key object for agreements.
	 */
	public final static Object AGREEMENTS_KEY = new Object();

	@Override
	public WTCollection getGuardianObjects(Persistable persistable)
			throws WTException {
		// Returns a new, empty set on every call, so callers never share or change one instance.
		return new WTHashSet();
	}
}
