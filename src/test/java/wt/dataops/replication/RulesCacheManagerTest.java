package wt.dataops.replication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ptc.windchill.enterprise.replication.server.ReplicationHelper;
import com.ptc.windchill.enterprise.replication.server.ReplicationRuleHelper;

import wt.InProcessServer;
import wt.dataops.objectcol.CollectionCriteria;
import wt.dataops.objectcol.CollectionHelper;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.folder.Cabinet;
import wt.fv.master.ReplicaVault;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.Site;
import wt.part.WTPart;
import wt.session.SessionContext;
import wt.vc.ControlBranch;

/**
 * Caches the replication rules of a replica vault from the database and asks for the rules and vaults of a part: a
 * rule is returned when all its criteria (type, context) accept the part. A new rule of the same type and context for
 * the site is refused as a duplicate.
 */
public class RulesCacheManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	private static CollectionCriteria rule(String type, ExchangeContainer context, ExchangeContainer container, Cabinet cabinet,
			ReplicaVault vault, List<Long> ruleBranches, List<Persistable> stored) throws Exception {
		CollectionCriteria rule = CollectionCriteria.newCollectionCriteria("rule" + System.nanoTime(), WTContainerRef.newWTContainerRef(container));
		ReplicationRuleHelper.addObjectTypeCriterion(rule, type);
		ReplicationRuleHelper.addContextCriterion(rule, WTContainerRef.newWTContainerRef(context).toString());
		rule = CollectionHelper.storeCollectionCriteria(rule);
		stored.add(0, rule.getMaster());
		stored.add(0, rule);
		ruleBranches.add(Long.valueOf(rule.getBranchIdentifier()));
		if (vault != null)
			stored.add(0, ReplicationHelper.storeVaultCriteria(vault, rule));
		return rule;
	}

	@Test
	public void rulesAndVaultsOfAPart() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			cacheRules();
		}
	}

	private static void cacheRules() throws Exception {
		List<Persistable> stored = new ArrayList<Persistable>();
		List<ControlBranch> branches = new ArrayList<ControlBranch>();
		List<Long> ruleBranches = new ArrayList<Long>();
		Cabinet cabinet = InProcessServer.siteCabinet("Rules" + System.nanoTime());
		ExchangeContainer container = (ExchangeContainer) cabinet.getContainer();
		ExchangeContainer other = InProcessServer.storeWithDomains("Other" + System.nanoTime());
		try {
			Site site = Site.newSite();
			site.setName("replica" + System.nanoTime());
			site.setUrl("http://localhost/replica" + System.nanoTime());
			site = (Site) PersistenceHelper.manager.store(site);
			stored.add(site);
			ReplicaVault vault = ReplicaVault.newReplicaVault();
			vault.setName("vault" + System.nanoTime());
			vault.setSite(site);
			vault = (ReplicaVault) PersistenceHelper.manager.store(vault);
			stored.add(0, vault);
			CollectionCriteria parts = rule("wt.part.WTPart", container, container, cabinet, vault, ruleBranches, stored);
			rule("wt.doc.WTDocument", container, container, cabinet, vault, ruleBranches, stored);
			rule("wt.part.WTPart", other, container, cabinet, vault, ruleBranches, stored);
			WTPart part = InProcessServer.storePart("R", container, cabinet, branches, stored);

			RulesCacheManager cache = new RulesCacheManager();
			cache.cacheRulesOnStartup();
			assertEquals(Arrays.asList(parts), cache.getRules(part, site));
			assertEquals(Arrays.asList(vault), cache.getVaultForObject(part, site));
			assertNull(cache.getRules(site, site));

			assertFalse(cache.checkIfRuleExists(parts, vault));
			CollectionCriteria copy = rule("wt.part.WTPart", container, container, cabinet, null, ruleBranches, stored);
			try {
				cache.checkIfRuleExists(copy, vault);
				fail("a rule of the same type and context for the site was accepted");
			} catch (WTDuplicateReplRuleException expected) {
			}
			CollectionCriteria twoContexts = rule("wt.part.WTPart", container, container, cabinet, null, ruleBranches, stored);
			ReplicationRuleHelper.addContextCriterion(twoContexts, WTContainerRef.newWTContainerRef(other).toString());
			try {
				cache.checkIfRuleExists(twoContexts, vault);
				fail("a rule of the same type for the site, whose first context matches, was accepted");
			} catch (WTDuplicateReplRuleException expected) {
			}
		}
		finally {
			InProcessServer.deleteStored(stored, branches, cabinet, container);
			for (Long branch : ruleBranches)
				InProcessServer.removeBranch(branch.longValue());
			InProcessServer.deleteWithDomains(other);
			InProcessServer.setSiteContainer(null);
		}
	}
}
