/*
 * Plays one remote audio URL at a time through a single shared MediaPlayer. playUrl resets the
 * player and prepares it asynchronously, and onPrepared then seeks to startPlayTime and starts
 * playback with the saved speed. A Handler loop polls every 500 ms while playerStatus is PLAYING:
 * it sends progress events, refreshes the notification at most once a second, and rewinds to
 * startPlayTime in verse-repeat mode. pause, stop, onError and onCompletion end that loop by
 * moving playerStatus away from PLAYING. stop resets the player on a background thread, and the
 * next playUrl waits for that thread.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton around one MediaPlayer. playerStatus drives the progress loop, and every event is sent
 * as a local broadcast with action "com.jalbeza.audio" and the event name in the "status" extra.
 */
public class AudioPlayer implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener{
    /**
     * The constructor sets bookId and chapterId to 0; the map is static, so the values are shared
     * by every caller.
     */
    public static final Map<String,Object> paramMap=new HashMap<>();
    public static final int STATUS_IDLE=0;
    public static final int STATUS_PREPARE=1;
    public static final int STATUS_PLAYING=2;
    public static final int STATUS_PAUSED=3;
    private static AudioPlayer globalPlayer=null;

    public static final int REPEAT_MODE_DEFAULT=0;
    public static final int REPEAT_MODE_CHAPTER=1;
    public static final int REPEAT_MODE_VERSE=2;

    public MediaPlayer mediaPlayer;
    public AudioListener audioListener;
    /**
     * One of the STATUS_ constants; the progress loop reposts itself only while this equals
     * STATUS_PLAYING.
     */
    public int playerStatus;
    /**
     * Wall-clock time of the last notification refresh, or of the last startTimer call.
     */
    private long timerStartTime;
    /** play start time in milliseconds. */
    public int startPlayTime;
    /** play end time in milliseconds. */
    public int endPlayTime;
    private Context appContext;
    public String audioUrl;
    /**
     * Only REPEAT_MODE_VERSE changes behaviour in this class.
     */
    public int repeatMode;
    private Thread stopThread;

