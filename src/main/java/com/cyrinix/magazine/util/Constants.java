/*
 * Shared fixed values, all static and final: attribute and node names, file names, integer mode
 * flags and numeric scale factors.
 */
package com.cyrinix.magazine.util;

public class Constants {

	public static final String ATTR_IMAGE_SOURCE    = "imageSource";
	public static final String ATTR_IMAGE_TYPE      = "imageType";
    public static final String ATTR_THUMBNAIL_SOURCE= "thumbnailSource"; 
    public static final String ATTR_PUBLISHID       = "publishId";
    /**
     * Unlike the other attribute keys, this value starts with a capital letter, so it only matches
     * a name spelled exactly that way.
     */
    public static final String ATTR_APP_NAME        = "ApplicationName";
    public static final String ATTR_IMAGE_INDEX     = "imageIndex";
    public static final String ATTR_IMAGE_AUDIO = "imageAudio";
    
    public static final String ATTR_EMBEDDEDTYPE = "embeddedType";
	public static final String ATTR_EMBEDDED_LINK_TYPE = "linkType";
	public static final String ATTR_EMBEDDED_LEFT = "left";
	public static final String ATTR_EMBEDDED_TOP = "top";
	public static final String ATTR_EMBEDDED_WIDTH = "width";
	public static final String ATTR_EMBEDDED_HEIGHT = "height";

    public static final String NODE_EMBEDDED = "embedded";
    public static final String NODE_EMBEDDEDS = "embeddeds";
    public static final String NODE_IMAGE = "image";
    public static final String IMAGE_RESOURCE = "images.xml";
    /**
     * This is a String.format pattern whose %d takes an integer index, so index 3 gives
     * "images3.png".
     */
    public static final String IMAGE_NAME_FORMAT = "images%d.png";
    
    public static final int SCREEN_WAKE_UNLOCK = 0;
    public static final int SCREEN_WAKE_LOCK = 1;
    
    public static final int SHOW_MODE_DAY = 0;
    public static final int SHOW_MODE_NIGHT = 1;
    
    public static final int PRELOAD_REDUCE = 4;
    public static final int THUMBNAIL_PADDING = 10;
    /**
     * This is a single distinct Object that carries no data and is only useful for its identity.
     */
    public static final Object INIT_FLAG = new Object();
   
    /**
     * The trailing slash lets a file name be appended directly, so adding "images.xml" gives
     * "/sdcard/images.xml".
     */
    public static final String PATH_SD_CARD = "/sdcard/";
    
    public static final int CLEAR_FUZZY_SCALE = 6;
    
    /**
     * This is a multiplier, so a page 600 wide becomes 900.
     */
    public static final float PDF_PAGE_SCALE = 1.5f; 
    /**
     * The cap on a decoded page that getImage hands to computeSampleSize, which counts it in pixels.
     */
    public static final int MAX_BITMAP_BYTE = 8000000;
}
