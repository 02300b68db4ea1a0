/*
 * Four video quality levels, from 288p up to 1080p.
 */
package com.milatro.call;

public enum VideoQuality {
    QUALITY_288P,
    QUALITY_480P,
    QUALITY_720P,
    QUALITY_1080P
}
