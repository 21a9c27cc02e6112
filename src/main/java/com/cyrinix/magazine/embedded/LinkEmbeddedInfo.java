package com.cyrinix.magazine.embedded;

import java.util.Objects;

/**
 * 链接对象的信息，链接包括：跳转到指定页面，跳转到指定网页。
 */
public class LinkEmbeddedInfo extends EmbeddedInfo{
    /**
     * 跳转到本地指定页面，
     */
    public static final int LINK_PAGE = 0;
    /**
     * 打开指定网页.
     */
    public static final int LINK_WEB = 1;

    private int __linkType;
    private String __linkValue;

    public LinkEmbeddedInfo() {
        super();
    }

    /*
     * Sets the link type.
     */
    public void setLinkType(int type){
        __linkType = type;
    }

    /*
     * Gets the link type.
     */
    public int getLinkType(){
        return __linkType;
    }

    /*
     * Sets the link value.
     */
    public void setLinkValue(String value){
        __linkValue = value;
    }
    
    public String getLinkValue(){
        return __linkValue;
    }

    /**
     * This overloads rather than overrides Object.equals, so it runs only when the static type is
     * LinkEmbeddedInfo. The link type and value must match after the base check passes.
     */
    public boolean equals(LinkEmbeddedInfo other){
        if (super.equals(other)){
            // A link value that was never set matches only another unset one.
            return ((__linkType == other.getLinkType()) 
                    && (Objects.equals(__linkValue, other.getLinkValue())));
        }else{
            return false;
        }
    }
}
