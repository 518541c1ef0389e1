/*
 * Handles taps on one voice chat message row by playing its local audio file and animating the
 * row's icon. The static playing and current fields are shared by all instances, so only one clip
 * plays at a time. A tap during playback stops the current clip; if the tapped message id matches
 * the id stored on the host page (extraInfo for single chats, groupName otherwise), that tap only
 * stops it. The activity must be a ChatPage for Chat messages and a GroupChatPage otherwise, or
 * the casts fail.
 */
package com.velnebex.guidemaster.page.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.easemob.chat.EMChatDB;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.ChatPage;
import com.velnebex.guidemaster.page.GroupChatPage;

import java.io.File;

/**
 * 语音播放器
 * 
 */
public final class VoicePlayer implements View.OnClickListener {

    /**
     * Shared across instances: set true just before start and false in stopPlaying.
     */
    public static boolean playing  = false;
    /**
     * The instance that last started playback; any instance's onClick calls its stopPlaying.
     */
    public static VoicePlayer current = null;

    EMMessage              message;
    Activity               activity;
    ImageView              voiceIcon;
    ImageView              unreadBadge;
    VoiceMessageBody       body;
    /**
     * Stays null until playFile starts the icon animation, so stopPlaying must only follow a
     * successful start.
     */
    private AnimationDrawable animation = null;
    private EMMessage.ChatType chatType;
    MediaPlayer            player       = null;
    private BaseAdapter    adapter;

    public VoicePlayer(EMMessage message, ImageView icon, ImageView unreadBadge, BaseAdapter adapter, Activity activity) {
        this.message = message;
        // The message must carry a VoiceMessageBody or this cast throws.
        this.body = (VoiceMessageBody)message.getBody();
        this.unreadBadge = unreadBadge;
        this.adapter = adapter;
        this.voiceIcon = icon;
        this.activity = activity;
        chatType = message.getChatType();
    }

    private void playFile(String file) {
        File f = new File(file);
        // A missing file does nothing. Otherwise the message id is first stored on the host page,
        // where onClick compares it to detect a repeat tap.
        if (f.exists()) {
            // 取message的唯一标识
            if(message.getChatType() == EMMessage.ChatType.Chat){
                ((ChatPage)activity).extraInfo = message.getMsgId();
            }else {
                ((GroupChatPage)activity).groupName = message.getMsgId();
            }
            
            AudioManager audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
            player = new MediaPlayer();
            // The chat speaker option picks the route: speakerphone in normal mode on the ring
            // stream, or earpiece in in-call mode on the voice-call stream.
            if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                player.setAudioStreamType(AudioManager.STREAM_RING);
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

            // Exceptions from setDataSource, prepare or start are caught and ignored, so a failure
            // before start leaves playing unset.
            try {
                player.setDataSource(file);
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer p) {
                        // Releasing and nulling the player first makes stopPlaying skip stop and
                        // release on a player that is already released.
                        player.release();
                        player = null;
                        stopPlaying();
                    }

                });
                playing = true;
                current = this;
                player.start();
                if (message.direct == EMMessage.Direct.RECEIVE) {
                    voiceIcon.setImageResource(R.anim.voice_from_icon);
                } else {
                    voiceIcon.setImageResource(R.anim.voice_to_icon);
                }
                // The cast requires the voice_from_icon and voice_to_icon resources to be
                // animation drawables.
                animation = (AnimationDrawable)voiceIcon.getDrawable();
                animation.start();

                try {
                    // Runs only the first time a received message is played. The badge is hidden
                    // and the database ack updated only when the badge is visible.
                    if (!message.isAcked && message.direct == EMMessage.Direct.RECEIVE) {
                        message.isAcked = true;
                        // 听了该音频文件，发送已读回执
                        if (unreadBadge != null && unreadBadge.getVisibility() == View.VISIBLE) {
                            unreadBadge.setVisibility(View.INVISIBLE);
                            EMChatDB.getInstance().updateMessageAck(message.getMsgId(), true);
                        }
                        // Read receipts are sent for every chat type except group chats.
                        if (chatType != EMMessage.ChatType.GroupChat) {
                            EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                        }
                    }
                } catch (Exception e) {
                    // Any failure resets isAcked so the next play tries again.
                    message.isAcked = false;
                }
            } catch (Exception e) {
            }
        }
    }

    public void stopPlaying() {
        animation.stop();
        if (message.direct == EMMessage.Direct.RECEIVE) {
            voiceIcon.setImageResource(R.drawable.chatfrom_voice_playing);
        } else {
            voiceIcon.setImageResource(R.drawable.chatto_voice_playing);
        }
        if (player != null) {
            player.stop();
            player.release();
        }
        ((AudioManager)activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        playing = false;
        // Clearing the page marker keeps a later tap from matching this message as the one
        // playing.
        if(message.getChatType() == EMMessage.ChatType.Chat){
            ((ChatPage)activity).extraInfo = null;
        }else {
            ((GroupChatPage)activity).groupName = null;
        }
        // Refreshes the list so rows are redrawn after playback ends.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (playing) {
            if(message.getChatType() == EMMessage.ChatType.Chat){
                if(((ChatPage)activity).extraInfo != null && ((ChatPage)activity).extraInfo.equals(message.getMsgId())){
                    current.stopPlaying();
                    return;
                }
            }else if(((GroupChatPage)activity).groupName != null  && ((GroupChatPage)activity).groupName.equals(message.getMsgId())){
                current.stopPlaying();
                return;
            }
            // A tap on a different message stops the clip that is playing, then falls through to
            // play this one.
            current.stopPlaying();
        } 

        // Sent messages play their local file without a status check; received ones play only with
        // SUCCESS status and an existing file.
        if (message.direct == EMMessage.Direct.SEND) {
            playFile(body.getLocalUrl());
        } else {
            if (message.status == EMMessage.Status.SUCCESS) {
                File file = new File(body.getLocalUrl());
                if (file.exists() && file.isFile())
                    playFile(body.getLocalUrl());
                else {
                    System.err.println("file not exist");
                }

            } else if (message.status == EMMessage.Status.INPROGRESS) {
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "正在下载语音，稍后点击", 0).show();
            } else if (message.status == EMMessage.Status.FAIL) {
                Toast.makeText(activity, "正在下载语音，稍后点击", 0).show();
                // After a failed download, asyncFetchMessage is called on a background thread, and
                // onPostExecute then refreshes the adapter on the main thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        EMChatManager.getInstance().asyncFetchMessage(message);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        adapter.notifyDataSetChanged();
                    }

                }.execute();
            }

        }
    }
}
