package wt.vc;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface Mastered extends Persistable {

    public static final String SERIES = "series";

    public String getSeries();

    public void setSeries(String series) throws WTPropertyVetoException;
}
