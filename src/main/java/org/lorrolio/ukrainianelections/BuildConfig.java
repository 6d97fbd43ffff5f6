package org.lorrolio.ukrainianelections;

public final  class BuildConfig {

	public final static boolean DEBUG = false;
}
