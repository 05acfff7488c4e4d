package com.dalvavan.microserver.modules.canaria.voicenavi;

/**
 * The voice navigation player; here only the states a Playlist reports.
 */
class VoiceNaviEngine {

    enum PlayerStatus {
        READY, PREPARING, FAILED_DOWNLOAD, FAILED_PLAY
    }
}
