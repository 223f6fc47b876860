package wt.workflow.definer;

import java.util.Vector;

public class SignatureVector extends Vector<String> {

    static final long serialVersionUID = 1;
}
