/*
 * Displays and prints a worksheet as a rich-text header above a grid of arithmetic problems, and
 * animates changes to that grid. A SpringLayout places the header pane and a table whose model
 * reads cells straight from the sheet. Whenever the component resizes, the header text changes or
 * the sheet reports a property change, the row heights are re-divided and the shared renderer
 * picks one font size and one set of offsets that every cell paints with. Header styling and
 * problem edits are exposed as actions, and problem edits become undoable edits posted to the same
 * listeners that receive header-document edits. Reshuffle and randomize animations snapshot the
 * table into an image and slide cell-sized pieces of it, and the new grid takes effect in the
 * sheet when each animation ends.
 */
package com.ixmetia.mathemania.ui.panels;

import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.model.SheetSettings.Operation;
import com.ixmetia.mathemania.model.SheetSettings.OperationSettings;
import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.actions.AbstractCheckedAction;
import com.ixmetia.mathemania.ui.actions.ActionDelegate;
import com.ixmetia.mathemania.ui.frames.FontDialog;
import com.ixmetia.mathemania.ui.frames.FontDialog.FontChosenListener;
import com.ixmetia.mathemania.ui.frames.ProblemEditor;
import com.ixmetia.mathemania.ui.frames.ProblemEditor.ProblemChosenListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SpringLayout.Constraints;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.UndoableEditListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXTable;

/**
 * Serves both as the on-screen editor and as the Printable for a single page; the sheet passed to
 * the constructor is kept for the component's life, and every model, layout and animation step
 * reads it.
 */
