/*
 * Receives the looked-up TrackDetails for an item and closes dialog 3. It clears the pending
 * lookup, fills the owner's track fields from the item and the details, and opens dialog 2.
 */
package wsmr.music.ghanagospel;

final class TrackInfoLoadedCallback implements TrackDetailsListener
{
  final Radio87168 owner;
  final AudioItem audioItem;

  TrackInfoLoadedCallback(Radio87168 radio, AudioItem item)
  {
    owner = radio;
    audioItem = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails details)
  {
    owner.removeDialog(3);
    owner.resetPendingTrackInfo();
    owner.trackInfoTitle = audioItem.title;

    // Null details give empty artist, album and year rather than nulls.
    if (details != null)
    {
      owner.trackInfoArtist = details.artist;
      owner.trackInfoAlbum = details.album;
      owner.trackInfoYear = details.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }

    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    // The dialog is prepared only after the fields and views are updated.
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
