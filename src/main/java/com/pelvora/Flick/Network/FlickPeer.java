/*
 * Represents one remote device, reached over one or more socket connections, and sends objects to
 * it one at a time. Each FlickPeerConnection joins with addConnection after its handshake, and the
 * connection with the lowest metric becomes the one used for new sends. A timer writes a single
 * zero byte on each connection to keep it alive. sendObject starts a thread that writes a
 * zero-terminated JSON header and then the raw file bytes. When the last connection is removed,
 * the peer stops its timer, drops out of the server's peer list and tells the server's listeners.
 */
package com.pelvora.Flick.Network;

import com.pelvora.Flick.UI.FlickObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.simple.JSONObject;

public class FlickPeer {

	public FlickPeerDelegate delegate = null;
	public String identifier = "";
	public String name = "";
	public String deviceType = "";
	
	FlickServer server = null;
	
	/**
	 * Connection threads add and remove entries concurrently, so the ping task iterates over a
	 * copied array rather than the Vector itself.
	 */
	Vector<FlickPeerConnection> connections = new Vector<FlickPeerConnection>();
		
	Timer pingTimer = new Timer("Ping Timer");
	public FlickPeer() {
		
		// The first ping goes out after 5000 ms, then one every 5000 ms; the receiver sees a lone
		// zero byte as an empty frame and skips it as a keepalive.
		pingTimer.scheduleAtFixedRate(new TimerTask() {
			public void run() {
				for (FlickPeerConnection conn : connections.toArray(new FlickPeerConnection[0])) { // connections go on other threads
					try {
					// The connection carrying a transfer is skipped, because a zero byte written
					// mid-transfer would be taken as file data by the receiver.
					if (conn == sendingConnection && sendingObject != null) continue;
					conn.sock.getOutputStream().write(0);
					} catch (IOException e) {}
				}
			}
		}, 5000L, 5000L);
		
	}

	/**
	 * Holds the connection chosen for new sends, or null when no connection remains.
	 */
	FlickPeerConnection currentConnection = null;
	/**
	 * Re-running the selection lets a newly added faster connection replace the current one.
	 */
	public void addConnection(FlickPeerConnection conn) {
		connections.add(conn);
		checkConnections();
	}

	public void removeConnection(FlickPeerConnection conn) {
		connections.remove(conn);
		// Clearing the choice first lets checkConnections pick again among the remaining
		// connections.
		if (currentConnection == conn) currentConnection = null;

		checkConnections();
		
		if (connections.size() == 0) {
			pingTimer.cancel();
			server.peers.remove(this);
			for (FlickServerListener ls : server.listeners) {
				ls.peerRemoved(this);
			}
		}
	}

	/**
	 * A connection replaces the current one only if its metric is strictly lower; for example, a
	 * current 40 ms and a new 25 ms switches to the new one, while equal metrics keep the existing
	 * choice.
	 */
	void checkConnections() {
		// Pick the connection with the lowest metric
		for (FlickPeerConnection c : connections) {
			if (currentConnection == null) {
				currentConnection = c;
				continue;
			}
			
			if (c.metric < currentConnection.metric) {
				currentConnection = c;
			}
		}
	}
	
	FlickObject sendingObject = null;
	FlickPeerConnection sendingConnection = null; // the connection that sendingObject goes over
	public void sendObject(FlickObject fobj) {
		// Ugh can only send one thing at a time
		if (sendingObject != null) { fobj.sendFailed(); return; }
		// The connection is captured at call time, so the transfer stays on it even if
		// currentConnection changes while sending.
		sendingConnection = currentConnection;
		sendingObject = fobj;
		
		new Thread("Sending thread") {
			public void run() {
				_sendObject();
			}
		}.start();
	}
	
	
	/**
	 * The wire format is a JSON header (sender user name, id, name, type, window width, ratio,
	 * data length, and autodestruct only when it is zero or more), then a zero byte, then exactly
	 * dl raw bytes.
	 */
	void _sendObject() {
		if (delegate != null) delegate.peerStartedSending(sendingObject);
		FileInputStream is = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put("f", System.getProperty("user.name", "Unknown User"));
			obj.put("id", sendingObject.getIdentifier());
			obj.put("n", sendingObject.getName());
			obj.put("t", sendingObject.getType());
			obj.put("w", sendingObject.getWindow().getWidth());
			obj.put("ra", sendingObject.getRatio());
			obj.put("dl", sendingObject.getDataFile().length());
			if (sendingObject.getAutodestruct() >= 0) obj.put("ad", sendingObject.getAutodestruct());
			String json = obj.toJSONString();
			
			OutputStream os = sendingConnection.sock.getOutputStream();
			
			// Will throw exception if we can't open (probably deleted or something)
			is = new FileInputStream(sendingObject.getDataFile());
			
			// The file is opened before anything is written, so a missing file fails without
			// sending a header.
			os.write(json.getBytes("UTF-8"));
			os.write(0);
			
			long ttl = sendingObject.getDataFile().length();
			long pos = 0;
			byte[] bfr = new byte[1024];
			while (pos < ttl) {
				
				// Chunks are at most 1024 bytes; for example, a 2500-byte file goes out as 1024,
				// 1024 and 452.
				int amt = (int) Math.min(1024, ttl - pos);
				amt = is.read(bfr, 0, amt);
				os.write(bfr, 0, amt);
				
				pos += amt;
				
				if (delegate != null) delegate.peerSendingProgress(sendingObject, pos, ttl);
				
				if (amt == 0) {
					throw new Exception("Closed!");
				}
				
			}
			is.close();
			sendingObject.sendComplete();
			if (delegate != null) delegate.peerSendingFinished(sendingObject);
			sendingObject = null;
			
		} catch (Exception e) {
			try {
				if (is != null) is.close();
			} catch (IOException e1) {}
			e.printStackTrace();
			// Any failure drops the connection that was used, which also removes the whole peer if
			// it was the last one.
			removeConnection(sendingConnection);
			// The delegate hears "finished" on both success and failure; only the object's
			// sendFailed or sendComplete call tells them apart.
			if (delegate != null) delegate.peerSendingFinished(sendingObject);
			sendingObject.sendFailed();
			sendingObject = null;
		}
	}
	
}
