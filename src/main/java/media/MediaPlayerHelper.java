/*
 * Plays audio from a URL with one Android MediaPlayer at a time and tells an optional listener
 * whether playback is on or off. play replaces the player and starts it once preparation finishes,
 * and completion calls stop. pause and stop report false. Exceptions from the player are printed,
 * not thrown.
 */
package media;

import android.media.MediaPlayer;

public class MediaPlayerHelper {

    public MediaPlayer player;
    public PlaybackListener listener;

    public interface PlaybackListener {
        void onPlaybackChanged(boolean playing);
    }

    public void setListener(PlaybackListener listener) {
        this.listener = listener;
        // The new listener is told at once that nothing is playing, even if a player is running; a
        // null listener throws here.
        listener.onPlaybackChanged(false);
    }

    public void pause() {
        try {
            if(player != null) {
                player.pause();
                if(listener != null) {
                    listener.onPlaybackChanged(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        try {
            if(player != null) {
                player.stop();
                // reset returns the player to idle; a later play releases it and creates a new
                // one.
                player.reset();
                if(listener != null) {
                    listener.onPlaybackChanged(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void play(String url) {
        try {
            // Any previous player is released first, so it stops and frees its resources.
            if (player != null) {
                player.release();
            }
            // If setDataSource or prepareAsync throws, the exception is printed and player keeps
            // the new, unprepared object.
            player = new MediaPlayer();
            player.setDataSource(url);
            // Preparation is asynchronous, and start runs on the prepared callback on the player
            // that was prepared.
            player.prepareAsync();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    player.start();
                }
            });
            // The listener hears true as soon as preparation begins, before playback has actually
            // started.
            if(listener != null) {
                listener.onPlaybackChanged(true);
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // At the end of the media the helper stops and resets the player and tells the
                    // listener false.
                    stop();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        try {
            if(player == null) {
                return  false;
            }
            // Any exception from the player is read as not playing.
            return player.isPlaying();
        } catch (Exception e) {
            return false;
        }
    }
}
