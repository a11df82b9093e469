/*
 * Keeps a process-wide map from session ID to TokenInfo, guarded by the class lock. A background
 * timer scans the map every five minutes and drops entries whose end date is more than five hours
 * in the past.
 */
package com.vellelia.sso.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenHelper {
	private static final Logger logger = LoggerFactory.getLogger(TokenHelper.class);
	
	private static Map<String, TokenInfo> tokens = null;
	private static Timer timer = null;
	static {
		// Five minutes in milliseconds, used as both the first delay and the period, so the first
		// scan runs after the map is assigned below.
		long checkTime = 5 * 60 * 1000;
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The cutoff is five hours before now, so a token ending at time T is removed by
				// the first scan after T plus five hours.
				Date date = new Date(new Date().getTime() - 5 * 60 * 60 * 1000);
				synchronized (TokenHelper.class) {
					// 遍历键的副本,以便在循环中删除令牌
					for (Iterator<String> iterator = new ArrayList<String>(tokens.keySet()).iterator(); iterator.hasNext();) {
						String sessionID = iterator.next();
						// Date.compareTo returns 1 only when the cutoff is strictly later than the
						// token's end date.
						if (date.compareTo(tokens.get(sessionID).getEndDate()) == 1) {
							// 已过期,清理
							removeToken(sessionID);
						}
					}
				}
			}
		}, checkTime, checkTime);
		tokens = new HashMap<String, TokenInfo>();
	}

	public static synchronized void putToken(String sessionID, TokenInfo token) {
		logger.info("放" + sessionID + "令牌");
		tokens.put(sessionID, token);
	}

	public static synchronized TokenInfo getToken(String sessionID) {
		logger.info("获得" + sessionID + "令牌," + tokens.containsKey(sessionID));
		return tokens.get(sessionID);
	}

	public static synchronized void removeToken(String sessionID) {
		logger.info("删除" + sessionID + "令牌");
		tokens.remove(sessionID);
	}

	/**
	 * Stops the timer thread; the map keeps working, but expired entries are no longer removed.
	 */
	public static void cancelTimer() {
		timer.cancel();
	}
}
