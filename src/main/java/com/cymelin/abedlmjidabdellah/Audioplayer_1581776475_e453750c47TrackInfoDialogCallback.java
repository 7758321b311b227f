/*
 * Callback that, once track info arrives, closes dialog 3, stops the pending request, fills the
 * player's info fields from the item and the returned TrackInfo, then refreshes the controls and
 * shows dialog 2.
 */
package com.cymelin.abedlmjidabdellah;

final class Audioplayer_1581776475_e453750c47TrackInfoDialogCallback implements DialogCallback {
	
  final Audioplayer_1581776475_e453750c47 outer;

	final AudioItem item;

	Audioplayer_1581776475_e453750c47TrackInfoDialogCallback(Audioplayer_1581776475_e453750c47 audioplayer,
	    AudioItem audioitem) {
    outer = audioplayer;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    outer.removeDialog(3);
    outer.stopTrackInfoRequest();
    outer.infoTitle = item.title;
    // A null TrackInfo leaves artist, album and genre as empty strings rather than null.
    if (trackinfo != null) {
      outer.infoArtist = trackinfo.artist;
      outer.infoAlbum = trackinfo.album;
      outer.infoGenre = trackinfo.genre;
    } else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.updateTrackInfo();
    outer.showTrackInfo = true;
    outer.refreshControls();
    outer.showDialog(2);
  }
}
