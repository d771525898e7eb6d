// Stand-in for the EaseMob chat demo's conversation list: the signed-in account's conversations
// kept by the in-process EMChatManager, each with its peer, last message and unread count;
// tapping one opens ChatActivity with the peer in the extra "userId". Built in code, without
// resources.
package com.easemob.chatuidemo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {

    private final List<String> peers = new ArrayList<String>();
    private final List<String> rows = new ArrayList<String>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra("userId", peers.get(position));
                startActivity(intent);
            }
        });
        TextView empty = new TextView(this);
        empty.setText("暂无会话");
        empty.setGravity(Gravity.CENTER);
        root.addView(list);
        root.addView(empty);
        list.setEmptyView(empty);
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMChatManager manager = EMChatManager.getInstance();
        peers.clear();
        rows.clear();
        for (String peer : manager.getConversationPeers()) {
            List<EMChatManager.ChatMessage> messages = manager.getMessages(peer);
            String row = manager.getNick(peer);
            int unread = manager.getUnreadMsgCount(peer);
            if (unread > 0) {
                row += "  (" + unread + "条未读)";
            }
            row += "\n" + messages.get(messages.size() - 1).text;
            peers.add(peer);
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }
}
