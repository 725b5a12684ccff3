package com.obrotor.android.alboom;

/**
 * One row of Albums: the album's name, type, cover image path, id, page aspect and the date text
 * stored in its info.alb.
 */
public class AlbumModel {
    private String title;
    private String type;
    private String image;
    private int id;
    private double widthAspect;
    private double heightAspect;
    private String date;

    public AlbumModel(String title, String type, String image, int id, double widthAspect, double heightAspect, String date) {
        this.title = title;
        this.type = type;
        this.image = image;
        this.id = id;
        this.widthAspect = widthAspect;
        this.heightAspect = heightAspect;
        this.date = date;
    }
    public String getTitle(){
        return this.title;
    }
    public String getType(){
        return this.type;
    }
    public String getImage(){
        return this.image;
    }
    public int getId(){
        return this.id;
    }
    public double getWidthAspect(){
        return this.widthAspect;
    }
    public double getHeightAspect(){
        return this.heightAspect;
    }
    public String getDate(){
        return this.date;
    }
}
