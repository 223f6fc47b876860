package wt.ixb.clientAccess;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;

import org.junit.Test;

import wt.util.WTContext;

/**
 * An export's jar that reaches the client is written to the file the user chose, which the export windows put into the
 * client's context as user.client_save_as_file.
 */
public class IXBStreamerTest {

	@Test
	public void exportReachesTheChosenFile() throws Exception {
		File jar = File.createTempFile("export", ".jar");
		File chosen = File.createTempFile("chosen", ".jar");
		Files.write(jar.toPath(), "jar".getBytes());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(new IXBStreamer(jar, "stream_to_client"));
		}
		WTContext.getContext().put("user.client_save_as_file", chosen.getPath());
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			assertEquals(chosen, ((IXBStreamer) in.readObject()).getFile());
		}
		finally {
			WTContext.getContext().remove("user.client_save_as_file");
		}
		assertEquals("jar", new String(Files.readAllBytes(chosen.toPath())));
		jar.delete();
		chosen.delete();
	}

	@Test
	public void streamSentAgainCarriesTheSameBytes() throws Exception {
		IXBStreamer streamer = new IXBStreamer(new ByteArrayInputStream("jar".getBytes()), "lc.jar", "stream_to_server");
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(streamer);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				File file = ((IXBStreamer) in.readObject()).getFile();
				assertEquals("jar", new String(Files.readAllBytes(file.toPath())));
				file.delete();
			}
		}
	}
}
