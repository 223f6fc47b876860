package com.ptc.core.adapter.server.impl;

public interface SessionWebject {
}
