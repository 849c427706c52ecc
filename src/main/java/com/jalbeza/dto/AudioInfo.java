package com.jalbeza.dto;

/**
 * The audio of one chapter: where it is downloaded from, the local file name and the panel's label.
 */
public class AudioInfo {
    private String audioUrl;
    private String fileName;
    private String audioLabel;

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getAudioLabel() {
        return audioLabel;
    }

    public void setAudioLabel(String audioLabel) {
        this.audioLabel = audioLabel;
    }
}
