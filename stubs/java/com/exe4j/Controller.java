/*
 * Stand-in for the exe4j Windows launcher's Controller, through which a second start of the
 * program hands its arguments to the running one. No launcher runs here: it keeps the listener,
 * and nothing calls it.
 */
package com.exe4j;

public class Controller {
	public interface StartupListener {
		void startupPerformed(String parameters);
	}

	private static StartupListener startupListener;

	public static void registerStartupListener(StartupListener listener) {
		startupListener = listener;
	}
}
