package wt.ixb.publicforapps;

import wt.ixb.clientAccess.IXFormatType;

public class IxDocumentDelegateFactory {

	public IxbDomDocumentDelegate getDelegate(IXFormatType ixFormatType) {
		if (ixFormatType != null && ixFormatType.getFormatType() != null
				&& IxbHelper.needUseJAXB(ixFormatType.getFormatType()))
			return new IxbJaxbDocElementDelegate();
		return new IxbDomDocumentDelegate();
	}
}
