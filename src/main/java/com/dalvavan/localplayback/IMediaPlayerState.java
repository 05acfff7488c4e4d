/*
 * Integer codes for player states, with MP_STATE_NULL as 0, the default value of an int field
 * before any state is assigned.
 */
package com.dalvavan.localplayback;

public interface IMediaPlayerState {

    public static final int MP_STATE_NULL = 0;
    public static final int MP_STATE_PLAY = 1;
    public static final int MP_STATE_PAUSE = 2;
    public static final int MP_STATE_STOP = 3;
    public static final int MP_STATE_COMPLETION = 4;
    public static final int MP_STATE_PREPARING = 5;
    public static final int MP_STATE_ERROR = 6;
}
