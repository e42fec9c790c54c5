/*
 * Holds one entry of the guide for when Wi-Fi will not connect: the check's text and its
 * explanatory pictures, each picture held in the nested Image class.
 */
package jp.ne.wi2.psa.adapter.bean;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * 「Wi-Fiに繋がらない場合の確認方法」の1項目(確認方法と説明画像).
 */
public class CheckWhenNoWifiConnectionBean {

    //確認方法
    private String method;
    //説明画像
    private List<Image> imageList;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public List<Image> getImageList() {
        return imageList;
    }

    public void setImageList(List<Image> imageList) {
        this.imageList = imageList;
    }

    /**
     * 説明画像
     */
    public static class Image {
        /**
         * Stays null until setImage is called.
         */
        private Drawable image;

        public Drawable getImage() {
            return image;
        }

        public void setImage(Drawable image) {
            this.image = image;
        }
    }
}
