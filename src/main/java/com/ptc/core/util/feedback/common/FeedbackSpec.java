package com.ptc.core.util.feedback.common;

import java.io.Serializable;

public interface FeedbackSpec extends Serializable
{
	String getKey();
}
