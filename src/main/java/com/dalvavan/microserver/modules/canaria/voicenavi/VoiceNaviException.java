package com.dalvavan.microserver.modules.canaria.voicenavi;

/**
 * Why a Playlist cannot be played.
 */
class VoiceNaviException extends Exception {

    private static final long serialVersionUID = 1L;

    VoiceNaviException(String message) {
        super(message);
    }
}
