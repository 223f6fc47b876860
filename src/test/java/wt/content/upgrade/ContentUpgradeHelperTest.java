package wt.content.upgrade;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.content.ApplicationData;
import wt.content.HolderToContent;
import wt.content.ContentServerHelper;
import wt.effectivity.engine.EffectivityConfigurationHolder;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;

/**
 * A holder's content is replaced by a local file through ContentUpgradeHelper.upgradeContent and read back
 * through a ContentReader that readContent instantiates by name.
 */
public class ContentUpgradeHelperTest {

	public static class TextReader implements ContentReader {
		public Object readContent(InputStream input) throws WTException {
			try {
				return new String(input.readAllBytes(), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new WTException(e);
			}
		}
	}

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void upgradedContentIsReadBack() throws Exception {
		Path file = Files.createTempFile("upgrade", ".xml");
		Files.writeString(file, "<upgraded/>");
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			EffectivityConfigurationHolder holder = (EffectivityConfigurationHolder) PersistenceHelper.manager
					.store(EffectivityConfigurationHolder.newEffectivityConfigurationHolder());
			WTHashSet stored = new WTHashSet();
			stored.add(holder);
			try {
				ApplicationData data = ApplicationData.newApplicationData(holder);
				data.setFileName("config.xml");
				data = ContentServerHelper.service.updateContent(holder, data, new ByteArrayInputStream("<c/>".getBytes()));
				stored.add((Persistable) data.getStreamData().getObject());
				assertEquals("<c/>", ContentUpgradeHelper.readContent(data, TextReader.class.getName()));
				LinkedHashMap<ApplicationData, FileData> files = new LinkedHashMap<>();
				files.put(data, new FileData(file.toString(), "config.xml"));
				ApplicationData[] upgraded = ContentUpgradeHelper.upgradeContent(holder, data, files, false);
				assertEquals(1, upgraded.length);
				QueryResult links = PersistenceHelper.manager.navigate(holder, HolderToContent.CONTENT_ITEM_ROLE, HolderToContent.class, false);
				assertEquals(1, links.size());
				HolderToContent link = (HolderToContent) links.nextElement();
				ApplicationData upgradedData = (ApplicationData) link.getContentItem();
				assertEquals(PersistenceHelper.getObjectIdentifier(upgraded[0]), PersistenceHelper.getObjectIdentifier(upgradedData));
				upgradedData.setHolderLink(link);
				assertEquals("<upgraded/>", ContentUpgradeHelper.readAndUpdateContent(upgradedData, TextReader.class.getName()));
			} finally {
				PersistenceHelper.manager.delete(stored);
			}
		} finally {
			Files.delete(file);
		}
	}
}
