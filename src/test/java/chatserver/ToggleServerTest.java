package chatserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;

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
		ChatTest.Client never = new ChatTest.Client();
		try {
			fail("greeted: " + never.read());
		} catch (SocketTimeoutException expected) {
		}
	}
}
