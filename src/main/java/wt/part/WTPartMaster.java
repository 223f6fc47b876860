package wt.part;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import java.beans.PropertyChangeEvent;

import wt.aum.AlternateUnitAssignable;
import wt.configuration.ConfiguredMaster;
import wt.configuration.TraceCode;
import wt.eff.EffContext;
import wt.enterprise.Master;
import wt.generic.GenericType;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.generic.GenericizableMaster;
import wt.occurrence.PathOccurrenceMasterContext;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.translate.MasterTranslatable;
import wt.translate.TranslationInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class WTPartMaster extends Master implements ConfiguredMaster, GenericizableMaster, PathOccurrenceMasterContext, MasterTranslatable, AlternateUnitAssignable, Part, EffContext, WTContained, Identified {

    static final long serialVersionUID = 1;

    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String END_ITEM = "endItem";
    public static final String PHANTOM = "phantom";
    public static final String COLLAPSIBLE = "collapsible";
    public static final String HIDE_PART_IN_STRUCTURE = "hidePartInStructure";
    public static final String SERVICEABLE = "serviceable";
    public static final String SERVICEKIT = "servicekit";
    public static final String ORGANIZATION_REFERENCE = "organizationReference";
    public static final String DEFAULT_UNIT = "defaultUnit";
    public static final String DEFAULT_TRACE_CODE = "defaultTraceCode";
    public static final String GENERIC_TYPE = "genericType";
    public static final String TRANSLATION_INFO = "translationInfo";
    public static final String EFF_PROPAGATION_STOP = "effPropagationStop";
    public static final String EFF_CALCULATION_STATUS = "effCalculationStatus";

    String number;
    String name;
    boolean endItem;
    boolean phantom;
    boolean collapsible;
    Boolean hidePartInStructure;
    Boolean serviceable;
    Boolean servicekit;
    WTPrincipalReference organizationReference;
    QuantityUnit defaultUnit = QuantityUnit.getQuantityUnitDefault();
    TraceCode defaultTraceCode = TraceCode.getTraceCodeDefault();
    GenericType genericType = GenericType.STANDARD;
    TranslationInfo translationInfo = new TranslationInfo();
    Boolean effPropagationStop;
    EffectivityCalculationStatus effCalculationStatus;
    WTContainerRef containerReference;

    public static WTPartMaster newWTPartMaster() throws WTException {
        WTPartMaster master = new WTPartMaster();
        master.initialize();
        return master;
    }

    public IdentificationObject getIdentificationObject() throws WTException {
        return WTPartMasterIdentity.newWTPartMasterIdentity(this);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) throws WTPropertyVetoException {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public boolean isEndItem() {
        return endItem;
    }

    public void setEndItem(boolean endItem) throws WTPropertyVetoException {
        this.endItem = endItem;
    }

    public boolean isPhantom() {
        return phantom;
    }

    public void setPhantom(boolean phantom) throws WTPropertyVetoException {
        this.phantom = phantom;
    }

    public boolean isEffPropagationStop() {
        return Boolean.TRUE.equals(effPropagationStop);
    }

    public void setEffPropagationStop(boolean effPropagationStop) throws WTPropertyVetoException {
        this.effPropagationStop = Boolean.valueOf(effPropagationStop);
    }

    public EffectivityCalculationStatus getEffCalculationStatus() {
        return effCalculationStatus;
    }

    public void setEffCalculationStatus(EffectivityCalculationStatus effCalculationStatus) throws WTPropertyVetoException {
        this.effCalculationStatus = effCalculationStatus;
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    public void setCollapsible(boolean collapsible) throws WTPropertyVetoException {
        this.collapsible = collapsible;
    }

    public Boolean getHidePartInStructure() {
        return hidePartInStructure;
    }

    public void setHidePartInStructure(Boolean hidePartInStructure) throws WTPropertyVetoException {
        this.hidePartInStructure = hidePartInStructure;
    }

    public Boolean getServiceable() {
        return serviceable;
    }

    public void setServiceable(Boolean serviceable) throws WTPropertyVetoException {
        this.serviceable = serviceable;
    }

    public Boolean getServicekit() {
        return servicekit;
    }

    public void setServicekit(Boolean servicekit) throws WTPropertyVetoException {
        this.servicekit = servicekit;
    }

    public WTPrincipalReference getOrganizationReference() {
        return organizationReference;
    }

    public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
        this.organizationReference = organizationReference;
    }

    public WTOrganization getOrganization() {
        return organizationReference == null ? null : (WTOrganization) organizationReference.getObject();
    }

    public void setOrganization(WTOrganization organization) throws WTPropertyVetoException {
        try {
            setOrganizationReference(organization == null ? null : WTPrincipalReference.newWTPrincipalReference(organization));
        } catch (WTException e) {
            throw new WTPropertyVetoException(e, e.getLocalizedMessage(), new PropertyChangeEvent(this, "organization", getOrganization(), organization));
        }
    }

    public String getOrganizationUniqueIdentifier() {
        WTOrganization organization = getOrganization();
        return organization == null ? null : organization.getUniqueIdentifier();
    }

    public QuantityUnit getDefaultUnit() {
        return defaultUnit;
    }

    public void setDefaultUnit(QuantityUnit defaultUnit) throws WTPropertyVetoException {
        this.defaultUnit = defaultUnit;
    }

    public TraceCode getDefaultTraceCode() {
        return defaultTraceCode;
    }

    public void setDefaultTraceCode(TraceCode defaultTraceCode) throws WTPropertyVetoException {
        this.defaultTraceCode = defaultTraceCode;
    }

    public GenericType getGenericType() {
        return genericType;
    }

    public void setGenericType(GenericType genericType) throws WTPropertyVetoException {
        this.genericType = genericType;
    }

    public TranslationInfo getTranslationInfo() {
        return translationInfo;
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return containerReference == null ? null : (WTContainer) containerReference.getObject();
    }

    public String getContainerName() {
        return containerReference == null ? null : containerReference.getName();
    }

    public String getIdentity() {
        return number == null ? super.getIdentity() : number + " - " + name;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(number);
        output.writeObject(name);
        output.writeBoolean(endItem);
        output.writeBoolean(phantom);
        output.writeBoolean(collapsible);
        output.writeObject(hidePartInStructure);
        output.writeObject(serviceable);
        output.writeObject(servicekit);
        output.writeObject(organizationReference);
        output.writeObject(defaultUnit == null ? null : defaultUnit.toString());
        output.writeObject(defaultTraceCode == null ? null : defaultTraceCode.toString());
        output.writeObject(genericType == null ? null : genericType.toString());
        output.writeObject(translationInfo);
        output.writeObject(effPropagationStop);
        output.writeObject(effCalculationStatus == null ? null : effCalculationStatus.toString());
        output.writeObject(containerReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        number = (String) input.readObject();
        name = (String) input.readObject();
        endItem = input.readBoolean();
        phantom = input.readBoolean();
        collapsible = input.readBoolean();
        hidePartInStructure = (Boolean) input.readObject();
        serviceable = (Boolean) input.readObject();
        servicekit = (Boolean) input.readObject();
        organizationReference = (WTPrincipalReference) input.readObject();
        try {
            defaultUnit = toQuantityUnit((String) input.readObject());
            defaultTraceCode = toTraceCode((String) input.readObject());
            genericType = toGenericType((String) input.readObject());
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
        translationInfo = (TranslationInfo) input.readObject();
        effPropagationStop = (Boolean) input.readObject();
        try {
            String status = (String) input.readObject();
            effCalculationStatus = status == null ? null : EffectivityCalculationStatus.toEffectivityCalculationStatus(status);
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
        containerReference = (WTContainerRef) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NUMBER, number);
        output.setString(NAME, name);
        output.setBoolean(END_ITEM, endItem);
        output.setBoolean(PHANTOM, phantom);
        output.setBoolean(COLLAPSIBLE, collapsible);
        output.setBooleanObject(HIDE_PART_IN_STRUCTURE, hidePartInStructure);
        output.setBooleanObject(SERVICEABLE, serviceable);
        output.setBooleanObject(SERVICEKIT, servicekit);
        output.writeObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
        output.setString(DEFAULT_UNIT, defaultUnit == null ? null : defaultUnit.toString());
        output.setString(DEFAULT_TRACE_CODE, defaultTraceCode == null ? null : defaultTraceCode.toString());
        output.setString(GENERIC_TYPE, genericType == null ? null : genericType.toString());
        output.writeObject(TRANSLATION_INFO, translationInfo, TranslationInfo.class, true);
        output.setBooleanObject(EFF_PROPAGATION_STOP, effPropagationStop);
        output.setString(EFF_CALCULATION_STATUS, effCalculationStatus == null ? null : effCalculationStatus.toString());
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        number = input.getString(NUMBER);
        name = input.getString(NAME);
        endItem = input.getBoolean(END_ITEM);
        phantom = input.getBoolean(PHANTOM);
        collapsible = input.getBoolean(COLLAPSIBLE);
        hidePartInStructure = input.getBooleanObject(HIDE_PART_IN_STRUCTURE);
        serviceable = input.getBooleanObject(SERVICEABLE);
        servicekit = input.getBooleanObject(SERVICEKIT);
        organizationReference = (WTPrincipalReference) input.readObject(ORGANIZATION_REFERENCE, organizationReference, WTPrincipalReference.class, true);
        try {
            defaultUnit = toQuantityUnit(input.getString(DEFAULT_UNIT));
            defaultTraceCode = toTraceCode(input.getString(DEFAULT_TRACE_CODE));
            genericType = toGenericType(input.getString(GENERIC_TYPE));
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        translationInfo = (TranslationInfo) input.readObject(TRANSLATION_INFO, translationInfo, TranslationInfo.class, true);
        effPropagationStop = input.getBooleanObject(EFF_PROPAGATION_STOP);
        try {
            String status = input.getString(EFF_CALCULATION_STATUS);
            effCalculationStatus = status == null ? null : EffectivityCalculationStatus.toEffectivityCalculationStatus(status);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
    }

    private static QuantityUnit toQuantityUnit(String value) throws WTInvalidParameterException {
        return value == null ? null : QuantityUnit.toQuantityUnit(value);
    }

    private static TraceCode toTraceCode(String value) throws WTInvalidParameterException {
        return value == null ? null : TraceCode.toTraceCode(value);
    }

    private static GenericType toGenericType(String value) throws WTInvalidParameterException {
        return value == null ? null : GenericType.toGenericType(value);
    }
}
