package wt.change2;

import com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.EnumeratedTypeUtil;
import wt.iba.value.AttributeContainer;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.vc.VersionToObjectLink;

/**
 * Persistent link object between change activities and affected data object(s) and any additional attributes of the
 * data object. This link precisely connects an object and an activity.
 *
 * @see ChangeActivity2
 **/
@GenAsBinaryLink(superClass = VersionToObjectLink.class, interfaces = { ChangeLinkViewable.class, RelatedProductData.class, Typed.class, AssociationConstrainable.class, AffectedActivityDataTypeInterface.class }, extendable = true, properties = {
        @GeneratedProperty(name = "dispositionComments", type = String.class, javaDoc = "Comment field to describe the dispositions.", constraints = @PropertyConstraints(upperLimit = 2000)),
        @GeneratedProperty(name = "theInventoryDisposition", type = InventoryDisposition.class),
        @GeneratedProperty(name = "theOnOrderDisposition", type = InventoryDisposition.class),
        @GeneratedProperty(name = "theFinishedDisposition", type = InventoryDisposition.class),
        @GeneratedProperty(name = "changeIntent", type = ChangeIntent.class) }, tableProperties = @TableProperties(tableName = "AffectedActivityData", compositeIndex3 = "roleBObjectRef.key.classname"), roleA = @GeneratedRole(type = ChangeActivity2.class, name = "theChangeActivity2", supportedAPI = SupportedAPI.PUBLIC), roleB = @GeneratedRole(type = Changeable2.class, name = "theChangeable2", supportedAPI = SupportedAPI.PUBLIC), iconProperties = @IconProperties(standardIcon = "netmarkets/images/link_object.gif", openIcon = "netmarkets/images/link_object.gif"), versions = {
        5014801197769999759L, -5809138603170328414L })
public class AffectedActivityData extends _AffectedActivityData {

    // Compatibility across stored forms is handled by the readVersion methods below, not by this
    // value.
    static final long serialVersionUID = 1L;

    /**
     * Create a new AffectedActivityData object that links the specified Changeable2 to the given ChangeActivity2. The
     * new object is not persisted. A Changeable2 may be linked to several change activities using several
     * AffectedActivityData objects.
     *
     * @param changeable
     *            The Changeable2 object that is being affected by this activity
     * @param activity
     *            The ChangeActivity2 object that affects the Changeable2 object
     * @return An initialized AffectedActivityData object
     **/
    public static AffectedActivityData newAffectedActivityData(Changeable2 changeable, ChangeActivity2 activity)
            throws WTException {

        // The link is only initialized in memory; the caller must persist it.
        AffectedActivityData link = new AffectedActivityData();
        // Role A is the activity and role B the changeable, so the argument order is swapped
        // relative to this method's parameters.
        link.initialize(activity, changeable);
        return link;
    }

    @Override
    public TypeDefinitionInfo getTypeDefinitionInfo() {
        // Always null here, as are the other type accessors below.
        return null;
    }

    @Override
    public Object getValue() {
        return null;
    }

    /**
     * Provide a mechanism for setting identifier and value of an attribute in the attribute container.
     *
     * @param identifier
     *            the unique identifier of the attribute to be set in the container.
     * @param value
     *            the value to be set for the attribute.
     */
    @Override
    public void setValue(String identifier, String value) {
    }

    @Override
    public String getFlexTypeIdPath() {
        return null;
    }

    /* ******* readExternal *******/

    boolean readVersion5014801197769999759L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        // When the superclass fields were already read by the caller, reading them again would
        // shift the stream.
        if (!superRead) {
            super_readExternal_AffectedActivityData(input);
        }
        // Fields must be read in exactly the order the matching writer stored them; any reordering
        // corrupts every later field.
        description = (String) input.readObject();
        dispositionComments = (String) input.readObject();
        String finishedDispositionName = (String) input.readObject();
        try {
            // The stored name is resolved first as a generic enumerated type; if that name is
            // rejected, it falls back to the InventoryDisposition lookup.
            theFinishedDisposition = (InventoryDisposition) EnumeratedTypeUtil.toEnumeratedType(finishedDispositionName);
        } catch (WTInvalidParameterException wtipe) {
            theFinishedDisposition = InventoryDisposition.toInventoryDisposition(finishedDispositionName);
        }
        String inventoryDispositionName = (String) input.readObject();
        try {
            theInventoryDisposition = (InventoryDisposition) EnumeratedTypeUtil.toEnumeratedType(inventoryDispositionName);
        } catch (WTInvalidParameterException wtipe) {
            theInventoryDisposition = InventoryDisposition.toInventoryDisposition(inventoryDispositionName);
        }
        String onOrderDispositionName = (String) input.readObject();
        try {
            theOnOrderDisposition = (InventoryDisposition) EnumeratedTypeUtil.toEnumeratedType(onOrderDispositionName);
        } catch (WTInvalidParameterException wtipe) {
            theOnOrderDisposition = InventoryDisposition.toInventoryDisposition(onOrderDispositionName);
        }
        typeDefinitionReference = (TypeDefinitionReference) input.readObject();
        // The attribute container is present in the stream only for non-persistence inputs, so it
        // must be skipped for PDSObjectInput.
        if (!(input instanceof PDSObjectInput)) {
            theAttributeContainer = (AttributeContainer) input.readObject();
        }
        return true;
    }

    // Older stored form: only the description and the inventory disposition follow the superclass
    // data, so other fields keep their defaults.
    boolean readVersion_5809138603170328414L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_AffectedActivityData(input);
        }
        description = (String) input.readObject();
        String inventoryDispositionName = (String) input.readObject();
        try {
            theInventoryDisposition = (InventoryDisposition) EnumeratedTypeUtil.toEnumeratedType(inventoryDispositionName);
        } catch (WTInvalidParameterException wtipe) {
            theInventoryDisposition = InventoryDisposition.toInventoryDisposition(inventoryDispositionName);
        }
        return true;
    }

}
