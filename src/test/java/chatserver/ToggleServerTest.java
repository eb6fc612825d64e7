package chatserver;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;

/** Stops the accept loop for good, so it has a JVM of its own. */
public class ToggleServerTest {

	@Test
	public void toggleServerStopsAcceptingAfterTheNextConnection() throws Exception {
		ChatTest.start();
		// Nothing but ChatGui holds the Server that main started.
		Field server = ChatGui.class.getDeclaredField("aServer");
		server.setAccessible(true);
		((Server) server.get(null)).toggleServer();
		ChatTest.Client last = new ChatTest.Client();
		assertEquals("guest joined the chat.", last.read());
		assertEquals(ChatTest.HELP1, last.read());
		// Then the port is freed: connecting is refused.
		ChatTest.eventually(() -> {
			try {
				new Socket("127.0.0.1", 8189).close();
				return false;
			} catch (ConnectException refused) {
				return true;
			}
		});
	}
}
