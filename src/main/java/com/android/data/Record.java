/*
 * Plain mutable holder pairing a text value with an integer offset and size.
 */
package com.android.data;

final class Record {
    String text;
    int offset;
    int size;
}
