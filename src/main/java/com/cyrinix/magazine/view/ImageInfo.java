package com.cyrinix.magazine.view;

import com.cyrinix.magazine.embedded.EmbeddedInfo;

import java.util.ArrayList;

/**
 * One page of images.xml: its image (a bitmap asset, or a page of a PDF asset), thumbnail, sound
 * and embedded objects.
 */
public class ImageInfo {
    private String __imageFile;
    private int __imageType;
    private int __imageIndex;
    private String __thumbnailFile;
    private String __audioFile;
    /**
     * Starts empty and is never null; getEmbedded returns this same list, so callers add to it
     * directly.
     */
    private ArrayList<EmbeddedInfo> __embedded = new ArrayList<EmbeddedInfo>();

    public void setImageFile(String imageFile) {
        __imageFile = imageFile;
    }

    public String getImageFile() {
        return __imageFile;
    }

    /**
     * 0 for a bitmap asset, 1 for a page of a PDF asset.
     */
    public void setImageType(int imageType) {
        __imageType = imageType;
    }

    public int getImageType() {
        return __imageType;
    }

    /**
     * The page inside the PDF, from 0.
     */
    public void setImageIndex(int imageIndex) {
        __imageIndex = imageIndex;
    }

    public int getImageIndex() {
        return __imageIndex;
    }

    public void setThumbnailFile(String thumbnailFile) {
        __thumbnailFile = thumbnailFile;
    }

    public String getThumbnailFile() {
        return __thumbnailFile;
    }

    public void setAudioFile(String audioFile) {
        __audioFile = audioFile;
    }

    public String getAudioFile() {
        return __audioFile;
    }

    public ArrayList<EmbeddedInfo> getEmbedded() {
        return __embedded;
    }
}
