package com.tencent.webnet;

/**
 * Stand-in for the callback interface of the Tencent web SDK (outside service), which
 * GameActivity implements. Nothing in the stand-ins calls it.
 */
public interface c {
	boolean SyncMicBlogCB(int type, String token);
}
