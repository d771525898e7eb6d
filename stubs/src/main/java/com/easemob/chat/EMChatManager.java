// Stand-in for the EaseMob chat SDK's EMChatManager: a small chat service that works inside the
// process. Accounts, nicknames and messages are kept in memory; messages are kept per conversation
// (one conversation for each pair of accounts), so the chat screens, the conversation list and
// the unread count all come from them.
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EMChatManager {

    /** Error code given to EMCallBack.onError when the account or password is wrong. */
    private static final int ERROR_LOGIN = 1;

    private static final EMChatManager instance = new EMChatManager();

    /** account -> password */
    private final Map<String, String> accounts = new HashMap<String, String>();
    /** account -> nickname */
    private final Map<String, String> nicks = new HashMap<String, String>();
    /** pair key -> conversation, in the order the conversations were started */
    private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private String currentUser;

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return instance;
    }

    /** One chat message between two accounts. */
    public static class ChatMessage {
        public final String from;
        public final String to;
        public final String text;
        public final long time;
        private boolean read;

        ChatMessage(String from, String to, String text) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.time = System.currentTimeMillis();
        }
    }

    private static class Conversation {
        final String userA;
        final String userB;
        final List<ChatMessage> messages = new ArrayList<ChatMessage>();

        Conversation(String userA, String userB) {
            this.userA = userA;
            this.userB = userB;
        }

        String other(String user) {
            return user.equals(userA) ? userB : userA;
        }
    }

    private static String pairKey(String a, String b) {
        return a.compareTo(b) < 0 ? a + "\n" + b : b + "\n" + a;
    }

    /** Registers a chat account; fails when the name is empty or already taken. */
    public synchronized void createAccountOnServer(String user, String pwd) throws EaseMobException {
        if (user == null || user.length() == 0) {
            throw new EaseMobException("账号不能为空");
        }
        if (accounts.containsKey(user)) {
            throw new EaseMobException("账号已存在: " + user);
        }
        accounts.put(user, pwd);
    }

    /** Signs in on a background thread; succeeds only for a registered account and its password. */
    public void login(final String user, final String pwd, final EMCallBack callback) {
        new Thread(new Runnable() {
            public void run() {
                boolean ok;
                synchronized (EMChatManager.this) {
                    ok = accounts.containsKey(user) && accounts.get(user).equals(pwd);
                    if (ok) {
                        currentUser = user;
                    }
                }
                if (ok) {
                    callback.onSuccess();
                } else {
                    callback.onError(ERROR_LOGIN, "账号或密码错误");
                }
            }
        }).start();
    }

    /** The conversations are kept in memory, so they are always loaded; nothing to do. */
    public void loadAllConversations() {
    }

    public synchronized boolean updateCurrentUserNick(String nick) {
        if (currentUser == null) {
            return false;
        }
        nicks.put(currentUser, nick);
        return true;
    }

    public synchronized void logout() {
        currentUser = null;
    }

    /** The nickname an account set, or the account itself when it set none. */
    public synchronized String getNick(String user) {
        String nick = nicks.get(user);
        return nick == null || nick.length() == 0 ? user : nick;
    }

    /** Sends a message from the signed-in account; false when nobody is signed in. */
    public synchronized boolean sendMessage(String to, String text) {
        if (currentUser == null) {
            return false;
        }
        String key = pairKey(currentUser, to);
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new Conversation(currentUser, to);
            conversations.put(key, conversation);
        }
        conversation.messages.add(new ChatMessage(currentUser, to, text));
        return true;
    }

    /** The messages between the signed-in account and peer, oldest first. */
    public synchronized List<ChatMessage> getMessages(String peer) {
        List<ChatMessage> result = new ArrayList<ChatMessage>();
        if (currentUser == null) {
            return result;
        }
        Conversation conversation = conversations.get(pairKey(currentUser, peer));
        if (conversation != null) {
            result.addAll(conversation.messages);
        }
        return result;
    }

    /** The peers of the signed-in account's conversations, the latest conversation first. */
    public synchronized List<String> getConversationPeers() {
        List<String> peers = new ArrayList<String>();
        if (currentUser == null) {
            return peers;
        }
        List<Conversation> mine = new ArrayList<Conversation>();
        for (Conversation conversation : conversations.values()) {
            if (currentUser.equals(conversation.userA) || currentUser.equals(conversation.userB)) {
                mine.add(conversation);
            }
        }
        while (!mine.isEmpty()) {
            Conversation latest = mine.get(0);
            for (Conversation conversation : mine) {
                if (lastTime(conversation) > lastTime(latest)) {
                    latest = conversation;
                }
            }
            mine.remove(latest);
            peers.add(latest.other(currentUser));
        }
        return peers;
    }

    private static long lastTime(Conversation conversation) {
        return conversation.messages.get(conversation.messages.size() - 1).time;
    }

    /** Marks the messages peer sent to the signed-in account as read. */
    public synchronized void markAsRead(String peer) {
        for (ChatMessage message : getMessages(peer)) {
            if (message.to.equals(currentUser)) {
                message.read = true;
            }
        }
    }

    /** Unread messages sent to the signed-in account by peer. */
    public synchronized int getUnreadMsgCount(String peer) {
        int count = 0;
        for (ChatMessage message : getMessages(peer)) {
            if (message.to.equals(currentUser) && !message.read) {
                count++;
            }
        }
        return count;
    }

    /** Unread messages sent to the signed-in account, over all its conversations. */
    public synchronized int getUnreadMsgsCount() {
        int count = 0;
        for (String peer : getConversationPeers()) {
            count += getUnreadMsgCount(peer);
        }
        return count;
    }
}
