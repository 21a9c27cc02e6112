package com.cyrinix.magazine.embedded;

import java.util.Objects;

/**
 * 嵌入文本框的相关信息数据结构
 */
public class TextEmbeddedInfo extends EmbeddedInfo{
    private String __text;
    private int    __fontType;
    private String __fontFile;

    public TextEmbeddedInfo(){
        super();
    }
   
    /*
     * Sets the text.
     */
    public void setText(String text){
        __text = text;
    }

    /*
     * Gets the text.
     */
    public String getText(){
        return __text;
    }

    /*
     * Sets the font type.
     */
    public void setFontType(int fontType){
        __fontType = fontType;
    }

    /*
     * Gets the font type.
     */
    public int getFontType(){
        return __fontType;
    }

    /*
     * Sets the font file name.
     */
    public void setFontFile(String fontFile){
        __fontFile = fontFile;
    }

    /*
     * Gets the font file name.
     */
    public String getFontFile(){
        return __fontFile;
    }

    /**
     * This overloads rather than overrides Object.equals. Text, font type and font file must all
     * match after the base check passes.
     */
    public boolean equals(TextEmbeddedInfo other){
        if (super.equals(other)){
            // A text or font file that was never set matches only another unset one.
            return ((Objects.equals(__text, other.getText())) && (__fontType==other.getFontType())
                    && (Objects.equals(__fontFile, other.getFontFile())));
        }else{
            return false;
        }
    }
}
