/*
 * A mutable holder for the fields of a task being published or modified: code fills it through the
 * setters and reads the values back through the getters. It does no validation, so int fields read
 * back as 0 and String and File fields as null until they are set. Unlike the other entities it is
 * not Serializable, so it cannot be put into an Intent as a Serializable extra.
 */
package com.melnoza.bingo.entity;

import java.io.File;

/**
 * The fields of a task being published or modified (API/Task/SubmitTask).
 */
public class SubmitTaskEntity {

    private int ID;
    private int UserId;
    private String UserName;
    /**
     * CategoryId and CategoryName are set separately; nothing here keeps them consistent with each
     * other.
     */
    private int CategoryId;
    private String CategoryName;
    private String Title;
    private String Summary;
    /**
     * Kept as text; it is not parsed or checked as a number here.
     */
    private String Money;
    /** yyyy-MM-dd */
    private String EndDate;
    private String City;
    /** null when the task has no picture. */
    private File Picture;

    public int getID() {
        return ID;
    }

    public void setID(int iD) {
        ID = iD;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public int getCategoryId() {
        return CategoryId;
    }

    public void setCategoryId(int categoryId) {
        CategoryId = categoryId;
    }

    public String getCategoryName() {
        return CategoryName;
    }

    public void setCategoryName(String categoryName) {
        CategoryName = categoryName;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getSummary() {
        return Summary;
    }

    public void setSummary(String summary) {
        Summary = summary;
    }

    public String getMoney() {
        return Money;
    }

    public void setMoney(String money) {
        Money = money;
    }

    public String getEndDate() {
        return EndDate;
    }

    public void setEndDate(String endDate) {
        EndDate = endDate;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public File getPicture() {
        return Picture;
    }

    public void setPicture(File picture) {
        Picture = picture;
    }
}
