package wt.generic;

import wt.vc.Mastered;

public interface GenericizableMaster extends Mastered {

    public GenericType getGenericType();
}
