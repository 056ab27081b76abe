/*
 * Holds one worksheet: a grid of MathProblems, the SheetSettings that sized and filled it, a font
 * for problems and a styled header document. Each setter and regenerateProblems reports its change
 * through one shared PropertyChangeSupport, so listeners can redraw. regenerateProblems reads the
 * problems-down and problems-across counts from the settings, allocates a fresh grid and has
 * ProblemGenerator fill it. A static BeanInfo tweak keeps the header out of bean encoding, and the
 * header is saved through a persistable wrapper instead. calculateHumanID derives a short code
 * from the serialized problems alone.
 */
package com.ixmetia.mathemania.model;

import com.ixmetia.mathemania.model.styleddocument.PersistableStyledDocument;
import com.ixmetia.mathemania.problems.ProblemGenerator;
import com.ixmetia.mathemania.ui.Mathemania;

import java.awt.Font;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.zip.CRC32;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import org.apache.log4j.Logger;
import org.spaceroots.jarmor.Base32Encoder;

/**
 * Represents a single page of problems together with its SheetSettings object.
 *
 */
public class MathSheet {

	/**
	 * Named after the runtime class; used only when copying header text fails in
	 * resetHeaderFormatting.
	 */
	private Logger logger = Logger.getLogger(this.getClass());

	/**
	 * Settings the sheet was populated with.
	 */
	private SheetSettings settings;

	/**
	 * Indexed [row][column]. It is null until setProblems or regenerateProblems runs, and the size
	 * getters treat that as a 0 by 0 grid.
	 */
	private MathProblem[][] problems;

	private PropertyChangeSupport propSupport = new PropertyChangeSupport(this);

	/**
	 * Copies the family, style and size of the application's default font at construction, so
	 * later changes to that default do not reach existing sheets.
	 */
	private Font problemFont = new Font(Mathemania.getInstance().getDefaultFont().getFamily(), Mathemania.getInstance().getDefaultFont().getStyle(), Mathemania.getInstance().getDefaultFont()
			.getSize());
	
	/**
	 * The header document. The property is marked transient so that bean encoders skip it;
	 * it is persisted through getHeaderPersistableDocument and setHeaderPersistableDocument instead.
	 */
	private StyledDocument headerDocument = new DefaultStyledDocument();
	
