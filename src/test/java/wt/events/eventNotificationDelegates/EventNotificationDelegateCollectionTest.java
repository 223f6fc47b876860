package wt.events.eventNotificationDelegates;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import wt.events.KeyedEvent;

/**
 * A collection that holds the delegate of an event without a target is written out and read back, and the
 * delegate read back is found again for a null target.
 */
public class EventNotificationDelegateCollectionTest {

	@Test
	public void nullTargetDelegateSurvivesExternalization() throws Exception {
		EventNotificationDelegateCollection collection = new EventNotificationDelegateCollection();
		collection.getDelegate(new KeyedEvent("TEST"), null, null);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(collection);
		}
		EventNotificationDelegateCollection read;
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
			read = (EventNotificationDelegateCollection) in.readObject();
		}

		StandardEventNotificationDelegate delegate = read.getAllDelegates().iterator().next();
		assertSame(delegate, read._getEventDelegate("TEST", null));
	}
}