public class MathSheetViewer extends JComponent implements ActionDelegate,
																												Printable
{
	/**
	 * When true, each problem's answer is painted in red in its answer slot; setShowAnswers
	 * repaints so the change shows at once.
	 */
	private boolean showAnswers = false;

	/**
	 * Holds the undo listeners registered through addUndoableEditListener; problem edits are
	 * posted here, and this list is used to move those listeners onto a replacement header
	 * document.
	 */
	private UndoableEditSupport undoableEditSupport = new UndoableEditSupport();

	/**
	 * Attached to whichever header document is shown, because any insert, removal or attribute
	 * change can alter the header pane's height, which moves the table's top edge; rows and fonts
	 * are then recomputed.
	 */
	DocumentListener tableResizingDocumentListener = new DocumentListener() {
		public void changedUpdate(DocumentEvent e)
		{
			refitTableToPage();
		}
		public void insertUpdate(DocumentEvent e)
		{
			refitTableToPage();
		}
		public void removeUpdate(DocumentEvent e)
		{
			refitTableToPage();
		}
	};

	private Logger logger = Logger.getLogger(getClass());
	private static final long serialVersionUID = 1L;
	private static final boolean CENTERING_HACK = false;

	private JTextPane topTextPane;
	private JXTable problemsTable;
	private MathSheet sheet;
	private SheetTableModel sheetTableModel;

	/**
	 * One renderer instance is shared by all cells, so the font and offsets it computes apply to
	 * the whole grid.
	 */
	private MathProblemRenderer mathProblemRenderer;

	/**
	 * Paints every problem in one of three shapes (a single horizontal line, a right-aligned
	 * vertical stack, or a long-division bracket) using layout values computed once per resize
	 * rather than per cell.
	 */
	private final class MathProblemRenderer implements TableCellRenderer
	{
		/**
		 * Extra pixels between stacked lines and below the operator rule.
		 */
		public static final int LINE_SPACING = 3;

		/**
		 * Offsets inside a cell, in pixels, filled by computeFontAndLocations; the paint code
		 * reads them so every cell lines its digits up at the same x positions.
		 */
		private int verticalProblemRight;
		private int verticalProblemTop;
		private int horizontalProblemLeft;
		private int horizontalProblemTop;
		private Font autosizedFont;
		/**
		 * Widest operand or answer, in characters including a minus sign, across all enabled
		 * operations; never below 1.
		 */
		private int maxDigits;
		private int divisionProblemLeft;
		private int divisionProblemTop;
		/**
		 * Widest multiplication or division operand; adds one character height per digit to the
		 * vertical and division height estimates.
		 */
		private int maxMulDivDigits;

		/**
		 * A throwaway component built per getTableCellRendererComponent call; it carries only the
		 * problem and selection flags, while sizes come from the enclosing renderer.
		 */
		private class MathProblemComponent extends JComponent
		{
			private static final long serialVersionUID = 1L;
			private MathProblem problem;
			private boolean hasFocus;
			private boolean isSelected;
			private static final boolean SQUISH = true;

			public MathProblemComponent(MathProblem value, boolean isSelected,
																	boolean hasFocus)
			{
				problem = value;
				this.isSelected = isSelected;
				this.hasFocus = hasFocus;
			}

			public void paint(Graphics g)
			{
				// A null font means computeFontAndLocations found no settings, operations or
				// columns, so the cell stays blank.
				if (autosizedFont == null)
					return;
				// Works on a copy so the hints, font, colors and strokes set below are not applied
				// to the graphics object passed in.
				Graphics2D g2d = (Graphics2D) g.create();
				g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);
				g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
						RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2d.setFont(autosizedFont);
				int width = getWidth();
				int height = getHeight();
				// The highlight marks only a cell that is both selected and focused.
				if (isSelected && hasFocus)
				{
					g2d.setColor(SystemColor.textHighlight);
					g2d.fillRect(0, 0, width, height);
				}
				FontMetrics fm = g2d.getFontMetrics();
				String topString = Integer.toString(problem.getTop());
				String bottomString = Integer.toString(problem.getBottom());
				String answerString = Integer.toString(problem.getAnswer());
				if (problem.isHorizontal())
				{
					g2d.setColor(Color.BLACK);
					// The width of the digit 8 serves as the per-character width for all column
					// arithmetic below.
					double charWidth = fm.stringWidth("8");
					String string = topString
							+ " "
							+ problem.getOperation()
									.toShortString()
							+ " " + bottomString + " = ";
					// The text up to and including '=' ends at a fixed anchor maxDigits*2+6
					// characters right of horizontalProblemLeft, so '=' signs line up down a
					// column; with maxDigits 2, charWidth 10 and left 20 the anchor is x=120, and
					// the answer starts there.
					g2d.drawString(
							string,
							(int) (horizontalProblemLeft + charWidth
									* (maxDigits * 2 + 6))
									- fm.stringWidth(string),
							horizontalProblemTop + fm.getMaxAscent());
					if (showAnswers)
					{
						g2d.setColor(Color.RED);
						g2d.drawString(answerString, (int) (horizontalProblemLeft
								+ charWidth * (maxDigits * 2 + 6)),
								horizontalProblemTop + fm.getMaxAscent());
					}
				}
				else if (problem.getOperation() != SheetSettings.Operation.DIVISION)
				{
					// Three baselines: the top operand, the bottom operand one max-char height
					// plus LINE_SPACING lower, and the answer a further line lower with two more
					// LINE_SPACING gaps to clear the rule.
					int top = verticalProblemTop + fm.getMaxAscent();
					int middle = verticalProblemTop + fm.getMaxAscent()
							+ (int) fm.getMaxCharBounds(g2d).getHeight()
							+ LINE_SPACING;
					int bottom = verticalProblemTop + fm.getMaxAscent()
							+ (int) fm.getMaxCharBounds(g2d).getHeight() * 2 + LINE_SPACING * 3;
					g2d.setColor(Color.BLACK);
					// Operands are right-aligned at verticalProblemRight so the units digits
					// stack.
					g2d.drawString(topString, verticalProblemRight
							- fm.stringWidth(topString), top);
					g2d.drawString(bottomString, verticalProblemRight
							- fm.stringWidth(bottomString), middle);
					String opString = problem.getOperation()
							.toShortString();
					// The operator sits as far from the left edge as verticalProblemRight is from
					// the right edge, which is the block's left edge; e.g. in a 200-wide cell with
					// right edge 130 the operator starts at 70, and the 2-pixel rule spans from
					// there to 130.
					int farLeft = getWidth() - verticalProblemRight;
					g2d.drawString(opString, farLeft, middle);
					Stroke s = g2d.getStroke();
					g2d.setStroke(new BasicStroke(2f));
					g2d.drawLine(farLeft, middle + LINE_SPACING, verticalProblemRight, middle + LINE_SPACING);
					g2d.setStroke(s);
					if (showAnswers)
					{
						g2d.setColor(Color.RED);
						g2d.drawString(answerString, verticalProblemRight
								- fm.stringWidth(answerString), bottom);
					}
				}
				else
				{
					// Division uses two baselines: the answer on top, and both operands on the
					// bottom line.
					int top = divisionProblemTop + fm.getMaxAscent();
					int bottom = divisionProblemTop + fm.getMaxAscent()
							+ (int) fm.getMaxCharBounds(g2d).getHeight() + LINE_SPACING;
					double charWidth = fm.stringWidth("8");
					g2d.setColor(Color.BLACK);
					// The bottom operand is right-aligned to end maxDigits characters in, just
					// left of the bracket; the top operand starts one character further right,
					// inside it.
					g2d.drawString(bottomString, (int) (divisionProblemLeft
							+ charWidth * maxDigits - fm.stringWidth(bottomString)), bottom);
					g2d.drawString(topString,
							(int) (divisionProblemLeft + charWidth
									* (maxDigits + 1)), bottom);
					// Draw the answer if we need to
					if (showAnswers)
					{
						g2d.setColor(Color.RED);
						// The answer is right-aligned to end where the top operand's last digit
						// ends, counting topString.length() character widths past the bracket.
						g2d.drawString(answerString, (int) (divisionProblemLeft
								+ charWidth * (maxDigits + 1 + topString.length())
								- fm.stringWidth(answerString)), top);
					}
					g2d.setColor(Color.BLACK);
					// The bracket is a half-arc from just under the top line down to the bottom
					// baseline, then a rule across to maxDigits*2+1 characters in; SQUISH nudges
					// the curve's top 3 pixels right and 1 down.
					Point bottomPt = new Point((int) (divisionProblemLeft
							+ charWidth * maxDigits), bottom);
					Point topLeftPt = new Point(bottomPt.x + (SQUISH ? 3 : 0), top
							+ fm.getMaxDescent() + (SQUISH ? 1 : 0));
					Point topRightPt = new Point((int) (divisionProblemLeft
							+ charWidth * (maxDigits * 2 + 1)), top + fm.getMaxDescent()
							+ (SQUISH ? 1 : 0));
					Stroke savedStroke = g2d.getStroke();
					g2d.setStroke(new BasicStroke(2));
					g2d.drawArc(topLeftPt.x - 3, topLeftPt.y,
							(int) charWidth / 2, bottomPt.y - topLeftPt.y, 270,
							180);
					g2d.drawLine(topLeftPt.x, topLeftPt.y, topRightPt.x,
							topRightPt.y);
					g2d.setStroke(savedStroke);
				}
			}
		}

		/**
		 * Returns a fresh component for each cell; the table only uses it to paint, so nothing is
		 * cached between calls.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column)
		{
			return new MathProblemComponent((MathProblem) value, isSelected,
					hasFocus);
		}

		/**
		 * Must run after row heights are set, since it reads row 0's height and the table width.
		 * It steps font sizes upward and keeps the largest one at which every enabled layout still
		 * fits one cell, then centers each layout in the cell.
		 */
		public void computeFontAndLocations()
		{
			maxDigits = 1;
			maxMulDivDigits = 1;
			// Locate the problem text.
			boolean verticalProblems = false;
			boolean horizontalProblems = false;
			boolean divisionProblems = false;
			boolean multiplicationProblems = false;
			// Without settings, operations or columns the font is cleared so cells paint blank;
			// the check also keeps the column count below from being zero in the division.
			if (sheet.getSettings() == null || sheet.getSettings().getOperations() == null || problemsTable.getColumnCount() == 0)
			{
				autosizedFont = null;
				return;
			}

			// Scans the enabled operations to learn which layouts appear and how wide numbers get;
			// vertical division is tracked apart from other vertical problems because it uses the
			// bracket layout.
			for (Operation operation : sheet.getSettings().getOperations())
			{
				OperationSettings settings = sheet.getSettings().getOperationSettings().get(operation);
				if (settings.isHorizontalProblems())
					horizontalProblems = true;
				if (settings.isVerticalProblems() && operation != SheetSettings.Operation.DIVISION)
					verticalProblems = true;
				else if (settings.isVerticalProblems() && operation == SheetSettings.Operation.DIVISION)
					divisionProblems = true;
				if (operation == SheetSettings.Operation.MULTIPLICATION)
					multiplicationProblems = true;
				if (operation == SheetSettings.Operation.MULTIPLICATION
						|| operation == SheetSettings.Operation.DIVISION)
				{
					maxMulDivDigits = Math.max(maxMulDivDigits, countDigits(settings.getMaxTop()));
					maxMulDivDigits = Math.max(maxMulDivDigits, countDigits(settings.getMaxBottom()));
				}
				maxDigits = Math.max(maxDigits, countDigits(settings.getMaxTop()));
				maxDigits = Math.max(maxDigits, countDigits(settings.getMaxBottom()));
				maxDigits = Math.max(maxDigits, countDigits(settings.getMaxAnswer()));
			}
			// Every cell is treated as the same size: the table width split evenly by column, and
			// row 0's height, which autosizeTableRows makes uniform.
			int cellWidth = problemsTable.getWidth() / problemsTable.getColumnCount();
			int cellHeight = problemsTable.getRowHeight(0);
			autosizedFont = null;
			int autosizedVerticalWidth = 0;
			int autosizedVerticalHeight = 0;
			int autosizedHorizontalWidth = 0;
			int autosizedHorizontalHeight = 0;
			int autosizedDivisionWidth = 0;
			int autosizedDivisionHeight = 0;

			logger.debug("Computing locations to fit inside " + cellWidth + "x"
					+ cellHeight);
			logger.debug("Digits: " + maxDigits);

			// A non-zero size on the sheet's problem font means the size is fixed by the user; the
			// loop then runs once at that size.
			boolean manuallyChosen = sheet.getProblemFont().getSize() != 0;
			Graphics graphics = getGraphics();

			// Starting at 6 points, each size is tried until one overflows or 128 is reached. The
			// fit checks require autosizedFont to be set, so the first size tried is always
			// accepted even if it overflows; with a manual size the loop overrides size, accepts
			// it unchecked and stops.
			for (int size = 6; (size < 128) || (manuallyChosen);size++)
			{
				if (manuallyChosen)
					size = sheet.getProblemFont().getSize();
				Font newFont = new Font(sheet.getProblemFont().getName(),
						Font.PLAIN, size);
				FontMetrics fm = graphics.getFontMetrics(newFont);
				Rectangle2D maxCharBounds = fm.getMaxCharBounds(graphics);
				double charWidth = fm.stringWidth("8");
				double charHeight = maxCharBounds.getHeight();
				// Check vertical fit
				int verticalStringWidth = (int) (charWidth * (this.maxDigits + 1));
				int verticalProblemHeight = (int) (charHeight * 4 + LINE_SPACING*2);
				if (multiplicationProblems)
					verticalProblemHeight += charHeight * maxMulDivDigits;
				// Check division fit
				int divisionProblemWidth = (int) (charWidth * (this.maxDigits * 2 + 1));
				int divisionProblemHeight = (int) (charHeight * 3 + LINE_SPACING*2);
				if (divisionProblems)
					divisionProblemHeight += charHeight * maxMulDivDigits;
				// Check horizontal fit
				int horizontalStringWidth = (int) (charWidth * (this.maxDigits*3
						+ 6 // Space for symbols
						+ 1 // Space for answer (if needed)
				))
						+ 4 * 3; // Gaps for spaces + "=" sign
				int horizontalStringHeight = (int) charHeight;
				// Only layouts that are actually used can end the search; vertical problems also
				// keep a two-character margin in width.
				if ((verticalProblemHeight > cellHeight
						&& autosizedFont != null && verticalProblems)
						|| (verticalStringWidth > cellWidth - charWidth * 2
								&& autosizedFont != null && verticalProblems)
						|| (horizontalStringHeight > cellHeight
								&& autosizedFont != null && horizontalProblems)
						|| (horizontalStringWidth > cellWidth
								&& autosizedFont != null && horizontalProblems)
						|| (divisionProblemWidth > cellWidth
								&& autosizedFont != null && divisionProblems)
						|| (divisionProblemHeight > cellHeight
								&& autosizedFont != null && divisionProblems))
					break;
				// Records this size and the block sizes it produces as the best fit so far; the
				// break above leaves these at the previous size.
				autosizedFont = newFont;
				autosizedVerticalWidth = verticalStringWidth;
				autosizedVerticalHeight = verticalProblemHeight;
				autosizedHorizontalWidth = horizontalStringWidth;
				autosizedHorizontalHeight = horizontalStringHeight;
				autosizedDivisionWidth = divisionProblemWidth;
				autosizedDivisionHeight = divisionProblemHeight;
				if (manuallyChosen)
					break;
			}
			graphics.dispose();
			// Converts the best-fit block sizes into offsets that center them in the cell; e.g. a
			// 200-pixel cell and a 60-pixel vertical block give a right edge of 200-(140/2)=130.
			// Division is pinned to the cell's top.
			verticalProblemRight = cellWidth - (cellWidth - autosizedVerticalWidth) / 2;
			logger.debug("Right: " + verticalProblemRight + " Autowidth: "
					+ autosizedVerticalWidth);
			verticalProblemTop = (cellHeight - autosizedVerticalHeight) / 2;
			horizontalProblemLeft = (cellWidth - autosizedHorizontalWidth) / 2;
			horizontalProblemTop = (cellHeight - autosizedHorizontalHeight) / 2;
			divisionProblemLeft = (cellWidth - autosizedDivisionWidth) / 2;
			divisionProblemTop = 0;
		}
	}

	/**
	 * Presents the sheet's grid directly: sizes and cells are read from the sheet on every call,
	 * so the sheet's changes show only after a structure or data change is fired.
	 */
	private final class SheetTableModel extends AbstractTableModel
	{
		public int getColumnCount()
		{
			return sheet.getColumns();
		}

		public int getRowCount()
		{
			return sheet.getRows();
		}

		public Object getValueAt(int rowIndex, int columnIndex)
		{
			return sheet.getProblemAt(rowIndex, columnIndex);
		}

		/**
		 * Declaring MathProblem for every column routes all cells to the renderer registered for
		 * that class.
		 */
		public Class<?> getColumnClass(int columnIndex)
		{
			return MathProblem.class;
		}
	}

	private final boolean MARGIN_DEBUG = false;

	/**
	 * Builds the header pane above the problem table and wires listeners so that resizes, header
	 * edits and sheet changes all refit the table.
	 */
	public MathSheetViewer(MathSheet sheet)
	{
		this.sheet = sheet;

		// Layout stuff
		SpringLayout springLayout = new SpringLayout();
		setLayout(springLayout);

		// Row heights are set first because computeFontAndLocations reads row 0's height.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				autosizeTableRows();
				mathProblemRenderer.computeFontAndLocations();
				problemsTable.repaint();
				revalidate();
			}
		});

		// Add the top text pane
		topTextPane = new JTextPane();
		// The pane shares the sheet's header document, so typed text lands in the sheet directly.
		topTextPane.setDocument(sheet.getHeaderDocument());
		topTextPane.getDocument().addDocumentListener(this.tableResizingDocumentListener);
		Constraints constraints = new SpringLayout.Constraints();
		setupTopConstraints(springLayout, constraints);
		add(topTextPane, constraints);

		// Add the problems table
		this.sheetTableModel = new SheetTableModel();
		// While an animation runs, the table paints the moving snapshot instead of its cells;
		// halfway() in startRandomizeAnimation clears the flag briefly to get a normal paint.
		problemsTable = new JXTable(sheetTableModel) {
			public void paint(Graphics g)
			{
				if (tableTransitionInProgress)
					paintTableTransition(g);
				else
					super.paint(g);
			}
		};
		problemsTable.setCellSelectionEnabled(true);
		problemsTable.setAutoCreateColumnsFromModel(true);
		// Single-cell selection lets editSelectedProblem address one problem by the selected row
		// and column.
		problemsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		mathProblemRenderer = new MathProblemRenderer();
		problemsTable.setDefaultRenderer(MathProblem.class, mathProblemRenderer);
		problemsTable.setShowGrid(false);
		constraints = new SpringLayout.Constraints();
		setupBottomConstraints(springLayout, constraints);

		add(problemsTable, constraints);

		// Any sheet property change may alter the margins, the grid shape or the header document,
		// so constraints, table structure and fit are all redone.
		sheet.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt)
			{
				resetLayoutConstraints();
				doLayout();
				// The structure change picks up a new column count; the data change refreshes all
				// cells.
				sheetTableModel.fireTableStructureChanged();
				sheetTableModel.fireTableDataChanged();
				// The sheet may supply a new header document. The resizing listener has to be
				// attached to it as well, and the undoable-edit listeners move to it.
				if (topTextPane.getDocument() != sheet.getHeaderDocument())
				{
					for (UndoableEditListener listener : undoableEditSupport.getUndoableEditListeners())
					{
						topTextPane.getDocument().removeUndoableEditListener(listener);
						sheet.getHeaderDocument().addUndoableEditListener(listener);
					}
					topTextPane.setDocument(sheet.getHeaderDocument());
					topTextPane.getDocument().addDocumentListener(tableResizingDocumentListener);
				}
				refitTableToPage();
				MathSheetViewer.this.repaint();
			}
		});

		// ---- Alignment shortcuts for the header
		topTextPane
				.getActionMap()
				.put("AlignLeft",
						new StyledEditorKit.AlignmentAction("align left", StyleConstants.ALIGN_LEFT));
		// Shift plus the platform shortcut modifier with the bracket and backslash keys bind left,
		// right and center alignment of the header paragraph.
		topTextPane.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET,
						InputEvent.SHIFT_DOWN_MASK | Mathemania.SHORTCUT_MODIFIER),
				"AlignLeft");
		topTextPane.getActionMap().put(
				"AlignRight",
				new StyledEditorKit.AlignmentAction("align right",
						StyleConstants.ALIGN_RIGHT));
		topTextPane.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_CLOSE_BRACKET,
						InputEvent.SHIFT_DOWN_MASK | Mathemania.SHORTCUT_MODIFIER),
				"AlignRight");
		topTextPane.getActionMap().put(
				"AlignCenter",
				new StyledEditorKit.AlignmentAction("align right",
						StyleConstants.ALIGN_CENTER));
		topTextPane.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH,
						InputEvent.SHIFT_DOWN_MASK | Mathemania.SHORTCUT_MODIFIER),
				"AlignCenter");

		// ---- editing
		problemsTable.addMouseListener(new MouseAdapter()
		{
			// A double click opens the editor for whichever cell the clicks selected.
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
					editSelectedProblem();
			}
		});
	}

	/**
	 * Re-applies margin-based springs to the existing constraints objects, for use after the page
	 * format may have changed.
	 */
	protected void resetLayoutConstraints()
	{
		SpringLayout springLayout = (SpringLayout) getLayout();
		setupTopConstraints(springLayout, springLayout.getConstraints(topTextPane));
		setupBottomConstraints(springLayout, springLayout.getConstraints(problemsTable));
	}

	/**
	 * The table sits 25 pixels below the header pane and stretches to one page margin from the
	 * component's right and bottom edges.
	 */
	private void setupBottomConstraints(SpringLayout springLayout, Constraints constraints)
	{
		Spring bottomOfTop = springLayout.getConstraint(SpringLayout.SOUTH,
				topTextPane);
		int margin = calculateMargin();
		constraints.setConstraint(SpringLayout.WEST, Spring.constant(margin));
		constraints.setConstraint(SpringLayout.NORTH,
				Spring.sum(Spring.constant(25), bottomOfTop));
		constraints.setConstraint(SpringLayout.EAST,
				Spring.sum(Spring.constant(-margin),
						springLayout.getConstraint(SpringLayout.EAST, this)));
		constraints.setConstraint(SpringLayout.SOUTH,
				Spring.sum(Spring.constant(-margin),
						springLayout.getConstraint(SpringLayout.SOUTH, this)));
	}

	/**
	 * The header pane's top, left and right follow the page margin; its height is left to its
	 * preferred size, which grows with its text.
	 */
	private void setupTopConstraints(SpringLayout springLayout, Constraints constraints)
	{
		int margin = calculateMargin();
		constraints.setConstraint(SpringLayout.WEST, Spring.constant(margin));
		constraints.setConstraint(SpringLayout.NORTH, Spring.constant(margin));
		constraints.setConstraint(SpringLayout.EAST,
				Spring.sum(Spring.constant(-margin),
						springLayout.getConstraint(SpringLayout.EAST, this)));
	}

	/**
	 * Uses the largest of the four page margins on every side, falling back to the application's
	 * default page when the sheet has no page format. E.g. imageable x 36, y 72 and width 540 on a
	 * 612-wide page give left 36, top 72 and right 36, so the margin is 72 unless the bottom is
	 * larger.
	 */
	private int calculateMargin()
	{
		PageFormat format = sheet.getSettings().getPageFormat();
		int margin;
		if (format == null)
		{
			format = Mathemania.defaultPage();
			logger.debug("Using default margins");
		}
		double left = format.getImageableX();
		double top = format.getImageableY();
		double right = format.getWidth() - format.getImageableX()
				- format.getImageableWidth();
		double bottom = format.getHeight() - format.getImageableY()
				- format.getImageableHeight();
		margin = (int) Math.max(left, Math.max(top, Math.max(right, bottom)));
		logger.debug("Page margin: " + margin + " Left: " + left + " Top: " + top
				+ " Right: " + right + " Bottom:" + bottom);
		return margin;
	}

	/**
	 * Counts decimal characters including a leading minus; e.g. -305 goes 305 to 30 (2) to 3 (3)
	 * to 0, which stops, plus 1 for the sign, giving 4. Zero counts as 1.
	 */
	public static int countDigits(int number)
	{
		int theNumber = Math.abs(number);
		int count = 1;
		while ((theNumber /= 10) > 0)
			count++;
		if (number < 0)
			count += 1;
		return count;

	}

	/**
	 * Splits the table height evenly among rows, dropping any remainder; e.g. 600 pixels over 8
	 * rows gives 75 each. With no rows the heights are left alone.
	 */
	private void autosizeTableRows()
	{
		int rowCount = problemsTable.getRowCount();
		int tableHeight = problemsTable.getHeight();
		if (rowCount > 0)
			problemsTable.setRowHeight(tableHeight / rowCount);
	}

	/**
	 * Clears both selections and moves focus to the table so no cell highlight or selected header
	 * text remains; print calls it first.
	 */
	public void deselectAll()
	{
		problemsTable.getSelectionModel().clearSelection();
		problemsTable.requestFocusInWindow();
		topTextPane.select(0, 0);

	}

	/**
	 * Registers the listener with the current header document for text edits and with the support
	 * object for problem edits; the property-change handler uses the support's list to follow a
	 * replaced document.
	 */
	public void addUndoableEditListener(UndoableEditListener listener)
	{
		this.topTextPane.getDocument().addUndoableEditListener(listener);
		undoableEditSupport.addUndoableEditListener(listener);
	}

	/**
	 * Opens a font dialog preset to the font at the selection start, or the pane's font when none
	 * resolves. The chosen family and size go onto the selected text, if any, and into the input
	 * attributes so newly typed text matches.
	 */
	public void changeHeaderFont()
	{
		logger.debug("Choosing font");
		StyledDocument document = (StyledDocument) topTextPane.getDocument();
		int startPos = topTextPane.getSelectionStart();

		Font selectionFont = document.getFont(document.getCharacterElement(startPos).getAttributes());
		if (selectionFont == null)
			selectionFont = topTextPane.getFont();
		FontDialog fontDialog = new FontDialog(selectionFont,
				new FontChosenListener()
				{
					public void fontChosen(Font newFont)
					{
						MutableAttributeSet attr = new SimpleAttributeSet();
						StyleConstants.setFontFamily(attr, newFont.getFamily());
						StyleConstants.setFontSize(attr, newFont.getSize());
						int start = topTextPane.getSelectionStart();
						int end = topTextPane.getSelectionEnd();

						if (start != end)
						{
							StyledDocument doc = topTextPane.getStyledDocument();
							doc.setCharacterAttributes(start, end - start,
									attr, false);
						}
						// Set the input attributes for any new text that may
						// get typed in, so that it matches.
						MutableAttributeSet inputAttributes = topTextPane.getInputAttributes();
						inputAttributes.addAttributes(attr);
					}
				}, false);
		fontDialog.setVisible(true);
	}

	public void setupInitialFocus()
	{
		problemsTable.requestFocusInWindow();
	}

	/**
	 * When the header has no selection and no focus, focuses it and selects all so a style action
	 * applies to the whole header; an existing selection is left as is.
	 */
	public void prepareForHeaderChange()
	{
		// If there is no selection, select the entire box
		if (topTextPane.getSelectionStart() == topTextPane.getSelectionEnd()
				&& !topTextPane.hasFocus())
		{
			topTextPane.requestFocusInWindow();
			topTextPane.selectAll();
		}
	}


	/**
	 * Returns a new action on each call, or null for commands this viewer does not handle. Style
	 * commands wrap the matching StyledEditorKit action.
	 */
	public Action getActionForCommand(String command)
	{
		if (command.equals(BOLD_COMMAND))
			return new StyleChangeAction(topTextPane, new StyledEditorKit.BoldAction());
		else if (command.equals(ITALIC_COMMAND))
			return new StyleChangeAction(topTextPane, new StyledEditorKit.ItalicAction());
		else if (command.equals(UNDERLINE_COMMAND))
			return new StyleChangeAction(topTextPane, new StyledEditorKit.UnderlineAction());
		else if (command.equals(EDIT_PROBLEM_COMMAND))
		{
			final AbstractAction action = new AbstractAction(){
				public void actionPerformed(ActionEvent e)
				{
					editSelectedProblem();
				}
			};
			// Keeps the edit action enabled only while a cell is selected; calling it once with
			// null sets the starting state before any selection event arrives.
			ListSelectionListener listSelectionListener = new ListSelectionListener(){
				public void valueChanged(ListSelectionEvent e)
				{
					action.setEnabled(problemsTable.getSelectedColumn() != -1
							&& problemsTable.getSelectedRow() != -1);
				}};
			listSelectionListener.valueChanged(null);
			problemsTable.getSelectionModel().addListSelectionListener(
					listSelectionListener);
			return action;
		}
		return null;
	}

	/**
	 * Opens a ProblemEditor for the selected cell. The row and column are captured when the editor
	 * opens, so the chosen problem replaces that cell even if the selection moves meanwhile.
	 */
	protected void editSelectedProblem()
	{
		final int selectedColumn = problemsTable.getSelectedColumn();
		final int selectedRow = problemsTable.getSelectedRow();
		if (selectedColumn != -1
				&& selectedRow != -1)
		{
			final MathProblem problem = sheet.getProblems()[selectedRow][selectedColumn];
			// Launch a problem editor
			ProblemEditor editor = new ProblemEditor(problem,new ProblemChosenListener() {
				public void problemChosen(final MathProblem newProblem)
				{
					if (selectedColumn != -1
							&& selectedRow != -1)
					{
						// The edit puts the chosen problem, or on undo the original, into the
						// captured cell and refreshes the table; canUndo and canRedo return true
						// regardless of earlier calls.
						AbstractUndoableEdit edit = new AbstractUndoableEdit() {
							public boolean canRedo()
							{
								return true;
							}

							public boolean canUndo()
							{
								return true;
							}

							public void redo() throws CannotRedoException
							{
								// Replace the exercise
								sheet.getProblems()[selectedRow][selectedColumn] = newProblem;
								sheetTableModel.fireTableDataChanged();
							}

							public void undo() throws CannotUndoException
							{
								// Swap them back
								sheet.getProblems()[selectedRow][selectedColumn] = problem;
								sheetTableModel.fireTableDataChanged();
							}

							public String getPresentationName() {
								return "Edit Problem";
							}
						};
						// Calling redo applies the change once before it is posted, so the first
						// application and later redos share one code path.
						edit.redo();
						undoableEditSupport.postEdit(edit);
					}
				}});
			editor.setVisible(true);
		}
	}

	/**
	 * Wraps a StyledEditorKit style action for the header and reports a checked state that follows
	 * the style at the selection start, refreshed on every caret move and document change.
	 */
	public class StyleChangeAction extends AbstractCheckedAction implements
			CaretListener, DocumentListener
	{
		private Action wrappedAction;
		private JTextPane textPane;

		public StyleChangeAction(JTextPane textPane, Action wrappedAction)
		{
			this.wrappedAction = wrappedAction;
			this.textPane = textPane;
			textPane.addCaretListener(this);
			textPane.getStyledDocument().addDocumentListener(this);
		}

		public void actionPerformed(ActionEvent evt)
		{
			prepareForHeaderChange();
			// The event's source is the header pane, which the wrapped StyledEditorKit action uses
			// as its target editor.
			wrappedAction.actionPerformed(new ActionEvent(textPane, ActionEvent.ACTION_PERFORMED, null));
			updateCheckedState();
		}

		public void caretUpdate(CaretEvent e)
		{
			updateCheckedState();
		}

		/**
		 * Reads the character attributes at the selection start and checks the one matching the
		 * wrapped action's type; any other action type leaves it unchecked.
		 */
		private void updateCheckedState()
		{
			int startSelection = textPane.getSelectionStart();
			AttributeSet attr = textPane.getStyledDocument().getCharacterElement(
					startSelection).getAttributes();
			boolean checked = false;

			if (wrappedAction instanceof StyledEditorKit.UnderlineAction)
			{
				checked = StyleConstants.isUnderline(attr);
			}
			else if (wrappedAction instanceof StyledEditorKit.BoldAction)
			{
				checked = StyleConstants.isBold(attr);
			}
			else if (wrappedAction instanceof StyledEditorKit.ItalicAction)
			{
				checked = StyleConstants.isItalic(attr);
			}
			setChecked(checked);
			Logger.getLogger(getClass()).debug("Updating checked state: " + checked);
		}

		public void changedUpdate(DocumentEvent e)
		{
			updateCheckedState();
		}

		public void insertUpdate(DocumentEvent e)
		{
			updateCheckedState();
		}

		public void removeUpdate(DocumentEvent e)
		{
			updateCheckedState();
		}

		/**
		 * Reported as enabled regardless of the header's state.
		 */
		@Override
		public boolean isEnabled()
		{
			return true;
		}
	}

	public boolean isShowAnswers()
	{
		return showAnswers;
	}

	public void setShowAnswers(boolean showAnswers)
	{
		this.showAnswers = showAnswers;
		repaint();
	}

	/**
	 * Prints the whole component on page 0 only and reports NO_SUCH_PAGE for any other index; the
	 * selection is cleared first so no highlight shows on paper.
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
			throws PrinterException
	{
		deselectAll();
		if (pageIndex != 0)
			return Printable.NO_SUCH_PAGE;
		Graphics2D g2d = (Graphics2D)graphics.create();
		this.print(g2d);
		printTagline(graphics, pageFormat);
		g2d.dispose();
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Draws a small gray line with the application version and build at the bottom-left of the
	 * imageable area, unless the print_tagline preference is false; it is on by default.
	 */
	private void printTagline(Graphics graphics, PageFormat pageFormat)
	{
		Preferences prefs = Preferences.userNodeForPackage(Mathemania.class);
		if (prefs.getBoolean("print_tagline", true))
		{
			Graphics2D g2d = (Graphics2D)graphics.create();
			g2d.setColor(Color.GRAY);
			g2d.setFont(new Font("sans-serif", Font.PLAIN, 8));
			FontMetrics fm = g2d.getFontMetrics();
			String taglineString = "Mathemania "
				+ Mathemania.getVersion()
				+ " ("
				+ Mathemania.getBuild()
				+ ") - http://www.vendor.example/";
			Rectangle2D stringBounds = fm.getStringBounds(taglineString, g2d);
			// Moves the origin up by the text height from the imageable bottom; the string's
			// baseline is drawn at that point.
			g2d.translate(pageFormat.getImageableX(),
					pageFormat.getImageableY() + pageFormat.getImageableHeight()
					- stringBounds.getHeight());
			g2d.drawString(taglineString, 0, 0);
		g2d.dispose();
		}
	}

	/**
	 * revalidate only queues a layout, so doLayout lays the children out now and the table's new
	 * height is known before rows and fonts are recomputed.
	 */
	public void refitTableToPage()
	{
		// Relayout the table based upon the new text
		revalidate();
		doLayout();
		autosizeTableRows();
		mathProblemRenderer.computeFontAndLocations();
		repaint();
	}

	// Animation stuff
	private BufferedImage tableTransitionImage;
	/**
	 * Grid cell (column, row) of each problem before and after an animation, keyed by the problem
	 * objects; paintTableTransition needs every start key present in the end map.
	 */
	private Map<MathProblem,Point> problemStartPositionsMap;
	private Map<MathProblem,Point> problemEndPositionsMap;
	/**
	 * Set by the animator's begin and cleared at its end; while set, new animations are ignored
	 * and the table paints the transition.
	 */
	private boolean tableTransitionInProgress = false;
	/**
	 * Progress from 0 (start cells) to 1 (end cells) used for interpolation.
	 */
	protected float tableTransitionFraction;
	/**
	 * Opaque off-screen frame that each transition step is composed into before being copied to
	 * the table.
	 */
	private BufferedImage transitionBufferImage;

	/**
	 * Captures the table as it looks now into a translucent image, with the table's background
	 * skipped, and records where each problem sits. Must be called before startReshuffleAnimation,
	 * which does nothing without these start positions.
	 */
	public void setupReshuffleSprites()
	{
		if (tableTransitionInProgress)
			return;

		Dimension size = problemsTable.getSize();
		tableTransitionImage = getGraphicsConfiguration().createCompatibleImage(size.width, size.height, Transparency.TRANSLUCENT);
		transitionBufferImage = getGraphicsConfiguration().createCompatibleImage(size.width, size.height);
		Graphics2D g2d = tableTransitionImage.createGraphics();
		boolean opaque = problemsTable.isOpaque();
		problemsTable.setOpaque(false);
		problemsTable.paint(g2d);
		problemsTable.setOpaque(opaque);
		g2d.dispose();
		problemStartPositionsMap = new HashMap<MathProblem,Point>();
		for (int x=0;x<sheet.getColumns();x++)
		{
			for (int y=0;y<sheet.getRows();y++)
			{
				MathProblem problem = sheet.getProblemAt(y, x);
				Point start = new Point(x,y);
				problemStartPositionsMap.put(problem, start);
			}
		}
	}

	/**
	 * Moves each snapshot cell from its recorded cell to its cell in newProblems over one second,
	 * then hands newProblems to the sheet. newProblems is indexed [row][column] and must contain
	 * every problem from the snapshot.
	 */
	public void startReshuffleAnimation(final MathProblem newProblems[][])
	{
		if (tableTransitionInProgress)
			return;
		if (problemStartPositionsMap == null)
			return;

		problemEndPositionsMap = new HashMap<MathProblem,Point>();
		for (int x=0;x<newProblems[0].length;x++)
		{
			for (int y=0;y<newProblems.length;y++)
			{
				MathProblem problem = newProblems[y][x];
				Point end = new Point(x,y);
				problemEndPositionsMap.put(problem, end);
			}
		}

		// Duration 1000 ms with a tick every 20 ms; the first quarter of the time speeds up and
		// the last half slows down.
		Animator animator = new Animator(1000, new TimingTarget()
		{
			public void begin()
			{
				tableTransitionInProgress = true;
				tableTransitionFraction = 0f;
				problemsTable.repaint();
			}

			public void end()
			{
				problemStartPositionsMap = null;
				problemEndPositionsMap = null;
				tableTransitionImage = null;
				transitionBufferImage = null;
				tableTransitionInProgress = false;
				sheet.setProblems(newProblems);
				problemsTable.repaint();
			}

			public void repeat()
			{
			}

			public void timingEvent(float fraction)
			{
				tableTransitionFraction = fraction;
				// Paints straight onto the table's graphics each tick rather than waiting for a
				// repaint; paintTableTransition ignores a null graphics.
				Graphics g = problemsTable.getGraphics();
				paintTableTransition(g);
				if (g != null)
					g.dispose();
			}
		});
		animator.setResolution(20);
		animator.setAcceleration(0.25f);
		animator.setDeceleration(0.5f);
		animator.start();
	}

	/**
	 * Draws each problem's cell-sized piece of the snapshot at a point interpolated between its
	 * start and end cells. E.g. with 100x50 cells, start (0,0), end (2,1) and fraction 0.5, the
	 * piece lands at (100,25). Composing in an off-screen buffer means the table only receives
	 * whole frames.
	 */
	protected void paintTableTransition(Graphics g)
	{
		if (g == null)
			return;
		Graphics2D g2d = transitionBufferImage.createGraphics();
		g2d.setBackground(Color.WHITE);
		g2d.clearRect(0, 0, tableTransitionImage.getWidth(),tableTransitionImage.getHeight());
		int columnWidth = tableTransitionImage.getWidth() / sheet.getColumns();
		int rowHeight = tableTransitionImage.getHeight() / sheet.getRows();

		for (MathProblem problem : problemStartPositionsMap.keySet())
		{
			Point start = new Point(problemStartPositionsMap.get(problem));
			Point end = new Point(problemEndPositionsMap.get(problem));
			start.x *= columnWidth;
			start.y *= rowHeight;
			end.x *= columnWidth;
			end.y *= rowHeight;
			Point current = new Point((int)((end.x-start.x)*tableTransitionFraction+start.x),
					(int)((end.y-start.y)*tableTransitionFraction+start.y));
			g2d.drawImage(tableTransitionImage,
					current.x, current.y, current.x + columnWidth, current.y + rowHeight,
					start.x, start.y, start.x + columnWidth, start.y + rowHeight, null);
		}
		g2d.dispose();
		g.drawImage(transitionBufferImage, 0, 0, null);
	}

	/**
	 * Slides the current cells off to the right at random rows, regenerates the problems, then
	 * slides the new cells in from the left. The sheet is regenerated before the animation starts,
	 * but the property change is fired only when it ends.
	 */
	public void startRandomizeAnimation()
	{
		if (tableTransitionInProgress)
			return;

		final Dimension size = problemsTable.getSize();
		tableTransitionImage = getGraphicsConfiguration().createCompatibleImage(size.width, size.height, Transparency.TRANSLUCENT);
		transitionBufferImage = getGraphicsConfiguration().createCompatibleImage(size.width, size.height);
		Graphics2D g2d = tableTransitionImage.createGraphics();
		boolean opaque = problemsTable.isOpaque();
		problemsTable.setOpaque(false);
		problemsTable.paint(g2d);
		problemsTable.setOpaque(opaque);
		g2d.dispose();
		final Random random = new Random();
		problemStartPositionsMap = new HashMap<MathProblem,Point>();
		problemEndPositionsMap = new HashMap<MathProblem,Point>();
		for (int x=0;x<sheet.getColumns();x++)
		{
			for (int y=0;y<sheet.getRows();y++)
			{
				MathProblem problem = sheet.getProblemAt(y, x);
				Point start = new Point(x,y);
				problemStartPositionsMap.put(problem, start);
				// End column columns+2 lies past the table's right edge, so each piece leaves the
				// view.
				problemEndPositionsMap.put(problem, new Point(sheet.getColumns()+2,random.nextInt(sheet.getRows())));
			}
		}
		// Keep the old problems for the change event, then create new ones
		final MathProblem oldProblems[][] = sheet.getProblems();
		// regenerateProblems is called with true, and the 'problems' change is fired by hand in
		// end(), with the grid kept before regeneration as the old value.
		this.sheet.regenerateProblems(true);
		Animator animator = new Animator(1000, new TimingTarget()
		{
			boolean passedHalfway = false;
			public void begin()
			{
				tableTransitionInProgress = true;
				tableTransitionFraction = 0f;
				problemsTable.repaint();
			}

			public void end()
			{
				problemStartPositionsMap = null;
				problemEndPositionsMap = null;
				tableTransitionImage = null;
				transitionBufferImage = null;
				tableTransitionInProgress = false;
				// The listener this reaches relays out and refits the table for the new grid.
				sheet.firePropertyChange("problems", oldProblems, sheet.getProblems());
				problemsTable.repaint();
			}

			public void repeat()
			{
			}

			// The run is split into two halves, each mapped to a full 0-to-1 slide: the first half
			// moves old cells out, and the second runs the new cells' fraction back from 1 to 0,
			// so they start at column -2 and settle in their own cells. E.g. fraction 0.75 gives
			// 1-(0.25*2)=0.5.
			public void timingEvent(float fraction)
			{
				if (fraction < 0.5)
					tableTransitionFraction = fraction * 2f;
				else
				{
					if (!passedHalfway)
					{
						// The halfway point is when we swap in the new table
						passedHalfway = true;
						halfway();
					}
					tableTransitionFraction = 1f - ((fraction-0.5f) * 2f);
				}
				paintTableTransition(problemsTable.getGraphics());
			}

			// Runs once at the midpoint: records the regenerated grid's positions, clears the
			// snapshot to transparent and repaints the table into it. The flag is dropped during
			// that paint so the table's paint override draws real cells instead of the transition.
			private void halfway()
			{
				problemStartPositionsMap.clear();
				problemEndPositionsMap.clear();
				for (int x=0;x<sheet.getColumns();x++)
				{
					for (int y=0;y<sheet.getRows();y++)
					{
						MathProblem problem = sheet.getProblemAt(y, x);
						Point start = new Point(x,y);
						problemStartPositionsMap.put(problem, start);
						problemEndPositionsMap.put(problem, new Point(-2,random.nextInt(sheet.getRows())));
					}
				}
				Graphics2D g2d = tableTransitionImage.createGraphics();
				g2d.setBackground(new Color(0,0,0,0));
				g2d.clearRect(0, 0, size.width, size.height);
				boolean opaque = problemsTable.isOpaque();
				problemsTable.setOpaque(false);
				tableTransitionInProgress = false;
				problemsTable.paint(g2d);
				tableTransitionInProgress = true;
				problemsTable.setOpaque(opaque);
				g2d.dispose();
			}
		});
		animator.setResolution(20);
		animator.setAcceleration(0.25f);
		animator.setDeceleration(0.5f);
		animator.start();
	}
}
