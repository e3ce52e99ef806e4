/*
 * Declares an empty public class with no fields or methods.
 */
package com.apple.android.music.a;

public class a {
}
