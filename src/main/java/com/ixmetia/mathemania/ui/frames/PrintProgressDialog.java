package com.ixmetia.mathemania.ui.frames;

import com.ixmetia.mathemania.ui.Mathemania;
import com.ixmetia.mathemania.ui.WindowManager;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * Displays the page-by-page progress of printing and offers a cancel button
 */
public class PrintProgressDialog extends JFrame {
    private JProgressBar progressBar;

    private Logger logger = Logger.getLogger(getClass());

    /**
     * Constructs a new dialog
     * @param owner not used
     * @param cancelListener the listener that will be notified when cancel is pressed
     * @param pages the number of pages that need to print
     */
    public PrintProgressDialog(Frame owner, final ActionListener cancelListener, int pages) {
        super("Printing");

        if (!Mathemania.isMac()) {
            setIconImage(Mathemania.getInstance().getSmallerAppIcon().getImage());
        }

        getContentPane().setLayout(new MigLayout());

        progressBar = new JProgressBar();
        // One unit per page; each advance() moves one step.
        progressBar.setMaximum(pages);
        progressBar.setMinimum(0);
        progressBar.setValue(0);
        getContentPane().add(progressBar, "w 256px");

        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The listener is told before the window goes away.
                cancelListener.actionPerformed(e);
                dispose();
            }
        });
        getContentPane().add(cancelButton);

        pack();
        WindowManager.centerFrame(this);
        setResizable(false);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window counts as a cancel. The listener receives a null event here,
                // so it must not depend on the event.
                cancelListener.actionPerformed(null);
                dispose();
            }
        });

        logger.debug("Pages: " + pages);
    }

    /**
     * Move the progress bar ahead one page of progress.
     */
    public void advance() {
        // Queued on the event thread so advance() may be called from the printing thread. The
        // dialog closes itself once the count reaches the page total.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(progressBar.getValue() + 1);
                logger.debug("Current page: " + progressBar.getValue());
                if (progressBar.getValue() == progressBar.getMaximum()) {
                    dispose();
                }
            }
        });
    }
}
