package wt.vc;

public interface OneOffVersioned extends Versioned {

    public static final String ONE_OFF_VERSION_INFO = "oneOffVersionInfo";

    public OneOffVersionIdentifier getOneOffVersionIdentifier();

    public OneOffVersionInfo getOneOffVersionInfo();

    public void setOneOffVersionInfo(OneOffVersionInfo oneOffVersionInfo) throws wt.util.WTPropertyVetoException;
}
