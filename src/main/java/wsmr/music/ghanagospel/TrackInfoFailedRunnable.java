/*
 * Runs on the owner's UI thread after a failed track-info lookup and shows a long toast.
 */
package wsmr.music.ghanagospel;

import android.widget.Toast;

final class TrackInfoFailedRunnable
    implements Runnable
{
  final Radio87168 owner;

  TrackInfoFailedRunnable(Radio87168 radio)
  {
    owner = radio;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    // Dialog 3 is closed before the message.
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
