package wt.configuration;

import java.sql.Timestamp;

import wt.vc.Iterated;

public interface SerialNumberedInstanceVersion extends Iterated {

    public Timestamp getIncorporated();

    public Timestamp getUnIncorporated();
}
