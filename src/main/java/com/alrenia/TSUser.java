/*
 * Holds the state of one TeamSpeak client. The clientId and uid are fixed at construction, while
 * the nickname, channel, talk power and every status flag are plain mutable fields that callers
 * update through setters. Only setAway carries any logic: turning away off also clears the stored
 * away message.
 */
package com.alrenia;

public class TSUser {
    private final int clientId;
    private final String uid;
    private String nickname;
    private int channelId;
    private boolean talking;
    private boolean isSelf;
    private boolean muted;
    private boolean hardwareMuted;
    private boolean deafened;
    private boolean hardwareDeafened;
    private boolean away;
    private String awayMessage;
    private int talkPower;
    private boolean isTalker;
    private boolean query;

    /**
     * Every boolean flag starts false, talkPower starts at 0 and awayMessage starts null until a
     * setter changes them.
     */
    public TSUser(int clientId, String uid, String nickname, int channelId) {
        this.clientId = clientId;
        this.uid = uid;
        this.nickname = nickname;
        this.channelId = channelId;
    }

    // Getters
    public int getClientId() { return clientId; }
    public String getUid() { return uid; }
    public String getNickname() { return nickname; }
    public int getChannelId() { return channelId; }
    public boolean isTalking() { return talking; }
    public boolean isSelf() { return isSelf; }
    public boolean isMuted() { return muted; }
    public boolean isHardwareMuted() { return hardwareMuted; }
    public boolean isDeafened() { return deafened; }
    public boolean isHardwareDeafened() { return hardwareDeafened; }
    public boolean isAway() { return away; }
    public String getAwayMessage() { return awayMessage; }

    public int getTalkPower() { return talkPower; }

    public boolean isTalker() { return isTalker; }

    public boolean isQuery() { return query; }

    // Setters
    public void setNickname(String nickname) { this.nickname = nickname; }
    public void setChannelId(int channelId) { this.channelId = channelId; }
    public void setTalking(boolean talking) { this.talking = talking; }
    public void setSelf(boolean self) { this.isSelf = self; }
    public void setMuted(boolean muted) { this.muted = muted; }
    public void setHardwareMuted(boolean hardwareMuted) { this.hardwareMuted = hardwareMuted; }
    public void setDeafened(boolean deafened) { this.deafened = deafened; }
    public void setHardwareDeafened(boolean hardwareDeafened) { this.hardwareDeafened = hardwareDeafened; }
    /**
     * setAway(false) also clears awayMessage, so a message stored before this call in the same
     * update is lost. setAway(true) leaves the message untouched, so a message set earlier or
     * later both survive.
     */
    public void setAway(boolean away) {
        this.away = away;
        if (!away) this.awayMessage = null;
    }
    /**
     * A message can be stored while away is false; it stays until the next setAway(false).
     */
    public void setAwayMessage(String awayMessage) { this.awayMessage = awayMessage; }

    public void setTalkPower(int talkPower) { this.talkPower = talkPower; }

    public void setTalker(boolean talker) { this.isTalker = talker; }

    public void setQuery(boolean query) { this.query = query; }
}
