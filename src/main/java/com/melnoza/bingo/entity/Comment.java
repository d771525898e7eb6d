/*
 * A comment built from a JSON object by getInstance and then only read through getters.
 */
package com.melnoza.bingo.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A comment on a case or a say post. reply_user_name is the user it answers; "" or "null" for a
 * plain comment.
 */
public class Comment {

    private int user_id;
    private String user_name;
    private String faceimg;
    private String vip;
    private String content;
    private String reply_user_name;

    public static Comment getInstance(JSONObject obj) throws JSONException {
        Comment comment = new Comment();
        comment.user_id = obj.getInt("user_id");
        comment.user_name = obj.getString("user_name");
        comment.faceimg = obj.getString("faceimg");
        comment.vip = obj.getString("vip");
        comment.content = obj.getString("content");
        // optString gives "" when the key is missing, but a JSON null comes back as the text
        // "null". That is why both values must be checked to tell a plain comment from a reply.
        comment.reply_user_name = obj.optString("reply_user_name");
        return comment;
    }

    public int getUser_id() {
        return user_id;
    }

    public String getUser_name() {
        return user_name;
    }

    public String getFaceimg() {
        return faceimg;
    }

    public String getVip() {
        return vip;
    }

    public String getContent() {
        return content;
    }

    public String getReply_user_name() {
        return reply_user_name;
    }
}
