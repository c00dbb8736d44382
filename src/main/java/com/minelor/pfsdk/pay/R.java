package com.minelor.pfsdk.pay;

public final class R {
	private R() {}
}
