package wt.introspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import wt.epm.EPMDocumentMaster;
import wt.fc.CachedObjectReference;
import wt.fc.ObjectReference;
import wt.folder.IteratedFoldered;
import wt.representation.RepresentationType;
import wt.viewmarkup.DerivedImage;

public class ModelInfoGeneratorTest {

	@Test
	public void iteratedFolderedHasConcreteDescendents() throws Exception {
		boolean concrete = false;
		for (ClassInfo info : WTIntrospector.getClassInfo(IteratedFoldered.class).getDescendentInfos()) {
			concrete |= info.isConcrete() && IteratedFoldered.class.isAssignableFrom(info.getConcreteClass());
		}
		assertTrue(concrete);
	}

	@Test
	public void referenceClassesResolveTheirObjectProperty() throws Exception {
		ClassInfo info = WTIntrospector.getClassInfo(ObjectReference.class);
		assertTrue(Arrays.asList(info.getDescendentInfos()).contains(WTIntrospector.getClassInfo(CachedObjectReference.class)));
		assertNotNull(info.getPropertyDescriptor("object"));
	}

	@Test
	public void unmodeledStringPropertyHasTheDefaultUpperLimit() throws Exception {
		EPMDocumentMaster master = new EPMDocumentMaster();
		master.setNumber("abc-1");
		assertEquals("ABC-1", master.getNumber());
	}

	@Test
	public void unmodeledEnumeratedTypePropertyHasTheDefaultUpperLimit() throws Exception {
		DerivedImage image = DerivedImage.newDerivedImage("image");
		image.setRepresentationType(RepresentationType.getRepresentationTypeDefault());
		assertEquals(RepresentationType.getRepresentationTypeDefault(), image.getRepresentationType());
	}
}
