/*
 * Receives notices when objects arrive or are deleted and when peers appear or disappear.
 */
package com.pelvora.Flick.Network;

import com.pelvora.Flick.UI.FlickObject;

public interface FlickServerListener {

	public void objectAdded(FlickObject fobj);
	public void objectRemoved(FlickObject fobj);
	
	public void peerAdded(FlickPeer peer);
	public void peerRemoved(FlickPeer peer);
	
}