    private AudioPlayer() {

        paramMap.put("bookId",0);
        paramMap.put("chapterId",0);
        this.playerStatus=STATUS_IDLE;
        try {
            mediaPlayer=new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);

            mediaPlayer.setOnErrorListener(this);
        } catch (Throwable e) {
            Log.e("jalbeza", e.getMessage(), e);
        }
    }

    public static AudioPlayer getInstance() {
        if (globalPlayer==null) {
            globalPlayer = new AudioPlayer();
        }
        return globalPlayer;
    }

    /**
     * Resumes the current player without preparing it again. When startPlayTime is positive it
     * first seeks there, so resuming after a pause jumps back to that point.
     */
    public void play(Context context) {
        this.appContext=context;
        if (this.startPlayTime>0) {
            mediaPlayer.seekTo(this.startPlayTime);
        }

        startPlayer(mediaPlayer, context);

        playerStatus=STATUS_PLAYING;
        startTimer();
    }

    /**
     * setDataSource is only accepted in the idle state, so the player is reset first, whatever an
     * earlier play, prepare, stop or error left it in; a playing or paused player is stopped
     * before. Status becomes PREPARE only after prepareAsync is accepted, and onPrepared then
     * starts playback.
     */
    public void playUrl(Context context, String url) {
        this.audioUrl=url;
        this.appContext=context;
        try {
            // The join keeps a reset still running from stop() from clearing the data source set
            // below.
            if (stopThread!=null) stopThread.join();
        } catch (InterruptedException e) {
            Log.e("jalbeza","wait for stop.",e);
        }
        // stopTimer sets the status to IDLE, which makes the old loop end on its next tick.
        if (isPlaying()||this.playerStatus==STATUS_PAUSED) {
            stopTimer();

            mediaPlayer.stop();
        }
        mediaPlayer.reset();

        try {
            mediaPlayer.setDataSource(url);
            mediaPlayer.prepareAsync();
            playerStatus=STATUS_PREPARE;

            // onAudioStart marks the start of preparing; onAudioStartPlay follows later from
            // onPrepared.
            this.broadcastEvent("onAudioStart",null,null);
        } catch (Throwable err) {
            Log.e("jalbeza","url:"+url,err);
            this.broadcastEvent("onAudioError","errorMessage",err.getMessage());
        }
    }

    /**
     * The caller keeps the progress loop posted, so playback repeats the same span until the mode
     * or status changes.
     */
    void repeatVerse() {
        mediaPlayer.seekTo(this.startPlayTime);
        mediaPlayer.start();
        playerStatus=STATUS_PLAYING;
    }

    private synchronized void startTimer() {
        timerStartTime=System.currentTimeMillis();
        // new Handler() binds to the calling thread's Looper, so the loop runs on that thread, and
        // the thread must have a Looper.
        final Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPlaying()) {
                    int position=mediaPlayer.getCurrentPosition();

                    int duration=mediaPlayer.getDuration();
                    if (duration<=0){
                        playerStatus=STATUS_IDLE;
                        return;
                    }

                    // Example: position 90000 and duration 180000 give progress 50 and the text
                    // "1:30/3:0". Minutes wrap at 60 and seconds are not zero-padded, so 65000 ms
                    // shows as 1:5.
                    long progress=position*100/duration;
                    int total_m=duration/(60*1000)%60;
                    int total_s=duration/1000%60;


                    int current_m=(position)/(60*1000)%60;
                    int current_s=(position)/1000%60;
                    String timeText=current_m+":"+current_s+"/"+total_m+":"+total_s;
                    long newStartTime=System.currentTimeMillis();
                    // Because timerStartTime is reset on each refresh, delta is the time since the
                    // last refresh, not the time since playback began.
                    long delta=newStartTime-timerStartTime;
                    // refresh the notification at most once per second
                    if (delta>=1000){
                        timerStartTime=newStartTime;
                        MediaNotificationManager.getInstance(false).updateProgress(appContext,(int)progress,timeText);
                    }

                    broadcastEvent("onAudioProgress",null,null);
                    if (position>endPlayTime&&repeatMode==REPEAT_MODE_VERSE) {
                        Log.e("jalbeza","position:"+position+" start:"+startPlayTime);
                        repeatVerse();
                        handler.postDelayed(this,500);
                    } else {
                        // Ends the loop when delta exceeds the span from startPlayTime to the end.
                        // For example, duration 60000 and startPlayTime 59500 stop it once delta
                        // is over 500.
                        if (delta>(duration-startPlayTime)) {
                            playerStatus=STATUS_IDLE;
                        } else {
                            handler.postDelayed(this,500);
                        }
                    }

                }
            }
        },0);
    }

    /**
     * Only changes the status; the pending runnable sees it and stops reposting.
     */
    private void stopTimer() {
        playerStatus=STATUS_IDLE;
    }

    public boolean isPlaying() {
        return playerStatus==STATUS_PLAYING;
    }

    public boolean isPaused() {
        return playerStatus==STATUS_PAUSED;
    }

    public void pause() {
        stopTimer();
        mediaPlayer.pause();
        playerStatus=STATUS_PAUSED;
        broadcastEvent("onAudioPause",null,null);
    }

    /**
     * Both calls share one try, so if stop() throws, reset() is skipped and the error is only
     * logged.
     */
    public void resetMediaPlayer() {
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
        } catch (Throwable t) {
            Log.e("jalbeza","stop media player.",t);
        }
    }

    /**
     * The reset runs on a separate thread, so the IDLE status and onAudioStop are published before
     * the reset has finished; a following playUrl waits for it.
     */
    public void stop() {
        this.audioUrl=null;
        stopTimer();
        stopThread=new Thread() {
            @Override
            public void run() {
                try {
                    AudioPlayer.this.resetMediaPlayer();
                } catch (Exception err){
                }
            }
        };
        stopThread.start();
        playerStatus=STATUS_IDLE;
        broadcastEvent("onAudioStop",null,null);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false would make MediaPlayer also call the completion listener, so the
        // listener is removed first to keep onCompletion from running after an error.
        stopTimer();
        mediaPlayer.setOnCompletionListener(null);
        broadcastEvent("onAudioError","errorMessage","Error:what:"+what+" extra:"+extra+", "+audioUrl);
        playerStatus=STATUS_IDLE;
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        if (startPlayTime>0) {
            player.seekTo(startPlayTime);
        }

        broadcastEvent("onAudioStartPlay",null,null);
        playerStatus=STATUS_PLAYING;
        startTimer();

        startPlayer(player, appContext);
    }

    void startPlayer(MediaPlayer mp, Context ct) {
        // PARTIAL_WAKE_LOCK keeps the CPU running while playback continues with the screen off.
        // The completion listener is attached here because onError may have removed it.
        mp.setWakeMode(ct, PowerManager.PARTIAL_WAKE_LOCK);
        mp.setOnCompletionListener(this);
        mp.start();
        setAudioSpeed(ct, mp);
    }

    public void setAudioSpeed(Context context, MediaPlayer mediaPlayer) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                SharedPreferences sharedPreferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                String speed = sharedPreferences.getString("audio_speed_key", "1X");
                // A stored value such as "1.5X" becomes 1.5. A value that cannot be parsed is
                // logged, and the speed stays unchanged.
                float playerSpeed = Float.parseFloat(speed.replaceAll("X", ""));
                final PlaybackParams playbackParameter = mediaPlayer.getPlaybackParams();
                playbackParameter.setSpeed(playerSpeed);
                mediaPlayer.setPlaybackParams(playbackParameter);
            } catch (Throwable t) {
                Log.e("jalbeza", "set player params error.", t);
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {

        stopTimer();
        this.mediaPlayer.stop();
        this.mediaPlayer.reset();

        playerStatus=STATUS_IDLE;
        if (audioListener!=null) {
            audioListener.onAudioCompletion();
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {

        broadcastEvent("onBufferProgress","percent",percent);
    }

    /**
     * Nothing is sent until play or playUrl has set appContext. Integer values travel as int
     * extras and other values as strings; a null name or value sends the event with no extra.
     */
    void broadcastEvent(String event, String dataName, Object dataValue) {
        if (appContext!=null) {
            Intent intent=new Intent();
            intent.setAction("com.jalbeza.audio");
            intent.putExtra("status",event);
            if (dataName!=null&&dataValue!=null) {
                if (dataValue instanceof Integer) {
                    intent.putExtra(dataName, (Integer) dataValue);
                } else {
                    intent.putExtra(dataName, dataValue.toString());
                }
            }
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }


}
