/*
 * Runs the chat server: an accept loop on port 8189 creates one Client per connection, and each
 * client is read on its own thread. Chat lines, name changes, joins and quits are relayed to the
 * connected sockets and echoed to the window through ChatGui. The clients list is the shared
 * membership: the accept thread adds to it, and a client's own thread removes it, or the window's
 * thread does when a client is kicked. ChatGui.updateList is called after each change. Names come
 * from requestName, which returns a name no listed client holds.
 */
package chatserver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server implements Runnable {
    // Shared by the client threads, the accept loop and the window; each loop runs over a snapshot.
    private CopyOnWriteArrayList<Client> clients; 
    /**
     * Read only at the top of the accept loop. After toggleServer turns it off, the loop ends only
     * once the next accept returns and that client has been fully set up.
     */
    private boolean running = true;
    
    private static final int PORT_NUMBER = 8189;
    
    public Server() {
    	clients = new CopyOnWriteArrayList<>();
    }

    public void run() {
    	ChatGui.MessageOut("Server created: Up and running");
        // The listening socket is closed however the loop ends, so the port is freed.
        try (ServerSocket s = new ServerSocket(PORT_NUMBER)) {
            while (running) {
                // Blocks until a client connects.
                Socket incoming = s.accept();
                Client c = new Client(incoming);
                // The newcomer is told about each existing member before it is added. The
                // broadcast after the add also reaches the newcomer, so it sees its own join.
                for (Client i : clients) {
                	message(c.getSocket(), i.getName()+" joined the chat.");
                }
                clients.add(c);
                ChatGui.updateList();
                broadcast(c.getName()+" joined the chat.");
                	
                Thread t = new Thread(c);
                t.start();
            }
        } catch (IOException e) {
            // A failure to bind the port or to accept ends the loop, so no new clients are taken,
            // while existing client threads keep running.
            e.printStackTrace();
        }
    }
    
    /**
     * The sender is included among the recipients, and the text is logged to the window once.
     */
    public void broadcast(String s) throws IOException { 
        for (Client c : clients) {
        	message(c.getSocket(), s);
        }
        ChatGui.MessageOut(s);
    }
    
    /**
     * Matches by exact name, so message("guest1", "hi") sends and logs "Server to guest1: hi". An
     * unknown name only logs a notice and throws nothing.
     */
    public void message(String client, String s) throws IOException { 
    	boolean sent = false;
        for (Client c : clients) {
        	if (c.getName().equals(client)) {
        		s = "Server to "+client+": "+s;
        		message(c.getSocket(), s);
            	ChatGui.MessageOut(s);
            	sent = true;
        	}
        }
        if (!sent) {
        	ChatGui.MessageOut("The Client: "+client+" does not exist.");
        }
    }
    
    /**
     * A new auto-flushing writer per call pushes the line out at once. It is not closed, because
     * closing it would close the socket. A closed socket is skipped silently.
     */
    private void message(Socket soc, String s) throws IOException {
    	if (!soc.isClosed()) {
    		OutputStream outStream = soc.getOutputStream(); 
    		PrintWriter out = new PrintWriter(outStream, true);
    		out.println(s);
    	}
    }
    
    /**
     * Everyone, including the kicked client, is told first. Then c.disconnect closes its socket,
     * which ends that client's read loop without a second quit notice.
     */
    public void disconnect(String name) throws IOException {
        for (Client c : clients) {
        	if (c.getName().equals(name)) {
        		broadcast(name+" quit with message: Kicked.");
        		c.disconnect();
        		// c removed itself from the list; names are unique
        		break;
            }
        }
    }
    
    public String[] clients() {
    	// Copying once means the array size and the names come from the same moment, even while
    	// clients join or leave.
    	ArrayList<Client> snapshot = new ArrayList<>(clients);
    	String[] list = new String[snapshot.size()];
    	int i = 0;
    	for (Client c : snapshot) {
    		list[i] = c.getName();
    		i++;
    	}
    	return list;
    }
    
    // Returns the name if free, otherwise a variant with an appended or incremented digit
    public String requestName(String name) {
    	if (clients.isEmpty())
    		return name;
    	boolean available = true;
    	for (Client c : clients) {
    		if (c.getName().equals(name)) {
    			available = false;
    		}
    	}
    	if (available) return name;
    	// Splitting on letters leaves the digit runs. "guest" is all letters and yields an empty
    	// array, so it becomes "guest1"; "guest1" leaves a last piece of "1", so it becomes
    	// "guest2". Only a single digit is bumped: "guest9" becomes "guest10", but "guest10"
    	// becomes "guest101". Each candidate is checked again by the recursive call.
    	String[] numbers = name.split("[a-zA-Z]");
    	if (numbers.length < 1)
    		return requestName(name+"1");
    	String last = numbers[numbers.length-1];
    	if (last.matches("[0-9]")) {
    		int newnumber = Integer.parseInt(last)+1;
    		return requestName(name.substring(0, name.length()-1)+newnumber);
    	} else {
    		return requestName(name+"1");
    	}
    }
    
    public void toggleServer() {
    	if (running)
    		running = false;
    	else running = true;
    }
    
    /**
     * One per connection, run on its own thread; it uses the outer server's list, broadcast and
     * requestName.
     */
    class Client implements Runnable {
        private Socket connection;
        private String name;
        private static final String NAME_CHECK = "[a-zA-Z0-9]";

        public Client(Socket c) {
            connection = c;
            // Chosen before this client is added to the list, so it differs from every listed
            // name.
            name = requestName("guest");
        }

        public void run() {
            try {
            	try {
                    Scanner in = new Scanner(connection.getInputStream());
                    PrintWriter out = new PrintWriter(connection.getOutputStream(), true);
                    out.println("Use '/nick {name}' to change your name\n"+"and use '/quit {message}' to leave.");
                    // Ends when /quit or a kick has closed the socket, or when the peer closes its
                    // side.
                    while (!connection.isClosed() && in.hasNextLine()) {
                        String line = in.nextLine();
                        // A line whose trimmed text starts with "/" is a command. Any other line
                        // is broadcast untrimmed, after "name : ".
                        if (line.trim().matches("/(.*)")) {
                        	command(line.trim());
                        } else 
                        	broadcast(header()+line);
                    }
                } finally {
                	// Runs however the loop ends; after /quit or a kick the socket is already closed
                	// and the others have been told, so only a dropped connection is announced here.
                	if (!connection.isClosed())
                		broadcast(name+" quit with message: Disconnected.");
                	// After /quit this runs a second time; removing an absent element and closing
                	// a closed socket have no effect.
                	disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        private void command(String line) throws IOException {
            // Splits on single spaces, so "/quit see you" broadcasts "guest1 quit with message:
            // see you". A bare "/quit" ends with "message:".
            String[] items = line.split(" ");
            //quit
            if (items[0].equals("/quit")) {
            	String aMessage = getName()+" quit with message:";
            	for (int i = 1; i<items.length; i++) {
            		aMessage += " "+items[i];
            	}
            	broadcast(aMessage);
            	disconnect();
            }
            //nick
            else if (items[0].equals("/nick")) {
        		// Only the first word after /nick is used.
        		// "/nick" alone names no one, so it is invalid too.
        		if (items.length > 1 && isValid(items[1])) {
        			setName(items[1], name);
        		} else {
        			// Goes through the server's message, so the client sees the reply prefixed
        			// with "Server to name: ", and the window logs it.
        			message(name, "Name is invalid. Only Alphanumerics allowed.");
        		}
            } else {
            	message(name, "Command not recognized.");
            }

        }
        
        // Anything left after removing alphanumerics makes the name invalid
        public boolean isValid(String name) {
        	// A wholly alphanumeric name such as "bob" splits into an empty array and passes.
        	// "b-b" leaves "" and "-", and an empty name leaves "", so both fail.
        	String[] remaining = name.split(NAME_CHECK);
        	for (int i = 0; i<remaining.length; i++) {
        		if (!(remaining[i] == null)) {
        			return false;
        		}
        	}
        	return true;
        }
        
        public Socket getSocket() {
        	return connection;
        }
        
        public String getName() {
        	return name;
        }
        
        public void disconnect() throws IOException {
        	// Removing first keeps later broadcasts from writing to this socket.
        	clients.remove(this);
        	ChatGui.updateList();
            connection.close();
        }
        
        public void setName(String newName, String oldName) throws IOException {
        	// The client's own current name counts as taken, so asking for it again yields a
        	// variant, such as "guest2" for "guest1".
        	name = requestName(newName);
        	broadcast(oldName+" became "+name);
        	ChatGui.updateList();
        }
        
        private String header() {
        	return name+" : ";
        }
    }	
}
