/*
 * Exports and imports the instance-based attribute values of objects as iba elements of an XML
 * element, and compares imported values with the stored ones to raise import conflicts. There are
 * two paths. The first is the container-based one: storeInXMLFile_IBAttributes and
 * importAttribute_legacy. It reads and writes value views in the holder's
 * DefaultAttributeContainer, and compareIBAsAndAddConflicts checks its values. The second is the
 * adapter-based one: storeIbaSdasInXMLFiile and importIbaSda. It reads and writes IBA and standard
 * attribute values through a PersistableAdapter, and compareAttributesAndAddConflicts checks its
 * values. Definition lookups are cached per run in the importer's or exporter's generalContext
 * under IBA_ATTR_DEF_INFO. Two static locks serialize the creation of the imported organizer and
 * of imported definitions. On the legacy import path, prepareForImportOfIBA must run before
 * addIBAttribute, because the holder needs a container.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.core.lwc.common.TypeDefinitionService;
import com.ptc.core.lwc.common.view.AttributeDefinitionReadView;
import com.ptc.core.lwc.common.view.PropertyValueReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.ixb.handlers.forattributes.ExpImpForBusinessFieldsAttr;
import com.ptc.core.lwc.server.LWCFlexAttDefinition;
import com.ptc.core.lwc.server.PersistableAdapter;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifierSet;
import com.ptc.core.meta.common.DataTypesExternalizer;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.common.Hyperlink;
import com.ptc.core.meta.common.LocalizedString;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.TypeInstanceIdentifier;
import com.ptc.core.meta.common.impl.IBRTypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAssociationTypeIdentifier;
import com.ptc.core.meta.common.impl.ModeledAttributeTypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.IBAModel;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.admin.common.impl.TypeAdminHelper;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.AdminTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.richtext.HTMLText;
import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.AttributeHierarchyChild;
import wt.iba.definition.AttributeHierarchyParent;
import wt.iba.definition.AttributeOrganizer;
import wt.iba.definition.BooleanDefinition;
import wt.iba.definition.FloatDefinition;
import wt.iba.definition.IntegerDefinition;
import wt.iba.definition.RatioDefinition;
import wt.iba.definition.ReferenceDefinition;
import wt.iba.definition.StringDefinition;
import wt.iba.definition.TimestampDefinition;
import wt.iba.definition.URLDefinition;
import wt.iba.definition.UnitDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgDefaultView;
import wt.iba.definition.litedefinition.AttributeOrgNodeView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionCache;
import wt.iba.definition.service.IBADefinitionService;
import wt.iba.definition.service.IBADomainHelper;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.IBAReferenceable;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.LiteIBAReferenceable;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.iba.value.service.IBAValueDBService;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forclasses.ExpImpForIBADefinition;
import wt.ixb.handlers.forclasses.ExpImpForWTTypeDefinition;
import wt.ixb.publicforapps.ExpImporter;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporter;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.ixb.publicforhandlers.imp.IXBImpConflictRB;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.type.Typed;
import wt.type.TypedUtility;
import wt.units.FloatingPointWithUnits;
import wt.units.Unit;
import wt.units.display.DefaultUnitDisplayInfo;
import wt.units.display.DefaultUnitRenderer;
import wt.units.display.QuantityOfMeasure;
import wt.units.service.QuantityOfMeasureDefaultView;
import wt.units.service.UnitsHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The annotation registers this class as the Attribute handler for IBAHolder objects. The four
 * overridden entry points at the start of the class pass each call on to IxbHndHelper together
 * with ExpImpForBusinessFieldsAttr.class. The other public methods are entry points that callers
 * choose directly.
 */
@ExportableType(handlerType="Attribute", className=IBAHolder.class, generateCode=false)
public class ExpImpForIBAAttr extends _ExpImpForIBAAttr
{
   /**
    * This is the context key for a Hashtable of AttrDefInfo entries keyed by attribute path.
    * Because the cache lives in the importer's or exporter's generalContext, each definition is
    * looked up once per run and is shared by every handler that uses the same context.
    */
   private static final String IBA_ATTR_DEF_INFO = "IBA_ATTR_DEF_INFO";
   /**
    * Both compare methods publish their maps of changed and unchanged values under these two
    * context keys. They do so only when importer.isCheckTypeConstraints() is true, and the maps
    * are keyed by attribute name without the IBA| prefix.
    */
   public static final String IBA_CHANGED_VALUES_CONSTRAINT_CHECK = "IBA_CHANGED_VALUES_CONSTRAINT_CHECK";
   public static final String IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK = "IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK";
   
   /**
    * This is the shared definition cache. It turns lightweight views and object ids into
    * heavyweight definitions, and it walks organizer parents when building full paths.
    */
   private static final IBADefinitionCache IBA_CACHE = IBADefinitionCache.getIBADefinitionCache();
   /**
    * This is a key prefix. Followed by a holder's object id, it names the Vector into which
    * exportIBAReferenceable collects referenced objects that have no export handler, when ignoring
    * is enabled for that holder.
    */
   public static final String IBA_REFERENCEABLE = "IBA_REFERENCEABLE";
   /**
    * The definition handler is fetched lazily from the exporter's handler manager the first time a
    * definition is queued for export. The handler instance then reuses it for every later
    * attribute.
    */
   private ExpImpForIBADefinition ibaDefHandler = null;
   private static final TypeDefinitionService TYPE_DEF_SERVICE = TypeDefinitionServiceHelper.service;
   private static final IBADefinitionService IBA_DEF_SERVICE = ServiceFactory.getService(IBADefinitionService.class);
   
   /**
    * This is the resource bundle passed to LogHelper.userError for the datatype mismatch messages
    * and the unknown attribute message of importAttrValues.
    */
   private static String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";
   
   /**
    * These are the IBA value type names. They are compared against the ibaType written in XML,
    * against the simple class name that getAttrDefInfo cuts from a definition's value class, and
    * against the results of getIBADatatype. The ratio type has no constant and is written out as
    * "RatioValue" wherever it is checked.
    */
   private static final String STRING_VALUE = "StringValue"; 
   private static final String FLOAT_VALUE = "FloatValue"; 
   private static final String INTEGER_VALUE = "IntegerValue"; 
   private static final String BOOLEAN_VALUE = "BooleanValue"; 
   private static final String URL_VALUE = "URLValue"; 
   private static final String REFERENCE_VALUE = "ReferenceValue"; 
   private static final String TIMESTAMP_VALUE = "TimestampValue"; 
   private static final String UNIT_VALUE = "UnitValue";
   
   /**
    * This is the name of the root attribute organizer. Definitions created during import, for XML
    * attributes flagged ibaCreateDefinition, are placed under it.
    */
   private static final String IMPORTED_ATTRIBUTE_ORGANIZER = "IMPORTED$$ORGANIZER";
   
   /**
    * The two static locks are shared by every handler instance in this JVM. They serialize the
    * check-then-create sequences in getImportedAttrOrganizer and importIBADefinition, so two
    * concurrent imports cannot both see "missing" and create the same organizer or definition
    * twice.
    */
   private static final Lock attributeOrganizerImportLock = new ReentrantLock();
   
   private static final Lock ibaDefinitionsImportLock = new ReentrantLock();
   
   private static final boolean RUN_BUSINESS_FIELDS_HANDLER = true;
   
   //--------------------------------------------------------------------------------------
   public static class AttrDefInfo  {
      /**
       * An AttrDefInfo is the cached lookup result for one attribute path. exists, attrDef and
       * attrDefView are set together when a definition is found, and typeName is the value class
       * name after its last dot, such as FloatValue. A miss is cached with null fields, so the
       * next lookup for that path runs again.
       */
      AbstractAttributeDefinition attrDef;
      AttributeDefDefaultView attrDefView;
      boolean exists;
      String typeName;
   }

   //--------------------------------------------------------------------------------------
   public class AttrValueInfo  {
      /**
       * An AttrValueInfo is one value collected by getAllIbas, either from an iba element or from
       * the object's type definition. Precision starts as "10" and keeps that value whenever the
       * constructor receives null. That is the case for every non-float type and for float
       * elements written without a precision.
       */
      private String path = null;
      private String type = null;
      private String value = null;
      private String objId = null;
      private String precision = "10";
      
      public AttrValueInfo(String ibaPath, String ibaOid, String ibaType, String ibaValue, String ibaPrecision) {
         path = ibaPath;
         type = ibaType;
         value = ibaValue;
         objId = ibaOid;
         if (ibaPrecision != null) precision = ibaPrecision;
      }
      
      public String getPath() {
         return path;
      }
      
      public String getType() {
         return type;
      }
      
      public String getValue() {
         return value;
      }
      
      public String getObjID() {
         return objId;
      }
      
      
      public String getPrecision() {
    	  return precision;
      }
      
      
      /**
       * Equality compares type, path and value, treating two null values as equal, and ignores
       * precision and object id. So getAllIbas drops a second value with the same type, path and
       * text even if its precision differs, and an excludedIba entry removes a value whatever
       * precision either side carries. Type and path must be non-null on the receiving side.
       */
      @Override
      public boolean equals(Object obj) {
         
         // First, check if the given obj is an instance of this class
         if (!(obj instanceof AttrValueInfo))
            return false;
         
         AttrValueInfo anotherAttr = (AttrValueInfo) obj;
         
         return (type.equals(anotherAttr.getType()) &&
                 path.equals(anotherAttr.getPath()) &&
                 ((value == null && anotherAttr.getValue() == null) || 
                  (value != null && value.equals(anotherAttr.getValue()))));
      }

      @Override
      public String toString() {
         // The text is used only in log output. It includes the precision even though equality
         // ignores it.
         return "AttrValueInfo: type " + type + "; path " + path + "; value " + value +
               "; precision " + precision;
      }
   }
   
   //--------------------------------------------------------------------------------------
   class AttrInfo {
      /**
       * An AttrInfo is one attribute with all of its values, in XML order or object order, as used
       * by the adapter-based export, import and compare paths. The path may carry the IBA| prefix.
       * The type is either an IBA type name or a Java class name, and typeQualifier holds a
       * quantity-of-measure name or a referenced class name when there is one.
       */
      private String path;
      private String type;
      private List<AttrValue> values = new ArrayList<AttrValue>();
      private String typeQualifier;
      private boolean createDefinition;
      
      public AttrInfo(String anAttrPath, String anAttrType, List<AttrValue> theAttrValues, 
                      String anAttrTypeQualifier, boolean isCreateAttrDefinition) {
         path = anAttrPath;
         type = anAttrType;
         // The given list is copied, so later addValue calls grow only this attribute's own list
         // and never the caller's.
         values.addAll(theAttrValues); 
          
         typeQualifier = anAttrTypeQualifier;
         createDefinition = isCreateAttrDefinition;
      }
      
      public String getPath() {
         return path;
      }
      
      public String getType() {
         return type;
      }
      
      public List<AttrValue> getValues() {
         return values;
      }
      
      public String getTypeQualifier() {
         return typeQualifier;
      }
      
      public boolean isCreateDefinition() {
         return createDefinition;
      }
      
      public void addValue(AttrValue newValue) {
         values.add(newValue);
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + (createDefinition ? 1231 : 1237);
         result = prime * result + ((path == null) ? 0 : path.hashCode());
         result = prime * result + ((type == null) ? 0 : type.hashCode());
         result = prime * result + ((typeQualifier == null) ? 0 : typeQualifier.hashCode());
         result = prime * result + ((values == null) ? 0 : values.hashCode());
         return result;
      }

