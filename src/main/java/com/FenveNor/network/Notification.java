/*
 * Handlers listed here receive every result message CMDReceiveListenerImpl posts.
 */
package com.FenveNor.network;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

// 保存观察者列表
public class Notification {
	public static List<Handler> callbackHandlers = new ArrayList<Handler>();
}
