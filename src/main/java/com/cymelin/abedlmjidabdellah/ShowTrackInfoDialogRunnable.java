/*
 * Fills the player's track-info fields from the audio item alone, title and file path, then
 * removes dialog 3, sets the shown flag and shows dialog 2.
 */
package com.cymelin.abedlmjidabdellah;

final class ShowTrackInfoDialogRunnable implements Runnable {
	private final AudioItem audioItem;
	final Audioplayer_1581776620_a2de2f8868 player;

	ShowTrackInfoDialogRunnable(final Audioplayer_1581776620_a2de2f8868 player, final AudioItem item) {
		this.player = player;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.player.removeDialog(3);
		this.player.stopTrackInfoRequest();
		this.player.refreshControls();
		this.player.infoTitle = this.audioItem.title;
		// Blanking these keeps values from an earlier track out of the dialog.
		this.player.infoArtist = "";
		this.player.infoAlbum = "";
		this.player.infoGenre = "";
		this.player.infoComment = "";
		this.player.infoPath = this.audioItem.file;
		this.player.updateTrackInfo();
		this.player.trackInfoDialogShown = true;
		this.player.showDialog(2);
	}
}
