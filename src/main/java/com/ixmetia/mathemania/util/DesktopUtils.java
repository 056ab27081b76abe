package com.ixmetia.mathemania.util;

import com.ixmetia.mathemania.ui.Mathemania;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.fest.reflect.core.Reflection;

/**
 * Utilties for dealing with the native desktop (ahead of the availability of
 * java.awt.Desktop in Java 6).
 * 
 */
public class DesktopUtils {

	/**
	 * opens the given URL in the user's web browser
	 * 
	 * @param url
	 */
	public static void openURLInWebBrowser(URL url) {
		// Reflection lets this class compile and load without java.awt.Desktop; any failure,
		// including URI conversion, drops to exec.
		try {
			// implementation assuming we're running on Java 6
			Object desktop = Reflection.staticMethod("getDesktop")
					.withReturnType(
							Class.forName("java.awt.Desktop"))
					.in(Class.forName("java.awt.Desktop")).invoke();

			Reflection.method("browse").withParameterTypes(URI.class).in(desktop)
					.invoke(url.toURI());
		} catch (Exception e) {
			Logger.getLogger(DesktopUtils.class).warn(
					"Couldn't open web browser with Java 6, falling back to exec", e);
			// Every system that is not a Mac takes the rundll32 path.
			if (Mathemania.isMac()) {
				try {
					// The array form of exec passes the URL as one argument, without shell
					// tokenizing.
					Runtime.getRuntime().exec(new String[] { "open", url.toExternalForm() });
				} catch (IOException e1) {
					// A failure of the fallback becomes unchecked.
					throw new RuntimeException("Couldn't open URL", e1);
				}
			}
			else {
				try {
					// hand the URL to the shell URL handler directly, so no command interpreter parses it
					Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url.toExternalForm() });
				} catch (IOException e1) {
					throw new RuntimeException("Couldn't open URL", e1);
				}				
			}
		} 
	}
	public static void main(String[] args) {
		// Console logging, so the fallback warning is visible when run by hand.
		BasicConfigurator.configure();
		try {
			DesktopUtils.openURLInWebBrowser(new URL("http://www.sample-vendor.example/store.html"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
