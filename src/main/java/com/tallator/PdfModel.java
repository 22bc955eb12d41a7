package com.tallator;

/**
 * One row of the drawer menu: its title and its icon resource.
 */
public class PdfModel {
    private String name;
    private int img;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getImg() {
        return img;
    }

    public void setImg(int img) {
        this.img = img;
    }
}
