package com.pelvora.Flick.UI;

/**
 * Receives notice after an object has been removed from the UI.
 */
public interface FlickObjectDelegate {

	/**
	 * Sent when an object is deleted from the UI
	 * @param obj The object that was deleted
	 */
	public void objectDeleted(FlickObject obj);
}
