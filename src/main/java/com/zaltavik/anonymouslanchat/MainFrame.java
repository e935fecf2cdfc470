/*
 * A Swing window with a message field and send button above a log list that shows the newest lines
 * first. It creates a P2P whose status lines are added to the log, and Enter or releasing the
 * button sends the field's text, prefixed with "say ", to every peer. A shutdown hook calls
 * P2P.shutdown when the JVM exits. Components are built lazily by their getters, and getLogList
 * must run before addLog because it creates listModel.
 */
package com.zaltavik.anonymouslanchat;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class MainFrame extends JFrame{
	private static final long serialVersionUID = 1L;

	private JPanel bottomPanel;

	private JButton sendButton;

	private JPanel mainPanel;

	private JTextField messageTextField;

	private JList logList;

	private JScrollPane logScrollPane;
	
	private DefaultListModel listModel;
	
	private P2P p2p;

	public MainFrame(){
		initComponents();
		// P2P is built after initComponents because its threads may call addLog at once, and that
		// needs listModel to exist.
		p2p = new P2P(new P2PListener(){

			@Override
			public void onStatusChanged(String str) {
				addLog(str);
			}
			
		});
	}
	
	private void initComponents(){
		setLayout(new GridLayout());
		add(getMainPanel());
		setSize( 480 , 800 );
		
		// The hook reads p2p only at JVM exit, by which time the constructor has set it.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			
			@Override
			public void run() {
				p2p.shutdown();
			}
		}));
	}

	private JList getLogList() {
		if(logList == null) {
			logList = new JList<String>();
			listModel = new DefaultListModel();
			logList.setModel(listModel);
		}
		return logList;
	}

	private JScrollPane getLogScrollPane() {
		if(logScrollPane == null) {
			logScrollPane = new JScrollPane();
			logScrollPane.setViewportView(getLogList());
		}
		return logScrollPane;
	}

	private JPanel getMainPanel() {
		if(mainPanel == null) {
			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			mainPanel.add(getBottomPanel());
			mainPanel.add(getLogScrollPane());
		}
		return mainPanel;
	}

	private JButton getSendButton() {
		if(sendButton == null) {
			sendButton = new JButton();
			sendButton.setText("send");
			sendButton.addMouseListener(new MouseAdapter() {
				public void mouseReleased(MouseEvent e) {
					// P2P.onReceive treats text starting with "say" as chat and shows what follows
					// the first space; an empty field still sends "say ".
					p2p.send("say "+messageTextField.getText());
					messageTextField.setText("");
				}
			});
		}
		return sendButton;
	}

	private JTextField getMessageTextField() {
		if(messageTextField == null) {
			messageTextField = new JTextField();
			messageTextField.addKeyListener(new KeyAdapter(){

				public void keyPressed(KeyEvent e) {
					// Enter arrives as the newline character in keyPressed.
					if (e.getKeyChar() == '\n'){
						p2p.send("say "+messageTextField.getText());
						messageTextField.setText("");	
					}
				}
				
			});
		}
		return messageTextField;
	}
	
	private JPanel getBottomPanel() {
		if(bottomPanel == null) {
			bottomPanel = new JPanel();
			// The height cap stops the vertical BoxLayout from stretching this row; the width is
			// effectively unbounded.
			bottomPanel.setMaximumSize(new Dimension(99999 , 32));
			bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
			bottomPanel.add(getMessageTextField());
			bottomPanel.add(getSendButton());
		}
		return bottomPanel;
	}

	public static void main( String[] args )
	{
		try {
			// If this look and feel is not available, the exception is ignored and the default
			// stays.
			UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
		} catch (Exception e){}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MainFrame inst = new MainFrame() ;
				inst.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				inst.setTitle("AnonymousLANChat");
				// Sets the preferred size to the 480 by 800 from setSize so that pack keeps that
				// size.
				inst.getContentPane().setPreferredSize(inst.getSize());
				inst.pack();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}

	public void addLog(final String str) {
		// Network threads call addLog, so the list model is changed only on the Swing event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Index 0 puts the newest line at the top.
				listModel.add( 0 , str );
				logList.setModel(listModel);
			}
		});
	}
	
}
