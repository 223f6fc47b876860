package wt.part;

import java.io.Serializable;

public class WTPartConfigSpec implements Serializable {

    static final long serialVersionUID = 1;
}
