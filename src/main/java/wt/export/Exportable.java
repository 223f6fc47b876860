package wt.export;

import java.util.Vector;

public interface Exportable {

	public Vector getExportVector(Object theObject) throws ExporterException;
}
