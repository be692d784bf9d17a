// Stand-in for EaseUI's EaseUser: a chat contact.
package com.hyphenate.easeui.domain;

public class EaseUser {
    private final String username;
    private String nick, avatar, initialLetter;

    public EaseUser(String username) {
        this.username = username;
    }

    public String getUsername() { return username; }

    public String getNick() { return nick == null ? username : nick; }

    public void setNick(String nick) { this.nick = nick; }

    public void setAvatar(String avatar) { this.avatar = avatar; }

    public void setInitialLetter(String initialLetter) { this.initialLetter = initialLetter; }
}
