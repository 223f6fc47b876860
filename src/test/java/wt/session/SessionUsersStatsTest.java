package wt.session;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The session users statistics count no active user across the nodes before any user has been seen.
 */
public class SessionUsersStatsTest {

	@Test
	public void noUserSeenYetCountsNoActiveUser() throws Exception {
		assertEquals(0, new SessionUsersStats().getTotalActiveUserCount());
	}
}
