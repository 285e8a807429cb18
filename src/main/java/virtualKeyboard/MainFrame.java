/*
 * Creates the main window with its icon, title and a centred "Loading..." label, which Core later
 * replaces with the keyboard panel.
 */
package virtualKeyboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;

public final class MainFrame extends JFrame 
	{
	/**
	 * Read by WindowCloseListener to reach saveAndExit.
	 */
	final Core core;
	private javax.swing.JLabel loadingLabel;

	// ============================================================================================
	// constructor / destructor / initialization
	// ============================================================================================

	public MainFrame(Core parent)
		{
		super();
		this.core = parent;
		
		this.setIconImage((new ImageIcon(this.getClass().getResource("/virtualKeyboard/icon32.png"))).getImage());

        // Closing does nothing by itself; the listener added next saves settings and ends the
        // process through Core.saveAndExit.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));
        loadingLabel = new javax.swing.JLabel();
        loadingLabel.setBackground(new Color(0, 0, 0));
        loadingLabel.setFont(new Font("Dialog", Font.PLAIN, 10));
        loadingLabel.setForeground(new Color(130, 180, 180));
        loadingLabel.setHorizontalAlignment(SwingConstants.CENTER);
        loadingLabel.setText("Loading...");
        loadingLabel.setOpaque(true);
        getContentPane().add(loadingLabel, BorderLayout.CENTER);
        // pack sizes the frame to the label; Core then sets its final size and bounds.
        pack();
        setTitle("NetSound Virtual Keyboard, V2.5");
		}
        
	}
