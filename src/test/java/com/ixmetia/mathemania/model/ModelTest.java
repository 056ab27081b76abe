/*
 * Checks three model rules once the application exists. generateProblemSummary must name each
 * chosen operation with its answer range, in the order the operations were added. A styled header
 * written by XMLEncoder as a PersistableStyledDocument must come back from XMLDecoder with its
 * text, character styles and paragraph alignment. calculateHumanID must give a seven-character id
 * that changes with the problems but not with the header.
 */
package com.ixmetia.mathemania.model;

import static org.junit.Assert.*;

import com.ixmetia.mathemania.SwingTestSupport;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.model.styleddocument.PersistableStyledDocument;

import java.awt.Color;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.BeforeClass;
import org.junit.Test;

/** The model's rules: range summary, the header's persistence, sheet IDs. */
public class ModelTest {
	@BeforeClass
	public static void setUpClass() throws Exception {
		SwingTestSupport.application();
	}

	@Test
	public void summaryListsEachOperationsAnswerRange() {
		SheetSettings settings = new SheetSettings();
		settings.restoreDefaults();
		// With no operation chosen, the summary is the word none.
		assertEquals("none", settings.generateProblemSummary());
		settings.getOperations().add(Operation.DIVISION);
		// The range shown is the default from restoreDefaults.
		assertEquals("Division: 0 to 20", settings.generateProblemSummary());
		settings.getOperations().add(Operation.ADDITION);
		settings.getOperations().add(Operation.SUBTRACTION);
		// Operations are listed in the order they were added, so division comes first even though
		// it was chosen before the other two.
		assertEquals("Division: 0 to 20, Addition: 2 to 18, Subtraction: 0 to 10", settings.generateProblemSummary());
	}

	@Test
	public void headerStylesSurviveTheXmlRoundTrip() throws Exception {
		StyledDocument document = new DefaultStyledDocument();
		// In this text "Name:" takes offsets 0 to 4, the underscores 6 to 11 and the newline 12,
		// and "Quiz" runs from 13 to 16, 17 characters in all.
		document.insertString(0, "Name: ______\nQuiz", null);
		MutableAttributeSet attr = new SimpleAttributeSet();
		StyleConstants.setBold(attr, true);
		StyleConstants.setFontSize(attr, 20);
		StyleConstants.setFontFamily(attr, "Serif");
		// A colour has no valueOf(String) to restore it with; the rest is restored all the same
		StyleConstants.setForeground(attr, Color.BLUE);
		// Offsets 0 to 4 cover "Name:"; false adds these attributes to what is there instead of
		// replacing it.
		document.setCharacterAttributes(0, 5, attr, false);
		attr = new SimpleAttributeSet();
		StyleConstants.setUnderline(attr, true);
		// Underlines the four characters of "Quiz".
		document.setCharacterAttributes(13, 4, attr, false);
		attr = new SimpleAttributeSet();
		StyleConstants.setAlignment(attr, StyleConstants.ALIGN_RIGHT);
		// Right-aligns the paragraph that holds offset 13, the second one; the first keeps left
		// alignment, which the last assertion checks.
		document.setParagraphAttributes(13, 1, attr, false);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(bytes);
		// The wrapper is what gets encoded; decoding returns a wrapper whose getDocument yields
		// the rebuilt document.
		encoder.writeObject(new PersistableStyledDocument(document));
		encoder.close();
		XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(bytes.toByteArray()));
		StyledDocument copy = ((PersistableStyledDocument) decoder.readObject()).getDocument();
		decoder.close();

		assertEquals(document.getText(0, document.getLength()), copy.getText(0, copy.getLength()));
		// Offset 2 lies inside "Name:", 7 inside the unstyled underscores and 14 inside "Quiz", so
		// each run is read once.
		assertTrue(StyleConstants.isBold(copy.getCharacterElement(2).getAttributes()));
		assertEquals(20, StyleConstants.getFontSize(copy.getCharacterElement(2).getAttributes()));
		assertEquals("Serif", StyleConstants.getFontFamily(copy.getCharacterElement(2).getAttributes()));
		assertFalse(StyleConstants.isBold(copy.getCharacterElement(7).getAttributes()));
		assertTrue(StyleConstants.isUnderline(copy.getCharacterElement(14).getAttributes()));
		assertEquals(StyleConstants.ALIGN_RIGHT, StyleConstants.getAlignment(copy.getParagraphElement(14).getAttributes()));
		assertEquals(StyleConstants.ALIGN_LEFT, StyleConstants.getAlignment(copy.getParagraphElement(0).getAttributes()));
	}

	@Test
	public void sheetIdFollowsTheProblemsAndNotTheHeader() throws Exception {
		MathSheet sheet = new MathSheet();
		sheet.setProblems(new MathProblem[][] { { new MathProblem(Operation.ADDITION, 2, 3), new MathProblem(Operation.DIVISION, 8, 4, true) } });
		// Seven characters from A to Z and 2 to 7, the Base32 alphabet.
		String id = sheet.calculateHumanID();
		assertTrue(id, id.matches("[A-Z2-7]{7}"));

		sheet.getHeaderDocument().insertString(0, "Quiz 4 ", null);
		// Header text leaves the id unchanged, and a second sheet with equal problems gets the
		// same id, so the id comes from the problems' content, not from the sheet object.
		assertEquals(id, sheet.calculateHumanID());
		MathSheet same = new MathSheet();
		same.setProblems(new MathProblem[][] { { new MathProblem(Operation.ADDITION, 2, 3), new MathProblem(Operation.DIVISION, 8, 4, true) } });
		assertEquals(id, same.calculateHumanID());

		// Switching one problem from horizontal to vertical changes the id, so the layout counts
		// as part of a problem.
		sheet.getProblems()[0][1].setHorizontal(false);
		assertNotEquals(id, sheet.calculateHumanID());
	}
}
