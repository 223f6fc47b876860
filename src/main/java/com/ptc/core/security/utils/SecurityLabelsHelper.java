package com.ptc.core.security.utils;

public class SecurityLabelsHelper extends wt.access.configuration.SecurityLabelsHelper {
}
