package chatserver;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of the program, started through ChatGui.main and used over real sockets and through the
 * window's own components.
 */
public class ChatTest {

	static final String HELP1 = "Use '/nick {name}' to change your name";
	static final String HELP2 = "and use '/quit {message}' to leave.";

	/** One user's connection, read line by line with a timeout so that a missing line fails fast. */
	static class Client {
		final Socket socket = new Socket("127.0.0.1", 8189);
		final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		final PrintWriter out = new PrintWriter(socket.getOutputStream(), true);

		Client() throws IOException {
			socket.setSoTimeout(5000);
		}

		void send(String line) {
			out.println(line);
		}

		String read() throws IOException {
			return in.readLine();
		}

		void expect(String line) throws IOException {
			assertEquals(line, read());
		}

		/** Reads until the server closes the connection. */
		List<String> readAll() throws IOException {
			List<String> lines = new ArrayList<>();
			for (String line = read(); line != null; line = read())
				lines.add(line);
			return lines;
		}
	}

	private final List<Client> clients = new ArrayList<>();

	/** Starts the program as a user does, then waits until port 8189 accepts and no client is listed. */
	static void start() throws Exception {
		ChatGui.main(new String[0]);
		for (int i = 0; ; i++) {
			try {
				Client probe = new Client();
				// Its joined notice comes after it is listed, so the wait below sees it leave.
				probe.read();
				probe.socket.close();
				break;
			} catch (ConnectException e) {
				if (i == 100)
					throw e;
				Thread.sleep(100);
			}
		}
		assertListed();
	}

	@BeforeClass
	public static void startProgram() throws Exception {
		start();
	}

	/** Closes the clients one at a time, so that the next test's first client is "guest" again. */
	@After
	public void leave() throws Exception {
		for (int i = 0; i < clients.size(); i++) {
			clients.get(i).socket.close();
			int open = clients.size() - i - 1;
			eventually(() -> listed().size() <= open);
		}
	}

	static void eventually(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 50 && !check.call(); i++)
			Thread.sleep(100);
		assertTrue("timed out", check.call());
	}

	static <T extends Component> T find(Class<T> type, String text) {
		for (Frame frame : Frame.getFrames()) {
			T found = find(frame, type, text);
			if (found != null)
				return found;
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static List<String> listed() throws Exception {
		List<String> names = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			ListModel<?> model = find(JList.class, null).getModel();
			for (int i = 0; i < model.getSize(); i++)
				names.add(model.getElementAt(i).toString());
		});
		return names;
	}

	static void assertListed(String... names) throws Exception {
		eventually(() -> listed().equals(asList(names)));
	}

	static void assertLogged(String line) throws Exception {
		eventually(() -> find(JTextArea.class, null).getText().contains(line));
	}

	/** Connects one more client; checks that every earlier one is told it joined, and returns what it got. */
	private List<String> join(String name) throws Exception {
		Client c = new Client();
		List<String> lines = new ArrayList<>();
		// One notice for each earlier client, its own, then the two help lines.
		for (int i = 0; i < clients.size() + 3; i++)
			lines.add(c.read());
		for (Client earlier : clients)
			earlier.expect(name + " joined the chat.");
		clients.add(c);
		return lines;
	}

	/** Joins guest, guest1, ... */
	private void joinGuests(int count) throws Exception {
		for (int i = 0; i < count; i++)
			join(i == 0 ? "guest" : "guest" + i);
	}

	private void expectAll(String line) throws IOException {
		for (Client c : clients)
			c.expect(line);
	}

	/**
	 * Selects the list's rows, sets the text field and clicks the button, or presses Enter in the
	 * field where the button is null, on the event dispatch thread.
	 */
	private static void click(String button, String text, int... rows) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			find(JList.class, null).setSelectedIndices(rows);
			JTextField field = find(JTextField.class, null);
			field.setText(text);
			if (button == null)
				field.postActionEvent();
			else
				find(JButton.class, button).doClick();
		});
	}

	@Test
	public void startOpensTheWindowAndTheServer() throws Exception {
		assertLogged("Gui Created, ready to start");
		assertLogged("Server created: Up and running");
	}

	@Test
	public void joiningNamesEachClientAndTellsEveryone() throws Exception {
		assertEquals(asList("guest joined the chat.", HELP1, HELP2), join("guest"));
		assertEquals(asList("guest joined the chat.", "guest1 joined the chat.", HELP1, HELP2), join("guest1"));
		assertListed("guest", "guest1");
	}

	@Test
	public void aPlainLineReachesEveryClientAndTheLog() throws Exception {
		joinGuests(2);
		clients.get(1).send("hello all");
		expectAll("guest1 : hello all");
		assertLogged("guest1 : hello all");
	}

	@Test
	public void nickRenamesToTheNextFreeValidName() throws Exception {
		joinGuests(2);
		Client a = clients.get(0), b = clients.get(1);
		b.send("/nick bob");
		expectAll("guest1 became bob");
		assertListed("guest", "bob");
		a.send("/nick bob");
		expectAll("guest became bob1");
		a.send("/nick guest9");
		expectAll("bob1 became guest9");
		b.send("/nick guest9");
		expectAll("bob became guest10");
		b.send("/nick bo_b");
		b.expect("Server to guest10: Name is invalid. Only Alphanumerics allowed.");
		b.send("/nick");
		b.expect("Server to guest10: Name is invalid. Only Alphanumerics allowed.");
		// The next line each gets is this chat: the name stayed, and only the sender was told.
		b.send("still here");
		expectAll("guest10 : still here");
		assertListed("guest9", "guest10");
	}

	@Test
	public void anUnknownCommandIsToldToItsSenderOnly() throws Exception {
		joinGuests(2);
		clients.get(0).send("/foo");
		clients.get(0).expect("Server to guest: Command not recognized.");
		clients.get(0).send("done");
		clients.get(1).expect("guest : done");
	}

	@Test
	public void leavingTellsTheOthersAndDropsTheClient() throws Exception {
		joinGuests(3);
		clients.get(0).socket.close();
		clients.get(1).expect("guest quit with message: Disconnected.");
		clients.get(2).expect("guest quit with message: Disconnected.");
		assertListed("guest1", "guest2");
		clients.get(1).send("/quit bye now");
		clients.get(2).expect("guest1 quit with message: bye now");
		assertEquals(asList("guest1 quit with message: bye now"), clients.get(1).readAll());
		assertListed("guest2");
	}

	@Test
	public void sendToClientReachesTheSelectedClientsOnly() throws Exception {
		joinGuests(3);
		click("Send to Client", "hello there", 0, 2);
		clients.get(0).expect("Server to guest: hello there");
		clients.get(2).expect("Server to guest2: hello there");
		assertLogged("Server to guest2: hello there");
		click(null, "by enter", 1);
		clients.get(1).expect("Server to guest1: by enter");
		click("Send to Client", "to nobody");
		// The next line each gets is this chat: nothing else was sent to them.
		clients.get(1).send("end");
		expectAll("guest1 : end");
	}

	@Test
	public void disconnectKicksTheSelectedClients() throws Exception {
		joinGuests(3);
		click("Disconnect", "", 0, 2);
		assertListed("guest1");
		assertTrue(clients.get(0).readAll().contains("guest quit with message: Kicked."));
		List<String> kicked = asList("guest quit with message: Kicked.", "guest2 quit with message: Kicked.");
		assertTrue(clients.get(2).readAll().containsAll(kicked));
		clients.get(1).send("/quit");
		assertTrue(clients.get(1).readAll().containsAll(kicked));
	}
}
