package wt.clients.beans.query;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.clients.beans.query.BeansQueryRB")
public final class BeansQueryRB extends WTListResourceBundle {

    @RBEntry("WTSchema::setSchema(value) invalid format [{0}] at {1}\nThe string should look like C:wt.part.WTPart; G:Date and Time; A:timeStamp")
    public static final String INVALID_SCHEMA_TYPE = "39";
}
