/*
 * Runs a multi-page Swing dialog that edits a fresh copy of a sheet's settings in order: grid size
 * and page orientation, then the operations to include, then number ranges, either once for all
 * operations or on one page per chosen operation. Each page is a WizardStep that the frame shows
 * one at a time in a CardLayout, keeping earlier steps on a stack for Go Back. Continue asks the
 * current step to validate, copy its values into newSettings and name the following step. Step
 * panels are filled from the original settings once each, so edits survive moving back and forth.
 * A null next step ends the wizard and passes newSettings to the FinishListener, while Cancel or
 * closing the window reports cancellation instead.
 */
package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.model.SheetSettings.OperationSettings;
import com.ixmetia.mathemania.problems.ProblemGenerator;
import com.ixmetia.mathemania.resources.Resources;
import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.panels.ImageBackgroundPanel;
import com.ixmetia.mathemania.util.NumericCleanupVerifier;

import java.awt.AlphaComposite;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swinghelper.layer.JXLayer;
import org.jdesktop.swinghelper.layer.painter.ComponentPainter;
import org.jdesktop.swinghelper.layer.painter.Painter;
import org.jdesktop.swingx.JXLabel;

/**
 * Helps the user through setting all parameters of the sheet
 */
public class SheetSetupWizard extends JFrame {
	/**
	 * One verifier instance is shared by every numeric text field on every step.
	 */
	private InputVerifier numericCleanupVerifier = new NumericCleanupVerifier();
	/**
	 * Selects a field's whole text when it gains focus, so typing replaces the old number; on a
	 * Mac this happens only when isOSX104() is true.
	 */
	FocusAdapter selectAllFocusAdapter = new FocusAdapter() {
		@Override
		public void focusGained(FocusEvent evt) {
			if (!Mathemania.isMac() || (Mathemania.isMac() && Mathemania.isOSX104())) {
				JTextComponent textComp = (JTextComponent)evt.getSource();
				textComp.selectAll();
			}
		}
	};
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * First page. It holds the problem counts across and down plus the page orientation, and
	 * always leads to the single ProblemTypesStep it builds.
	 */
	public class DimensionsStep extends WizardStep {
		private JTextField acrossField;
		private JLabel acrossValidator;
		private JTextField downField;
		private JLabel downValidator;
		private JXLabel explanationLabel;
		private JPanel panel = new JPanel(new MigLayout());
		private JRadioButton landscapeButton;
		private JRadioButton portraitButton;
		private ProblemTypesStep nextStep;
		
		public DimensionsStep() {
			panel.setOpaque(false);
			
			panel.add(new JLabel("Specify the number of problems: "), "growx, wrap, span");
			panel.add(new JLabel("Across: "), "");
			
			acrossField = new JTextField(4);
			acrossField.addFocusListener(selectAllFocusAdapter);
			acrossField.setInputVerifier(numericCleanupVerifier);
			// One listener serves both count fields, so an edit to either one rechecks both and
			// updates their icons together.
			DocumentListener documentListener = new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					validateInput();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					validateInput();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					// An emptied field is not validated, so typing over a fully selected value,
					// which removes the old text before inserting the new, does not flag an error
					// in between.
					if (e.getDocument().getLength() != 0)
						validateInput();
				}
			};
			acrossField.getDocument().addDocumentListener(documentListener);
			
			acrossValidator = new JLabel(validatorIcon);
			acrossValidator.setVisible(false);
			
			panel.add(acrossField, "w pref!");
			panel.add(acrossValidator, "");
			panel.add(new JLabel(), "growx, span, wrap");
			
			panel.add(new JLabel("Down: "), "");
			
			downField = new JTextField(4);
			downField.setInputVerifier(numericCleanupVerifier);
			downField.getDocument().addDocumentListener(documentListener);
			downField.addFocusListener(selectAllFocusAdapter);
			
			downValidator = new JLabel(validatorIcon);
			downValidator.setVisible(false);
			
			panel.add(downField, "w pref!");
			panel.add(downValidator, "");
			panel.add(new JLabel(), "growx, span, wrap");
			
			panel.add(new JSeparator(), "growx, span, wrap");
			
			panel.add(new JLabel("Specify the desired page orientation:"), "span, wrap");
	
