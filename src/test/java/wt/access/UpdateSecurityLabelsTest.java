package wt.access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import wt.ChildJvm;
import wt.doc.WTDocument;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.WTContainerHelper;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.session.SessionServerHelper;

/**
 * Runs UpdateSecurityLabels as the README does, in its own JVM: without arguments it prints its
 * usage, and an input file that is no spreadsheet is refused before any call to the server; after
 * wt.admin.Install (server manager on port 5521) and a method server restart that reads a custom
 * security label configuration, it signs in and sets the label of the document named in its spreadsheet.
 */
public class UpdateSecurityLabelsTest {

	@Test
	public void printsUsageWithoutArguments() throws Exception {
		String out = run();
		assertTrue(out, out.startsWith("0\nUsage:"));
	}

	@Test
	public void refusesAnInputFileThatIsNoSpreadsheet() throws Exception {
		String out = run("-inputFilePath=labels.csv", "-user=wcadmin", "-password=wcadmin");
		assertTrue(out, out.startsWith("1\nError: Invalid input file type: labels.csv"));
		assertTrue(out, out.contains("Usage:"));
	}

	@Test
	public void setsTheLabelOfADocument() throws Exception {
		ChildJvm jvm = new ChildJvm("5521");
		File conf = new File(jvm.home(), "conf/securityLabelsConfiguration.xml");
		try {
			jvm.onInstalledSite(jetty -> {
				conf.getParentFile().mkdirs();
				Files.write(conf.toPath(), ("<SecurityLabelsConfiguration enabled=\"true\">"
						+ "<CustomSecurityLabel name=\"PROJECT_LABEL\" enabled=\"true\">"
						+ "<SecurityLabelAttributeTypeId>WCTYPE|wt.doc.WTDocument|projectLabel</SecurityLabelAttributeTypeId>"
						+ "<SecurityLabelValue name=\"CUSTOM\" enabled=\"true\"><UnrestrictedPrincipal>Administrators</UnrestrictedPrincipal></SecurityLabelValue>"
						+ "</CustomSecurityLabel></SecurityLabelsConfiguration>").getBytes(StandardCharsets.UTF_8));
				jvm.client("wt.method.RemoteMethodServer", "stop");
				String out = jvm.signedInClient(jetty, Document.class.getName(), "create", "SLDoc" + System.currentTimeMillis());
				String oid = out.replaceAll("(?s).*(wt\\.doc\\.WTDocument:\\d+).*", "$1");
				try {
					File labels = new File(jvm.home(), "labels.xlsx");
					try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream file = new FileOutputStream(labels)) {
						XSSFSheet sheet = book.createSheet();
						XSSFRow header = sheet.createRow(0);
						header.createCell(0).setCellValue("Object Identifier");
						header.createCell(1).setCellValue("Project Label");
						XSSFRow row = sheet.createRow(1);
						row.createCell(0).setCellValue(oid);
						row.createCell(1).setCellValue("Alpha");
						book.write(file);
					}
					out = jvm.client("-Dwt.server.codebase=" + ChildJvm.webAppUrl(jetty), UpdateSecurityLabels.class.getName(),
							"-inputFilePath=" + labels.getAbsolutePath(), "-user=wcadmin", "-password=wcadmin");
					assertTrue(out, out.contains("1 successes, 0 no changes, 0 failures, 0 ignored"));
					List<String> report = Files.readAllLines(new File(out.replaceAll("(?s).*The output file is (.*)\\.\n.*", "$1")).toPath());
					assertEquals("Object Identifier\tDisplay Identity\tStatus\tMessage\tProject Label\tOld Project Label", report.get(0));
					assertEquals("\t\t\tInput file is: " + labels.getAbsolutePath() + "\t\t", report.get(1));
					out = jvm.signedInClient(jetty, Document.class.getName(), "labels", oid);
					assertTrue(out, out.endsWith("PROJECT_LABEL=Alpha\n"));
				}
				finally {
					jvm.signedInClient(jetty, Document.class.getName(), "delete", oid);
				}
			});
		}
		finally {
			conf.delete();
		}
	}

	public static class Document implements RemoteAccess {

		public static void main(String[] args) throws Exception {
			System.out.println(RemoteMethodServer.getDefault().invoke(args[0], Document.class.getName(), null, new Class[] { String.class },
					new Object[] { args[1] }));
		}

		public static String create(String name) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				WTDocument doc = WTDocument.newWTDocument();
				doc.setNumber(name);
				doc.setName(name);
				Cabinet cabinet = FolderHelper.service.getPersonalCabinet(OrganizationServicesHelper.manager.getUser("wcadmin"));
				WTContainerHelper.setContainer(doc, cabinet.getContainerReference());
				FolderHelper.assignLocation(doc, cabinet);
				return PersistenceHelper.getObjectIdentifier(PersistenceHelper.manager.store(doc)).toString();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}

		public static String delete(String oid) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				PersistenceServerHelper.manager.remove(PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(oid)));
				return oid;
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}

		public static String labels(String oid) throws Exception {
			boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				return ((SecurityLabeled) PersistenceHelper.manager.refresh(ObjectIdentifier.newObjectIdentifier(oid))).getSecurityLabels().getInternalValue();
			}
			finally {
				SessionServerHelper.manager.setAccessEnforced(enforced);
			}
		}
	}

	private static String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(Arrays.asList(UpdateSecurityLabels.class.getName()));
		cmd.addAll(Arrays.asList(args));
		return new ChildJvm(null).client(cmd.toArray(new String[0]));
	}
}
