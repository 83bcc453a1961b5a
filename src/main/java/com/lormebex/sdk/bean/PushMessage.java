package com.lormebex.sdk.bean;

/**
 * A message fetched by the push service; interval is the wait before the next poll, in
 * milliseconds.
 */
public class PushMessage {
	public int id;
	public int type;
	public String title;
	public String message;
	public long interval;
}
