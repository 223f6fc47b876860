package com.ptc.core.meta.common;

public interface InstanceIdentifier extends Identifier
{
}
