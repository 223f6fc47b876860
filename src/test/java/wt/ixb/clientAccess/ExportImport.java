package wt.ixb.clientAccess;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.inf.container.WTContainerRef;

/**
 * Exports an object through the export service of the test's in-process server and imports a jar back, as the
 * export/import handler tests do.
 */
public final class ExportImport {

	private ExportImport() {
	}

	/** Exports the object from the container and answers the jar, whose XML must hold each of the expected texts. */
	public static File exported(Persistable object, WTContainerRef containerRef, String... expected) throws Exception {
		IXBExpImpStatus status = IXBHelper.service.exportObjects(containerRef, new String[] { PersistenceHelper.getObjectIdentifier(object).toString() },
				new ObjectExportParameters());
		File jar = jar(status);
		String exported = xml(jar);
		for (String value : expected)
			assertTrue(exported, exported.contains(value));
		return jar;
	}

	/** The jar of an export that must have succeeded. */
	public static File jar(IXBExpImpStatus status) {
		assertTrue(status.getMessages().toString(), status.getOutcome());
		return ((IXBStreamer) status.getStreamer()).getFile();
	}

	/** The XML files of a jar, one after the other. */
	public static String xml(File jar) throws Exception {
		String xml = "";
		try (ZipFile zip = new ZipFile(jar)) {
			for (ZipEntry entry : Collections.list(zip.entries()))
				if (entry.getName().endsWith(".xml"))
					xml += new String(zip.getInputStream(entry).readAllBytes(), "UTF-8");
		}
		return xml;
	}

	/** Imports the jar into the container, deletes the jar and answers the import's status, which may tell of a failure. */
	public static IXBExpImpStatus imported(File jar, WTContainerRef containerRef) throws Exception {
		IXBExpImpStatus imported = IXBHelper.service.doImport(containerRef, null, new IXBStreamer(jar, "stream_to_server"), false, null, false, false, null,
				null, null, Locale.US);
		jar.delete();
		return imported;
	}

	/** Imports as {@link #imported} an import that must succeed. */
	public static IXBExpImpStatus importedWell(File jar, WTContainerRef containerRef) throws Exception {
		IXBExpImpStatus imported = imported(jar, containerRef);
		assertTrue(imported.getMessages().toString(), imported.getOutcome());
		return imported;
	}
}
