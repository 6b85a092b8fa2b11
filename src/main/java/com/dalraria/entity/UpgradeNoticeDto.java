/*
 * Holds an upgrade notice: content, id, template, message, title, start and end times, an
 * upgrading flag and a state string. All are public fields with a getter and setter each. The
 * class is Serializable and declares no serialVersionUID, so Java derives one from the class
 * structure. Changing the fields can therefore stop older serialized instances from being read
 * back.
 */
package com.dalraria.entity;

import java.io.Serializable;

/**
 * @description: Upgrade notification class
 */

public class UpgradeNoticeDto implements Serializable {

    public String content;
    public String id;
    public String template;
    public String message;
    public String title;
    /**
     * startTime and endTime are plain strings; nothing here parses them or checks their order.
     */
    public String startTime;
    public String endTime;
    /**
     * The field isUpgrading pairs with isUpgrading() and setUpgrading(), the bean naming for a
     * boolean property called upgrading.
     */
    public boolean isUpgrading;
    public String state;
    public String getContent() {
        return content;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getState() {
        return state;
    }

    public String getTemplate() {
        return template;
    }

    public String getTitle() {
        return title;
    }

    public boolean isUpgrading() {
        return isUpgrading;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpgrading(boolean upgrading) {
        isUpgrading = upgrading;
    }

    @Override
    public String toString() {
        // Concatenates every field and quotes the strings; null fields print as null.
        return "UpgradeNoticeDto{" +
                "content='" + content + '\'' +
                ", id='" + id + '\'' +
                ", template='" + template + '\'' +
                ", message='" + message + '\'' +
                ", title='" + title + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", isUpgrading=" + isUpgrading +
                ", state='" + state + '\'' +
                '}';
    }
}
