/*
 * Holds the data for one album page: original, new and thumbnail paths, plus image width, height
 * and a low-resolution flag, set through the constructors or setters without checks. Width and
 * height stay 0 and the flag stays false until set, and paths not given to a constructor stay
 * null.
 */
package com.obrotor.android.alboom;

public class AlbumPageModel {
    private String original;
    private String newPath;
    /**
     * Exposed as "thumb" through getThumb, setThumb and the three-argument constructor.
     */
    private String finalthumb;
    private int imageWidth;
    private int imageHeight;
    private boolean lowres;

    public AlbumPageModel(){}
    public AlbumPageModel(String original) {
        this.original = original;
    }
    public AlbumPageModel(String original, String newPath, String thumb) {
        this.original = original;
        this.newPath = newPath;
        this.finalthumb = thumb;
    }
    public String getNewPath(){
        return newPath;
    }
    public String getOriginal(){
        return this.original;
    }
    public String getThumb(){
        return this.finalthumb;
    }
    public int getWidth(){
        return this.imageWidth;
    }
    public int getHeight(){
        return this.imageHeight;
    }
    public boolean isLowRes(){
        return this.lowres;
    }

    public void setOriginal(String original){
        this.original = original;
    }
    public void setNewPath(String newPath){
        this.newPath = newPath;
    }
    public void setThumb(String thumb){
        this.finalthumb = thumb;
    }
    public void setWidth(int width){
        this.imageWidth = width;
    }
    public void setHeight(int height){
        this.imageHeight = height;
    }
    public void setLowRes(boolean lowres){
        this.lowres = lowres;
    }

}
