/*
 * Holds a video preview's image, title, URL and description, set once in the constructor with no
 * setters.
 */
package com.calnobex.socialmedia.io.socialservices.snippet;

public class VideoSnippet {
    private String image;
    private String title;
    private String url;
    private String description;

    /**
     * Order differs from LinkSnippet: image comes first here and url precedes description, all
     * Strings, so mixups compile.
     */
    public VideoSnippet(String image, String title, String url, String description) {
        this.image = image;
        this.title = title;
        this.url = url;
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public String getDescription() {
        return description;
    }
}
