/*
 * Provides navigation callbacks that step from parts, part and document masters, supersede groups
 * and option objects to related persistables, each returning an Enumeration. Master-to-version
 * navigation picks iterations either through the inherited filterObjects when
 * ObjectSetHelper.isNonApplet is true, or through a config spec otherwise. It then replaces each
 * iteration with its public non-working copy and drops nulls and duplicates. The only instance
 * state is the part config spec set through setConfigSpec, which getPartConfigSpec prefers over
 * the service default. Optional modules are reached by reflection, so their classes need not be
 * present when this class loads.
 */
package wt.ixb.objectset.handlers.navigator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import wt.doc.WTDocument;
import wt.doc.WTDocumentMaster;
import wt.facade.rema.RemaFacade;
import wt.facade.rema.RemaFacadeIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.folder.CabinetBased;
import wt.folder.FolderHelper;
import wt.ixb.handlers.forattributes.ExpImpForTypeDefinitionAttr;
import wt.ixb.objectset.ObjectSetHelper;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.lifecycle.State;
import wt.part.WTPart;
import wt.part.WTPartDescribeLink;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.part.WTPartReferenceLink;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.representation.RepresentableLink;
import wt.supersede.SupersedeGroup;
import wt.supersede.SupersedeHelper;
import wt.type.Typed;
import wt.util.EnumeratorVector;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

public class ProductStructureNavigator extends GeneralNavigator {

    /**
     * Part config spec set through setConfigSpec; while it is null, getPartConfigSpec falls back
     * to the part service's config spec. It is read only on the config-spec branch of part
     * master-to-version navigation.
     */
    private ConfigSpec customPartConfigSpec = null;

    /**
     * Obtained once when the class loads and shared by both proxy methods, which call the
     * reflective navigator only when this facade reports isInstalled.
     */
    private static final RemaFacadeIfc remaFacade = RemaFacade.getInstance();

    public String getTopLevelObjectLocalizedImage(Persistable ip) throws WTException {
        return IxbHndHelper.getDisplayIdentityForIxb(ip);
    }

    /**
     *@see GeneralNavigator.canBeUsedAsTopLevelObject()
     */
    public boolean canBeUsedAsTopLevelObject(Persistable ip) throws WTException {
        // A false answer from the parent check returns at once, so no version query is run for
        // objects it rejects.
        boolean canBeUsed = super.canBeUsedAsTopLevelObject(ip);
        if (!canBeUsed) {
            return false;
        }
        // The cast throws ClassCastException for any Persistable that is not a WTPart.
        WTPart part = (WTPart) ip;
        // Uses the private implementation rather than navigateFromWTPartMasterToVersion, so an
        // empty result here does not log the incomplete-structure user error.
        Enumeration verObjs = navigateFromWTPartMasterToVersionImpl((WTPartMaster) part.getMaster());
        // only the first version found for the master is compared with the given part
        boolean ifTopLevel = false;
        if (verObjs.hasMoreElements()) {
            WTPart oVerPart = (WTPart) verObjs.nextElement();
            // Identifiers are compared, not references, so a separately loaded copy of the same
            // row still matches. Example: if navigation selects B.2 for the master and the caller
            // passes B.1, the identifiers differ and the answer is false.
            if (part.getPersistInfo().getObjectIdentifier().equals(oVerPart.getPersistInfo().getObjectIdentifier())) {
                ifTopLevel = true;
            }
        }
        return ifTopLevel;
    }

    /**
     * <link ref="WTPartMaster">WTParts</link>
     * @param ip Persistable
     * @throws WTException
     * @return navigation result
     */
    public Enumeration navigateFromWTPartMasterToVersion(Persistable ip) throws WTException {
        // Does the same selection as the private implementation and adds only the reporting of an
        // empty result.
        Enumeration enu = navigateFromWTPartMasterToVersionImpl(ip);
        // When no version survives filtering and collapsing, a user error naming the master is
        // logged, and the empty enumeration is still returned to the caller.
        if (!enu.hasMoreElements()) {
            String master = IxbHndHelper.getDisplayIdentityForIxb(ip);
            LogHelper.userError("wt.ixb.objectset.objectSetResource", "INCOMPLETE_PRODUCT_STRUCTURE", new Object[]{master});
        }
        return enu;
    }
    
