/*
 * Status codes held as decimal Strings, so callers compare them with equals; Logic.setPlayMode
 * returns SUCCESS or INVALID_ARGMENT from this set.
 */
package com.dalvavan.localplayback;

public interface IMediaPlayerResponse {

    /**
     * SUCCESS is "0" and each other code is a distinct nonzero string.
     */
    public static final String SUCCESS = "0";
    public static final String NOT_APPLICABLE = "1";
    public static final String NOT_SUPPORTED = "2";
    public static final String UNKNOWN_ERROR = "3";
    public static final String SYSTEM_ERROR = "4";
    public static final String INTERNAL_ERROR = "5";
    public static final String INVALID_ARGMENT = "6";
    public static final String IO_ERROR = "7";
    public static final String NOT_FOUND = "8";
    // original-error-number for file-index
    public static final String OUT_OF_INDEX = "9";
    // original-error-number for phone-status(in call)
    public static final String IN_PHONE_CALL = "10";
}
