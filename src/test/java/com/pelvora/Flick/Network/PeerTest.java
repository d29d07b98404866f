/*
 * Tests the peer side of the shared Flick's server by playing other Flicks from the test. Other
 * wraps a socket and speaks the wire format: UTF-8 JSON ended by a zero byte, followed by as many
 * data bytes as the dl field gives. The test either connects straight to the server's port on
 * loopback, or lets the server connect to an mDNS service registered on loopback. Every Other goes
 * into others, and after each test all of them are closed and the test waits until the server has
 * no peers and the bar has no tiles.
 */
package com.pelvora.Flick.Network;

import static org.junit.Assert.*;

import com.pelvora.Flick.Flicks;
import com.pelvora.Flick.UI.FlickObject;
import com.pelvora.Flick.UI.FlickPeerView;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.prefs.Preferences;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.After;
import org.junit.Test;

public class PeerTest {
	static final String TYPE = "_flicksvc._tcp.local.";
	FlickServer svr = Flicks.server();
	/**
	 * A Vector, because Others are added from the accepting thread as well as from the test's
	 * thread.
	 */
	List<Other> others = new Vector<>();

	/** The other end of a connection, speaking Flick's protocol from the test. */
	class Other implements Closeable {
		Socket sock;
		InputStream in;
		OutputStream out;
		/**
		 * The data of the last object that readObject read.
		 */
		byte[] data;

		Other(Socket s) throws IOException {
			sock = s;
			in = s.getInputStream();
			out = s.getOutputStream();
			others.add(this);
		}