	static {
		// Marks the headerDocument bean property transient in the introspector's descriptors,
		// which bean encoders such as XMLEncoder honour. An introspection failure only prints a
		// stack trace and leaves the property encodable.
		try {
			BeanInfo info = Introspector.getBeanInfo(MathSheet.class);
			PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();

			for (int i = 0; i < propertyDescriptors.length; ++i) {
				PropertyDescriptor pd = propertyDescriptors[i];
				if (pd.getName().equals("headerDocument")) {
					pd.setValue("transient", Boolean.TRUE);
				}
			}
		} catch (IntrospectionException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a new wrapper around the live header on each call; this is the property through which
	 * the header gets persisted.
	 */
	public PersistableStyledDocument getHeaderPersistableDocument() {
		return new PersistableStyledDocument(headerDocument);
	}
	
	/**
	 * Fires under the name "headerDocument", the same event that setHeaderDocument raises, so
	 * listeners need only one name.
	 */
	public void setHeaderPersistableDocument(PersistableStyledDocument document) {
		StyledDocument oldHeaderDocument = headerDocument;
		headerDocument = document.getDocument();
		firePropertyChange("headerDocument", oldHeaderDocument, headerDocument);
	}

	public MathSheet() {
		super();

		MutableAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setFontFamily(attr, Mathemania.getInstance().getDefaultFont().getFamily());
		// 18 is used only when the default font reports size 0; a 14-point default, for example,
		// gives 14-point header text.
		int size = 18;
		if (Mathemania.getInstance().getDefaultFont().getSize() != 0) {
			size = Mathemania.getInstance().getDefaultFont().getSize();
		}
		StyleConstants.setFontSize(attr, size);

		try {
			// Seeds the header with a name and date line in the default font. Offset 0 is always
			// valid in this new, empty document.
			headerDocument.insertString(0, "Name:__________________________________Date:_______", attr);
		} catch (BadLocationException e) {
		}

		// After construction settings is never null, so regenerateProblems can run at once.
		settings = new SheetSettings();
	}

	public int getRows() {
		if (problems != null)
			return problems.length;
		else
			return 0;
	}

	public int getColumns() {
		// Takes the column count from the first row, which assumes all rows have one length, as
		// regenerateProblems allocates them.
		if (problems != null && problems.length > 0)
			return problems[0].length;
		else
			return 0;
	}

	public SheetSettings getSettings() {
		return settings;
	}

	public void setSettings(SheetSettings settings) {
		SheetSettings oldSettings = this.settings;
		this.settings = settings;
		// PropertyChangeSupport fires nothing when the old and new values are equal and non-null,
		// so setting the same object again notifies no one.
		propSupport.firePropertyChange("settings", oldSettings, settings);
	}

	public MathProblem[][] getProblems() {
		return problems;
	}

	public void setProblems(MathProblem[][] problems) {
		MathProblem[][] oldProblems = this.problems;
		this.problems = problems;
		propSupport.firePropertyChange("problems", oldProblems, problems);
	}

	public void regenerateProblems() {
		regenerateProblems(false);
	}

	public void regenerateProblems(boolean suppressPropertyChangeNotification) {
		MathProblem[][] oldProblems = problems;
		// The first dimension is problemsDown and the second problemsAcross; 5 down and 4 across
		// gives 5 rows of 4, which matches getRows and getColumns.
		problems = new MathProblem[settings.getProblemsDown()][settings.getProblemsAcross()];
		ProblemGenerator.populatePage(settings, problems);
		// Suppressing the event lets a caller refill the grid without listeners reacting to each
		// refill.
		if (!suppressPropertyChangeNotification)
			propSupport.firePropertyChange("problems", oldProblems, problems);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		propSupport.addPropertyChangeListener(listener);
	}

	public void addPropertyChangeListener(java.lang.String propertyName, PropertyChangeListener listener) {
		propSupport.addPropertyChangeListener(propertyName, listener);
	}

	public PropertyChangeListener[] getPropertyChangeListeners() {
		return propSupport.getPropertyChangeListeners();
	}

	public PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return propSupport.getPropertyChangeListeners(propertyName);
	}

	public boolean hasListeners(java.lang.String propertyName) {
		return propSupport.hasListeners(propertyName);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		propSupport.removePropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(java.lang.String propertyName, PropertyChangeListener listener) {
		propSupport.removePropertyChangeListener(propertyName, listener);
	}

	public MathProblem getProblemAt(int rowIndex, int columnIndex) {
		// Has no bounds or null check, so an index outside the grid, or a grid not yet built,
		// throws.
		return problems[rowIndex][columnIndex];
	}

	public boolean getAutosizeFont() {
		// Always true, and there is no setter to change it.
		return true;
	}

	public void setProblemFont(Font problemFont) {
		Font oldFont = this.problemFont;
		this.problemFont = problemFont;
		propSupport.firePropertyChange("problemFont", oldFont, problemFont);
	}

	public Font getProblemFont() {
		return problemFont;
	}
	
	public StyledDocument getHeaderDocument() {
		return headerDocument;
	}

	public void setHeaderDocument(StyledDocument headerDocument) {
		StyledDocument oldHeaderDocument = this.headerDocument;
		this.headerDocument = headerDocument;
		propSupport.firePropertyChange("headerDocument", oldHeaderDocument, headerDocument);
	}

	public UndoableEdit resetHeaderFormatting() {
		final StyledDocument oldDocument = headerDocument;
		final StyledDocument newDocument = new DefaultStyledDocument();
		try {
			// Copies only the plain text, with null attributes, so all existing styling is
			// dropped.
			newDocument.insertString(0, oldDocument.getText(0, oldDocument.getLength()), null);
		} catch (BadLocationException e) {
			logger.error("Error inserting text", e);
		}
		MutableAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setFontFamily(attr, Mathemania.getInstance().getDefaultFont().getFamily());
		int size = 18;
		if (Mathemania.getInstance().getDefaultFont().getSize() != 0) {
			size = Mathemania.getInstance().getDefaultFont().getSize();
		}
		StyleConstants.setFontSize(attr, size);
		// Uses the old document's length, which equals the new one's because the same text was
		// just copied. Passing true replaces any other attributes on that range.
		newDocument.setCharacterAttributes(0, headerDocument.getLength(), attr, true);
		// Undo and redo swap whole documents through setHeaderDocument, so each one fires a
		// headerDocument change.
		AbstractUndoableEdit edit = new AbstractUndoableEdit() {

			@Override
			public void undo() throws CannotUndoException {
				MathSheet.this.setHeaderDocument(oldDocument);
			}

			@Override
			public void redo() throws CannotRedoException {
				MathSheet.this.setHeaderDocument(newDocument);
			}

			@Override
			public boolean canRedo() {
				return true;
			}

			@Override
			public boolean canUndo() {
				return true;
			}

			@Override
			public String getPresentationName() {
				return "Default Header Formatting";
			}
		};
		// Applies the change at once, so the caller gets an edit that is already done and can be
		// posted to an undo manager.
		edit.redo();
		return edit;
	}

	/**
	 * Fires a property change manually, e.g. when a nested object changes without a property change on the
	 * MathSheet to capture it.
	 * 
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		propSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * Calculate the human ID that distinguishes this sheet from other sheets by hashing the serialized problem set.
	 * 
	 * Note that the header of the sheet is ignored, whatever it be. Sheets with the same problems but a different header get the same ID.
	 * 
	 * @return the Base32 encoded CRC32 of the serialized problem set, without its last character.
	 * 
	 */
	public String calculateHumanID() {
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			// Serializes the whole grid, including every problem's fields, so any change to a
			// problem or to the grid's shape changes the ID.
			objectStream.writeObject(problems);
			objectStream.close();
			CRC32 crc32 = new CRC32();
			crc32.update(byteStream.toByteArray());
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			Base32Encoder encoder = new Base32Encoder(result);
			DataOutputStream dataStream = new DataOutputStream(encoder);

			// A CRC32 value fits in 32 bits, so the int cast keeps all of it; writeInt sends 4
			// big-endian bytes into the encoder.
			dataStream.writeInt((int) crc32.getValue());

			dataStream.close();

			String idString = result.toString();
			return idString.substring(0, idString.length() - 1);

		} catch (IOException e) {
			// The streams are all in memory, so an IOException is rethrown unchecked and callers
			// need no throws clause.
			throw new RuntimeException(e);
		}
	}

}
