package wt.vc;

import wt.util.WTPropertyVetoException;

public interface Versioned extends Versionable {

    public static final String VERSION_INFO = "versionInfo";

    public VersionInfo getVersionInfo();

    public void setVersionInfo(VersionInfo versionInfo) throws WTPropertyVetoException;

    public default VersionIdentifier getVersionIdentifier() {
        VersionInfo info = getVersionInfo();
        return (info == null) ? null : info.getIdentifier();
    }
}
