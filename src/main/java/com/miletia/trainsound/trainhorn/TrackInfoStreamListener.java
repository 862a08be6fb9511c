/*
 * Links a stream status lookup to the owner. Parsed info goes to showTrackInfo together with the
 * item given at construction, and only the two listed status codes record the URL in
 * lastBadHtmlUrl.
 */
package com.miletia.trainsound.trainhorn;

final class TrackInfoStreamListener implements StreamInfoTask.Listener {
final Audio443124 owner;
final AudioItem item;

TrackInfoStreamListener(Audio443124 owner, AudioItem item) {
this.owner = owner;
this.item = item;
}
@Override
public final void onStreamInfo(ShoutcastInfo info) {
owner.showTrackInfo(item, info);
}

@Override
public final void onResponse(String url, int statusCode) {
// Only status codes -3 and -1 record the URL. Every other code leaves lastBadHtmlUrl as it was.
if(statusCode == -3 || statusCode == -1) {
owner.lastBadHtmlUrl = url;
}
}
}
