/*
 * Looks up the localized display text for the enumerated legal values of the "name" attribute on
 * parts, documents and EPM documents, but only while the local property
 * com.ptc.EnableEnumeratedName is true; otherwise every lookup returns the raw input or null.
 * getDisplayValueForNameAttribute resolves one internal name against its object's own type and
 * caches the attribute summary per type and locale.
 * getAllValidInternalAndDisplayValuesForNameAttribute first maps the given type to its master
 * type, then builds a map of every enumerated key to its display text. Both paths walk the
 * summary's legal value set and ask the descriptor factory for each matching entry's display text.
 */
package wt.enterprise;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.CreateOperationIdentifier;
import com.ptc.core.meta.common.DataSet;
import com.ptc.core.meta.common.EnumeratedSet;
import com.ptc.core.meta.common.EnumerationEntryIdentifier;
import com.ptc.core.meta.common.IdentifierFactory;
import com.ptc.core.meta.common.PartialEnumeratedSet;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeIdentifierHelper;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.container.common.AttributeTypeSummary;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptor;
import com.ptc.core.meta.descriptor.common.DefinitionDescriptorFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.log4j.LogR;
import wt.method.MethodLocalMap;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.services.ServiceProviderHelper;
import wt.type.ClientTypedUtility;
import wt.type.TypedUtility;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;

public class NameAttributeEnumerationHelper {
	private static final String CLASSNAME = NameAttributeEnumerationHelper.class.getName();

	/**
	 * Assigned in the static block before anything else there, so the catch clause can log an
	 * IOException.
	 */
	private static Logger LOGGER;

	private static final DefinitionDescriptorFactory DESCRIPTOR_FACTORY = (DefinitionDescriptorFactory) ServiceProviderHelper.getService(DefinitionDescriptorFactory.class, "default");

	private static final IdentifierFactory IDENTIFIER_FACTORY = (IdentifierFactory) ServiceProviderHelper.getService(IdentifierFactory.class, "logical");

	private static TypeIdentifier WT_PART_TI = null;
	private static TypeIdentifier WT_PART_MASTER_TI = null;
	private static TypeIdentifier WT_DOCUMENT_TI = null;
	private static TypeIdentifier WT_DOCUMENT_MASTER_TI = null;
	private static TypeIdentifier EPM_DOCUMENT_TI = null;
	private static TypeIdentifier EPM_DOCUMENT_MASTER_TI = null;

	private static String NAME_ATTRIBUTE = "name";
	public static final String SEPARATOR = "|";
	/**
	 * Read once at class load; the public modifiable field still lets callers change it at run
	 * time.
	 */
	public static boolean NAME_ATTR_HAS_ENUM_CONSTRAINT_ENABLED = false;

	/**
	 * Stores attribute summaries keyed by type name, attribute name and locale, so repeated
	 * lookups for the same type skip TypedUtility.prepare.
	 */
	private static MethodLocalMap<ATSMappingKey, AttributeTypeSummary> ATS_CACHE = new MethodLocalMap<>();

