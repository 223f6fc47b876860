package wt.wvs;

public interface VisualizationHelperIfc {

	wt.representation.Representation getRepresentation(wt.fc.Persistable object) throws wt.util.WTException;
}
