package wt.org;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.fc.ObjectIdentifier;

/**
 * The principal cache keeps the subordinates of an organization apart from its members.
 */
public class WTPrincipalCacheTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void subordinatesOfAnOrganizationAreReadBackBesideItsMembers() throws Exception {
		WTPrincipalCache cache = new WTPrincipalCache();
		WTOrganization org = stored(new WTOrganization(), "Parent", 1);
		WTOrganization subordinate = stored(new WTOrganization(), "Subordinate", 2);
		WTUser member = stored(new WTUser(), "member", 3);
		ObjectIdentifier oid = org.getPersistInfo().getObjectIdentifier();
		cache.putPrincipal(org);
		cache.putOrganizationSubordinates(org, Collections.singletonMap(subordinate.getPersistInfo().getObjectIdentifier(), subordinate));
		cache.putGroupMembers(org, Collections.singletonMap(member.getPersistInfo().getObjectIdentifier(), member));
		assertEquals(Collections.singleton(subordinate.getPersistInfo().getObjectIdentifier()), cache.getOrganizationSubordinates(oid).keySet());
	}

	private static <P extends WTPrincipal> P stored(P principal, String name, long id) throws Exception {
		principal.setName(name);
		principal.setInternal(true);
		principal.getPersistInfo().setObjectIdentifier(ObjectIdentifier.newObjectIdentifier(principal.getClass().getName(), id));
		return principal;
	}
}
