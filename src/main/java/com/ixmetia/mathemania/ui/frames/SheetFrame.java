package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.autoupdate.LicenseManager;
import com.ixmetia.mathemania.dialogs.NativeDialogs;
import com.ixmetia.mathemania.model.MathProblem;
import com.ixmetia.mathemania.model.MathSheet;
import com.ixmetia.mathemania.model.SheetSettings;
import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;
import com.ixmetia.mathemania.ui.actions.ActionDelegate;
import com.ixmetia.mathemania.ui.panels.BackdropPanel;
import com.ixmetia.mathemania.ui.panels.MathSheetViewer;
import com.ixmetia.mathemania.ui.panels.UglinessAssistantPanel;
import com.ixmetia.mathemania.util.EnumPersistenceDelegate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.ExceptionListener;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.CompoundEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;

import net.miginfocom.layout.ComponentWrapper;
import net.miginfocom.layout.LayoutCallback;
import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;
import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.TimingTarget;
import org.jdesktop.swingx.JXLabel;

/**
 * A JFrame enclosing a math sheet.
 */
public class SheetFrame extends AbstractFrame implements ActionDelegate {
	private static final long serialVersionUID = 1L;
	private UndoManager undoManager = new UndoManager();
    private UndoAction undoAction = new UndoAction();
    private RedoAction redoAction = new RedoAction();
    private Logger logger = Logger.getLogger(getClass());
    private File documentFile = null;
    private boolean modified;
    private UglinessAssistantPanel uglinessPanel;
    private JScrollPane overallScrollPane;
    public static final String DOCUMENT_FILENAME_SUFFIX = "mathsheet";
      
    /**
     * Get the file for this document (if it has not yet been saved, then it
     * will be null).
     * @return the document file
     */
    public File getDocumentFile() {
    	return documentFile;
    }
    
    /**
     * Set the backing file for this document.
     * @param documentFile the non-null backing file
     */
    public void setDocumentFile(File documentFile) {
    	// documentFile must not be null, because getName() is called on it directly.
    	this.documentFile = documentFile;
    	setTitle(documentFile.getName());
    	
        // Set up the document file proxy icon.
    	getRootPane().putClientProperty("Window.documentFile", documentFile);
    }

	private PrinterJob job;
    private JPanel pagePanel;
    private MathSheet sheet;
    private MathSheetViewer mathSheetViewer;
    
	/**
	 * Creates a new sheet frame.
	 */
    public SheetFrame(MathSheet sheet, File documentFile) {
    	// The delegated constructor sets a generated "Untitled Sheet n" title, which
    	// setDocumentFile then replaces with the file name.
    	this (sheet);
    	setDocumentFile(documentFile);
    }
	
	/**
	 * Creates a new sheet frame.
	 */
    public SheetFrame(MathSheet sheet) {
    	this.sheet = sheet;
    	setTitle(generateUniqueTitle());
		job = PrinterJob.getPrinterJob();
		
		// confirmSave may leave the frame open, for example on Cancel or a failed save. The
		// visible-frame check below runs afterwards, so the start page only opens when no frame is
		// left.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (modified) {
					confirmSave();
				}
				else {
					dispose();
				}
				
