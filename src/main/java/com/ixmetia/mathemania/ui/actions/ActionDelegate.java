/*
 * Declares string keys for file, edit, text-format, undo/redo, problem-sheet and batch-print
 * commands, plus one lookup that maps such a key to a Swing Action. As interface fields the keys
 * are implicitly public static final. Each implementer decides which keys it answers; nothing here
 * fixes the result for a key it does not know.
 */
package com.ixmetia.mathemania.ui.actions;

import javax.swing.Action;

public interface ActionDelegate
{
	public String PAGE_SETUP_COMMAND         = "PageSetup";
	public String PRINT_COMMAND              = "Print";
	public String SAVE_COMMAND               = "Save";
	public String SAVE_AS_COMMAND            = "SaveAs";
	
	public String COPY_COMMAND               = "Copy";
	public String PASTE_COMMAND              = "Paste";
	public String DELETE_COMMAND             = "Delete";
	public String SELECT_ALL_COMMAND         = "SelectAll";
	public String EDIT_PROBLEM_COMMAND       = "EditProblem";
	
	public String BOLD_COMMAND               = "Bold";
	public String ITALIC_COMMAND             = "Italic";
	public String UNDERLINE_COMMAND          = "Underline";
	public String HEADER_FONT_COMMAND        = "HeaderFont";
	public String ALIGN_LEFT_COMMAND         = "AlignLeft";
	public String ALIGN_RIGHT_COMMAND        = "AlignRight";
	public String ALIGN_CENTER_COMMAND       = "AlignCenter";
	public String ALIGN_JUSTIFY_COMMAND      = "AlignJustify";
	public String SHEET_FONT_COMMAND         = "SheetFont";
	public String DEFAULT_FORMATTING_COMMAND = "DefaultFormatting";
	
	/**
	 * These two values end in "Command", unlike the rest, so callers should compare against the
	 * constants, not the bare words.
	 */
	public String UNDO_COMMAND = "UndoCommand";
	public String REDO_COMMAND = "RedoCommand";
	
	public String SHOW_ANSWERS_COMMAND       = "ShowAnswers";
	public String CHANGE_PROBLEMS_COMMAND    = "ChangeProblems";
	public String RANDOMIZE_PROBLEMS_COMMAND = "RandomizeProblems";
	public String RESHUFFLE_PROBLEMS_COMMAND = "ReshuffleProblems";
	public String SHOW_RANGE_COMMAND         = "ShowRange";
	
	public String PRINT_BATCH_COMMAND        = "PrintBatch";
	
	/**
	 * The key string is "SheetUgly", not "Ugly".
	 */
	public String UGLY_COMMAND               = "SheetUgly";
	
	/**
	 * Returns the action for a specified command
	 */
	public Action getActionForCommand(String command);
}
