package wt.workflow.engine;

import java.util.Vector;

public class WfEmailAttachments extends Vector {

    static final long serialVersionUID = 1;
}
