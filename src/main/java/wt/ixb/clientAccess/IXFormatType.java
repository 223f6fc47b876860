package wt.ixb.clientAccess;

import java.io.Serializable;

public class IXFormatType implements Serializable {

    static final long serialVersionUID = 1;

    private final ExportImportFormatType formatType;

    public IXFormatType(ExportImportFormatType formatType) {
        this.formatType = formatType;
    }

    public ExportImportFormatType getFormatType() {
        return formatType;
    }
}
