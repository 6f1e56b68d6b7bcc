/*
 * Plays a local video file with standard media controls and closes itself when playback ends. The
 * file path comes from the videouri extra. If no file exists at that path, the activity finishes
 * before anything is shown.
 */
package com.velterex.ccs.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velterex.ccs.R;
import com.velterex.ccs.util.CCSLog;

import java.io.File;

public class PlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.player_activity);
        final Intent intent = getIntent();

        // getExtras must be non-null and videouri set, since the path is used directly to build a
        // File.
        String strFile = intent.getExtras().getString("videouri");
        final VideoView videoview = (VideoView) findViewById(R.id.surfaceViewFrame);

        File file = new File(strFile);
        if (!file.exists()) {
            this.finish();
            return;
        }
        // Playback is requested here, and start is called again on the MediaPlayer once it is
        // prepared; a later video size change restarts it as well.
        videoview.setVideoURI(Uri.fromFile(file));

        videoview.start();

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoview);
        videoview.setMediaController(mediaController);

        videoview.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                mp.start();

                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                        mp.start();
                    }
                });
            }
        });
        // Reaching the end of the video closes the activity and returns to the caller.
        videoview.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                finish();
            }
        });

        CCSLog.d("CCS", "TripActivity Finished");
    }
}
