package com.Talrovan.DKB;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest extends AppTestBase {
	@Test
	public void visitorReachesGlobalData() {
		Main main = openMain();
		server.visitorEnter(SITE, "v1", "http://www.example.com/a", "首页", "http://www.baidu.com/s?wd=x", "鞋子", "上海", "");
		waitFor("visitor", () -> app.privateChats.containsKey("v1"));
		assertEquals("5", app.currentUserId);
	}
}
