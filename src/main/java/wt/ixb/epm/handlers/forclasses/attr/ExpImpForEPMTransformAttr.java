package wt.ixb.epm.handlers.forclasses.attr;

import javax.vecmath.Matrix4d;

import wt.epm.structure.EPMMemberLink;
import wt.epm.structure.Transform;
import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExpImpForEPMTransformAttr extends AttributeExporterImporterTemplate
{
	private static final String TRANSFORM = "transform";
	private static final String SEPARATOR = "#";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		Transform transform = ((EPMMemberLink) ob).getTransform();
		if (transform == null)
			return;
		Matrix4d matrix = transform.toMatrix4d();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < 4; i++)
			for (int j = 0; j < 4; j++)
				value.append(value.length() == 0 ? "" : SEPARATOR).append(matrix.getElement(i, j));
		element.addValue(TRANSFORM, value.toString());
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		String value = element.getValue(TRANSFORM);
		if (value == null)
			return ob;
		String[] values = value.split(SEPARATOR);
		Matrix4d matrix = new Matrix4d();
		for (int i = 0; i < 16; i++)
			matrix.setElement(i / 4, i % 4, Double.parseDouble(values[i]));
		try {
			((EPMMemberLink) ob).setTransform(Transform.newTransform(matrix));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return ob;
	}
}
