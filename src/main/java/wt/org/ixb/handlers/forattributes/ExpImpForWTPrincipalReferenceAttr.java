package wt.org.ixb.handlers.forattributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.ixb.IxbElement;
import wt.fc.Persistable;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.ixb.publicforhandlers.ElementImporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.IxbHndHelper.ElementObjectPair;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ufid.Federatable;
import wt.util.WTException;

public class ExpImpForWTPrincipalReferenceAttr extends AttributeExporterImporterTemplate {

	private static final Logger logger = LogR.getLogger(ExpImpForWTPrincipalReferenceAttr.class.getName());

	private static final String CONFLICT_RESOURCE = "wt.ixb.publicforhandlers.imp.IXBImpConflictRB";
	private static final String TAG = "WTPrincipalReference";
	private static final String RESOLUTION_TAG = "WTPrincipalReferenceResolution";
	private static final String SECURED_INFORMATION = "(Secured information)";
	private static final String CONFLICT_TYPE_KEY = ExpImpForWTPrincipalReferenceAttr.class.getName() + ".conflictType";
	private static final String RESOLUTIONS_KEY = ExpImpForWTPrincipalReferenceAttr.class.getName() + ".resolutions";

	@Override
	public void exportAttribute(Object ob, IxbElement parent, Exporter exporter) throws WTException {
		WTPrincipal principal = ob instanceof WTPrincipalReference ? ((WTPrincipalReference) ob).getPrincipal() : (WTPrincipal) ob;
		if (principal == null) {
			return;
		}
		IxbElement element = parent.addElement(TAG);
		element.addAttribute("classType", principal.getClass().getName());
		element.addAttribute("name", principal.getName());
		element.addAttribute("isInternal", Boolean.toString(principal.isInternal()));
		element.addAttribute("disabled", Boolean.toString(principal.isDisabled()));
		if (principal instanceof WTUser) {
			WTUser user = (WTUser) principal;
			if (user.getFullName() != null) {
				element.addAttribute("fullName", user.getFullName());
			}
			if (user.getLast() != null) {
				element.addAttribute("surname", user.getLast());
			}
			if (user.getEMail() != null) {
				element.addAttribute("userEmail", user.getEMail());
			}
		}
		if (principal.getDn() != null) {
			element.addValue("dn", principal.getDn());
		}
		element.addValue("ufid", IxbHndHelper.getUfidOfObject(principal));
	}

	@Override
	public void checkConflictForAttribute(Object ob, IxbElement parent, Importer importer) throws WTException {
		List<ElementObjectPair> pairs = new ArrayList<ElementObjectPair>(1);
		pairs.add(new ElementObjectPair(parent, ob));
		checkConflictForAttributeBatch(pairs, importer, null);
	}

	@Override
	public void checkConflictForAttributeBatch(List<ElementObjectPair> list, Importer importer, ElementImporter elementImporter) throws WTException {
		List<ElementObjectPair> attrPairs = new ArrayList<ElementObjectPair>(list.size());
		List<ElementObjectPair> principalPairs = new ArrayList<ElementObjectPair>(list.size());
		for (ElementObjectPair pair : list) {
			IxbElement element = pair.element.getElement(TAG);
			if (element != null) {
				attrPairs.add(pair);
				principalPairs.add(new ElementObjectPair(element, pair.object instanceof WTPrincipalReference ? pair.object : null));
			}
		}
		if (!attrPairs.isEmpty()) {
			checkConflictForAttributeBatch(attrPairs, importer, elementImporter, principalPairs, null);
		}
	}

	public static void checkConflictForAttributeBatch(List<ElementObjectPair> attrPairs, Importer importer, ElementImporter elementImporter,
			List<ElementObjectPair> principalPairs, ConflictResolutions resolutions) throws WTException {
		for (int i = 0; i < principalPairs.size(); i++) {
			ElementObjectPair principalPair = principalPairs.get(i);
			IxbElement attrElement = attrPairs.get(i).element;
			Object existing = principalPair.object;
			FindPrincipalReferenceStatus status = getPrincipalReferenceFromXML(principalPair, importer);

			IXBConflictType conflictType = null;
			String key = null;
			String name = principalName(principalPair.element);
			Object[] params;
			String objectId = elementImporter != null ? elementImporter.getObjectDisplayID(attrElement, importer)
					: importer.generalConflictSet.getCurrentObjectID();
			if (status == FindPrincipalReferenceStatus.SECURED_INFORMATION) {
				conflictType = IXBConflictType.PRINCIPAL_REF_SECURED_INFO_CONFLICT;
				key = "PARTICIPANT_EXPORTED_AS_SECURED";
				params = new Object[] { objectId, name };
			}
			else if (status == FindPrincipalReferenceStatus.USER_NOT_FOUND) {
				conflictType = IXBConflictType.PRINCIPAL_REF_USER_NOT_FOUND_MAY_BE_REPLICATED;
				key = "USER_NOT_FOUND_MAY_BE_REPLICATED";
				params = new Object[] { objectId, name };
			}
			else if (status == FindPrincipalReferenceStatus.PARTICIPANT_NOT_FOUND) {
				conflictType = IXBConflictType.PRINCIPAL_REF_PARTICIPANT_NOT_FOUND;
				key = "PARTICIPANT_NOT_FOUND";
				params = new Object[] { objectId, name };
			}
			else if (status == FindPrincipalReferenceStatus.FOUND && existing instanceof WTPrincipalReference && resolutions != null
					&& resolutions.getDefaultResolution(IXBConflictType.PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT) != null
					&& !existing.equals(principalPair.object)) {
				conflictType = IXBConflictType.PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT;
				key = "EXISTING_OBJECT_PARTICIPANT_CONFLICT";
				params = new Object[] { objectId, ((WTPrincipalReference) existing).getName(), name };
			}
			else {
				continue;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Principal reference conflict " + conflictType + " for " + objectId + ": " + name);
			}
			Map<String, IxbElement> options = new HashMap<String, IxbElement>();
			options.put("PRINCIPAL_REF_ELEMENT", principalPair.element);
			Object result;
			setCurrentConflict(importer, conflictType, resolutions);
			try {
				result = importer.generalConflictSet.addConflict(conflictType,
						new IXBImpConflict(CONFLICT_RESOURCE, key, params, TAG, name, objectId, true), attrElement, importer,
						new Object[] { options });
			}
			finally {
				setCurrentConflict(importer, null, null);
			}
			if (Boolean.TRUE.equals(result)) {
				if (conflictType == IXBConflictType.PRINCIPAL_REF_EXISTING_OBJECT_ATTRIBUTE_CONFLICT) {
					continue;
				}
				getPrincipalReferenceFromXML(principalPair, importer);
			}
			else {
				principalPair.object = null;
			}
		}
	}

