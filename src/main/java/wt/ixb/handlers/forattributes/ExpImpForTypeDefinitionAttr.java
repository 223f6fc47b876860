package wt.ixb.handlers.forattributes;

import com.ptc.core.lwc.common.BaseDefinitionService;
import com.ptc.core.lwc.common.TypeDefinitionService;
import com.ptc.core.lwc.common.view.PropertyDefinitionReadView;
import com.ptc.core.lwc.common.view.PropertyValueWriteView;
import com.ptc.core.lwc.common.view.TypeDefinitionReadView;
import com.ptc.core.lwc.common.view.TypeDefinitionWriteView;
import com.ptc.core.lwc.server.TypeDefinitionServiceHelper;
import com.ptc.core.meta.common.AttributeIdentifier;
import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.common.FloatingPoint;
import com.ptc.core.meta.common.Hyperlink;
import com.ptc.core.meta.common.OperationIdentifier;
import com.ptc.core.meta.common.Ratio;
import com.ptc.core.meta.common.impl.InstanceBasedAttributeTypeIdentifier;
import com.ptc.core.meta.container.common.AttributeContainer;
import com.ptc.core.meta.container.common.ConstraintException;
import com.ptc.core.meta.container.common.ContentChangedEvent;
import com.ptc.core.meta.container.common.ContentChangedListener;
import com.ptc.core.meta.container.common.State;
import com.ptc.core.meta.container.common.impl.DefaultConstraintValidator;
import com.ptc.core.meta.server.IBAModel;
import com.ptc.core.meta.type.admin.common.impl.TypeAdminHelper;
import com.ptc.core.meta.type.common.TypeInstance;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.AdminTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.TypeDomainHelper;
import com.ptc.core.meta.type.mgmt.server.impl.WTTypeDefinition;
import com.ptc.core.meta.type.server.TypeInstanceUtility;
import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.iba.container.NewValueCreator;
import wt.enterprise.Master;
import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.BooleanDefView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.litedefinition.IntegerDefView;
import wt.iba.definition.litedefinition.RatioDefView;
import wt.iba.definition.litedefinition.ReferenceDefView;
import wt.iba.definition.litedefinition.StringDefView;
import wt.iba.definition.litedefinition.TimestampDefView;
import wt.iba.definition.litedefinition.URLDefView;
import wt.iba.definition.litedefinition.UnitDefView;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAValueException;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.FloatValueDefaultView;
import wt.iba.value.litevalue.IntegerValueDefaultView;
import wt.iba.value.litevalue.RatioValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.litevalue.TimestampValueDefaultView;
import wt.iba.value.litevalue.URLValueDefaultView;
import wt.iba.value.litevalue.UnitValueDefaultView;
import wt.iba.value.service.IBAValueDBService;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.ixb.conflictFramework.conflictResolution.IXBConflictType;
import wt.ixb.handlers.forclasses.ExpImpForWTTypeDefinition;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.CommonAttributeConflictChecker;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.publicforhandlers.imp.IXBImpConflict;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.services.ServiceFactory;
import wt.session.SessionHelper;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.type.TypedUtility;
import wt.type.TypedUtilityServiceHelper;
import wt.units.FloatingPointWithUnits;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

/**
 * This class takes care of exporting/importing of the type definition.
 *
 */

@ExportableType(handlerType = "Attribute", className = Typed.class, generateCode = false)
public class ExpImpForTypeDefinitionAttr extends _ExpImpForTypeDefinitionAttr implements CommonAttributeConflictChecker {
    /**
     * Key in the importer's generalContext for the cache that maps an external type id to its
     * slash-separated full type path; created on first use by getInternetDomainFromExternalTypeId.
     */
    private static String TYPE_ID_2_TYPE_FULL_PATH_MAP = "TYPE_ID_2_TYPE_FULL_PATH_MAP";

    /**
     * Prefix of generalContext keys holding the previous iteration of an object; the key is this
     * prefix plus the object's ufid. checkTypeConstraints reads it and then removes it.
     */
    public static final String PREVIOUS_ITERATION_OBJ = "PREVIOUS_ITERATION_OBJ";

    private static final String CLASSNAME = ExpImpForTypeDefinitionAttr.class.getName();
    private static final Logger logger = LogR.getLogger(CLASSNAME);
    private static String IXB_RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

    private static final TypeDefinitionService TYPE_DEF_SERVICE = TypeDefinitionServiceHelper.service;
    private static final BaseDefinitionService BASE_DEF_SERVICE = (BaseDefinitionService) ServiceFactory
            .getService(BaseDefinitionService.class);

    /**
     * Regular-expression form of "|", because Scanner.useDelimiter takes a pattern and a bare "|"
     * would match the empty string.
     */
    private static final String DELIMITER = "\\|";
    private static final String IMPORTED_TYPE_DISP_NAME_PREFIX = "imported_";
    private static final String CAN_IMPORT_NEW_TYPE_ATTRIBUTE = "wt.ixb.handlers.canImportNewTypeAttribute";
    /**
     * Whether importAttribute may create missing types. It is read once when the class loads, so
     * changing the property needs a restart to take effect.
     */
    private static boolean CAN_IMPORT_NEW_TYPE = false; // by default, this
                                                        // property value is set
                                                        // to false

    static {
        // A failure to read the property is only logged. The class still loads, and importing new
        // types stays disabled.
        try {
            CAN_IMPORT_NEW_TYPE = WTProperties.getLocalProperties().getProperty(CAN_IMPORT_NEW_TYPE_ATTRIBUTE, false);
        } catch (IOException e) {
            logger.error("Error reading property " + CAN_IMPORT_NEW_TYPE_ATTRIBUTE + '.');
            logger.debug(null, e);
            // set to default value
            CAN_IMPORT_NEW_TYPE = false;
        }

    }

    /**
     * Exports the type definition as a common attribute of the given object.
     */
    @Override
    public void exportAttribute(Object ob, IxbElement pxb, Exporter ee) throws WTException {
        // The cast throws ClassCastException for an object that is not Typed; this handler is
        // registered for Typed only.
        try {
            this.exportTypeDefinitionAttribute((Typed) ob, pxb, ee);
        } catch (RemoteException e) {
            LogHelper.devExc(e, "Exception in ExpImpForTypeDefinitionAttr/exportAttribute, ob=<" + ob + '>');
        }
    }

    /**
     * Actual export method for Type Definition. Only a type attribute for this
     * class will be exported.
     *
     * @param obj
     *            Typed object to be exported.
     * @param ownerNode
     *            Owner node which refers to the given obj.
     * @param exporter
     *            Exporter object.
     * @throws WTException
     *             If there is any problem in export.
     * @throws RemoteException
     *             If there is any problem in export.
     */
    protected void exportTypeDefinitionAttribute(Typed obj, IxbElement ownerNode, Exporter exporter)
            throws WTException, RemoteException {
        // Locks on the class object, so exports through any instance of this handler run one at a
        // time.
        synchronized (ExpImpForTypeDefinitionAttr.class) {
            // We do support External Type Definition for Master too.
            final String externalTypeId = TypedUtilityServiceHelper.service.getExternalTypeIdentifier(obj);

            IxbElement rxb;
            if (obj instanceof wt.enterprise.Master) {
                // Masters are written under a separate element name. Every reader in this class
                // picks the same name from the same instanceof Master test, so the two sides must
                // be changed together.
                rxb = ownerNode.addValue("masterExternalTypeId", externalTypeId);
            } else {
                rxb = ownerNode.addValue("externalTypeId", externalTypeId);
            }

            // Registers the element under this handler's class name, so the importer can route the
            // common attribute back to this class.
            exporter.addCommonAttribute(getClass().getName(), rxb);
        }
    }

