/*
 * Takes a track's tags and copies them, along with the item's title and description, into the
 * owner's track-info fields, then shows dialog 2. Unlike TrackInfoDescriptionRunnable, it locks
 * orientation just before showDialog rather than right after setOrientationFromPrefs.
 */
package com.miletia.trainsound.trainhorn;

final class TrackInfoTagsListener implements TrackTagsListener {
final Audio443124 owner;
final AudioItem item;

TrackInfoTagsListener(Audio443124 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
@Override
public final void onTrackTags(TrackTags tags) {
// Dialog 3 is removed before dialog 2 is shown.
owner.removeDialog(3);
owner.setOrientationFromPrefs();								
owner.trackInfoTitle = item.title;
// When there are no tags, the fields are cleared so values from an earlier track are not shown.
if(tags != null) {
owner.trackInfoArtist = tags.artist;
owner.trackInfoAlbum = tags.album;
owner.trackInfoYear = tags.year;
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
