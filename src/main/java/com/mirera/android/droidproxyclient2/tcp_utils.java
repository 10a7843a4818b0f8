package com.mirera.android.droidproxyclient2;

public class tcp_utils {
	// coarse timer ticks, as lwIP counts them
	public static volatile long tcp_coarse_ticks = 0;
}
