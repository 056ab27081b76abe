/*
 * Drives the New Sheet wizard through its steps and checks that bad entries keep it on the same
 * step with a red explanation. Each test starts from reset preferences and a wizard opened through
 * the File menu. The tests use three helpers: enter fills the current step's text fields in order,
 * continueExpecting advances, and the title and explanation reads are what get asserted. Wizard
 * components are read and written on the event thread through onEdt.
 */
package com.ixmetia.mathemania.ui.frames;

import static com.ixmetia.mathemania.SwingTestSupport.*;
import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;

import java.awt.Color;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.swingx.JXLabel;
import org.junit.Before;
import org.junit.Test;

/** The wizard's checks keep a step until its entries can make a sheet. */
public class WizardValidationTest extends SwingTestSupport {
	private SheetSetupWizard wizard;

	@Before
	public void setUp() throws Exception {
		resetPreferences();
		choose(application().createMenuBar(null), "File", "New Sheet...");
		wizard = waitForWindow(SheetSetupWizard.class, "Sheet Settings");
	}

	private String title() {
		return find(wizard, JLabel.class, null).getText();
	}

	/** The red explanation shown on the current step, or null. */
	private String explanation() throws Exception {
		return onEdt(new Callable<String>() {
			public String call() {
				for (JXLabel label : findAll(wizard, JXLabel.class)) {
					// The explanation is found only by its red foreground, so a step with no red
					// label yields null, which the tests take to mean "no error".
					if (Color.RED.equals(label.getForeground())) {
						return label.getText();
					}
				}
				return null;
			}
		});
	}

	private void enter(final String... values) throws Exception {
		final List<JTextField> fields = onEdt(new Callable<List<JTextField>>() {
			public List<JTextField> call() {
				return findAll(wizard, JTextField.class);
			}
		});
		onEdt(new Runnable() {
			public void run() {
				// Fields past the given values keep their text, so enter("7", "7", "2", "") leaves
				// the last two division fields as they were.
				for (int i = 0; i < values.length; i++) {
					fields.get(i).setText(values[i]);
				}
			}
		});
		idle();
		idle();
	}

	private void continueExpecting(String step, String explanation) throws Exception {
		// On the last step there is no Continue button, so Finish is clicked instead; either way a
		// refused step must keep its title.
		click(wizard, find(wizard, javax.swing.JButton.class, "Finish") == null ? "Continue" : "Finish");
		assertEquals(step, title());
		assertEquals(explanation, explanation());
	}

	@Test
	public void dimensionsAndProblemTypesMustBeGiven() throws Exception {
		enter("0", "5");
		continueExpecting("Sheet Dimensions", "You must have between 1 and 50 problems in each direction.");
		// 51 is refused as too big, just as 0 above was refused as too small; 50 and 1 then pass.
		enter("6", "51");
		continueExpecting("Sheet Dimensions", "You must have between 1 and 50 problems in each direction.");
		enter("50", "1");
		continueExpecting("Problem Types", null);
		click(wizard, "Continue");
		continueExpecting("Problem Types", "You must select at least one problem type.");
	}

	@Test
	public void rangesMustBeOrderedBoundedAndPossible() throws Exception {
		click(wizard, "Continue");
		click(wizard, "Division");
		continueExpecting("Division", null);
		enter("10", "5", "1", "10", "0", "20");
		continueExpecting("Division", "All minimums must be less than or equal to the corresponding maximums.");
		enter("0", "20", "1", "2000", "0", "20");
		continueExpecting("Division", "Divisor must be between -1000 and 1000, other ranges typically produce poor problems.");
		// Dividing 7 by 2 is refused as impossible while 8 by 2 is accepted.
		enter("7", "7", "2", "2", "0", "20");
		continueExpecting("Division", "The specified range has no possible math problems.");
		enter("7", "7", "2", "");
		continueExpecting("Division", "All minimums and maximums must be specified.");
		enter("8", "8", "2", "2", "0", "20");
		click(wizard, "Finish");
		assertFalse(wizard.isShowing());
	}

	@Test
	public void sharedRangesNameTheOperationsTheyCannotServe() throws Exception {
		click(wizard, "Continue");
		click(wizard, "Addition");
		click(wizard, "Multiplication");
		click(wizard, "Division");
		click(wizard, "Use the same number range for all types");
		continueExpecting("All Ranges", null);
		// With 9 as the only allowed result, addition can make 7 + 2 = 9, but multiplication and
		// division cannot, so only those two are named.
		enter("7", "7", "2", "2", "9", "9");
		click(wizard, "Finish");
		// The operations come in the order the previous step stored them
		String failing = explanation().contains("for division and") ? "division and multiplication" : "multiplication and division";
		continueExpecting("All Ranges", "The specified range has no possible math problems for " + failing
				+ ". Either modify the range or select 'Go Back' below and uncheck " + failing + ".");
		enter("7", "7", "2", "2", "0", "20");
		continueExpecting("All Ranges", "The specified range has no possible math problems for division."
				+ " Either modify the range or select 'Go Back' below and uncheck division.");
	}
}
