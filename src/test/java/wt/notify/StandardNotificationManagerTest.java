package wt.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import wt.InProcessServer;
import wt.events.eventNotificationDelegates.DefaultEventNotificationDelegate;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.folder.Cabinet;
import wt.folder.FolderHelper;
import wt.inf.container.ExchangeContainer;
import wt.inf.container.WTContainerRef;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.org.WTPrincipal;
import wt.session.SessionContext;
import wt.session.SessionHelper;

/**
 * Starts the services of wt.services.properties in this JVM and, through NotificationHelper.manager as the
 * administrator, subscribes the administrator to the modification of a cabinet, which marks the cabinet with the
 * event, modifies the cabinet, finds the subscription by subscriber, target and event, removes it and deletes the
 * cabinet.
 */
public class StandardNotificationManagerTest {

	@BeforeClass
	public static void startServices() throws Exception {
		InProcessServer.start();
	}

	@AfterClass
	public static void stopServices() {
		InProcessServer.stop();
	}

	@Test
	public void subscribesFindsAndUnsubscribes() throws Exception {
		try (SessionContext.TempSessionContext session = new SessionContext.TempSessionContext()) {
			SessionHelper.manager.setAdministrator();
			WTPrincipal admin = SessionHelper.manager.getPrincipal();
			String name = "NotifyTest" + System.nanoTime();
			ExchangeContainer container = InProcessServer.storeWithDomains(name);
			Cabinet cabinet = null;
			try {
				cabinet = FolderHelper.service.createCabinet(name, container.getDefaultDomainReference(), "test", WTContainerRef.newWTContainerRef(container));
				ObjectReference adminRef = ObjectReference.newObjectReference(admin);
				ObjectReference cabinetRef = ObjectReference.newObjectReference(cabinet);
				String event = PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_MODIFY);
				NotificationSubscription subscription = NotificationSubscription.newNotificationSubscription();
				subscription.setName(cabinet.getName());
				Vector<WTPrincipal> subscribers = new Vector<>();
				subscribers.add(admin);
				NotificationHelper.manager.createObjectSubscription(subscription, subscribers, cabinetRef, event,
						NotifySubscriptionRecipient.ADDRESS_TYPE_TO);
				cabinet = (Cabinet) PersistenceHelper.manager.refresh(cabinet);
				assertTrue(cabinet.getEventSet().contains(event));
				cabinet = (Cabinet) PersistenceHelper.manager.modify(cabinet);

				Collection<CompositeNotificationSubscription> found = NotificationHelper.manager.getNotificationSubscriptions(adminRef,
						cabinetRef, event, null);
				assertEquals(1, found.size());
				assertEquals(cabinet.getName(), found.iterator().next().getNotificationSubscription().getName());
				assertTrue(NotificationHelper.manager.getNotificationSubscriptions(adminRef, cabinetRef,
						PersistenceManagerEvent.generateEventKey(PersistenceManagerEvent.POST_DELETE), null).isEmpty());

				NotificationHelper.manager.unsubscribe(found, cabinet, true);
				assertTrue(NotificationHelper.manager.getNotificationSubscriptions(adminRef, cabinetRef, event, null).isEmpty());
			}
			finally {
				if (cabinet != null)
					PersistenceHelper.manager.delete(cabinet);
				InProcessServer.deleteWithDomains(container);
			}
		}
	}

	@Test
	public void writesASetWithoutRecipients() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(NotificationSet.newNotificationSet());
		}
		NotificationSet read = (NotificationSet) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertTrue(read.getRecipientSet().isEmpty());
	}

	@Test
	public void defaultSubjectNamesTheFolderAsItIs() throws Exception {
		DefaultEventNotificationDelegate delegate = new DefaultEventNotificationDelegate();
		delegate.setFolderPath("/Default/R&D/Report");
		delegate.setObjectName("Report Draft");
		BasicNotificationTemplateProcessor processor = new BasicNotificationTemplateProcessor();
		processor.getState().setContextObj(delegate);
		processor.getState().setContextAction("NotifyDefaultSubject");
		processor.getFolderSubject(new Properties(), Locale.ENGLISH, new ByteArrayOutputStream());
		assertEquals(" Folder: R&D ", processor.getState().getSubject().getLocalizedMessage(Locale.ENGLISH));
	}
}
