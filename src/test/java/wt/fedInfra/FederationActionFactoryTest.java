package wt.fedInfra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The action names a federation request carries resolve, through service.properties, to the
 * delegates StandardFederationInfrastructureService runs.
 */
public class FederationActionFactoryTest {

	@Test
	public void actionNamesResolveToTheirDelegates() {
		FederationActionFactory factory = new FederationActionFactory();
		assertEquals(PreUpdate.class, factory.getAction(PreUpdate.ACTION_NAME).getClass());
		assertEquals(ReleaseOwnership.class, factory.getAction(ReleaseOwnership.ACTION_NAME).getClass());
		assertEquals(AcquireOwnership.class, factory.getAction(AcquireOwnership.ACTION_NAME).getClass());
		assertEquals(RequestFederatedDelete.class, factory.getAction(RequestFederatedDelete.ACTION_NAME).getClass());
	}
}
