package wt.ixb.handlers.forclasses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/**
 * An icon of the same size but other content than the file already under the codebase is not taken for that file, and
 * the icon's stream can still be copied after the comparison.
 */
public class ExpImpForWTTypeDefinitionTest {

	@Test
	public void iconOfSameSizeButOtherContentDiffers() throws Exception {
		File existing = File.createTempFile("icon", ".gif");
		existing.deleteOnExit();
		Files.write(existing.toPath(), "abc".getBytes("UTF-8"));
		Method equivalent = ExpImpForWTTypeDefinition.class.getDeclaredMethod("testIconFileAndInputStreamEquivalent", File.class,
				InputStream.class);
		equivalent.setAccessible(true);
		InputStream icon = new BufferedInputStream(new ByteArrayInputStream("xyz".getBytes("UTF-8")));
		assertFalse((Boolean) equivalent.invoke(new ExpImpForWTTypeDefinition(), existing, icon));
		assertArrayEquals("xyz".getBytes("UTF-8"), icon.readAllBytes());
	}
}
