package wt.content;

import java.util.Vector;

import wt.util.WTException;

public class Aggregate extends ApplicationData {

    static final long serialVersionUID = 1;

    transient Vector files;

    public static Aggregate newAggregate(ContentHolder holder) throws WTException {
        Aggregate aggregate = new Aggregate();
        aggregate.initialize(holder);
        return aggregate;
    }

    public Vector getFiles() {
        return files;
    }

    public void setFiles(Vector files) {
        this.files = files;
    }

    @Override
    public String getConceptualClassname() {
        return Aggregate.class.getName();
    }
}
