package wt.services;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import wt.ChildJvm;
import wt.fc.collections.WTArrayList;
import wt.intersvrcom.InterSvrComHelper;
import wt.notify.NotificationHelper;
import wt.ownership.OwnershipServerHelper;
import wt.util.WTException;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.ManagedBaseline;

/**
 * On an installed site (server manager on port 5642) a client program signed in as wcadmin calls services through
 * their helpers: the services of public helpers answer, a server-only one is refused, and a server error whose cause
 * is a checked exception that the method does not declare reaches the client as a WTException.
 */
public class ServiceFactoryTest {

	@Test
	public void callsServicesFromAClient() throws Exception {
		ChildJvm jvm = new ChildJvm("5642");
		jvm.onInstalledSite(jetty -> {
			String text = jvm.signedInClient(jetty, Calls.class.getName());
			assertTrue(text, text.endsWith("categories null\nbaseline true\nrefused wt.ownership.OwnershipServiceSvr\n"
					+ "WTException java.io.StreamCorruptedException\n"));
		});
	}

	public static class Calls {

		public static void main(String[] args) throws Exception {
			System.out.println("categories " + NotificationHelper.manager.getEventCategoriesInformation("ALL"));
			System.out.println("baseline " + (BaselineHelper.service.removeFromBaseline(new WTArrayList(), new ManagedBaseline()) != null));
			try {
				OwnershipServerHelper.service.changeOwner(null, null, false);
			}
			catch (SecurityException e) {
				System.out.println("refused " + e.getMessage().substring(e.getMessage().lastIndexOf(' ') + 1));
			}
			try {
				InterSvrComHelper.service.importKey(InterSvrComHelper.service.getLocalSite(), "not a key".getBytes());
			}
			catch (WTException e) {
				System.out.println("WTException " + e.getNestedThrowable().getClass().getName());
			}
		}
	}
}
