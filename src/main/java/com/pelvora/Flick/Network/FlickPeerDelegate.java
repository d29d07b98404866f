/*
 * Callbacks from a FlickPeer; the sending ones fire at start, after each chunk, and at finish or
 * failure.
 */
package com.pelvora.Flick.Network;

import com.pelvora.Flick.UI.FlickObject;

public interface FlickPeerDelegate {

	public void peerConnected(FlickPeer peer);
	public void peerDisconnected(FlickPeer peer);
	
	public void peerGotObject(FlickObject obj);
	
	public void peerStartedSending(FlickObject obj);
	public void peerSendingProgress(FlickObject obj, long amount, long total);
	public void peerSendingFinished(FlickObject obj);
	
}