				// If we were the last open window, open the start page.
				if (WindowManager.getVisibleFrames().length == 0) {
					Mathemania.getInstance().createStartPageFrame();
				}
			}
		});
		
		// Closing is handled by the window listener.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
    	// The window is sized from the page, so the page must be sized first. createUI must run
    	// before the menu bar is built and before any action lookup, because getActionForCommand
    	// dereferences mathSheetViewer.
    	setLocationByPlatform(true);
    	
    	createUI();
    	setJMenuBar(Mathemania.getInstance().createMenuBar(this));
    	sizePage();
    	sizeWindowToPage(false);
    	
    	// Give ourselves a minimum size
    	setMinimumSize (new Dimension (400, 300));
    }
    
	private void createUI() {
		MigLayout migLayout = new MigLayout ("ins 0, fill");
		// Background flush and left-aligned
		migLayout.addLayoutCallback(new LayoutCallback() {
			public void correctBounds(ComponentWrapper comp) {
				if (comp.getComponent() instanceof JScrollPane) {
					JScrollPane pane = (JScrollPane) comp.getComponent();
					// The scroll pane is placed 2 pixels beyond the top and left edges and made 4
					// wider and 3 taller than the content pane. This hides its border at the
					// window edges, and it is reapplied on every layout pass.
					pane.setBounds (-2, -2, 
							getContentPane().getWidth() + 4,
							getContentPane().getHeight() + 3);
				}
	
				super.correctBounds(comp);
			}
		});
		
		getContentPane().setLayout(migLayout);
		
		// Add the backdrop
		BackdropPanel contentPanel = new BackdropPanel();

		// Listen for clicks on the sheet background and deselect all
		// problems
		contentPanel.addMouseListener (new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
            	// A click on the backdrop outside the page clears the problem selection.
            	mathSheetViewer.deselectAll();
            }
        });

		
		contentPanel.setLayout(new GridBagLayout());
		
		// Add the sheet panel (which has the page size)
		pagePanel = new JPanel();
		pagePanel.setBackground(Color.WHITE);
		contentPanel.add(pagePanel);
		 
		pagePanel.setLayout(new GridLayout (1, 1));
		mathSheetViewer = new MathSheetViewer (sheet);					
				
		pagePanel.add(mathSheetViewer);
    
		// Scroll pane
		overallScrollPane = new JScrollPane(contentPanel);
		overallScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		overallScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		overallScrollPane.getHorizontalScrollBar().setUnitIncrement(20);
		overallScrollPane.getVerticalScrollBar().setUnitIncrement(20);
		overallScrollPane.getHorizontalScrollBar().setBlockIncrement(100);
		overallScrollPane.getVerticalScrollBar().setBlockIncrement(100);
		overallScrollPane.setViewportView(contentPanel);

		
		UndoableEditListener undoableEditListener =
            new UndoableEditListener() {
                /**
                 * When Undo events happen, record the edit.
                 * 
                 *  @param evt the event
                 */
				public void undoableEditHappened(UndoableEditEvent evt) {
					handleUndoableEdit (evt.getEdit());
				}
            };

		mathSheetViewer.addUndoableEditListener(undoableEditListener);
		// Listen for focus
		addWindowFocusListener(new WindowFocusListener() {
			private boolean once = false;
			// Initial focus is set up only on the first focus gain. Later activations keep
			// whatever the user last focused.
			public void windowGainedFocus(WindowEvent e) {
				if (!once) {
					// The first time the window gains focus, set up the
					// initial focus in the sheet for the user.
					mathSheetViewer.setupInitialFocus();
				}
				once = true;
			}

			public void windowLostFocus(WindowEvent e) {
				// Do nothing
			}}
			);
			
		// With "external", MigLayout does not size the scroll pane itself. Its bounds come from
		// the layout callback above.
		getContentPane().add (overallScrollPane, "external");
	}
	
	private void handleUndoableEdit (UndoableEdit edit) {
		// Every recorded change goes through here so that the menu item names, enabled states and
		// modified flag stay in step with the undo history.
		undoManager.addEdit (edit);
		undoAction.updateUndoState();
		redoAction.updateRedoState();
	}
    
    /**
     * Update the state on the window of whether the document has been modified
     * since it was last saved to disk.
     */
    protected void updateDocumentChangedStatus(boolean modified) {
    	// On Mac, display a special mark to show that we have changes.
    	getRootPane().putClientProperty("Window.documentModified", modified);
    	// Everywhere else, change the window title.
    	getRootPane().putClientProperty ("windowModified", modified);
    	
		this.modified = modified;
    }
    
    /**
     * Go through all windows of class SheetFrame, and make sure that our window
     * title doesn't conflict.
     * @return the new window title
     */
    private String generateUniqueTitle() {
        boolean shouldContinue = true;
        String title = null;
        int i = 1;
        
        while (shouldContinue) {
            // The title numbers are tried in turn until one is unused. If "Untitled Sheet 1" and
            // "Untitled Sheet 2" are taken, the result is "Untitled Sheet 3".
            title = "Untitled Sheet " + i;

            // Go through windows, incrementing i if any of their titles are
            // equal.
            shouldContinue = false;
            for (SheetFrame window: WindowManager.getSheetFrameList()) {
                if (window.getTitle().equals(title)) {
                    shouldContinue = true;
                    break;
                }
            }
            
            i++;
        }
        
        return title;
    }
    
    /**
     * Animate our frame size to fit the math sheet solely.
     * @param animate true if frame should animate, false otherwise
     */
    public void sizeWindowToPage(boolean animate) {
        // If window is maximized, don't bother
        if ((getExtendedState() & MAXIMIZED_BOTH) != 0) {
            // The bitwise test also returns early when the window is maximized in only one
            // direction.
            return;
        }
        
        // Figure out the size we need
        Dimension pageSize = pagePanel.getPreferredSize();
        
        // Arbitrary padding
        final Dimension targetSize = new Dimension (pageSize.width + 60, pageSize.height + 80);
        // Padding of 60 by 80 surrounds the page. For a 612x792 page the target is 672x872. If the
        // usable screen height is 800, the height is clamped to 800 and the window moves to the
        // top inset.
        final Point targetLocation = new Point(getLocation());
        
        // Is it too big for the screen?
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(getGraphicsConfiguration());
        
        if (targetSize.height > screenSize.height - insets.bottom - insets.top) {
            targetSize.height = screenSize.height - insets.bottom - insets.top;
            targetLocation.y = insets.top;
        }
        
        if (targetSize.width > screenSize.width - insets.left - insets.right) {
            targetSize.width = screenSize.width - insets.left - insets.right;
            targetLocation.x = insets.left;
        }
        
        if (animate) {
            TimingTarget resizeTarget = new TimingTarget() {
                private Dimension startSize;
                private Point startLocation;
                
                public void begin() {
                    // The start is captured when the animation begins, not when it is built.
                    startSize = getSize();
                    startLocation = getLocation();
                }
                
                public void end() {
                    setLocation (targetLocation);
                    setSize (targetSize);
                }
    
                public void repeat() {
                }                               
    
                public void timingEvent(float fraction) {
                    // Linear interpolation, for example: starting at width 400 with a target of
                    // 672, a fraction of 0.5 gives 536.
                    int x = (int) (startLocation.x + (targetLocation.x - startLocation.x) * fraction);
                    int y = (int) (startLocation.y +(targetLocation.y - startLocation.y) * fraction);
                    int width = (int) (startSize.width + (targetSize.width - startSize.width) * fraction);
                    int height = (int) (startSize.height + (targetSize.height - startSize.height) * fraction);
                    
                    setBounds (x, y, width, height);
                }
    
            };
            
            // A 500 ms resize. end() snaps to the exact target, so rounding in timingEvent cannot
            // leave the window off by a pixel.
            new Animator (500, resizeTarget).start();
        }
        else {
            setSize (targetSize);
        }
    }
    
    /* (non-Javadoc)
     * @see com.ixmetia.mathemania.ui.actions.ActionDelegate#getActionForCommand(java.lang.String)
     */
    public Action getActionForCommand(String command) {
    	// See if the viewer want to manage this action.
    	Action viewerAction = mathSheetViewer.getActionForCommand(command);
    	// The viewer's actions take precedence over any command handled here with the same name.
    	if (viewerAction != null) {
    		return viewerAction;
    	}
    	
        if (command.equals(PAGE_SETUP_COMMAND)) {
            return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    pageSetup();
                }
            };
        }
        else if (command.equals(ALIGN_LEFT_COMMAND)) {
            return new StyledEditorKit.AlignmentAction("Align Left", StyleConstants.ALIGN_LEFT);
        }
        else if (command.equals(ALIGN_CENTER_COMMAND)) {
            return new StyledEditorKit.AlignmentAction("Align Center", StyleConstants.ALIGN_CENTER);
        }
        else if (command.equals(ALIGN_JUSTIFY_COMMAND)) {
            return new StyledEditorKit.AlignmentAction("Align Justify", StyleConstants.ALIGN_JUSTIFIED);
        }        
        else if (command.equals(ALIGN_RIGHT_COMMAND)) {
            return new StyledEditorKit.AlignmentAction("Align Right", StyleConstants.ALIGN_RIGHT);
        }
        else if (command.equals(UNDO_COMMAND)) {
            // Undo and redo return the shared instances, so their enabled state and names reach
            // every menu item bound to them. The other commands return a new Action on each call.
            return undoAction;
        }
        else if (command.equals(REDO_COMMAND)) {
            return redoAction;
        }
        else if (command.equals(HEADER_FONT_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed (ActionEvent evt) {
        			mathSheetViewer.prepareForHeaderChange();
        			
        			/* FIXME: undo support */
        			mathSheetViewer.changeHeaderFont();
        		}
        	};
        }
        else if (command.equals(SHOW_ANSWERS_COMMAND)) {
            return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                	mathSheetViewer.setShowAnswers(!mathSheetViewer.isShowAnswers());
                }
            };
        }
        else if (command.equals(DEFAULT_FORMATTING_COMMAND)) {
            return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                	// canUndo/canRedo are overridden to return true. end() is called below before the
                	// edit is handed on, so that later edits are not taken into it.
                	CompoundEdit compoundEdit = new CompoundEdit() {
						/* (non-Javadoc)
						 * @see javax.swing.undo.CompoundEdit#getPresentationName()
						 */
						@Override
						public String getPresentationName() {
							return "Default Formatting";
						}

						@Override
						public boolean canUndo() {
							return true;
						}

						@Override
						public boolean canRedo() {
							return true;
						}

                	};

                    // Change problem format
                    final Font oldFont = sheet.getProblemFont();
                    // The old font is captured before the change. Calling redo() below applies the
                    // new font for the first time.
                    AbstractUndoableEdit firstEdit = new AbstractUndoableEdit() {
						@Override
						public void undo() throws CannotUndoException {
							sheet.setProblemFont(oldFont);
						}

						@Override
						public void redo() throws CannotRedoException {
							sheet.setProblemFont(new Font (Mathemania.getInstance().getDefaultFont().getFamily(),
									Mathemania.getInstance().getDefaultFont().getStyle(), 0));
						}
                    };
                    
                    // Do it!
                    firstEdit.redo();
					// The font edit is added before the header-formatting edit, so undo reverses
					// the header formatting first and then the font.
					compoundEdit.addEdit(firstEdit);

                    // Format the rest of the document
                   UndoableEdit edit = sheet.resetHeaderFormatting();
                   compoundEdit.addEdit (edit);
                   compoundEdit.end();
                   
                   handleUndoableEdit (compoundEdit);
                }
            };
        }
        else if (command.equals(SHEET_FONT_COMMAND)) {
        	return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                	final Font initialFont = sheet.getProblemFont();
                	
                	FontDialog fontDialog = new FontDialog (initialFont, new FontDialog.FontChosenListener() {
                		public void fontChosen (final Font newFont) {
                			// The font being replaced is read when a font is chosen, not when the
                			// dialog opens, so undo returns to the font in effect at that moment.
                			final Font originalFont = sheet.getProblemFont();
                			
                			// Create the undoable edit
                			AbstractUndoableEdit edit = new AbstractUndoableEdit() {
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
									return "Set Sheet Font";
								}

								@Override
								public void redo() throws CannotRedoException {
									sheet.setProblemFont (newFont);
								}

								@Override
								public void undo() throws CannotUndoException {
									sheet.setProblemFont (originalFont);
								}
                				
                			};
                			
                			// Do it!
                			edit.redo();
                			handleUndoableEdit (edit);
                			SheetFrame.this.repaint();
                		}
                		
                	}, true);
                	fontDialog.setVisible(true);
					
                }
            };
        }
        else if (command.equals(CHANGE_PROBLEMS_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			SheetSetupWizard.FinishListener finishListener = new SheetSetupWizard.FinishListener() {
        				public void wizardCancelled() {
        					// Do nothing
        				}
        				
        				public void wizardFinished(final SheetSettings chosenSettings) {
        					// We're going to record undos for both the sheet settings and number of rows/columns.
        					final MathProblem[][] originalProblems = sheet.getProblems();
        					final SheetSettings originalSettings = sheet.getSettings();
        					
        					// The original problems and settings were captured before these calls,
        					// and the new problems after them. Undo and redo then swap whole
        					// arrays instead of regenerating.
        					sheet.setSettings(chosenSettings);
        					sheet.regenerateProblems();
        					
        					final MathProblem[][] newProblems = sheet.getProblems();
        					
        					// Adjust our window so the page fits on the window.
    		                sizePage();
    		                // sizePage must run before sizeWindowToPage, because the window size
    		                // is computed from the page panel's preferred size that sizePage sets.
    		                sizeWindowToPage(true);
    		                
    		                // Report an undoable edit.
    		                UndoableEdit edit = new AbstractUndoableEdit() {
								@Override
								public void redo() throws CannotRedoException {
									sheet.setSettings(chosenSettings);
									sheet.setProblems(newProblems);
									sizePage();
		    		                sizeWindowToPage(true);
								}

								@Override
								public void undo() throws CannotUndoException {
									sheet.setSettings(originalSettings);
									sheet.setProblems(originalProblems);
									sizePage();
		    		                sizeWindowToPage(true);
								}

								@Override
								public boolean canUndo() {
									return true;
								}

								@Override
								public boolean canRedo() {
									return true;
								}

								@Override
								public String getPresentationName() {
									return "Change Sheet Settings";
								}
    		                };
    		                
    		                handleUndoableEdit(edit);
        				}
        				
        			};
        			
                	try {
						SheetSetupWizard wizardFrame = new SheetSetupWizard (SheetFrame.this, 
								sheet.getSettings(), finishListener);
						wizardFrame.pack();
						WindowManager.centerFrame(wizardFrame);

						wizardFrame.setVisible (true);
					} catch (IOException e1) {
						logger.error("Error showing wizard", e1);
					}
        		}
        	};
        }
        else if (command.equals(RANDOMIZE_PROBLEMS_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			
        			// Remember the problems before and after for undo.
        			final MathProblem[][] originalProblems = sheet.getProblems();
        			// newProblems is read as soon as this call returns, and the animated path
        			// starts the viewer's animation.
        			randomizeProblems(false, true);
        			final MathProblem[][] newProblems = sheet.getProblems();
        			
        			handleUndoableEdit(new AbstractUndoableEdit() {
						@Override
						public boolean canRedo() {
							return true;
						}

						@Override
						public boolean canUndo() {
							return true;
						}

						@Override
						public void undo() throws CannotUndoException {
							sheet.setProblems(originalProblems);
						}

						@Override
						public void redo() throws CannotRedoException {
							sheet.setProblems(newProblems);
						}

						@Override
						public String getPresentationName() {
							return "Randomize Problems";
						}
        			});
        		}
        	};
        } 
        else if (command.equals(RESHUFFLE_PROBLEMS_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			final MathProblem[][] originalProblems = sheet.getProblems();
        			final MathProblem[][] newProblems = reshuffleProblems(true);
        			
        			handleUndoableEdit(new AbstractUndoableEdit() {
						@Override
						public boolean canRedo() {
							return true;
						}

						@Override
						public boolean canUndo() {
							return true;
						}

						@Override
						public void undo() throws CannotUndoException {
							sheet.setProblems(originalProblems);
						}

						@Override
						public void redo() throws CannotRedoException {
							sheet.setProblems(newProblems);
						}

						@Override
						public String getPresentationName() {
							return "Reshuffle Problems";
						}
        			});
        		}
        	};
        } 
        else if (command.equals(PRINT_COMMAND)) {
            return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                	printSheet();
                }
            };
        }
        else if (command.equals(PRINT_BATCH_COMMAND)) {
            return new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                	// printBatch returns only after its modal dialog closes. The problems are put
                	// back here as well as inside the batch print.
                	final MathProblem[][] originalProblems = sheet.getProblems();
                	printBatch();
                	sheet.setProblems(originalProblems);
                }
            };
        }
        else if (command.equals(SAVE_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			saveDocument (false);
        		}
        	};
        }
        else if (command.equals(SAVE_AS_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed(ActionEvent e) {
        			saveDocument (true);
        		}
        	};
        }
        else if (command.equals(SHOW_RANGE_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed(ActionEvent evt) {
        	        SimpleAttributeSet attribs = new SimpleAttributeSet();
        	        StyleConstants.setFontSize (attribs, 12);
        	        
        	        try {
        	        	sheet.getHeaderDocument().insertString (sheet.getHeaderDocument().getLength(), 
        	        			"\n\n" + sheet.getSettings().generateProblemSummary(), attribs);
        	        	mathSheetViewer.refitTableToPage();
					} catch (BadLocationException e) {
						logger.error ("Invalid location", e);
					}
        	        
        	        /* FIXME: undo support */
        		}
        	};
        }
        else if (command.equals(UGLY_COMMAND)) {
        	return new AbstractAction() {
        		public void actionPerformed (ActionEvent e) {
        			assistWithUgliness(true);
        		}
        	};
        }

        // An unknown command yields null.
        return null;
    }
    
	/**
	 * Save the current mathsheet.
	 * @param alwaysAsk if true, we should force the save dialog, and not use
	 * our backing file (if any)
	 * @return true if we saved, false if we didn't
	 */
	protected boolean saveDocument(boolean alwaysAsk) {
		// On the native path a chosen file is used as returned, and the ".mathsheet" suffix is
		// only added on the AWT path. If the native dialog throws, chosenFile stays null and the
		// AWT dialog is shown instead.
		File chosenFile = null;
		
		// Prompt if not already saved, or the user asked for a save as document
		if (documentFile == null || alwaysAsk) {
			// Try to use native dialog
			if (Mathemania.isMac()) {
				try {
					// Look for the mathsheet documentfiles
					String chosenPath = NativeDialogs.saveDialog(DOCUMENT_FILENAME_SUFFIX);
					if (chosenPath == null) {
						// The user cancelled
						return false;
					}
					
					chosenFile = new File (chosenPath);
				}
				catch (Exception e) {
					// Recover gracefully.
					logger.error("Native save dialog failed, failling back to AWT", e);
				}
			}
		
			if (chosenFile == null) {
				FileDialog dialog = new FileDialog (this, "Save Math Sheet", FileDialog.SAVE);
				
				// If we have a suggested backing file already, add it
				if (documentFile != null) {
					dialog.setDirectory(documentFile.getParent());
					dialog.setFile(documentFile.getName());
				}
				
				dialog.setVisible(true);
				
				// A null file means the user cancelled the save dialog
				if (dialog.getFile() == null) {
					return false;
				}
				
				// Generate our definitive File
				String chosenFileName = dialog.getFile();
				// For example, "quiz" becomes "quiz.mathsheet", while "quiz.mathsheet" is left as
				// is.
				if (!chosenFileName.endsWith("." + DOCUMENT_FILENAME_SUFFIX)) {
					chosenFileName = chosenFileName + "." + DOCUMENT_FILENAME_SUFFIX;
				}
				chosenFile = new File (dialog.getDirectory(), chosenFileName);
			}
		}
		// If we have a backing file, use it
		else  {			
			chosenFile = documentFile;
		}

		// Do the save.
		try {
	    	// Encode the sheet as XML into the chosen file.
			FileOutputStream outputStream = new FileOutputStream (chosenFile);
	    	XMLEncoder encoder = new XMLEncoder (outputStream);
	    	// XMLEncoder passes errors it hits while writing to this listener. The first one is kept
	    	// and thrown once the encoder is closed, so that it reaches the catch below.
	    	final Exception[] encoderError = new Exception[1];
	    	encoder.setExceptionListener(new ExceptionListener() {
	    		public void exceptionThrown (Exception e) {
	    			logger.error("Error saving document", e);
	    			if (encoderError[0] == null) {
	    				encoderError[0] = e;
	    			}
	    		}
	    	});
	    	// Persistence delegate for the enums of SheetSettings.Operation
	    	encoder.setPersistenceDelegate(SheetSettings.Operation.class, new EnumPersistenceDelegate());
	    	
	    	encoder.writeObject (sheet);
	    	// The encoder is closed before the stream so that its closing output is written first.
	    	encoder.close();
	    	outputStream.close();
	    	if (encoderError[0] != null) {
	    		throw encoderError[0];
	    	}

			// We have our backing file.
	    	setDocumentFile (chosenFile);
	    	
			// Update our modified state: we have just saved a new file!
			updateDocumentChangedStatus(false);
			// Clearing the history and refreshing both actions leaves undo disabled, which keeps
			// the modified flag false after the save.
			undoManager.discardAllEdits();
            undoAction.updateUndoState();
            redoAction.updateRedoState();
            
            // Save to recent.
            Mathemania.getInstance().addRecentDocument(chosenFile);
		}
		catch (Exception e) {
			Mathemania.reportError(e, "Could not save the document because an error occurred");
			return false;
		}
		
		return true;
	}

	protected void printBatch() {
		// See if registered
		if (!LicenseManager.isRegistered()) {
			LicenseManager.openSerialNumberDialog();
			return;
		}
		
    	// Prompt for the number of copies to print
    	final JDialog dialog = new JDialog (this, "Print Batch Settings", true);
    	dialog.getContentPane().setLayout (new MigLayout());
    	dialog.setResizable(false);
    	
		JXLabel label = new JXLabel ("Batch printing prints multiple unique sheets using the same problem settings.");
		label.setLineWrap(true);
		
		dialog.getContentPane().add (label, "span 2, wrap");

		dialog.getContentPane().add (new JLabel ("Number of Distinct Sheets: "));
		final JTextField copiesField = new JTextField(4);
		copiesField.setText("1");
		// Ensure that copies number will be at least one.
		copiesField.setInputVerifier(new InputVerifier() {
			// Always accepts, so focus is never held in the field. Text is rewritten instead. "0"
			// becomes 1, "-3" becomes 3, and text that does not parse as an integer becomes 1.
			public boolean verify(JComponent input) {
				// Stays 1 when parsing throws, which gives the fallback value.
				int num = 1;
				
				try {
					num = Integer.parseInt(((JTextComponent) input).getText());
					
					// Accept if valid
					if (num > 0) {
						return true;
					}
					
					// Zeroes should just become ones.
					if (num == 0) {
						num = 1;
					}
					
				} catch (Exception e) {
					// Fall through
				}
				
				// set reasonable number.
				num = Math.abs(num);
				((JTextComponent) input).setText(Integer.toString(num));
				
				// Always accept
				return true;
			}}
		);
		dialog.getContentPane().add (copiesField, "wrap");
		
		// Print answers?
		final JCheckBox printAnswersCheckBox = 
			new JCheckBox ("Print Corresponding Answer Sheets");
		printAnswersCheckBox.setEnabled(true);
		dialog.getContentPane().add (printAnswersCheckBox, "span, wrap");
		
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed (ActionEvent e) {
				dialog.dispose();
			}
		});
		dialog.getContentPane().add(cancelButton, "span, split 2, tag cancel");
		
		JButton printButton = new JButton ("Print Batch...");
		dialog.getContentPane().add(printButton, "tag ok");
		
		printButton.addActionListener(new ActionListener() {

    		public void actionPerformed(ActionEvent evt) {
    			// The verifier leaves a positive integer in the field. It is run here too, since
    			// Enter presses this default button without the field losing the focus.
    			copiesField.getInputVerifier().verify(copiesField);
    			final int copies = Integer.parseInt (copiesField.getText().trim());
    			final boolean withAnswers = printAnswersCheckBox.isSelected();
    			
    			dialog.dispose();
    			
    			PrinterJob job = PrinterJob.getPrinterJob();
    			
    	        // Remember the problems so they can be restored after printing
    	        final MathProblem[][] savedProblems = sheet.getProblems();
    	        
    			if (job.printDialog()) {
    				final boolean savedShowAnswers = mathSheetViewer.isShowAnswers();
    				// The progress total is pages times two. For example, 3 copies with answers
    				// gives (3 * 2) * 2 = 12 steps, and 3 copies without answers gives 6. Each
    				// print() call advances the dialog once, including repeated calls for the same
    				// page.
    				final PrintProgressDialog printProgressDialog = new PrintProgressDialog (SheetFrame.this,
    						new ActionListener() {
				public void actionPerformed (ActionEvent e) {
					// This refers to the local job created for this batch, not the frame's job
					// field.
					job.cancel();
				}
    				}, (withAnswers ? copies * 2 : copies) * 2);
    				
    				Book book = new Book();
   
    				// Generate individual sheets in random order
    				for (int i = 0; i < copies; i++) {
    					
    					// Print the problems
	    		        book.append (new Printable () {
	    		        	private MathProblem[][] problems;

	    		        	// Called by the printing system for each page in the book. The
	    		        	// printing system may call print() more than once for the same page:
	    		        	// the first call generates the page's problems without firing a change
	    		        	// notice, and later calls print the same problems again. pageIndex is
	    		        	// ignored: each Printable in the Book is a single page, so the viewer is
	    		        	// always asked for its page 0 and PAGE_EXISTS is always returned.
	    		        	public int print (Graphics graphics, 
	    	        				PageFormat pageFormat, 
	    	        				int pageIndex) throws PrinterException {
	    	        			// Evaluate the problems again to randomize them
	    	        			if (problems == null) {
	    	        				randomizeProblems (true, false);
	    	        				problems = sheet.getProblems();
	    	        			}
	    	        			sheet.setProblems(problems);
								/* Turn off answers for the problem sheet. */
	    	        			mathSheetViewer.setShowAnswers(false);
								mathSheetViewer.print (graphics, pageFormat, 0);
								
								// Print sheet ID
								printSheetId (graphics, pageFormat);
								
								printProgressDialog.advance();

								return Printable.PAGE_EXISTS;
							}
    	        			
	    		        }, sheet.getSettings().getPageFormat());

	    		        // Print the answers on a separate page
	    		        if (withAnswers) {
		    		        // The answer page shows whatever problems the preceding problem page
		    		        // last generated. Its answers match that sheet only because the book
		    		        // places it directly after its problem page, so keep these appends
		    		        // paired and in this order.
		    		        book.append (new Printable () {
		    		        	public int print (Graphics graphics, 
		    	        				PageFormat pageFormat, 
		    	        				int pageIndex) throws PrinterException {
									/* Turn on answers */
									mathSheetViewer.setShowAnswers(true);
									mathSheetViewer.print (graphics, pageFormat, 0);

		    	        			// Print sheet ID
		    	        			printSheetId (graphics, pageFormat);
									
									printProgressDialog.advance();
		    	        			
									return Printable.PAGE_EXISTS;
								}
		    		        }, sheet.getSettings().getPageFormat());
	    		        }
    				}
    				
    				job.setPageable (book);
    		        try {
						job.setJobName(getTitle());
    					// Show progress!
    					printProgressDialog.setVisible(true);
    					
						job.print();
					} catch (PrinterException e) {
						logger.error("Printer error", e);
					}
					
					try {
						// A failure while disposing of the progress dialog is ignored, so the
						// restore below still runs.
						printProgressDialog.dispose();
					}
					catch (Exception e) {
						// Ignore
					}
					
					// Restore the sheet's show answers setting
					mathSheetViewer.setShowAnswers(savedShowAnswers);
					// Printing overwrote the sheet's problems once per copy. Here the sheet's
					// problems and the viewer's answer display are put back to what they were
					// before the batch.
					sheet.setProblems(savedProblems);
    			}
    		}});
    	
		dialog.getRootPane().setDefaultButton (printButton);
		
    	dialog.pack();
		WindowManager.centerFrame(dialog);
    	dialog.setVisible(true);
	}
	    
    /**
     * Print our mathsheet
     */
    protected void printSheet() {
		// See if registered
    	if (!LicenseManager.isRegistered()) {
    		LicenseManager.openSerialNumberDialog();
    		return;
    	}
    	
    	PrinterJob job = PrinterJob.getPrinterJob();
        
		if (job.printDialog()) {
	        Book book = new Book();
	        book.append(mathSheetViewer, sheet.getSettings().getPageFormat());
	        
	        job.setPageable (book);
	        try {
				job.setJobName(getTitle());
				job.print();
			} catch (PrinterException e) {
				logger.error("Printer error", e);
			}
		}
    }
    
    /**
     * Show user page setup dialog.
     */
    protected void pageSetup() {
    	PageFormat format = sheet.getSettings().getPageFormat();
    	
    	// Default if not set
    	if (format == null) {
    		format = Mathemania.defaultPage();
    	}    	
    	
    	// If the user cancels, pageDialog returns the same object it was given, so newFormat can
    	// be identical to originalFormat. An edit is still recorded in that case.
    	final PageFormat newFormat = job.pageDialog(format);
    	// This can be the default page rather than null, so undoing always stores a non-null
    	// format back into the settings.
    	final PageFormat originalFormat = format;
    	
    	// Undoable
    	AbstractUndoableEdit edit = new AbstractUndoableEdit() {
			@Override
			public void undo() throws CannotUndoException {
				sheet.getSettings().setPageFormat(originalFormat);

				// Adjust our window so the page fits on the window.
		        sizePage();
		        sizeWindowToPage(true);
			}

			@Override
			public void redo() throws CannotRedoException {
				sheet.getSettings().setPageFormat(newFormat);
				
				// Force redisplay because the PageFormat object may be the same
				sheet.firePropertyChange("sheetSettings", null, sheet.getSettings());

				// Adjust our window so the page fits on the window.
		        sizePage();
		        sizeWindowToPage(true);
			}

			@Override
			public String getPresentationName() {
				return "Page Setup";
			}

			@Override
			public boolean canRedo() {
				return true;
			}

			@Override
			public boolean canUndo() {
				return true;
			}
    	};
    	
    	// The edit is applied through redo() and then recorded. That way the change and the undo
    	// history cannot disagree.
    	edit.redo();
    	handleUndoableEdit (edit);
    }
    
    /**
     * Size the page on the screen so it fits within the window.
     */
    public void sizePage() {
    	PageFormat format = sheet.getSettings().getPageFormat();
    	
    	// Default if not set
    	if (format == null) {
    		format = Mathemania.defaultPage();
    	}
    	
		// PageFormat sizes are in 1/72-inch points and are truncated to whole pixels. For example,
		// 612.0 x 792.0 becomes 612x792.
		Dimension pageSize = new Dimension ((int) format.getWidth(), (int) format.getHeight());
		// Setting minimum, maximum and preferred size to the same value pins the page at this size
		// inside the backdrop's GridBagLayout.
		pagePanel.setMinimumSize (pageSize);
		pagePanel.setMaximumSize (pageSize);
		pagePanel.setPreferredSize (pageSize);
    }
    
    /**
     * Reshuffle our problems randomly among the cells.
     * @param animation true if animation should be used
     * @return the new arrangement
     */
    private MathProblem[][] reshuffleProblems(boolean animation) {
    	// Gather together all our problems.
    	List<MathProblem> problems = new ArrayList<MathProblem> ();
    	int columns = sheet.getColumns();
    	int rows = sheet.getRows();
    	
    	for (MathProblem[] row: sheet.getProblems()) {
    		for (MathProblem problem: row) {
    			problems.add(problem);
    		}
    	}
    	
    	// Now assign them
    	MathProblem[][] newProblems = new MathProblem[rows][columns];
		Random random = new Random();
    	
    	// Each cell removes one problem from the pool. The sheet must therefore hold at least rows
    	// * columns problems; with an empty pool, nextInt(0) throws IllegalArgumentException. For
    	// example, a 3x4 sheet draws 12 problems, and any extra problems in the source arrays are
    	// dropped.
    	for (int y = 0; y < rows; y++) {
    		for (int x = 0; x < columns; x++) {				
    			// Take a random one.
    			newProblems[y][x] = problems.remove (random.nextInt(problems.size()));
    		}
    	}
    	
    	// Special animation for reshuffling.
    	if (animation) {
    		// Make our lovely sprites.
    		mathSheetViewer.setupReshuffleSprites();
    		    		
    		// With animation, the new arrangement is handed to the viewer, and the sheet's
    		// problems are not set here.
    		mathSheetViewer.startReshuffleAnimation(newProblems);
    	}
    	else {
    		// Set them into the sheet.
    		sheet.setProblems (newProblems);
    	}
    	return newProblems;
    }
    
    /**
     * Randomize our problems.
     * @param suppressPropertyChangeNotification if true, do not fire a property change 
     * notificiation to notify listeners that our problems have changed
     * @param animate true if animation should be used
     */
    private void randomizeProblems(boolean suppressPropertyChangeNotification, boolean animate) {
    	if (animate) {
    		mathSheetViewer.startRandomizeAnimation();
    	}
    	else {
    		// The suppress flag only applies to this non-animated path. The animated path ignores
    		// it.
    		sheet.regenerateProblems(suppressPropertyChangeNotification);
    	}
    }

	/**
	 * Action for undoing the most recent edit in the sheet frame.
	 */
	class UndoAction extends AbstractAction {
		private Logger logger = Logger.getLogger (getClass());
	
		/**
		 * Constructor for the undo frame action.
		 */
		public UndoAction() {
			super ("Undo");
			setEnabled (false);
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener.actionPerformed(ActionEvent)
		 */
		public void actionPerformed (ActionEvent evt) {
			try {
				undoManager.undo();
			}
			catch (CannotUndoException e) {
				logger.error("Cannot undo", e);
			}
			
			updateUndoState();
			redoAction.updateRedoState();
		}
	
		/**
		 * Update the state of the undo action.
		 */
		protected void updateUndoState() {
			// This also drives the modified flag. Callers run updateRedoState after this one, and
			// that call sets the flag again from the same canUndo().
			if (undoManager.canUndo()) {
				setEnabled (true);
				putValue (Action.NAME, undoManager.getUndoPresentationName());
				updateDocumentChangedStatus(true);
			}
			else {
				setEnabled (false);
				updateDocumentChangedStatus(false);
				putValue (Action.NAME, "Undo");
			}
		}
	}
	
	/**
	 * Action for redoing the most recent undo in the sheet frame.
	 */
	class RedoAction extends AbstractAction {
		private Logger logger = Logger.getLogger (getClass());
	
		/**
		 * Constructor for the redo frame action.
		 */
		public RedoAction() {
			super ("Redo");
			setEnabled (false);
		}
	
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener.actionPerformed(ActionEvent)
		 */
		public void actionPerformed (ActionEvent evt) {
			try {
				undoManager.redo();
			}
			catch (CannotRedoException e) {
				logger.error("Cannot redo", e);
			}
			
			// Redo state is updated first and undo state last. Both derive the modified flag from
			// canUndo(), so they agree.
			updateRedoState();
			undoAction.updateUndoState();
		}
	
		/**
		 * Update the state of the redo command (after the state of the
		 * undo command).
		 */
		protected void updateRedoState() {
			// The last step sets the modified flag from canUndo(). A document counts as modified
			// exactly while there is something to undo. Since edits are discarded on save, undoing
			// back to the save point clears the mark.
			if (undoManager.canRedo()) {
				setEnabled (true);
				putValue (Action.NAME, undoManager.getRedoPresentationName());
			}
			else {
				setEnabled (false);
				putValue (Action.NAME, "Redo");				
			}
			
			// See if still dirty or have undos.
			updateDocumentChangedStatus(undoManager.canUndo());
		}	
	}
	
	/**
	 * Confirm with the user whether they want to save.
	 */
	private void confirmSave() {
		logger.debug("Confirming save");
		
		try {
			// Use native dialog on Mac
			if (Mathemania.isMac()) {
				// Only SAVE and DONTSAVE close the window. Any other choice leaves it open. A
				// failed save also keeps the window, so changes are not lost.
				switch (NativeDialogs.confirmBox (getTitle())) {
					case SAVE:
						if (saveDocument(false)) {
							dispose();
						}
						break;
						
					case DONTSAVE:
						dispose();
						break;
				}
				
				// Returning here keeps the Swing dialog from also appearing after the native one.
				return;
			}
		}
		catch (Exception e) {
			// Recover gracefully: do nothing and use the Swing dialog
			logger.error("Could not use native confirm save, falling back to Swing", e);
		}
		
        String message = "Do you want to save the changes you made in&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<br>"
        	 + " the document \"" + getTitle() + "\"?";
        String subMessage = "Your changes will be lost if you don't save them.";
        String[] options = new String[] {"Save", "Cancel", "Don't Save"};

        JOptionPane pane = new JOptionPane("<html><head>" + UIManager.get("OptionPane.css") + 
				"</head><body><b>" + message + "</b><p>" + subMessage + "</p><br></body></html>", 
        		JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION, 
        		Mathemania.getInstance().getSmallerAppIcon(), options, options[0]);
        
        // Quaqua support
        pane.putClientProperty("Quaqua.OptionPane.destructiveOption", new Integer(2));
        
        // The dialog is modal, so setVisible below blocks until a choice is made.
        final JDialog dialog = pane.createDialog(this, "Save Changes?");
        
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setModal(true);
        
        // dontsave support
        pane.getRootPane().getInputMap().put (KeyStroke.getKeyStroke (KeyEvent.VK_D, Mathemania.SHORTCUT_MODIFIER), "dontsave");
        // The shortcut-D binding closes both the dialog and the frame without saving.
        pane.getRootPane().getActionMap().put ("dontsave", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
				dispose();
			}
		});
        
        dialog.setVisible(true);
        
        // getValue() returns the chosen option object itself, so an identity check against the
        // array entries works. Closing the dialog without choosing matches none of them and leaves
        // the frame open.
        if (pane.getValue() == options[1]) {
        	return;
        }
        
        if (pane.getValue() == options[0]) {
        	// Save, but don't destroy if we couldn't save.
        	if (saveDocument(false)) {
        		dispose();
        	}
        }
        
        if (pane.getValue() == options[2]) {
        	// Just close
        	dispose();
        }
	}
	
	/**
	 * The sheet is a little messy.  Try to figure out what the presenter would
	 * like to do about it.  Puts up an Assistant panel which shows possible fixes.
	 * @param evenIfNotNeeded we should put up the panel even if the
	 * interface is not ugly
	 */
	public void assistWithUgliness(boolean evenIfNotNeeded) {
		// Show bubble
		if (uglinessPanel == null) {
			// Create the panel only once.
			uglinessPanel = new UglinessAssistantPanel ();
			uglinessPanel.setExplanationText("This sheet doesn't seem to have any automatically fixable visual problems.  "
					+ "If you would like advice, please email 'support@mathsheets.example' "
					+ "and we'll get back to you.");
			// The panel is placed 32 pixels in from the top-left of the layered pane, at its
			// preferred width and a fixed height of 300.
			uglinessPanel.setBounds(32, 32, uglinessPanel.getPreferredSize().width, 300);
			
			// PALETTE_LAYER keeps the panel above the frame's content.
			getLayeredPane().add(uglinessPanel, JLayeredPane.PALETTE_LAYER);
			
			logger.debug("Assistant bounds: " + uglinessPanel.getBounds());
		}
		uglinessPanel.setVisible(true);
	}

	/**
	 * Print the sheet ID in the lower-right-hand corner of the printable area.
     * @param graphics the graphics context to print with
     * @param pageFormat the format of the page we are printing
	 */
	private void printSheetId (Graphics graphics, PageFormat pageFormat) {
		String sheetID = sheet.calculateHumanID();
		logger.debug("Sheet ID: " + sheetID);
		
		// Drawing on a copy keeps the font, colour and translation from leaking into the caller's
		// graphics. The copy is disposed afterwards.
		Graphics2D g2d = (Graphics2D) graphics.create();

		g2d.setFont(new Font ("sans-serif", Font.PLAIN, 8));
		g2d.setColor(Color.BLACK);
		
		FontMetrics fm = g2d.getFontMetrics();
		String sheetIdString = "Sheet: " + sheetID;
		Rectangle2D stringBounds = fm.getStringBounds(sheetIdString, g2d);

		// Position the ID relative to the page.
		g2d.translate (pageFormat.getImageableX() + pageFormat.getImageableWidth() - stringBounds.getWidth(),
				pageFormat.getImageableY() + pageFormat.getImageableHeight() - stringBounds.getHeight());
	    g2d.drawString (sheetIdString, 0, 0);
		g2d.dispose();
	}	
}
