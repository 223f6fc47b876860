package wt.fedInfra.xml;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class FederationIXApplicationTest {

	@Test
	public void jarWithoutManifestImportsAsEmpty() throws Exception {
		File jar = File.createTempFile("fedNoManifest", ".jar");
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("other.txt"));
			out.write("x".getBytes("UTF-8"));
			out.closeEntry();
		}
		assertTrue(new FederationIXApplication().importJar(jar, null).isEmpty());
	}
}
