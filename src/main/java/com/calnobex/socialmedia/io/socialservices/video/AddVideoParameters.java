/*
 * Describes a video to upload: the local file to send plus its title and description, each with a
 * getter and setter.
 */
package com.calnobex.socialmedia.io.socialservices.video;

import java.io.File;

public interface AddVideoParameters {
    public File getVideoFile();

    public void setVideoFile(File file);

    public String getTitle();

    public void setTitle(String title);

    public String getDescription();

    public void setDescription(String description);

}
