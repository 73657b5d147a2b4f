package com.alnolix.fr.jsonc3api.callbacks;

import com.alnolix.fr.jsonc3api.Body;

/** Body of a DISPLAY_IMAGE request: the image in Base64 and its type. */
public class DisplayImageRqstBody extends Body{
    private String img;
    private String imgType;

    public DisplayImageRqstBody() {
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getImgType() {
        return imgType;
    }

    public void setImgType(String imgType) {
        this.imgType = imgType;
    }
}
