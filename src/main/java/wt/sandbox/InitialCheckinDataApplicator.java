/*
 * Applies the settings in a batch of InitialCheckinData values to the objects their reference keys
 * point at, before those objects are first checked in. In one pass it sets container, domain, team
 * template, life cycle, view and folder, and collects folder moves and CAD-name changes. Those
 * collected changes are then sent as one service call each, and number, name, organization and
 * container are set on each master. Identity changes on Identified masters are collected and
 * committed together at the end. The only instance state is enforceNumberingRule, which is written
 * behind a version tag when the object is externalized.
 */
package wt.sandbox;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyDescriptor;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.enterprise.EnterpriseHelper;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentHelper;
import wt.epm.EPMDocumentMaster;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.facade.rema.RemaFacade;
import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.IdentityHelper;
import wt.fc.NetFactor;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTReference;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetReference;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.IBAValueHelper;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospectionException;
import wt.lifecycle.LifeCycleHelper;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.log4j.LogR;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.session.SessionServerHelper;
import wt.team.TeamManaged;
import wt.team.TeamTemplateReference;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.views.ViewManageable;

public class InitialCheckinDataApplicator implements Evolvable, Externalizable {
    private static final String RESOURCE = "wt.sandbox.sandboxResource";
    private static final String CLASSNAME = InitialCheckinDataApplicator.class.getName();

    /**
     * When true, auto-numbered objects are always renumbered; when false, only those whose data
     * asks for it through isRenumberIfRequired are. The no-arg constructor sets it to true.
     */
    private boolean enforceNumberingRule;

