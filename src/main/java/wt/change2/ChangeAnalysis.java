/*
 * Abstract persistent change item holding analysis results and an action-required flag, with
 * readers for three serialized layouts. Each readVersion method first reads the inherited fields
 * unless the caller already did, then reads its own fields in the order that layout wrote them,
 * and returns true. isActionRequired turns the nullable flag into a non-null Boolean.
 */
package wt.change2;

import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

import java.io.IOException;
import java.io.ObjectInput;

import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;

/**
 * <code>ChangeAnalysis</code> a. results - the output of a <code>ChangeAnalysis</code> activity b.
 * actionRequired - flag that indicates whether any further action is needed
 **/

@GenAsPersistable(superClass = VersionableChangeItem.class, interfaces = { ChangeAnalysisIfc.class,
        WTContained.class }, extendable = true, properties = {
                @GeneratedProperty(name = "results", type = String.class, supportedAPI = SupportedAPI.PUBLIC, javaDoc = "The results of this analysis.", constraints = @PropertyConstraints(upperLimit = 2000)),
                @GeneratedProperty(name = "actionRequired", type = Boolean.class, javaDoc = "Specifies whether any further action is needed.") }, versions = {
                        5164570068562307371L, 198161546457721241L, 7221103308971672711L })
public abstract class ChangeAnalysis extends _ChangeAnalysis {

    static final long serialVersionUID = 1;

    public static final long R51_EXTERNALIZATION_VERSION_UID = -8137076571547734284L;

    @SuppressWarnings("deprecation")
    boolean readVersion5164570068562307371L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        // superRead true means the inherited fields were already read; reading them again would
        // shift the stream and misassign every later field.
        if (!superRead) {
            super_readExternal_ChangeAnalysis(input);
        }

        // The two earlier layouts carry only the container reference beyond the inherited fields,
        // so actionRequired and results keep their defaults.
        containerReference = (WTContainerRef) input.readObject();

        return true;
    }

    @SuppressWarnings("deprecation")
    boolean readVersion198161546457721241L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_ChangeAnalysis(input);
        }

        containerReference = (WTContainerRef) input.readObject();

        return true;
    }

    @SuppressWarnings("deprecation")
    boolean readVersion7221103308971672711L(ObjectInput input, long readSerialVersionUID, boolean superRead)
            throws IOException, ClassNotFoundException {
        if (!superRead) {
            super_readExternal_ChangeAnalysis(input);
        }
        // Here the boolean precedes the container reference and results comes last; ObjectInput
        // has no field names, so this order must match the writer exactly.
        actionRequired = input.readBoolean();
        containerReference = (WTContainerRef) input.readObject();

        results = (String) input.readObject();

        return true;
    }

    /**
     * Determines whether further action is required as a result of this analysis activity.
     *
     * @return the actionRequired value, or false if it is not set
     */
    public Boolean isActionRequired() {
        Boolean action = getActionRequired();

        // A flag that was never set reads as null and is reported as FALSE; a stored TRUE or FALSE
        // is returned unchanged.
        return (action == null) ? Boolean.FALSE : action;
    }
}
