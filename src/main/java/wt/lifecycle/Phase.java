package wt.lifecycle;

import java.io.Serializable;

public class Phase implements Serializable {

    static final long serialVersionUID = 1;
}
