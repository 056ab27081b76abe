/*
 * Lets the user pick a font family and size in a frame of its own and hands the result to a
 * FontChosenListener when Choose is pressed. A preview pane, the family list, a size field, a list
 * of preset sizes and a vertical slider are kept in step by anonymous listeners that share the
 * suppress flag and the selectedFont field. Moving the slider rewrites the field and selects a
 * matching preset, and picking a preset rewrites the field and the slider. Any edit to the field
 * rebuilds selectedFont from the selected family and the typed size. A size of 0 means automatic
 * sizing, both in the starting font and in the font returned when the auto checkbox is ticked.
 */
package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import net.miginfocom.swing.MigLayout;

public class FontDialog extends JFrame {

    /**
     * Raised while a list's selection listener pushes values into the other controls. The slider
     * listener then ignores the slider moves this causes, so it does not write back into the list
     * or the field.
     */
    protected boolean suppress;
    /**
     * Font reported on Choose; it starts as the starter font and is replaced by a PLAIN font
     * whenever the size field or the family selection changes.
     */
    protected Font selectedFont;

    private FontChosenListener listener;
    private JCheckBox autoCheckBox;

    public interface FontChosenListener {
        void fontChosen(Font font);
    }

    public FontDialog(final Font starterFont, FontChosenListener listener, boolean allowAuto) {
        this.listener = listener;
        setTitle("Fonts");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        if (!Mathemania.isMac()) {
            setIconImage(Mathemania.getInstance().getSmallerAppIcon().getImage());
        }
        if (Mathemania.isMac()) {
            setJMenuBar(Mathemania.getInstance().createMenuBar(null));
        }
        getContentPane().setLayout(new MigLayout("gap 2, ins 4, fill"));

        // Preset sizes shown in the list; those above 72 exceed the slider's maximum, so picking
        // one pins the slider at 72 while the field shows the full value.
        final Integer[] sizes = new Integer[]{9, 10, 11, 12, 13, 14, 18, 24, 36, 48, 64, 72, 96, 144, 288};

        final JTextPane textPane = new JTextPane();
        getContentPane().add(new JScrollPane(textPane), "h 72px, growx, span 2, wrap");

        JLabel fontFamilyLabel = new JLabel("Font Family");
        fontFamilyLabel.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(fontFamilyLabel);

        JLabel sizeLabel = new JLabel("Size");
        sizeLabel.putClientProperty("JComponent.sizeVariant", "small");
        getContentPane().add(sizeLabel, "wrap");

        final JList fontList = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        getContentPane().add(new JScrollPane(fontList), "w 400px, spany 2, growx, growy");

        // Done before the family list's listener is attached below, so this first selection does
        // not rebuild selectedFont or the preview.
        fontList.setSelectedValue(starterFont.getFamily(), true);

        final JTextField sizeField = new JTextField();
        sizeField.setHorizontalAlignment(JTextField.CENTER);
        getContentPane().add(sizeField, "growx, flowy, wrap");

        final JList sizeList = new JList(sizes);
        sizeList.setSelectedValue(starterFont.getSize(), true);
        sizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        getContentPane().add(new JScrollPane(sizeList), "gap 3px, w 72px, flowx, split 2, growy");

        final JSlider sizeSlider = new JSlider(SwingConstants.VERTICAL);
        sizeSlider.setMinimum(9);
        sizeSlider.setMaximum(72);
        sizeSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (suppress) {
                    return;
                }
                int size = sizeSlider.getValue();
                sizeField.setText(Integer.toString(size));
                int i;
                // Linear search for a preset equal to the slider value. Selecting it fires the
                // size list's listener, which sets suppress, so control cannot loop back here. If
                // no preset matches, as with a slider value of 20, the loop runs to the end and
                // the list selection is cleared.
                for (i = 0; i < sizeList.getModel().getSize(); i++) {
                    int listSize = (Integer) sizeList.getModel().getElementAt(i);
                    if (listSize == size) {
                        sizeList.setSelectedValue(size, true);
                        break;
                    }
                }
                if (i == sizeList.getModel().getSize()) {
                    sizeList.clearSelection();
                }
            }
        });
        sizeList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                suppress = true;
                int index = sizeList.getSelectedIndex();
                if (index != -1) {
                    int size = (Integer) sizeList.getModel().getElementAt(index);
                    sizeField.setText(Integer.toString(size));
                    // Clamps to the slider's range: choosing 144 sets the slider to 72, but the
                    // field, and so the font, to 144.
                    if (size > sizeSlider.getMaximum()) {
                        sizeSlider.setValue(sizeSlider.getMaximum());
                    } else {
                        sizeSlider.setValue(size);
                    }
                }
                suppress = false;
            }
        });
        getContentPane().add(sizeSlider, "wrap");

        sizeField.getDocument().addDocumentListener(new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                tryFontSize();
            }

            public void insertUpdate(DocumentEvent e) {
                tryFontSize();
            }

            public void removeUpdate(DocumentEvent e) {
                tryFontSize();
            }

            // Replacing the field's text removes and then inserts it, so the blank text in
            // between, non-numeric text or having no family selected all throw here and are
            // ignored, keeping the previous font. The font is always PLAIN, so the starter font's
            // style is lost once the size changes.
            private void tryFontSize() {
                try {
                    int size = Integer.parseInt(sizeField.getText());
                    int selectedIndex = fontList.getSelectedIndex();
                    selectedFont = new Font((String) fontList.getModel().getElementAt(selectedIndex), Font.PLAIN, size);
                    textPane.setFont(selectedFont);
                } catch (Exception e) {
                    // do nothing
                }
            }
        });

        textPane.setText(starterFont.getFamily());
        textPane.setAlignmentY(JTextPane.CENTER_ALIGNMENT);
        textPane.setAlignmentX(JTextPane.CENTER_ALIGNMENT);
        textPane.setFont(starterFont);
        textPane.setEditable(false);
        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_CENTER);
        ((StyledDocument) textPane.getDocument()).setParagraphAttributes(0, ((StyledDocument) textPane.getDocument()).getLength(), attrs, false);

        // The field edit fires tryFontSize, and the slider move fires the slider listener, which
        // rewrites the field and selects a matching preset. The slider model clamps the starter
        // size to 9 through 72, so a size of 0 becomes 9 and the field then shows 9.
        sizeField.setText(Integer.toString(starterFont.getSize()));
        sizeSlider.setValue(starterFont.getSize());

        if (allowAuto) {
            autoCheckBox = new JCheckBox("Automatically choose size");
            autoCheckBox.putClientProperty("JComponent.sizeVariant", "small");
            ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    sizeField.setEnabled(!autoCheckBox.isSelected());
                    sizeSlider.setEnabled(!autoCheckBox.isSelected());
                    sizeList.setEnabled(!autoCheckBox.isSelected());
                    // Resets the slider to 24 on every toggle. Through the slider listener this
                    // also sets the field and selects the 24 preset, so the preview has a concrete
                    // size while the returned size stays automatic.
                    sizeSlider.setValue(24);
                }
            };
            autoCheckBox.addActionListener(actionListener);
            // A starter size of 0 marks automatic sizing, so the box starts ticked. The handler is
            // run by hand to disable the size controls, because setSelected does not fire action
            // listeners.
            if (starterFont.getSize() == 0) {
                autoCheckBox.setSelected(true);
                actionListener.actionPerformed(null);
            }
            getContentPane().add(autoCheckBox, "span, wrap");
        }

        JButton cancelButton = new JButton("Cancel");
        getContentPane().add(cancelButton, "span, split 2, tag cancel");
        JButton chooseButton = new JButton("Choose");
        getContentPane().add(chooseButton, "tag ok");

        chooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
                // With auto ticked, the family and style are kept but the size is replaced with 0,
                // the same marker the constructor accepts.
                if (autoCheckBox != null && autoCheckBox.isSelected()) {
                    selectedFont = new Font(selectedFont.getFamily(), selectedFont.getStyle(), 0);
                }
                FontDialog.this.listener.fontChosen(selectedFont);
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });

        cancelButton.putClientProperty("JComponent.sizeVariant", "small");
        chooseButton.putClientProperty("JComponent.sizeVariant", "small");

        fontList.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                suppress = true;
                int index = fontList.getSelectedIndex();
                if (index != -1) {
                    String fontFamily = (String) fontList.getModel().getElementAt(index);

                    // Falls back to the starter size when the field cannot be parsed, for example
                    // while it is blank.
                    int size = starterFont.getSize();
                    try {
                        size = Integer.parseInt(sizeField.getText());
                    } catch (Exception exception) {
                        // do nothing
                    }

                    selectedFont = new Font(fontFamily, Font.PLAIN, size);
                    textPane.setFont(selectedFont);
                    textPane.setText(fontFamily);
                }
                suppress = false;
            }
        });

        setResizable(false);
        // Must follow the field and slider setup above, whose listeners overwrite selectedFont.
        // Pressing Choose without changing anything therefore returns the starter font with its
        // original style.
        selectedFont = starterFont;

        getRootPane().setDefaultButton(chooseButton);
        getRootPane().putClientProperty("Window.style", "small");

        pack();
        WindowManager.centerFrame(this);
    }

    public static void main(String args[]) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new FontDialog(new Font("Helvetica Neue", Font.PLAIN, 13), null, true).setVisible(true);
            }
        });
    }
}
