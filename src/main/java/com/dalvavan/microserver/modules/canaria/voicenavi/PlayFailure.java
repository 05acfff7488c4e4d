package com.dalvavan.microserver.modules.canaria.voicenavi;

class PlayFailure extends VoiceNaviException {

    private static final long serialVersionUID = 1L;

    PlayFailure(ContentDownload content) {
        super("Failed to play content: " + content.getUrl());
    }
}
