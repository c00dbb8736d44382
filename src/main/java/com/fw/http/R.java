package com.fw.http;

public final class R {
	private R() {}

}
