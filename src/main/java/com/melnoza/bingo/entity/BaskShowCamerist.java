/*
 * Plain holder of a task ID, user ID, taskuser number and user name, built from JSON by
 * getInstance. Unlike most records here, it does not implement Serializable.
 */
package com.melnoza.bingo.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class BaskShowCamerist{
  private int TaskId;
  private int UserId;
  private int taskuser;
  private String user_name;

public BaskShowCamerist(){}
  
public BaskShowCamerist(int taskId, int userId, int taskuser,
		String user_name) {
	super();
	TaskId = taskId;
	UserId = userId;
	this.taskuser = taskuser;
	this.user_name = user_name;
}

public int getTaskId() {
	return TaskId;
}

public void setTaskId(int taskId) {
	TaskId = taskId;
}

public int getUserId() {
	return UserId;
}

public void setUserId(int userId) {
	UserId = userId;
}

public int getTaskuser() {
	return taskuser;
}

public void setTaskuser(int taskuser) {
	this.taskuser = taskuser;
}

public String getUser_name() {
	return user_name;
}

public void setUser_name(String user_name) {
	this.user_name = user_name;
}

/**
 * All four keys are required. A missing key, or a non-integer value for an int key, throws
 * JSONException out of this method.
 */
public static BaskShowCamerist getInstance(JSONObject ob) throws JSONException{
	return new BaskShowCamerist(ob.getInt("TaskId"), ob.getInt("UserId"), ob.getInt("taskuser"), ob.getString("user_name"));
 }
}
