package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import wt.events.KeyedEvent;
import wt.events.summary.MarkupAnnotateSummaryEvent;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.identity.IdentityFactory;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;

public class MarkupAndAnnotateEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String CLASSNAME = MarkupAndAnnotateEventNotificationDelegate.class.getName();
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";

	static final long serialVersionUID = 1;

	public static final long EXTERNALIZATION_VERSION_UID = 7726470412903195874L;

	private ArrayList markupOrAnnotationIdentity = new ArrayList();

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(markupOrAnnotationIdentity);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		markupOrAnnotationIdentity = (ArrayList) input.readObject();
	}

	public ArrayList getMarkupOrAnnotationIdentity() {
		return markupOrAnnotationIdentity;
	}

	public void setMarkupOrAnnotationIdentity(ArrayList markupOrAnnotationIdentity) {
		this.markupOrAnnotationIdentity = markupOrAnnotationIdentity;
	}

	public void initialize(KeyedEvent event, Object obj, DelegateInitializeOperation operation, DelegateObjectAttributeValuesCache cache) throws WTException {
		if (event == null || operation == null) {
			return;
		}
		super.initialize(event, obj, operation, cache);
		if (markupOrAnnotationIdentity.isEmpty() && event instanceof MarkupAnnotateSummaryEvent) {
			WTCollection markups = (WTCollection) ((MarkupAnnotateSummaryEvent) event).getMarkupOrAnnotationMap().get(getTargetID(obj));
			if (markups != null) {
				for (Iterator it = markups.referenceIterator(); it.hasNext();) {
					LocalizableMessage identity = IdentityFactory.getDisplayIdentity(((ObjectReference) it.next()).getObject());
					if (identity instanceof WTMessage) {
						markupOrAnnotationIdentity.add(identity);
					}
					else if (identity != null) {
						markupOrAnnotationIdentity.add(new WTMessage(RESOURCE, eventNotificationDelegatesResource.TEXT, new Object[] { identity.getLocalizedMessage(Locale.getDefault()) }));
					}
				}
			}
		}
	}

	protected boolean isCachingObjectAttributeValues() {
		return false;
	}

	protected void cacheObjectAttributeValuesForDelegate(WTCollection collection, DelegateObjectAttributeValuesCache cache) {
	}
}
