package com.ptc.core.meta.common;

import java.io.Serializable;

public interface DataSet extends Serializable
{
}
