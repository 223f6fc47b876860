package wt.vc;

import wt.fc.Persistable;

public interface Mastered extends Persistable {

    public static final String SERIES = "series";

    public String getSeries();
}
