package wt.session;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.httpgw.HTTPLogin;

public class SessionAuthenticatorTest {

	@Test
	public void anAuthenticatorForNoUserSignsIn() {
		assertTrue(new SessionAuthenticator().newMethodAuthenticator(null) instanceof HTTPLogin);
	}
}
