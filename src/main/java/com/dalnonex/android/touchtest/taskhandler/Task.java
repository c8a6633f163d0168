/*
 * Value object for one controller task. Its name decides how it is routed, its numeric ID goes
 * into responses, and it carries the owning session ID. Its untyped data depends on the name: a
 * session type String for "initiate", or a map with "params" for "openApp".
 */
package com.dalnonex.android.touchtest.taskhandler;

public class Task {
	private String name;

	private Object data;
	private long id;
	private String sessionID;

	public Task() {
	}

	public Task(String name, Object data, long id, String sessionID) {
		this.name = name;
		this.data = data;
		this.id = id;
		this.sessionID = sessionID;
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getData() {
		return this.data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public long getID() {
		return this.id;
	}

	public void setID(long id) {
		this.id = id;
	}

	public String getSessionID() {
		return this.sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[");
		builder.append("name: " + this.getName());
		builder.append("id: " +	this.getID());
		builder.append("sessionID: " + this.getSessionID());
		builder.append("data: " + this.getData());
		builder.append("]");
		return builder.toString();
	}
}
