/*
 * Persistent binary link between two ShadowBaseline objects, with the primary shadow as role A and
 * the secondary shadow as role B, both many-to-many. The table's composite unique key allows each
 * ordered pair of baselines to be linked only once. newShadowLink creates and initializes a link
 * in one call.
 */
package wt.shadowLink;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;
import com.ptc.windchill.annotations.metadata.TableProperties;

import wt.fc.ObjectToObjectLink;
import wt.shadow.ShadowBaseline;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Link metadata: the unique pair of role ids rejects a duplicate link, and the wider index also
 * covers the link's own id and class name.
 */
@GenAsBinaryLink(
    superClass = ObjectToObjectLink.class,
    roleA = @GeneratedRole(name = "primaryShadow", cardinality = Cardinality.MANY, type = ShadowBaseline.class),
    roleB = @GeneratedRole(name = "secondaryShadow", cardinality = Cardinality.MANY, type = ShadowBaseline.class),
    tableProperties = @TableProperties(compositeUnique1 = "roleAObjectRef.key.id+roleBObjectRef.key.id",
        compositeIndex3 = "roleAObjectRef.key.id+roleBObjectRef.key.id+thePersistInfo.theObjectIdentifier.id+thePersistInfo.theObjectIdentifier.classname")
)
public class ShadowLink extends _ShadowLink{
    static final long serialVersionUID = 1;
    
    /**
     * Setting a role can throw WTPropertyVetoException, which the factory passes to the caller
     * unchanged.
     */
    public static ShadowLink newShadowLink(ShadowBaseline shadow1, ShadowBaseline shadow2) throws WTPropertyVetoException, WTException {
        ShadowLink shLink = new ShadowLink();
        shLink.initialize(shadow1, shadow2);
        return shLink;
}
    
    protected void initialize(ShadowBaseline shadow1, ShadowBaseline shadow2) throws WTException, WTPropertyVetoException {
        // The base link setup runs before the roles are set, so that the role assignments are not
        // overwritten by default initialization.
        initialize();
        setPrimaryShadow(shadow1);
        setSecondaryShadow(shadow2);
    }

}
