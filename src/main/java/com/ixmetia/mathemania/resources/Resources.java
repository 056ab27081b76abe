package com.ixmetia.mathemania.resources;

/*
 * This is a class for all resources to be maintained in a single place when possible
 * 
 */

public class Resources {
	/**
	 * Bare file names of bundled resources; each must match the name of the file it refers to.
	 */
	public static final String APP_ICON = "icon.png";
	public static final String VERSION = "version.txt";
	public static final String LANDSCAPE_ICON = "landscape.png";
	public static final String PORTRAIT_ICON = "portrait.png";
	public static final String INVALID_ICON = "invaliddataicon.png";

}
