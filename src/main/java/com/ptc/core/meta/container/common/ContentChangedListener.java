package com.ptc.core.meta.container.common;

import java.util.EventListener;

public interface ContentChangedListener extends EventListener
{
	void attributeAdded(ContentChangedEvent evt);

	void attributeModified(ContentChangedEvent evt);

	void attributeRemoved(ContentChangedEvent evt);

	void attributeReplaced(ContentChangedEvent evt);
}
