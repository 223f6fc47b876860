package wt.enterprise;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;
import wt.vc.Mastered;

public abstract class Master extends WTObject implements Mastered, Federatable {

    static final long serialVersionUID = 1;

    String series;
    FederatableInfo federatableInfo;

    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
        this.federatableInfo = federatableInfo;
    }

    public String getSeries() {
        return series;
    }

    public void setSeries(String series) throws WTPropertyVetoException {
        this.series = series;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(series);
        if (!(output instanceof wt.pds.PDSObjectOutput))
            output.writeObject(federatableInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        series = (String) input.readObject();
        if (!(input instanceof wt.pds.PDSObjectInput))
            federatableInfo = (FederatableInfo) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SERIES, series);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        series = input.getString(SERIES);
    }
}
