package com.ptc.windchill.bac;

public interface BACCollectionSpec {

	CollectionCategory getCategory();
}
