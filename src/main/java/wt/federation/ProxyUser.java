package wt.federation;

import wt.org.WTUser;

public class ProxyUser extends WTUser {

    static final long serialVersionUID = 1;
}
