package com.miletia.trainsound.trainhorn;

final class Audio443124$17 implements TrackTagsListener {
final Audio443124 owner;
final AudioItem item;

Audio443124$17(Audio443124 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
@Override
public final void onTrackTags(TrackTags track) {
// Dialog 3 is removed before dialog 2 is shown.
owner.removeDialog(3);
owner.setOrientationFromPrefs();								
owner.trackInfoTitle = item.title;
// When there are no tags, the fields are cleared so values from an earlier track are not shown.
if(track != null) {
owner.trackInfoArtist = track.artist;
owner.trackInfoAlbum = track.album;
owner.trackInfoYear = track.year;
} else {
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
}
// Always empty here, whether or not tags were found.
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
owner.updatePlayingIndicator();
owner.showingTrackInfo = true;
owner.lockOrientation();
owner.showDialog(2);
}

}