    /**
     * <link ref="WTDocumentMaster">WTDocuments</linkref>
     * @throws WTException
     * @return navigation result
     */
    public Enumeration navigateFromWTDocumentMasterToVersion(Persistable ip) throws WTException {
        WTDocumentMaster master = (WTDocumentMaster) ip;
        logDebug(">>>navigateFromWTDocumentMasterToVersion obj is " + ip);
        EnumeratorVector ev = new EnumeratorVector();
        QueryResult qr = null;
        // Uses the same two routes as part navigation, but the config-spec branch always uses the
        // default WTDocument spec, so setConfigSpec has no effect here.
        if (ObjectSetHelper.isNonApplet()) {
            logDebug("navigateFromWTPartMasterToVersionImpl : Navigation present");
            qr = filterObjects(master, WTDocument.class);
        } else {
            logDebug("navigateFromWTPartMasterToVersionImpl : filter without Navigation criteria");
            ConfigSpec cs = getWTDocConfigSpec();
            qr = ConfigHelper.service.filteredIterationsOf(master, cs);
        }
        // Each iteration is mapped to its non-working copy in the public domain. Null results are
        // dropped, and contains() keeps an object once when two iterations map to it. Result order
        // follows the query result, first occurrence kept.
        while (qr.hasMoreElements()) {
            Object citztn = qr.nextElement();
            Object wt = ObjectSetHelper.getNonWorkingCopyInPublicDomain(citztn);
            if (wt != null && !ev.contains(wt)) {
                ev.addElement(wt);
            }
        }
        return ev;
    }

    /**
     * <linkref ref="DescribedByKind">WTDocuments</linkref>
     * @throws WTException
     * @return navigation result
     */
    public static Enumeration navigateFromWTPartToDescribeByDoc(Persistable ip) throws WTException {
        WTPart part = (WTPart) ip;
        logDebug(" >>>navigateFromWTPartToDescribeByDoc: ob is " + ip);
        // The service may return objects that are not WTDocuments; those are skipped by the check
        // below.
        QueryResult qr = WTPartHelper.service.getDescribedByWTDocuments(part);
        EnumeratorVector ev = new EnumeratorVector();

        while (qr.hasMoreElements()) {
        	Object obj = qr.nextElement();
        	if(!(obj instanceof WTDocument))
        	{
        		// only WTDocuments are navigated here
                continue; 
        	}
        	WTDocument citztn = (WTDocument) obj;
            WTDocument wt = (WTDocument) ObjectSetHelper.getNonWorkingCopyInPublicDomain(citztn);
            // When the public copy is null or has a different identifier from the returned
            // document, and the document is a working copy or in a personal cabinet, a user error
            // naming the document and the part is logged.
            if(wt==null || !PersistenceHelper.getObjectIdentifier(wt).equals(PersistenceHelper.getObjectIdentifier(citztn)))
            {
            	if(ObjectSetHelper.isWorkingCopyOrInPersonalCabinet(citztn))
            	{
            		LogHelper.userError("wt.ixb.objectset.objectSetResource",
                            "descdoc_in_personal_cab_or_working_copy",
                            new Object[]{
                                    IxbHndHelper.getDisplayIdentityForIxb(wt),IxbHndHelper.getDisplayIdentityForIxb(part)});
            	}
            }
    		// The result holds the describe link itself, not the document; the query matches links
    		// whose role A is this part and whose role B is the public copy wt.
    		QuerySpec qs = new QuerySpec(WTPartDescribeLink.class);
            qs.appendWhere(new SearchCondition(WTPartDescribeLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(part).getId()));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WTPartDescribeLink.class, "roleBObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(wt).getId()));
            QueryResult qrlink=PersistenceHelper.manager.find(qs);
            // Exactly one matching link is required. Zero or several matches log
            // WTPARTDESCRIBELINK_NOT_UNIQUE with the count, the part and the document, add
            // nothing, and the loop moves on to the next document.
            if(qrlink.size()==1)
            {
        		ev.add(qrlink.nextElement());
            }else{
            	LogHelper.userError("wt.ixb.objectset.objectSetResource",
                        "WTPARTDESCRIBELINK_NOT_UNIQUE",
                        new Object[]{
                                ""+qrlink.size(),IxbHndHelper.getDisplayIdentityForIxb(part),IxbHndHelper.getDisplayIdentityForIxb(citztn)});
            	
            }
            
        } return ev;
    }

