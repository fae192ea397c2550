/*
 * Shows the track-info dialog for an item whose stream gave no details. On the owner's UI thread
 * it closes dialog 3 and clears the pending lookup. It then fills in the item's title and
 * description with empty stream fields, and opens dialog 2.
 */
package wsmr.music.ghanagospel;

final class TrackInfoEmptyRunnable
    implements Runnable
{
  final Radio87168 owner;
  final AudioItem audioItem;

  TrackInfoEmptyRunnable(Radio87168 radio, AudioItem item)
  {
    owner = radio;
    audioItem = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetPendingTrackInfo();
    // The dialog is prepared before the fields are filled.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