		/**
		 * A zero byte ends the message; when read gives -1 first, the stream has ended and null is
		 * returned.
		 */
		JSONObject read() throws IOException {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) > 0) b.write(c);
			return c < 0 ? null : (JSONObject) JSONValue.parse(b.toString("UTF-8"));
		}

		/** Reads the next object that is sent, past keepalives, into data. */
		JSONObject readObject() throws IOException {
			JSONObject header = read();
			while (header.isEmpty()) header = read();
			// The JSON parser gives dl as a Long, and its value sizes the data that follows the
			// header.
			data = new byte[((Long) header.get("dl")).intValue()];
			// read may return fewer bytes than asked for, so it loops until data is full.
			for (int n = 0; n < data.length; ) n += in.read(data, n, data.length - n);
			return header;
		}

		void write(String json, byte[] data) throws IOException {
			out.write(json.getBytes("UTF-8"));
			// The zero byte ends the JSON, and the data follows with nothing in between.
			out.write(0);
			out.write(data);
			out.flush();
		}

		/**
		 * The server is expected to speak first: its handshake is read before ours is written, and
		 * it is returned to the caller.
		 */
		JSONObject handshake(String identifier, String device) throws IOException {
			JSONObject theirs = read();
			// The name is the same string as the identifier, so view finds the tile by the
			// identifier given.
			write("{\"identifier\":\"" + identifier + "\",\"name\":\"" + identifier + "\",\"device\":\"" + device + "\"}", new byte[0]);
			return theirs;
		}

		public void close() throws IOException {
			sock.close();
		}
	}

	Other connect(String identifier) throws Exception {
		// Connects straight to the server's listening port, as a peer that had found it would.
		Other o = new Other(new Socket("127.0.0.1", svr.servSock.getLocalPort()));
		o.handshake(identifier, "computer");
		return o;
	}

	/**
	 * Polls the tiles for up to ten seconds and gives null if none has this name.
	 */
	FlickPeerView view(String name) throws InterruptedException {
		FlickPeerView[] found = new FlickPeerView[1];
		Flicks.waitFor(() -> {
			for (FlickPeerView v : Flicks.peerViews())
				if (v.getFlickPeer().name.equals(name)) found[0] = v;
			return found[0] != null;
		});
		return found[0];
	}

	static JLabel label(FlickPeerView v, int i) {
		return (JLabel) v.getComponent(i);
	}

	@After
	public void closeOthers() throws Exception {
		for (Other o : others) o.close();
		// Closing the sockets must make the server drop every peer and remove every tile.
		assertTrue(Flicks.waitFor(() -> svr.peers.isEmpty() && Flicks.peerViews().isEmpty()));
		Flicks.settle();
	}

	@Test
	public void peersFoundOverMdnsShowAsTilesAndLeaveWhenTheyQuit() throws Exception {
		ServerSocket listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		JmDNS dns = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		dns.registerService(ServiceInfo.create(TYPE, "other", listener.getLocalPort(), ""));
		List<JSONObject> theirs = new Vector<>();
		new Thread(() -> { // every Flick of this JVM connects; the tests' own is one of them
			// Each accepted connection gets the handshake of an iphone named other-phone; the loop
			// ends when listener.close makes accept throw.
			try {
				while (true) theirs.add(new Other(listener.accept()).handshake("other-phone", "iphone"));
			} catch (IOException e) {
			}
		}).start();
		FlickPeerView v = view("other-phone");
		assertEquals(FlickServer.ourIdentifier(), theirs.get(0).get("identifier"));
		assertEquals("computer", theirs.get(0).get("device"));
		assertEquals("Connected", label(v, 3).getText());
		// A peer whose device is iphone shows the phone icon.
		assertSame(FlickObject.phoneIcon, label(v, 4).getIcon());
		// No tile may carry this Flick's own identifier.
		for (FlickPeerView p : Flicks.peerViews()) assertNotEquals(FlickServer.ourIdentifier(), p.getFlickPeer().identifier);
		listener.close();
		dns.close();
		// Closing the other ends is what must take the tile away.
		for (Other o : others) o.close();
		assertTrue(Flicks.waitFor(() -> Flicks.peerViews().isEmpty()));
	}

	@Test
	public void clickingATileMakesItsPeerCurrent() throws Exception {
		connect("first");
		connect("second");
		FlickPeerView first = view("first"), second = view("second");
		Flicks.click(second);
		assertSame(second.getFlickPeer(), svr.currentPeer);
		// The current peer's name label takes the lighter of the two colours.
		assertEquals(Color.decode("0x73ECFB"), label(second, 2).getForeground());
		assertEquals(Color.decode("0x239CAB"), label(first, 2).getForeground());
	}

	FlickObject dropNote(String text) throws Exception {
		int before = svr.numObjects();
		Flicks.drop(DataFlavor.stringFlavor, text);
		// The wait also needs the note's file to hold the whole text, so the object is used only
		// after it is written.
		assertTrue(Flicks.waitFor(() -> svr.numObjects() > before && svr.objects.lastElement().getDataFile().length() == text.length()));
		return svr.objects.lastElement();
	}

	/**
	 * A press, a drag that does not move, a drag 300 pixels up and a release, all run in that
	 * order in one event-thread task.
	 */
	void flickUp(FlickObject obj) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			int x = obj.getWindow().getX() + 10, y = obj.getWindow().getY() + 10;
			obj.mousePressed(new MouseEvent(obj.getWindow(), MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, x, y, 1, false, MouseEvent.BUTTON1));
			obj.mouseDragged(new MouseEvent(obj.getWindow(), MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, x, y, 0, false, MouseEvent.BUTTON1));
			obj.mouseDragged(new MouseEvent(obj.getWindow(), MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, 10, 10, x, y - 300, 0, false, MouseEvent.BUTTON1));
			obj.mouseReleased(new MouseEvent(obj.getWindow(), MouseEvent.MOUSE_RELEASED, 0, 0, 10, 10, x, y - 300, 1, false, MouseEvent.BUTTON1));
		});
	}

	@Test
	public void aFlickedObjectGoesToTheCurrentPeerAndLeaves() throws Exception {
		Other other = connect("receiver");
		FlickPeerView v = view("receiver");
		List<String> status = new Vector<>();
		// Records every status the tile shows, so the steps of the send can be checked after it
		// ends.
		label(v, 3).addPropertyChangeListener("text", e -> status.add((String) e.getNewValue()));
		FlickObject note = dropNote("flick me");
		assertSame(v.getFlickPeer(), svr.currentPeer);
		flickUp(note);
		JSONObject header = other.readObject();
		// A dropped text is sent under the name Note.txt.
		assertEquals("Note.txt", header.get("n"));
		assertEquals(note.getIdentifier(), header.get("id"));
		assertEquals("flick me", new String(other.data, "UTF-8"));
		assertTrue(Flicks.waitFor(() -> status.contains("Connected")));
		assertTrue(status.contains("Sending 100%"));
		// Once sent, the object leaves the server's list.
		assertFalse(svr.objects.contains(note));
	}

	@Test
	public void flickedObjectsOfOneNameArriveInFilesOfTheirOwn() throws Exception {
		Other other = connect("echo");
		view("echo");
		List<JSONObject> headers = new Vector<>();
		List<byte[]> datas = new Vector<>();
		for (String text : new String[] { "apples", "pears" }) {
			FlickObject note = dropNote(text);
			flickUp(note);
			headers.add(other.readObject());
			datas.add(other.data);
			assertTrue(Flicks.waitFor(() -> !svr.objects.contains(note)));
		}
		// Both objects, each named Note.txt, come back in the order they were sent.
		for (int i = 0; i < 2; i++) other.write(headers.get(i).toJSONString(), datas.get(i)); // sent back
		// Waits until the second object's file holds pears, which is five bytes.
		assertTrue(Flicks.waitFor(() -> svr.numObjects() == 2 && svr.objects.get(1).getDataFile().length() == 5));
		// Two objects with the same name must get files of their own.
		assertNotEquals(svr.objects.get(0).getDataFile(), svr.objects.get(1).getDataFile());
		assertEquals("apples", new String(Files.readAllBytes(svr.objects.get(0).getDataFile().toPath()), "UTF-8"));
		assertEquals("pears", new String(Files.readAllBytes(svr.objects.get(1).getDataFile().toPath()), "UTF-8"));
		svr.objects.get(1).delete();
		svr.objects.get(0).delete();
	}

	@Test
	public void aFlickWithNoPeerComesBack() throws Exception {
		FlickObject note = dropNote("nobody there");
		// An object rests at half the screen height minus half its window height; for example,
		// 1080 and 100 give 540 - 50 = 490.
		int centre = Toolkit.getDefaultToolkit().getScreenSize().height / 2 - note.getWindow().getHeight() / 2;
		assertTrue(Flicks.waitFor(() -> note.getWindow().getY() == centre));
		flickUp(note);
		// Gives the flick time to move the window before the test waits for it to come back.
		Thread.sleep(300);
		assertTrue(Flicks.waitFor(() -> note.getWindow().getY() == centre));
		assertTrue(svr.objects.contains(note));
		note.delete();
	}

	@Test
	public void receivedObjectAfterKeepalivesOpensAndAutodestructs() throws Exception {
		Other other = connect("sender");
		// Two lone zero bytes come before the first object.
		other.out.write(new byte[] { 0, 0 });
		other.write("{\"id\":\"obj-0\",\"n\":\"Notes/List.txt\",\"w\":300,\"ra\":1.0,\"dl\":5,\"ad\":1}", "hello".getBytes("UTF-8")); // no such folder
		// With ad 2, the test expects a red countdown that reaches 1, and then the object's
		// removal.
		other.write("{\"f\":\"sender\",\"id\":\"obj-1\",\"n\":\"Hello.txt\",\"t\":1,\"w\":300,\"ra\":1.0,\"dl\":5,\"ad\":2}", "hello".getBytes("UTF-8"));
		assertTrue(Flicks.waitFor(() -> svr.numObjects() > 0 && svr.objects.lastElement().getName().equals("Hello.txt")));
		FlickObject received = svr.objects.lastElement();
		assertTrue(Flicks.waitFor(() -> received.getDataFile().length() == 5));
		assertEquals("hello", new String(Files.readAllBytes(received.getDataFile().toPath()), "UTF-8"));
		// The countdown is the first component on the window's glass pane.
		JLabel countdown = (JLabel) ((JPanel) received.getWindow().getGlassPane()).getComponent(0);
		assertTrue(Flicks.waitFor(() -> countdown.isVisible() && countdown.getText().equals("1")));
		assertEquals(Color.RED, countdown.getForeground());
		// When the countdown ends, both the object and its data file must go.
		assertTrue(Flicks.waitFor(() -> svr.objects.isEmpty()));
		assertFalse(received.getDataFile().exists());
	}

	@Test
	public void threadsAskingFirstAllGetOneIdentifier() throws Exception {
		// With the stored identifier removed, every thread below asks as if it were the first.
		Preferences.userNodeForPackage(FlickServer.class).remove("identifier");
		Set<String> ids = ConcurrentHashMap.newKeySet();
		// The barrier releases all eight threads at nearly the same moment, and the set must still
		// end up holding a single identifier.
		CyclicBarrier start = new CyclicBarrier(8);
		List<Thread> threads = new Vector<>();
		for (int i = 0; i < 8; i++) threads.add(new Thread(() -> {
			try {
				start.await();
			} catch (Exception e) {
			}
			ids.add(FlickServer.ourIdentifier());
		}));
		for (Thread t : threads) t.start();
		for (Thread t : threads) t.join();
		assertEquals(1, ids.size());
	}

	@Test
	public void aConnectionToOneselfIsDropped() throws Exception {
		// A handshake that carries our own identifier must make the server close the socket, which
		// the read sees as -1.
		Other self = new Other(new Socket("127.0.0.1", svr.servSock.getLocalPort()));
		self.handshake(FlickServer.ourIdentifier(), "computer");
		assertEquals(-1, self.in.read());
		assertTrue(svr.peers.isEmpty());
	}

	@Test
	public void aPeerGoesWithItsLastConnectionAndSendsOverItsFastest() throws Exception {
		Other one = connect("twice");
		Other two = connect("twice");
		FlickPeerView v = view("twice");
		FlickPeer peer = v.getFlickPeer();
		assertTrue(Flicks.waitFor(() -> peer.connections.size() == 2));
		FlickPeerConnection slow = peer.connections.get(0), fast = peer.connections.get(1);
		// The metrics are set by hand and the current connection is cleared, so checkConnections
		// must choose by metric, and 5 must win over 50.
		slow.metric = 50;
		fast.metric = 5;
		peer.currentConnection = null;
		peer.checkConnections();
		assertSame(fast, peer.currentConnection);
		// The peer and its tile stay while one connection is left and go with the last one.
		one.close();
		assertTrue(Flicks.waitFor(() -> peer.connections.size() == 1));
		assertTrue(Flicks.peerViews().contains(v));
		two.close();
		assertTrue(Flicks.waitFor(() -> !Flicks.peerViews().contains(v) && !svr.peers.contains(peer)));
		try {
			// A cancelled java.util.Timer throws IllegalStateException on schedule, which shows
			// the peer's ping timer was stopped.
			peer.pingTimer.schedule(new TimerTask() { public void run() {} }, 0);
			fail("its ping timer goes on");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void aSendWhileAnotherIsUnderWayFails() throws Exception {
		connect("busy");
		FlickPeer peer = view("busy").getFlickPeer();
		boolean[] failed = new boolean[1];
		// Overrides sendFailed only to record that it was called.
		FlickObject second = new FlickObject() {
			public void sendFailed() { failed[0] = true; }
		};
		// Marks a send as under way without starting one.
		peer.sendingObject = new FlickObject();
		peer.sendObject(second);
		assertTrue(failed[0]);
		// Cleared again before the peer is closed after the test.
		peer.sendingObject = null;
	}
}