    /**
     * <linkref ref="AlternateLink">WTPart alternates</linkref>
     * @throws WTException
     * @return navigation result
     */
    public static Enumeration navigateFromWTPartToAlternates(Persistable obj) throws WTException {
        WTPart p = (WTPart) obj;
        logDebug(" >>>navigateFromWTPartToAlternatesFor: ob is " + obj);
        EnumeratorVector ev = new EnumeratorVector();
        // Alternate links are read from the part master, so every version of the same master
        // yields the same links.
        WTCollection al = WTPartHelper.service.getAlternateLinks((WTPartMaster) p.getMaster());
        // A null or empty collection leaves the enumeration empty instead of failing.
        if (al != null && !al.isEmpty()) {
            ev.addAll(al.persistableCollection());
        }
        return ev;
    }

    /**
     * <linkref ref="SupersedeGroup">SupersedeGroups</linkref>
     * @throws WTException
     * @return navigation result
     */
    
    public static Enumeration navigateFromWTPartToSupersedeGroups(Persistable obj) throws WTException {
        // Any Iterated is accepted, not only a WTPart, and only its master reference is used.
        Iterated t = (Iterated) obj;
        WTCollection coll = new WTHashSet();
        // The single master reference is wrapped in a set because the supersede service takes a
        // collection; the groups it finds are added as persistables.
        coll.add(t.getMasterReference());
        WTSet sets = SupersedeHelper.service.findSupersedeRef(coll);
        EnumeratorVector ev = new EnumeratorVector();
        if (sets != null && !sets.isEmpty()) {
            ev.addAll(sets.persistableCollection());
        }
        return ev;
    }

    /**
     * <linkref ref="Supersede">Supersede members</linkref>
     * @throws WTException
     * @return navigation result
     */
    public static Enumeration navigateFromSupersedeGroupToMembers(Persistable obj) throws WTException {
        EnumeratorVector ev = new EnumeratorVector();
        // Anything other than a SupersedeGroup yields an empty enumeration.
        if (obj instanceof SupersedeGroup) {
            SupersedeGroup group = (SupersedeGroup) obj;
            WTCollection groups = new WTHashSet();
            groups.add(group);
            // Roles are populated through a collection, and the group is then read back from that
            // collection, so the roles come from the object the collection holds after population.
            SupersedeHelper.service.populateSupersedeRoles(groups);

            Iterator iter = groups.persistableIterator();
            group = (SupersedeGroup) iter.next();
            // Superseded members are added before superseding ones, and both sets go into one
            // enumeration.
            ev.addAll(group.getSuperseded().persistableCollection());
            ev.addAll(group.getSuperseding().persistableCollection());
        } return ev;
    }

    private Enumeration navigateFromWTPartMasterToVersionImpl(Persistable ip) throws WTException {
        logDebug("navigateFromWTPartMasterToVersionImpl start" + IxbHndHelper.getDisplayIdentityForIxb(ip));

        WTPartMaster partMaster = (WTPartMaster) ip;

        EnumeratorVector ev = new EnumeratorVector();
        QueryResult qr = null;
        // When isNonApplet is true, the inherited filterObjects selects WTPart iterations;
        // otherwise getPartConfigSpec supplies the spec, so a spec set through setConfigSpec takes
        // effect only on this branch.
        if (ObjectSetHelper.isNonApplet()) {
            logDebug("navigateFromWTPartMasterToVersionImpl : Navigation present");
            qr = filterObjects(partMaster, WTPart.class);
        } else {
            logDebug("navigateFromWTPartMasterToVersionImpl : Use ConfigSpec for applet");
            ConfigSpec cs = getPartConfigSpec();
            if (cs == null){
                LogHelper.userError("70");
            }
            qr = ConfigHelper.service.filteredIterationsOf(partMaster, cs);
        }
        // Collapses iterations the same way as document navigation: each becomes its public
        // non-working copy, nulls are dropped, and repeats are added once, in query order.
        while (qr.hasMoreElements()) {
            Object citztn = qr.nextElement();
            Object wt = ObjectSetHelper.getNonWorkingCopyInPublicDomain(citztn);
            if (wt != null && !ev.contains(wt)) {
                ev.addElement(wt);
            }
        }
        return ev;
    }

