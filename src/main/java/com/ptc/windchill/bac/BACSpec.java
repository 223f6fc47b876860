package com.ptc.windchill.bac;

import java.io.Serializable;

public class BACSpec implements BACCollectionSpec, Serializable {

	private static final long serialVersionUID = 1L;

	private CollectionCategory category;

	public static BACSpec newBACSpec(CollectionCategory category) {
		BACSpec spec = new BACSpec();
		spec.category = category == null ? CollectionCategory.ALL : category;
		return spec;
	}

	public CollectionCategory getCategory() {
		return category;
	}

	public CollectionCategory[] getCollectedCategories() {
		if (!CollectionCategory.ALL.equals(category)) {
			return new CollectionCategory[] { category };
		}
		CollectionCategory[] all = CollectionCategory.getCollectionCategorySet();
		CollectionCategory[] collected = new CollectionCategory[all.length - 1];
		int i = 0;
		for (CollectionCategory c : all) {
			if (!CollectionCategory.ALL.equals(c)) {
				collected[i++] = c;
			}
		}
		return collected;
	}

	public String toString() {
		return category.toString();
	}
}
