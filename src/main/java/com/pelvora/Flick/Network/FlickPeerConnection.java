/*
 * Runs one socket to a remote device on its own thread. It is built either from an accepted socket
 * or by trying each advertised address in turn. run first exchanges zero-terminated JSON
 * handshakes and records the round-trip time as the metric FlickPeer uses to rank connections. It
 * then finds or creates the FlickPeer with the same identifier and joins it. After that it reads
 * frames: an empty frame is a keepalive, and any other frame is a JSON header followed by dl raw
 * bytes fed into a new FlickObject. When the stream ends or fails, it leaves the server and the
 * peer and closes the socket.
 */
package com.pelvora.Flick.Network;

import com.pelvora.Flick.UI.FlickContactObject;
import com.pelvora.Flick.UI.FlickImageObject;
import com.pelvora.Flick.UI.FlickNoteObject;
import com.pelvora.Flick.UI.FlickObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class FlickPeerConnection extends Thread {

	Socket sock = null;
	public FlickServer server = null;
	
	FlickPeer peer = null;
	
	public FlickPeerConnection(Socket socket) {
		super("Socket thread");
		sock = socket;
	}

	/**
	 * Turns a JSON value into an int, with null or an unknown type giving 0; bad numeric text
	 * throws into run's catch, which ends the connection. Long and Double values are truncated, so
	 * 3.9 becomes 3.
	 */
	int parseInt(Object o) {
		if (o == null) return 0;
		if (o.getClass().isAssignableFrom(String.class)) {
			return Integer.parseInt((String) o);
		} else if (o.getClass().isAssignableFrom(Integer.class)) {
			return ((Integer) o).intValue();
		} else if (o.getClass().isAssignableFrom(Long.class)) {
			return ((Long) o).intValue();
		} else if (o.getClass().isAssignableFrom(Double.class)) {
			return ((Double) o).intValue();
		} else if (o.getClass().isAssignableFrom(Float.class)) {
			return ((Float) o).intValue();
		}
		return 0;
	}	
	
	/**
	 * Unlike the other helpers, this accepts any Number subclass.
	 */
	long parseLong(Object o) {
		if (o == null) return 0;
		if (o.getClass().isAssignableFrom(String.class)) {
			return Long.parseLong((String) o);
		} else if (o instanceof Number) {
			return ((Number) o).longValue();
		}
		return 0;
	}	
	
	float parseFloat(Object o) {
		if (o == null) return 0;
		if (o.getClass().isAssignableFrom(String.class)) {
			return Float.parseFloat((String) o);
		} else if (o.getClass().isAssignableFrom(Integer.class)) {
			return ((Integer) o).floatValue();
		} else if (o.getClass().isAssignableFrom(Long.class)) {
			return ((Long) o).floatValue();
		} else if (o.getClass().isAssignableFrom(Double.class)) {
			return ((Double) o).floatValue();
		} else if (o.getClass().isAssignableFrom(Float.class)) {
			return ((Float) o).floatValue();
		}
		return 0;
	}	
	
	/**
	 * Keeps the first address that connects; if none does, sock stays null and run fails at once.
	 */
	public FlickPeerConnection(String[] addrs, int port) {
		super("Socket thread");
		
		for (String addr : addrs) {
			try {
				sock = new Socket(addr, port);
				break;
			} catch (Exception e) {}
		}
	}
	
	// Metric
	int 	metric 		= 0;
	
	public void run() {
		try {
			if (sock == null) throw new Exception("No address of the peer accepts the connection");
			InputStream is = sock.getInputStream();
			OutputStream os = sock.getOutputStream();
			
			// The clock starts before our details are sent, so the metric covers the whole
			// handshake round trip in milliseconds.
			long startTime = System.currentTimeMillis();
			
			// Send details
			JSONObject jobj = new JSONObject();
			jobj.put("identifier", server.ourIdentifier());
			jobj.put("name", System.getProperty("user.name", "Unknown User"));
			jobj.put("os", System.getProperty("os.name", "unknown"));
			jobj.put("device", "computer");
			String json = jobj.toJSONString();
			os.write(json.getBytes("UTF-8"));
			os.write(0);
			
			// Get response
			int b;
			// Bytes are read one at a time until a zero byte or end of stream ends the reply.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((b = is.read()) > 0) baos.write(b);
			json = new String(baos.toByteArray(), "UTF-8");
			jobj = (JSONObject) JSONValue.parse(json);
			
			metric = (int) (System.currentTimeMillis() - startTime);
			
			// Our own advertised service is also discovered, and it answers with our identifier,
			// so that connection is closed and dropped.
			if (server.ourIdentifier().equals(jobj.get("identifier"))) {
				sock.close();
				server.connectingPeers.remove(this);
				return;
			}
			
			// Got response, find or add peer (one connection thread at a time)
			synchronized (server.peers) {
				// Devices are matched by identifier, so a second connection to the same device
				// joins the existing FlickPeer instead of creating a new one.
				for (FlickPeer p : server.peers) {
					if (p.identifier.equals(jobj.get("identifier"))) {
						peer = p;
						break;
					}
				}
				if (peer == null) {
					peer = new FlickPeer();
					peer.identifier = (String) jobj.get("identifier");
					peer.name = (String) jobj.get("name");
					peer.deviceType = (String) jobj.get("device");
					peer.server = server;
					server.peers.add(peer);
					System.out.println("Discovered peer " + peer.name);
					for (FlickServerListener ls : server.listeners) ls.peerAdded(peer);
				}
			}
			
			// The connection leaves the pending list before joining its peer, so it is never
			// counted as both pending and joined.
			server.connectingPeers.remove(this);
			peer.addConnection(this);
			
			while (true) {
				// Get details
				baos.reset();
				while ((b = is.read()) > 0) baos.write(b);
				// Connection was closed
				if (b == -1) {
					// A read of -1 means the remote side closed the socket.
					break;
				}
				// Keepalive
				if (baos.size() == 0) continue;
				
				json = new String(baos.toByteArray(), "UTF-8");
				jobj = (JSONObject) JSONValue.parse(json);
				
				// The object class is chosen by lowercase extension; for example, "Photo.JPG"
				// becomes an image object, and an unlisted extension becomes a plain FlickObject.
				String name = ((String)jobj.get("n")).toLowerCase();
				
				FlickObject flickObj = null;
				
				if (name.endsWith(".jpg")) flickObj = new FlickImageObject();
				else if (name.endsWith(".png")) flickObj = new FlickImageObject();
				else if (name.endsWith(".gif")) flickObj = new FlickImageObject();
				else if (name.endsWith(".tiff")) flickObj = new FlickImageObject();
				else if (name.endsWith(".txt")) flickObj = new FlickNoteObject();
				else if (name.endsWith(".vcf")) flickObj = new FlickContactObject();
				else flickObj = new FlickObject();
				
				flickObj.setup();
				flickObj.setServer(server);
				flickObj.setIdentifier((String)jobj.get("id"));
				flickObj.setName((String)jobj.get("n"));
				flickObj.setRatio(parseFloat(jobj.get("ra")));
				flickObj.setWidth(parseInt(jobj.get("w")));
				flickObj.willGetDataOfLength(parseLong(jobj.get("dl")));
				if (jobj.get("ad") != null) flickObj.setAutodestruct(parseInt(jobj.get("ad")));
				
				// The object is registered, presented and announced to listeners before any of its
				// bytes arrive; the data then streams in through gotData.
				server.objects.add(flickObj);
				flickObj.present();
				
				for (FlickServerListener ls : server.listeners) ls.objectAdded(flickObj);
				
				// Now read object data
				long pos = 0;
				long ttl = parseLong(jobj.get("dl"));
				byte[] bfr = new byte[1024];
				// No more than dl bytes are read, so the next frame starts right after this
				// payload; for example, dl 3000 gives reads of at most 1024, 1024 and 952.
				while (pos < ttl) {
					int amt = (int) Math.min(1024, ttl - pos);
					amt = is.read(bfr, 0, amt);
					// On a closed stream the copy stops early, and the next header read then sees
					// -1.
					if (amt <= 0) break;
					flickObj.gotData(Arrays.copyOfRange(bfr, 0, amt));
					pos += amt;
				}				
				
				
			}
			
			
			
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// This cleanup runs after both a normal end and an exception.
		server.connectingPeers.remove(this);
		if (peer != null) peer.removeConnection(this);
		try {
			if (sock != null) sock.close();
		} catch (IOException e) {}
		
	}
	
}
