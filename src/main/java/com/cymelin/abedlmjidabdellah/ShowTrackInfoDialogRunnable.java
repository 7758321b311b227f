package com.cymelin.abedlmjidabdellah;

/**
 * Shows dialog 2 with only title and path. The other fields are set to "" so values from a
 * previous track do not remain.
 */
final class ShowTrackInfoDialogRunnable implements Runnable {
	private final AudioItem audioItem;
	final Audioplayer_1581776620_a2de2f8868 this$0;

	ShowTrackInfoDialogRunnable(final Audioplayer_1581776620_a2de2f8868 runnable, final AudioItem item) {
		this.this$0 = runnable;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoRequest();
		this.this$0.refreshControls();
		this.this$0.infoTitle = this.audioItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoPath = this.audioItem.file;
		this.this$0.updateTrackInfo();
		this.this$0.trackInfoDialogShown = true;
		this.this$0.showDialog(2);
	}
}
