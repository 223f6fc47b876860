package wt.ixb.handlers.forclasses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static wt.ixb.clientAccess.ExportImport.exported;
import static wt.ixb.clientAccess.ExportImport.importedWell;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.j3d.BoundingBox;
import javax.vecmath.Point3d;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.admin.DomainAdministeredHelper;
import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.DataFormatUtil;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.pom.Transaction;
import wt.representation.RepresentationHelper;
import wt.session.SessionContext;
import wt.viewmarkup.DerivedImage;
import wt.viewmarkup.MarkUp;
import wt.viewmarkup.ViewMarkUpHelper;
import wt.viewmarkup.WTMarkUp;

/**
 * A representation of a part exports with its bounding box, octree, representable reference and its content zipped as a
 * PVZ file (ExpImpForRepresentationAttr); deleted, it imports back onto the part with its content and octree.
 */
public class ExpImpForRepresentationTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void representationExportsAndImportsWithItsContentAndOctree() throws Exception {
		Transaction transaction = new Transaction();
		String extension = "Q" + Long.toString(System.nanoTime(), 36).toUpperCase();
		File viewable = File.createTempFile("repr", "." + extension);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Hashtable format = new Hashtable();
			format.put("formatName", "Viewable " + extension);
			format.put("mimeType", "application/x-viewable-test");
			format.put("description", "a viewable test format");
			format.put("indexable", "false");
			format.put("fileFormatOnly", "false");
			format.put("standardIconStr", "wt/clients/images/icontest.gif");
			format.put("extensions", extension);
			assertTrue(DataFormatUtil._createDataFormat(format, new Hashtable(), new Vector()));
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("ReprIxb" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			WTPart part = WTPart.newWTPart("repr" + System.nanoTime(), "housing");
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			part = (WTPart) PersistenceHelper.manager.store(part);
			Files.writeString(viewable.toPath(), "viewable structure");
			DerivedImage image = DerivedImage.newDerivedImage("housing view");
			image.setBoundingBox(new BoundingBox(new Point3d(0, 0, 0), new Point3d(1, 2, 3)));
			image.setHasBoundingBox(true);
			image.setHasOctree(true);
			DomainAdministeredHelper.setAdminDomain(image, DomainAdministeredHelper.getAdminDomain(part));
			image = (DerivedImage) RepresentationHelper.service.storeRepresentation(image, part, null, viewable.getPath(), null);
			image.setOctree(new BoundingBox[] { new BoundingBox(new Point3d(0, 0, 0), new Point3d(1, 1, 1)),
					new BoundingBox(new Point3d(0, 1, 0), new Point3d(1, 2, 3)) });
			RepresentationHelper.service.setOctrees(new WTHashSet(java.util.Collections.singleton(image)));

			File jar = exported(image, containerRef, "<RepresentableObjectRef>", "<boundingBox>0.0 0.0 0.0 1.0 2.0 3.0</boundingBox>",
					"<octree>0.0 0.0 0.0 1.0 1.0 1.0 | 0.0 1.0 0.0 1.0 2.0 3.0</octree>", "<repCI>");
			RepresentationHelper.service.deleteRepresentation(image);

			importedWell(jar, containerRef);
			QueryResult images = RepresentationHelper.service.getRepresentations(part);
			assertEquals(1, images.size());
			DerivedImage back = (DerivedImage) images.nextElement();
			assertEquals("housing view", back.getName());
			assertEquals(2, RepresentationHelper.service.getOctree(back).length);
			ApplicationData primary = (ApplicationData) ContentHelper.getContentListAll(ContentHelper.service.getContents(back)).get(0);
			assertEquals(viewable.getName(), primary.getFileName());
			RepresentationHelper.service.deleteRepresentation(back);
		}
		finally {
			viewable.delete();
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}

	@Test
	public void markUpWithoutAdditionalInfoImportsBackWithItsRepresentation() throws Exception {
		Transaction transaction = new Transaction();
		String extension = "M" + Long.toString(System.nanoTime(), 36).toUpperCase();
		File viewable = File.createTempFile("marked", "." + extension);
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			transaction.start();
			Hashtable format = new Hashtable();
			format.put("formatName", "Marked " + extension);
			format.put("mimeType", "application/x-viewable-test");
			format.put("description", "a marked-up test format");
			format.put("indexable", "false");
			format.put("fileFormatOnly", "false");
			format.put("standardIconStr", "wt/clients/images/icontest.gif");
			format.put("extensions", extension);
			assertTrue(DataFormatUtil._createDataFormat(format, new Hashtable(), new Vector()));
			Cabinet cabinet = InProcessServer.siteWithDefaultLifeCycle("ReprMarkUp" + System.nanoTime());
			WTContainerRef containerRef = cabinet.getContainerReference();
			WTPart part = WTPart.newWTPart("marked" + System.nanoTime(), "bracket");
			WTContainerHelper.setContainer(part, containerRef);
			FolderHelper.assignLocation(part, cabinet);
			part = (WTPart) PersistenceHelper.manager.store(part);
			DerivedImage image = DerivedImage.newDerivedImage("bracket view");
			DomainAdministeredHelper.setAdminDomain(image, DomainAdministeredHelper.getAdminDomain(part));
			Files.writeString(viewable.toPath(), "bracket structure");
			image = (DerivedImage) RepresentationHelper.service.storeRepresentation(image, part, null, viewable.getPath(), null);
			WTMarkUp markUp = WTMarkUp.newWTMarkUp("bracket note");
			DomainAdministeredHelper.setAdminDomain(markUp, DomainAdministeredHelper.getAdminDomain(part));
			ViewMarkUpHelper.service.storeMarkUp(image, markUp);

			File jar = exported(image, containerRef, "<repMarkUp>");
			RepresentationHelper.service.deleteRepresentation(image);

			importedWell(jar, containerRef);
			QueryResult images = RepresentationHelper.service.getRepresentations(part);
			assertEquals(1, images.size());
			QueryResult markUps = ViewMarkUpHelper.service.getMarkUps((DerivedImage) images.nextElement());
			assertEquals(1, markUps.size());
			assertEquals("bracket note", ((MarkUp) markUps.nextElement()).getName());
		}
		finally {
			viewable.delete();
			InProcessServer.setSiteContainer(null);
			transaction.rollback();
		}
	}
}
