/*
 * Fills the player's track-info fields from a fetched TrackInfo plus the item's title and file
 * path, then marks the dialog shown, refreshes the controls and shows dialog 2 after removing
 * dialog 3.
 */
package com.cymelin.abedlmjidabdellah;

final class TrackInfoDialogCallback implements DialogCallback {
	private final AudioItem audioItem;
	final Audioplayer_1581776620_a2de2f8868 player;

	TrackInfoDialogCallback(final Audioplayer_1581776620_a2de2f8868 player,
			final AudioItem item) {
		this.player = player;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.player.removeDialog(3);
		this.player.stopTrackInfoRequest();
		this.player.infoTitle = this.audioItem.title;
		// A null result blanks artist, album and genre; the comment is blank in both cases.
		if (trackInfo != null) {
			this.player.infoArtist = trackInfo.artist;
			this.player.infoAlbum = trackInfo.album;
			this.player.infoGenre = trackInfo.genre;
		} else {
			this.player.infoArtist = "";
			this.player.infoAlbum = "";
			this.player.infoGenre = "";
		}
		this.player.infoComment = "";
		this.player.infoPath = this.audioItem.file;
		this.player.updateTrackInfo();
		// Set before showDialog(2). Unlike ShowTrackInfoDialogRunnable, refreshControls runs after the
		// fields are filled.
		this.player.trackInfoDialogShown = true;
		this.player.refreshControls();
		this.player.showDialog(2);
	}
}
