package com.dalvavan.microserver.lwipdriver;

/**
 * A bearer whose link the lwIP driver keeps pinging while IOThread tears it down; its streams are
 * closed only after the IO thread has ended.
 */
public interface PingBearer extends IBearer {
}
