/*
 * Models a versioned link between a change issue in role A and a changeable object in role B,
 * stored in the ReportedAgainst table. The link carries a required approvedQuantity that starts at
 * 0 and has a lower limit of 0. The factory builds the link from an issue and a changeable.
 * readVersion restores approvedQuantity, description and, for streams other than PDS input, the
 * effectivity vector. setEffVector installs a vector of EffGroup entries and points each entry
 * back at this link as its target.
 */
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
import java.util.Vector;

import wt.eff.EffGroup;
import wt.pds.PDSObjectInput;
import wt.type.TypeDefinitionInfo;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionToObjectLink;

/**
 * <BR>
 * <BR>
 * <P>
 * The <code>ReportedAgainst</code> class is the Model object for a flexible link
 * between a ChangeIssue Object and Changeable2 object(s).
 * <P>
 *
 * @e.pkg wt.change2
 */
@GenAsBinaryLink(
        superClass=VersionToObjectLink.class,
        interfaces={wt.change2.RelatedProductData.class, wt.change2.ChangeLinkViewable.class, wt.change2.ReportedAgainstIfc.class, Typed.class, com.ptc.core.meta.type.mgmt.server.impl.association.AssociationConstrainable.class, wt.change2.ReportedAgainstTypeInterface.class},
        versions=608482817542747725L,
        properties=@GeneratedProperty(name="approvedQuantity",
                type=double.class,
                initialValue="0",
                constraints=@PropertyConstraints(lowerLimit=0, required=true)
                ),
        roleA=@GeneratedRole(
                name="theChangeIssue",
                type=wt.change2.ChangeIssue.class,
                supportedAPI=SupportedAPI.PUBLIC
                ),
        roleB=@GeneratedRole(
                name="theChangeable2",
                type=wt.change2.Changeable2.class,
                supportedAPI=SupportedAPI.PUBLIC
                ),
        tableProperties=@TableProperties(
                tableName="ReportedAgainst",
                compositeIndex3="roleBObjectRef.key.classname"
        ),
        iconProperties=@IconProperties(
                standardIcon="netmarkets/images/link_object.gif",
                openIcon="netmarkets/images/link_object.gif"
                )
                )
public class ReportedAgainst extends _ReportedAgainst{static final long serialVersionUID = 1;
// Takes the changeable first but passes the issue first to initialize, matching the annotation's
// order of role A (theChangeIssue) then role B (theChangeable2).
public static ReportedAgainst newReportedAgainst(Changeable2 changeable, ChangeIssue changeIssue)
throws WTException {
    ReportedAgainst relevantRequestData = new ReportedAgainst();
    relevantRequestData.initialize(changeIssue, changeable);
    return relevantRequestData;
}

// The field order must match the writer: superclass state unless already read, then
// approvedQuantity as a primitive double, then description. The effectivity vector is read only
// when the input is not a PDSObjectInput, so persistence-layer reads leave effVector as it was.
boolean readVersion608482817542747725L(ObjectInput input, long arVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
	    if (!superAlreadyRead) super_readExternal_ReportedAgainst(input);
	    approvedQuantity = input.readDouble();
	    description = (String) input.readObject();
	    if (!(input instanceof PDSObjectInput)) {
	    effVector = (java.util.Vector<?>) input.readObject();
	    }
	    return true;
}
@Override
public void setEffVector (Vector pvector)
throws WTPropertyVetoException
{
    // The given vector reference itself becomes the field, then each element is cast to EffGroup
    // and given this link as its target. A null vector is accepted and skips the loop because the
    // bound evaluates to 0, and an empty vector does the same. An element of another type throws
    // ClassCastException after the field has already been replaced.
    effVector = pvector;
    for ( int index = 0; index < (effVector == null ? 0 : effVector.size()); index++ )
    {
    	EffGroup eff = (EffGroup) effVector.elementAt(index);
        eff.setTarget(this);
    }
}
@Override
public TypeDefinitionInfo getTypeDefinitionInfo() {
	return null;
}
@Override
public void setValue(String name, String value) {
}
@Override
public Object getValue() {
	return null;
}
@Override
public String getFlexTypeIdPath() {
	return null;
}
}