      /**
       * Two AttrInfo objects are equal when type, path and createDefinition match, the qualifiers
       * are both null or equal, and the value lists hold equal AttrValue objects in the same
       * order. Two empty value lists count as equal.
       */
      @Override
      public boolean equals(Object obj) {
         
         // First, check if the given obj is an instance of this class
         if (!(obj instanceof AttrInfo))
             return false;
         
         AttrInfo anotherAttrInfo = (AttrInfo) obj;
         
         return (this.type.equals(anotherAttrInfo.getType()) &&
                 this.path.equals(anotherAttrInfo.getPath()) &&
                 ((this.values.isEmpty() && anotherAttrInfo.getValues().isEmpty()) || 
                  (!this.values.isEmpty() && this.values.equals(anotherAttrInfo.getValues()))) &&
                 ((this.typeQualifier == null && anotherAttrInfo.getTypeQualifier() == null) ||
                  (this.typeQualifier != null && this.typeQualifier.equals(anotherAttrInfo.getTypeQualifier()))) &&
                 this.createDefinition == anotherAttrInfo.isCreateDefinition());
      }
      
      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("AttrInfo [createDefinition=");
         builder.append(createDefinition);
         builder.append(", path=");
         builder.append(path);
         builder.append(", type=");
         builder.append(type);
         builder.append(", typeQualifier=");
         builder.append(typeQualifier);
         builder.append(", values=");
         builder.append(values);
         builder.append("]");
         return builder.toString();
      }
   }
   
   //--------------------------------------------------------------------------------------
   class AttrValue {
      /**
       * An AttrValue is a value text together with its precision. Precision is filled only for
       * float and unit values. Equality treats two nulls as equal in either field, so "2.5" with
       * precision "3" differs from "2.5" with precision "6", and both differ from "2.5" with no
       * precision.
       */
      String attrValue;
      String precision;
      
      public AttrValue(String value, String precis) {
         attrValue = value;
         precision = precis;
      }

      public String getAttrValue() {
         return attrValue;
      }

      public void setAttrValue(String attrValue) {
         this.attrValue = attrValue;
      }

      public String getPrecision() {
         return precision;
      }

      public void setPrecision(String precision) {
         this.precision = precision;
      }

      @Override
      public int hashCode() {
         final int prime = 31;
         int result = 1;
         result = prime * result + ((attrValue == null) ? 0 : attrValue.hashCode());
         result = prime * result + ((precision == null) ? 0 : precision.hashCode());
         return result;
      }

      @Override
      public boolean equals(Object obj) {
         
         // First, check if the given obj is an instance of this class
         if (!(obj instanceof AttrValue))
             return false;
         
         AttrValue anotherAttrValue = (AttrValue) obj;
         
         return (((this.attrValue == null && anotherAttrValue.getAttrValue() == null) ||
                 (this.attrValue != null && this.attrValue.equals(anotherAttrValue.getAttrValue()))) && 
                 ((this.precision == null && anotherAttrValue.getPrecision() == null) ||
                  (this.precision != null && this.precision.equals(anotherAttrValue.getPrecision()))));
      }

      @Override
      public String toString() {
         StringBuilder builder = new StringBuilder();
         builder.append("AttrValue [attrValue=");
         builder.append(attrValue);
         builder.append(", precision=");
         builder.append(precision);
         builder.append("]");
         return builder.toString();
      }
   }
   
   
   //--------------------------------------------------------------------------------------
   @Override
   public void exportAttribute(Object ob, IxbElement parentElement, Exporter exporter) throws WTException 
   {
	   // IxbHndHelper does the export. It receives the business-fields handler class along with
	   // the object, the parent element and the exporter.
	   IxbHndHelper.exportAttribute(ExpImpForBusinessFieldsAttr.class, ob, parentElement, exporter);
   }
	
	/**
	 * This is the legacy export. It first writes one iba element per value in the holder's
	 * container, then one excludedIba element per entry gathered from the associated type
	 * definition. The type-definition part runs first because it fills ibadefids, which
	 * storeExcludedIbasFromTypeDef reads at the end.
	 */
	private void storeInXMLFile_IBAttributes(IBAHolder holder, IxbElement parentElement, Exporter exporter) throws WTException
	{
		PP("--- entering ExpImpForIBAAttr/storeInXMLFile_IBAttributes, holder: " + holder);
		Vector ibadefids = new Vector();
		Vector ibatypes = new Vector();

		// When the holder has an associated type definition, its encoded IBAs and every inherited
		// one are gathered. Slot 0 of each String array goes to ibadefids and slot 1 goes to
		// ibatypes.
		TypeDefinitionDefaultView typeDef_dv = ExpImpForWTTypeDefinition.getAssociatedWTTypeDefinition(holder);

		if (typeDef_dv != null) {
			String associatedTypeName = ExpImpForWTTypeDefinition.getFullPath(typeDef_dv);
			Vector typeIbas = ExpImpForWTTypeDefinition.getEncodedIbaAttributes(typeDef_dv, exporter);

			for (int i = 0; i < typeIbas.size(); i++) {
				ibadefids.add(((String[])typeIbas.elementAt(i))[0]);
				ibatypes.add(((String[])typeIbas.elementAt(i))[1]);
			}

			WTContainerRef wtcref = exporter.getSourceContainerRef();
			String internetDomain = null;

			// Inherited attributes are resolved in the exchange domain when the exporter has no
			// source container, and in the container's own domain otherwise.
			if (wtcref == null) {
				internetDomain = TypeDomainHelper.getExchangeDomain();
			}
			else {
				internetDomain = TypeDomainHelper.getDomain(wtcref);
			}
			ExpImpForWTTypeDefinition.getAllInheritedAttributes(associatedTypeName,
				ibadefids, ibatypes, exporter, internetDomain);
		}
		PP("      size of typeIbas: " + (ibadefids == null ? "null" : ("" + ibadefids.size())));

		Hashtable attrs = new Hashtable();
		boolean hasReferenceableObjID = false;

		try {
			// This call fills attrs as path -> Vector of {value text, definition oid, reference
			// object id}. The returned flag decides below whether the reference id is written as
			// ibaDependencyId.
			hasReferenceableObjID = getIBAttributes(holder, attrs);

			Enumeration enumx = attrs.keys();

			while (enumx.hasMoreElements()) {
				String ibaName = (String)enumx.nextElement();
				Object objValue = attrs.get(ibaName);
				// The type comes from the cached definition lookup, for example FloatValue, and
				// decides which encoded tail is cut off the value text below.
				String ibaType = getIbaDefType(ibaName, exporter);
				getIbaDefOid(ibaName, exporter);
				String denominator = null;
				String precision = null;
				if (objValue instanceof Vector) {
					Vector vec = (Vector)objValue;

					for (int i = 0; i < vec.size(); i++) {
						String[] ibaValueRefObjID = (String[])vec.elementAt(i);
						String ibaValue = ibaValueRefObjID[0];
						String hyperURL = ibaValueRefObjID[2];

						// The tail that getIBAttributes appended is split off at the last comma. A
						// ratio "3.0,4.0" gives value "3.0" and denominator "4.0". A float "2.5,6"
						// gives value "2.5" and precision "6". A unit "12.0 m,3" gives value "12.0
						// m" and precision "3". Commas earlier in the text stay in the value.
						if (ibaType.equals("RatioValue")) {
							int index = ibaValue.lastIndexOf(",");
							denominator = ibaValue.substring(index + 1);
							ibaValue = ibaValue.substring(0, index);
						}
						else if (ibaType.equals(UNIT_VALUE) || ibaType.equals(FLOAT_VALUE)) {
							int index = ibaValue.lastIndexOf(",");
							precision = ibaValue.substring(index + 1);
							ibaValue = ibaValue.substring(0, index);
						}

						// When any contextual value of the holder is linked to a reference, every
						// element of the holder is written with its reference id. A null id writes
						// nothing. Otherwise the shorter overload is used, which passes null.
						if (hasReferenceableObjID) {
							addIBAElementToXML(parentElement, "iba", ibaName, ibaValue, ibaType, precision, denominator, hyperURL, exporter);
						}
						else {
							addIBAElementToXML(parentElement, "iba", ibaName, ibaValue, ibaType, precision, denominator, exporter);
						}

						// A reference value's text is the id of the referenced object. That object
						// is exported unless the context already holds the
						// EXPORTED_CLASSIFICATION_NODE marker for that id, or unless the id is the
						// holder's own id.
						if (ibaType.equals(REFERENCE_VALUE))
							if (!exporter.generalContext.containsKey("EXPORTED_CLASSIFICATION_NODE" + ibaValue)) {
								boolean isExportingNecessary = true;
								if (holder instanceof IBAReferenceable) {
									IBAReferenceable iR = (IBAReferenceable)holder;
									String objId = IxbHndHelper.getObjectIdImage(iR);
									if (objId != null && objId.equals(ibaValue)) {
										isExportingNecessary = false;
									}
								}
								if (isExportingNecessary) {
									exportIBAReferenceable(holder, ibaValue, exporter);
								}
							}
					}
				}
				else {  // not possible at this point :-)
					LogHelper.devError("Vector is expected ...");
				}
				// When definitions are exported too, each attribute path is handed once per
				// attribute to the shared definition handler.
				if (exporter.getContextData().isExportIBADefinition()) {
					if (ibaDefHandler == null) {
						ibaDefHandler = (ExpImpForIBADefinition)exporter.ixbHandlersManager.getClassExporterByClass(ExpImpForIBADefinition.class);
					}
					ibaDefHandler.addIBADefinitionForExport(ibaName, exporter);
				}
			}
			// The excluded entries are written after all iba elements of the holder.
			storeExcludedIbasFromTypeDef(parentElement, exporter, ibadefids);
		}
		catch (Exception e) {
			LogHelper.devExc(e, "Exception in storeInXMLFileABAttributes, ob=<" + holder + ">");
			if (e instanceof WTException) {
				throw (WTException)e;
			}
			throw new WTException(e);
		}
	}

	/**
	 * This method writes one element: optional precision and denominator first, then path, value
	 * and type. ibaDependencyId is added only when a reference id is given, and importIBA reads it
	 * back to link contextual values to their reference value.
	 */
	protected void addIBAElementToXML(IxbElement parentElement, String tagName,
        String name, String value, String type, String precision, String denominator,String hyperURl,
        Exporter exporter) throws WTException {
      
        IxbElement element = parentElement.addElement(tagName);
      
      	if(precision != null)
      		element.addValue("precision", precision);
      
      	if(denominator != null)
      		element.addValue("denominator", denominator);

          element.addValue("ibaPath", name);
          element.addValue("ibaValue", value);
          element.addValue("ibaType", type);
                
          if(hyperURl != null)
          element.addValue("ibaDependencyId", hyperURl);
    }

	private void addIBAElementToXML(IxbElement parentElement, String tagName, String name, String value, String type, String precision, String denominator, Exporter exporter) throws WTException
	{
		addIBAElementToXML(parentElement, tagName, name, value, type, precision, denominator, null, exporter);
	}

	/**
	 * This is the form without a holder. When no export handler exists, the missing handler is
	 * reported through throwExportHandlerNotFoundException.
	 */
	public static void exportIBAReferenceable(String objectIdentifier, Exporter exporter) throws WTException
	{
		exportIBAReferenceable(null, objectIdentifier, exporter);
	}

	/**
	 * The method loads the referenced object and exports it with the handler registered for its
	 * class under the standard DTD. The class name is the identifier text before the first colon,
	 * so "a.b.Part:42" gives "a.b.Part".
	 */
	public static void exportIBAReferenceable(IBAHolder iHolder, String objectIdentifier, Exporter exporter) throws WTException
	{
		PP("++++++++++++++ entering exportIBAReferenceable...export to a new XML file for object: " + objectIdentifier);
		IBAReferenceable iRef = (IBAReferenceable)ObjectReference.newObjectReference(new ObjectIdentifier(objectIdentifier)).getObject();
		String className = objectIdentifier.substring(0, objectIdentifier.indexOf(":"));
		ClassExporter aHandler = exporter.ixbHandlersManager.getClassExporter(className, IxbHelper.STANDARD_DTD, "default");
		if (aHandler != null) {
			aHandler.exportObject(iRef, exporter);
		}
		else {
			// Without a handler, and when the holder's object id is flagged in the context under
			// IGNORE_IBA_REFERENCE_OBJECT_NO_HANDLER, the referenceable is appended to the Vector
			// under IBA_REFERENCEABLE plus that id. The Vector is created on first use and stored
			// back after each add. Without the flag, the missing handler is reported.
			if (iHolder == null) {
				throwExportHandlerNotFoundException(className, objectIdentifier);
			}
			String holderObjID = PersistenceHelper.getObjectIdentifier((Persistable)iHolder).toString();
			if (exporter.generalContext.containsKey("IGNORE_IBA_REFERENCE_OBJECT_NO_HANDLER" + holderObjID)) {
				Vector vec = null;
				if (exporter.generalContext.get(IBA_REFERENCEABLE + holderObjID) == null) {
					vec = new Vector();
				}
				else {
					vec = (Vector)exporter.generalContext.get(IBA_REFERENCEABLE + holderObjID);
				}
				vec.add(iRef);
				exporter.generalContext.put(IBA_REFERENCEABLE + holderObjID, vec);
			}
			else {
				throwExportHandlerNotFoundException(className, objectIdentifier);
			}
		}
	}

	private static void throwExportHandlerNotFoundException(String className, String objectIdentifier) throws WTException
	{
		// The missing handler is reported through LogHelper.userError, with the class name and the
		// object identifier as message parameters.
		LogHelper.userError("25", new Object[] {className, objectIdentifier});
	}

	/**
	 * Each excluded entry is split into type, name and value. StringTokenizer treats every
	 * character of ",,," as a delimiter, so the split is on commas and empty fields are skipped. A
	 * missing part is written as the placeholder " ((null))".
	 */
	private void storeExcludedIbasFromTypeDef(IxbElement parentElement, Exporter exporter,
		Vector excludedVec) throws WTException
	{
		if (excludedVec != null) {
			for (int i = 0; i < excludedVec.size(); i++) {
				String excludedEntr = (String)excludedVec.elementAt(i);
				StringTokenizer st = new StringTokenizer(excludedEntr, ",,,");
				String type = st.hasMoreElements() ? (String)st.nextElement() : " ((null))";
				String name = st.hasMoreElements() ? (String)st.nextElement() : " ((null))";
				String value = st.hasMoreElements() ? (String)st.nextElement() : " ((null))";
				addIBAElementToXML(parentElement, "excludedIba", name, value, type, null, null, exporter);
			}
		}
	}

	//--------------------------------------------------------------------------------------
	@Override
	public void checkConflictForAttribute(Object ob, IxbElement element, Importer importer)
		throws wt.util.WTException 
	{
		// Conflict checks are also handed to IxbHndHelper, with the business-fields handler class.
		IxbHndHelper.checkConflictForAttribute(ExpImpForBusinessFieldsAttr.class, ob, element, importer);
	}

	/**Compare attribute value in XML file and object in DB
	*@param ob - object for which attribute is compared
	*@param element - XML element with attribute value
	*@param importer - helper object to add conflict description into the conflict table
	*@throws exception while operation
	*/
	public void compareIBAsAndAddConflicts(Object ob, IxbElement element, Importer importer,
			HashMap<String, String> modifiedAttrsMap, HashMap<String, String> unmodifiedAttrsMap, boolean makeConflictSteps)
		throws WTException 
	{
		// On partial import, an element without named iba entries is skipped entirely. No
		// conflicts are added and neither the maps nor the importer context are touched.
		if (!(isElementValid(element, importer))) {
			return;
		}

		// The flag is false only for the PickExistingObject and ImportNonVersionedAttr actions. It
		// is passed as the last argument of most value conflicts below.
		String actionName = IxbHndHelper.getActionName(element, importer);
		boolean isNotPickOrImport = !(actionName.equals("PickExistingObject") ||
											actionName.equals("ImportNonVersionedAttr"));
		Hashtable iBAVAttrsInWC = null;
		Hashtable iBAAttrsInXMLFile = null;
		ArrayList iBAsInXMLFile = null;
		// With an existing object, three structures are built from its stored IBAs. iBAVAttrsInWC
		// maps each name to a Vector of stored value texts. iBAAttrsInXMLFile maps each name to
		// the stored definition's type name. iBAsInXMLFile lists the definition oids. Without an
		// object, only definition consistency is checked further down.
		if (ob != null) {
			iBAVAttrsInWC = new Hashtable();
			iBAAttrsInXMLFile = new Hashtable();
			iBAsInXMLFile = new ArrayList();
			Hashtable iBAAttrs = new Hashtable();
			// Callers may pass null maps. Fresh maps are created so that the value loop below can
			// always record into them.
			if (modifiedAttrsMap == null) {
				modifiedAttrsMap = new HashMap<String, String>();
			}
			if (unmodifiedAttrsMap == null) {
				unmodifiedAttrsMap = new HashMap<String, String>();
			}
			getIBAttributes((IBAHolder)ob, iBAAttrs);
			Enumeration enumk = iBAAttrs.keys();
			while (enumk.hasMoreElements()) {
				String ibaName = (String)enumk.nextElement();
				// Vector in object(value+definitionOID+ReferenceObjectID)
				Vector vec = (Vector)iBAAttrs.get(ibaName);
				Vector iBAValues = new Vector();
				for (int i = 0; i < vec.size(); i++) {
					String[] valueoid = (String[])vec.get(i);
					iBAValues.add(valueoid[0]);
				}
				String dbRealATSoftwareName = ibaName;
				// Every Vector from getIBAttributes has at least one entry. The first entry's
				// definition oid stands for the whole attribute, since all values of one name
				// share their definition.
				String[] valueoid = (String[])vec.get(0);
				Vector iBAVAttrsValueName = iBAValues;
				String iBAVAttrsTypeName = getIbaDefType(dbRealATSoftwareName, importer);
				String iBAVAttrsIBAOid = valueoid[1];
				if (dbRealATSoftwareName != null && iBAVAttrsValueName != null) {
					iBAVAttrsInWC.put(dbRealATSoftwareName, iBAVAttrsValueName);
				}
				if (dbRealATSoftwareName != null && iBAVAttrsTypeName != null) {
					iBAAttrsInXMLFile.put(dbRealATSoftwareName, iBAVAttrsTypeName);
				}
				if (dbRealATSoftwareName != null && iBAVAttrsIBAOid != null) {
					iBAsInXMLFile.add(iBAVAttrsIBAOid);
				}
			}
		}
		String attrPathName = null;

		String oid = importer.generalConflictSet.getCurrentObjectID();
		AttrDefInfo attrDefInfo = null;
		// let's collect all IBAs from the XML element (both for new and existing objects)
		Enumeration attributeValueInfo = getAllIbas(element, importer);
		while (attributeValueInfo.hasMoreElements()) {
			AttrValueInfo attrValueInfo = (AttrValueInfo)attributeValueInfo.nextElement();
			attrPathName = attrValueInfo.getPath();
			String attrType = attrValueInfo.getType();
			String oidFromXML = attrValueInfo.getObjID();
			if (attrPathName == null) {
				continue;
			}
			// When the definition is missing, an IBA_DEFINITION_NOT_FOUND conflict is added if
			// conflicts are wanted, and the value is skipped, because its stored type and form
			// cannot be determined.
			attrDefInfo = getAttrDefInfo(attrPathName, importer, oidFromXML);
			if (attrDefInfo.attrDef == null) { // iBA definition does not yet exist, cannot compare
				if (makeConflictSteps) {
					IXBImpConflict ic = new IXBImpConflict(
						"wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.IBA_DEFINITION_NOT_FOUND,
							new Object[] {attrPathName}, oid, true);
					importer.generalConflictSet.addConflict(IXBConflictType.IBA_DEFINITION_NOT_FOUND, ic, element, importer, null);
				}
				continue;
			}
			// The stored definition's name replaces the XML path, so lookups in the maps built
			// above, which are keyed by definition name, find their entries.
			if (attrDefInfo.exists) {
				attrPathName = attrDefInfo.attrDef.getName();
			}
			
			if (ob != null) {
				// value in XML, has to be only one
				String iBAVAttrsValueConvert = attrValueInfo.getValue();
				// The stored values are put into a Vector kept under the name. Each match removes
				// one stored entry, so after all XML values have been compared, whatever remains
				// is what the object holds beyond the XML. For example, stored [a, b] against XML
				// [a] leaves b.
				Object iBADef = iBAVAttrsInWC.get(attrPathName);
				String iBAVAttrsType = (String)iBAAttrsInXMLFile.get(attrPathName);
				Vector iBAVAttrsValueName = null;
				if (iBADef == null) {
					iBAVAttrsValueName = new Vector();
				}
				else if (iBADef instanceof Vector) {
					iBAVAttrsValueName = (Vector)iBADef;
				}
				else {
					iBAVAttrsValueName = new Vector();
				}
				if (iBADef != null) {
					if (iBADef instanceof String) {
						iBAVAttrsValueName.addElement(iBADef);  
					}
				}
				iBAVAttrsInWC.put(attrPathName, iBAVAttrsValueName);
				// The type check gets the current object id as its second argument and the XML oid
				// later. It adds a type conflict when the stored type for the name differs from
				// the XML type, including when nothing of that name is stored.
				if (makeConflictSteps) {
					checkAndAddTypeConflict(attrPathName, oid, attrType, iBAVAttrsType, importer, isNotPickOrImport,
						iBAsInXMLFile, oidFromXML, element);
				}
				// Each stored value is tried in turn. The first match removes it, records the XML
				// value as unchanged, and ends the loop.
				boolean isFound = false;
				for (int i = 0; i < iBAVAttrsValueName.size(); i++) {
					String dbRealATValue = (String)iBAVAttrsValueName.elementAt(i);
					String dbRealATValueConvert = (String)iBAVAttrsValueName.elementAt(i);
					// For float and unit values, the stored precision after the last comma is
					// compared with the XML precision. A stored "2.5,6" against an XML float
					// written without precision, which AttrValueInfo sets to "10", gives a
					// precision conflict. Stored text without a comma counts as precision "6".
					if (attrType.equals(UNIT_VALUE)
					|| attrType.equals(FLOAT_VALUE)) {
						String precisionXML = attrValueInfo.getPrecision();
						String precisionDB = null;
						int index = dbRealATValue.lastIndexOf(",");
						precisionDB = (index > 0) ? dbRealATValue.substring(index + 1) : "6";  //default is 6;
						dbRealATValue = (index > 0) ? dbRealATValue.substring(0, index) : dbRealATValue;
						if (precisionXML != null) {
							if (!precisionXML.equals(precisionDB) && makeConflictSteps) {
								IXBImpConflict ic = new IXBImpConflict(
									"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
										IXBImpConflictRB.EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT,
											new Object[] {attrPathName, oid, precisionXML, precisionDB}, oid, true);
								importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_IBA_UNIT_PRECISION_CONFLICT, ic, element, importer, null);
							}
						}
					}
					else if (attrType.equals("RatioValue")) {
						String denominatorXML = "1";
						String denominatorDB = null;
						int index = dbRealATValue.lastIndexOf(",");
						denominatorDB = dbRealATValue.substring(index + 1);
						dbRealATValue = dbRealATValue.substring(0, index);
						if (denominatorDB != null) {
							if (!denominatorDB.equals(denominatorXML) && makeConflictSteps) {
								IXBImpConflict ic = new IXBImpConflict(
									"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
										IXBImpConflictRB.EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT,
											new Object[] {attrPathName, oid, denominatorXML, denominatorDB}, oid, isNotPickOrImport);
								importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_IBA_RATIO_DENOMINATOR_CONFLICT, ic, element, importer, null);
							}
						}
					}
					// Float and ratio numbers are compared through
					// ExpImpForWTTypeDefinition.testEquivalentDoubles on the XML text and the
					// stored text without its tail, instead of by string equality.
					if (attrType.equals(FLOAT_VALUE)
					|| attrType.equals("RatioValue")) {
						if (ExpImpForWTTypeDefinition.testEquivalentDoubles(iBAVAttrsValueConvert, dbRealATValue)) {
							isFound = true;
							iBAVAttrsValueName.remove(dbRealATValueConvert);
							unmodifiedAttrsMap.put(attrPathName, iBAVAttrsValueConvert);
							break;
						}
					}
					else if (attrType.equals(UNIT_VALUE)) {
						int indexC = iBAVAttrsValueConvert.indexOf(' ');
						int indexU = dbRealATValue.indexOf(' ');
						String unitInDB = null;
						String valueInDB = indexC > 0 ? iBAVAttrsValueConvert.substring(0, indexC) : iBAVAttrsValueConvert;
						String baseUnitInXML = indexC > 0 ? iBAVAttrsValueConvert.substring(indexC + 1) : null;
						String baseUnitInDB = indexU > 0 ? dbRealATValue.substring(indexU + 1) : null;
						unitInDB = indexU > 0 ? dbRealATValue.substring(0, indexU) : dbRealATValue;
						if (baseUnitInXML == null || baseUnitInDB == null) {
							LogHelper.devError("Can not find the base unit for " + dbRealATValue + " OR " + iBAVAttrsValueConvert);
						}
						if (!baseUnitInDB.equals(baseUnitInXML)) {
							// convert the DB value into the unit used in the XML
							Unit ut = new Unit(unitInDB, baseUnitInDB);
							DefaultUnitDisplayInfo dudi = new DefaultUnitDisplayInfo();
							try {
								dudi.setDisplayUnitString(baseUnitInXML);
							}
							catch(WTPropertyVetoException propEx) {
								throw new WTException(propEx);
							}
							DefaultUnitRenderer dur = new DefaultUnitRenderer();
							String displayUnitUnitString = "";
							displayUnitUnitString = dur.renderValue(ut, dudi);
							int index = displayUnitUnitString.indexOf(' ');
							unitInDB = index >= 0 ? displayUnitUnitString.substring(0, index) : displayUnitUnitString;
						}
						if (ExpImpForWTTypeDefinition.testEquivalentDoubles(valueInDB, unitInDB)) {
							isFound = true;
							iBAVAttrsValueName.remove(dbRealATValueConvert);
							unmodifiedAttrsMap.put(attrPathName, iBAVAttrsValueConvert);
							break;
						}
					}
					else {
						// Other types match only on exact text. verifyAndAddValueConflict removes
						// the matched stored entry itself.
						isFound = verifyAndAddValueConflict(attrPathName, iBAVAttrsValueConvert,
							dbRealATValue, dbRealATValueConvert, iBAVAttrsValueName, iBAsInXMLFile,
								oid, importer, isNotPickOrImport);
						if (isFound) {
							unmodifiedAttrsMap.put(attrPathName, iBAVAttrsValueConvert);
							break;
						}
					}
				}
				// When no stored value matched, the XML value is new or changed. A fewer-values
				// conflict is added if conflicts are wanted, and the value is recorded in
				// modifiedAttrsMap either way.
				if (!isFound) {
					if (makeConflictSteps) {
						IXBImpConflict ic = new IXBImpConflict(
							"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"has_fewer_iba_value",
									new Object[] {attrPathName, oid, iBAVAttrsValueConvert},
										oid, isNotPickOrImport);
						importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_HAS_FEWER_IBA_VALUE, ic, element, importer, null);
					}
					modifiedAttrsMap.put(attrPathName, iBAVAttrsValueConvert);
				}
			}
			// Whether or not there is an object, the definition's type name must equal the XML
			// type, or IBA_DEFINITION_INCONSISTENT is added when conflicts are wanted.
			String dbRealATType = attrDefInfo.typeName;
			boolean isDefInconsistent = !dbRealATType.equals(attrType);
			if (isDefInconsistent) {
				if (makeConflictSteps) {
					addIBADefInconsistentConflict(attrPathName, dbRealATType, attrType, importer, iBAsInXMLFile, element);
				}
			}
		}
		// The maps are published for the later type-constraint check. When there is no object they
		// are the caller's arguments, and a null argument stores nothing.
		if (importer.isCheckTypeConstraints()) {
			if (modifiedAttrsMap != null) {
				importer.generalContext.put(IBA_CHANGED_VALUES_CONSTRAINT_CHECK, modifiedAttrsMap);
			}
			if (unmodifiedAttrsMap != null) {
				importer.generalContext.put(IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK, unmodifiedAttrsMap);
			}
		}
		if (makeConflictSteps) {
			// Stored values left unconsumed by any XML value each become a has_more_iba_value
			// description. These go through addConflictDesc, not addConflict.
			if (iBAVAttrsInWC != null) {  // HAS_MORE_IBA_VALUE conflict
				Object value = null;
				for (Enumeration wcEnum = iBAVAttrsInWC.keys(); wcEnum != null && wcEnum.hasMoreElements(); ) {
					String dbRealATSoftwareName = (String)wcEnum.nextElement();
					Vector typeValues = (Vector)iBAVAttrsInWC.get(dbRealATSoftwareName);
					if (typeValues == null) {
						continue;
					}
					for (int i = 0; i < typeValues.size(); i++) {
						value = (String)typeValues.elementAt(i);
						String str = "has_more_iba_value";
						Object[] msgObj = new Object[] {dbRealATSoftwareName, oid, value};
						IXBImpConflict ic = new IXBImpConflict(
							"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
							str, msgObj, oid, isNotPickOrImport);

						importer.generalConflictSet.addConflictDesc(ic);
					}
				}
			}
		}
	}

	/**
	 * The result is true when both strings are non-null and equal. && binds tighter than ||, so
	 * the two halves test the same equality from either side. On a match, the first equal entry is
	 * removed from the stored Vector.
	 */
	protected boolean verifyAndAddValueConflict(String attrPathName,
		String iBAVAttrsValueConvert, String dbRealATValue, String dbRealATValueConvert, Vector iBAVAttrsValueName,
			ArrayList iBAsInXMLFile, String oid, Importer importer, boolean isNotPickOrImport) throws WTException {
		boolean isFound = false;
		isFound = ((dbRealATValue != null) &&
			(dbRealATValue.equals(iBAVAttrsValueConvert)) ||
				((iBAVAttrsValueConvert != null) &&
					iBAVAttrsValueConvert.equals(dbRealATValue)));

		if (isFound) {
			iBAVAttrsValueName.remove(dbRealATValueConvert);
		}
		return isFound;
	}

	protected void addIBADefInconsistentConflict(String attrPathName,
			String dbRealATType, String attrType, Importer importer,
			ArrayList iBAsInXMLFile, IxbElement element) throws WTException {
		// The conflict carries the path, the stored type and the XML type as message parameters,
		// and an empty object id.
		IXBImpConflict ic = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.IBA_DEFINITION_INCONSISTENT, new Object[] { attrPathName, dbRealATType, attrType}, "", true);
		importer.generalConflictSet.addConflict(IXBConflictType.IBA_DEFINITION_INCONSISTENT, ic, element, importer, null);
	}

	protected void checkAndAddTypeConflict(String attrPathName, String oidFromXML,
		String attrType, String iBAVAttrsType, Importer importer,
			boolean isNotPickOrImport, ArrayList iBAsInXMLFile, String oid,
				IxbElement element) throws WTException {
		// A null stored type, which happens when the object has no value for this name, also
		// counts as different, so the conflict is added.
		if (!attrType.equals(iBAVAttrsType)) {  // IBA type has to match
			Object[] msgParams = { attrPathName, oidFromXML, attrType, iBAVAttrsType};
			IXBImpConflict ic = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
									IXBImpConflictRB.EXISTING_OBJECT_IBA_TYPE_CONFLICT, 
										msgParams,
										  oidFromXML, isNotPickOrImport);
			importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_IBA_TYPE_CONFLICT, ic, element, importer, null);
		}
	}
	
	@Override
	public Object importAttribute (Object ob, IxbElement element, Importer importer) throws WTException 
	{
		// Import is also handed to IxbHndHelper with the business-fields handler class.
		return IxbHndHelper.importAttribute(ExpImpForBusinessFieldsAttr.class, ob, element, importer);
	}
	
	@Override
	public void importAttributeBatch(List<IxbHndHelper.ElementObjectPair> eoPairs, Importer importer) throws WTException 
	{
		// Batch import of element/object pairs goes to IxbHndHelper in the same way.
		IxbHndHelper.importAttributeBatch(ExpImpForBusinessFieldsAttr.class, eoPairs, importer);
	}
	
	/**
	 * This is the legacy import of iba elements into a holder's container. Order matters here. The
	 * container must exist before the refresh and before importIBA runs. In immediate mode, the
	 * old values are deleted and the deletion is persisted before the new values are added, so
	 * earlier values do not remain beside the imported ones.
	 */
	public Object importAttribute_legacy(Object ob, IxbElement element, Importer importer) throws WTException
	{
		IBAHolder iBAHolder = (IBAHolder) ob;
		try {
			// This step ensures the holder has a container and registers it as the container
			// constraint parameter before anything reads it.
			iBAHolder = prepareForImportOfIBA(iBAHolder);
			// An element that fails the partial-import check returns the holder with only the
			// container preparation applied.
			if (!(isElementValid(element, importer))) {
				return iBAHolder;
			}
			iBAHolder = (IBAHolder)IBAValueHelper.service.refreshAttributeContainer(iBAHolder,
			IxbHndHelper.getContainerConstraintParameter(), null, null);
			DefaultAttributeContainer deferredIBAContainer = null;
			// In immediate mode, every value is deleted, the deletion is persisted for a stored
			// holder, and the holder then starts from a fresh empty container with its constraints
			// refreshed.
			if (!(importer.isDeferredIBAImport())) {
				DefaultAttributeContainer container = (DefaultAttributeContainer)iBAHolder.getAttributeContainer();
				if (container == null) {
					LogHelper.devError("IBAHolder: <" + iBAHolder + "> has not been properly initialized by the method 'prepareForImportOfIBA'");
				}
				AbstractValueView[] values = container.getAttributeValues();
				if (values != null) {
					for (int i = 0; i < values.length; i++) {
						container.deleteAttributeValue(values[i]);
					}
				}
				if (PersistenceHelper.isPersistent(iBAHolder)) {
					IBAValueDBService.newIBAValueDBService().updateAttributeContainer(
						iBAHolder, IxbHndHelper.getContainerConstraintParameter(), null, null);
				}
				// reset the container.
				container = new DefaultAttributeContainer();
				iBAHolder.setAttributeContainer(container);
				IxbHndHelper.setContainerConstraintParameter(container);
				IBAValueHelper.service.refreshAttributeConstraint(iBAHolder,
					IxbHndHelper.getContainerConstraintParameter(), null);
			}
			iBAHolder = importIBA(iBAHolder, element, importer);
			// In deferred mode, the filled container is kept aside and registered as the
			// constraint parameter after the update. ExpImpForTypeDefinitionAttr.performIBAUpdate
			// then applies the element for the typed holder. In immediate mode, null is registered
			// at that step.
			if (importer.isDeferredIBAImport()) {
				deferredIBAContainer = (DefaultAttributeContainer)iBAHolder.getAttributeContainer();
			}
			if (PersistenceHelper.isPersistent(iBAHolder)) {
				IBAValueDBService.newIBAValueDBService().updateAttributeContainer(
					iBAHolder, IxbHndHelper.getContainerConstraintParameter(), null, null);
				IxbHndHelper.setContainerConstraintParameter(deferredIBAContainer);
				IBAValueHelper.service.refreshAttributeConstraint(iBAHolder,
					IxbHndHelper.getContainerConstraintParameter(), null);
			}
			if (importer.isDeferredIBAImport()) {
				ExpImpForTypeDefinitionAttr.performIBAUpdate((wt.type.Typed)iBAHolder, element, importer);
			}
			return iBAHolder;
		}
		catch(Exception e) {
			LogHelper.devExc(e, "Exception in ExpImpForIBAAttr, ob=<" + iBAHolder + ">");
			if (e instanceof WTException)
				throw (WTException)e;
			throw new WTException(e);
		}
	}

    // On partial import the element needs IBA entries, each of them with a name
    private boolean isElementValid(IxbElement element, Importer importer)
            throws WTException {
        // Outside partial import, every element is valid. On partial import, the element is
        // invalid when it has no iba child, or when any child has neither ibaPath nor ibaName.
        boolean isValid = true;
        if (importer.isPartialImport()) {
            Enumeration ibaElem = element.getElements("iba");
            if (!ibaElem.hasMoreElements()) {
                isValid = false;
            }
            while (ibaElem.hasMoreElements()) {
                IxbElement iBAElement = (IxbElement)ibaElem.nextElement();
                String ibaName = iBAElement.getValue("ibaPath");
                if (ibaName == null) {
                    ibaName = iBAElement.getValue("ibaName");
                }
                if (ibaName == null) {
                    isValid = false;
                    break;
                }
            }
        }
        return isValid;
    }

	/**
	 * The holder gets an empty container if it has none, and that container is registered as the
	 * container constraint parameter. addIBAttribute relies on this having run.
	 */
	public IBAHolder prepareForImportOfIBA(IBAHolder holder) throws WTException
	{
		try {
			DefaultAttributeContainer container = (DefaultAttributeContainer)holder.getAttributeContainer();
			if (container == null) {
				container = new DefaultAttributeContainer();
				holder.setAttributeContainer(container);
			}
			IxbHndHelper.setContainerConstraintParameter(container);
			return holder;
		}
		catch(Exception e) {
			LogHelper.devExc(e, "prepareForImport: IBAholder=<" + holder + ">");
			if (e instanceof WTException)
				throw (WTException)e;
			throw new WTException(e); 
		}
	}

	public AbstractValueView addIBAttribute(IBAHolder holder, String attrPath,
										String attrType, String attrValue, Importer importer) throws WTException
	{
		// This overload has no definition oid. The empty oid it leads to does not change the
		// cached lookup.
		return addIBAttribute(holder, null, attrPath, attrType, attrValue, importer);
	}

	/**
	 * This method builds one value view from its text form, adds it to the holder's container and
	 * returns it. The text form expected for each type is traced in the branches below.
	 */
	public AbstractValueView addIBAttribute(IBAHolder holder, String oid,
										String attrPath, String attrType, String attrValue, Importer importer)
		throws WTException
	{
		try {
			// The cached lookup runs first. If it finds no definition, getAttrDefInfoByPathAndType
			// queries by path and type and completes the entry that the first lookup cached for
			// this path.
			AttrDefInfo attrDefInfo = getAttrDefInfo(attrPath, importer, (oid == null ? "" : oid));
			AttributeDefDefaultView ibaDefView = attrDefInfo.attrDefView;
			if (!attrDefInfo.exists) {
				attrDefInfo = getAttrDefInfoByPathAndType(attrPath, attrType, importer);
				ibaDefView = attrDefInfo.attrDefView;
			}
			// When the caller's type differs from the definition's type name, null is returned and
			// nothing is added. For example, XML type StringValue against a FloatValue definition.
			if (attrType != null && !attrType.equals(attrDefInfo.typeName)) {
				// just to be sure in case we have two types of IBA with same definition name
				return null;
			}
			AbstractValueView iBAVAttr_dv = null;
			Class attrDefClass = attrDefInfo.attrDefView == null ? null : attrDefInfo.attrDefView.getClass();

			/* get the Value */
			if (attrDefClass == BooleanDefView.class) {
				// Boolean.valueOf gives true only for "true" in any letter case. Every other text
				// gives false.
				boolean theBool = (Boolean.valueOf(attrValue)).booleanValue();
				iBAVAttr_dv = new BooleanValueDefaultView((BooleanDefView) ibaDefView, theBool);
			}
			else if (attrDefClass == IntegerDefView.class) {
				// Long.valueOf throws NumberFormatException for non-integer text. Only
				// WTPropertyVetoException is caught in this method, so that exception passes
				// through.
				long lng = (Long.valueOf(attrValue)).longValue();
				iBAVAttr_dv = new IntegerValueDefaultView((IntegerDefView)ibaDefView, lng);
			}
			else if (attrDefClass == FloatDefView.class) {
				// "2.5,3" gives value 2.5 with precision 3. "2.5" without a comma gives precision
				// 6.
				int i = attrValue.lastIndexOf(",");
				String precote = (i > 0) ? attrValue.substring(i+1) : "6";  //default is 6
				String dblVal = (i > 0) ? attrValue.substring(0, i) : attrValue;
				iBAVAttr_dv = new FloatValueDefaultView((FloatDefView)ibaDefView,
				(Double.valueOf(dblVal)).doubleValue(), (Integer.valueOf(precote)).intValue());
			}
			else if (attrDefClass == StringDefView.class) {
				iBAVAttr_dv = new StringValueDefaultView((StringDefView)ibaDefView,  attrValue);
			}
			else if (attrDefClass == UnitDefView.class){
				// "12 mm,3" gives precision 3 and the text "12 mm". That text is split at its last
				// space into number "12" and unit "mm". When "mm" is not the definition's base
				// unit, the value is rendered in the base unit and the number before the first
				// space is kept. The value text must contain a space.
				int i = attrValue.lastIndexOf(",");
				String precote = (i > 0) ? attrValue.substring(i + 1) : "6";  //default is 6
				String unitValue = (i > 0) ? attrValue.substring(0, i) : attrValue;
				int where = unitValue.lastIndexOf(" ");
				String unitY = unitValue.substring(0, where);
				String unitX = unitValue.substring(where+1);
				String baseUnitInDB = ((UnitDefView) ibaDefView).getQuantityOfMeasureDefaultView().getBaseUnit();
				if (!unitX.equals(baseUnitInDB)) {
					// convert the value into the base unit of the definition
					Unit displayUnit = new Unit(unitY, unitX);
			 		DefaultUnitDisplayInfo displayUnitInfo = new DefaultUnitDisplayInfo();
			 		displayUnitInfo.setDisplayUnitString(baseUnitInDB);
					DefaultUnitRenderer dur = new DefaultUnitRenderer();
					String displayUnitUnitString = dur.renderValue(displayUnit, displayUnitInfo);
					int index = displayUnitUnitString.indexOf(' ');
					unitY = index >= 0 ? displayUnitUnitString.substring(0, index) : displayUnitUnitString;
				}
				iBAVAttr_dv = new UnitValueDefaultView((UnitDefView) ibaDefView,
					(Double.valueOf(unitY)).doubleValue(), (Integer.valueOf(precote)).intValue());
			}
			else if (attrDefClass == TimestampDefView.class) {
				// Timestamp.valueOf expects the JDBC escape form yyyy-mm-dd hh:mm:ss with optional
				// fractional seconds, and throws IllegalArgumentException otherwise.
				Timestamp ts = Timestamp.valueOf(attrValue);
				iBAVAttr_dv = new TimestampValueDefaultView((TimestampDefView) ibaDefView, ts);
			}
			else if (attrDefClass == URLDefView.class) {
				// The text is split at the first comma into URL and description. Without a comma,
				// both take the whole text.
				int where = attrValue.indexOf(',');
				String URL = where > 0 ? attrValue.substring(0, where) : attrValue;
				String desc = where > 0 ? attrValue.substring(where + 1) : attrValue;
				iBAVAttr_dv = new URLValueDefaultView((URLDefView) ibaDefView, URL, desc);
			}
			else if (attrDefClass == RatioDefView.class) {
				// The text is split at the last comma: "3,4" gives numerator 3 and denominator 4.
				int index = attrValue.lastIndexOf(",");
				String denominator = attrValue.substring(index+1);
				String numerator = attrValue.substring(0,index);
				iBAVAttr_dv = new RatioValueDefaultView((RatioDefView)ibaDefView,
					Double.valueOf(numerator).doubleValue(), Double.valueOf(denominator).doubleValue());
			}
			else if (attrDefClass == ReferenceDefView.class) {
				// value is an IBA reference id from the import manager
				LiteIBAReferenceable iRef = (LiteIBAReferenceable)importer.generalContext.get("LITE_IBA_REFERENCEABLE" + attrValue);
				// The referenceable must already be in the importer context under
				// LITE_IBA_REFERENCEABLE plus the value text. When it is missing, the error is
				// logged and no view is built.
				if (iRef == null) {
					LogHelper.devError("Can not add ReferenceValue to IBAHolder because LiteIBAReferenceable does not exist.");
					iBAVAttr_dv = null;
				}
				else {
					iBAVAttr_dv = new ReferenceValueDefaultView((ReferenceDefView)ibaDefView);
					((ReferenceValueDefaultView)iBAVAttr_dv).setLiteIBAReferenceable(iRef);
				}
			}
			else {
				// An unknown view class is logged and null is returned without touching the
				// container.
				LogHelper.devError("Unknown attribute definition class: " + attrDefClass.getName());
				return null;
			}

			/* get the binding container for this holder */
			DefaultAttributeContainer container =
				(DefaultAttributeContainer)holder.getAttributeContainer();
			if (container == null)
				LogHelper.devError("IBAHolder: <" + holder + "> has not been properly initialized by the method 'prepareForImport'");
			/* add to the container */
			if (importer.isDeferredIBAImport()) {
				AbstractValueView[] vals = container.getAttributeValues(ibaDefView);
				if (vals.length > 0) {
					container.deleteAttributeValues(ibaDefView);
				}
			}
			container.addAttributeValue(iBAVAttr_dv);
			// The container is registered again after each add, so the constraint parameter refers
			// to the container that now holds the value.
			IxbHndHelper.setContainerConstraintParameter(container);
			PP(" addIBAttribute 09; container " + container);
			return iBAVAttr_dv;
		}
		catch(WTPropertyVetoException e) {
			LogHelper.devExc(e, "addIBAAttribute: IBAholder=<" + holder + ">, attrPath=<" + attrPath +
			">, attrValue=<" + attrValue + ">");
			throw new WTException(e);
		}
	}

	/**
	 * Every iba element is added through addIBAttribute. Contextual values are then linked to the
	 * reference value that shares their ibaDependencyId. For example, one reference value and two
	 * contextual values all carrying dependency id D end with both contextual values pointing at
	 * that reference.
	 */
	protected IBAHolder importIBA(IBAHolder holder, IxbElement element, Importer importer)
		throws WTException {

		PP("+++++ExpImpForIBAAttr/importIBA, IBAHolder: " + holder);

		Enumeration enumi = element.getElements("iba");
		HashMap dependencyIdMap = new HashMap();
		HashMap referenceValueMap = new HashMap();
		while (enumi.hasMoreElements()) {

			IxbElement IBAVAttrs = (IxbElement)enumi.nextElement();

			String ibaOid = IBAVAttrs.getValue("ibaOid");
            String dependencyId = IBAVAttrs.getValue("ibaDependencyId");

			// IBAValues supplies the path, type and value text read from the element.
			IBAValues iBAValues = new IBAValues(IBAVAttrs);
			AbstractValueView iBAVAttr_dv =  addIBAttribute(holder,
								ibaOid, iBAValues.getattrPath(),
									iBAValues.getattrType(),
										iBAValues.getattrValue(), importer);
			// A value that could not be added, or that has no dependency id, takes no part in
			// linking.
			if (null == iBAVAttr_dv || null == dependencyId || "".equals(dependencyId)) {
	            continue;
	        }
	        // One reference view is kept per dependency id; a later one with the same id replaces
	        // an earlier one. All other values are grouped in lists per id.
	        if (iBAVAttr_dv instanceof ReferenceValueDefaultView) {
	            referenceValueMap.put(dependencyId, (ReferenceValueDefaultView) iBAVAttr_dv);
	        } else {
	            ArrayList dependencyList = (ArrayList) dependencyIdMap.get(dependencyId);
	            if (dependencyList == null) {
	                dependencyList = new ArrayList();
	                dependencyIdMap.put(dependencyId, dependencyList);
	            }
	            dependencyList.add(iBAVAttr_dv);
	        }
		}

		// set the reference for those contextual IBA's
        DefaultAttributeContainer container;
        // Linking runs only when both groups are non-empty and the holder has a container. Only
        // AbstractContextualValueDefaultView values are linked, and each is updated in the
        // container after its reference is set.
        if (dependencyIdMap.size() > 0 
        		&& referenceValueMap.size() > 0
        				&& (container = (DefaultAttributeContainer) holder.getAttributeContainer()) != null) {
        	    ReferenceValueDefaultView referenceValueDV;
        	    ArrayList list;
        	    for (Iterator i_iter = referenceValueMap.keySet().iterator(); i_iter.hasNext(); ) { 
        	        String key = (String) i_iter.next();
            		referenceValueDV = (ReferenceValueDefaultView) referenceValueMap.get(key);
            		if((list = (ArrayList) dependencyIdMap.get(key)) != null)
                		for (Iterator j_iter = list.iterator(); j_iter.hasNext(); ) {
                    			AbstractValueView ibaVal = (AbstractValueView) j_iter.next();
                    			if (ibaVal instanceof AbstractContextualValueDefaultView) {
                        			try {
							((AbstractContextualValueDefaultView)ibaVal).
                                 				setReferenceValueDefaultView(referenceValueDV);
                        				container.updateAttributeValue(ibaVal);
                        			} catch (WTPropertyVetoException e) {
                            				throw new WTException(e);
                        			}
                    			}
                		}
        	    }
	        }

	       return holder;
	}

	public static AbstractAttributeDefinition getIBADefOfHierarchyID(String hierarchyID)
		throws WTException
	{
		try {
			// Definitions are queried by hierarchyID and the first result is returned.
			// LogHelper.assertValue checks that at least one came back and that it is an attribute
			// definition.
			QuerySpec qSpec = new QuerySpec(AbstractAttributeDefinition.class);
			SearchCondition sc = new SearchCondition(AbstractAttributeDefinition.class, "hierarchyID", "=", hierarchyID);
			qSpec.appendSearchCondition(sc);
			QueryResult qr = PersistenceHelper.manager.find(qSpec);
			LogHelper.assertValue(qr.size() != 0);
			AttributeHierarchyChild ibadef = (AttributeHierarchyChild)qr.nextElement();
			LogHelper.assertValue(ibadef instanceof AbstractAttributeDefinition);
			return (AbstractAttributeDefinition)ibadef;
		}
		catch(Exception e) {
			LogHelper.devExc(e, "getIBADefOfHierarchyID: hierarchyID=<" + hierarchyID + ">");
			if (e instanceof WTException) throw (WTException)e;
			throw new WTException(e);
		}
	}

	public static String getPathOfAttributeDefinition_WithoutOrganizer(AttributeHierarchyParent aDefinition)
		throws WTException
	{
		// This returns just the definition's name, or null when given an organizer.
		return getPathOfAttribute_DefinitionOrOrganizer(aDefinition, false);
	}

	public static String getPathOfAttribute_DefinitionOrOrganizer(AttributeHierarchyParent aDefinition, boolean includeOrganizer)
		throws WTException
	{
		try {
			// The path is built upward through parent organizers taken from the cache. A
			// definition "Len" under "Sub" under root "Root" gives "Root/Sub/Len". For an
			// organizer the same walk starts at the organizer itself and no name is appended.
			if (includeOrganizer) {
				AttributeOrganizer org;
				ObjectReference parentOrgRef;
				String aName = null;

				if (aDefinition instanceof AbstractAttributeDefinition) {
					aName = new String(((AbstractAttributeDefinition)aDefinition).getName());
					org = IBA_CACHE.getAttributeOrganizer(((AbstractAttributeDefinition)aDefinition).
						getDefinitionParentReference().getObjectId());
				}
				else if (aDefinition instanceof AttributeOrganizer) {
					org = (AttributeOrganizer) aDefinition;
				}
				else {
					// Any other class logs an error and yields null.
					LogHelper.devError("getPathOfAttribute_DefinitionOrOrganizer: unknown class="
										+ aDefinition.getClass());
					return null;
				}
				String fullpath = null;
				while (org != null) {
					fullpath = fullpath == null ? org.getName() : org.getName() + '/' + fullpath;
					parentOrgRef = org.getOrganizerParentReference();
					if (parentOrgRef == null) {
						break;
					}
					org = IBA_CACHE.getAttributeOrganizer(parentOrgRef.getObjectId());
				}
				if (aName != null) {
					fullpath = fullpath + '/' + aName;
				}
				return fullpath;
			}
			else if (aDefinition instanceof AbstractAttributeDefinition) {
				return ((AbstractAttributeDefinition)aDefinition).getName();
			}
			else if (aDefinition instanceof AttributeOrganizer) {
				return null;
			}
			else {
				LogHelper.devError("getPathOfAttribute_DefinitionOrOrganizer: unknown class=" + aDefinition.getClass());
			}
			return null;
		}
		catch(Exception e) {
			LogHelper.devExc(e, "getPathOfAttributeDefinition: " + aDefinition);
			if (e instanceof WTException)
				throw (WTException)e;
			throw new WTException(e); 
		}
	}

	/**
	 * The holder's stored IBAs are read into attrs as path -> Vector of String[3] {value text,
	 * definition oid, reference object id}. The return value is true when any contextual value
	 * carries a reference. The holder's container is refreshed through IBAValueHelper before it is
	 * read.
	 */
	private boolean getIBAttributes(IBAHolder holder, Hashtable attrs)
		throws WTException
	{
		Object value = null;
		boolean hasReferenceableObjID = false;
		try {
			holder = (IBAHolder)IBAValueHelper.service.refreshAttributeContainer(holder,
							IxbHndHelper.getContainerConstraintParameter(), null, null);
			DefaultAttributeContainer container = (DefaultAttributeContainer)holder.getAttributeContainer();
			if (container != null) {
				AbstractValueView[] values = container.getAttributeValues();
				for (int i = 0; i < values.length; i++) {
					value = values[i];
					AbstractAttributeDefinition attDef =
						getIBADefFromDefaultView((AttributeDefDefaultView)(values[i].getDefinition()));
					String depriID = IxbHndHelper.getObjectIdImage(attDef);
					String attPath =
						getPathOfAttributeDefinition_WithoutOrganizer(attDef);
					String valueAsString = null;
					String hyperURL = null;
					//If value is Contextual one,need its reference handled
					if (value instanceof AbstractContextualValueDefaultView) {
						valueAsString = ((AbstractContextualValueDefaultView)value).getValueAsString();
						ReferenceValueDefaultView rvdv = ((AbstractContextualValueDefaultView)value).
							getReferenceValueDefaultView();
						if(rvdv != null) {
							hasReferenceableObjID = true;
							hyperURL = rvdv.getObjectID().getStringValue();
						}
					}
					else if (value instanceof ReferenceValueDefaultView) {
						ReferenceValueDefaultView rvv = (ReferenceValueDefaultView)value;
						PP("  rvv.getLiteIBAReferenceable(): " + rvv.getLiteIBAReferenceable());
						if(rvv.getLiteIBAReferenceable() != null)
							valueAsString = "" + rvv.getLiteIBAReferenceable().getReferencedLiteObject().getObjectID();
						
						hyperURL = rvv.getObjectID().getStringValue();
					}
					// A value without text is written as the placeholder " ((null))". getAllIbas
					// turns that placeholder back into an empty string on import.
					if (valueAsString == null) {
						valueAsString = " ((null))";
					}
					// A type tail is appended after a comma. A ratio gets ",4.0" for denominator
					// 4.0. A unit gets its base unit when the text lacks it, plus the precision,
					// as in "12.0 m,3". A float gets ",6" for precision 6. A URL gets
					// ",description". The ratio, unit and float tails are cut at the last comma by
					// the export and compare code.
					if (value instanceof RatioValueDefaultView) {
						RatioValueDefaultView rv = (RatioValueDefaultView)value;
						double denominator = rv.getDenominator();
						valueAsString += "," + denominator;
					}
					else if (value instanceof UnitValueDefaultView) {
						UnitValueDefaultView uv = (UnitValueDefaultView)value;

						String baseUnit = ((UnitDefView)(uv.getDefinition())).
							getQuantityOfMeasureDefaultView().getBaseUnit();
						if (valueAsString.indexOf(" " + baseUnit) < 0) {
							valueAsString += " " + baseUnit;
						}
						int precision = uv.getPrecision();
						valueAsString += "," + precision;
					}
					else if (value instanceof FloatValueDefaultView) {
						FloatValueDefaultView fv = (FloatValueDefaultView)value;
						int precision = fv.getPrecision();
						valueAsString += "," + precision;
					}
					else if (value instanceof URLValueDefaultView) {
						URLValueDefaultView uv = (URLValueDefaultView)value;
						String description = uv.getDescription();
						valueAsString += "," + description;
					}
					// All values of one definition gather in one Vector, in container order.
					if (attrs.get(attPath) == null) {
						attrs.put(attPath, new Vector());
					}
					String[] valueoid = new String[3];
					valueoid[0] = valueAsString;
					valueoid[1] = depriID;
					valueoid[2] = hyperURL;
					((Vector)attrs.get(attPath)).addElement(valueoid);
				}
			}
		}
		catch(Exception e) {
			LogHelper.devExc(e, "getIBAAttribute: IBAholder=<" + holder + ">");
			if (e instanceof WTException)
				throw (WTException)e;
			throw new WTException(e);
		}
		return hasReferenceableObjID;
	}

	/** Method return an object of the AbstractAttributeDefinition type
	 *  which corresponds to a passed in
	 *    IBA definition view of type AttributeDefDefaultView (lightweight)
	 */
	public static AbstractAttributeDefinition getIBADefFromDefaultView(AttributeDefDefaultView ibaDefaultView)
		throws WTException
	{
		// The lightweight view is resolved to the heavyweight definition through the cache, by its
		// object id. A null view gives null.
		AbstractAttributeDefinition heavyWeight = null;
		if(ibaDefaultView != null) {
			heavyWeight = (AbstractAttributeDefinition)IBA_CACHE.getAttributeDefinition(ibaDefaultView.getObjectID());
		}
		return heavyWeight;
	}

	public static String getIbaDefType(String logicID, ExpImporter importer)
	   throws WTException {
		  try {
			 // This is the type name from the cached lookup, for example FloatValue. It is null
			 // when no definition exists.
			 return getAttrDefInfo(logicID, importer).typeName;
		  }
		  catch (Exception e) {
			 LogHelper.devExc(e, "getIbaDefType: name=<" + logicID + ">");
			 if (e instanceof WTException)
				throw (WTException)e;
			 throw new WTException(e);
		  }
	}

	public static String getIbaDefOid(String logicID, ExpImporter importer) throws WTException
	{
		// This returns the object id text of the cached definition for the path.
		AttrDefInfo attrInfo = getAttrDefInfo(logicID, importer);
		AbstractAttributeDefinition iba = attrInfo.attrDef;
		return IxbHndHelper.getObjectIdImage(iba);
	}

	
	protected AttrDefInfo getAttrDefInfo(String attrPath, ExpImporter importer, String oid)
		throws WTException
	{
		// The result depends only on attrPath and the context cache.
		AttrDefInfo adInfo = getAttrDefInfo(attrPath, importer);
		return adInfo;
	}

	// Looks up the definition info of an IBA path and caches it in the importer context
	private static AttrDefInfo getAttrDefInfo(String attrPath, ExpImporter importer) throws WTException
	{
		// The cache Hashtable is created in the context on first use, so it is shared by every
		// handler that uses the same importer or exporter.
		if (importer.generalContext.get(IBA_ATTR_DEF_INFO) == null) {
			importer.generalContext.put(IBA_ATTR_DEF_INFO, new Hashtable());
		}
		AttrDefInfo attrDef = (AttrDefInfo) ((Hashtable)importer.generalContext.get(IBA_ATTR_DEF_INFO)).get(attrPath);
		// A cached entry without a view, which includes a cached miss, is looked up again. A
		// definition created later in the same run can therefore still be found.
		if (attrDef == null || attrDef.attrDefView == null) {
			WTContainerRef containerRef = null;
			if (importer instanceof Importer) {
				// The container used to resolve the path comes from the Importer or the Exporter
				// variant of getContainerRef. Any other ExpImporter gets a null container.
				containerRef = ExpImpForIBADefinition.getContainerRef(attrPath, (Importer) importer);
			}
			else if (importer instanceof Exporter) {
				containerRef = ExpImpForIBADefinition.getContainerRef(attrPath, (Exporter) importer);
			}
			attrDef = new AttrDefInfo();
			try {
				AttributeDefDefaultView attDef_dv = ExpImpForIBADefinition.getAttributeDefDefaultView(attrPath, containerRef);
				// Definitions created earlier in this import are published under
				// NEW_IBA_DEFINITION_VIEW plus the path. They are used when the regular lookup
				// misses.
				if(attDef_dv == null && importer != null){ //for the new create IBADefinition in this importer
					attDef_dv = (AttributeDefDefaultView) importer.generalContext.get("NEW_IBA_DEFINITION_VIEW" + attrPath);
				}
				if (attDef_dv != null) {
					AbstractAttributeDefinition attDef = getIBADefFromDefaultView(attDef_dv);
					attrDef.exists = true;
					attrDef.attrDef = attDef;
					attrDef.attrDefView = attDef_dv;
					// The type name is the value class name after its last dot. "x.y.FloatValue"
					// gives "FloatValue", which is the form the type constants are compared
					// against.
					String attrType = attDef.getValueClassname();
					int lastIndex = attrType.lastIndexOf('.');
					if(lastIndex > 0)
						attrType = attrType.substring(lastIndex+ 1);
					attrDef.typeName = attrType;
					((Hashtable)importer.generalContext.get(IBA_ATTR_DEF_INFO)).put(attrPath, attrDef);
				}
				else {
					attrDef.exists = false;
					attrDef.attrDef = null;
					attrDef.attrDefView = null;
					((Hashtable)importer.generalContext.get(IBA_ATTR_DEF_INFO)).put(attrPath, attrDef);
				}
			}
			catch(Exception e) {
				// Every failure, including a WTException, is wrapped in a new WTException that has
				// the original as its cause.
				throw new WTException(e);
			}
		}
		return attrDef;
	}

	//Special method to assure, that dummy attrdef can be found in importer context
	private AttrDefInfo getAttrDefInfoByPathAndType(String attrPath, String typeName, Importer importer) throws WTException
	{
		// The method picks the definition class and an empty view for the type name.
		// AttributeOrganizer leaves the view null, and an unknown name logs an error and keeps a
		// null class.
		PP("   < < < < < entering AttrDefInfo/getAttrDefInfoByPathAndType: name is " + attrPath + "; type " + typeName);
		if (importer.generalContext.get(IBA_ATTR_DEF_INFO) == null) {
			importer.generalContext.put(IBA_ATTR_DEF_INFO, new Hashtable());
		}
		AttrDefInfo attDefInfo = (AttrDefInfo) ((Hashtable)importer.generalContext.get(IBA_ATTR_DEF_INFO)).get(attrPath);
		Class attrDef = null;
		AttributeDefDefaultView ibaDefView_dv = null;
		if (typeName.equals(STRING_VALUE)) {
			attrDef = StringDefinition.class;
			ibaDefView_dv = new StringDefView();
		}
		else if (typeName.equals(BOOLEAN_VALUE)) {
			attrDef = BooleanDefinition.class;
			ibaDefView_dv = new BooleanDefView();
		}
		else if (typeName.equals(INTEGER_VALUE)) {
			attrDef = IntegerDefinition.class;
			ibaDefView_dv = new IntegerDefView();
		}
		else if (typeName.equals(FLOAT_VALUE)) {
			attrDef = FloatDefinition.class;
			ibaDefView_dv = new FloatDefView();
		}
		else if (typeName.equals("RatioValue")) {
			attrDef = RatioDefinition.class;
			ibaDefView_dv = new RatioDefView();
		}
		else if (typeName.equals(URL_VALUE)) {
			attrDef = URLDefinition.class;
			ibaDefView_dv = new URLDefView();
		}
		else if (typeName.equals(TIMESTAMP_VALUE)) {
			attrDef = TimestampDefinition.class;
			ibaDefView_dv = new TimestampDefView();
		}
		else if (typeName.equals(UNIT_VALUE)) {
			attrDef = UnitDefinition.class;
			ibaDefView_dv = new UnitDefView();
		}
		else if (typeName.equals("AttributeOrganizer")) {
			attrDef = AttributeOrganizer.class;
			PP(">>>> Type is AttributeOrganizer!!");
		}
		else if (typeName.equals(REFERENCE_VALUE)) {
			attrDef = ReferenceDefinition.class;
			ibaDefView_dv = new ReferenceDefView();
		}
		else {
			LogHelper.devError("Unknown attribute definition class: " + typeName);
		}
		// The stored definition is queried by class and full path. When found, the empty view is
		// filled with its object id, names and hierarchy id, plus its quantity of measure for
		// units, and the entry cached for the path is marked as existing. That entry must already
		// be cached, which addIBAttribute ensures by calling getAttrDefInfo first.
		AbstractAttributeDefinition dummyIba = ExpImpForIBADefinition.queryIBADefinitionFromFullPath(attrDef, attrPath, importer, 
										ExpImpForIBADefinition.getContainerRef(attrPath, importer));
		//set a dummy IBAdefinition in this importer context.
		if(dummyIba != null) {
		   try {
				ibaDefView_dv.setObjectID(PersistenceHelper.getObjectIdentifier(dummyIba));      
				ibaDefView_dv.setDisplayName(dummyIba.getDisplayName());
				ibaDefView_dv.setHierarchyDisplayName(dummyIba.getHierarchyDisplayName());
				ibaDefView_dv.setHierarchyID(dummyIba.getHierarchyID());
				//Set QuantityOfMeasureDefaultView for real IBAUnitDefinition
				if (dummyIba instanceof UnitDefinition) {
					UnitDefinition unitDef = (UnitDefinition)dummyIba;
					UnitDefView newIbaDefView = (UnitDefView)ibaDefView_dv;
					QuantityOfMeasure qom = unitDef.getQuantityOfMeasure();
					QuantityOfMeasureDefaultView qomView = new QuantityOfMeasureDefaultView(qom.getName(), qom.getBaseUnitSymbol());
					PP("----qom name " + qom.getName() + "; qom.getBaseUnitSymbol() " + qom.getBaseUnitSymbol());
					newIbaDefView.setQuantityOfMeasureDefaultView(qomView);
				}
				attDefInfo.exists = true;
				attDefInfo.attrDef = dummyIba;
				attDefInfo.attrDefView = ibaDefView_dv;
				String attrType = dummyIba.getValueClassname();
				int lastIndex = attrType.lastIndexOf('.');
				if(lastIndex > 0)
					attrType = attrType.substring(lastIndex+ 1);
				attDefInfo.typeName = attrType;
				((Hashtable)importer.generalContext.get(IBA_ATTR_DEF_INFO)).put(attrPath, attDefInfo);
			}
			catch(Exception e) {
				LogHelper.devExc(e, "getAttrDefInfoByPathAndType: name=<" + attrPath + ">, type=<" + typeName + ">");
				if (e instanceof WTException)
					throw (WTException)e;
				throw new WTException(e);
			}
		}
		return attDefInfo;
	}

	// Collects the IBA values of the element and of its type definition, without the excluded ones
	private Enumeration getAllIbas(IxbElement element, Importer importer) throws WTException
	{
		// Values are collected in this order: the element's iba values, then the values from the
		// object's type definition. The array branch drops duplicates by AttrValueInfo.equals. At
		// the end, every value matching an excludedIba entry is removed.
		Vector allIbaDefValues = new Vector();
		Enumeration ibaElems = element.getElements("iba");
		while (ibaElems.hasMoreElements()) {
			IxbElement iBAAttrs = (IxbElement)ibaElems.nextElement();
			String ibaName = iBAAttrs.getValue("ibaPath");
			if (ibaName == null) {
				ibaName = iBAAttrs.getValue("ibaName");
			}
			String ibaType = iBAAttrs.getValue("ibaType");
			// A ratio value is rewritten to FloatValue inside the element itself, and a user log
			// entry is made for the current object. Later readers of the same element therefore
			// see the float type.
			if ("RatioValue".equals(ibaType)) {
				ibaType = FLOAT_VALUE;
				iBAAttrs.setValue("ibaType", ibaType);
				LogHelper.userLog("value_changed_ratio_to_float", importer.generalConflictSet.getCurrentObjectID());
			}
			String ibaValue = iBAAttrs.getValue("ibaValue");
			// A missing value and the export placeholder both become the empty string. A missing
			// oid also becomes empty.
			if (null == ibaValue || " ((null))".equals(ibaValue)) {
				ibaValue = "";
			}
			String ibaOid = iBAAttrs.getValue("ibaOid");
			if (null == ibaOid) {
				ibaOid = "";
			}
			String ibaPrecision = null;
			// Precision is read from the precision child, or else from unit/precision for the
			// other XML layout. Every other type passes null and so keeps the AttrValueInfo
			// default "10".
			if(ibaType.equals(UNIT_VALUE) || ibaType.equals(FLOAT_VALUE)) {
				ibaPrecision = iBAAttrs.getValue("precision");
				//check which syntax in XML
				if(ibaPrecision == null) {
					ibaPrecision = iBAAttrs.getValue("unit/precision");
				}
			}

			AttrValueInfo attrValueInfo = new AttrValueInfo(ibaName, ibaOid, ibaType, ibaValue, ibaPrecision);
			if (!allIbaDefValues.contains(attrValueInfo)) {
				allIbaDefValues.addElement(attrValueInfo);
			}
		}

		// The part of externalTypeId after the first bar is the type id, so "A|b.c.Type" gives
		// "b.c.Type". The admin cache lookup is discarded when the type is not associated with the
		// domain derived from the id. The type is then looked up by path in that domain, or in the
		// target container's domain.
		String typeDefOfObject = element.getValue("externalTypeId");
		if (typeDefOfObject != null && typeDefOfObject.trim().length() > 0 && !" ((null))".equals(typeDefOfObject)) {
			String externalTypeId = (typeDefOfObject.indexOf("|") > 0) ? typeDefOfObject.substring(typeDefOfObject.indexOf("|") + 1) : typeDefOfObject;
			TypeDefinitionDefaultView newTypeDefView = AdminTypeDefinitionCache.getInstance().getTypeDefinition(externalTypeId, true);
			if (newTypeDefView != null) {
				String internetDomain = ExpImpForTypeDefinitionAttr.getInternetDomainFromExternalTypeId(externalTypeId, importer);
				if (internetDomain != null) {
					if (!TypeDomainHelper.isAssociatedWith(externalTypeId, internetDomain, false, true)) {
						newTypeDefView = null;
					}
				}
			}
			if (newTypeDefView == null) {
				String typePath = (typeDefOfObject.indexOf("|") > 0)
					? typeDefOfObject.substring(typeDefOfObject.indexOf("|") + 1)
						: typeDefOfObject;
				String internetDomain = ExpImpForTypeDefinitionAttr.getInternetDomainFromExternalTypeId(typePath, importer);
				if (internetDomain == null) {
					// try to get the default internet domain
					internetDomain = TypeDomainHelper.getDomain(importer.getTargetContainerRef());
					if (internetDomain == null) {
						LogHelper.devError("  Internet domain can not be found for: " + typeDefOfObject);
					}
				}
				newTypeDefView = ExpImpForWTTypeDefinition.getTypeDefinitionDefaultViewByPath2(typePath.replace('|', '/'), internetDomain, true);
			}
			if (newTypeDefView != null) {
				try {
					// The found view is refreshed for the current locale before its attributes are
					// read.
					newTypeDefView = TypeAdminHelper.service.refreshTypeDefDefaultView(newTypeDefView, WTContext.getContext().getLocale());
				} catch(RemoteException ex) {
					throw new WTException(ex);
				}
			}
			if (newTypeDefView == null) {
				PP("   TypeDefinitionDefaultView can not be found: " + typeDefOfObject);
			}
			else {
				// Each attribute of the type contributes its values, with type and oid from the
				// cached definition lookup. Float and unit values get precision "10".
				AttributeTypeIdentifier[] atts = newTypeDefView.getAttributeTypeIdentifiers();
				if (atts != null) {
					for (int i = 0; i < atts.length; i++) {
						AttributeTypeIdentifier ati = atts[i];
						String attrPathName = ati.getAttributeName().replace('|', '/');
						Object value = newTypeDefView.get(ati);
						String className = newTypeDefView.get(ati).getClass().getName();
						String type = getIbaDefType(attrPathName, importer);
						String ibaOid = getIbaDefOid(attrPathName, importer);
						String precision = null;
						if(type.equals(FLOAT_VALUE) || type.equals(UNIT_VALUE)) {
							precision = "10";
						}
						if (value instanceof Object[]) {
							Object[] ibaVals = (Object[])value;
							for (int j = 0; j < ibaVals.length; j++) {
								String ibaValue = IxbHndHelper.getAttributeValueAsString(ibaVals[j]);
								// A URL rendered as "u(d)" becomes "u,d", the same form iba
								// elements use, so "site(home)" becomes "site,home". The last
								// character is dropped as the closing parenthesis.
								if(type.equals(URL_VALUE)) {
									int index = ibaValue.indexOf('(');
									if(index >= 0)
										ibaValue = ibaValue.substring(0,index) + "," + ibaValue.substring(index+1,ibaValue.length()-1);
								}
								AttrValueInfo attrValueInfo = new AttrValueInfo(attrPathName, ibaOid, type, ibaValue, precision);
								if (!allIbaDefValues.contains(attrValueInfo)) {
									allIbaDefValues.addElement(attrValueInfo);
								}
							}
						}
						else {
							String ibaValue = IxbHndHelper.getAttributeValueAsString(value);
							if(type.equals(URL_VALUE)) {
								int index = ibaValue.indexOf('(');
								if(index >= 0)
									ibaValue = ibaValue.substring(0,index) + "," + ibaValue.substring(index+1,ibaValue.length()-1);
							}
							allIbaDefValues.addElement(new AttrValueInfo(attrPathName, ibaOid, type, ibaValue, precision));
						}
					}
				}
			}
		}

		// the excluded ibas are removed from the collected values
		Enumeration enume = element.getElements("excludedIba");
		// Excluded entries are normalized the same way as iba values (placeholder to empty string,
		// precision lookup, URL form) so that equals can find the matching value. removeElement
		// takes out only the first equal value for each entry.
		while (enume.hasMoreElements()) {
			IxbElement ibaAttrs = (IxbElement)enume.nextElement();
			String ibaName = ibaAttrs.getValue("ibaPath");
			if (ibaName == null) {
				ibaName = ibaAttrs.getValue("ibaName");
			}
			String ibaType = ibaAttrs.getValue("ibaType");
			String ibaOid = ibaAttrs.getValue("ibaOid");
			String ibaValue = ibaAttrs.getValue("ibaValue");
			if (null == ibaValue || " ((null))".equals(ibaValue)) {
				ibaValue = "";
			}
			String ibaPrecision = null;
			if(ibaType.equals(UNIT_VALUE) || ibaType.equals(FLOAT_VALUE)) {
				ibaPrecision = ibaAttrs.getValue("precision");
				//check which syntax in XML
				if(ibaPrecision == null) {
					ibaPrecision = ibaAttrs.getValue("unit/precision");
				}
			}
			else if(ibaType.equals(URL_VALUE)) {
				int index = ibaValue.indexOf('(');
				if(index >= 0)
					ibaValue = ibaValue.substring(0,index) + "," + ibaValue.substring(index+1,ibaValue.length()-1);
			}
			AttrValueInfo attrValueInfo = new AttrValueInfo(ibaName, ibaOid, ibaType, ibaValue, ibaPrecision);
			if (allIbaDefValues.contains(attrValueInfo)) {
				allIbaDefValues.removeElement(attrValueInfo);
			}
		}

		return allIbaDefValues.elements();
	}

	private static void PP(String msg) {
		// This writes a development log line prefixed with the class name.
		LogHelper.devLog("ExpImpForIBAAttr: " + msg);
	}

	public void storeIbaSdasInXMLFiile(Object obj, IxbElement parentElement, Exporter exporter)
		throws WTException
	{
		PP("--- entering ExpImpForIBAAttr/storeIBASDAttributesInXMLFiile, obj: " + obj);
		// On the adapter-based export, IBA values and standard attribute values are written as iba
		// elements, IBAs first. An object that is neither an IBAHolder nor Typed writes nothing.
		if (obj instanceof IBAHolder
			&& obj instanceof wt.type.Typed) {
			Collection ibaValues = getIBAInfos((IBAHolder)obj, false).values();
			Collection sdaValues = getSDAInfos((wt.type.Typed)obj).values();
			this.addIbaSdaElementsToXML(parentElement, ibaValues, exporter, obj);
			this.addIbaSdaElementsToXML(parentElement, sdaValues, exporter, obj);
		}
		else if (obj instanceof IBAHolder) {
			Collection ibaValues = getIBAInfos((IBAHolder)obj, false).values();
			this.addIbaSdaElementsToXML(parentElement, ibaValues, exporter, obj);
		}
		else if (obj instanceof wt.type.Typed) {
			Collection sdaValues = getSDAInfos((wt.type.Typed)obj).values();
			this.addIbaSdaElementsToXML(parentElement, sdaValues, exporter, obj);
		}
	}

	private void addIbaSdaElementsToXML(IxbElement parentElement, Collection<AttrInfo> attrInfos,
		Exporter exporter, Object obj) throws WTException {
		// One iba element is written per value, with path, value, type, the qualifier when
		// present, and ibaCreateDefinition. Precision is written for float and unit types in
		// either naming, as a Java class name or an IBA type name.
		for(AttrInfo ai : attrInfos) {
			for(AttrValue av : ai.getValues()) {
				IxbElement attrElement = parentElement.addElement("iba");
	
				String attrType = ai.getType();
				if (attrType.equals(FloatingPoint.class.getName())
					|| attrType.equals(FloatingPointWithUnits.class.getName())
					|| attrType.equals(FLOAT_VALUE) || attrType.equals(UNIT_VALUE)) {
					attrElement.addValue("precision", av.getPrecision());
				}	
				attrElement.addValue("ibaPath", ai.getPath());
				attrElement.addValue("ibaValue", av.getAttrValue());
				attrElement.addValue("ibaType", ai.getType());
				if (ai.getTypeQualifier() != null) {
					attrElement.addValue("ibaTypeQualifier", ai.getTypeQualifier());
				}
				attrElement.addValue("ibaCreateDefinition", ai.isCreateDefinition());
			}
			// After an attribute's values, its definition may be queued for export and, for
			// references, the referenced objects exported.
			if (exporter.getContextData().isExportIBADefinition()) {
				if(ibaDefHandler == null)
				ibaDefHandler = (ExpImpForIBADefinition)exporter.ixbHandlersManager.
				  getClassExporterByClass(ExpImpForIBADefinition.class);
				ibaDefHandler.addIBADefinitionForExport(ai.getPath(), 
							 exporter);
			}
	
			if (ai.getType().equals(REFERENCE_VALUE)) {
				exportIBAReferenceClass(ai, exporter, obj);
			}
		}
	}

	private Map<String, AttrInfo> getIBAInfos(IBAHolder obj, boolean addIbaToAttrName)
	   throws WTException {
		  // IBA values are read through a PersistableAdapter. The inherited
		  // areObjsAttributesPreparedForExp flag chooses whether names come from the holder's
		  // container or from the adapter. All names are loaded in one call, and attributes whose
		  // value is null are left out.
		  Map<String,AttrInfo> ibaInfoMap = new LinkedHashMap<String,AttrInfo>();
	      PersistableAdapter pa = new PersistableAdapter((Persistable) obj,
	    		  									  null,
	    		  									  null,
	    		  									  null);

	      Map<String,String> ibaNames = areObjsAttributesPreparedForExp ?
	    		  getIbaNamesFromAttrContainer(obj) : getIbaNames(pa);
	      Set<String> ibaNamesKey = ibaNames.keySet();
	      pa.load(ibaNamesKey);

	      // Keys are external attribute forms. The AttrInfo path is the external hierarchy id,
	      // prefixed with IBA| when requested and not already prefixed.
	      for(String ibaExForm : ibaNamesKey) {
	    	  String ibaName = ibaNames.get(ibaExForm);

	    	  if (addIbaToAttrName && !ibaName.startsWith("IBA|")) {
	    		  ibaName = "IBA|" + ibaName;
	    	  }

	    	  Object ibaVal = pa.get(ibaExForm);
	    	  if(ibaVal != null) {
	    		  List<AttrValue> ibaValue = getIBAValue(ibaVal);
				  String ibaType = getIBADatatype(ibaVal);
	    		  String qualifier = getIBATypeQualifier(ibaName);
				  ibaInfoMap.put(ibaExForm, new AttrInfo(ibaName, ibaType, ibaValue, qualifier, false));
			  }
		  }
	      return ibaInfoMap;
	}

	private Map<String, String> getIbaNames(PersistableAdapter pa)
		throws WTException {
		Map<String,String> ibaNames = new HashMap<String,String>();
		// The SCA|ALL_IBAS entry is loaded through the adapter and read back as an
		// AttributeTypeIdentifierSet. Each identifier's external form is mapped to its external
		// hierarchy id, and a null set gives an empty map.
		String all_ibaNames = "SCA|ALL_IBAS";
		pa.load(new String[] {all_ibaNames});
		AttributeTypeIdentifierSet ibaTids = (AttributeTypeIdentifierSet) pa.get(all_ibaNames);
		if (ibaTids == null) {
			return ibaNames;
		}
		for (Iterator iter = ibaTids.iterator(); iter.hasNext(); ) {
			AttributeTypeIdentifier ati = (AttributeTypeIdentifier) iter.next();
			ibaNames.put(ati.toExternalForm(), getExternalHid(ati));
		}
		return ibaNames;
	}

	private Map<String, String> getIbaNamesFromAttrContainer(IBAHolder iBAHolder)
	   throws WTException
	{
	   // The same map is built from the definitions held in the container, each turned into an
	   // attribute identifier for the holder's type. Without a container the map is empty.
	   Map<String,String> ibaNames = new HashMap<String,String>();
	   TypeIdentifier typeid = TypedUtility.getTypeIdentifier(iBAHolder);
	   if(iBAHolder.getAttributeContainer() != null) {
			DefaultAttributeContainer container = (DefaultAttributeContainer) iBAHolder.getAttributeContainer();
			AttributeDefDefaultView[] iBAdefs = container.getAttributeDefinitions();

			for (int i = 0; i < iBAdefs.length; i++) {
				AttributeDefinitionReference adr = AttributeDefinitionReference.newAttributeDefinitionReference(iBAdefs[i]);
				AttributeTypeIdentifier ati = IBAModel.getIBAAttribute(adr, typeid);
				ibaNames.put(ati.toExternalForm(), getExternalHid(ati));
			}
      }
	  return ibaNames;
	}

	private String getExternalHid(AttributeTypeIdentifier ati) {
		// A plain IBA identifier gives its own external hierarchy id. An association identifier
		// gives the id of its context's reference type. Any other identifier gives null.
		if (ati instanceof InstanceBasedAttributeTypeIdentifier) {
			InstanceBasedAttributeTypeIdentifier ibati = (InstanceBasedAttributeTypeIdentifier) ati;
			return ibati.getExtHID();
		}
		else if (ati instanceof InstanceBasedAssociationTypeIdentifier) {
			InstanceBasedAssociationTypeIdentifier abati = (InstanceBasedAssociationTypeIdentifier) ati.getContext();
			IBRTypeIdentifier btid = (IBRTypeIdentifier) abati.getDataType();
			return btid.getExtHID();
		}
		else {
			return null;
		}
	}

	private List<AttrValue> getIBAValue(Object tivVal) {
		List<AttrValue> ibaValue = new ArrayList<AttrValue>();
		// An array gives one AttrValue per element and a single value gives one. Reference values
		// are turned into object identifiers first.
		if( tivVal.getClass().isArray()) {
			for(int i=0; i <  Array.getLength(tivVal); i++)
				ibaValue.add(getAttrValue(getReferenceValue(Array.get(tivVal, i))));
		}
		else
			ibaValue.add(getAttrValue(getReferenceValue(tivVal)));
		return ibaValue;
	}

	private Object getReferenceValue(Object val) {
		Object retVal = val;
		String datatype = getIBADatatype(val);
		// A TypeInstanceIdentifier is resolved to the persisted object's ObjectIdentifier, so that
		// id is what gets externalized as text. Other values pass through unchanged.
		if (datatype.equals(REFERENCE_VALUE)) {
			ObjectReference objRef = TypeIdentifierUtility.getObjectReference((TypeInstanceIdentifier) val);
			retVal = objRef.getObject().getPersistInfo().getObjectIdentifier();
		}

		return retVal;
	}

	private String getIBADatatype(Object val) {
		String ibaType = null;
		Object ibaVal = val;
		// For an array, the first element decides the type. A class that is not listed throws
		// IllegalStateException.
		if (ibaVal.getClass().isArray()) {
			ibaVal = Array.get(ibaVal, 0);
		}
		if (ibaVal instanceof String ) {
			ibaType = STRING_VALUE;
		} else if (ibaVal instanceof FloatingPoint) {
			ibaType = FLOAT_VALUE;
		} else if (ibaVal instanceof Long) {
			ibaType = INTEGER_VALUE;
		} else if (ibaVal instanceof Boolean) {
			ibaType = BOOLEAN_VALUE;
		} else if (ibaVal instanceof Hyperlink) {
			ibaType = URL_VALUE;
		} else if (ibaVal instanceof TypeInstanceIdentifier) {
			ibaType = REFERENCE_VALUE;
		} else if (ibaVal instanceof Timestamp) {
			ibaType = TIMESTAMP_VALUE;
		} else if (ibaVal instanceof FloatingPointWithUnits) {
			ibaType = UNIT_VALUE;
		} else {
			throw new IllegalStateException("Unknown IBA datatype for attribute object: " + ibaVal);
		}
		return ibaType;
	}

	/**
	 * A view class is mapped to the Java class name of its values. These are the same names
	 * getDatatypeFromIBADataType produces, so stored and XML types can be compared as class names.
	 */
	private String getDatatype(AttributeDefDefaultView iBAdef) {
		String ret = null;
		if (iBAdef instanceof StringDefView) {
			ret = String.class.getName();
		}
		else if (iBAdef instanceof FloatDefView) {
			ret = FloatingPoint.class.getName();
		}
		else if (iBAdef instanceof IntegerDefView) {
			ret = Long.class.getName();
		}
		else if (iBAdef instanceof BooleanDefView) {
			ret = Boolean.class.getName();
		}
		else if (iBAdef instanceof URLDefView) {
			ret = Hyperlink.class.getName();
		}
		else if (iBAdef instanceof ReferenceDefView) {
			ret = TypeInstanceIdentifier.class.getName();
		}
		else if (iBAdef instanceof TimestampDefView) {
			ret = Timestamp.class.getName();
		}
		else if (iBAdef instanceof UnitDefView) {
			ret = FloatingPointWithUnits.class.getName();
		}
		else {
			throw new IllegalStateException("Unknown IBA datatype for IBA view: " + iBAdef);
		}
		return ret;
	}

	private String getIBATypeQualifier(String iBAName)
		throws WTException {
		String qualifier = null;
		// A unit definition's qualifier is its quantity-of-measure name and a reference
		// definition's is its referenced class name. Every other definition, or a missing one,
		// gives null.
		if (iBAName.startsWith("IBA|")) {
			iBAName = iBAName.substring(iBAName.indexOf("|") + 1);
		}
		AttributeDefDefaultView iBAdef = getAttributeDefDefaultView(iBAName);
		if (iBAdef instanceof UnitDefView) {
			qualifier = ((UnitDefView) iBAdef).getQuantityOfMeasureDefaultView().getName();
		}
		else if (iBAdef instanceof ReferenceDefView) {
			qualifier = ((ReferenceDefView) iBAdef).getReferencedClassname();
		}
		return qualifier;
	}

	private AttributeDefDefaultView getAttributeDefDefaultView(String iBAName)
		throws WTException {
		try {
			// The IBA| prefix is removed before the path lookup. A RemoteException from the
			// service is wrapped.
			if (iBAName.startsWith("IBA|")) {
				iBAName = iBAName.substring(iBAName.indexOf("|") + 1);
			}
			return IBA_DEF_SERVICE.getAttributeDefDefaultViewByPath(iBAName);
		}
		catch (RemoteException rex) {
			throw new WTException(rex);
		}
	}

	private Map<String, AttrInfo> getSDAInfos(wt.type.Typed obj)
	   throws WTException {
		   // Standard attributes of the object's type are read through a PersistableAdapter. Null
		   // values, localized strings whose values are all null, and empty rich text are skipped.
		   // Each remaining attribute yields one AttrInfo keyed by its name, with one value and
		   // its type and qualifier.
		   Map<String,AttrInfo> sdaInfoMap = new LinkedHashMap<String,AttrInfo>();
		   TypeDefinitionReadView type_dv = getTypeView(obj);
	       Set<String> sdaADNames = getSDANames(type_dv);
	       PersistableAdapter pa = new PersistableAdapter(obj,
	    		  null,
	    		  null,
	    		  null);
	       pa.load(sdaADNames);
	       for(String sdaADName : sdaADNames) {
	    	   String sdaName = sdaADName;

	    	   Object sdaVal = pa.get(sdaADName);
	    	   if(sdaVal == null || (sdaVal instanceof LocalizedString && isNullLocalizedStrValue((LocalizedString)sdaVal))
	    		                 || (sdaVal instanceof HTMLText    && ((HTMLText)sdaVal).getRichText().isEmpty()))
	    		   continue;
				List<AttrValue> sdaValue = new ArrayList<AttrValue>();
				sdaValue.add(getAttrValue(sdaVal));
				String sdaType = getSDADatatype(sdaVal);
				String qualifier = getSDATypeQualifier(type_dv, sdaADName);

				AttrInfo sdaInfo = new AttrInfo(sdaName, sdaType, sdaValue, qualifier, false);
				sdaInfoMap.put(sdaADName, sdaInfo);
	       }
	       return sdaInfoMap;
   }
   
   private boolean isNullLocalizedStrValue(LocalizedString locStr) {
	   // The result is true when every locale value is null, and also when there are no values at
	   // all.
	   boolean isNull = true;
	   Collection<String> values = (Collection<String>) (Collection) locStr.getValues().values();
	   for (String value : values) {
		   if (value != null) {
			   isNull = false;
			   break;
		   }
	   }
	   return isNull;
   }

   private Set<String> getSDANames(TypeDefinitionReadView type_dv) throws WTException
   {
	   // Standard names are those of modeled attributes or associations whose attribute name
	   // matches the column pattern built for the type's class. A type whose class cannot be
	   // loaded throws.
	   Set<String> sdaNames = new HashSet<String>();
	   String classname = getTypeClassName(type_dv);
	   if (classname == null)
		   throw new WTException("Cannot find the type class name for " + type_dv.getName());
	   String regex = getSDAColumnRegEx(classname);
	   Set<AttributeTypeIdentifier> ats = (Set<AttributeTypeIdentifier>) (Set) type_dv.getAttributeTypeIdentifiers();
	   for (AttributeTypeIdentifier at : ats) {
		   if((at instanceof ModeledAttributeTypeIdentifier || at instanceof ModeledAssociationTypeIdentifier)
				   && at.getAttributeName().matches(regex)) {
			   AttributeDefinitionReadView attDef = type_dv.getAttribute(at);
			   sdaNames.add(attDef.getName());
		   }
	   }
	   return sdaNames;
   }

   private Set<String> getIBANames(TypeDefinitionReadView type_dv) throws WTException
   {
	   // These are the names of instance-based attributes that have an IBA reference view, each
	   // prefixed with IBA|.
	   Set<String> ibaNames = new HashSet<String>();
	   Set<AttributeTypeIdentifier> ats = (Set<AttributeTypeIdentifier>) (Set) type_dv.getAttributeTypeIdentifiers();
	   for (AttributeTypeIdentifier at : ats) {
		   if((at instanceof InstanceBasedAttributeTypeIdentifier || at instanceof InstanceBasedAssociationTypeIdentifier)) {
			   AttributeDefinitionReadView attDef = type_dv.getAttribute(at);
			   if(attDef.getIBARefView() != null)
				   ibaNames.add("IBA|" + attDef.getIBARefView().getName());
		   }
	   }
	   return ibaNames;
   }

   private String getTypeClassName(TypeDefinitionReadView type_dv) throws WTException
   {
	   // This is the class name derived from the type name, or null when no such class can be
	   // loaded.
	   WCTypeIdentifier wcId = (WCTypeIdentifier) type_dv.getTypeIdentifier();
	   String classname = wcId.getClassnameFromTypename();
	   try {
		   Class.forName(classname);
	   } catch(ClassNotFoundException ex) {
		   classname = null;
	   }
	   return  classname;
   }

   private String getSDAColumnRegEx(String classname)
   {
	   // For example, "a.b.Widget" gives the regular expression "typeInfoWidget\.ptc_.+". The
	   // backslash makes the dot match only a literal dot.
	   String regex = null;
	   int lastIndex = classname.lastIndexOf(".");
	   if (lastIndex > 0) {
		   classname = classname.substring(lastIndex + 1);
	   }
	   regex = "typeInfo" + classname + '\\' + ".ptc_" + ".+";
	   return regex;
   }

   private String getSDATypeQualifier(TypeDefinitionReadView type_dv, String anAttrName)
   {
	   // Only flexible attribute definitions get a qualifier: the QoM name for unit-typed ones,
	   // and the other_side_class property value for reference-typed ones.
	   String qualifier = null;
	   AttributeDefinitionReadView attrDef = type_dv.getAttributeByName(anAttrName);
	   if (LWCFlexAttDefinition.class.getName().equals(attrDef.getAttDefClass())) {
		   if (FloatingPointWithUnits.class.getName().equals(attrDef.getDatatype().getName())) {
			   QuantityOfMeasureDefaultView qomDV = (QuantityOfMeasureDefaultView) attrDef.getQoM();
			   if (qomDV != null) {
				   qualifier = qomDV.getName();
			   }
		   } else if (TypeInstanceIdentifier.class.getName().equals(attrDef.getDatatype().getName())) {
			   PropertyValueReadView otherSideClz = attrDef.getPropertyValueByName("other_side_class");
			   if (otherSideClz != null)
				   qualifier = otherSideClz.getValueAsString();
		   }
	   }
	   return qualifier;
   }
   
   public IBAHolder importIbaSda(Persistable obj,
		   						 IxbElement parentElement,
		   						 Importer importer) throws WTException {
	   // Typed holders import both IBAs and standard attributes, while other holders import IBAs
	   // only. The object is returned as it was given.
	   if (obj instanceof IBAHolder
		   && obj instanceof wt.type.Typed) {
		   storeIbaSdaValues((wt.type.Typed)obj, parentElement, importer);
	   } else if (obj instanceof IBAHolder) {
		   storeIbaValues((IBAHolder)obj, parentElement, importer);
	   }
	   return (IBAHolder) obj;
   }

   private void storeIbaSdaValues(wt.type.Typed obj,
		   						 IxbElement parentElement,
		   						 Importer importer) throws WTException {
	   // The names accepted as already known are the IBA|-prefixed IBA names plus the standard
	   // attribute names of the object's type.
	   TypeIdentifier typeId = TypeIdentifierUtility.getTypeIdentifier(obj);
	   TypeDefinitionReadView type_dv = TYPE_DEF_SERVICE.getTypeDefView(typeId);
	   Set<String> allAttNames = new HashSet<String>();
	   allAttNames.addAll(getIBANames(type_dv));
	   allAttNames.addAll(getSDANames(type_dv));

	   importAttrValues(obj, type_dv, allAttNames, parentElement, importer);
   }

   private void storeIbaValues(IBAHolder obj,
			 					IxbElement parentElement,
			 					Importer importer) throws WTException {
	 // Without a type view, the known names are the external attribute forms listed by the
	 // adapter.
	 PersistableAdapter pa = new PersistableAdapter((Persistable) obj,
			   null,
			   null,
			   null);
	 Map ibam = getIbaNames(pa);
	 importAttrValues(obj, null, ibam.keySet(), parentElement, importer);
	}

	private Map<String, AttrInfo> getXMLAttrInfos(IxbElement parentElement,
		boolean addIbaToAttrName, Importer importer) throws WTException {
		// Entries are grouped by path in document order. The first entry of a path fixes type,
		// qualifier and create flag, and later entries only add values. A missing
		// ibaCreateDefinition parses as false.
		Map<String,AttrInfo> attrInfoMap = new LinkedHashMap<String,AttrInfo>();
		Enumeration attrElems = parentElement.getElements("iba");
		String attrPath;
		while (attrElems.hasMoreElements()) {
			IxbElement attrElem = (IxbElement)attrElems.nextElement();
			String attrType = attrElem.getValue("ibaType");
			attrPath = attrElem.getValue("ibaPath");
			String attrValue = attrElem.getValue("ibaValue");
			String precision = attrElem.getValue("precision");
			String qualifier = attrElem.getValue("ibaTypeQualifier");
			String createDef = attrElem.getValue("ibaCreateDefinition");
			AttrValue av = new AttrValue(attrValue, precision);

			// When requested, IBA types get the IBA| prefix, which is the form importAttrValues
			// and the compare code use as keys.
			if (isIBA(attrType) && addIbaToAttrName) {
				attrPath = "IBA|" + attrPath;
			}

			if (attrInfoMap.get(attrPath) == null) {
				List<AttrValue> attrValues = new ArrayList<AttrValue>();
				attrValues.add(av);
				attrInfoMap.put(attrPath, new AttrInfo(attrPath, attrType, attrValues, qualifier, Boolean.parseBoolean(createDef)));
			} else {
				attrInfoMap.get(attrPath).addValue(av);
			}
		}
		return attrInfoMap;
	}

	private boolean isIBA(String attrType) {
		boolean isIba = false;
		// RatioValue is not in the list, so ratio entries keep their path without the prefix.
		if (attrType.equals(STRING_VALUE) ||
			attrType.equals(FLOAT_VALUE) ||
			attrType.equals(INTEGER_VALUE) ||
			attrType.equals(BOOLEAN_VALUE) ||
			attrType.equals(URL_VALUE) ||
			attrType.equals(REFERENCE_VALUE) ||
			attrType.equals(TIMESTAMP_VALUE) ||
			attrType.equals(UNIT_VALUE))
			isIba = true;
		return isIba;
	}

	private boolean isSameTypeQualifier(String dbQualifier, String xmlQualifier) {
		boolean isSame = false;
		// A null qualifier matches only another null.
		if (dbQualifier == null) {
			isSame = (xmlQualifier == null);
		} else {
			isSame = dbQualifier.equals(xmlQualifier);
		}
		return isSame;
	}

	private Object getAttrValue(AttrInfo pair, Importer importer) throws WTException  {
		Object retVal = null;
		// One value gives a scalar and several give an Object[], which importAttrValues treats as
		// multi-valued. Any conversion failure is logged with the attribute and rethrown as a
		// WTException.
		String datatype  = getDatatypeFromIBADataType(pair.getType());
		List<AttrValue> attrValue = pair.getValues();
		try {
			if (attrValue.size() == 1) {
				retVal = getAttrValue(datatype, attrValue.get(0), importer);
			}
			else {
				Object[] temp = new Object[attrValue.size()];
				for (int i = 0; i < attrValue.size(); i++) {
					temp[i] = getAttrValue(datatype, attrValue.get(i), importer);
				}
				retVal = temp;
			}
		} catch (Exception ex) {
			LogHelper.devExc(ex, "Exception in getImportingAttrValue, ob=<" + pair + ">");
			if (ex instanceof WTException)
				throw (WTException)ex;
			throw new WTException(ex);
		}
		return retVal;
	}

	private Object getAttrValue(String datatypeName, AttrValue av, Importer importer) throws WTException, ParseException {
		// An element without ibaValue converts to null.
		String iBAVAttrsValue = av.getAttrValue();
		if (iBAVAttrsValue == null) {
			return null;
		}
        String precision = av.getPrecision();
		Class clz = null;
		Object retVal = null;
		try {
			clz = Class.forName(datatypeName);
		} catch (ClassNotFoundException ex) {
			LogHelper.devError("Datatype: " + datatypeName + " is invalid.");
			throw new WTException(ex);
		}
		// FloatingPoint "2.5" with precision "3" gives FloatingPoint(2.5, 3).
		// FloatingPointWithUnits "12.0 m" with precision "3" gives a Unit of 12.0 in "m". Both
		// parse their precision and so need one in the XML.
		if ( FloatingPoint.class.isAssignableFrom(clz)) {
			// use Double instead of Float due to the precision loss on Float
			double fltVal = Double.parseDouble(iBAVAttrsValue);
			int precis = Integer.parseInt(precision);
			retVal = new FloatingPoint(fltVal, precis);
		} else if( FloatingPointWithUnits.class.isAssignableFrom(clz)) {
			String newVal = iBAVAttrsValue;
			int where1 = newVal.indexOf(" ");
			double val = Double.parseDouble(newVal.substring(0, where1));
			String unit = newVal.substring(where1+1);
			int precis = Integer.parseInt(precision);
			Unit ut = new Unit(val,precis, unit);
			retVal = new FloatingPointWithUnits(ut);
		} else if ( Boolean.class.isAssignableFrom(clz)) {
			retVal = Boolean.valueOf(iBAVAttrsValue);
		} else if ( Timestamp.class.isAssignableFrom(clz)) {
			retVal = Timestamp.valueOf(iBAVAttrsValue);
		} else if ( Long.class.isAssignableFrom(clz)) {
			retVal = Long.valueOf(iBAVAttrsValue);
		} else if ( TypeInstanceIdentifier.class.isAssignableFrom(clz)) {
			// A reference is taken from the LITE_IBA_REFERENCEABLE context entry for the value
			// text. It is turned into a type instance identifier built from the referenced
			// object's class name and id.
			LiteIBAReferenceable ibar = (LiteIBAReferenceable) importer.generalContext.get("LITE_IBA_REFERENCEABLE" + iBAVAttrsValue);
			if (ibar == null) {
				LogHelper.devError("Can not add ReferenceValue to IBAHolder because LiteIBAReferenceable does not exist.");
			}
			ObjectIdentifier oid = ibar.getReferencedLiteObject().getObjectID();
			retVal = TypedUtility.getTypeInstanceIdentifier("WCTYPE|" + oid.getClassname() +
				"~~" + "WCP|" + oid.getId() + "|-1");
		} else {
			// Every remaining datatype is parsed by DataTypesExternalizer.fromString.
			retVal = DataTypesExternalizer.fromString(av.getAttrValue(), datatypeName, null);
		}

		return retVal;
	}

	private AttrValue getAttrValue(Object element)  {
		String value = null;
		String precision = null;
		// This is the reverse of the conversion above. FloatingPoint 2.5 with precision 3 gives
		// "2.5" and "3". A unit value gives "number units" with its precision. The other types
		// carry no precision.
		if (element instanceof FloatingPoint) {
			value = Double.toString(((FloatingPoint)element).getValue());
			precision = Integer.toString(((FloatingPoint)element).getPrecision());
		} else if ( element instanceof FloatingPointWithUnits) {
			value = Double.toString(((FloatingPointWithUnits)element).getValue()) + " " +
				((FloatingPointWithUnits)element).getUnits();
			precision = Integer.toString(((FloatingPointWithUnits)element).getPrecision());
		} else if ( element instanceof Boolean) {
			value = ((Boolean)element).toString();
		} else if ( element instanceof Timestamp) {
			value = ((Timestamp)element).toString();
		} else if ( element instanceof Long) {
			value = ((Long)element).toString();
		} else {
			value = DataTypesExternalizer.toString(element, null);
		}
		return new AttrValue(value, precision);
	}

	private String getDatatypeFromIBADataType(String ibaType) {
		String dataType = null;
		if (ibaType.equals(STRING_VALUE)) {
			dataType = String.class.getName();
		}
		else if (ibaType.equals(FLOAT_VALUE)) {
			dataType = FloatingPoint.class.getName();
		}
		else if (ibaType.equals(INTEGER_VALUE)) {
			dataType = Long.class.getName();
		}
		else if (ibaType.equals(BOOLEAN_VALUE)) {
			dataType = Boolean.class.getName();
		}
		else if (ibaType.equals(URL_VALUE)) {
			dataType = Hyperlink.class.getName();
		}
		else if (ibaType.equals(REFERENCE_VALUE)) {
			dataType = TypeInstanceIdentifier.class.getName();
		}
		else if (ibaType.equals(TIMESTAMP_VALUE)) {
			dataType = Timestamp.class.getName();
		}
		else if (ibaType.equals(UNIT_VALUE)) {
			dataType = FloatingPointWithUnits.class.getName();
		}
		else {
			// An unknown name passes through unchanged. That is how standard attributes, which are
			// already typed by Java class name, keep their type.
			dataType = ibaType;
		}
		return dataType;
	}

	private String getDatatype(String attrPath, TypeDefinitionReadView type_dv) throws WTException {
		String datatype = null;
		// An IBA| name takes its datatype from the definition view. Other names take it from the
		// type view's attribute, and without a type view the result is null.
		if (attrPath.startsWith("IBA|")) {
			AttributeDefDefaultView iBAdef = getAttributeDefDefaultView(attrPath);
			datatype = getDatatype(iBAdef);
		} else if (type_dv != null) {
			datatype = type_dv.getAttributeByName(attrPath).getDatatype().getName();
		}
		return datatype;
	}

	private String getSDADatatype(Object attrValue)
	{
		String datatype = attrValue.getClass().getName();
		// Timestamp subclasses are reported as java.sql.Timestamp so they match the name
		// getDatatypeFromIBADataType gives TimestampValue.
		if (attrValue instanceof Timestamp) {
			datatype = Timestamp.class.getName();
		}
		return datatype;
	}

	private String getQOM(String attrPath, TypeDefinitionReadView type_dv) throws WTException {
		String qom = null;
		// An IBA| name looks up the definition in the cache by the name after the bar, and only
		// unit definitions yield a QoM. Other names take the QoM of the type view's attribute.
		if (attrPath.startsWith("IBA|")) {
			String admin_portal_name = attrPath.substring(attrPath.indexOf("|") + 1);
			AttributeDefinition aDef = IBA_CACHE.getAttributeDefinition(admin_portal_name);
			if (aDef instanceof UnitDefinition) {
				qom = ((UnitDefinition)aDef).getQuantityOfMeasure().getName();
			}
		}
		else if (type_dv != null) {
			QuantityOfMeasureDefaultView qomDV = (QuantityOfMeasureDefaultView)
				type_dv.getAttributeByName(attrPath).getQoM();
			if (qomDV != null) {
				qom = qomDV.getName();
			}
		}
		return qom;
	}

	private void importAttrValues(Object obj, TypeDefinitionReadView type_dv,
		Set<String> allAttNames, IxbElement parentElement, Importer importer)
		throws WTException {
		// Every XML attribute is converted and checked against the stored definition, and its
		// value is collected under the name the adapter expects. All values are then loaded, set
		// and applied in one pass at the end.
		PersistableAdapter pa = new PersistableAdapter((Persistable) obj,
		   								null,
		   								null,
		   								null);
		Map<String,Object> attrValues = new LinkedHashMap<String,Object>();

		Map<String,AttrInfo> attrInfos = this.getXMLAttrInfos(parentElement, true, importer);

		for(String attrPath : attrInfos.keySet()) {
			AttrInfo attrInfo = attrInfos.get(attrPath);
			String xmlDatatype = getDatatypeFromIBADataType(attrInfo.getType());
			String xmlQOM = attrInfo.getTypeQualifier();
			Object attrValue = getAttrValue(attrInfo, importer);

			boolean isMatValue = false;
			if (attrValue != null) {
				isMatValue = attrValue.getClass().isArray();
			}

			// getSameAttrName matches names with or without the IBA| prefix.
			String aName = getSameAttrName(attrPath, allAttNames);
			if (aName != null) {
				String dbDatatype = getDatatype(aName, type_dv);
				String dbQOM = getQOM(aName, type_dv);

				// An IBA unit or reference written without a qualifier takes it from the
				// definition. The definition is looked up by path, then by the path with the
				// domain added, then among definitions created in this import.
				if (attrPath.startsWith("IBA|") &&
					(xmlDatatype.equals(FloatingPointWithUnits.class.getName()) ||
					 xmlDatatype.equals(TypeInstanceIdentifier.class.getName())) &&
					xmlQOM == null) {
					AttributeDefDefaultView iBAdef = getAttributeDefDefaultView(attrPath);
					if(iBAdef == null) {
						String ibaPathWithDomain = getIbaPathWithDomain(attrPath.substring(attrPath.indexOf("|") + 1), importer);
						iBAdef = getAttributeDefDefaultView(ibaPathWithDomain);
						if(iBAdef == null){ //for the new create IBADefinition in this importer
							iBAdef = (AttributeDefDefaultView) importer.generalContext.get("NEW_IBA_DEFINITION_VIEW" + ibaPathWithDomain);
						}
					}
					if (iBAdef != null && iBAdef instanceof UnitDefView) {
						xmlQOM = ((UnitDefView)iBAdef).getQuantityOfMeasureDefaultView().getName();
					}
					if (iBAdef != null && iBAdef instanceof ReferenceDefView) {
						xmlQOM = ((ReferenceDefView) iBAdef).getReferencedClassname();
					}
				}
				// Multiple values for a standard attribute are reported, and a type or qualifier
				// mismatch is reported through getParams. The value is collected in both cases.
				if (isMatValue && !aName.startsWith("IBA|")) {
					Object[] params = {aName, "MultiValue IBA", "Standard Atrribute"};
					LogHelper.userError(IXB_RESOURCE, "invalid_datatype", params);
				}
				else if (!dbDatatype.equals(xmlDatatype) ||
						!isSameTypeQualifier(dbQOM, xmlQOM)) {
					Object[] params = getParams(aName, xmlDatatype, xmlQOM, dbDatatype, dbQOM);
					LogHelper.userError(IXB_RESOURCE, "invalid_datatype", params);
				}
				attrValues.put(getAttrNameToLoad(aName, xmlQOM), attrValue);
			}
			else {
				// For an unknown name, the definition is looked up by path, then by
				// domain-qualified path, then among definitions created in this import. A found
				// definition is refreshed and its IBA| name is used.
				AttributeDefDefaultView iBAdef = getAttributeDefDefaultView(attrPath);
				if(iBAdef == null) {
					//If no attribute definition view is returned, make a call to get the attribute definition view by domain + path
					String attrPathToCheck = attrPath.startsWith("IBA|") ? attrPath.substring(attrPath.indexOf("|") + 1) : attrPath;
					String ibaPathWithDomain = getIbaPathWithDomain(attrPathToCheck, importer);
					iBAdef = getAttributeDefDefaultView(ibaPathWithDomain);
					if(iBAdef == null) {//for the new create IBADefinition in this importer
						iBAdef = (AttributeDefDefaultView) importer.generalContext.get("NEW_IBA_DEFINITION_VIEW" + ibaPathWithDomain);
					}
				}
				if (iBAdef != null) {
					String dbDatatype = null;
					try {
						iBAdef = IBA_DEF_SERVICE.refreshAttributeDefDefaultView(iBAdef);
					}
					catch(RemoteException rex) {
						throw new WTException(rex);
					}
					dbDatatype = getDatatype(iBAdef);
					String dbQOM = null;
					if (dbDatatype.equals(FloatingPointWithUnits.class.getName()) ||
						dbDatatype.equals(TypeInstanceIdentifier.class.getName())) {
						// The stored qualifier is retried with the domain-qualified path when the
						// plain path gives none.
						dbQOM = getIBATypeQualifier(attrPath);
						if (dbQOM == null) {
							dbQOM = getIBATypeQualifier(getIbaPathWithDomain(attrPath.startsWith("IBA|") ? attrPath.substring(attrPath.indexOf("|") + 1) : attrPath, importer));
						}
					}
					if (attrPath.startsWith("IBA|") &&
						(xmlDatatype.equals(FloatingPointWithUnits.class.getName()) ||
						 xmlDatatype.equals(TypeInstanceIdentifier.class.getName())) &&
						xmlQOM == null) {
						xmlQOM = dbQOM;
					}

					if (!dbDatatype.equals(xmlDatatype) ||
						!isSameTypeQualifier(dbQOM, xmlQOM)) {
						Object[] params = getParams(attrPath, xmlDatatype, xmlQOM, dbDatatype, dbQOM);
						LogHelper.userError(IXB_RESOURCE, "invalid_datatype", params);
					}
					aName = "IBA|" + iBAdef.getName();
					attrValues.put(getAttrNameToLoad(aName, xmlQOM), attrValue);
				}
				else if (attrInfo.isCreateDefinition()) {
					// When the XML asks for it, the definition is created under the imported
					// organizer and the value is stored under its new name.
					AttributeOrgDefaultView org = getImportedAttrOrganizer();
					iBAdef = importIBADefinition(org, attrInfo);
					attrValues.put(getAttrNameToLoad("IBA|" + iBAdef.getName(), xmlQOM), attrValue);
				}
				else {
					// Otherwise the attribute is reported as unknown through the IXB resource.
					Object[] params = {attrPath};
					LogHelper.userError(IXB_RESOURCE, "0", params);
				}
			}
		}
		Set<String> keys = attrValues.keySet();
		// The adapter loads every collected name before set is called for each of them. apply runs
		// once at the end.
		pa.load(keys);
		for(String key : keys) {
			pa.set(key, attrValues.get(key));
		}
		pa.apply();
	}


	private String getAttrNameToLoad(String attrName, String qualifier) {
		// A qualifier that names a loadable class turns an IBA name into the reference form.
		// "IBA|Ref" with "x.y.Part" gives "IBA|holder@IBRTYPE|Ref~IBA|value^WCTYPE|x.y.Part".
		// Standard names, and qualifiers that are not loadable class names, leave the name as it
		// is.
		if (qualifier == null) {
			return attrName;
		}
		else {
			try {
				Class.forName(qualifier);
				if (!attrName.startsWith("IBA|")) {
					return attrName;
				}
				String ibdRefId = attrName.substring(attrName.indexOf("|") + 1);
				return "IBA|holder@IBRTYPE|" + ibdRefId + "~IBA|value^WCTYPE|" + qualifier;
			}
			catch (ClassNotFoundException cnfe) {
				return attrName;
			}
		}
	}

	private Object[] getParams(String iba,
							   String xmlType,
							   String xmlQom,
							   String dbType,
							   String dbQom) {
		String importType = null,
			   dbQomType = null;
		// Qualifiers are appended to both types only when at least one side has one. For example,
		// the message then shows "T, q" against "T, null".
		if (dbQom == null && xmlQom == null) {
			importType = xmlType;
			dbQomType = dbType;
		}
		else {
			importType = xmlType + ", " + xmlQom;
			dbQomType = dbType + ", " + dbQom;
		}
		return new Object[] { iba, importType, dbQomType };
	}

	private String getSameAttrName(String attrName, Set<String> allAttNames) {
		String retName = null;
		// "IBA|Len" with a set holding "Len" returns "Len". "Len" with a set holding "IBA|Len"
		// returns "IBA|Len". No match gives null.
		if (allAttNames.contains(attrName)) {
			retName = attrName;
		}
		else if (attrName.startsWith("IBA|") && allAttNames.contains(attrName.substring(attrName.indexOf("|") + 1))) {
			retName = attrName.substring(attrName.indexOf("|") + 1) ;
		}
		else if (!attrName.startsWith("IBA|") && allAttNames.contains("IBA|" + attrName)) {
			retName = "IBA|" + attrName;
		}
		return retName;
	}

	private AttributeOrgDefaultView getImportedAttrOrganizer()
		throws WTException {
		try {
			// While holding the lock, the method looks for the root organizer IMPORTED$$ORGANIZER
			// and creates it in the exchange domain when it is missing. The finally block releases
			// the lock on every path.
			attributeOrganizerImportLock.lock();

			AttributeOrgDefaultView importedAttrOrg = getImportedAttrOrganizerFromRoots();
			if (importedAttrOrg == null) {
				importedAttrOrg = new AttributeOrgDefaultView(IMPORTED_ATTRIBUTE_ORGANIZER,
					IMPORTED_ATTRIBUTE_ORGANIZER, IMPORTED_ATTRIBUTE_ORGANIZER, null);
				String internetDomain = TypeDomainHelper.getExchangeDomain();
				importedAttrOrg = IBA_DEF_SERVICE.createAttributeOrganizer(internetDomain, importedAttrOrg);
			}
			return importedAttrOrg;
		}
		catch (RemoteException rex) {
			throw new WTException(rex);
		}
		finally {
			attributeOrganizerImportLock.unlock();
		}
	}

	private AttributeOrgDefaultView getImportedAttrOrganizerFromRoots()
		throws WTException {
		try {
			// This returns the first root organizer with that name, or null.
			for (AttributeOrgNodeView orgNode : IBA_DEF_SERVICE.getAttributeOrganizerRoots()) {
				if (orgNode.getName().equals(IMPORTED_ATTRIBUTE_ORGANIZER)) {
					return IBA_DEF_SERVICE.getAttributeOrgDefaultView(orgNode);
				}
			}
			return null;
		}
		catch (RemoteException rex) {
			throw new WTException(rex);
		}
	}

	private AttributeDefDefaultView importIBADefinition(AttributeOrgDefaultView attributeOrg, AttrInfo attInfo)
		throws WTException {
		try {
			// While holding the lock, the method returns the existing definition for the path
			// without its IBA| prefix, or creates one under the given organizer.
			ibaDefinitionsImportLock.lock();

			String fullIbaPath = attInfo.getPath();
			if (fullIbaPath.startsWith("IBA|")) {
				fullIbaPath = fullIbaPath.substring(fullIbaPath.indexOf("|") + 1);
			}

			AttributeDefDefaultView iBA = getAttributeDefDefaultView(fullIbaPath);
			if (iBA == null) {
				AttributeDefDefaultView ibaDefView = getAttrDefDefaultView(attributeOrg, attInfo);
				iBA = IBA_DEF_SERVICE.createAttributeDefinition(ibaDefView);
			}
			return iBA;
		}
		catch (RemoteException rex) {
			throw new WTException(rex);
		}
		finally {
			ibaDefinitionsImportLock.unlock();
		}
	}

	private AttributeDefDefaultView getAttrDefDefaultView(AttributeOrgDefaultView attributeOrg, AttrInfo attInfo)
		throws WTException {
		AttributeDefDefaultView viewData = null;

		String attrPath = attInfo.getPath();
		String attrType = attInfo.getType();
		String qualifier = attInfo.getTypeQualifier();

		// Both Java class names and IBA type names are accepted. The unsaved view uses the
		// attribute path as name, display name and logical identifier.
		if (attrType.equals(String.class.getName()) ||
			attrType.equals(STRING_VALUE)) {
			viewData = new StringDefView(attrPath, attrPath, attrPath, attributeOrg);
		}
		else if (attrType.equals(FloatingPoint.class.getName()) ||
				 attrType.equals(FLOAT_VALUE)) {
			viewData = new FloatDefView(attrPath, attrPath, attrPath, attributeOrg);
		}
		else if (attrType.equals(Long.class.getName()) ||
				 attrType.equals(INTEGER_VALUE)) {
			viewData = new IntegerDefView(attrPath, attrPath, attrPath, attributeOrg);
		}
		else if (attrType.equals(Boolean.class.getName()) ||
				 attrType.equals(BOOLEAN_VALUE)) {
			viewData = new BooleanDefView(attrPath, attrPath, attrPath, attributeOrg);
		}
		else if (attrType.equals(Hyperlink.class.getName()) ||
				 attrType.equals(URL_VALUE)) {
			viewData = new URLDefView(attrPath, attrPath, attrPath, attributeOrg);
		}
		else if (attrType.equals(TypeInstanceIdentifier.class.getName()) ||
			attrType.equals(REFERENCE_VALUE)) {
			viewData = new ReferenceDefView(attrPath, attrPath, attrPath, attributeOrg, qualifier);
		}
		else if (attrType.equals(Timestamp.class.getName()) ||
				 attrType.equals(TIMESTAMP_VALUE)) {
			viewData = new TimestampDefView(attrPath, attrPath, attrPath, attributeOrg);
		}
		else if (attrType.equals(FloatingPointWithUnits.class.getName()) ||
				 attrType.equals(UNIT_VALUE)) {
			// A unit definition needs the base unit taken from the first value, and a QoM named by
			// the qualifier, which is looked up or created.
			String baseUnit = getBaseUnit(attInfo);
			if (baseUnit != null) {
				QuantityOfMeasureDefaultView qom = getQOM(qualifier, baseUnit);
				viewData = new UnitDefView(attrPath, attrPath, attrPath, attributeOrg, qom);
			}
			else {
				throw new WTException("No unit value for the given attribute: " + attInfo);
			}
		}
		else {
			throw new IllegalStateException("Unsupported IBA datatype for the imported attribute object: " + attInfo);
		}

		if (viewData != null) {
			try {
				viewData.setDisplayName(attrPath);
				viewData.setLogicalIdentifier(attrPath);
			} catch (WTPropertyVetoException ex) {
				throw new WTException(ex);
			}
		}

		return viewData;
	}

	private QuantityOfMeasureDefaultView getQOM(String uomName, String baseUnitName)
		throws WTException {
		try {
			// The named quantity of measure is returned when it exists. Otherwise it is created
			// with the given base unit.
			QuantityOfMeasureDefaultView uom = UnitsHelper.service.getQuantityOfMeasureDefaultView(uomName);
			if (uom == null) {
				uom = new QuantityOfMeasureDefaultView(uomName, baseUnitName);
				uom = UnitsHelper.service.createQuantityOfMeasure(uom);
			}
			return uom;
		}
		catch (RemoteException rex) {
			throw new WTException(rex);
		}
	}

	private String getBaseUnit(AttrInfo attInfo)
		throws WTException {
		// This returns the text after the first space of the first value, so "12.0 m" gives "m".
		// No values give null, and a value without a space is returned whole.
		if (attInfo.getValues().size() == 0) {
			return null;
		}
		try {
			String unitValue = attInfo.getValues().get(0).getAttrValue();
			return unitValue.substring(unitValue.indexOf(" ") + 1);
		}
		catch (Exception ex) {
			throw new WTException(ex);
		}
	}

	public void compareAttributesAndAddConflicts(Object ob,
										  IxbElement element,
										  Importer importer,
										  HashMap<String, String> modifiedAttrsMap,
										  HashMap<String, String> unmodifiedAttrsMap,
										  boolean makeConflicts) throws WTException {
		// On the adapter-based path, stored IBA and standard attributes are compared with XML
		// attributes under the same IBA|-prefixed names. The same partial-import check as in the
		// legacy comparison applies first.
		if (!(isElementValid(element, importer))) {
			return;
		}

		String actionName = IxbHndHelper.getActionName(element, importer);
		boolean isErrorSeverity = !(actionName.equals("PickExistingObject") ||
		   								actionName.equals("ImportNonVersionedAttr"));
		if (ob != null) {
			if (modifiedAttrsMap == null) {
				modifiedAttrsMap = new HashMap<String, String>();
			}
			if (unmodifiedAttrsMap == null) {
				unmodifiedAttrsMap = new HashMap<String, String>();
			}

			String oid = importer.generalConflictSet.getCurrentObjectID();

			 // let's collect all IBAs from the DB
			Map objInfos = getObjectAttrInfos((Persistable)ob, true);
			Map xmlInfos = getXMLAttrInfos(element, true, importer);
			for (String atName : (Set<String>) xmlInfos.keySet()) {
				AttrInfo xmlAttInfo = (AttrInfo)xmlInfos.get(atName);
				// XML attributes the object lacks are skipped. A definition-not-found conflict is
				// added only when conflicts are wanted, no definition exists, and the XML does not
				// ask for one to be created.
				if (!objInfos.containsKey(atName)) {
					if (!makeConflicts) {
						continue;
					}
					AttributeDefDefaultView iBAdef = getAttributeDefDefaultView(atName);
					if (iBAdef == null && !xmlAttInfo.isCreateDefinition()) {
						IXBImpConflict ic = new IXBImpConflict(
						 "wt.ixb.publicforhandlers.imp.IXBImpConflictRB", IXBImpConflictRB.IBA_DEFINITION_NOT_FOUND,
						   new Object[] {atName}, oid, false);
						importer.generalConflictSet.addConflict(IXBConflictType.IBA_DEFINITION_NOT_FOUND, ic, element, importer, null);
					}
					continue;
				}

				// Types are compared as Java class names. The message adds the qualifiers to both
				// sides.
				String xmlDatatype = getDatatypeFromIBADataType(xmlAttInfo.getType());
				String xmlQOM = xmlAttInfo.getTypeQualifier();

				AttrInfo objAttInfo = (AttrInfo)objInfos.get(atName);
				String dbDatatype = getDatatypeFromIBADataType(objAttInfo.getType());
				String dbQOM = objAttInfo.getTypeQualifier();

				if ((!dbDatatype.equals(xmlDatatype) ||
					!isSameTypeQualifier(dbQOM, xmlQOM)) && makeConflicts) {
					String importType = xmlDatatype + ", " + xmlQOM;
					String dbQomType = dbDatatype + ", " + dbQOM;
					IXBImpConflict ic = new IXBImpConflict(
						"wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
						IXBImpConflictRB.EXISTING_OBJECT_IBA_TYPE_CONFLICT,
						new Object[] {atName, oid, importType, dbQomType},
							oid, false);
					importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_IBA_TYPE_CONFLICT, ic, element, importer, null);
				}

				// let's compare values
				List xmlValues = (List)xmlAttInfo.getValues();
				List dbValues = (List)objAttInfo.getValues();
				// When the lists differ and the XML has at least as many values, the XML values
				// that are not stored are reported as fewer: XML [a, b] against stored [a] reports
				// [b]. Otherwise the stored values missing from the XML are reported as more.
				if (!areSameAttrValues(xmlValues, dbValues)) {
					if (makeConflicts) {
						if (xmlValues.size() > dbValues.size() || xmlValues.size() == dbValues.size()) {
							List diffValues = new ArrayList(xmlValues);
							for (AttrValue dbValue : (List<AttrValue>)dbValues) {
								if (diffValues.contains(dbValue)) {
									diffValues.remove(dbValue);
								}
							}
							IXBImpConflict ic = new IXBImpConflict(
							   "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"has_fewer_iba_value",
								   new Object[] {atName, oid, diffValues},
									oid, isErrorSeverity);
							importer.generalConflictSet.addConflict(IXBConflictType.EXISTING_OBJECT_HAS_FEWER_IBA_VALUE, ic, element, importer, null);
						}
						else if (xmlValues.size() < dbValues.size()) {
							List diffValues = new ArrayList(dbValues);
							for (AttrValue xmlValue : (List<AttrValue>)xmlValues) {
								if (diffValues.contains(xmlValue)) {
									diffValues.remove(xmlValue);
								}
							}
							IXBImpConflict ic = new IXBImpConflict(
							   "wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
								"has_more_iba_value",
								   new Object[] {atName, oid, diffValues},
									oid, isErrorSeverity);
							importer.generalConflictSet.addConflictDesc(ic);
						}
					}

					// Only IBA names go into the constraint maps. They are stored without the
					// prefix, with the first XML value.
					if (atName.startsWith("IBA|") ) {
						modifiedAttrsMap.put(atName.substring(atName.indexOf("|") + 1),
								xmlAttInfo.getValues().get(0).getAttrValue());
					}
				}
				else {
					if (atName.startsWith("IBA|") ) {
						unmodifiedAttrsMap.put(atName.substring(atName.indexOf("|") + 1),
								xmlAttInfo.getValues().get(0).getAttrValue());
					}
				}
			}
			if (importer.isCheckTypeConstraints()) {
				if (modifiedAttrsMap != null) {
					importer.generalContext.put(IBA_CHANGED_VALUES_CONSTRAINT_CHECK, modifiedAttrsMap);
				}
				if (unmodifiedAttrsMap != null) {
					importer.generalContext.put(IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK, unmodifiedAttrsMap);
				}
			}
		}
	}

	private Map<String, AttrInfo> getObjectAttrInfos(Persistable target, boolean addIbaToAttrName) throws WTException {
		Map<String,AttrInfo> objInfoMap = new LinkedHashMap<String,AttrInfo>();
		// IBA infos come first, then standard infos. A key present in both keeps the standard
		// entry.
		if (target instanceof IBAHolder
			&& target instanceof wt.type.Typed) {
				objInfoMap.putAll(getIBAInfos((IBAHolder)target, addIbaToAttrName));
				objInfoMap.putAll(getSDAInfos((wt.type.Typed)target));
		} else if (target instanceof IBAHolder) {
			objInfoMap.putAll(getIBAInfos((IBAHolder)target, addIbaToAttrName));
		} else if (target instanceof wt.type.Typed) {
			objInfoMap.putAll(getSDAInfos((wt.type.Typed)target));
		}
		return objInfoMap;
	}

	private boolean areSameAttrValues(List dbValues, List xmlValues) {
		// Lists are the same when they are the same size and every element of the first is found
		// in the second, by AttrValue.equals.
		if (dbValues.size() != xmlValues.size()) {
			return false;
		}
		for (AttrValue dbValue : (List<AttrValue>)dbValues) {
			if (!xmlValues.contains(dbValue)) {
				return false;
			}
		}
		return true;
	}

	private String getIbaPathWithDomain(String fullIbaDefPath, Importer importer) throws WTException {
		String fullIbaDefPathWithDomain = fullIbaDefPath;
		// The importer container's domain and a dot are put in front when the path carries no
		// domain. Otherwise the path is returned unchanged.
		if(IBADomainHelper.getDomainFromFullyQualifiedAttributeName(fullIbaDefPath).equals("")) {
			String internetDomain = IBADomainHelper.getDomain(ExpImpForIBADefinition.getContainerRef(fullIbaDefPath, importer));
			fullIbaDefPathWithDomain = internetDomain + "." + fullIbaDefPath;
		}
		return fullIbaDefPathWithDomain;
	}

	private void exportIBAReferenceClass(AttrInfo ai, Exporter exporter, Object obj) throws WTException  {
		// Each reference value's object is exported unless it already has a classification-node
		// marker in the context or it is the exporting object itself.
		for(AttrValue av : ai.getValues()) {
			String ibaValue = av.getAttrValue();
			if (!exporter.generalContext.containsKey("EXPORTED_CLASSIFICATION_NODE" + ibaValue)) {
				boolean isExportingNecessary = true;
				if (obj instanceof IBAReferenceable) {
					String objId = IxbHndHelper.getObjectIdImage((IBAReferenceable) obj);
					if (objId != null && objId.equals(ibaValue)) {
						isExportingNecessary = false;
					}
				}
				if (isExportingNecessary) {
					exportIBAReferenceable((IBAHolder) obj, ibaValue, exporter);
				}
			}
		}
	}

	private TypeDefinitionReadView getTypeView(wt.type.Typed obj) throws WTException {
		   // A missing type view is reported with the identifier's external form, and the null
		   // view is returned.
		   TypeIdentifier typeIdentifier = TypeIdentifierUtility.getTypeIdentifier(obj);
		   TypeDefinitionReadView typeReadView = TYPE_DEF_SERVICE.getTypeDefView(typeIdentifier);
		   if (typeReadView == null) {
			   String identifier = (typeIdentifier != null ? typeIdentifier.toExternalForm() : null);
			   LogHelper.userError("cannot_find_type", new Object[] {identifier});
		   }
		   return typeReadView;
		 }

	@Override
	public void prepareAttributeForExport(WTCollection infoObjectWhereList, Exporter exporter)
	throws WTException {
		// After the parent class's preparation, the attribute containers of every IBAHolder in the
		// collection are refreshed in one call without constraints.
		super.prepareAttributeForExport(infoObjectWhereList, exporter);
      try {
        WTCollection ibaHolderCol = infoObjectWhereList.subCollection(IBAHolder.class);
        if (!ibaHolderCol.isEmpty()) {
      	    IBAValueHelper.service.refreshAttributeContainerWithoutConstraints(ibaHolderCol);
        }
        return;
      } catch (RemoteException e) {
        throw new WTException(e);
      }
	}
}