    /**
     * Turns a lifecycle state name into a State. On any failure the exception goes to the
     * developer log and null is returned, and a failure while logging is itself ignored.
     */
    public Object prepareLifecycleState(String obj) throws WTException {
        try {
            State retVal = State.toState(obj);
            return retVal;
        } catch (Exception ex) {
            try {
                LogHelper.devExc(ex, "prepareLifecycleState s=<" + obj + ">");
            } catch (Exception ex_2) {
            }
        }
        return null;
    }

    public static Enumeration navigateFromWTPartToRepresentation(Persistable obj) throws WTException {
        logDebug("Entry into navigateFromWTPartToRepresentation with part object: " + obj);
        // Navigates RepresentableLink from the part through the "theRepresentation" role and
        // returns the QueryResult itself as the Enumeration.
        QueryResult qr = PersistenceHelper.manager.navigate(obj, "theRepresentation", RepresentableLink.class, true);
        logDebug("Successfully navigated through the RepresentableLink object, size is: " + qr.size());
        return qr;
    }

    public static Enumeration navigateFromWTPartToReferenceToDocMaster(Persistable obj) throws WTException {
        WTPart part = (WTPart) obj;
        logDebug(" >>>navigateFromWTPartToReferenceToDocMaster: ob is " + obj);
        // Returns referenced document masters; for each one, the single reference link is looked
        // up below.
        QueryResult qr = WTPartHelper.service.getReferencesWTDocumentMasters(part);
        EnumeratorVector ev = new EnumeratorVector();
        while (qr.hasMoreElements()) {
        	WTDocumentMaster doc = (WTDocumentMaster) qr.nextElement();
            // The test is made on the part passed in, so a part in a personal cabinet skips every
            // master and yields an empty enumeration.
            if(obj instanceof CabinetBased && FolderHelper.inPersonalCabinet((CabinetBased) obj))
            {
                logDebug(obj +" is in personal cabinet; skip this object");
            	continue;
            }
            
    		// Matches reference links whose role A is the part and whose role B is the master.
    		// Exactly one is added; any other count logs WTPARTREFERENCELINK_NOT_UNIQUE with the
    		// count, the part and the master, and adds nothing.
    		QuerySpec qs = new QuerySpec(WTPartReferenceLink.class);
            qs.appendWhere(new SearchCondition(WTPartReferenceLink.class, "roleAObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(part).getId()));
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(WTPartReferenceLink.class, "roleBObjectRef.key.id", "=", PersistenceHelper.getObjectIdentifier(doc).getId()));
            QueryResult qrlink=PersistenceHelper.manager.find(qs);
            if(qrlink.size()==1)
            {
        		ev.add(qrlink.nextElement());
            }else{
            	LogHelper.userError("wt.ixb.objectset.objectSetResource",
                        "WTPARTREFERENCELINK_NOT_UNIQUE",
                        new Object[]{
                                ""+qrlink.size(),IxbHndHelper.getDisplayIdentityForIxb(part),IxbHndHelper.getDisplayIdentityForIxb(doc)});
            	
            }
        }
        return ev;
    }

    public static Enumeration navigateFromWTPartToWTTypeDefinition(Persistable obj) throws WTException {
        logDebug("---entering ProductStructureNavigator/navigateFromWTPartToWTTypeDefinition, ob" + "j is " + obj);
        // Objects that are not Typed yield an empty enumeration; otherwise the vector from the
        // type-definition handler is enumerated.
        Vector ev = new Vector();
        if (obj instanceof Typed) {
        	ev = ExpImpForTypeDefinitionAttr.navigateFromTypedToTypeDefinition((Typed) obj);
        } return ev.elements();
    }

    public static Enumeration navigateFromParamAttrLinkToEPM(Persistable obj) throws WTException {
        logDebug("---entering ProductStructureNavigator/navigateFromParamAttrLinkToEPM, ob" + "j is " + obj);
        try {
            // The link class is loaded by name at call time, and the role name is read from its
            // static EPM_ROLE field. Any failure, including a missing class or field, is wrapped
            // in WTException.
            Class clazz = Class.forName("com.ptc.wpcfg.family." + "EpmTheParameterAttributeDefnLink");
            String fromRole = (String) clazz.getField("EPM_ROLE").get(null);
            Enumeration res = PersistenceHelper.manager.navigate(obj, fromRole, clazz);
            return res;
        } catch (Exception e) {throw new WTException(e);}
    }

    /**
     * Navigate from a generic variant to GVLink
     * @param obj
     * @return navigation result
     * @throws WTException
     */
    public static Enumeration navigateFromOVTemplateToGVLink(Persistable obj) throws WTException {
        logDebug("---entering ProductStructureNavigator/navigateFromParamAttrLinkToEPM, ob" + "j is " + obj);
        try {
            // Same reflective pattern as the EPM navigation, with the role read from the static
            // VARIANT_ROLE field. Failures are wrapped in WTException.
            Class clazz = Class.forName("com.ptc.wpcfg.variants." + "GenericVariantLink");
            String toRole = (String) clazz.getField("VARIANT_ROLE").get(null);
            return  PersistenceHelper.manager.navigate(obj, toRole, clazz, false);
        } catch (Exception e) {throw new WTException(e);}
    }

    protected ConfigSpec getPartConfigSpec() throws WTException {
        // A spec set through setConfigSpec wins; otherwise the service's part config spec is
        // fetched again on every call, not cached.
        if (customPartConfigSpec != null){ return customPartConfigSpec;}
        return WTPartHelper.service.findWTPartConfigSpec();
    }

    protected ConfigSpec getWTDocConfigSpec() throws WTException {
        return ConfigHelper.service.getDefaultConfigSpecFor(WTDocument.class);
    }

    /**
     * Affects only part master-to-version navigation on the config-spec branch; passing null
     * restores the service default.
     */
    public void setConfigSpec(ConfigSpec configSpec) {
        customPartConfigSpec = configSpec;
    }

    private static void logDebug(String s) {
        // Every debug message carries the class prefix, so callers pass only the message text.
        LogHelper.devLog("ProductStructureNavigator: " + s);
    }
    
    
    /**
     * Navigates the latest config describe links through the requirements
     * management navigator, if it is installed
     * 
     * @param per
     *            Persistable
     * @return Enumeration
     */
    public static Enumeration navigateLatestConfigDescribeLinksProxy(Persistable per) {
	// The empty enumeration is returned for null input, when the facade reports not installed, or
	// when one of the caught reflective exceptions occurs, each of which only prints its stack
	// trace. Other unchecked exceptions and errors propagate.
	Enumeration retVal = new EnumeratorVector();
	if (null != per && remaFacade.isInstalled()) {
	    try {
		retVal = RemaIXHandlerFacade.navigateLatestConfigDescribeLinks(per);
	    } catch (SecurityException e) {
		e.printStackTrace();
	    } catch (IllegalArgumentException e) {
		e.printStackTrace();
	    } catch (ClassNotFoundException e) {
		e.printStackTrace();
	    } catch (NoSuchMethodException e) {
		e.printStackTrace();
	    } catch (IllegalAccessException e) {
		e.printStackTrace();
	    } catch (InvocationTargetException e) {
		e.printStackTrace();
	    } catch (InstantiationException e) {
		e.printStackTrace();
	    }
	}
	return retVal;
    }
    
    public static Enumeration getThisSideObject_ConfigDescribeLinkProxy(Persistable per) {
	// Same guard and failure handling as navigateLatestConfigDescribeLinksProxy, delegating to
	// getThisSideObject_ConfigDescribeLink.
	Enumeration retVal = new EnumeratorVector();
	if (null != per && remaFacade.isInstalled()) {
	    try {
		retVal = RemaIXHandlerFacade.getThisSideObject_ConfigDescribeLink(per);
	    } catch (SecurityException e) {
		e.printStackTrace();
	    } catch (IllegalArgumentException e) {
		e.printStackTrace();
	    } catch (ClassNotFoundException e) {
		e.printStackTrace();
	    } catch (NoSuchMethodException e) {
		e.printStackTrace();
	    } catch (IllegalAccessException e) {
		e.printStackTrace();
	    } catch (InvocationTargetException e) {
		e.printStackTrace();
	    } catch (InstantiationException e) {
		e.printStackTrace();
	    }
	}
	return retVal;
    }
    /**
     * Invokes methods of
     * com.ptc.windchill.enterprise.requirement.ixb.handlers.navigator.SpecificationStructureNavigator
     * via reflection
     */
    static class RemaIXHandlerFacade {
	
	/**
	 * Resolved once, when the nested class first initializes; because the proxies reach it only
	 * after isInstalled is true, a missing class fails there as ExceptionInInitializerError, which
	 * their catch lists do not cover.
	 */
	private static final Class REMA_STRUCT_NAV;
	static {
	    try {
		REMA_STRUCT_NAV = Class.forName("com.ptc.windchill.enterprise.requirement.ixb.handlers.navigator.SpecificationStructureNavigator");
	    } catch (Throwable t) {
		throw new ExceptionInInitializerError(t);
	    }
	}

	public static Enumeration getThisSideObject_ConfigDescribeLink(Persistable per) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
	    // Calls the public method of that name taking one Persistable and casts its result to
	    // Enumeration; a different return type raises ClassCastException.
	    return (Enumeration) invokeMethod(REMA_STRUCT_NAV, "getThisSideObject_ConfigDescribeLink", new Class[]{Persistable.class}, new Object[]{per});
	}

	public static Enumeration navigateLatestConfigDescribeLinks(Persistable per) throws SecurityException, IllegalArgumentException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
	    // Same call shape as getThisSideObject_ConfigDescribeLink, for the
	    // navigateLatestConfigDescribeLinks method.
	    return (Enumeration) invokeMethod(REMA_STRUCT_NAV, "navigateLatestConfigDescribeLinks", new Class[]{Persistable.class}, new Object[]{per});
	}

