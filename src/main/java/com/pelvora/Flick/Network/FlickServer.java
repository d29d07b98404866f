/*
 * Runs the local side of the network. It opens a server socket on a free port, advertises it with
 * JmDNS as _flicksvc._tcp, and listens for that same service type. Each accepted socket and each
 * resolved service gets a FlickPeerConnection thread, kept in connectingPeers until its handshake
 * ends and it joins a FlickPeer in peers. Received objects live in objects, and listeners hear
 * about objects and peers. ourIdentifier supplies a per-user identifier kept in preferences.
 */
package com.pelvora.Flick.Network;

import com.pelvora.Flick.UI.FlickObject;
import com.pelvora.Flick.UI.FlickObjectDelegate;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.UUID;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class FlickServer extends Thread implements FlickPeerDelegate, FlickObjectDelegate, ServiceListener {

	ServerSocket servSock = null;
	JmDNS dns = null;
	ServiceInfo dnsInfo = null;
	
	Vector<FlickPeer> peers = new Vector<FlickPeer>();
	Vector<FlickPeerConnection> connectingPeers = new Vector<FlickPeerConnection>();
	
	public Vector<FlickObject> objects = new Vector<FlickObject>();
	public FlickPeer currentPeer = null;
	
	public void run() {
		try {
			
			// Port 0 lets the system choose a free port, which is then read back for the
			// advertisement.
			servSock = new ServerSocket(0);
			dnsInfo = ServiceInfo.create("_flicksvc._tcp.local.", InetAddress.getLocalHost().getHostName(), servSock.getLocalPort(), "");
			dns = JmDNS.create();
			dns.registerService(dnsInfo);
			System.out.println("Registered service on port " + servSock.getLocalPort());
			dns.addServiceListener("_flicksvc._tcp.local.", this);
			
			
			// Loop waiting for connections
			while (true) {
				// accept blocks; the loop ends only when it throws, for example after finish
				// closes the socket.
				Socket sock = servSock.accept();
				FlickPeerConnection peerConnection = new FlickPeerConnection(sock);
				peerConnection.server = this;
				connectingPeers.add(peerConnection);
				peerConnection.start();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closing the server socket makes the blocked accept in run throw, ending that thread.
	 */
	public void finish() {
		try {
			servSock.close();
			dns.unregisterAllServices();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int numPeers() { return peers.size(); }
	public int numObjects() { return objects.size(); }
	
	public void peerConnected(FlickPeer peer) {
	}

	public void peerDisconnected(FlickPeer peer) {
		peers.remove(peer);
	}

	public void peerGotObject(FlickObject obj) {
		// Setting this server as the object's delegate routes later deletions back through
		// objectDeleted.
		obj.delegate = this;
		objects.add(obj);
	}

	public void peerStartedSending(FlickObject obj) {
	}

	public void peerSendingProgress(FlickObject obj, long amount, long total) {
	}

	public void peerSendingFinished(FlickObject obj) {
		// Do nothing
	}
	
	// ---------------------------------------------------------------
	// CALLBACKS OF OBJECTS
	// ---------------------------------------------------------------
	
	public void objectDeleted(FlickObject fobj) {
		objects.remove(fobj);
		for (FlickServerListener ls : listeners) ls.objectRemoved(fobj);
	}
	
	// ---------------------------------------------------------------
	// DELETE ALL OBJECTS
	// ---------------------------------------------------------------
	
	public void deleteAllObjects() {
		// Each object is removed from the list before delete is called, so the list shrinks on
		// every pass and the loop ends once it is empty.
		while (objects.size() > 0) {
			FlickObject fobj = objects.get(0);
			objects.remove(fobj);
			fobj.delete();
		}
	}
	
	// ---------------------------------------------------------------
	// IDENTIFIERS
	// ---------------------------------------------------------------
	
	public static synchronized String ourIdentifier() {
		// The first call stores a random UUID in this package's user preferences, and later calls
		// return it; synchronized keeps two concurrent first calls from storing two different
		// values.
		Preferences prefs = Preferences.userNodeForPackage(FlickServer.class);
		String iden = prefs.get("identifier", null);
		if (iden != null) return iden;
		iden = UUID.randomUUID().toString();
		prefs.put("identifier", iden);
		return iden;
	}
	
	// ---------------------------------------------------------------
	// DNS CALLBACKS
	// ---------------------------------------------------------------

	public void serviceAdded(ServiceEvent event) {
		// The event carries only the service name, so resolving is requested, and serviceResolved
		// then supplies the addresses and port.
		event.getDNS().requestServiceInfo(event.getType(), event.getName());
	}

	public void serviceRemoved(ServiceEvent event) {
	}

	public void serviceResolved(ServiceEvent event) {
		// Each resolution starts a new outgoing connection; duplicates to the same device merge in
		// FlickPeer by identifier.
		FlickPeerConnection conn = new FlickPeerConnection(event.getInfo().getHostAddresses(), event.getInfo().getPort());
		conn.server = this;
		connectingPeers.add(conn);
		conn.start();
	}
	
	// ---------------------------------------------------------------
	// LISTENERS
	// ---------------------------------------------------------------
	
	Vector<FlickServerListener> listeners = new Vector<FlickServerListener>();
	
	public void addListener(FlickServerListener ls) { listeners.add(ls); }
	public void removeListener(FlickServerListener ls) { listeners.remove(ls); }
	/**
	 * Returns the live Vector itself, not a copy.
	 */
	public List<FlickServerListener> getListeners() { return listeners; }
	
}
