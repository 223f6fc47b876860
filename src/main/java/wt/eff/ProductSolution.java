package wt.eff;

import wt.fc.WTObject;

public class ProductSolution extends WTObject {

    static final long serialVersionUID = 1;
}
