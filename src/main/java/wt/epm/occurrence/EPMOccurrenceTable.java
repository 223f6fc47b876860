package wt.epm.occurrence;

import wt.fc.WTObject;

public class EPMOccurrenceTable extends WTObject {

    static final long serialVersionUID = 1;
}
