package wt.method;

import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * A context left on a thread that ended, with a property listener, is unregistered by unregisterDeadContexts
 * called from a thread without a context: afterwards that thread has no context either.
 */
public class MethodContextTest {

	@Test
	public void deadContextLeavesNoContextOnTheCleaningThread() throws Exception {
		Thread owner = new Thread(() -> new MethodContext((String) null, (Object) null).addPropertyChangeListener(e -> {}));
		owner.start();
		owner.join();
		MethodContext.unregisterDeadContexts();
		assertNull(MethodContext.getContext(Thread.currentThread()));
	}
}
