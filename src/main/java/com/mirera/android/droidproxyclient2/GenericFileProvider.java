/*
 * A FileProvider subclass that adds no behaviour of its own.
 */
package com.mirera.android.droidproxyclient2;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
