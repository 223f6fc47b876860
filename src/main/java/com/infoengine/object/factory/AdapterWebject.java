package com.infoengine.object.factory;

public interface AdapterWebject {
}
