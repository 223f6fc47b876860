package wt.facade.ixb;

public interface CollaborationInfoInputParametersIfc {
}
