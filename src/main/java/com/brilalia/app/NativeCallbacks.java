/*
 * Callback contract for connection events, ping replies, token requests, retries, tunnel setup and
 * descriptor handling.
 */
package com.brilalia.app;

public interface NativeCallbacks {
	void onConnected();
	void onPingReply(String host, int ping);
	void onRequestToken(int method);
	void onConnectionRetry(int count);
	int configureTun(String tunnelConfig);
	void protectFd(int fd);
	boolean releaseFd(int fd);
}
