package com.sydelix.lcm.store.dena.menubar.model;

/**
 * One menu-bar entry, as the server lists it (Gson) or as MenuBarController builds it. type
 * "native" means content names a built-in screen (com.obtarel.lcm.*); any other type means
 * content is a web address. iconUrl is an image address or the name of a local drawable.
 */
public class MenuBarBean {
    private String description;
    private String type;
    private String content;
    private String iconUrl;
    private int priority;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
