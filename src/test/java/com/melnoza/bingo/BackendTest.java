/*
 * Checks the register and login calls straight through HttpTool against the server AppTest starts,
 * with no activity involved. A mobile registers once, and posting the same form again is refused.
 * The MD5 of the right password logs in, and its Data parses into a UserEntity with that mobile
 * and group 1. The MD5 of another password is refused with a non-empty Msg.
 */
package com.melnoza.bingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;

import com.melnoza.bingo.entity.UserEntity;
import com.melnoza.bingo.util.HttpTool;
import com.melnoza.bingo.util.MD5;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;

public class BackendTest extends AppTest {

    @Test
    public void registeredUserLogsInWithTheMd5OfItsPasswordAndAWrongOneIsRefused() throws Exception {
        HashMap<String, String> form = new HashMap<String, String>();
        form.put("group_id", "1");
        form.put("mobile", "13800000001");
        form.put("password", MD5.getMD5("secret1"));
        assertEquals("y", new JSONObject(HttpTool.postHttp("API/User/Register", form)).getString("Status"));
        // The same form posted a second time must not answer "y", so a mobile can be registered
        // only once per server.
        assertNotEquals("y", new JSONObject(HttpTool.postHttp("API/User/Register", form)).getString("Status"));

        HashMap<String, String> login = new HashMap<String, String>();
        login.put("mobile", "13800000001");
        login.put("pwd", MD5.getMD5("secret1"));
        login.put("channel_id", "");
        JSONObject reply = new JSONObject(HttpTool.postHttp("API/User/Login", login));
        assertEquals("y", reply.getString("Status"));
        UserEntity user = UserEntity.getInstance(reply.getJSONObject("Data"));
        assertEquals("13800000001", user.getMobile());
        assertEquals(1, user.getGroup_id());

        login.put("pwd", MD5.getMD5("secret2"));
        reply = new JSONObject(HttpTool.postHttp("API/User/Login", login));
        assertNotEquals("y", reply.getString("Status"));
        assertFalse(reply.getString("Msg").isEmpty());
    }
}
