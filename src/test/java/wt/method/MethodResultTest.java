package wt.method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A method server writes a call's result to the client through MethodResultWriter; a NullPointerException the called
 * method throws reaches the client with the server's message, also after the client fills in its own stack trace as
 * RemoteMethodServer does.
 */
public class MethodResultTest {

	public static int length(String text) {
		return text.length();
	}

	@Test
	public void nullPointerExceptionKeepsTheServersMessage() throws Exception {
		String message = null;
		try {
			length(null);
		}
		catch (NullPointerException e) {
			message = e.getMessage();
		}
		MethodArgs args = new MethodArgs();
		args.argObjects = new Object[] { null };
		args.methodContext = new MethodContext(null, null);
		MethodResult result = args.newResult();
		result.args = args;
		result.targetMethod = MethodResultTest.class.getMethod("length", String.class);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(result);
		}
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			Throwable received = ((MethodResult) in.readObject()).serverException;
			assertTrue(received instanceof NullPointerException);
			assertEquals(message, received.fillInStackTrace().getMessage());
		}
	}
}
