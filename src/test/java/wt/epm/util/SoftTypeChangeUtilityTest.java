package wt.epm.util;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;

import wt.ChildJvm;
import wt.InProcessServer;
import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentType;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.load.FoundationLoadSetTest;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.type.TypedUtility;

/**
 * Runs SoftTypeChangeUtility as the README does, after wt.admin.Install wcadmin and the Foundation load, against a
 * server manager on port 5523 and the web application in Jetty: signed in with the user and password typed on its
 * standard input, it moves the CAD drawing of a CSV line (stored as any CAD document is, which gives it the stored type
 * definition of EPMDocument) to a soft type under the site's default CAD document soft type.
 */
public class SoftTypeChangeUtilityTest {

	private static final String PORT = "5523";

	@Test
	public void movesTheDrawingToASoftTypeUnderTheDefault() throws Exception {
		ChildJvm jvm = new ChildJvm(PORT);
		long newest = FoundationLoadSetTest.newestType();
		jvm.onInstalledSite(jetty -> {
			String doc = null;
			try {
				FoundationLoadSetTest.load(jvm, jetty);
				String[] stored = jvm.signedInClient(jetty, CadDrawing.class.getName(), "store").split("\n");
				doc = stored[stored.length - 2].substring(stored[stored.length - 2].lastIndexOf(' ') + 1);
				String domain = stored[stored.length - 1];
				String softType = "WCTYPE|" + EPMDocument.class.getName() + "|" + domain + ".DefaultEPMDocument|" + domain + ".Drawing";
				File csv = new File(jvm.home(), "types.csv");
				Files.write(csv.toPath(), Collections.singletonList("PROE,CADDRAWING,," + softType));
				String text = jvm.signedInClient(jetty, SoftTypeChangeUtility.class.getName(), csv.getAbsolutePath());
				assertTrue(text, text.contains("Successfully updated the documents to use the specified new softtype"));
				assertTrue(jvm.signedInClient(jetty, CadDrawing.class.getName(), "type", doc).endsWith(softType + "\n"));
			}
			finally {
				if (doc != null)
					jvm.signedInClient(jetty, CadDrawing.class.getName(), "delete", doc);
				FoundationLoadSetTest.deleteTypesAfter(newest);
			}
		}, FoundationLoadSetTest.codebase());
	}

	public static class CadDrawing implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke("run", CadDrawing.class.getName(), null, new Class[] { String[].class },
					new Object[] { args }));
		}

		public static String run(String[] args) throws Exception {
			if (args[0].equals("store")) {
				String defaultType = EPMDocument.class.getName() + "|" + TypeDomainHelper.getExchangeDomain() + ".DefaultEPMDocument";
				TypeDefinitionServiceHelper.service.createTypeDef(new TypeDefinitionReadView(TypeDomainHelper.getExchangeDomain() + ".Drawing", false,
						WTContainerHelper.getExchangeRef(), TypeDefinitionServiceHelper.service.getTypeDefView(defaultType).getOid(), null, null, null,
						false, true).getWritableView());
				String number = "D" + System.nanoTime();
				EPMDocument doc = EPMDocument.newEPMDocument(number, "drawing", EPMAuthoringAppType.toEPMAuthoringAppType("PROE"),
						EPMDocumentType.toEPMDocumentType("CADDRAWING"), null, number + ".drw");
				WTContainerHelper.setContainer(doc, WTContainerHelper.getExchangeRef());
				FolderHelper.assignLocation(doc, WTContainerHelper.getExchangeRef().getReferencedContainer().getDefaultCabinet());
				doc = (EPMDocument) PersistenceHelper.manager.store(doc);
				return PersistenceHelper.getObjectIdentifier(doc).getId() + "\n" + TypeDomainHelper.getExchangeDomain();
			}
			EPMDocument doc = (EPMDocument) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(EPMDocument.class, Long.parseLong(args[1])));
			if (args[0].equals("type"))
				return TypedUtility.getTypeIdentifier(doc).toExternalForm();
			InProcessServer.removeWithBranch(doc);
			return "deleted";
		}
	}
}
