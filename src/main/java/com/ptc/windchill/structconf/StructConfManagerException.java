package com.ptc.windchill.structconf;

import wt.util.WTException;

public class StructConfManagerException extends WTException {

    public StructConfManagerException(Throwable cause, String message) {
        super(cause, message);
    }
}