    /**
     * Checks the type definition of the element for conflicts.
     */
    @Override
    public void checkConflictForAttribute(IxbElement pxb, Importer importer) throws WTException {
        commonCheckConflictForAttribute(pxb, importer);
    }

    /**
     * Checks the type definition of the element for conflicts, also against
     * the type of the existing object.
     */
    @Override
    public void checkConflictForAttribute(Object ob, IxbElement pxb, Importer importer) throws WTException {
        commonCheckConflictForAttribute(ob, pxb, importer);
    }

    /**
     * This method does conflict check for different scenarios.
     */
    private void commonCheckConflictForAttribute(Object ob, IxbElement pxb, Importer importer) throws WTException {
        PP("--- entering ExpImpForTypeDefinitionAttr/checkConflictForAttribute(), existingOb " + ob);
        // The type-existence checks run first; the comparison with the existing object's type
        // follows.
        commonCheckConflictForAttribute(pxb, importer);

        String oid = importer.generalConflictSet.getCurrentObjectID();
        IXBImpConflict onc = null;
        // The empty string is overwritten in both branches.
        String externalTypeId = new String();
        if (ob instanceof wt.enterprise.Master) {
            externalTypeId = pxb.getValue("masterExternalTypeId");
        } else {
            externalTypeId = pxb.getValue("externalTypeId");
        }

        // " ((null))" is the value that stands for "no type id" in the exported element; it is
        // treated like an absent value everywhere in this class. Without an existing object there
        // is nothing to compare against.
        if (externalTypeId != null && !" ((null))".equals(externalTypeId) && ob != null) {
            Typed existingOb = (Typed) ob;
            String tid;
            try {
                tid = TypedUtilityServiceHelper.service.getExternalTypeIdentifier(existingOb);
                // The domain comes from the importer's path-to-domain map, keyed by the path built
                // from the hierarchy part of the id (the text after the first "|"). It is null
                // when that map holds no entry, and in that case the comparison below ignores
                // domains.
                final String domainFromExTypeId = getInternetDomainFromExternalTypeId(
                        getTypeHierarchy(externalTypeId), importer);
                // The conflict is only recorded, with its last argument set to false; it does not
                // stop this method.
                if (!compareExternalTypeId(externalTypeId, tid, domainFromExTypeId)) {
                    onc = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB",
                            "incompartible_type_id", new Object[] { tid, externalTypeId }, oid, false);
                    importer.generalConflictSet.addConflictDesc(onc);
                }
            } catch (RemoteException e) {
                throw new WTException(e);
            }

        }

    }

    private void commonCheckConflictForAttribute(IxbElement pxb, Importer importer) throws WTException {
        String oid = importer.generalConflictSet.getCurrentObjectID();
        IXBImpConflict onc = null;
        String externalTypeId = pxb.getValue("externalTypeId");
        // Only in light preview is the master element name tried as a fallback, and is an explicit
        // " ((null))" type reported as a missing type.
        if (importer.isLightPreview()) {
            if (externalTypeId == null) {
                externalTypeId = pxb.getValue("masterExternalTypeId");
            }

            if (" ((null))".equals(externalTypeId)) {
                onc = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "type_def_not_exist",
                        new Object[] { externalTypeId }, "externalTypeId", externalTypeId, oid, true);
                importer.generalConflictSet.addConflict(IXBConflictType.TYPE_DEFINITION_NOT_EXIST, onc, pxb, importer,
                        null);
            }
        }
        // Runs in every mode, so in light preview a type that cannot be found may be reported by
        // both branches.
        if (externalTypeId != null && !" ((null))".equals(externalTypeId)) {
            // We will check for type existence now
            // if Type is not present then we will move further, normally we
            // will give an error
            // we will let the actual importer to pickup a conflict.
            if (!isTypeExisting(externalTypeId)) {
                onc = new IXBImpConflict("wt.ixb.publicforhandlers.imp.IXBImpConflictRB", "type_def_not_exist",
                        new Object[] { externalTypeId }, "externalTypeId", externalTypeId, oid, true);
                importer.generalConflictSet.addConflict(IXBConflictType.TYPE_DEFINITION_NOT_EXIST, onc, pxb, importer,
                        null);
            }
        }
    }

    /**
     * Imports the type definition attribute into the given object.
     */
    @Override
    public Object importAttribute(Object ob, IxbElement pxb, Importer importer) throws WTException {
        // Reads the type and the IBA values from the same element.
        return importAttribute(ob, pxb, pxb, importer);
    }

    /**
     * Imports the type definition attribute into the given object; the type is
     * read from the first element and the IBA values are updated from the
     * second one.
     */
    protected Object importAttribute(Object ob, IxbElement pxb1, IxbElement pxb2, Importer importer)
            throws WTException {
        PP("--- entering ExpImpForTypeDefinitionAttr/importAttribute(), ob " + ob);
        // if a common attribute is present, then it supports TypeDefinition
        // attribute.
        final Typed object = (Typed) ob;

        String externalTypeId = null;
        if (ob instanceof wt.enterprise.Master) {
            externalTypeId = pxb1.getValue("masterExternalTypeId");
        } else {
            externalTypeId = pxb1.getValue("externalTypeId");
        }

        // An absent or " ((null))" type id leaves the object untouched and returns it as is.
        if (externalTypeId != null && !" ((null))".equals(externalTypeId)) {
            // Checking the type is existing or not
            // now, if enabled by the user, then we will create the hierarchy
            // if possible
            if (!isTypeExisting(externalTypeId)) {
                // check if adjusted external id exists?
                if (canAdjustExternalTypeId(externalTypeId)) {
                    externalTypeId = getAdjustedExternalTypeId(externalTypeId);
                }

                // This check repeats because the adjustment above may have found an existing type.
                if (!isTypeExisting(externalTypeId)) {
                    if (CAN_IMPORT_NEW_TYPE) {
                        // Creates every missing type in the hierarchy. When that is disabled,
                        // LogHelper.userError is expected to abort the import of this object.
                        importNewType(externalTypeId);
                    } else {
                        // give user error, since type not found
                        LogHelper.userError("cannot_import_new_type", new Object[] { externalTypeId });
                    }
                } // end type existing
            } // end if the type is existing

            // calculate/set domain
            final String domainFromExTypeId = getInternetDomainFromExternalTypeId(externalTypeId);
            // get attribute container for the object
            try {
                DefaultAttributeContainer existingIBAvalues = (DefaultAttributeContainer) object
                        .getAttributeContainer();
                // The constraint parameter and validators must be refreshed before the type
                // reference and values change, so that later validation sees this object's
                // container.
                if (existingIBAvalues != null) {
                    // set the container ref for IBA validation
                    IxbHndHelper.setContainerConstraintParameter(existingIBAvalues);

                    // Set the container attribute definition to refresh the
                    // validators
                    IBAValueHelper.service.refreshAttributeConstraint(object,
                            IxbHndHelper.getContainerConstraintParameter(), null);
                }

                // now initialize the typedefinition attribute in an object
                // now import type attribute
                importTypeIbaValues(object, pxb1, domainFromExTypeId);
                // now import IBA values
                if (!importer.isDeferredIBAImport()) {
                    updateIBAValues(object, pxb2, importer);
                }
            } catch (WTPropertyVetoException e) {
                throw new WTException(e);
            } catch (RemoteException e) {
                throw new WTException(e);
            }
        } // end externalTypeId .. base type
        return object;
    } // end importAttribute

    /**
     * Checks if a type with the identifier typeId exists in the system
     * 
     * @param externalTypeId
     *            external type Id to be checked for.
     * @return true if the type exists else false.
     * @throws WTException
     *             if the root type is invalid or the type name is not unique.
     */
    private static boolean isTypeExisting(String externalTypeId) throws WTException {
        // get hierarchy and check if all types in the hierarchy are existing
        String typeHierarchy = getTypeHierarchy(externalTypeId);
        // Example: the id "SUP|aa|bb|cc" gives the hierarchy "aa|bb|cc", the root "aa" and the
        // type "cc".
        String rootTypeName = getRootTypeName(typeHierarchy);
        // check if root type is present in this system
        if (TYPE_DEF_SERVICE.getTypeDefView(rootTypeName) == null) {
            // give user error
            LogHelper.userError("invalid_type_class", new Object[] { rootTypeName, externalTypeId });
        }

        // check with the last type
        String typeName = getTypeName(typeHierarchy);
        // Only the deepest type is looked up; the intermediate types are not checked here.
        TypeDefinitionReadView tdr = TYPE_DEF_SERVICE.getTypeDefView(typeName);
        if (tdr == null) {
            return false;
        }

        // Name found but with a different full identifier means the same name sits under another
        // hierarchy; this is reported instead of silently matched.
        if (!tdr.getTypeIdentifier().toString().equals(externalTypeId)) {
            // give user error
            LogHelper.userError("type_name_unique_violation",
                    new Object[] { externalTypeId, typeName, tdr.getTypeIdentifier() });
        }

        // if we reach here, all is fine
        return true;
    }

    /**
     * Helper to get hierarchy from the externalTypeId
     * 
     * @param externalTypeId
     *            the externalTypeId in SUP|aa|bb|cc format
     * @return hierarchy in the format aa|bb|cc
     */
    private static String getTypeHierarchy(String externalTypeId) {
        // The test is "> 0", so an id that begins with "|" is returned whole. Example: "SUP|aa|bb"
        // gives "aa|bb"; "aa" gives "aa".
        return externalTypeId.indexOf("|") > 0 ? externalTypeId.substring(externalTypeId.indexOf("|") + 1)
                : externalTypeId;
    }

    /**
     * Helper to get the rootType name from the hierarchy
     * 
     * @param typeHierarchy
     *            type hierarchy separated by "|"
     * @return the first type name of the hierarchy
     */
    private static String getRootTypeName(String typeHierarchy) {
        // Example: "aa|bb|cc" gives "aa"; with no "|", the whole string is returned.
        return typeHierarchy.indexOf("|") > 0 ? typeHierarchy.substring(0, typeHierarchy.indexOf("|")) : typeHierarchy;
    }

    /**
     * This helper method returns the last (deepest) type in the type definition
     * hierarchy
     * 
     * @param typeHierarchy
     *            type hierarchy (at least one type must be specified)
     * @return the name of the last type
     */
    private static String getTypeName(String typeHierarchy) {
        // Example: "aa|bb|cc" gives "cc"; a single name is returned as is.
        return typeHierarchy.lastIndexOf("|") > 0 ? typeHierarchy.substring(typeHierarchy.lastIndexOf("|") + 1)
                : typeHierarchy;
    }

    /**
     * Creates the missing types in the hierarchy from the topmost missing one down to the deepest.
     * Example: for "aa|bb|cc" with only "aa" present, typeNames is [cc, bb, aa] and typesToCreate
     * ends as [aa, bb, cc]. "aa" is then polled as the supertype, and "bb" and "cc" are created.
     */
    private void importNewType(String externalTypeId) throws WTException {
        // get type hierarchy, tokenize on "|"
        String typeHierarchy = getTypeHierarchy(externalTypeId);
        Scanner tokenizer = new Scanner(typeHierarchy).useDelimiter(DELIMITER);
        LinkedList<String> typeNames = new LinkedList<String>();
        String rootTypeName = getRootTypeName(typeHierarchy);

        // we cannot directly use the tokenizer, first we will tokenize
        // the string and store them into a linked list in such a way that the
        // deepest level type is at the head and the top class type is at the tail
        while (tokenizer.hasNext()) {
            typeNames.addFirst(tokenizer.next());
        }

        // we have to validate every type in the hierarchy, if not present, then create
        LinkedList<String> typesToCreate = new LinkedList<String>();
        TypeDefinitionReadView tdr;
        for (String typeName : typeNames) {
            tdr = TYPE_DEF_SERVICE.getTypeDefView(typeName);
            if (tdr == null) {
                // there is no type definition by this name, lets create one
                // we will not touch it now as we need to track in reverse
                typesToCreate.addFirst(typeName);
            } else {
                // this type is present in the system, lets check if it is in the same rootTypeName
                if (TYPE_DEF_SERVICE.getRootTypeDefView(tdr).getName().equals(rootTypeName)) {
                    // its fine, ok, lets move to the next level of hierarchy
                    logger.debug("The type: " + typeName + " in externalTypeId: " + externalTypeId
                            + "is existing in this imported system.");
                    // The existing ancestor is put at the head and the walk stops, so every entry
                    // after it in typesToCreate is a missing type below it.
                    typesToCreate.addFirst(typeName);
                    break;
                } else {
                    // ok, type name is not unique and hence, we can not proceed, give user error
                    LogHelper.userError("type_name_unique_violation",
                            new Object[] { externalTypeId, typeName, tdr.getTypeIdentifier() });
                }
            }
        } // end base type/others

        // By the time we reach this place, we are sure that the type in the hierarchy is existing.
        // Now lets database store the type/super types
        // first polling a name, then we can be sure we have a type to attach
        String superTypeName = typesToCreate.pollFirst();
        // If no type in the hierarchy existed, the head here is the topmost name, which was also
        // missing, so this lookup can return null.
        TypeDefinitionReadView superTypeDefView = TYPE_DEF_SERVICE.getTypeDefView(superTypeName);
        // keep aside the super type oid; each new type then becomes the parent of the next one
        ObjectIdentifier previousOid = superTypeDefView.getOid();

        // We now begin creating new types de facto.
        // as type with top most types will be at the front, so we can simply make the sequential updates inside them
        for (String typeName : typesToCreate) {
            String containerDomain = getContainerDomain(typeName);
            WTContainerRef subContext = TypeDomainHelper.getContainerRef(containerDomain);
            // Names without a dot are prefixed with their container domain so that the created
            // name is qualified.
            String newTypeName = getNewTypeName(typeName, containerDomain);
            TypeDefinitionReadView newTypeRV = new TypeDefinitionReadView(newTypeName, false, subContext, previousOid,
                    null, null, null, false, true);
            TypeDefinitionWriteView newTypeDefView = newTypeRV.getWritableView();

            // lets fill some properties for the view
            PropertyDefinitionReadView propDefRV = BASE_DEF_SERVICE
                    .getPropertyDefView(WTTypeDefinition.class.getName(), "displayName");

            // Example: "x.y.Foo" gets the display name "imported_x.y.Foo". The same text is also
            // used as the description.
            String dispName = IMPORTED_TYPE_DISP_NAME_PREFIX + newTypeName;
            PropertyValueWriteView propValueWV = new PropertyValueWriteView(null, propDefRV, dispName, null, null, false,
                    null, false);
            newTypeDefView.setProperty(propValueWV);

            // setting description, also setting the same as display name
            propDefRV = BASE_DEF_SERVICE.getPropertyDefView(WTTypeDefinition.class.getName(), "description");
            propValueWV = new PropertyValueWriteView(null, propDefRV, dispName, null, null, false, null, false);
            newTypeDefView.setProperty(propValueWV);

            // ok, now our type is ready to be created, so go ahead
            TypeDefinitionReadView tdrv = TYPE_DEF_SERVICE.createTypeDef(newTypeDefView);
            // A null result is reported as a user error; tdrv is dereferenced straight after, so
            // this relies on userError throwing.
            if (tdrv == null) {
                // there was some problem
                // abort and give user error
                LogHelper.userError("creating_type_failed", new Object[] { newTypeName, externalTypeId });
            }

            // log success
            Object[] args = new Object[] { tdrv.getTypeIdentifier().toExternalForm() };
            LogHelper.userLog("Success", null, ExpImpForTypeDefinitionAttr.IXB_RESOURCE, "imported_new_type", args);
            previousOid = tdrv.getOid();
        } // end for loop

    }

    /**
     * Returns everything before the last dot, for example "x.y.Foo" gives "x.y". A name with no
     * dot, or with only a leading dot (lastDot 0), falls back to the exchange domain.
     */
    private static String getContainerDomain(String name) throws WTException {
        String exchangeDomain = TypeDomainHelper.getExchangeDomain();
        int lastDot = name.lastIndexOf('.');
        if (lastDot >= 1) {
            String domain = name.substring(0, lastDot);
            return domain;
        }
        return exchangeDomain;
    }

    /**
     * Only a name with no dot at all gets the domain prefixed. Example: "Foo" with domain "x.y"
     * gives "x.y.Foo"; "a.Foo" stays unchanged.
     */
    private String getNewTypeName(String oldName, String containerDomain) {
        String newName = oldName;
        int lastDot = oldName.indexOf('.');
        if (lastDot < 0) {
            newName = containerDomain + "." + oldName;
        }
        return newName;
    }

    /**
     * Updates the IBA values of the object from the element.
     */
    protected void updateIBAValues(Typed obj, IxbElement pxb, Importer importer)
            throws WTException, WTPropertyVetoException, RemoteException {
        performIBAUpdate(obj, pxb, importer);

    } // ...updateIBAValues

    /**
     * Performs the actual IBA update of the object during import.
     *
     * @throws WTException
     * @throws WTPropertyVetoException
     * @throws RemoteException
     */
    public static void performIBAUpdate(Typed obj, IxbElement pxb, Importer importer)
            throws WTException, WTPropertyVetoException, RemoteException {

        // Ignored values are removed, and for persistent objects saved, before any missing content
        // is populated or constraints checked.
        excludeIgnoredTypeIbaValues(obj, pxb, importer);

        if (importer.isPopulateMissingTypeAttributess()) {
            // populating container
            TypeInstance typeInstance = TypeInstanceUtility.getIBAValues(obj);
            // Fills in the attributes the type defines but the object lacks. The container is then
            // cleared, so that updateIBAValues rebuilds it from the type instance rather than
            // merging into the stale one.
            TypeInstanceUtility.populateMissingTypeContent(typeInstance, null);
            // update the attributes
            obj.setAttributeContainer(null);
            TypeInstanceUtility.updateIBAValues(obj, typeInstance);
            // set the container ref for IBA validation
            DefaultAttributeContainer existingIBAvalues = (DefaultAttributeContainer) obj.getAttributeContainer();
            // Because the container was rebuilt, the constraint parameter must be set again on the
            // new container.
            if (existingIBAvalues != null) {
                IxbHndHelper.setContainerConstraintParameter(existingIBAvalues);

                // Set the container attribute definition to refresh the validators
                IBAValueHelper.service.refreshAttributeConstraint(obj, IxbHndHelper.getContainerConstraintParameter(),
                        null);
            }
        }

        if (importer.isCheckTypeConstraints()) {
            try {
                checkTypeConstraints(obj, pxb, importer);
            } catch (ConstraintException ce) {
                LogHelper.devExc(ce,
                        IxbHndHelper.getDisplayIdentityForIxb(obj) + ": IBA value(s) does not match Type Constraint");
            }
        }
    }

    /**
     * Lets perform Constraint check, for this we need attribute identifiers.
     *
     * @throws ConstraintException
     * @throws WTException
     *
     */
    public static void checkTypeConstraints(Typed obj, IxbElement pxb, Importer importer)
            throws ConstraintException, WTException {
        // Create or update decides which operation's constraints are loaded. The update branch
        // below also marks the changed and unchanged values.
        OperationIdentifier operationId = null;
        if (importer.isCreateOperation()) {
            operationId = OperationIdentifier.newOperationIdentifier("STDOP|com.ptc.windchill.create");
        } else {
            operationId = OperationIdentifier.newOperationIdentifier("STDOP|com.ptc.windchill.update");
        }

        HashMap changedValues = new HashMap();
        HashMap unChangedValues = new HashMap();
        boolean unChangedUpdated = false;

        if (operationId.toExternalForm().equals("STDOP|com.ptc.windchill.update")) {

            // When an earlier step has already put the changed-value map in the context, it is
            // used as is. Otherwise the map is computed by comparing against the previous
            // iteration, if one was stored for this ufid.
            if (importer.generalContext.get("IBA_CHANGED_VALUES_CONSTRAINT_CHECK") == null) {
                Iterated existingOb = null;
                String objectID = pxb.getValue("ObjectID/ufid");
                if (importer.generalContext.get(PREVIOUS_ITERATION_OBJ + objectID) != null) {
                    existingOb = (Iterated) importer.generalContext.get(PREVIOUS_ITERATION_OBJ + objectID);

                }

                if (existingOb != null) {
                    new ExpImpForIBAAttr().compareAttributesAndAddConflicts(existingOb, pxb, importer, changedValues,
                            unChangedValues, false);

                }
                // The previous-iteration entry is removed even when it was absent, so it never
                // leaks into the next object.
                importer.removeKeyFromContext(PREVIOUS_ITERATION_OBJ + objectID);
            } else {
                changedValues = (HashMap) importer.generalContext.get("IBA_CHANGED_VALUES_CONSTRAINT_CHECK");
            }
            // The context's unchanged map is used only when the comparison above produced none.
            if (unChangedValues.size() == 0
                    && importer.generalContext.get("IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK") != null) {
                unChangedValues = (HashMap) importer.generalContext.get("IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK");
            }

            if (changedValues != null && changedValues.size() > 0) {
                // State 1 is applied to changed values; state 0 is applied to unchanged ones only
                // when they were in another state, and that case is remembered in
                // unChangedUpdated.
                updateIBAValuesStatus(changedValues, obj, 1);
            }

            if (unChangedValues != null && unChangedValues.size() > 0) {
                unChangedUpdated = updateIBAValuesStatus(unChangedValues, obj, 0);
            }

        }

        TypeInstance typeInstance = TypeInstanceUtility.getIBAValues(obj);
        // The listener copies values changed during validation back into the object's own
        // container and collects those that could not be copied.
        IXContentChangedListener listener = new IXContentChangedListener(
                (DefaultAttributeContainer) obj.getAttributeContainer());
        typeInstance.addContentChangedListener(listener);

        AttributeIdentifier[] atts = typeInstance.getAttributeIdentifiers((State) null);

        // A set, because several values of one multi-valued attribute share a single definition
        // id.
        Set<AttributeTypeIdentifier> defintionIds = new HashSet<AttributeTypeIdentifier>(atts.length);

        for (AttributeIdentifier a : atts) {
            defintionIds.add((AttributeTypeIdentifier) a.getDefinitionIdentifier());
        }

        TypeInstanceUtility.populateConstraints(typeInstance,
                defintionIds.toArray(new AttributeTypeIdentifier[defintionIds.size()]), operationId);

        DefaultConstraintValidator validator = DefaultConstraintValidator.getInstance();
        // The boolean result is not used; outcomes reach this method only through the listener and
        // ConstraintException.
        validator.isValid(typeInstance, typeInstance.getConstraintContainer());

        if (listener.getFailedUpdates() != null && listener.getFailedUpdates().size() > 0) {
            List<String[]> failedUpdates = listener.getFailedUpdates();
            for (int k = 0; k < failedUpdates.size(); k++) {
                String values[] = failedUpdates.get(k);
                LogHelper.userWarning("130", (Object[]) values);
            }
        }

        // State 3 is applied to the unchanged values only if some of them were moved to state 0
        // above. It is applied to the changed values only for objects that are not yet persistent.
        if (unChangedValues != null && unChangedValues.size() > 0 && unChangedUpdated) {
            updateIBAValuesStatus(unChangedValues, obj, 3);
        }

        if (!PersistenceHelper.isPersistent(obj) && changedValues != null && changedValues.size() > 0) {
            updateIBAValuesStatus(changedValues, obj, 3);
        }

        // Both maps are cleared from the context, so the next object computes its own.
        importer.removeKeyFromContext("IBA_CHANGED_VALUES_CONSTRAINT_CHECK");
        importer.removeKeyFromContext("IBA_UNCHANGED_VALUES_CONSTRAINT_CHECK");

    }

    /**
     * Sets the given state on each value whose definition name is a key of dbIBAValues and whose
     * state differs. For states 0 and 3 the value is purged and added back; for state 1 it is
     * updated in place; any other state changes nothing. The return value is true only if at least
     * one value was moved to state 0.
     */
    private static boolean updateIBAValuesStatus(HashMap dbIBAValues, Typed newObject, int status)
            throws ConstraintException, WTException {
        boolean doTypeConstraintCheck = false;
        if (dbIBAValues != null && dbIBAValues.size() > 0) {
            DefaultAttributeContainer container = (DefaultAttributeContainer) newObject.getAttributeContainer();
            AbstractValueView abstractValueViews[] = container.getAttributeValues();
            if (abstractValueViews != null) {
                for (int i = 0; i < abstractValueViews.length; i++) {
                    // prepare view now
                    try {

                        AbstractValueView abstractValueView = abstractValueViews[i];

                        if (dbIBAValues.containsKey(abstractValueView.getDefinition().getName())) {
                            if (abstractValueView.getState() != status) {

                                if (status == 0) {

                                    // re-add the value with the new state
                                    container.purgeValue(abstractValueView);
                                    abstractValueView.setState(0);
                                    container.addAttributeValue(abstractValueView);
                                    doTypeConstraintCheck = true;

                                } else if (status == 1) {

                                    abstractValueView.setState(status);
                                    container.updateAttributeValue(abstractValueView);

                                } else if (status == 3) {
                                    container.purgeValue(abstractValueView);
                                    abstractValueView.setState(3);
                                    container.addAttributeValue(abstractValueView);
                                }
                            }
                        }

                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                }
            }
        }
        return doTypeConstraintCheck;
    }

    /**
     * Sets the type definition reference of the object from the external type
     * id found in the owner node.
     *
     * @param obj
     *            Typed object to be imported.
     * @param ownerNode
     *            Owner node which refers to the given obj.
     * @param domainFromExTypeId
     *            domain used to adjust the external type id
     * @throws WTException
     * @throws WTPropertyVetoException
     */
    protected void importTypeIbaValues(Typed obj, IxbElement ownerNode, String domainFromExTypeId)
            throws WTException, WTPropertyVetoException {
        String externalTypeId = null;
        TypeDefinitionReference tdRef = null;

        if (obj instanceof wt.enterprise.Master) {
            externalTypeId = ownerNode.getValue("masterExternalTypeId");
        } else {
            externalTypeId = ownerNode.getValue("externalTypeId");
        }
        // Drops the root class token. Example: "SUP|aa|bb" gives "aa|bb"; an id without "|" is
        // kept whole, since indexOf gives -1.
        String typeDef = externalTypeId.substring(externalTypeId.indexOf("|") + 1);
        tdRef = TypedUtility.getTypeDefinitionReference(typeDef);

        // A type found by name but not associated with the importing domain is treated as not
        // found, so the adjusted lookups below are tried.
        if (tdRef != null && domainFromExTypeId != null) {
            if (!TypeDomainHelper.isAssociatedWith(typeDef, domainFromExTypeId, false, true)) {
                tdRef = null;
            }
        }

        PP("    TypeDefinitionReference " + tdRef + "; for typeDef " + typeDef);

        // Fallback order: the id as given, then re-homed to the target domain, then re-homed to
        // that domain's parent container, and finally an unpersisted base-type reference.
        if (tdRef == null) {
            // We did not find this typeDefinition in the database system.
            // So we have to adjust the externalTypeId with the target container and see
            // whether we can find it.
            final String adjustedExternalTypeId = adjustExternalTypeId(externalTypeId, domainFromExTypeId);
            typeDef = adjustedExternalTypeId.substring(adjustedExternalTypeId.indexOf("|") + 1);
            tdRef = TypedUtility.getTypeDefinitionReference(typeDef);

            PP("    TypeDefinitionReference is <" + tdRef
                    + "> for the adjusted (adjusted with the target container) type name " + typeDef + " with domain "
                    + domainFromExTypeId);
        }

        if (tdRef == null) {
            typeDef = externalTypeId.substring(externalTypeId.indexOf("|") + 1);

            // check to see if its a sub container with the container ref would be existing with its parent.
            WTContainerRef wtContainerRef = TypeDomainHelper.getContainerRef(domainFromExTypeId).getParentRef();
            String parentDomain = (wtContainerRef == null) ? null : TypeDomainHelper.getDomain(wtContainerRef);

            // The parent is tried only when it differs from the target domain; when nothing is found
            // the object becomes a base-type object.
            if (parentDomain != null && domainFromExTypeId != null && !domainFromExTypeId.equals(parentDomain)) {
                // We did not find this typeDefinition in the database system.
                // So we have to adjust the externalTypeId with the target container's parent container and see
                // whether we can find it.
                final String parentAdjustedExtId = adjustExternalTypeId(externalTypeId, parentDomain);
                typeDef = parentAdjustedExtId.substring(parentAdjustedExtId.indexOf("|") + 1);
                tdRef = TypedUtility.getTypeDefinitionReference(typeDef);
                PP("    TypeDefinitionReference is <" + tdRef
                        + "> for the adjusted (adjusted with the target container) type name " + typeDef
                        + " with domain " + parentDomain);
            }
            if (tdRef == null) {
                // If we still don't find it, make it a base type object (with a
                // TypeDefinitionReference that is NOT persisted).
                PP("    TypeDefinitionReference is NULL for typeDef " + typeDef
                        + "; the type is default to the base type...");
                tdRef = TypeDefinitionReference.newTypeDefinitionReference();
            }
        }

        // now update the type reference
        obj.setTypeDefinitionReference(tdRef);

    }

    /**
     * This gets called if user wants to ignore iba values, by excluding iba values defined in source.
     *
     * @param obj
     *            Typed object for which IBAs to be ignored.
     * @param pxb
     *            pxb element from source and which is being imported.
     * @throws WTException
     *             if anything goes wrong in ignoring.
     * @throws RemoteException
     * @throws WTPropertyVetoException
     */
    private static void excludeIgnoredTypeIbaValues(Typed obj, IxbElement pxb, Importer importer)
            throws WTException, WTPropertyVetoException, RemoteException {

        DefaultAttributeContainer container = (DefaultAttributeContainer) obj.getAttributeContainer();
        if (container == null) {
            return;
        }

        AbstractValueView abstractValueViews[] = container.getAttributeValues();
        if (abstractValueViews != null && abstractValueViews.length > 0) {

            boolean isIgnoredExistingValueExists = false;
            String fullPath = null;
            HashSet set = null;
            // Ignored definitions are only removed when the action resolves to PickExistingObject
            // and the context holds a non-empty ignore set for this type's full path.
            String action = pxb.getValue("actionInfo/action");
            String actionName = ExpImpForWTTypeDefinition.getValidImportActionName(action);
            if ("PickExistingObject".equals(actionName)) {
                TypeDefinitionDefaultView tdDV = ExpImpForWTTypeDefinition.getAssociatedWTTypeDefinition(obj);
                if (tdDV != null) {
                    fullPath = ExpImpForWTTypeDefinition.getFullPath(tdDV);
                    String key = "IBA_DEFINITIONS_TO_IGNORE" + fullPath;
                    set = (HashSet) importer.generalContext.get(key);
                    if (set != null && !set.isEmpty()) {
                        isIgnoredExistingValueExists = true;
                    }
                }
            } // end typedefinition..


            if (isIgnoredExistingValueExists) {
                for (int i = 0; i < abstractValueViews.length; i++) {
                    // prepare view now
                    AbstractValueView abstractValueView = abstractValueViews[i];
                    final AbstractAttributeDefinition defView = ExpImpForIBAAttr
                            .getIBADefFromDefaultView(abstractValueView.getDefinition());
                    String path = ExpImpForIBAAttr.getPathOfAttributeDefinition_WithoutOrganizer(defView);
                    String type = ExpImpForIBAAttr.getIbaDefType(path, importer);
                    boolean ignored = false;
                    // set is non-null here, because isIgnoredExistingValueExists is only true
                    // after that check.
                    if (set.contains(path)) {
                        container.deleteAttributeValue(abstractValueView);
                        LogHelper.userWarning("iba_ignored_due_to_typedef_mismatch",
                                new Object[] { type, path, fullPath });
                        ignored = true;
                    }

                }

            }
        }

        // Only persistent objects have their reduced container written back and reloaded. New
        // objects keep the change in memory.
        if (PersistenceHelper.isPersistent(obj)) {
            IBAValueDBService service = IBAValueDBService.newIBAValueDBService();
            service.updateAttributeContainer(obj, IxbHndHelper.getContainerConstraintParameter(), null, null);

            // Refresh the container, so that we have the latest values
            IxbHndHelper.setContainerConstraintParameter(container);
            IBAValueHelper.service.refreshAttributeConstraint(obj, IxbHndHelper.getContainerConstraintParameter(),
                    null);
        }
    }

    /**
     * Each key has the form type,,,path,,,value, for example "String,,,/a/b,,,x". A missing or "
     * ((null))" value becomes empty, giving "String,,,/a/b,,,".
     */
    protected Vector getExcludedIBAs(Typed obj, IxbElement pxb, Importer importer) throws WTException {
        Vector toDelete = new Vector();
        Enumeration ignIba = pxb.getElements("excludedIba");
        String key = "";
        String iba_type = null;
        String iba_key = null;
        String iba_path = null;
        String iba_value = null;
        while (ignIba.hasMoreElements()) {
            IxbElement iba_value_ixb = (IxbElement) ignIba.nextElement();
            iba_path = iba_value_ixb.getValue("ibaPath");
            iba_type = iba_value_ixb.getValue("ibaType");
            iba_value = iba_value_ixb.getValue("ibaValue");
            iba_value = (iba_value != null && !" ((null))".equals(iba_value) ? iba_value : "");
            key = iba_type + ",,," + iba_path + ",,," + iba_value;
            toDelete.addElement(key);
        }
        return toDelete;
    }

    /**
     * Navigates from the given object to its type definition.
     *
     * @param obj
     *            Object to be navigated.
     * @return an empty vector.
     * @throws WTException
     *             If there is any problem.
     */
    public static Vector navigateFromTypedToTypeDefinition(Typed obj) throws WTException {
        // Always returns an empty vector; no navigation is done.
        PP("---entering ExpImpForTypeDefinitionAttr/navigateFromTypedToTypeDefinition, Typed is " + obj);

        Vector vec = new Vector();
        return vec;
    }

    /**
     * This method returns an external type identifier adjusted with the passed in domain.
     *
     * @param externalTypeId
     *            The external type identifier to be adjusted
     * @param targetDomain
     *            The target domain that is used to construct the adjustment.
     * @return the adjusted external type identifier.
     */
    public static String adjustExternalTypeId(String externalTypeId, String targetDomain) {

        // keep the first two tokens and replace the domain of every following type with the target domain
        StringTokenizer typeHierarchy = new StringTokenizer(externalTypeId, "|");
        String root = (String) typeHierarchy.nextElement();
        String rootType = (String) typeHierarchy.nextElement();
        String adjusted = root + "|" + rootType;
        while (typeHierarchy.hasMoreElements()) {
            String nextType = (String) typeHierarchy.nextElement();
            int index = nextType.lastIndexOf(".");
            String tmp = (index >= 0) ? targetDomain + "." + nextType.substring(index + 1)
                    : targetDomain + "." + nextType;
            adjusted = adjusted + "|" + tmp;
        }

        return adjusted;
    }

    /**
     * Returns the type definition oid corresponding to the typedef Identifier of the targetObject
     * 
     * @param targetObj
     *            The target object which is going to be imported
     * @return ObjectIdentifier the oid of the corresponding type definition.
     */
    protected static ObjectIdentifier getTypeDefOid(Typed targetObj) throws WTException {
        TypeDefinitionDefaultView tdView = null;
        String externalTypeId = null;
        try {
            externalTypeId = TypedUtilityServiceHelper.service.getExternalTypeIdentifier(targetObj);
            int index = externalTypeId.indexOf("|");
            String typeDef = index >= 0 ? externalTypeId.substring(index + 1) : externalTypeId;
            // The lookup uses the id without its root class token. A checked-out definition is
            // resolved through its original copy's branch, so the oid returned is that of the
            // original definition.
            TypeDefinitionDefaultView tddv = AdminTypeDefinitionCache.getInstance().getTypeDefinition(typeDef, true);
            if (tddv.isCheckedout()) {
                Long branchID = new Long(tddv.getOriginalCopyBranchId());
                tdView = StandardTypeDefinitionCache.getInstance().getTypeDefinition(branchID);
            } else {
                tdView = TypeAdminHelper.service.refreshTypeDefDefaultView(tddv, WTContext.getContext().getLocale());
            }
            return tdView.getObjectID();
        } catch (RemoteException e) {
            throw new WTException(e);
        }
    }

    /**
     * This method adjusts the externalTypeId with the target domain and then do a string compare with the anotherTypeId.
     *
     * @param externalTypeId
     * @param anotherTypeId
     * @param targetDomain
     * @return true -- they considered equal; false -- they are not equal.
     */
    private boolean compareExternalTypeId(String externalTypeId, String anotherTypeId, String targetDomain) {
        // An exact match after moving the id into the target domain is enough. Otherwise each
        // position after the first is compared by the short name after the last dot, ignoring
        // domains.
        String adjusted = adjustExternalTypeId(externalTypeId, targetDomain);
        if (adjusted.equals(anotherTypeId)) {
            return true;
        }

        // do additional comparison
        StringTokenizer typeNames1 = new StringTokenizer(adjusted, "|");
        StringTokenizer typeNames2 = new StringTokenizer(anotherTypeId, "|");
        String token1, token2;
        int index1, index2;
        // The first tokens are skipped, not compared.
        token1 = (String) typeNames1.nextElement();
        token2 = (String) typeNames2.nextElement();

        // the following compare does not consider domain, only consider the type names
        while (typeNames1.hasMoreElements()) {
            token1 = (String) typeNames1.nextElement();
            if (!typeNames2.hasMoreElements()) {
                return false;
            }
            token2 = (String) typeNames2.nextElement();
            index1 = token1.lastIndexOf(".");
            index2 = token2.lastIndexOf(".");
            if (index1 >= 0) {
                token1 = token1.substring(index1 + 1);
            }
            if (index2 >= 0) {
                token2 = token2.substring(index2 + 1);
            }
            if (!token1.equals(token2)) {
                return false;
            }
        }

        // Returns true even when anotherTypeId has more tokens than the adjusted id, because only
        // the adjusted id's tokens drive the loop.
        return true;
    }
    
    /**
     * Given the external type Id of an object, provide the containers InternetDomain that is associated with this type.
     * 
     * @param externalTypeId
     *            external type Id to look for
     * @return String
     * @throws WTException
     *             if the type definition cannot be fetched.
     */
    public static String getInternetDomainFromExternalTypeId(String externalTypeId, Importer importer)
            throws WTException {

        // first make sure the type id to full path cache exists
        if (importer.generalContext.get(TYPE_ID_2_TYPE_FULL_PATH_MAP) == null) {
            importer.generalContext.put(TYPE_ID_2_TYPE_FULL_PATH_MAP, new Hashtable<String, String>());
        }

        Typed typed = null;
        Hashtable<String, String> key = (Hashtable<String, String>) importer.generalContext.get(TYPE_ID_2_TYPE_FULL_PATH_MAP);
        String ret = null;
        // The full path is cached per external id for the whole import, to avoid repeated
        // type-definition lookups.
        if (key.containsKey(externalTypeId)) {
            String path = key.get(externalTypeId);
            ret = path;
        } else {
            int index = externalTypeId.indexOf("|");
            String rootTypeName = index >= 0 ? externalTypeId.substring(0, index) : externalTypeId;
            // Unlike the other helpers in this class, this one treats the text before the first
            // "|" as the root type name. Example: "aa|bb" gives the root "aa" and the path
            // full("aa")/bb.
            TypeDefinitionDefaultView tddv = AdminTypeDefinitionCache.getInstance().getTypeDefinition(rootTypeName,
                    true);

            String path = ExpImpForWTTypeDefinition.getFullPath(tddv);

            // append the rest of the hierarchy
            path = path + (index >= 0 ? "/" + externalTypeId.substring(index + 1) : "");
            // "|" is replaced by "/" so the key matches the slash-separated path form used as keys
            // of the domain map.
            ret = path.replace('|', '/');
            key.put(externalTypeId, ret);
        }

        if (importer.generalContext.get("TYPE_FULL_PATH_2_INTERNET_DOMAIN_MAP") == null) {
            importer.generalContext.put("TYPE_FULL_PATH_2_INTERNET_DOMAIN_MAP", new Hashtable<String, String>());
        }
        // This map is only read here; it is created empty if missing, so the result is null until
        // another step fills it.
        key = (Hashtable<String, String>) importer.generalContext.get("TYPE_FULL_PATH_2_INTERNET_DOMAIN_MAP");
        String domain = key.get(ret);
        PP("getInternetDomainFromExternalTypeId, find internet domain " + domain+  " for TypeId " + externalTypeId);
        return domain;
    }

    /**
     * Given the external type Id of an object, provide the containers InternetDomain that is associated with this
     * type.
     * 
     * @param externalTypeId
     *            external type Id to look for
     * @return domain of the last type name, or the exchange domain if the name has no domain
     * @throws WTException
     *             if the exchange domain cannot be determined
     */
    public static String getInternetDomainFromExternalTypeId(String externalTypeId)
            throws WTException {
        // Example: "SUP|aa|x.y.Foo" gives "x.y.Foo" and then the domain "x.y".
        String tid = getTypeHierarchy(externalTypeId);
        tid = getTypeName(tid);
        externalTypeId = tid;
        final String domain = getContainerDomain(externalTypeId);
        return domain;
    }

    /**
     * Logs a developer message with a class prefix.
     * 
     * @param s
     *            The message to be logged.
     */
    private static void PP(String s) {
        LogHelper.devLog("ExpImpForTypeDefinitionAttr: " + s);
    }

    /**
     * This method checks whether we are able to adjust the external type Id at all.
     * The external type Id can be adjusted unless its domain is both the current
     * domain and the exchange domain.
     * @param externalTypeId - the externaltypeId to check for
     * @return true - when we can adjust, else false
     * @throws WTException - if structure changed while executing this method
     */
    public static boolean canAdjustExternalTypeId(String externalTypeId) throws WTException {
        boolean canAdjustExternalTypeId = false;
        String tid = getTypeHierarchy(externalTypeId);
        tid = getTypeName(tid);
        externalTypeId = tid;
        final String domainFromExTypeId = getContainerDomain(externalTypeId);
        String currentDomain = getCurrentDomain();
        String exchangeDomain = TypeDomainHelper.getExchangeDomain();
        // check if there are both the domains that needs to be checked
        if ((!domainFromExTypeId.equals(currentDomain)) || (!domainFromExTypeId.equals(exchangeDomain))) {
            canAdjustExternalTypeId = true;
        }
        return canAdjustExternalTypeId;
    }

    @SuppressWarnings("unused")
    private String getTypeNameWithoutDomain(String externalTypeId) {
        // first strip away root types
        String typeName = getTypeName(getTypeHierarchy(externalTypeId));

        if (typeName.lastIndexOf(".") > 0) {
            String typeNameWithoutDomain = typeName.substring(typeName.lastIndexOf(".") + 1);
            return typeNameWithoutDomain;
        }

        return typeName;
    }

    /**
     * Returns the container ref associated with the organization of the session principal, falling back to
     * the organization search scope and then to the exchange container.
     * 
     * @return WTContainerRef the container ref associated with the session principal
     * @throws WTException
     *             typically an exception while fetching container refs associated.
     */
    private static WTContainerRef getTypeContextContainer() throws WTException {
        WTContainerRef wtContainerRef = null;
        WTPrincipal principal = SessionHelper.getPrincipal();
        // The session principal's organization container is preferred, then the organization
        // search scope, then the exchange container, so the result is never null unless the
        // exchange lookup returns null.
        wtContainerRef = WTContainerHelper.service.getOrgContainerRef(principal.getOrganization());
        if (wtContainerRef == null) {
            wtContainerRef = WTContainerHelper.getOrgContainerSearchScope();
            if (wtContainerRef == null) {
                wtContainerRef = WTContainerHelper.service.getExchangeRef();
            }
        }
        return wtContainerRef;
    }

    /**
     * Returns internet domain for the current context container.
     * @return String domain name 
     * @throws WTException if list of container refs changed while fetching.
     */
    public static String getCurrentDomain() throws WTException {
        WTContainerRef containerRef = getTypeContextContainer();
        String domain = TypeDomainHelper.getDomain(containerRef);
        return domain;
    }

    /**
     * This method checks whether we can adjust the type identifier with current domain/exchange domain and if we have
     * such a candidate then it returns that adjusted type identifier, if not assumes this external type Id (original
     * type Id) is best we can get
     * 
     * @param externalTypeId
     *            - the original external Type Id
     * @return the adjusted external type Id if found otherwise the original external type Id.
     * @throws WTException
     *             if any structural changes in containers are encountered while executing
     */
    public static String getAdjustedExternalTypeId(String externalTypeId) throws WTException {
        String adjustedExternalTypeId = externalTypeId;
        String adjustedExternalTypeIdForCurrentDomain = adjustExternalTypeId(externalTypeId, getCurrentDomain());
        String adjustedExternalTypeIdForExchangeDomain = adjustExternalTypeId(externalTypeId,
                TypeDomainHelper.getExchangeDomain());
        // The current domain wins over the exchange domain when the type exists in both. Both
        // calls go through isTypeExisting, so they can raise a user error instead of returning
        // false.
        if (isTypeExisting(adjustedExternalTypeIdForCurrentDomain)) {
            adjustedExternalTypeId = adjustedExternalTypeIdForCurrentDomain;
        } else if (isTypeExisting(adjustedExternalTypeIdForExchangeDomain)) {
            adjustedExternalTypeId = adjustedExternalTypeIdForExchangeDomain;
        }

        return adjustedExternalTypeId;
    }

    /**
     * Content change listener that copies modified values back into the original attribute container and
     * collects the values that could not be updated, so that they can be reported as warnings.
     *
     *
     */
    private static class IXContentChangedListener implements ContentChangedListener {
        private DefaultAttributeContainer originalAttrContainer;
        private List<String[]> failedUpdates = new ArrayList<String[]>();

        IXContentChangedListener(DefaultAttributeContainer originalAttrContainer) {
            this.originalAttrContainer = originalAttrContainer;
        }

        /**
         * Values from the validated container are written back into the original container. A
         * single value is updated in place. Several values are replaced as a set, and the counts
         * must match.
         */
        @SuppressWarnings("null")
        @Override
        public void attributeModified(ContentChangedEvent evt) {
            AttributeIdentifier identifier = evt.getAttributeIdentifier();
            AttributeContainer container = (AttributeContainer) evt.getSource();
            try {
                // Ok, if originalAttrContainer is null then check with container.. may be new type, so
                // populating missing contents would have populated all
                if (originalAttrContainer != null) {

                    String extHID = ((InstanceBasedAttributeTypeIdentifier) identifier.getDefinitionIdentifier())
                            .getExtHID();

                    AttributeDefDefaultView defView = IBADefinitionObjectsFactory
                            .newAttributeDefDefaultView(IBAModel.getIBADefinitionByHid(extHID));

                    AbstractValueView[] avViews = originalAttrContainer.getAttributeValues(defView);
                    if (avViews != null && avViews.length != 0) {
                        if (avViews.length == 1) {
                            AbstractValueView updatedView = updateAbstractValueView(defView,
                                    container.get(identifier), avViews[0]);
                            originalAttrContainer.updateAttributeValue(updatedView);
                        } else {
                            Object value = container.get((AttributeTypeIdentifier) identifier.getDefinitionIdentifier());
                            if (value instanceof Object[]) {
                                Object[] values = (Object[]) value;
                                // A mismatch is turned into a WTException, which the catch below
                                // records as a failed update instead of throwing to the validator.
                                if (avViews.length != values.length) {
                                    // Throw exception
                                    throw new WTException(
                                            "The number of attributes in modified container and original container for same definition, are not same");
                                } else {
                                    // All old values are deleted before the new ones are added, so
                                    // the original container ends up holding exactly the new
                                    // values.
                                    originalAttrContainer.deleteAttributeValues(defView); // Delete all the values
                                    // present in the
                                    // original
                                    // attribute container and
                                    // set the new values
                                    // from the updated
                                    // container
                                    for (int cnt = 0; cnt < values.length; cnt++) {
                                        // create a fresh value view for each new value
                                        AbstractValueView newView  = (AbstractValueView) NewValueCreator.createNewValueObject(defView);
                                        AbstractValueView updatedView = updateAbstractValueView(defView, values[cnt], newView);
                                        originalAttrContainer.addAttributeValue(updatedView);
                                    }

                                }
                            } else {
                                // do nothing
                            }
                        }
                    } else {
                        return; // do nothing
                    }
                } else {
                    return; // do nothing
                }

            } catch (WTException e) {
                // Each failure becomes a {value, definition id} pair, which checkTypeConstraints
                // reports as warning "130".
                PP(e.getMessage());
                String value = container.get(identifier).toString();
                String tempIdentifier = identifier.getDefinitionIdentifier().toString();

                failedUpdates.add(new String[] { value, tempIdentifier });
            }
        }

        @Override
        public void attributeRemoved(ContentChangedEvent evt) {
            // Don't do anything
        }

        @Override
        public void attributeReplaced(ContentChangedEvent evt) {
            // Not using it for IBA

        }

        @Override
        public void attributeAdded(ContentChangedEvent evt) {
            // Don't do anything

        }

        public List<String[]> getFailedUpdates() {
            return failedUpdates;
        }

    }

    /**
     * This method sets the properties of the abstractValueView according to the corresponding value from myObject stored
     *
     * @param defView
     * @param myObject
     * @param abstractValueView
     * @return the updated abstractValueView
     * @throws WTException
     */
    private static AbstractValueView updateAbstractValueView(AttributeDefDefaultView defView, Object myObject,
            AbstractValueView abstractValueView) throws WTException {
        try {
            // Copies myObject into the view according to the definition type. The cast fails with
            // ClassCastException if myObject's class does not match that type, and a pair of
            // definition and view types not listed here raises IBAValueException.
            if ((defView instanceof BooleanDefView) && (abstractValueView instanceof BooleanValueDefaultView)) {
                BooleanValueDefaultView bvView = (BooleanValueDefaultView) abstractValueView;
                bvView.setValue(((Boolean) myObject));
            } else if ((defView instanceof FloatDefView) && (abstractValueView instanceof FloatValueDefaultView)) {
                FloatValueDefaultView fvView = (FloatValueDefaultView) abstractValueView;
                fvView.setValue(((FloatingPoint) myObject).getValue());
                fvView.setPrecision(((FloatingPoint) myObject).getPrecision());
            } else if ((defView instanceof IntegerDefView) && (abstractValueView instanceof IntegerValueDefaultView)) {
                IntegerValueDefaultView ivView = (IntegerValueDefaultView) abstractValueView;
                ivView.setValue(((Long) myObject));
            } else if ((defView instanceof RatioDefView) && (abstractValueView instanceof RatioValueDefaultView)) {
                RatioValueDefaultView rvView = (RatioValueDefaultView) abstractValueView;
                rvView.setValue(((Ratio) myObject).getValue());
                rvView.setDenominator(((Ratio) myObject).getDenominator());
            } else if ((defView instanceof StringDefView) && (abstractValueView instanceof StringValueDefaultView)) {
                StringValueDefaultView svView = (StringValueDefaultView) abstractValueView;
                svView.setValue(((String) myObject));
            } else if ((defView instanceof TimestampDefView) && (abstractValueView instanceof TimestampValueDefaultView)) {
                TimestampValueDefaultView tvView = (TimestampValueDefaultView) abstractValueView;
                tvView.setValue(((Timestamp) myObject));
            } else if ((defView instanceof UnitDefView) && (abstractValueView instanceof UnitValueDefaultView)) {
                UnitValueDefaultView uvView = (UnitValueDefaultView) abstractValueView;
                uvView.setValue(((FloatingPointWithUnits) myObject).getValue());
                uvView.setPrecision(((FloatingPointWithUnits) myObject).getPrecision());
            } else if ((defView instanceof URLDefView) && (abstractValueView instanceof URLValueDefaultView)) {
                URLValueDefaultView urlVew = (URLValueDefaultView) abstractValueView;
                urlVew.setValue(((Hyperlink) myObject).getLink());
                urlVew.setDescription(((Hyperlink) myObject).getLabel());
            } else if ((defView instanceof ReferenceDefView) && (abstractValueView instanceof ReferenceValueDefaultView)) {
                ReferenceValueDefaultView rvView = (ReferenceValueDefaultView) abstractValueView;
                // For references only the definition is set and the referenceable is cleared;
                // myObject is not read.
                rvView.setReferenceDefinition(((ReferenceDefView) defView));
                rvView.setLiteIBAReferenceable(null);
            } else {
                throw new IBAValueException("Unknown subclass of AttributeDefDefaultView encountered");
            }
        } catch (WTPropertyVetoException wtpvf) {
            // The veto exception is replaced by an IBAValueException that does not carry it as its
            // cause.
            throw new IBAValueException("Error in updating the value");
        }

        return abstractValueView;
    }

}
