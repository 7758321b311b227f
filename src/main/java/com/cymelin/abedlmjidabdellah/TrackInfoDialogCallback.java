package com.cymelin.abedlmjidabdellah;

/**
 * Fills the info fields from a fetched TrackInfo and shows dialog 2 after removing dialog 3.
 */
final class TrackInfoDialogCallback implements DialogCallback {
	private final AudioItem audioItem;
	final Audioplayer_1581776620_a2de2f8868 this$0;

	TrackInfoDialogCallback(final Audioplayer_1581776620_a2de2f8868 trackInfoDialogCallback,
			final AudioItem item) {
		this.this$0 = trackInfoDialogCallback;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoRequest();
		this.this$0.infoTitle = this.audioItem.title;
		// A null trackInfo leaves artist, album and genre as "" rather than null.
		if (trackInfo != null) {
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoGenre = trackInfo.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.audioItem.file;
		this.this$0.updateTrackInfo();
		// Set before showDialog(2). Unlike ShowTrackInfoDialogRunnable, refreshControls runs after the
		// fields are filled.
		this.this$0.trackInfoDialogShown = true;
		this.this$0.refreshControls();
		this.this$0.showDialog(2);
	}
}
