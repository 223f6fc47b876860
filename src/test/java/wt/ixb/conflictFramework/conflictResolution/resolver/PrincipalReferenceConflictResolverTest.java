package wt.ixb.conflictFramework.conflictResolution.resolver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import wt.ixb.conflictFramework.conflictResolution.IXBConflictResolution;

/**
 * A principal reference conflict of a BAC import is resolved by retry, its default resolution.
 */
public class PrincipalReferenceConflictResolverTest {

	@Test
	public void retryResolvesTheConflict() throws Exception {
		assertEquals(Boolean.TRUE, new PrincipalReferenceConflictResolver().resolve(IXBConflictResolution.RETRY_IMPORT, null, null, null));
	}
}
