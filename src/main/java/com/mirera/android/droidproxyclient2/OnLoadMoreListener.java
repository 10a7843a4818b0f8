/*
 * Callback contract for asking a listener to load more items.
 */
package com.mirera.android.droidproxyclient2;

interface OnLoadMoreListener {
	void onLoadMore();
}
