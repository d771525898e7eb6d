/*
 * Holds a home page banner built from JSON, plus a disk cache of a whole banner list. saveToLocal
 * serializes an ArrayList of banners to banner.data under Common.DIR_CACHE, and toRead
 * deserializes the same file. Both methods print and swallow errors, so a caller can detect
 * failure only as a null from toRead.
 */
package com.melnoza.bingo.entity;

import com.melnoza.bingo.common.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A home page banner (MainPage/GetMainPageInfo Data element). link is a path under HOST, a user
 * id, or ""/"null" for none.
 */
public class ImageEntity implements Serializable {

    /**
     * These fields form the serialized shape, and no serialVersionUID is declared. Changing them
     * can make an existing banner.data fail to load, which toRead reports as null.
     */
    private String picture_url;
    private String link;
    private String title;

    public static ImageEntity getInstance(JSONObject obj) throws JSONException {
        ImageEntity entity = new ImageEntity();
        entity.picture_url = obj.getString("picture_url");
        entity.link = obj.getString("link");
        entity.title = obj.getString("title");
        return entity;
    }

    /** Replaces the cache file banner.data under Common.DIR_CACHE. */
    public static void saveToLocal(ArrayList<ImageEntity> data) {
        try {
            File dir = new File(Common.DIR_CACHE);
            if (!dir.exists()) {
                // The result of mkdirs is not checked. If the folder cannot be made,
                // FileOutputStream throws FileNotFoundException, an IOException caught below.
                dir.mkdirs();
            }
            // FileOutputStream truncates an existing file, so the cache only ever holds the latest
            // list.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(
                    new File(Common.DIR_CACHE, "banner.data")));
            oos.writeObject(data);
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The cached banners, or null when there is no readable cache. */
    @SuppressWarnings("unchecked")
    public static ArrayList<ImageEntity> toRead() {
        ArrayList<ImageEntity> list = null;
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(
                    new File(Common.DIR_CACHE, "banner.data")));
            list = (ArrayList<ImageEntity>) ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public String getPicture_url() {
        return picture_url;
    }

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }
}
