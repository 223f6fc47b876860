package wt.query.template;

import java.io.Serializable;

public abstract class XSLSpec implements Serializable
{
    static final long serialVersionUID = 1;
}
