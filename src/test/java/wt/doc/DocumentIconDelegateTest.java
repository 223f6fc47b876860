package wt.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.content.ContentHelper;
import wt.content.DataFormat;
import wt.content.DataFormatReference;
import wt.content.DataFormatUtil;
import wt.fc.IconDelegate;
import wt.fc.IconDelegateFactory;
import wt.fc.PersistenceHelper;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.IconSelector;
import wt.vc.wip.CheckoutInfo;
import wt.vc.wip.WorkInProgressState;

/**
 * Starts the services in this JVM and asks the icon delegate factory for a document's icon: the document's delegate
 * (service.properties) gives the icon of its format with the working copy glyph, and the checked out glyph once the
 * document is the checked out original.
 */
public class DocumentIconDelegateTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void documentIconIsItsFormatIconWithItsCheckoutGlyph() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			String name = "Icon Format " + System.nanoTime();
			Hashtable format = new Hashtable();
			format.put("formatName", name);
			format.put("mimeType", "text/x-icon-test");
			format.put("description", "an icon test format");
			format.put("indexable", "false");
			format.put("fileFormatOnly", "false");
			format.put("standardIconStr", "wt/clients/images/icontest.gif");
			format.put("extensions", "Q" + Long.toString(System.nanoTime(), 36).toUpperCase());
			assertTrue(DataFormatUtil._createDataFormat(format, new Hashtable(), new Vector()));
			DataFormat stored = ContentHelper.service.getFormatByName(name);
			try {
				WTDocumentMaster master = WTDocumentMaster.newWTDocumentMaster();
				master.setNumber("ICON-1");
				master.setName("Icon");
				WTDocument doc = WTDocument.newWTDocument(master);
				doc.setFormat(DataFormatReference.newDataFormatReference(stored));
				CheckoutInfo checkout = CheckoutInfo.newCheckoutInfo();
				checkout.setState(WorkInProgressState.WORKING);
				doc.setCheckoutInfo(checkout);

				IconDelegate delegate = IconDelegateFactory.getIconDelegate((Object) doc);
				assertTrue(delegate instanceof DocumentIconDelegate);
				IconSelector selector = delegate.getStandardIconSelector();
				assertEquals("wt/clients/images/icontest.gif+workable", selector.getIconKey());

				checkout.setState(WorkInProgressState.CHECKED_OUT);
				selector = IconDelegateFactory.getIconDelegate((Object) doc).getStandardIconSelector();
				assertEquals("wt/clients/images/icontest.gif+checked-out", selector.getIconKey());
			} finally {
				PersistenceHelper.manager.delete(PersistenceHelper.manager.refresh(stored));
			}
		}
	}
}
