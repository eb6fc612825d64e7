/*
 * Builds the server's Swing control window and starts the chat server on its own thread. The
 * components are held in static fields, so the server's threads can reach them through the static
 * MessageOut and updateList, which queue their changes on the event dispatch thread. The window's
 * actions go the other way: sending and disconnecting act on the names selected in the client list
 * by calling the shared Server instance. The window has to exist before the server thread starts,
 * because MessageOut and updateList use txtChat, clientList and aServer.
 */
package chatserver;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.sql.Time;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

public class ChatGui extends JFrame {
	
	/**
	 * Set once in main just before the server thread starts; the button handlers and updateList
	 * call into it, so they depend on main having run.
	 */
	private static Server aServer;
	private static Thread serverThread;
	private static JButton butDisc;
	private static JButton butSend;
	private static JList clientList;
	private JScrollPane dialogPane;
	private JScrollPane listPane;
	private static JTextArea txtChat;
	private static JTextField txtCommand;

	public ChatGui() {
		initComponents();
	}

	/**
	 * Everything runs inside one event-queue task, so the window and its static components exist
	 * before the server thread starts and calls MessageOut.
	 */
	public static void main(String args[]) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new ChatGui().setVisible(true);

				txtChat.setText("Gui Created, ready to start");

				aServer = new Server();
				serverThread = new Thread(aServer);
				serverThread.start();

			}
		});
	}

	private void initComponents() {

		dialogPane = new JScrollPane();
		txtChat = new JTextArea();
		txtCommand = new JTextField();
		butSend = new JButton();
		butDisc = new JButton();
		listPane = new JScrollPane();
		clientList = new JList();

		// Closing the window ends the JVM, and the server thread and its client threads with it.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		txtChat.setColumns(20);
		txtChat.setRows(5);
		txtChat.setCaretPosition(txtChat.getSelectionEnd());
		dialogPane.setViewportView(txtChat);

		// Pressing Enter in the command field sends, exactly as the Send button does.
		txtCommand.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				txtCommandActionPerformed(evt);
			}
		});

		butSend.setText("Send to Client");
		butSend.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				butSendActionPerformed(evt);
			}
		});
		
		butDisc.setText("Disconnect");
		butDisc.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				butDiscActionPerformed(evt);
			}
		});

		listPane.setViewportView(clientList);

		// The list and Disconnect button form the left column, and the chat area sits on the right
		// above the command field and Send button. The numbers are preferred sizes in pixels: 111
		// and 429 wide, and 276 high.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
								.addComponent(butDisc, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(listPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 111, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
										.addGroup(layout.createSequentialGroup()
												.addComponent(txtCommand, GroupLayout.DEFAULT_SIZE, 321, Short.MAX_VALUE)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(butSend))
												.addComponent(dialogPane, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 429, Short.MAX_VALUE))));
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(dialogPane, GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE)
								.addComponent(listPane, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 276, Short.MAX_VALUE))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(butSend)
										.addComponent(butDisc)
										.addComponent(txtCommand, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))));
		pack();
	}

	private void butSendActionPerformed(ActionEvent evt) {
		prvMessage();
	}
	
	/**
	 * Each selected name is kicked in turn. An IOException for one name is logged, and the
	 * remaining names are still processed.
	 */
	private void butDiscActionPerformed(ActionEvent evt) {
		Object[] items = clientList.getSelectedValues();
		for (int i=0; i<items.length; i++) {
			try {
				aServer.disconnect(items[i].toString());
			} catch (IOException ex) {
				Logger.getLogger(ChatGui.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	private void txtCommandActionPerformed(ActionEvent evt) {
		prvMessage();
	}
	
	/**
	 * Sends the command field's text to every selected client; with nothing selected, nothing is
	 * sent or logged. The field is not cleared, so the same text can be sent again.
	 */
	private void prvMessage() {
		Object[] names = clientList.getSelectedValues();
		for (int i=0; i<names.length; i++) {
			try {
				aServer.message(names[i].toString(), txtCommand.getText());
			} catch (IOException ex) {
				Logger.getLogger(ChatGui.class.getName()).log(Level.SEVERE, null, ex);
			}
		}
	}

	static void MessageOut(String s) {
		// The time is taken when the call is made, not when the queued task runs; Time.toString
		// gives hh:mm:ss, so each entry reads "(hh:mm:ss) text".
		Time t = new Time(System.currentTimeMillis());
		// The server threads call this, so the text area is changed on the event dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				txtChat.append("\n" + "(" + t.toString() + ") " + s);
				// Moving the caret to the end makes the scroll pane follow the newest line.
				txtChat.setCaretPosition(txtChat.getText().length());
			}
		});
	}
	
	static void updateList() {
		// Replaces the whole list with a fresh snapshot of names, in join order, on the event
		// dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// clients() builds its array when this task runs, so the list shows the membership
				// at that moment, not at the time of the call.
				clientList.setListData(aServer.clients());
			}
		});
	}
}
