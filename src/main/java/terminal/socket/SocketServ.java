/*
 * Runs a WebSocket server on the given port and passes each text message a client sends to
 * Service.proceedCommand; sendToAll pushes one string to every open connection. Errors from the
 * socket layer and from command handling are written to Service.logStream instead of being thrown.
 */
package terminal.socket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import terminal.service.Service;

public class SocketServ extends WebSocketServer {
	public boolean flag_stop = false;

	public SocketServ(int port) throws UnknownHostException {
		super(new InetSocketAddress(port));
	}

	@Override
	protected void finalize() {
		try {
			// Stops the server's listener and connections when the garbage collector finalizes
			// this object.
			this.stop();
		} catch (IOException | InterruptedException ex) {
			Service.logStream.println("Exception: " + ex.getStackTrace());
		}
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception e) {
		Service.logStream.println("WebSocket onError: " + e.getMessage());
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		try {
			// Any exception from command handling is caught and logged here; the client gets no
			// reply about it.
			Service.proceedCommand(message);
		} catch(Exception e){
		    Service.logStream.println("Exception: " + e.getMessage());
		}
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	public void sendToAll( String text ) {
		Collection<WebSocket> con = connections();
		// Holds the collection's lock while iterating so connections opening or closing cannot
		// change it mid-loop.
		synchronized ( con ) {
			for( WebSocket c : con ) {
				c.send( text );
			}
		}
	}
}
