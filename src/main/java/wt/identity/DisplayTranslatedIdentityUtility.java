/*
 * Builds display-ready type instances for just the translatable objects in a list. Each object's
 * type is checked once for translatability, with the answer cached by type. Each translatable type
 * adds its "displayIdentifier" attribute identifier to a set with no repeats, and each
 * translatable object adds its instance identifier. All of these go in one prepare call for the
 * session locale. The identifier factory is looked up once when the class loads and is shared by
 * every call through the single instance.
 */
package wt.identity;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.DisplayOperationIdentifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.services.ServiceProviderHelper;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTException;

final public class DisplayTranslatedIdentityUtility {
	private static final Logger LOGGER = LogR.getLogger(DisplayTranslatedIdentityUtility.class.getName());
	private static final DisplayTranslatedIdentityUtility DISPLAYTRANSLATEDIDENTITYUTILITY_INSTANCE = new DisplayTranslatedIdentityUtility();
	/**
	 * Assigned only in the static block; a lookup that throws is swallowed and leaves this null.
	 */
	private static IdentifierFactory IDENTIFIER_FACTORY;

	static {
		try {
			IDENTIFIER_FACTORY = (IdentifierFactory) ServiceProviderHelper.getService(IdentifierFactory.class, "logical");
		} catch (Exception cnfe) {
		}
	}

	private DisplayTranslatedIdentityUtility() {
	}

	public static DisplayTranslatedIdentityUtility getInstance() {
		return DISPLAYTRANSLATEDIDENTITYUTILITY_INSTANCE;
	}

	/**
	 * Returns null when no object is translatable, including for an empty list; otherwise returns
	 * the prepared array.
	 */
	public TypeInstance[] setModelDataForDisplayTranslatedIdentity(String componentId, List objects) throws WTException {
		 if ( LOGGER.isDebugEnabled()) {
		 		LOGGER.debug("Called Set model to create typeInstance Array for component_id ::" + componentId);
		 }
		 
		TypeInstance[] TypeInstanceArray = null;
		List typeInstanceIdentifiers = new ArrayList(objects.size());
		List attributeIdentifiers = new ArrayList();
		// Caches translatability by type so isTranslatableObject2 runs once per type. For example,
		// ten objects of one type cost one check, and the other nine read the cached Boolean.
		Map translatableByType = new HashMap();
		for (Iterator iter = objects.iterator(); iter.hasNext();) {
			Object object = iter.next();
			TypeIdentifier typeIdentifier = TypedUtility.getTypeIdentifier(object);
			boolean translatable = false;
			if (translatableByType.containsKey(typeIdentifier))
				translatable = ((Boolean) translatableByType.get(typeIdentifier)).booleanValue();
			else if (IdentityFactory.isTranslatableObject2(object)) {
				translatableByType.put(typeIdentifier, Boolean.valueOf(true));
				translatable = true;
			} else
				translatableByType.put(typeIdentifier, Boolean.valueOf(false));

			if (translatable) {
				AttributeTypeIdentifier ati = null;
				try {
					// A failed lookup is only logged, and the object is still added below without
					// a display attribute.
					ati = (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get("displayIdentifier", typeIdentifier);
				} catch (Exception ex) {
					LOGGER.error("Error getting AttributeTypeIdentifier for TypeIdentifier --->" + typeIdentifier, ex);
				}
				// The contains check stores each type's attribute once however many objects share
				// that type.
				if (ati != null && !attributeIdentifiers.contains(ati))
					attributeIdentifiers.add(ati);
				typeInstanceIdentifiers.add(TypedUtility.getTypeInstanceIdentifier(object));
			}
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Check the value of ti_list ::"+ typeInstanceIdentifiers);
		}
		/*
		 * Logic to prepare the type instance array to return for the given object
		 * identifiers collection.
		 */
		if (!typeInstanceIdentifiers.isEmpty()) {
			Locale locale = SessionHelper.getLocale();
			AttributeTypeIdentifier ati[] = (AttributeTypeIdentifier[]) attributeIdentifiers.toArray(new AttributeTypeIdentifier[attributeIdentifiers.size()]);
			// All translatable instances and the collected attributes are prepared in a single
			// call for the current session locale.
			TypeInstanceArray = TypedUtility.prepare((TypeInstanceIdentifier[]) typeInstanceIdentifiers.toArray(new TypeInstanceIdentifier[typeInstanceIdentifiers.size()]), ati, new DisplayOperationIdentifier(), locale, true, true);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Type Instance Array ::" + TypeInstanceArray);
		}
		return TypeInstanceArray;
	}
}
