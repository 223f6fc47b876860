/*
 * Listens to persistence and representation events to keep notes and EPM templates consistent.
 * Deleting part usage links removes the notes linked to each link's generic holder and component
 * id. Storing a templated EPM document fails when another templated document with the same name
 * but a different number exists in the same container. A multi ready-to-publish event is stashed
 * in the method context. addEventListeners creates one listener per manager and registers it for
 * these three event keys.
 */
package wt.note;

import java.util.Iterator;

import org.apache.log4j.Logger;

import wt.epm.EPMDocument;
import wt.events.KeyedEvent;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.part.WTPartUsageLink;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.RepresentationServiceEvent;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;

class NoteHolderListener extends ServiceEventListenerAdapter {
	private static final String POST_DELETE = PersistenceManagerEvent.generateEventKey("POST_DELETE");

	private static final String PRE_STORE = PersistenceManagerEvent.generateEventKey("PRE_STORE");

	private static final String MULTI_READY_TO_PUBLISH = RepresentationServiceEvent.generateEventKey("MULTI_READY_TO_PUBLISH");

	private static final Logger log = LogR.getLogger(NoteHolderListener.class.getName());

	private static final String RESOURCE = "wt.note.noteResource";

	private NoteHolderListener(String name) {
		super(name);
	}

	/**
	 * Multi-object events carry a WTCollection target; persistableIterator narrows it to the class
	 * each branch handles.
	 */
	public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
		KeyedEvent keyedEvent = (KeyedEvent) event;
		String eventKey = keyedEvent.getEventKey();

		if ((keyedEvent instanceof PersistenceManagerEvent)) {
			WTCollection eventTargets = (WTCollection) keyedEvent.getEventTarget();
			if (eventKey.equalsIgnoreCase(POST_DELETE)) {
				Iterator<WTPartUsageLink> usageLinkIterator = eventTargets.persistableIterator(WTPartUsageLink.class, true);

				while (usageLinkIterator.hasNext()) {
					WTPartUsageLink targetusagelinks = usageLinkIterator.next();

					// Note links are found by the usage link's genericizable, cast to NoteHolder,
					// and its component id, with null as the third argument.
					QueryResult qr = NoteHelper.service.getNoteLinks((NoteHolder) targetusagelinks.getGenericizable(), targetusagelinks.getComponentId(), null);

					while (qr.hasMoreElements()) {
						NoteHolderNoteLink link = (NoteHolderNoteLink) qr.nextElement();
						NoteHelper.service.removeNote(link);
					}
				}
			} else if (eventKey.equalsIgnoreCase(PRE_STORE)) {
				Iterator<EPMDocument> documentIterator;
				for (documentIterator = eventTargets.persistableIterator(EPMDocument.class, true); documentIterator.hasNext();) {
					EPMDocument doc = documentIterator.next();

					if (doc.isTemplated()) {
						// A WTException from a failed validation propagates out of this handler to
						// the store operation.
						validateTemplate(doc);
					}
				}
			}
		}
	}

	public void notifyVetoableEvent(Object content) throws Exception {
		KeyedEvent event = (KeyedEvent) content;
		String eventKey = event.getEventKey();
		if (((event instanceof RepresentationServiceEvent)) && (eventKey.equalsIgnoreCase(MULTI_READY_TO_PUBLISH))) {
			// Stored under the literal key so later code running in the same method context can
			// retrieve the event.
			MethodContext.getContext().put("MULTI_READY_TO_PUBLISH", event);
			if (log.isTraceEnabled())
				log.trace(new StringBuilder().append(event).append(" added to MethodContext ").append(MethodContext.getContext().getId().toString()).toString());
		}
	}

	public static void addEventListeners(StandardManager service) throws WTException {
		log.debug(new StringBuilder().append("Adding listener for class : ").append(service.getClass().getName()).toString());
		// Each listener is named after the manager's class.
		NoteHolderListener listener = new NoteHolderListener(service.getClass().getName());
		service.getManagerService().addEventListener(listener, POST_DELETE);
		service.getManagerService().addEventListener(listener, PRE_STORE);
		service.getManagerService().addEventListener(listener, MULTI_READY_TO_PUBLISH);
	}

	private void validateTemplate(EPMDocument doc) throws WTException {
		log.debug("Validating template.");
		if (!(validateTemplateName(doc.getName(), doc.getNumber(), doc.getContainerName()))) {
			Object[] args = { doc.getName() };
			// Message key note.TemplateName from the note resource, with the document name as its
			// argument.
			throw new WTException("wt.note.noteResource", "note.TemplateName", args);
		}
	}

	private boolean validateTemplateName(String name, String number, String container) throws WTException {
		log.debug("Validating template name for uniqueness.");
		QuerySpec query = new QuerySpec(EPMDocument.class);
		SearchCondition cond;
		// The query matches templated documents whose master name equals this one and whose master
		// number differs; the container is compared afterwards in Java.
		cond = new SearchCondition(EPMDocument.class, "master>name", "=", name, false);
		query.appendWhere(cond);
		query.appendAnd();
		cond = new SearchCondition(EPMDocument.class, "master>number", "<>", number, false);
		query.appendWhere(cond);
		query.appendAnd();
		cond = new SearchCondition(EPMDocument.class, "template.templated", "TRUE");
		query.appendWhere(cond);

		QueryResult res = PersistenceServerHelper.manager.query(query);

		// Access enforcement is off while the results are walked and is restored to its earlier
		// value in the finally block, including after an early return.
		boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			while (res.hasMoreElements()) {
				EPMDocument nextDoc = (EPMDocument) res.nextElement();
				String containername = nextDoc.getContainerName();
				// A single match in the same container makes the name a duplicate, so validation
				// fails.
				if (containername.equals(container)) {
					return false;
				}
			}
			return true;
		} finally {
			SessionServerHelper.manager.setAccessEnforced(flag);
		}
	}
}