			landscapeButton = new JRadioButton("Landscape");
			panel.add(landscapeButton, "sgx orient, span 3, split 2");
			JLabel landscapeLabel = new JLabel(new ImageIcon(Resources.class.getResource(Resources.LANDSCAPE_ICON)));
			// Clicking the orientation picture acts like clicking its radio button, so the
			// ButtonGroup still keeps exactly one selected.
			landscapeLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					landscapeButton.doClick();
				}
			});
			panel.add(landscapeLabel, "wrap");
			
			portraitButton = new JRadioButton("Portrait");
			panel.add(portraitButton, "sgx orient, span 3, split 2");
			JLabel portraitLabel = new JLabel(new ImageIcon(Resources.class.getResource(Resources.PORTRAIT_ICON)));
			portraitLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					portraitButton.doClick();
				}
			});
			panel.add(portraitLabel, "wrap");
			
			ButtonGroup group = new ButtonGroup();
			group.add(landscapeButton);
			group.add(portraitButton);
			
			explanationLabel = new JXLabel("You must have between 1 and 50 problems in each direction.");
			explanationLabel.setLineWrap(true);
			explanationLabel.setForeground(Color.RED);
			explanationLabel.setVisible(false);
			
			// This empty label grows to fill the spare space, which pushes the explanation text to
			// the bottom of the panel.
			panel.add(new JLabel(), "skip 2, growx, growy, push, span, wrap");
			panel.add(explanationLabel, "span, wrap");
			
			// Created here, so the wizard has one ProblemTypesStep that keeps its checkbox state
			// when the user goes back and forth.
			nextStep = new ProblemTypesStep();
		}
	
		@Override
		public WizardStep getNextStep() {
			return nextStep;
		}

		@Override
		public JPanel getPanel() {
			return panel;
		}

		@Override
		public String getTitle() {
			return "Sheet Dimensions";
		}
		
		@Override
		public void setValues(SheetSettings settings) {
			acrossField.setText(Integer.toString(settings.getProblemsAcross()));
			downField.setText(Integer.toString(settings.getProblemsDown()));
			
			PageFormat format = settings.getPageFormat();
			if (format != null) {
				landscapeButton.setSelected(format.getOrientation() == PageFormat.LANDSCAPE);
				portraitButton.setSelected(format.getOrientation() == PageFormat.PORTRAIT);
			} else {
				landscapeButton.setSelected(true);
				portraitButton.setSelected(false);
			}
		}
		
		@Override
		public boolean validateInput() {
			boolean success = true;
			
			// Check the across field
			try {
				int number = Integer.parseInt(acrossField.getText());
				if (number < 1 || number > 50) {
					success = false;
					acrossValidator.setVisible(true);
				}
			} catch (Exception e) {
				success = false;
				acrossValidator.setVisible(true);
			}
			
			try {
				int number = Integer.parseInt(downField.getText());
				if (number < 1 || number > 50) {
					success = false;
					downValidator.setVisible(true);
				}
			} catch (Exception e) {
				success = false;
				downValidator.setVisible(true);
			}
			
			if (!success)
				explanationLabel.setVisible(true);
			else {
				downValidator.setVisible(false);
				acrossValidator.setVisible(false);
				explanationLabel.setVisible(false);
			}

			return success;
		}
		
		@Override
		public void pullValuesIntoSettings(SheetSettings settings) {
			settings.setProblemsAcross(Integer.parseInt(acrossField.getText()));
			settings.setProblemsDown(Integer.parseInt(downField.getText()));
			
			// A null page format is replaced by the default page before the orientation is
			// applied. Any other is copied, since it may be the sheet's own until Finish.
			PageFormat format = settings.getPageFormat();
			if (format == null)
				format = Mathemania.defaultPage();
			else
				format = (PageFormat) format.clone();
			format.setOrientation(landscapeButton.isSelected() ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
			settings.setPageFormat(format);
		}
	}

	/**
	 * Second page. It chooses the operations and whether to use one shared range page or one page
	 * per operation, and getNextStep builds the chain of range pages from those choices.
	 */
	public class ProblemTypesStep extends WizardStep {
		private JRadioButton allRadioButton;
		private JXLabel explanationLabel;
		private JRadioButton individualRadioButton;
		private Map<Operation, JCheckBox> operationBoxes = new HashMap<Operation, JCheckBox>();
		private JPanel panel;
		private JLabel problemTypeValidator;
		/**
		 * Stays false until the first failing check, so the warning is kept hidden the first time
		 * the step is shown with nothing checked.
		 */
		private boolean initiallySet = false;
		private Logger logger = Logger.getLogger(getClass());
		
		public ProblemTypesStep() {
			panel = new JPanel(new MigLayout());
			panel.setOpaque(false);
			
			
			{
				JXLabel introLine = new JXLabel("Select which operations you wish to have on the page: ");
				introLine.setLineWrap(true);
				panel.add(introLine, "growx, span, wrap");
			}
		
			panel.add(createOperationCheckBox(Operation.ADDITION), "wrap");
			panel.add(createOperationCheckBox(Operation.SUBTRACTION), "wrap");
			panel.add(createOperationCheckBox(Operation.MULTIPLICATION), "wrap");
			panel.add(createOperationCheckBox(Operation.DIVISION), "wrap");
			
			problemTypeValidator = new JLabel(validatorIcon);
			// Placed in column 1 across the four checkbox rows, so one icon sits beside the whole
			// group.
			panel.add(problemTypeValidator, "cell 1 1, spany 4, alignx left, wrap");
			problemTypeValidator.setAlignmentX(JComponent.LEFT_ALIGNMENT);
			problemTypeValidator.setVisible(false);
			
			panel.add(new JSeparator(), "cell 0 5, span, growx, wrap");
			
			{
				JXLabel questionLabel = new JXLabel("Would you like to configure each operation's number range invididually?");
				questionLabel.setLineWrap(true);
				panel.add(questionLabel, "growx, span, wrap");
			}
			
			individualRadioButton = new JRadioButton("Configure each problem type separately");
			panel.add(individualRadioButton, "span, wrap");
			
			allRadioButton = new JRadioButton("Use the same number range for all types");
			panel.add(allRadioButton, "span, wrap");
			
			ButtonGroup group = new ButtonGroup();
			group.add(individualRadioButton);
			group.add(allRadioButton);
			
			explanationLabel = new JXLabel("You must select at least one problem type.");
			explanationLabel.setLineWrap(true);
			explanationLabel.setForeground(Color.RED);
			explanationLabel.setVisible(false);
			
			panel.add(new JLabel(), "skip 2, push, growx, growy, span, wrap");
			panel.add(explanationLabel, "growx, span, wrap");
		}
	
		/**
		 * Creates a checkbox for the operation and records it in operationBoxes, which the other
		 * methods iterate. Each click rechecks the step at once.
		 */
		private JCheckBox createOperationCheckBox(Operation operation) {
			JCheckBox checkBox = new JCheckBox(operation.toString());
			checkBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					validateInput();
				}
			});
			operationBoxes.put(operation, checkBox);
			return checkBox;
		}

		@Override
		public WizardStep getNextStep() {
			if (allRadioButton.isSelected())
				return allOpsStep;
			
			OperationStep firstStep = null;
			OperationStep lastStep = null;
			for (Operation operation : Operation.values()) {
				if (operationBoxes.get(operation).isSelected()) {
					OperationStep step = operationSteps.get(operation);
					step.setNextStep(null);
					
					if (firstStep == null)
						firstStep = step;
					
					if (lastStep != null)
						lastStep.setNextStep(step);
					lastStep = step;
				}
			}
			
			return firstStep;
		}

		@Override
		public JPanel getPanel() {
			return panel;
		}

		@Override
		public String getTitle() {
			return "Problem Types";
		}
		
		@Override
		public void setValues(SheetSettings settings) {
			logger.debug("Setting values, initially set? " + initiallySet);
			for (Map.Entry<Operation, JCheckBox> entry : operationBoxes.entrySet())
				entry.getValue().setSelected(settings.getOperations().contains(entry.getKey()));
			
			individualRadioButton.setSelected(!settings.isSameSettingsForAll());
			allRadioButton.setSelected(settings.isSameSettingsForAll());
		}

		@Override
		public boolean validateInput() {
			logger.debug("Validating, initially set? " + initiallySet);
			for (JCheckBox box : operationBoxes.values()) {
				if (box.isSelected()) {
					problemTypeValidator.setVisible(false);
					explanationLabel.setVisible(false);
					return true;
				}
			}
			
			if (initiallySet) {
				problemTypeValidator.setVisible(true);
				explanationLabel.setVisible(true);
			}
			logger.debug("Okay, initially set");
			initiallySet = true;
			return false;
		}
		
		@Override
		public void pullValuesIntoSettings(SheetSettings settings) {
			List<Operation> ops = settings.getOperations();
			ops.clear();
			for (Map.Entry<Operation, JCheckBox> entry : operationBoxes.entrySet()) {
				if (entry.getValue().isSelected())
					ops.add(entry.getKey());
			}
			
			settings.setSameSettingsForAll(allRadioButton.isSelected());
		}
	}

	/**
	 * Range page for one operation, or for all operations when operation is null. One instance
	 * exists per Operation plus the shared all-ranges instance, and ProblemTypesStep sets nextStep
	 * to chain them.
	 */
	public class OperationStep extends WizardStep {
		private Operation operation;
		private WizardStep nextStep = null;
		private JPanel panel;
		private JXLabel explanationLabel;
		private JTextField topMinField;
		private JTextField topMaxField;
		private JLabel topMaxValidatorLabel;
		private JTextField bottomMinField;
		private JTextField bottomMaxField;
		private JLabel bottomMaxValidatorLabel;
		private JTextField answerMinField;
		private JTextField answerMaxField;
		private JLabel answerMaxValidatorLabel;
		private JLabel bottomMinValidatorLabel;
		private JLabel topMinValidatorLabel;
		private JLabel answerMinValidatorLabel;
		private JRadioButton verticalRadio;
		private JRadioButton horizontalRadio;
		private JRadioButton bothRadio;
		/**
		 * The last answer bounds computed from the operand ranges. An answer field that still
		 * shows this value is treated as untouched and follows operand edits.
		 */
		private int defaultAnswerMin;
		private int defaultAnswerMax;
		private JCheckBox doublesOnlyCheck;
		
		public void setNextStep(WizardStep nextStep) {
			this.nextStep = nextStep;
		}
		
		/**
		 * Builds a grid of min and max fields for both operands and the answer, each with its own
		 * error icon. The operand and answer labels and the symbol in the doubles text come from
		 * the operation when one is given.
		 */
		public OperationStep(Operation operation) {
			this.operation = operation;
			panel = new JPanel(new MigLayout("fill"));
			panel.setOpaque(false);
			
			String introParagraph = null;
			if (operation == null)
				introParagraph = "Now specify the range of numbers you would like the problems to cover:";
			else
				introParagraph = "Now specify the range of numbers you would like the " + operation.toString().toLowerCase() + " problems to cover:";
			
			JXLabel introLabel = new JXLabel(introParagraph);
			introLabel.setLineWrap(true);
			panel.add(introLabel, "growx, span, wrap");
			
			String minString = "Min: ";
			String maxString = "Max: ";
			
			String first = "First Number";
			String second = "Second Number";
			String answer = "Answer";
			
			if (operation != null) {
				first = operation.getFirstName();
				second = operation.getSecondName();
				answer = operation.getAnswerName();
			}
			
			{
				// Align everything with a nice little spacer at the top
				JSeparator separator = new JSeparator();
				separator.setVisible(false);
				panel.add(separator, "growx, span, wrap");
			}
			
			// Every range field shares this listener, so any edit reruns the whole validation,
			// including the automatic answer bounds.
			DocumentListener documentListener = new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					validateInput();
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					validateInput();
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					if (e.getDocument().getLength() != 0)
						validateInput();
				}
			};

			panel.add(new JLabel(first), "growx");
			panel.add(new JLabel(minString), "gap 32px");
			
			topMinField = new JTextField(6);
			topMinField.setInputVerifier(numericCleanupVerifier);
			topMinField.getDocument().addDocumentListener(documentListener);
			panel.add(topMinField, "w pref!");
			
			topMinValidatorLabel = new JLabel(validatorIcon);
			topMinValidatorLabel.setVisible(false);
			panel.add(topMinValidatorLabel);
			
			panel.add(new JLabel(maxString));
			
			topMaxField = new JTextField(6);
			topMaxField.setInputVerifier(numericCleanupVerifier);
			topMaxField.getDocument().addDocumentListener(documentListener);
			panel.add(topMaxField, "w pref!");
			
			topMaxValidatorLabel = new JLabel(validatorIcon);
			topMaxValidatorLabel.setVisible(false);
			panel.add(topMaxValidatorLabel, "wrap");
			
			panel.add(new JLabel(second), "growx");
			panel.add(new JLabel(minString), "gap 32px");
			
			bottomMinField = new JTextField(6);
			bottomMinField.setInputVerifier(numericCleanupVerifier);
			bottomMinField.getDocument().addDocumentListener(documentListener);
			panel.add(bottomMinField, "w pref!");
			
			bottomMinValidatorLabel  = new JLabel(validatorIcon);
			bottomMinValidatorLabel.setVisible(false);
			panel.add(bottomMinValidatorLabel);
			
			panel.add(new JLabel(maxString));
			
			bottomMaxField = new JTextField(6);
			bottomMaxField.setInputVerifier(numericCleanupVerifier);
			bottomMaxField.getDocument().addDocumentListener(documentListener);
			panel.add(bottomMaxField, "w pref!");
			
			bottomMaxValidatorLabel = new JLabel(validatorIcon);
			bottomMaxValidatorLabel.setVisible(false);
			panel.add(bottomMaxValidatorLabel, "wrap");
			
			panel.add(new JLabel(answer), "growx");
			panel.add(new JLabel(minString), "gap 32px");
			
			answerMinField = new JTextField(6);
			answerMinField.setInputVerifier(numericCleanupVerifier);
			answerMinField.getDocument().addDocumentListener(documentListener);
			panel.add(answerMinField, "w pref!");
			
			answerMinValidatorLabel = new JLabel(validatorIcon);			
			answerMinValidatorLabel.setVisible(false);
			panel.add(answerMinValidatorLabel);
			
			panel.add(new JLabel(maxString));
			
			answerMaxField = new JTextField(6);
			answerMaxField.setInputVerifier(numericCleanupVerifier);
			answerMaxField.getDocument().addDocumentListener(documentListener);
			panel.add(answerMaxField, "w pref!");
			
			answerMaxValidatorLabel = new JLabel(validatorIcon);
			answerMaxValidatorLabel.setVisible(false);
			panel.add(answerMaxValidatorLabel, "wrap");
			
			panel.add(new JSeparator(), "growx, span, wrap");
			
			JXLabel moreLabel = new JXLabel("Select which problem display style(s) to use: ");
			moreLabel.setLineWrap(true);
			panel.add(moreLabel, "growx, span, wrap");
			
			verticalRadio = new JRadioButton("Vertical");
			panel.add(verticalRadio, "wrap");
			
			horizontalRadio = new JRadioButton("Horizontal");
			panel.add(horizontalRadio, "wrap");
			
			bothRadio = new JRadioButton("Mix Both");
			panel.add(bothRadio, "wrap");
			
			ButtonGroup group = new ButtonGroup();
			group.add(verticalRadio);
			group.add(horizontalRadio);
			group.add(bothRadio);
			
			explanationLabel = new JXLabel();
			explanationLabel.setLineWrap(true);
			explanationLabel.setForeground(Color.RED);
			explanationLabel.setVisible(false);
			
			String opString = operation != null ? operation.toShortString() : "x";
			doublesOnlyCheck = new JCheckBox("Doubles only (2 " + opString + " 2, 3 " + opString + " 3, etc.)");
			// Subtraction and division never show the doubles checkbox; pullValuesIntoSettings
			// also forces the option off for them.
			if (operation != Operation.SUBTRACTION && operation != Operation.DIVISION)
				panel.add(doublesOnlyCheck, "spanx, wrap");
			panel.add(new JLabel(), "growx, growy, span, wrap");
			panel.add(explanationLabel, "growx, span, wrap");
			
			topMinField.addFocusListener(selectAllFocusAdapter);
			topMaxField.addFocusListener(selectAllFocusAdapter);
			
			bottomMinField.addFocusListener(selectAllFocusAdapter);
			bottomMaxField.addFocusListener(selectAllFocusAdapter);
			
			answerMinField.addFocusListener(selectAllFocusAdapter);
			answerMaxField.addFocusListener(selectAllFocusAdapter);
		}
	
		@Override
		public WizardStep getNextStep() {
			return nextStep;
		}

		@Override
		public JPanel getPanel() {
			return panel;
		}

		@Override
		public String getTitle() {
			if (operation != null)
				return operation.toString();
			else
				return "All Ranges";
		}
		
		@Override
		public void setValues(SheetSettings settings) {
			OperationSettings operationSettings = settings.getOperationSettings().values().iterator().next();
			if (operation != null) {
				operationSettings = settings.getOperationSettings().get(operation);
			}
			
			if (operationSettings == null) {
				if (operation == null)
					operationSettings = new OperationSettings();
				else
					operationSettings = new OperationSettings(operation);
			}
			
			topMinField.setText(Integer.toString(operationSettings.getMinTop()));
			topMaxField.setText(Integer.toString(operationSettings.getMaxTop()));
			
			bottomMinField.setText(Integer.toString(operationSettings.getMinBottom()));
			bottomMaxField.setText(Integer.toString(operationSettings.getMaxBottom()));
			
			defaultAnswerMin = operationSettings.getMinAnswer();
			answerMinField.setText(Integer.toString(defaultAnswerMin));
			
			defaultAnswerMax = operationSettings.getMaxAnswer();
			answerMaxField.setText(Integer.toString(defaultAnswerMax));
		
			// The three radios encode the two style flags: vertical only, horizontal only, or
			// both. When both flags are false, no radio is selected.
			verticalRadio.setSelected(operationSettings.isVerticalProblems() && !operationSettings.isHorizontalProblems());
			horizontalRadio.setSelected(!operationSettings.isVerticalProblems() && operationSettings.isHorizontalProblems());
			bothRadio.setSelected(operationSettings.isVerticalProblems() && operationSettings.isHorizontalProblems());
			
			doublesOnlyCheck.setSelected(operationSettings.isDoublesOnly());
		}

		@Override
		public boolean validateInput() {
			boolean success = true;
			
			int topMin = Integer.MAX_VALUE;
			try {
				topMin = Integer.parseInt(topMinField.getText());
				topMinValidatorLabel.setVisible(false);
			} catch (Exception e) {
				topMinValidatorLabel.setVisible(true);
				success = false;
			}
			
			int topMax = Integer.MAX_VALUE;
			try {
				topMax = Integer.parseInt(topMaxField.getText());
				topMaxValidatorLabel.setVisible(false);
			} catch (Exception e) {
				topMaxValidatorLabel.setVisible(true);
				success = false;
			}
			
			int bottomMin = Integer.MAX_VALUE;
			try {
				bottomMin = Integer.parseInt(bottomMinField.getText());
				bottomMinValidatorLabel.setVisible(false);
			} catch (Exception e) {
				bottomMinValidatorLabel.setVisible(true);
				success = false;
			}
			
			int bottomMax = Integer.MAX_VALUE;
			try {
				bottomMax = Integer.parseInt(bottomMaxField.getText());
				bottomMaxValidatorLabel.setVisible(false);
			} catch (Exception e) {
				bottomMaxValidatorLabel.setVisible(true);
				success = false;
			}
			
			// If this is a per-operation step, we need to update
			// its answer min/max
			if (operation != null) {
				// Recomputes an answer bound only if its field is empty or still equals the last
				// computed value, so a number the user typed stays in place. Parse errors are
				// ignored here because the answer fields are checked again below.
				try {
					if (answerMinField.getText().trim().length() == 0 || (defaultAnswerMin == Integer.parseInt(answerMinField.getText()))) {
						int old = defaultAnswerMin;
						
						// Addition and multiplication pair the minimums together for the lowest
						// answer. The other operations pair the top minimum with the bottom
						// maximum; for example, with top 1..10 and bottom 2..5 the minimum is
						// perform(1, 5) and the maximum is perform(10, 2).
						if (operation == Operation.ADDITION || operation == Operation.MULTIPLICATION) {
							if (topMin != Integer.MAX_VALUE && bottomMin != Integer.MAX_VALUE)
								defaultAnswerMin = operation.perform(topMin, bottomMin);
						} else {
							if (topMin != Integer.MAX_VALUE && bottomMax != Integer.MAX_VALUE)
								defaultAnswerMin = operation.perform(topMin, bottomMax);
						}
						
						if (old != defaultAnswerMin) {
							// Whoah boy! No answer field update inside the edit pass
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									answerMinField.setText(Integer.toString(defaultAnswerMin));									
								}
							});
						}
					}
				} catch (Exception e) {}
		
				try {
					if (answerMaxField.getText().trim().length() == 0 || (defaultAnswerMax == Integer.parseInt(answerMaxField.getText()))) {
						int old = defaultAnswerMax;
						
						if (operation == Operation.ADDITION || operation == Operation.MULTIPLICATION) {
							if (topMax != Integer.MAX_VALUE && bottomMax != Integer.MAX_VALUE)
								defaultAnswerMax = operation.perform(topMax, bottomMax);
						} else {
							if (topMax != Integer.MAX_VALUE && bottomMin != Integer.MAX_VALUE)
								defaultAnswerMax = operation.perform(topMax, bottomMin);
						}
						
						if (old != defaultAnswerMax) {
							// Whoah boy! No answer field update inside the edit pass
  						SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									answerMaxField.setText(Integer.toString(defaultAnswerMax));
								}
							});
						}
					}
				} catch (Exception e) {}
			}
			
			int answerMin = Integer.MAX_VALUE;
			try {
				answerMin = Integer.parseInt(answerMinField.getText());
				answerMinValidatorLabel.setVisible(false);
			} catch (Exception e) {
				answerMinValidatorLabel.setVisible(true);
				success = false;
			}
			
			int answerMax = Integer.MAX_VALUE;
			try {
				answerMax = Integer.parseInt(answerMaxField.getText());
				answerMaxValidatorLabel.setVisible(false);
			} catch (Exception e) {
				answerMaxValidatorLabel.setVisible(true);
				success = false;
			}
			
			// Any field left at the sentinel failed to parse, so a single message covers every
			// missing or non-numeric value.
			if (topMin == Integer.MAX_VALUE || topMax == Integer.MAX_VALUE || bottomMin == Integer.MAX_VALUE ||
				bottomMax == Integer.MAX_VALUE || answerMin == Integer.MAX_VALUE || answerMax == Integer.MAX_VALUE) {
				explanationLabel.setText("All minimums and maximums must be specified.");
				explanationLabel.setVisible(true);
				success = false;
			}
			
			if (success) {
				// Check if all minimums are below their maximums
				if (topMin > topMax) {
					topMinValidatorLabel.setVisible(true);
					topMaxValidatorLabel.setVisible(true);
					success = false;
				}
				
				if (bottomMin > bottomMax) {
					bottomMinValidatorLabel.setVisible(true);
					bottomMaxValidatorLabel.setVisible(true);
					success = false;
				}
				
				if (answerMin > answerMax) {
					answerMinValidatorLabel.setVisible(true);
					answerMaxValidatorLabel.setVisible(true);
					success = false;
				}
				
				if (!success) {
					explanationLabel.setText("All minimums must be less than or equal to the corresponding maximums.");
					explanationLabel.setVisible(true);
				}
			}
				
			if (success) {
				// Applies only to the per-operation division page; the all-ranges page has a null
				// operation and skips this bound.
				if (operation == Operation.DIVISION && (bottomMin < -1000 || bottomMax > 1000)) {
					bottomMinValidatorLabel.setVisible(true);
					bottomMaxValidatorLabel.setVisible(true);
					
					explanationLabel.setText("Divisor must be between -1000 and 1000, other ranges typically produce poor problems.");
					explanationLabel.setVisible(true);
					success = false;
				}
			}
			
			if (success) {
				// Safe to parse here because every field has already parsed successfully in this
				// pass.
				OperationSettings problemSettings = grabSettings();
				if (operation != null) {
					if (!ProblemGenerator.doesProduceProblems(operation, problemSettings)) {
						explanationLabel.setText("The specified range has no possible math problems.");
						explanationLabel.setVisible(true);
						success = false;
					}
				} else {
					// The all-ranges page tests the shared range against each operation chosen on
					// the previous page. ProblemTypesStep has already written those operations
					// into newSettings before this page is reached.
					List<Operation> failingOps = new ArrayList<Operation>();
					for (Operation op : newSettings.getOperations()) {
						if (!ProblemGenerator.doesProduceProblems(op, problemSettings))
							failingOps.add(op);
					}
					
					if (failingOps.size() > 0) {
						// Builds an English list. For example, [addition, subtraction, division]
						// gives "addition, subtraction and division", two items are joined by "
						// and ", and one item stands alone.
						String operations = "";
						for (int i = 0; i < failingOps.size(); i++) {
							boolean last = i == failingOps.size() - 1;
							boolean nextToLast = i == failingOps.size() - 2;
							
							if (last && i != 0)
								operations += " and ";
							
							operations += failingOps.get(i).toString().toLowerCase();
							
							if (!last && !nextToLast)
								operations += ", ";
						}
						
						// When every chosen operation fails, the advice to uncheck some of them is
						// left out.
						if (failingOps.size() == newSettings.getOperations().size())
							explanationLabel.setText("The specified range has no possible math problems.");
						else
							explanationLabel.setText("The specified range has no possible math problems for " + operations +
									". Either modify the range or select 'Go Back' below and uncheck " + operations + ".");
						explanationLabel.setVisible(true);
						success = false;
					}
				}
			}
			
			if (success) {
				explanationLabel.setVisible(false);
				topMinValidatorLabel.setVisible(false);
				topMaxValidatorLabel.setVisible(false);
				bottomMinValidatorLabel.setVisible(false);
				bottomMaxValidatorLabel.setVisible(false);
				answerMinValidatorLabel.setVisible(false);
				answerMaxValidatorLabel.setVisible(false);
			}
			
			return success;
		}

		/**
		 * Builds a new OperationSettings from the form. It parses without catching, so callers
		 * must have had validateInput succeed first.
		 */
		private OperationSettings grabSettings() {
			OperationSettings settings = new OperationSettings();
			settings.setMinTop(Integer.parseInt(topMinField.getText()));
			settings.setMaxTop(Integer.parseInt(topMaxField.getText()));
			
			settings.setMinBottom(Integer.parseInt(bottomMinField.getText()));
			settings.setMaxBottom(Integer.parseInt(bottomMaxField.getText()));
			
			settings.setMinAnswer(Integer.parseInt(answerMinField.getText()));
			settings.setMaxAnswer(Integer.parseInt(answerMaxField.getText()));
			
			// The Mix Both radio sets both style flags; with no radio selected, both flags are
			// false.
			settings.setHorizontalProblems(horizontalRadio.isSelected() || bothRadio.isSelected());
			settings.setVerticalProblems(verticalRadio.isSelected() || bothRadio.isSelected());
			
			settings.setDoublesOnly(doublesOnlyCheck.isSelected());
			
			return settings;
		}
		
		@Override
		public void pullValuesIntoSettings(SheetSettings settings) {
			OperationSettings opSettings = grabSettings();
			
			// The all-ranges page replaces the whole map and puts the same OperationSettings
			// instance under every chosen operation, so they all share one object.
			if (operation == null) {
				settings.getOperationSettings().clear();
				
				for (Operation op : settings.getOperations())
					settings.getOperationSettings().put(op, opSettings);
			} else {
				if (operation == Operation.SUBTRACTION || operation == Operation.DIVISION)
					opSettings.setDoublesOnly(false);
				
				settings.getOperationSettings().put(operation, opSettings);
			}
		}
	
		
	}
	
	public interface FinishListener {
		void wizardCancelled();
		
		void wizardFinished(SheetSettings settings);
	}
	
	/**
	 * Base for each page. The frame calls setValuesOnce when showing a step, validateInput before
	 * leaving it, then pullValuesIntoSettings, and finally getNextStep, where null means the
	 * wizard is done.
	 */
	public abstract class WizardStep {
		private boolean valuesSet;
		
		public abstract WizardStep getNextStep();
		
		public abstract JPanel getPanel();
		
		public abstract String getTitle();
		
		public abstract void setValues(SheetSettings settings);
		/**
		 * Fills the panel only on the first display, so returning to a step with Go Back or
		 * Continue keeps the user's edits instead of reloading the original settings.
		 */
		public void setValuesOnce(SheetSettings settings) {
			if (!valuesSet) {
				setValues(settings);
				valuesSet = true;
			}
		}
		
		public abstract boolean validateInput();
		
		public abstract void pullValuesIntoSettings(SheetSettings settings);
	}
	
	private FinishListener finishedListener;
	
	/**
	 * Steps already passed with Continue, most recent on top; Go Back pops from it, and when it is
	 * empty the Cancel action applies instead.
	 */
	protected Stack<WizardStep> previousSteps = new Stack<WizardStep>();
	
	private JPanel contentPanel;
	private JButton continueButton;
	/**
	 * Source of every step's initial values. Results go only into newSettings, which is handed
	 * over on Finish.
	 */
	private SheetSettings originalSettings;
	private WizardStep currentStep;
	private SheetSettings newSettings = new SheetSettings();
	private JLabel titleLabel;
	private ImageIcon validatorIcon;
	private JButton goBackButton;
	private OperationStep allOpsStep;
	private Map<Operation, OperationStep> operationSteps;
	private CardLayout cardLayout;
	private JXLayer<JComponent> overallPanelLayer;
	private JPanel overallPanel;

	public SheetSetupWizard(SheetFrame parent, SheetSettings settings, FinishListener finishedListener) throws IOException {
		super("Sheet Settings");
		if (!Mathemania.isMac())
			setIconImage(Mathemania.getInstance().getSmallerAppIcon().getImage());

		setResizable(false);
		
		originalSettings = settings;
		this.finishedListener = finishedListener;
		
		// newSettings starts with the same page format object as the original; DimensionsStep
		// copies that object before changing its orientation.
		newSettings.setPageFormat(originalSettings.getPageFormat());
		
		validatorIcon = new ImageIcon(Resources.class.getResource(Resources.INVALID_ICON));
		
		// All range pages are created up front and reused, so each one keeps its own field values
		// whether or not it is currently in the chain.
		allOpsStep = new OperationStep(null);
		operationSteps = new HashMap<Operation, SheetSetupWizard.OperationStep>();
		for (Operation op : Operation.values()) {
			operationSteps.put(op, new OperationStep(op));
		}
		
		createUI();
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Finishing or cancelling clears the listener, so closing the window afterwards
				// does not notify it a second time.
				if (SheetSetupWizard.this.finishedListener != null)
					cancelWizard();
			}
		});
	
		if (Mathemania.isMac())
			setJMenuBar(Mathemania.getInstance().createMenuBar(null));
	}

	protected void cancelWizard() {
		// Notifies the listener before clearing it. It must only be called while the listener is
		// non-null, which the window handler checks.
		finishedListener.wizardCancelled();
		finishedListener = null;
		dispose();
	}

	private void createUI() {
		overallPanel = new ImageBackgroundPanel();
		overallPanelLayer = new JXLayer<JComponent>(overallPanel);
		
		overallPanel.setOpaque(false);
		overallPanel.setLayout(new MigLayout(""));
		
		titleLabel = new JLabel("Introduction");
		titleLabel.setFont(new Font(titleLabel.getFont().getName(), Font.BOLD, titleLabel.getFont().getSize() + 2));
		overallPanel.add(titleLabel, "gap 2in, span, wrap");
		
		cardLayout = new CardLayout();
		// Paints the background at 85% opacity by marking the panel opaque only while the
		// superclass paints, so the filled background lets the image behind show through. It is
		// then set back to non-opaque.
		contentPanel = new JPanel(cardLayout) {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2d = (Graphics2D)g.create();
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.85f));
				setOpaque(true);
				super.paintComponent(g2d);
				setOpaque(false);
				
				g2d.dispose();
			}
		};
		contentPanel.setBorder(BorderFactory.createEtchedBorder());
		
		overallPanel.add(contentPanel, "gap 2in, w 500px!, h 400px!, span, wrap");
		contentPanel.setOpaque(false);
		
		JPanel spacerPanel = new JPanel();
		spacerPanel.setOpaque(false);
		overallPanel.add(spacerPanel, "growx, span, split 3");
		goBackButton = new JButton();
		overallPanel.add(goBackButton);
		goBackButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// On the first step the stack is empty, so this button cancels the wizard; the
				// label set in displayStep matches this.
				if (previousSteps.size() == 0)
					cancelWizard();
				else
					displayStep(previousSteps.pop());
			}
		});
		
		continueButton = new JButton();
		overallPanel.add(continueButton, "wrap");
		continueButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The order matters: the step is validated before its values are copied, and
				// getNextStep is asked only afterwards, because ProblemTypesStep builds its chain
				// from the current choices and the all-ranges page reads the operations this pull
				// stores.
				if (currentStep.validateInput()) {
					currentStep.pullValuesIntoSettings(newSettings);
					
					WizardStep nextStep = currentStep.getNextStep();
					if (nextStep == null) {
						finishWizard();
						
						return;
					} else {
						previousSteps.push(currentStep);
						displayStep(nextStep);
					}
				}
			}
		});
		
		getContentPane().add(overallPanelLayer);
		
		// The panel has no size yet at this point, so the first step appears without the fade.
		displayStep(new DimensionsStep());
	}

	/**
	 * Switches the visible card, fills the step once from the original settings, relabels the
	 * buttons and validates at once so error icons reflect the loaded values.
	 */
	private void displayStep(WizardStep step) {
		// Snapshot the content pane before any changes are made
		if (overallPanel.getWidth() > 0 && overallPanel.getHeight() > 0) {
			// Once laid out, the current screen is captured and drawn over the new content with
			// alpha going from 1 to 0 over 250 ms, producing a cross-fade. The layer's original
			// painter is restored when the animation ends.
			final BufferedImage image = overallPanel.getGraphicsConfiguration().createCompatibleImage(overallPanel.getWidth(), overallPanel.getHeight());
			Graphics2D g = image.createGraphics();
			getContentPane().paint(g);
			g.dispose();
			
			ComponentPainter<JComponent> painter = new ComponentPainter<JComponent>() {
				@Override
				public void paint(Graphics2D g2d, JXLayer<JComponent> layer) {
					layer.paint(g2d);
					
					// Paint our image
					Graphics2D g2 = (Graphics2D)g2d.create();
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, getModel().getAlpha()));
					
					g2.drawImage(image, 0, 0, null);
					
					g2.dispose();
				};
			};
			
			painter.setComponent(overallPanel);
			
			final Painter<JComponent> originalPainter = overallPanelLayer.getPainter();
			overallPanelLayer.setPainter(painter);
	
			Animator animator = new Animator(250, new TimingTarget() {
				@Override
				public void begin() {
					painter.getModel().setAlpha(1.0f);
				}
				
				@Override
				public void end() {
					overallPanelLayer.setPainter(originalPainter);
				}
				
				@Override
				public void repeat() {
				}
				
				@Override
				public void timingEvent(float fraction) {
					painter.getModel().setAlpha(1.0f - fraction);
					repaint();
				}
			});
			
			animator.start();
		}
		
		currentStep = step;
		
		// Update the title label
		titleLabel.setText(step.getTitle());

		// Add the component and display
		contentPanel.add(step.getPanel(), step.getTitle());
		// Cards are keyed by title, so each step needs a distinct title; the per-operation titles
		// come from Operation.toString().
		cardLayout.show(contentPanel, step.getTitle());
		step.setValuesOnce(originalSettings);
		
		// Redraw
		contentPanel.repaint();
	
		if (previousSteps.size() > 0)
			goBackButton.setText("Go Back");
		else
			goBackButton.setText("Cancel");
		
		// ProblemTypesStep can report a null next step while nothing is checked, so it is excluded
		// and always shows Continue.
		if (step.getNextStep() == null && !(step instanceof ProblemTypesStep))
			continueButton.setText("Finish");
		else
			continueButton.setText("Continue");
		
		step.validateInput();
	}

	protected void finishWizard() {
		// Hands over newSettings, then clears the listener and disposes the window, so the window
		// handler will not report a cancel afterwards.
		finishedListener.wizardFinished(newSettings);
		finishedListener = null;
		dispose();
	}
}
