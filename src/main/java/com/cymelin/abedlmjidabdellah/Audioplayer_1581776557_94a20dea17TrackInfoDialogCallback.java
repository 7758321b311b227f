package com.cymelin.abedlmjidabdellah;

/**
 * Fills the player's info fields for one item and then shows dialog 2.
 */
final class Audioplayer_1581776557_94a20dea17TrackInfoDialogCallback implements DialogCallback {
    final AudioItem val$item;
    final Audioplayer_1581776557_94a20dea17 this$0;

    Audioplayer_1581776557_94a20dea17TrackInfoDialogCallback(Audioplayer_1581776557_94a20dea17 player, AudioItem item) {
        this.this$0 = player;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info dialog is prepared.
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoRequest();
        this.this$0.infoFile = this.val$item.file;
        if (trackInfo != null) {
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        } else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoTrackType = this.val$item.trackType;
        this.this$0.updateTrackInfo();
        // The fields and the flag are set before showDialog(2), which needs them.
        this.this$0.showingTrackInfo = true;
        this.this$0.refreshControls();
        this.this$0.showDialog(2);
    }
}
