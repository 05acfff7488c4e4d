package com.dalvavan.microserver.modules.canaria.voicenavi;

class DownloadFailure extends VoiceNaviException {

    private static final long serialVersionUID = 1L;

    DownloadFailure(ContentDownload content) {
        super("Failed to download content: " + content.getUrl());
    }
}
