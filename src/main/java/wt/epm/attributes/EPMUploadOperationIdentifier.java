package wt.epm.attributes;

import com.ptc.core.meta.common.OperationIdentifier;

public class EPMUploadOperationIdentifier extends OperationIdentifier {

    static final long serialVersionUID = 1;

    public static final String UPLOAD = "com.ptc.windchill.epm.upload";

    public EPMUploadOperationIdentifier() {
        super(UPLOAD);
    }
}
