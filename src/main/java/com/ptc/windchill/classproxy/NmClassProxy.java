package com.ptc.windchill.classproxy;

import wt.fc.ObjectIdentifier;
import wt.fc.ReferenceFactory;
import wt.util.HTMLEncoder;
import wt.util.WTException;

public final class NmClassProxy {

    private NmClassProxy() {
    }

    public static String formatAsHTML(String text) {
        return HTMLEncoder.encodeAndFormatForHTMLContent(text, Boolean.TRUE);
    }

    public static ObjectIdentifier[] getContextOids(String[] oids) throws WTException {
        ReferenceFactory factory = new ReferenceFactory();
        ObjectIdentifier[] result = new ObjectIdentifier[oids.length];
        for (int i = 0; i < oids.length; i++) {
            result[i] = factory.getReference(oids[i].trim()).getObject().getPersistInfo().getObjectIdentifier();
        }
        return result;
    }

    public static String getUIStatusString(Object status) {
        return status == null ? null : String.valueOf(status);
    }
}
