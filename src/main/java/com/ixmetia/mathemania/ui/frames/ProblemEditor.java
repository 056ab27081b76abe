/*
 * Lets the user edit one MathProblem's two numbers, operation and horizontal flag in a small
 * frame, and passes a freshly built problem to a ProblemChosenListener when Done is pressed. The
 * widgets start from the given problem. Edits to either number, or a new operation, rerun
 * validateProblem, which rebuilds a MathProblem from the widgets, shows its answer and toggles the
 * warning label and the Done button. Done validates again before reporting, so the frame stays
 * open while the input is invalid.
 */
package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;
import com.ixmetia.mathemania.util.NumericCleanupVerifier;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

/**
 * A frame for use in editing individual math problems
 *
 */
public class ProblemEditor extends JFrame {

    private JLabel answerLabel;
    private JTextField bottomNumberField;
    private JTextField topNumberField;
    private JComboBox operationCombo;
    private ProblemChosenListener listener;
    private JCheckBox horizontalCheck;
    /**
     * Red warning that is shown, with Done disabled, whenever validateProblem fails.
     */
    private JLabel verifyLabel;
    private JButton doneButton;

    // Combo box item wrapping an operation
    private class ModelOp {
        private Operation op;

        public ModelOp(Operation op) {
            this.op = op;
        }

        /**
         * Text shown in the combo: the operation's full text followed by its short form in
         * brackets.
         */
        public String toString() {
            return op.toString() + " (" + op.toShortString() + ")";
        }

        public Operation getOp() {
            return op;
        }
    }

    public interface ProblemChosenListener {
        void problemChosen(MathProblem problem);
    }

    /**
     * Constructs a new ProblemEditor
     * @param startProblem the problem to start with
     * @param listener the problem chosen listener that will be called when the user is done choosing
     */
    public ProblemEditor(MathProblem startProblem, ProblemChosenListener listener) {
        this.listener = listener;
        setTitle("Edit Problem");

        if (!Mathemania.isMac()) {
            setIconImage(Mathemania.getInstance().getSmallerAppIcon().getImage());
        }

        if (Mathemania.isMac()) {
            setJMenuBar(Mathemania.getInstance().createMenuBar(null));
        }

        getContentPane().setLayout(new MigLayout("gap 2, ins 4"));

        topNumberField = new JTextField(10);
        topNumberField.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(topNumberField, "cell 2 1");

        Vector<ModelOp> ops = new Vector<ModelOp>();
        // Keeps each wrapper under its operation so that the starting operation can be selected
        // below. ModelOp does not override equals, so the combo only matches the very instance it
        // holds.
        Map<Operation, ModelOp> opModelMap = new HashMap<Operation, ModelOp>();
        for (Operation op : Operation.values()) {
            ModelOp modelOp = new ModelOp(op);
            opModelMap.put(op, modelOp);
            ops.add(modelOp);
        }
        DefaultComboBoxModel operationsModel = new DefaultComboBoxModel(ops);
        operationCombo = new JComboBox(operationsModel);
        operationCombo.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(operationCombo, "cell 1 2");

        bottomNumberField = new JTextField(10);
        bottomNumberField.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(bottomNumberField, "cell 2 2");

        getContentPane().add(new JSeparator(), "cell 1 3, spanx 2, growx");

        answerLabel = new JLabel("Answer");
        answerLabel.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(answerLabel, "cell 2 4, gap 6px, growx");
        JLabel label = new JLabel("Answer: ", JLabel.RIGHT);
        label.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(label, "cell 1 4, growx");

        verifyLabel = new JLabel("Not a valid problem");
        verifyLabel.setVisible(false);
        verifyLabel.setForeground(Color.RED);
        add(verifyLabel, "cell 1 5, spanx 2");

        JButton cancelButton = new JButton("Cancel");
        cancelButton.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(cancelButton, "cell 1 6, spanx 2, split 2, alignx right, w 72px");
        doneButton = new JButton("Done");
        doneButton.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(doneButton, "w 72px, alignx right");

        getRootPane().setDefaultButton(doneButton);

        horizontalCheck = new JCheckBox("Horizontal");
        getContentPane().add(horizontalCheck, "cell 1 1");

        // These values are filled in before the document listeners are attached, so no validation
        // runs at start-up and the answer label shows the start problem's own answer.
        horizontalCheck.setSelected(startProblem.isHorizontal());
        topNumberField.setText(Integer.toString(startProblem.getTop()));
        bottomNumberField.setText(Integer.toString(startProblem.getBottom()));
        answerLabel.setText(Integer.toString(startProblem.getAnswer()));
        operationCombo.setSelectedItem(opModelMap.get(startProblem.getOperation()));

        horizontalCheck.putClientProperty("JComponent.sizeVariant", "small");
        verifyLabel.putClientProperty("JComponent.sizeVariant", "small");

        topNumberField.setInputVerifier(new NumericCleanupVerifier());
        bottomNumberField.setInputVerifier(new NumericCleanupVerifier());

        DocumentListener documentListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                validateProblem();
            }

