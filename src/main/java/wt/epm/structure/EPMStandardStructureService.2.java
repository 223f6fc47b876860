package wt.epm.structure;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.server.IBAModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import wt.doc.DocumentMaster;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.epm.build.EPMBuildAttribute;
import wt.epm.build.EPMBuildRule;
import wt.epm.familytable.EPMFamilyTable;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.log.EPMLogger;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.definition.service.IBADefinitionHelper;
import wt.iba.definition.service.IBADefinitionObjectsFactory;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.part.WTPart;
import wt.pds.StatementSpec;
import wt.preference.PreferenceHelper;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.config.ConfigException;
import wt.vc.config.ConfigSpec;

/**
 * Server-side EPM structure service: the navigation methods hand off to EPMNavigateUtility or
 * EPMRecursiveQueryUtility with a fixed relationship, and the build-attribute methods read and
 * store which attributes a build rule publishes.
 */
public class EPMStandardStructureService extends StandardManager implements
     EPMStructureService, EPMSrvStructureService, Serializable {

    private static final EPMLogger logger;

    @Override
    public QueryResult navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, ConfigSpec configSpec) throws WTException, ConfigException {
        // Effectivity defaults to true in every overload that omits it.
        return navigateUsesToIteration(seed, querySpec, true, configSpec);
    }

    @Override
    public QueryResult navigateUsesToIteration( EPMDocument seed, QuerySpec thePostQuerySpec, boolean effectivity,
                                                ConfigSpec configSpec ) throws WTException, ConfigException {
        return(EPMNavigateUtility.navigateMasterToIteration( EPMNavigateUtility.getId( seed ),
                                                             Relationship.USES, thePostQuerySpec, effectivity,
                                                             configSpec ));
    }

    @Override
    public WTKeyedMap navigateUsesToIteration(WTCollection seeds, QuerySpec thePostQuerySpec, boolean effectivity,
            ConfigSpec configSpec) throws WTException {
        return(EPMNavigateUtility.navigate( seeds, Relationship.USES, thePostQuerySpec, effectivity, configSpec));
    }

    @Override
    public QueryResult navigateReferences(EPMDocument theSeed, QuerySpec spec) throws WTException {
        return navigateReferences(theSeed, spec, true);
    }

    @Override
    public QueryResult navigateReferences(EPMDocument theSeed, QuerySpec spec, boolean effectivity) throws WTException {
        return(EPMNavigateUtility.navigate( theSeed, Relationship.REFERENCES, spec, effectivity ));
    }

    @Override
    public WTKeyedMap navigateReferences(WTCollection theSeeds, QuerySpec spec, boolean effectivity) throws WTException {
        return(EPMNavigateUtility.navigate( theSeeds, Relationship.REFERENCES, spec, effectivity ));
    }

    @Override
    public QueryResult navigateReferencedBy(DocumentMaster docMaster, QuerySpec querySpec) throws WTException {
        return navigateReferencedBy(docMaster, querySpec, true);
    }

    @Override
    public QueryResult navigateReferencedBy(DocumentMaster docMaster, QuerySpec querySpec, boolean effectivity) throws WTException {
        return(EPMNavigateUtility.navigate( (Persistable) docMaster, Relationship.REFERENCED_BY, querySpec, effectivity ));
    }

    @Override
    public WTKeyedMap navigateReferencedBy(WTCollection docMasters, QuerySpec querySpec, boolean effectivity) throws WTException {
        return(EPMNavigateUtility.navigate( docMasters, Relationship.REFERENCED_BY, querySpec, effectivity ));
    }

    @Override
    public QueryResult navigateReferencesToIteration(EPMDocument seedDoc, QuerySpec thePostQuerySpec,
            ConfigSpec configSpec) throws WTException, ConfigException {
        return navigateReferencesToIteration(seedDoc, thePostQuerySpec, true, configSpec);
    }

    @Override
    public QueryResult navigateReferencesToIteration( EPMDocument seedDoc, QuerySpec thePostQuerySpec,
                                                      boolean effectivity, ConfigSpec configSpec ) throws WTException,
                                                                                                          ConfigException {
        return(EPMNavigateUtility.navigateMasterToIteration( EPMNavigateUtility.getId( seedDoc ),
                                                             Relationship.REFERENCES, thePostQuerySpec, effectivity,
                                                             configSpec ));
    }

    @Override
    public WTKeyedMap navigateReferencesToIteration( WTCollection seedDocs, QuerySpec thePostQuerySpec,
                                                     boolean effectivity, ConfigSpec configSpec ) throws WTException {
        return(EPMNavigateUtility.navigate( seedDocs, Relationship.REFERENCES, thePostQuerySpec, effectivity,
                                            configSpec ));
    }

    @Override
    public EPMRecursiveResultSet navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, boolean effectivity,
            ConfigSpec configSpec, int depth) throws WTException, ConfigException {
        try
        {
            // A new Hashtable is passed on each call, so nothing is shared between recursive
            // navigations.
            return(EPMRecursiveQueryUtility.navigateDownRecursive( seed, querySpec, effectivity, configSpec,
                                                                   (Class)EPMMemberLink.class, "uses", depth, new Hashtable() ));
        }
        catch(WTPropertyVetoException e)
        {
            // WTPropertyVetoException is not part of this method's throws list, so it is wrapped.
            throw new WTException(e);
        }
    }

    @Override
    public EPMRecursiveResultSet navigateUsesToIteration(EPMDocument seed, QuerySpec querySpec, ConfigSpec configSpec,
            int depth) throws WTException, ConfigException {
        return navigateUsesToIteration(seed, querySpec, true, configSpec, depth);
    }

    @Override
    public EPMRecursiveResultSet navigateReferencesToIteration(EPMDocument seed, QuerySpec querySpec,
            boolean effectivity, ConfigSpec configSpec, int depth) throws WTException, ConfigException {
        try
        {
            // Same recursion as the uses version, but over EPMReferenceLink with the "references"
            // role.
            return(EPMRecursiveQueryUtility.navigateDownRecursive( seed, querySpec, effectivity, configSpec,
                                                                   (Class)EPMReferenceLink.class, "references", depth,
                                                                   new Hashtable() ));
        }
        catch(WTPropertyVetoException e)
        {
            throw new WTException(e);
        }
    }

    @Override
    public EPMRecursiveResultSet navigateReferencesToIteration(EPMDocument seed, QuerySpec spec, ConfigSpec configSpec,
            int depth) throws WTException, ConfigException {
        return navigateReferencesToIteration(seed, spec, true, configSpec, depth);
    }

    @Override
    public QueryResult navigateGeneric(EPMDocument theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeed, Relationship.GENERIC, theSpec, active ));
    }

    @Override
    public WTKeyedMap navigateGeneric(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeeds, Relationship.GENERIC, theSpec, active ));
    }

    @Override
    public QueryResult navigateGenericToIteration(EPMDocument multiSeed, QuerySpec postQuerySpec, boolean getEffective,
            ConfigSpec configSpec) throws WTException, ConfigException {
        return EPMNavigateUtility.navigateMasterToIteration(EPMNavigateUtility.getId(multiSeed), Relationship.GENERIC,
                postQuerySpec, getEffective, configSpec);
    }

    @Override
    public WTKeyedMap navigateGenericToIteration(WTCollection multiSeeds, QuerySpec postQuerySpec, boolean getEffective,
            ConfigSpec configSpec) throws WTException {
        return EPMNavigateUtility.navigate(multiSeeds, Relationship.GENERIC, postQuerySpec, getEffective, configSpec);
    }

    @Override
    public QueryResult navigateVariant(EPMDocumentMaster theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeed, Relationship.VARIANT, theSpec, active ));
    }

    @Override
    public WTKeyedMap navigateVariant(WTCollection theSeeds, QuerySpec theSpec, boolean active) throws WTException {
        return(EPMNavigateUtility.navigate( theSeeds, Relationship.VARIANT, theSpec, active ));
    }

    @Override
    public QueryResult navigateContains(EPMFamilyTable theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return EPMNavigateUtility.navigate(theSeed, Relationship.CONTAINS, theSpec, active);
    }

    @Override
    public WTKeyedMap navigateContains( WTCollection theSeeds, QuerySpec theSpec, boolean active)
        throws wt.util.WTException
        {
            return (WTKeyedMap)EPMNavigateUtility.navigate(theSeeds,Relationship.CONTAINS,theSpec,active);
        }

    @Override
    public QueryResult navigateContains(EPMFamilyTable multiSeed, QuerySpec postQuerySpec, boolean ofIteration,
            ConfigSpec configSpec) throws WTException, ConfigException {
        // Unlike the other config-spec overloads, this one goes through navigateToIteration rather
        // than navigateMasterToIteration.
        return EPMNavigateUtility.navigateToIteration(EPMNavigateUtility.getId(multiSeed), Relationship.CONTAINS,
                postQuerySpec, ofIteration, configSpec);
    }

    @Override
    public QueryResult navigateContainedIn(EPMDocument theSeed, QuerySpec theSpec, boolean active) throws WTException {
        return EPMNavigateUtility.navigate(theSeed, Relationship.CONTAINED_IN, theSpec, active);
    }

    @Override
    public WTKeyedMap navigateContainedIn( WTCollection theSeeds, QuerySpec theSpec, boolean active)
            throws wt.util.WTException
    {
        return (WTKeyedMap)EPMNavigateUtility.navigate(theSeeds,Relationship.CONTAINED_IN,theSpec,active);
    }

    @Override
    public QueryResult navigateContainedIn(EPMDocument multiSeed, QuerySpec postQuerySpec, boolean getEffective,
            ConfigSpec configSpec) throws WTException, ConfigException {
        // This overload navigates with CONTAINED_IN_OLD, while the overload without a config spec
        // uses CONTAINED_IN.
        return EPMNavigateUtility.navigateToIteration(EPMNavigateUtility.getId(multiSeed), Relationship.CONTAINED_IN_OLD,
                postQuerySpec, getEffective, configSpec);
    }

    /**
     * Finds the links of type myClass whose roleA or roleB key id equals the seed's id; myClass
     * must have both roleAObjectRef and roleBObjectRef.
     */
    @Override
    public QueryResult navigateBothRoles(EPMDocument seed, Class myClass) throws WTException {
        QuerySpec qs = new QuerySpec(myClass);
        Long myId = new Long(seed.getPersistInfo().getObjectIdentifier().getId());
        SearchCondition sc1 = new SearchCondition(myClass, "roleAObjectRef.key.id", "=", myId);
        qs.appendWhere(sc1, new int[] { 0, -1 });
        // The two conditions are joined with OR, so a link is returned when the seed is on either
        // side.
        qs.appendOr();
        SearchCondition sc2 = new SearchCondition(myClass, "roleBObjectRef.key.id", "=", myId);
        qs.appendWhere(sc2, new int[] { 0, -1 });
        return PersistenceHelper.manager.find((StatementSpec) qs);
    }

    @Override
    public QueryResult navigate(QueryResult previousResult, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active) throws WTException {
        // The previous result's objects are copied into a WTArrayList, and the
        // QueryResultProcessor makes the navigation return a QueryResult rather than a map.
        return (QueryResult) EPMNavigateUtility.navigate(new WTArrayList(previousResult.getObjectVectorIfc().getVector()),
                            new Relationship(myClass,roleName),
                            postQuerySpec,
                            new EPMNavigateUtility.QueryResultProcessor(active), false);
    }

    @Override
    public QueryResult navigateMasterToIteration(QueryResult previousResult, Class myClass, QuerySpec postQuerySpec,
            boolean active, ConfigSpec configSpec) throws WTException {
        // The role is always "roleBObject" here, whatever myClass is.
        return EPMNavigateUtility.navigateMasterToIteration(
                                   EPMNavigateUtility.getIds(previousResult),
                                   new Relationship(myClass,"roleBObject"),
                                   postQuerySpec,
                                   active,
                                   configSpec);
    }

    @Override
    public QueryResult navigateToIteration(QueryResult previousResult, Class myClass, String roleName,
            QuerySpec postQuerySpec, boolean active, ConfigSpec configSpec) throws WTException {
        return EPMNavigateUtility.navigateToIteration(
                                   EPMNavigateUtility.getIds(previousResult),
                                   new Relationship(myClass,roleName),
                                   postQuerySpec,
                                   active,
                                   configSpec);
    }

    @Override
    public WTKeyedMap navigate(WTCollection seeds, Class myClass, String roleName, QuerySpec postQuerySpec, boolean active) throws WTException {
        return EPMNavigateUtility.navigate( seeds, new Relationship(myClass,roleName), postQuerySpec, active );
    }

    @Override
    public void setAttributesToPublish(WTKeyedMap rulesToAttributeNames, int publishedOn, boolean saveFlag)
            throws WTException, WTPropertyVetoException {
        try {
            WTHashSet ruleNotUserDef = new WTHashSet();
            for(Iterator i = rulesToAttributeNames.wtKeySet().persistableIterator(); i.hasNext();) {
                EPMBuildRule rule = (EPMBuildRule)i.next();
                // 3 marks a rule whose attributes are user defined
                if(rule.getAttributes(publishedOn)!= 3) {
                    ruleNotUserDef.add(rule);
                }
            }
            if(ruleNotUserDef.size()>0) {
                // The whole batch is rejected before anything is deleted or saved, so one rule
                // that is not user defined leaves the stored attributes of every rule in the map
                // untouched.
                throw new WTException("EPMBuilDRule type is not USER_DEFINED");
            }
            // With saveFlag false, the rows already stored for these rules and this publishedOn
            // are deleted first, so the new names replace them; with saveFlag true the new rows
            // are added next to the existing ones.
            if(!saveFlag) {
                QuerySpec qs = new QuerySpec(EPMBuildAttribute.class);
                qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "publishedOn", "=", publishedOn), new int[]{0});
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "ruleReference.key.id", rulesToAttributeNames.wtKeySet().toArray(new long[rulesToAttributeNames.wtKeySet().size()])), new int[]{0});
                QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
                if(qr.size()>0) {
                    PersistenceHelper.manager.delete(new WTHashSet(qr.getObjectVectorIfc().getVector()));
                }
            }
            // Each attribute path is resolved only once, even when several rules name it, and the
            // resulting reference is shared by all the rows built below.
            HashMap definitionsByName = new HashMap();
            for(Iterator i = rulesToAttributeNames.values().iterator(); i.hasNext(); ) {
                ArrayList attributeList = (ArrayList)i.next();
                for(int j = 0; j < attributeList.size(); j++) {
                    String attName = (String)attributeList.get(j);
                    AttributeDefinitionReference ref = (AttributeDefinitionReference)definitionsByName.get(attName);
                    if(ref == null) {
                        ref =  IBADefinitionObjectsFactory.newAttributeDefinitionReference(IBADefinitionHelper.service.getAttributeDefDefaultViewByPath(attName));
                        definitionsByName.put(attName, ref);
                    }
                }
            }
            // One EPMBuildAttribute row is built for every name in every rule's list; all rows are
            // saved together in a single call.
            WTHashSet partsattribs = new WTHashSet();
            for(Iterator i = rulesToAttributeNames.wtKeySet().persistableIterator(); i.hasNext(); ) {
                EPMBuildRule rule = (EPMBuildRule)i.next();
                ArrayList defs = (ArrayList)rulesToAttributeNames.get(rule);
                // Rules whose value in the map is null get no rows.
                if(defs != null) {
                    for(int j = 0; j < defs.size(); j++) {
                        String name = (String)defs.get(j);
                        EPMBuildAttribute part = EPMBuildAttribute.newEPMBuildAttribute(rule, (AttributeDefinitionReference)definitionsByName.get(name), publishedOn);
                        partsattribs.add(part);
                    }
                }
            }
            if(partsattribs.size() > 0) {
                PersistenceHelper.manager.save(partsattribs);
            }
        } catch(Exception e) {
            throw new WTException(e);
        }
    }

    @Override
    public WTKeyedMap getAttributesToPublish(WTCollection rules, int publishedOn) throws WTException {
        // Each rule is mapped to its build source, so the overload below looks up soft-type
        // attributes on the source's type.
        WTValuedHashMap map = new WTValuedHashMap();
        for(Iterator i = rules.persistableIterator(); i.hasNext();) {
            EPMBuildRule rule = (EPMBuildRule)i.next();
            map.put(rule, rule.getBuildSource());
        }
        return getAttributesToPublish(map, publishedOn);
    }

    @Override
    public WTKeyedMap getAttributesToPublish(WTValuedMap rules, int publishedOn) throws WTException {
        if(logger.isTraceEnabled()) {
            logger.trace("Entering getAttributesToPublish");
        }
        if(logger.isDebugEnabled()) {
            logger.debug("rules = "+rules+" publishedOn = "+publishedOn);
        }
        ArrayList doNotPublishAttributes = new ArrayList();
        ArrayList publishAllAttributes = new ArrayList();
        ArrayList publishDefaultAttributes = new ArrayList();
        ArrayList publishUserDefinedAttributes = new ArrayList();

        // Rules that are not in the build-attributes role, or whose code for this publishedOn is
        // not 0 to 3, are left out of the returned map.
        for(Iterator i = rules.wtKeySet().persistableIterator(); i.hasNext(); ) {
            EPMBuildRule rule = (EPMBuildRule)i.next();
            if(rule.isBuildAttributesRole()) {
                switch (rule.getAttributes(publishedOn)) {
                    case 0:
                        publishAllAttributes.add(rule);
                        break;
                    case 2:
                        publishDefaultAttributes.add(rule);
                        break;
                    case 3:
                        publishUserDefinedAttributes.add(rule);
                        break;
                    case 1:
                        doNotPublishAttributes.add(rule);
                        break;
                }
            }
        }
        if(logger.isDebugEnabled()) {
            logger.debug("doNotPublishAttributes = "+doNotPublishAttributes);
            logger.debug("publishAllAttributes = "+publishAllAttributes);
            logger.debug("publishDefaultAttributes = "+publishDefaultAttributes);
            logger.debug("publishUserDefinedAttributes = "+publishUserDefinedAttributes);
        }
        WTKeyedHashMap map = new WTKeyedHashMap();
        // Do-not-publish rules are still mapped, to an empty list, so callers can tell them apart
        // from rules that were not handled.
        for(int i = 0; i < doNotPublishAttributes.size(); i++) {
            map.put((EPMBuildRule)doNotPublishAttributes.get(i), new ArrayList());
        }
        for(int i = 0; i < publishAllAttributes.size(); i++) {
            EPMBuildRule rule = (EPMBuildRule)publishAllAttributes.get(i);
            ArrayList names = new ArrayList();
            // The soft-type attributes are read from the type of the value mapped to the rule, not
            // from the rule itself.
            AttributeTypeIdentifier[] atis = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(((Typed)rules.getPersistable(rule)).getTypeDefinitionReference());
            if(atis!=null) {
                for(int k=0;k<atis.length;k++)
                {
                    names.add(EPMSoftTypeServerUtilities.getExternalHid(atis[k]).trim());
                }
            }
            map.put(rule,names);
        }
        if(publishDefaultAttributes.size() > 0) {
            for(int i = 0; i < publishDefaultAttributes.size(); i++) {
                EPMBuildRule rule = (EPMBuildRule)publishDefaultAttributes.get(i);
                WTPart part = (WTPart)rule.getBuildTarget();
                Object obj = null;
                WTContainerRef containerRef;
                // When publishedOn is 4 the preferences are read in the container of the part's
                // master; for every other value they are read in the part's own container.
                if(publishedOn == 4)
                    containerRef = (WTContainerRef)((WTContained)part.getMaster()).getContainerReference();
                else
                    containerRef = (WTContainerRef)part.getContainerReference();
                ArrayList names = new ArrayList();
                String attributesList = null;
                switch (publishedOn) {
                    // For publishedOn 1 the preference keyed by build type is tried first, then
                    // the general one; with build type 5 the first key ends in
                    // "buildAttributesToPart/5".
                    case 1:
                        Integer ruleType = new Integer(rule.getBuildType());
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToPart/" + ruleType.toString(), "WINDCHILL", null);
                        if(attributesList == null)
                            attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToPart", "WINDCHILL", null);
                        break;
                    case 2:
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToLink", "WINDCHILL", null);
                        break;
                    case 3:
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToOccurrence", "WINDCHILL", null);
                        break;
                    case 4:
                        attributesList = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.buildAttributesToMaster", "WINDCHILL", null);
                        break;
                }
                String delimiter = (String)PreferenceHelper.service.getValue(containerRef, "/wt/epm/build/DefaultType/wt.epm.build.attributesDelimiter", "WINDCHILL", null);
                if(logger.isDebugEnabled()) {
                    logger.debug("rule = "+rule+" attributeNames = "+attributesList);
                }
                // A missing or blank preference still maps the rule, to an empty list.
                if(attributesList != null && !"".equals(attributesList.trim())) {
                    TypeDefinitionReference ref = ((Typed)rules.getPersistable(rule)).getTypeDefinitionReference();
                    HashSet defaultAttNames = new HashSet();
                    int k=0;
                    AttributeTypeIdentifier[] atis = EPMSoftTypeServerUtilities.getSoftSchemaAttributes(ref);
                    if(atis!=null) {
                        for( k = 0; k < atis.length; k++) {
                            defaultAttNames.add(EPMSoftTypeServerUtilities.getExternalHid(atis[k]).trim());
                        }
                    }
                    // Only the exact string "*" selects every soft-type attribute; the check is
                    // made on the untrimmed value, so surrounding spaces make it a token list
                    // instead.
                    if(attributesList.equals("*")) {
                        names.addAll(defaultAttNames);
                    } else {
                        // Tokens keep their preference order, and names that are not attributes of
                        // the source type are dropped without notice, so "A,Zz" yields just "A"
                        // when Zz is not on the type.
                        for(StringTokenizer nameToken = new StringTokenizer(attributesList, delimiter); nameToken.hasMoreTokens();) {
                            String token = nameToken.nextToken().trim();
                            if(defaultAttNames.contains(token))
                                names.add(token);
                        }
                    }
                }
                map.put(rule, names);
            }
        }
        if(publishUserDefinedAttributes.size() > 0) {
            WTValuedHashMap userDefinedRules = new WTValuedHashMap();
            for(int i = 0; i < publishUserDefinedAttributes.size(); i++) {
                EPMBuildRule rule = (EPMBuildRule)publishUserDefinedAttributes.get(i);
                userDefinedRules.put(rule, rule);
            }
            QuerySpec qs = new QuerySpec(EPMBuildAttribute.class);
            qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "publishedOn", "=", publishedOn), new int[]{0});
            qs.appendAnd();
            // userDefinedRules maps each rule to itself so that the rule reference on each
            // returned row can be turned back into the caller's own rule object.
            qs.appendWhere(new SearchCondition(EPMBuildAttribute.class, "ruleReference.key.id", userDefinedRules.wtValues().toArray(new long[userDefinedRules.wtValues().size()])), new int[]{0});
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec)qs);
            // A user-defined rule with no stored rows gets no entry in the result at all, unlike a
            // do-not-publish rule, which is mapped to an empty list.
            if(qr.size() > 0) {
                while(qr.hasMoreElements()) {
                    EPMBuildAttribute part = (EPMBuildAttribute)qr.nextElement();
                    EPMBuildRule rule = (EPMBuildRule)userDefinedRules.getPersistable(part.getRuleReference());
                    ArrayList names = (ArrayList)map.get(rule);
                    if(names == null) {
                        names = new ArrayList();
                        map.put(rule, names);
                    }
                    names.add(IBAModel.getExternalHid(part.getDefinition()).trim());
                }
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Leaving getAttributesToPublish with result = "+map);
        return map;
    }
}
