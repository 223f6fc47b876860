package wt.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Enumeration;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.AdminDomainRef;
import wt.admin.Selector;
import wt.folder.SubFolder;
import wt.inf.container.ExchangeContainer;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Starts the services of wt.services.properties in this JVM and, through IndexPolicyHelper.manager as the
 * administrator, creates an indexing rule for sub folders in a container's default domain, finds it among the
 * domain's rules with its indexers and deletes it.
 */
public class StandardIndexPolicyManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void createsFindsAndDeletesIndexingRules() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			ExchangeContainer container = InProcessServer.storeWithDomains("IndexTest" + System.nanoTime());
			try {
				AdminDomainRef domain = container.getDefaultDomainReference();
				Vector<String> indexers = new Vector<>();
				indexers.add("wblib");
				indexers.add("classification");
				IndexPolicyHelper.manager.createIndexingRule(domain, SubFolder.class.getName(), null, indexers);

				Enumeration rules = IndexPolicyHelper.manager.getIndexPolicyRules(domain);
				IndexPolicyRule rule = (IndexPolicyRule) rules.nextElement();
				assertFalse(rules.hasMoreElements());
				assertEquals("wblib,classification", rule.getIndexers().getIndexers());

				IndexPolicyHelper.manager.deleteIndexingRule(domain, SubFolder.class.getName(), null);
				assertFalse(IndexPolicyHelper.manager.getIndexPolicyRules(domain).hasMoreElements());
			}
			finally {
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void deletingTheRulesOfADomainDropsItsCachedLists() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("IndexTest" + System.nanoTime());
			try {
				AdminDomainRef domain = container.getDefaultDomainReference();
				Vector<String> indexers = new Vector<>();
				indexers.add("wblib");
				IndexPolicyHelper.manager.createIndexingRule(domain, SubFolder.class.getName(), null, indexers);
				Selector sel = Selector.newSelector();
				sel.setOwnerRef(domain);
				sel.setTypeId(SubFolder.class.getName());
				assertEquals("wblib", IndexPolicyHelper.manager.getIndexPolicyList(sel).getIndexers().getIndexers());

				IndexPolicyHelper.manager.deleteIndexingRules(domain);
				assertEquals("", IndexPolicyHelper.manager.getIndexPolicyList(sel).getIndexers().getIndexers());
			}
			finally {
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
