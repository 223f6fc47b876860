package wt.vc.config;

import wt.util.WTException;

public class ConfigException extends WTException {

    static final long serialVersionUID = 1;
}
