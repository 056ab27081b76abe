package com.ixmetia.mathemania.util;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * An input verifier that strips everything but digits and '-' from a text field, and always returns true.
 */
public class NumericCleanupVerifier extends InputVerifier {
	@Override
	public boolean verify(JComponent input) {
		String text = ((JTextField)input).getText();
		String newText = "";
		// Every '-' is kept, wherever it is and however many: "1-2a-" becomes "1-2-". Returning
		// true means focus is never held.
		for (char c : text.toCharArray())
			if (Character.isDigit(c) || c == '-')
				newText += c;
		((JTextField)input).setText(newText);
		return true;
	}

}
