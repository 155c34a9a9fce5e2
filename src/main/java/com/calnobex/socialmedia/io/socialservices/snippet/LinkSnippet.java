/*
 * Holds a link preview's title, image, description and URL, set once in the constructor and
 * exposed only through getters, with no setters.
 */
package com.calnobex.socialmedia.io.socialservices.snippet;

public class LinkSnippet {
    private String title;
    private String image;
    private String description;
    private String url;

    /**
     * Arguments run title, image, description, url; all are Strings, so a swapped call still
     * compiles.
     */
    public LinkSnippet(String title, String image, String description, String url) {
        this.title = title;
        this.image = image;
        this.description = description;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDescription() {
        return description;
    }

    public String getUrl() {
        return url;
    }
}