    static final long serialVersionUID = 1L;
    /**
     * Tag written ahead of the fields; readExternal compares the tag it reads against this value
     * and OLD_FORMAT_VERSION_UID to pick a layout.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 94094285196266968L;
    protected static final long OLD_FORMAT_VERSION_UID = 5636067986760788737L;

    /**
     * Built with the no-arg constructor, so the shared instance enforces the numbering rule.
     */
    private static final InitialCheckinDataApplicator DEFAULT_INSTANCE = new InitialCheckinDataApplicator();
    private static final String FOLDERED_FOLDER_ATTR_NAME = "folderingInfo.folder";
    private static final Logger logger = LogR.getLogger(CLASSNAME);

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // The tag must be written before the flag, because readExternal reads the tag first to
        // decide how to read what follows.
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeBoolean(this.enforceNumberingRule);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long localExternalizationVersion = input.readLong();
        readVersion(this, input, localExternalizationVersion, false, false);
    }

    protected boolean readVersion(final InitialCheckinDataApplicator setter, ObjectInput input,
            long externalizationVersion, boolean return_value_, boolean recursive) throws IOException, ClassNotFoundException {
        int local_input_ = 1;
        boolean retValue = true;
        // Any tag other than the current one goes to readOldVersion, which accepts only
        // OLD_FORMAT_VERSION_UID and throws InvalidClassException for anything else.
        if (externalizationVersion != EXTERNALIZATION_VERSION_UID) {
            retValue = readOldVersion(input, externalizationVersion, return_value_, recursive);
            // An old layout read from a PDSObjectInput stream triggers a rewrite request, so the
            // stored copy can be saved again in the current layout.
            if (input instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return retValue;
        }

        return readVersion94094285196266968L(input, externalizationVersion, recursive);
    }

    private boolean readOldVersion(ObjectInput input, long externalizationVersion, boolean return_value_, boolean recursive)
            throws IOException, ClassNotFoundException {
        boolean retValue = true;
        long localExternalizationVersion = externalizationVersion;
        // The old layout holds the same single boolean as the current one; only the tag differs.
        if (localExternalizationVersion == OLD_FORMAT_VERSION_UID) {
            this.enforceNumberingRule = input.readBoolean();
        } else {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc externalizationVersionUID="
                            + externalizationVersion + " local class externalizationVersionUID="
                            + EXTERNALIZATION_VERSION_UID);
        }

        return retValue;
    }

    public static InitialCheckinDataApplicator getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public InitialCheckinDataApplicator() {
        this.enforceNumberingRule = true;
    }

    public InitialCheckinDataApplicator(boolean enforceNumberingRule) {
        this.enforceNumberingRule = enforceNumberingRule;
    }

    /**
     * Keys must be WTReference and values InitialCheckinData, or the casts below throw
     * ClassCastException. An empty map returns before any service call is made.
     */
    public void apply(WTKeyedMap input) throws WTException, WTPropertyVetoException {
        if (input.isEmpty()) {
            return;
        }
        // Collects the target folder per Foldered object so all folder assignments go out in one
        // assignLocations call after the loop.
        WTValuedMap folderLocs = new WTValuedHashMap(input.size(), input.getKeyMask(), 1);
        WTKeyedMap oids = new WTKeyedHashMap(input.size());

        for (Map.Entry inputEntry : (Set<Map.Entry>) input.entrySet()) {
            WTReference reference = (WTReference) inputEntry.getKey();
            InitialCheckinData data = (InitialCheckinData) inputEntry.getValue();
            Persistable obj = reference.getObject();
            if ((obj instanceof WTContained)) {
                WTContained containedObj = (WTContained) obj;
                containedObj.setContainerReference(data.getTargetContainerRef());
            }
            if ((obj instanceof DomainAdministered)) {
                DomainAdministered daObj = (DomainAdministered) obj;
                daObj.setDomainRef(getDomain(data));
                // The domain is derived from the target container and folder, then marked
                // inherited.
                daObj.setInheritedDomain(true);
            }
            if ((obj instanceof TeamManaged)) {
                TeamTemplateReference teamTmplRef = data.getTeamTemplateRef();
                TeamManaged teamObj = (TeamManaged) obj;
                teamObj.setTeamTemplateId(teamTmplRef);
                // Any existing team id is cleared, leaving only the template reference from the
                // data.
                teamObj.setTeamId(null);
            }
            if ((obj instanceof LifeCycleManaged)) {
                LifeCycleTemplateReference lcTmplRef = data.getLifeCycleTemplateRef();

                // A null template reference leaves the object's life cycle unchanged.
                if (lcTmplRef != null) {
                    LifeCycleManaged lcObj = (LifeCycleManaged) obj;
                    LifeCycleHelper.setLifeCycle(lcObj, lcTmplRef);
                }
            }
            if ((obj instanceof ViewManageable)) {
                ViewManageable vmObj = (ViewManageable) obj;
                vmObj.setView(data.getView());
                vmObj.getControlBranch().setUntrustedBusinessFields(vmObj);
            }
            if ((obj instanceof Foldered)) {
                Folder folder = getFolder(data);
                // A folder in a personal cabinet throws WTPropertyVetoException here. Because
                // assignLocations runs only after the loop, that one object stops the whole batch
                // before any folder is assigned.
                validateInitialCheckinFolder(obj, folder);
                folderLocs.put(reference, folder);
            }
            if ((obj instanceof EPMDocument)) {
                String cadName = data.getCadName();
                if (cadName != null) {
                    EPMDocument docObj = (EPMDocument) obj;
                    EPMDocumentMaster docMstr = (EPMDocumentMaster) docObj.getMaster();
                    // A change is recorded only when the name differs. For example, cadName
                    // "a.prt" on a master already named "a.prt" adds nothing.
                    if (!cadName.equals(docMstr.getCADName())) {
                        // Keyed by master, so two iterations of the same master give one entry,
                        // and the later value replaces the earlier.
                        oids.put(docMstr, cadName);
                    }
                }
            }
        }
        // Folder locations are assigned first, then CAD names, then the identity attributes, each
        // only when there is work to do.
        if (!(folderLocs.isEmpty())) {
            FolderHelper.service.assignLocations(folderLocs);
        }
        if (!(oids.isEmpty())) {
            EPMDocumentHelper.service.changeCADName(oids);
        }
        applyIdentityAttributes(input);
    }

    /**
     * Every key must point at an Iterated object. Number, name, organization and container changes
     * go to the master, not to the iteration.
     */
    protected void applyIdentityAttributes(WTKeyedMap input) throws WTException, WTPropertyVetoException {
        WTKeyedMap identifiedMasters = new WTKeyedHashMap(input.size());

        for (Map.Entry inputEntry : (Set<Map.Entry>) input.entrySet()) {
            InitialCheckinData data = (InitialCheckinData) inputEntry.getValue();
            Iterated itrtd = (Iterated) ((WTReference) inputEntry.getKey()).getObject();
            String number = data.getNumber();
            String name = data.getName();
            WTContainerRef containerRef = data.getTargetContainerRef();

            ObjectReference masterRef = itrtd.getMasterReference();
            Mastered mstrd = (Mastered) masterRef.getObject();
            // This is the target container's organization, and it is null when there is no
            // target container.
            WTPrincipalReference orgRef = getOrganizationReference(data);

            /*
             * Boolean value to determine if there was an update to Organization or Container.
             */
            boolean isOrganizationUpdated = false;
            boolean isContainerUpdated = false;

            // Family tables keep the number from the data and are never auto-numbered here.
            if (!((itrtd instanceof EPMSepFamilyTable))) {
                // Renumbering needs both an auto-numbering container and either the enforce flag
                // or the data's own request. With the flag false and isRenumberIfRequired false,
                // the data's number is kept.
                if ((EnterpriseHelper.isAutoNumber(itrtd, containerRef))
                        && ((this.enforceNumberingRule) || (data.isRenumberIfRequired()))) {
                    if ((itrtd instanceof IBAHolder)) {
                        try {
                            // A RemoteException from the attribute refresh is wrapped in
                            // WTException.
                            IBAValueHelper.service
                                    .refreshAttributeContainerWithoutConstraints(new IBAHolder[] { (IBAHolder) itrtd });
                        } catch (RemoteException e) {
                            throw new WTException(e);
                        }
                    }
                    String updatedNumber = EnterpriseHelper.getNumber(itrtd, containerRef);
                    // If the auto-numberer returns null, the number from the data is kept and the
                    // case is only logged at debug level.
                    if (updatedNumber != null) {
                        number = updatedNumber;
                    } else {
                        logger.debug(
                                "[InitialCheckinDataApplicator] WARNING: Auto-numberer returned null!");
                    }
                    // Once numbering is done, an attribute container that is present is set back
                    // to null.
                    if (((itrtd instanceof IBAHolder)) && (((IBAHolder) itrtd).getAttributeContainer() != null)) {
                        ((IBAHolder) itrtd).setAttributeContainer(null);
                    }
                }
            }

            /*
             * Check whether the master's current Organization or Container differs from the one to apply.
             */
            if (!Utilities.hasOrgOf(mstrd, orgRef)) {
                isOrganizationUpdated = true;
            }
            if (!Utilities.hasContainerOf(mstrd, containerRef)) {
                isContainerUpdated = true;
            }

            // Nothing is changed when there is no number and no name and both organization and
            // container already match.
            if ((number == null) && (name == null) && (!(isOrganizationUpdated)) &&
                (!(isContainerUpdated))) {
                continue;
            }

            // For an Identified master, changes are written to its identification object and
            // committed later by changeIdentities; otherwise they are set directly on the master.
            boolean isIdentified = mstrd instanceof Identified;
            Identified identified = (isIdentified) ? (Identified) mstrd : null;
            IdentificationObject ido = (identified != null) ? identified.getIdentificationObject() : null;
            NetFactor netFactor = (isIdentified) ? ido : mstrd;
            if (number != null) {
                apply(netFactor, "number", number);
            }
            if (name != null) {
                // For Rema objects the name goes on the iteration instead of the master.
                if (RemaFacade.getInstance().isRemaObject(itrtd)) {
                    apply(itrtd, "name", name);
                } else {
                    apply(netFactor, "name", name);
                }
            }
            if (isOrganizationUpdated) {
                apply(netFactor, "organizationReference", orgRef);
            }
            if (isContainerUpdated) {
                apply(netFactor, "containerReference", containerRef);
            }
            if (isIdentified) {
                // Keyed by master reference, so iterations sharing a master keep only the last
                // identification object.
                identifiedMasters.put(masterRef, ido);
            }
        }
        // All identity changes are committed in one call; none are committed if an earlier step
        // threw.
        if (!(identifiedMasters.isEmpty()))
            IdentityHelper.service.changeIdentities(identifiedMasters);
    }

    /**
     * Hook that subclasses can override; the default sets the property by reflection.
     */
    protected void apply(NetFactor ntFctr, String propertyName, Object newValue)
            throws WTException, WTPropertyVetoException {
        applyNetFactorProperty(ntFctr, propertyName, newValue);
    }

    private boolean readVersion94094285196266968L(final ObjectInput input, long input_, boolean recursive)
            throws IOException, ClassNotFoundException {
        // The current layout is a single boolean.
        this.enforceNumberingRule = input.readBoolean();
        return true;
    }

    protected AdminDomainRef getDomain(InitialCheckinData data) throws WTException {
        WTContainerRef containerRef = data.getTargetContainerRef();
        Folder folder = data.getFolder();
        // The domain is worked out from the data's target container together with its folder.
        return Utilities.getDomain(containerRef, folder);
    }

    protected Folder getFolder(InitialCheckinData data) throws WTException {
        Folder folder = data.getFolder();

        // With no folder in the data, the target container's default folder is used.
        return ((folder != null) ? folder : Utilities.getDefaultFolder(data.getTargetContainerRef()));
    }

    protected WTPrincipalReference getOrganizationReference(InitialCheckinData data) throws WTException {
        return getOrganizationReference(data.getTargetContainerRef());
    }

    protected WTPrincipalReference getOrganizationReference(Mastered obj) throws WTException {
        // Only OrganizationOwnedMaster instances have an organization; any other Mastered gives
        // null.
        if (OrganizationOwnedMaster.class.isAssignableFrom(obj.getClass())) {
            return ((OrganizationOwnedMaster) obj).getOrganizationReference();
        }
        return null;
    }

    private static void validateInitialCheckinFolder(Object obj, Folder folder) throws WTPropertyVetoException {
        CabinetReference cabRef = folder.getCabinetReference();
        if ((cabRef != null) && (cabRef.isPersonalCabinet())) {
            // The veto event names the foldering property, with the rejected folder as its new
            // value.
            PropertyChangeEvent e = new PropertyChangeEvent(obj, "folderingInfo.folder", null, folder);

            throw new WTPropertyVetoException("wt.sandbox.sandboxResource", "16", new Object[] { obj }, e);
        }
    }

    private static void applyNetFactorProperty(NetFactor ntFctr, String propertyName, Object newValue)
            throws WTException, WTPropertyVetoException {
        try {
            Method method = null;
            try {
                // A property with no descriptor, an introspection failure, or no write method is
                // skipped without error. For example, a master class with no
                // "organizationReference" setter is simply left as it is.
                PropertyDescriptor pd = ntFctr.getClassInfo().getPropertyDescriptor(propertyName);
                if (pd == null) {
                    return;
                }
                method = pd.getWriteMethod();
            } catch (WTIntrospectionException wtie) {
                method = null;
            }
            if (method == null) {
                return;
            }
            // Reflection failures are wrapped in WTException. An exception thrown by the setter
            // itself reaches the caller wrapped in InvocationTargetException, so even a veto
            // surfaces as WTException.
            method.invoke(ntFctr, new Object[] { newValue });
        } catch (IllegalAccessException e) {
            throw new WTException(e);
        } catch (InvocationTargetException e) {
            throw new WTException(e);
        }
    }

    private static WTPrincipalReference getOrganizationReference(WTContainerRef container) throws WTException {
        // With no target container the organization is null, and that null is what the master's
        // organization is compared against.
        if (container == null) {
            return null;
        }
        OrgContainer orgCntnr;
        WTContainer cntnr = Utilities.getContainer(container, true);

        // An organization container is used directly; otherwise its organization container is
        // looked up with access checks turned off.
        if ((cntnr instanceof OrgContainer))
            orgCntnr = (OrgContainer) cntnr;
        else {
            orgCntnr = getOrgContainer(cntnr, true);
        }
        return orgCntnr.getOrganizationReference();
    }

    private static OrgContainer getOrgContainer(WTContainer cntnr, boolean disableAccessEnforcement)
            throws WTException {
        if (!(disableAccessEnforcement)) {
            return WTContainerHelper.service.getOrgContainer(cntnr);
        }

        // setAccessEnforced returns the previous setting, which the finally block restores even
        // when the lookup throws.
        boolean isEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            return WTContainerHelper.service.getOrgContainer(cntnr);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(isEnforced);
        }
    }
}
