package com.uc.browser;

public final class R {
    
	public static final class string {
		public static final int appName = com.noah.build.R.string.app_name;
	}
}