	private static Object invokeMethod(final Class clazz, final String staticMethodName, final Class[] argumentTypes, final Object[] arguments) throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, InstantiationException {
	    Object retVal = null;

		// A null class or an empty method name returns null without invoking anything, and that
		// null passes through the proxies to their callers.
		if(null != clazz && ! "".equals(staticMethodName)) {
		    final Method m = clazz.getMethod(staticMethodName, argumentTypes);
		    // getMethod finds only public methods, and newInstance needs an accessible no-argument
		    // constructor. An instance is created even when the method is static, in which case
		    // invoke ignores it.
		    retVal = m.invoke(clazz.newInstance(), arguments);
		}
		
	    return retVal;
	}
    }  
    
	/**
	 * Calls a public static method of the option helper by name with a null target and the single
	 * Persistable. Any failure, including one thrown inside the target method, is wrapped in
	 * WTException.
	 */
	private static Enumeration invokeOptionNavigatorMethod(Persistable obj,
			String method) throws WTException {
		try {
			Class clazz = Class
					.forName("com.ptc.windchill.option.ixb.navigator.OptionsNavigatorHelper");
			Class[] typeParams = { Persistable.class };
			Object[] params = { obj };
			Method m = clazz.getMethod(method, typeParams);
			return (Enumeration) m.invoke(null, params);
		} catch (Exception e) {
			throw new WTException(e);
		}
	}

	/**
	 * This and each following option method forward to the helper method with the same name, so
	 * the string must match the helper's method name exactly; otherwise NoSuchMethodException
	 * surfaces wrapped in WTException.
	 */
	public static Enumeration getAllOptionSetMemberLinksAndOptions(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"getAllOptionSetMemberLinksAndOptions");
	}

	/**
	 * Forwards to the helper's navigateFromOptionSetMasterMasterToVersion, with the name string
	 * spelled as the helper declares it.
	 */
	public static Enumeration navigateFromOptionSetMasterMasterToVersion(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"navigateFromOptionSetMasterMasterToVersion");
	}

	public static Enumeration navigateToRegisteredOptionSetLink(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"navigateToRegisteredOptionSetLink");
	}

	public static Enumeration getAllChoiceRulesForOptionSet(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"getAllChoiceRulesForOptionSet");
	}

	/**
	 * Forwards to the helper's navigateFromChoiceToOption; like the others, it returns whatever
	 * Enumeration the helper produces.
	 */
	public static Enumeration navigateFromChoiceToOption(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj, "navigateFromChoiceToOption");
	}

	public static Enumeration navigateFromChoiceMasterToVersion(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"navigateFromChoiceMasterToVersion");
	}

	public static Enumeration navigateFromExpressionMemberLink(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"navigateFromExpressionMemberLink");
	}

	public static Enumeration navigateFromRuleMemberActionLink(Persistable obj)
			throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"navigateFromRuleMemberActionLink");
	}

	/**
	 * Forwards to the helper's navigateFromIndExpAssignableToIndAssignedExp; the object is passed
	 * on without any type check here.
	 */
	public static Enumeration navigateFromIndExpAssignableToIndAssignedExp(
			Persistable obj) throws WTException {
		return invokeOptionNavigatorMethod(obj,
				"navigateFromIndExpAssignableToIndAssignedExp");
	}
}