            public void insertUpdate(DocumentEvent e) {
                validateProblem();
            }

            public void removeUpdate(DocumentEvent e) {
                // Skips validation when a field has just become empty, as happens partway through
                // replacing its whole text, so the warning does not flash and Done is not
                // disabled. An empty field is still rejected when Done is pressed.
                if (e.getDocument().getLength() != 0) {
                    validateProblem();
                }
            }
        };
        topNumberField.getDocument().addDocumentListener(documentListener);
        bottomNumberField.getDocument().addDocumentListener(documentListener);
        // The horizontal check has no listener; its state is read only when validateProblem runs.
        operationCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                validateProblem();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        doneButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Validated again here because emptying a field skips validation, so Done can
                // still be enabled with incomplete input. On failure the frame stays open and
                // shows the warning.
                MathProblem problem = validateProblem();
                if (problem != null) {
                    ProblemEditor.this.listener.problemChosen(problem);
                    dispose();
                }
            }
        });
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                // Moves focus to the top number every time the frame becomes active, not only when
                // it is first shown.
                topNumberField.requestFocusInWindow();
            }
        });

        getRootPane().putClientProperty("Window.style", "small");
        setResizable(false);
        pack();
        WindowManager.centerFrame(this);
    }

    public static void main(String args[]) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ProblemEditor editor = new ProblemEditor(new MathProblem(Operation.DIVISION, 10, 5, true), new ProblemChosenListener() {
                    public void problemChosen(MathProblem newProblem) {
                    }
                });
                // The constructor sets no close operation, so this test harness chooses disposal
                // over JFrame's default of hiding.
                editor.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                editor.setVisible(true);
            }
        });
    }

    /**
     * Builds a new MathProblem from the current widget values and returns it. It returns null
     * after any exception from parsing the numbers, reading the operation or computing the answer.
     * Success shows the answer, hides the warning and enables Done; failure does the reverse and
     * blanks the answer.
     */
    private MathProblem validateProblem() {
        MathProblem problem = new MathProblem();
        try {
            problem.setTop(Integer.parseInt(topNumberField.getText()));
            problem.setBottom(Integer.parseInt(bottomNumberField.getText()));
            problem.setOperation(((ModelOp) operationCombo.getSelectedItem()).getOp());
            problem.setHorizontal(horizontalCheck.isSelected());
            answerLabel.setText(Integer.toString(problem.getAnswer()));
            verifyLabel.setVisible(false);
            doneButton.setEnabled(true);
        } catch (Exception e) {
            verifyLabel.setVisible(true);
            doneButton.setEnabled(false);
            // A single space rather than empty text, so the label keeps a line's height in the
            // layout.
            answerLabel.setText(" ");
            return null;
        }

        return problem;
    }
}
