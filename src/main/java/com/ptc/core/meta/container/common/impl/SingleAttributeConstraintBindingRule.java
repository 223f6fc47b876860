package com.ptc.core.meta.container.common.impl;

public class SingleAttributeConstraintBindingRule
{
}
