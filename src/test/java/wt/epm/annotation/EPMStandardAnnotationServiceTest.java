package wt.epm.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.ndi.EPMNDStructureAnnotation;
import wt.epm.structure.EPMMemberLink;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;

/**
 * Aborts the REMOVE annotation of a member link through EPMAnnotationHelper.service: the annotations are found across
 * the foreign-key link EPMStructureAnnotationAnnotatableLink, deleted, and the link is saved as no longer annotated.
 */
public class EPMStandardAnnotationServiceTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void abortDeletesAnnotation() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("AnnotationTest" + System.nanoTime());
			EPMDocument doc = EPMDocument.newEPMDocument();
			EPMDocumentMaster master = (EPMDocumentMaster) EPMDocument.newEPMDocument().getMaster();
			WTContainerHelper.setContainer(doc, WTContainerRef.newWTContainerRef(container));
			WTContainerHelper.setContainer(master, WTContainerRef.newWTContainerRef(container));
			PersistenceServerHelper.manager.insert(doc);
			PersistenceServerHelper.manager.insert(master);
			EPMMemberLink link = new EPMMemberLink();
			link.setUsedBy(doc);
			link.setUses(master);
			link.setAnnotated(true);
			PersistenceServerHelper.manager.insert(link);
			EPMStructureAnnotation annotation = EPMStructureAnnotation.newEPMStructureAnnotation();
			annotation.setAnnotatable(link);
			annotation.setAnnotationType(EPMStructureAnnotationType.REMOVE);
			PersistenceServerHelper.manager.insert(annotation);
			try {
				WTArrayList annotatables = new WTArrayList();
				annotatables.add(link);
				assertEquals(1, EPMAnnotationHelper.service.abortAnnotation(annotatables).size());
				assertEquals(0, PersistenceHelper.manager.navigate(link, EPMStructureAnnotationAnnotatableLink.ANNOTATION_ROLE, EPMStructureAnnotationAnnotatableLink.class).size());
				assertFalse(((EPMMemberLink) PersistenceHelper.manager.refresh(link)).isAnnotated());
			} finally {
				PersistenceServerHelper.manager.remove(link);
				PersistenceServerHelper.manager.remove(doc);
				PersistenceServerHelper.manager.remove(master);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	/**
	 * Annotations added to one member link in one call get distinct sequences.
	 */
	@Test
	public void addedAnnotationsGetDistinctSequences() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			SessionServerHelper.manager.setAccessEnforced(false);
			ExchangeContainer container = InProcessServer.storeWithDomains("AnnotationSeqTest" + System.nanoTime());
			EPMDocument doc = EPMDocument.newEPMDocument();
			EPMDocumentMaster master = (EPMDocumentMaster) EPMDocument.newEPMDocument().getMaster();
			WTContainerHelper.setContainer(doc, WTContainerRef.newWTContainerRef(container));
			FolderHelper.assignLocation(doc, FolderHelper.service.createCabinet("AnnotationSeqTest" + System.nanoTime(), container.getDefaultDomainReference(), "test", WTContainerRef.newWTContainerRef(container)));
			WTContainerHelper.setContainer(master, WTContainerRef.newWTContainerRef(container));
			PersistenceServerHelper.manager.insert(doc);
			PersistenceServerHelper.manager.insert(master);
			EPMMemberLink link = new EPMMemberLink();
			link.setUsedBy(doc);
			link.setUses(master);
			PersistenceServerHelper.manager.insert(link);
			try {
				ArrayList annotations = new ArrayList();
				annotations.add((EPMNDStructureAnnotation) () -> EPMStructureAnnotationType.REMOVE);
				annotations.add((EPMNDStructureAnnotation) () -> EPMStructureAnnotationType.REMOVE);
				WTKeyedMap map = new WTKeyedHashMap();
				map.put(link, annotations);
				EPMAnnotationHelper.service.addStructureAnnotations(map);
				Set<Integer> sequences = new HashSet<Integer>();
				QueryResult added = PersistenceHelper.manager.navigate(link, EPMStructureAnnotationAnnotatableLink.ANNOTATION_ROLE, EPMStructureAnnotationAnnotatableLink.class);
				while (added.hasMoreElements())
					sequences.add(((EPMStructureAnnotation) added.nextElement()).getAnnotationSeq());
				assertEquals(2, sequences.size());
			} finally {
				QueryResult added = PersistenceHelper.manager.navigate(link, EPMStructureAnnotationAnnotatableLink.ANNOTATION_ROLE, EPMStructureAnnotationAnnotatableLink.class);
				while (added.hasMoreElements())
					PersistenceServerHelper.manager.remove((EPMStructureAnnotation) added.nextElement());
				PersistenceServerHelper.manager.remove(link);
				PersistenceServerHelper.manager.remove(doc);
				PersistenceServerHelper.manager.remove(master);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}
}
