/*
 * Gives static access to note features: fetching a part's notes through the note service, checking
 * whether notes are enabled, enabling or disabling templates on EPM documents, and resolving note
 * and dynamic document soft type names from preferences. Two flags are read once from local
 * properties in the static initializer. One decides enablement and the other whether preferences
 * are looked up in the user's organization container. Externalized state is only a version number,
 * which readExternal checks against the local constant.
 */
package wt.note;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.util.Iterator;

import wt.enterprise.Templateable;
import wt.epm.EPMDocument;
import wt.fc.ObjectReference;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.preference.PreferenceHelper;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.util.InstalledProperties;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.wip.WorkInProgressHelper;

public final class NoteHelper implements Externalizable {
	private static final String DYNAMIC_DOCUMENT_SOFTTYPE_PREFNAME = "DefaultDynamicDocumentSofttype";

	private static final String NOTE_SOFTTYPE_PREFNAME = "DefaultNoteSofttype";

	private static final String RESOURCE = "wt.note.noteResource";

	private static final String CLASSNAME = NoteHelper.class.getName();

	/**
	 * Resolved when the class loads; the static methods that delegate to the note service all use
	 * this instance.
	 */
	public static final NoteService service = (NoteService) ServiceFactory.getService(NoteService.class);
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	public static final boolean ON_DEMAND_MODE;
	public static final boolean NOTE_ENABLED;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long stream_uid = input.readLong();

		// A stream written with any other version number is rejected with InvalidClassException.
		if (stream_uid != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(stream_uid).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
		}
	}

	public static WTCollection getNotes(WTPart part) throws WTException {
		return new WTArrayList(service.getNotes(part));
	}

	public static boolean isNotesEnabled() {
		boolean isNoteSwitchOn = false;

		// Notes count as enabled only when wt.note.enabled is true and PDMLink is installed;
		// otherwise the result is false.
		if (NOTE_ENABLED) {
			isNoteSwitchOn = InstalledProperties.isInstalled("Windchill.PDMLink");
		}

		return isNoteSwitchOn;
	}

	public static WTSet markupTemplates(WTKeyedMap wtKeyedMap) throws WTException {
		// Keys are object references to EPM documents and values are Boolean enable flags; a key
		// that does not resolve to an EPMDocument throws ClassCastException, and a missing value
		// throws NullPointerException.
		Iterator<ObjectReference> objects = wtKeyedMap.wtKeySet().iterator();

		while (objects.hasNext()) {
			EPMDocument epm = (EPMDocument) ((ObjectReference) objects.next()).getObject();

			if (epm.isTemplated()) {
				boolean enableTemplate = ((Boolean) wtKeyedMap.get(epm)).booleanValue();
				epm.getTemplate().setEnabled(enableTemplate);

				// Enabling a template on a working copy disables it on the original copy, persists
				// that change, then disables prior iterations of the working copy.
				if (enableTemplate) {
					EPMDocument epmOrig = (EPMDocument) WorkInProgressHelper.service.originalCopyOf(epm);
					epmOrig.getTemplate().setEnabled(false);
					PersistenceServerHelper.manager.update(epmOrig);

					disablePriorIterations(epm);
				}
			}
		}

		// Returns every key of the map, including documents that were skipped because they are not
		// templated.
		return wtKeyedMap.wtKeySet();
	}

	public static void disablePriorIterations(Templateable templateable) throws WTException {
		// Does nothing for null or for a template that is not enabled.
		if ((templateable != null) && (templateable.getTemplate().isEnabled())) {
			Class<?> templatesUtility;
			try {
				// The utility is reached by reflection and its static method is invoked with a
				// null target; any reflective failure, including an exception thrown by the method
				// itself, is rethrown as WTException.
				templatesUtility = Class.forName("wt.enterprise.TemplatesUtility");
				Class<?>[] argTypes = { Templateable.class };
				Object[] args = { templateable };
				Method m = templatesUtility.getMethod("disablePriorIterations", argTypes);
				m.invoke(null, args);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
	}

	public static String getNoteSoftType() throws WTException {
		return getSoftType("DefaultNoteSofttype");
	}

	public static String getDynamicDocumentSoftType() throws WTException {
		return getSoftType("DefaultDynamicDocumentSofttype");
	}

	public static String getNoteSoftTypeName(WTContainerRef containerRef, boolean isRegistered) throws WTException {
		String noteSofttype = null;
		// Unregistered callers get the default note soft type preference and containerRef is
		// ignored; registered callers ask the note service for the container's name.
		if (!(isRegistered)) {
			noteSofttype = getSoftType("DefaultNoteSofttype");
		} else {
			noteSofttype = service.getNoteSoftTypeName(containerRef);
			return noteSofttype;
		}
		return noteSofttype;
	}

	private static String getSoftType(String pref) throws WTException {
		String softtypeName = null;
		// In on-demand mode the preference is read in the context of the current principal's
		// organization container; otherwise it is read without a container.
		if (ON_DEMAND_MODE) {
			WTPrincipal prinp = SessionHelper.getPrincipal();
			WTOrganization organization = prinp.getOrganization();
			softtypeName = (String) PreferenceHelper.service.getValue(pref, "WINDCHILL", WTContainerHelper.service.getOrgContainer(organization));
		} else {
			softtypeName = (String) PreferenceHelper.service.getValue(pref, "WINDCHILL");
		}
		return softtypeName;
	}

	/**
	 * Treats the caller as registered, so the name always comes from the note service.
	 */
	public static String getNoteSoftTypeName(WTContainerRef containerRef) throws WTException {
		return getNoteSoftTypeName(containerRef, true);
	}

	static {
		try {
			// Both flags default to false when the property is absent; a failure reading
			// properties aborts class initialization.
			ON_DEMAND_MODE = WTProperties.getLocalProperties().getProperty("wt.inf.container.onDemand", false);

			NOTE_ENABLED = WTProperties.getLocalProperties().getProperty("wt.note.enabled", false);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
