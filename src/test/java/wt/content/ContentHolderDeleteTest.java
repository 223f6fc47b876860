package wt.content;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.effectivity.engine.EffectivityConfigurationHolder;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTHashSet;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Deleting content holders, one alone and one together with its content link, removes their content links and
 * the application data they held.
 */
public class ContentHolderDeleteTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void deletingHolderRemovesItsContent() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			WTHashSet batch = new WTHashSet();
			long[] dataIds = new long[2];
			for (int i = 0; i < dataIds.length; i++) {
				EffectivityConfigurationHolder holder = (EffectivityConfigurationHolder) PersistenceHelper.manager
						.store(EffectivityConfigurationHolder.newEffectivityConfigurationHolder());
				ApplicationData data = ApplicationData.newApplicationData(holder);
				data.setFileName("config" + i + ".xml");
				data = ContentServerHelper.service.updateContent(holder, data, new ByteArrayInputStream("<c/>".getBytes()));
				dataIds[i] = PersistenceHelper.getObjectIdentifier(data).getId();
				batch.add(holder);
				if (i == 1)
					batch.addAll(PersistenceHelper.manager.navigate(holder, HolderToContent.CONTENT_ITEM_ROLE, HolderToContent.class, false));
			}
			PersistenceHelper.manager.delete(batch);
			QuerySpec links = new QuerySpec(HolderToContent.class);
			links.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", dataIds), new int[] { 0 });
			assertEquals(0, PersistenceHelper.manager.find(links).size());
			QuerySpec datas = new QuerySpec(ApplicationData.class);
			datas.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id", dataIds), new int[] { 0 });
			assertEquals(0, PersistenceHelper.manager.find(datas).size());
		}
	}

	@Test
	public void deletingContentItemsRemovesTheirLinks() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			EffectivityConfigurationHolder holder = (EffectivityConfigurationHolder) PersistenceHelper.manager
					.store(EffectivityConfigurationHolder.newEffectivityConfigurationHolder());
			ApplicationData data = ApplicationData.newApplicationData(holder);
			data.setFileName("config.xml");
			data = ContentServerHelper.service.updateContent(holder, data, new ByteArrayInputStream("<c/>".getBytes()));
			long dataId = PersistenceHelper.getObjectIdentifier(data).getId();
			WTHashSet items = new WTHashSet();
			items.add(data);
			ContentServerHelper.service.deleteContent(items, false);
			QuerySpec links = new QuerySpec(HolderToContent.class);
			links.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", SearchCondition.EQUAL, dataId), new int[] { 0 });
			assertEquals(0, PersistenceHelper.manager.find(links).size());
			PersistenceHelper.manager.delete(holder);
		}
	}
}
