/*
 * Declares an empty public class with no fields or methods.
 */
package com.bratevex.xmds.android.cache;

public class DynamicCache {
}
