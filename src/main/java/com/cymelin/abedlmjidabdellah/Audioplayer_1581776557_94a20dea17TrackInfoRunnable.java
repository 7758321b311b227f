package com.cymelin.abedlmjidabdellah;

/**
 * Shows the info dialog for the item with every text field blank.
 */
final class Audioplayer_1581776557_94a20dea17TrackInfoRunnable implements Runnable {
    final AudioItem val$item;
    final Audioplayer_1581776557_94a20dea17 this$0;

    Audioplayer_1581776557_94a20dea17TrackInfoRunnable(Audioplayer_1581776557_94a20dea17 player, AudioItem item) {
        this.this$0 = player;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        // Here refreshControls runs before the fields are filled, while the dialog callback runs it
        // after.
        this.this$0.refreshControls();
        this.this$0.infoFile = this.val$item.file;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoTrackType = this.val$item.trackType;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
