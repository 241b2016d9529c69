/*
 * No-op defaults for the traffic-free calls from web pages, so a subclass overrides only what it
 * supports; unless overridden, freetrafficIsValid answers false and every other method does
 * nothing.
 */
package io.dcloud.appstream.js;

import io.dcloud.common.DHInterface.BaseFeature;
import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONArray;

/**
 * 免流量接口的基类：运营商的模块继承并实现这些方法，这里什么都不做
 */
public class BaseTrafficFree extends BaseFeature.BaseModule {

	public void checkTrafficFreeInterface() {
	}

	public void freetrafficBind(IWebview pWebview, JSONArray array) {
	}

	public void freetrafficInfo(IWebview pWebview, JSONArray array) {
	}

	public boolean freetrafficIsValid(IWebview pWebview, JSONArray array) {
		return false;
	}

	public void freetrafficRelease(IWebview pWebview, JSONArray array) {
	}

	public void freetrafficRequest(IWebview pWebview, JSONArray array) {
	}
}