	public static FindPrincipalReferenceStatus getPrincipalReferenceFromXML(ElementObjectPair pair, Importer importer) throws WTException {
		pair.object = null;
		IxbElement element = pair.element;
		if (element == null) {
			return FindPrincipalReferenceStatus.PRINCIPAL_NOT_SPECIFIED;
		}
		String action = element.getValue(RESOLUTION_TAG);
		if (action != null) {
			pair.object = WTPrincipalReferenceAction.valueOf(action);
			return FindPrincipalReferenceStatus.ACTION;
		}

		String name = principalName(element);
		if (SECURED_INFORMATION.equals(name)) {
			return FindPrincipalReferenceStatus.SECURED_INFORMATION;
		}

		WTPrincipal principal = null;
		String ufid = element.getValue("ufid");
		if (ufid != null) {
			Federatable found = IxbHndHelper.getObjectOfUfidString(ufid, importer, importer.getTargetContainerRef());
			if (found instanceof WTPrincipal) {
				principal = (WTPrincipal) found;
			}
		}
		String dn = element.getValue("dn");
		if (principal == null && dn != null) {
			principal = OrganizationServicesHelper.manager.getPrincipalByDN(dn);
		}
		String classType = element.getAttribute("classType");
		if (principal == null && name != null) {
			if (WTUser.class.getName().equals(classType)) {
				principal = OrganizationServicesHelper.manager.getUser(name);
			}
			else {
				principal = OrganizationServicesHelper.manager.getPrincipal(name);
			}
		}
		if (principal == null && ufid == null && dn == null && name == null) {
			return FindPrincipalReferenceStatus.PRINCIPAL_NOT_SPECIFIED;
		}
		if (principal == null || (classType != null && !isOfClass(principal, classType))) {
			return WTUser.class.getName().equals(classType) ? FindPrincipalReferenceStatus.USER_NOT_FOUND
					: FindPrincipalReferenceStatus.PARTICIPANT_NOT_FOUND;
		}
		pair.object = WTPrincipalReference.newWTPrincipalReference(principal);
		return FindPrincipalReferenceStatus.FOUND;
	}

	@Override
	public Object importAttribute(Object ob, IxbElement parent, Importer importer) throws WTException {
		IxbElement element = TAG.equals(parent.getTag()) ? parent : parent.getElement(TAG);
		if (element == null) {
			return ob instanceof WTPrincipalReference ? ob : null;
		}
		ElementObjectPair pair = new ElementObjectPair(element, null);
		getPrincipalReferenceFromXML(pair, importer);
		return pair.object;
	}

	public static IXBConflictType getConflictType(Importer importer) {
		return (IXBConflictType) importer.generalContext.get(CONFLICT_TYPE_KEY);
	}

	public static ConflictResolutions getOverriddenResolutions(Importer importer) {
		return (ConflictResolutions) importer.generalContext.get(RESOLUTIONS_KEY);
	}

	private static void setCurrentConflict(Importer importer, IXBConflictType conflictType, ConflictResolutions resolutions) {
		if (conflictType == null) {
			importer.generalContext.remove(CONFLICT_TYPE_KEY);
		}
		else {
			importer.generalContext.put(CONFLICT_TYPE_KEY, conflictType);
		}
		if (resolutions == null) {
			importer.generalContext.remove(RESOLUTIONS_KEY);
		}
		else {
			importer.generalContext.put(RESOLUTIONS_KEY, resolutions);
		}
	}

	private static String principalName(IxbElement element) throws WTException {
		String name = element.getAttribute("name");
		return name != null && !name.isEmpty() ? name : element.getValue("name");
	}

	private static boolean isOfClass(Persistable principal, String classType) {
		for (Class<?> c = principal.getClass(); c != null; c = c.getSuperclass()) {
			if (c.getName().equals(classType)) {
				return true;
			}
		}
		return false;
	}
}
