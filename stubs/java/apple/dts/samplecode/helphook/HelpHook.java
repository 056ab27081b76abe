/*
 * Stand-in for HelpHook, which opens the application's help book in the Mac Help Viewer. There is
 * no Help Viewer here: it only logs that.
 */
package apple.dts.samplecode.helphook;

import org.apache.log4j.Logger;

public class HelpHook {
	public static void showHelp() {
		Logger.getLogger(HelpHook.class).warn("The Mac Help Viewer is not available");
	}
}