	/**
	 * Returns the input name unchanged when the feature is off, the name is null, no enumeration
	 * entry matches, or a WTException occurs. A null locale falls back to the current WTContext
	 * locale.
	 */
	public static String getDisplayValueForNameAttribute(Object part, String name, Locale locale) {
		try {
			if ((!NAME_ATTR_HAS_ENUM_CONSTRAINT_ENABLED) || (name == null)) {
				return name;
			}
		
			TypeIdentifier typeIdentifier = ClientTypedUtility.getTypeIdentifier(part);
		
			TypeInstanceIdentifier typeInstanceIdentifier = typeIdentifier.newTypeInstanceIdentifier();
			Locale theLocale;
			if (locale != null) {
				theLocale = locale;
			} else {
				WTContext context = WTContext.getContext();
				theLocale = context.getLocale();
			}
		
			AttributeTypeIdentifier[] attributeTypeIDArray = { (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get(NAME_ATTRIBUTE, typeIdentifier) };
		
			ATSMappingKey densityKey = new ATSMappingKey(typeIdentifier.getTypename(), NAME_ATTRIBUTE, theLocale);
			// A stored null summary reads back as a miss, so it is prepared again on the next
			// call.
			AttributeTypeSummary ats = (AttributeTypeSummary) ATS_CACHE.get(densityKey);
			if (ats != null) {
				return getDisplayValueFromEnumeration(name, ats, theLocale);
			}
		
			CreateOperationIdentifier iteratedCreateOperationId = new CreateOperationIdentifier();
			// The summary is prepared against a fresh instance identifier of the object's own
			// type, in a create operation context.
			ats = TypedUtility.prepare(typeInstanceIdentifier, attributeTypeIDArray, iteratedCreateOperationId, theLocale, true, true).getAttributeTypeSummary(attributeTypeIDArray[0]);
			ATS_CACHE.put(densityKey, ats);
			return getDisplayValueFromEnumeration(name, ats, theLocale);
		} catch (WTException e) {
			System.out.println(e);
			System.out.println("ignoring - using the raw name");
		}
		return name;
	}

	/**
	 * Checks the set's main elements first, then the other elements of a partial set; each
	 * instanceof check runs on its own. The first entry whose key equals the value and has a
	 * descriptor wins. For example, with entries keyed "X" and "Y", "Y" yields Y's display text,
	 * while "Z" comes back as "Z".
	 */
	protected static String getDisplayValueFromEnumeration(String internalValue, AttributeTypeSummary ats, Locale theLocale) throws WTException {
		if (ats != null) {
			EnumerationEntryIdentifier enumerationEntryIdentifier = null;
			DataSet dataSet = ats.getLegalValueSet();
			if ((dataSet instanceof EnumeratedSet)) {
				Object[] elementArray = ((EnumeratedSet) dataSet).getElements();
				for (Object element : elementArray) {
					String displayValue = lookupDisplayValueFromElement(internalValue, theLocale, element);
					if (displayValue != null) {
						return displayValue;
					}
				}
			}
			if ((dataSet instanceof PartialEnumeratedSet)) {
				Object[] elementArray = ((PartialEnumeratedSet) dataSet).getOtherElements();
				for (Object element : elementArray) {
					String displayValue = lookupDisplayValueFromElement(internalValue, theLocale, element);
					if (displayValue != null) {
						return displayValue;
					}
				}
			}
		}
		return internalValue;
	}

	/**
	 * Returns null for any element that is not an entry, has a null key, has a different key, or
	 * has no descriptor, which tells the caller to keep scanning.
	 */
	private static String lookupDisplayValueFromElement(String internalValue, Locale theLocale, Object element) throws WTException {
		if ((element instanceof EnumerationEntryIdentifier)) {
			EnumerationEntryIdentifier enumerationEntryIdentifier = (EnumerationEntryIdentifier) element;
			if ((enumerationEntryIdentifier.getKey() != null) && (enumerationEntryIdentifier.getKey().equals(internalValue))) {
				DefinitionDescriptor dd = (DefinitionDescriptor) DESCRIPTOR_FACTORY.get(enumerationEntryIdentifier, null, theLocale);
				if (dd != null) {
					return dd.getDisplay();
				}
			}
		}
		return null;
	}

	/**
	 * Maps a part, document or EPM document type, or any descendant, to its master type, trying
	 * them in that order. It returns null when the feature is off or the type matches none. The
	 * argument must be non-null while the feature is on.
	 */
	public static TypeIdentifier getMasterTypeIdentifierForFesto(TypeIdentifier localTypeIdentifier) {
		if (NAME_ATTR_HAS_ENUM_CONSTRAINT_ENABLED) {
			if (localTypeIdentifier.isDescendedFrom(WT_PART_TI)) {
				return WT_PART_MASTER_TI;
			}
			if (localTypeIdentifier.isDescendedFrom(WT_DOCUMENT_TI)) {
				return WT_DOCUMENT_MASTER_TI;
			}
			if (localTypeIdentifier.isDescendedFrom(EPM_DOCUMENT_TI)) {
				return EPM_DOCUMENT_MASTER_TI;
			}
		}
		return null;
	}

	/**
	 * Returns null when there is no master type, the summary is null, or a WTException occurs. The
	 * summary is prepared on the master type and is not cached.
	 */
	public static HashMap<String, String> getAllValidInternalAndDisplayValuesForNameAttribute(TypeIdentifier localTypeIdentifier, Locale locale) {
		try {
			TypeIdentifier typeIdentifierMaster = getMasterTypeIdentifierForFesto(localTypeIdentifier);
			if (typeIdentifierMaster == null) {
				return null;
			}
			Locale theLocale;
			if (locale != null) {
				theLocale = locale;
			} else {
				WTContext context = WTContext.getContext();
				theLocale = context.getLocale();
			}
			AttributeTypeIdentifier[] attributeTypeIDArray = { (AttributeTypeIdentifier) IDENTIFIER_FACTORY.get(NAME_ATTRIBUTE, typeIdentifierMaster) };

			CreateOperationIdentifier iteratedCreateOperationId = new CreateOperationIdentifier();
			AttributeTypeSummary ats = TypedUtility.prepare(typeIdentifierMaster, attributeTypeIDArray, iteratedCreateOperationId, theLocale, true, true).getAttributeTypeSummary(attributeTypeIDArray[0]);

			return getMapOfAllEntriesFromEnumeration(ats, theLocale);
		} catch (WTException e) {
			System.out.println(e);
			System.out.println("Error while creating the map of valid names");
		}
		return null;
	}

	/**
	 * Entries without a descriptor are left out. If a key occurs both in the main elements and in
	 * a partial set's other elements, the later put overwrites it, so the other elements' display
	 * text wins.
	 */
	private static HashMap<String, String> getMapOfAllEntriesFromEnumeration(AttributeTypeSummary ats, Locale theLocale) throws WTException {
		if (ats != null) {
			HashMap<String, String> enumeratedValueMap = new HashMap<>();
			EnumerationEntryIdentifier enumerationEntryIdentifier = null;
			DataSet dataSet = ats.getLegalValueSet();
			if ((dataSet instanceof EnumeratedSet)) {
				Object[] elementArray = ((EnumeratedSet) dataSet).getElements();
				for (Object element : elementArray) {
					if ((element instanceof EnumerationEntryIdentifier)) {
						enumerationEntryIdentifier = (EnumerationEntryIdentifier) element;
						if (enumerationEntryIdentifier.getKey() != null) {
							DefinitionDescriptor dd = (DefinitionDescriptor) DESCRIPTOR_FACTORY.get(enumerationEntryIdentifier, null, theLocale);
							if (dd != null) {
								enumeratedValueMap.put((String) enumerationEntryIdentifier.getKey(), dd.getDisplay());
							}
						}
					}
				}
			}
			if ((dataSet instanceof PartialEnumeratedSet)) {
				Object[] elementArray = ((PartialEnumeratedSet) dataSet).getOtherElements();
				int elementArrayCount = elementArray.length;
				for (int i = 0; i < elementArrayCount; i++) {
					if (!(elementArray[i] instanceof EnumerationEntryIdentifier)) {
						continue;
					}
					enumerationEntryIdentifier = (EnumerationEntryIdentifier) elementArray[i];
					if (enumerationEntryIdentifier.getKey() != null) {
						DefinitionDescriptor dd = (DefinitionDescriptor) DESCRIPTOR_FACTORY.get(enumerationEntryIdentifier, null, theLocale);
						if (dd != null) {
							enumeratedValueMap.put((String) enumerationEntryIdentifier.getKey(), dd.getDisplay());
						}
					}
				}
			}
			return enumeratedValueMap;
		}
		return null;
	}

	static {
		// Any IOException here, from reading the properties, is logged and turned into
		// ExceptionInInitializerError, leaving the class unusable.
		try {
			LOGGER = LogR.getLogger(CLASSNAME);
			NAME_ATTR_HAS_ENUM_CONSTRAINT_ENABLED = WTProperties.getLocalProperties().getProperty("com.ptc.EnableEnumeratedName", false);
			WT_PART_TI = TypeIdentifierHelper.getTypeIdentifier(WTPart.class.getName());
			WT_PART_MASTER_TI = TypeIdentifierHelper.getTypeIdentifier(WTPartMaster.class.getName());
			WT_DOCUMENT_TI = TypeIdentifierHelper.getTypeIdentifier(WTDocument.class.getName());
			WT_DOCUMENT_MASTER_TI = TypeIdentifierHelper.getTypeIdentifier(WTDocumentMaster.class.getName());
			EPM_DOCUMENT_TI = TypeIdentifierHelper.getTypeIdentifier(EPMDocument.class.getName());
			EPM_DOCUMENT_MASTER_TI = TypeIdentifierHelper.getTypeIdentifier(EPMDocumentMaster.class.getName());
		} catch (IOException e) {
			LOGGER.error(e.getLocalizedMessage(), e);

			throw new ExceptionInInitializerError();
		}
	}

	/**
	 * Key for the summary cache; equals and hashCode compare the same three fields, each of which
	 * may be null.
	 */
	static class ATSMappingKey {
		private String typeName;
		private String AttributeName;
		private Locale local;

		ATSMappingKey(String inName, String attributeName, Locale inLocal) {
			typeName = inName;
			AttributeName = attributeName;
			local = inLocal;
		}

		public int hashCode() {
			int prime = 31;
			int result = 1;
			result = 31 * result + (AttributeName == null ? 0 : AttributeName.hashCode());
			result = 31 * result + (local == null ? 0 : local.hashCode());
			result = 31 * result + (typeName == null ? 0 : typeName.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// Comparing exact classes means an instance of a subclass never equals an instance of
			// this class.
			if (getClass() != obj.getClass()) {
				return false;
			}
			ATSMappingKey other = (ATSMappingKey) obj;
			if (AttributeName == null) {
				if (other.AttributeName != null) {
					return false;
				}
			} else if (!AttributeName.equals(other.AttributeName)) {
				return false;
			}
			if (local == null) {
				if (other.local != null) {
					return false;
				}
			} else if (!local.equals(other.local)) {
				return false;
			}
			if (typeName == null) {
				if (other.typeName != null) {
					return false;
				}
			} else if (!typeName.equals(other.typeName)) {
				return false;
			}
			return true;
		}
	}
}
