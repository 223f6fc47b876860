package wt.identity;

import java.io.Externalizable;

import wt.util.LocaleIndependentMessage;
import wt.vc.IterationIdentifier;
import wt.vc.OneOffVersionIdentifier;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;

public class DisplayIdentificationRevisionControlledDelegate extends DisplayIdentificationStandardVersionedDelegate implements Externalizable {

    static final long serialVersionUID = 1;

    public DisplayIdentificationRevisionControlledDelegate() {
    }

    protected void initializeVersionIdentity(Object in) {
        setVersionIdentity(new StandardRevisionDisplayIdentity(versionMessage(in), oneOffVersionMessage(in)));
    }

    protected void initializeIterationIdentity(Object in) {
        LocaleIndependentMessage iterationMessage = null;
        try {
            IterationIdentifier iterationId = VersionControlHelper.getIterationIdentifier((Versioned)in);
            if (iterationId != null && iterationId.getValue() != null)
                iterationMessage = new LocaleIndependentMessage(iterationId.getValue());
        }
        catch (VersionControlException vce) {
            if (VERBOSE) System.out.println("DIRevisionControlledDelegate: vce: " + vce);
        }
        setIterationIdentity(new StandardIterationDisplayIdentity(versionMessage(in), oneOffVersionMessage(in), iterationMessage));
    }

    private LocaleIndependentMessage versionMessage(Object in) {
        try {
            VersionIdentifier versionId = VersionControlHelper.getVersionIdentifier((Versioned)in);
            if (versionId != null && versionId.getValue() != null)
                return new LocaleIndependentMessage(versionId.getValue());
        }
        catch (VersionControlException vce) {
            if (VERBOSE) System.out.println("DIRevisionControlledDelegate: vce: " + vce);
        }
        return null;
    }

    private LocaleIndependentMessage oneOffVersionMessage(Object in) {
        if (!(in instanceof OneOffVersioned))
            return null;
        OneOffVersionIdentifier oneOffVersionId = ((OneOffVersioned)in).getOneOffVersionIdentifier();
        return (oneOffVersionId == null || oneOffVersionId.getValue() == null) ? null : new LocaleIndependentMessage(oneOffVersionId.getValue());
    }
}
