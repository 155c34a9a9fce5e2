/*
 * Holds a photo preview's image and title, set in the constructor with image first and read back
 * through getters.
 */
package com.calnobex.socialmedia.io.socialservices.snippet;

public class PhotoSnippet {
    private String image;
    private String title;

    public PhotoSnippet(String image, String title) {
        this.image = image;
        this.title = title;
    }

    public String getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }
}
