/*
 * Builds serial-numbered effectivity objects on the generated base _WTSerialNumberedEffectivity,
 * with UnitEffectivity given as persistable superclass in the annotation. One factory sets start
 * and end numbers, turning a WTPropertyVetoException from either setter into a WTException; the
 * other runs the no-argument initialize(). A version hook reads the superclass's externalized
 * fields.
 */
package wt.effectivity;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;

import java.io.IOException;
import java.io.ObjectInput;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

@GenAsPersistable(superClass = UnitEffectivity.class, versions = 4066267477945488986L)
public final class WTSerialNumberedEffectivity
extends _WTSerialNumberedEffectivity {
    static final long serialVersionUID = 1L;

    public static WTSerialNumberedEffectivity newWTSerialNumberedEffectivity(String startNum, String endNum) throws WTException {
        WTSerialNumberedEffectivity instance = new WTSerialNumberedEffectivity();
        instance.initialize(startNum, endNum);
        return instance;
    }

    protected void initialize(String startNum, String endNum) throws WTException {
        try {
            // Start is set before end, so a veto on the end leaves only the start set, but the
            // exception keeps the factory from returning the instance.
            this.setStartNumber(startNum);
            this.setEndNumber(endNum);
        } catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
    }

    public static WTSerialNumberedEffectivity newWTSerialNumberedEffectivity() throws WTException {
        WTSerialNumberedEffectivity instance = new WTSerialNumberedEffectivity();
        instance.initialize();
        return instance;
    }

    boolean readVersion4066267477945488986L(ObjectInput input, long objectOriginVersion, boolean failover405) throws IOException, ClassNotFoundException {
        // When failover405 is true nothing is read from the input; the method returns true either
        // way.
        if (!failover405) {
            super.super_readExternal_WTSerialNumberedEffectivity(input);
        }
        return true;
    }
}
