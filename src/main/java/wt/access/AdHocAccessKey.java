package wt.access;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;

@GenAsEnumeratedType
public class AdHocAccessKey extends _AdHocAccessKey {

    private static final long serialVersionUID = 1L;

    protected AdHocAccessKey() {
    }
}
