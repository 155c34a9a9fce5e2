/*
 * Adapts a BinaryFile into image post parameters by handing its raw data and the form field name
 * to the superclass.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.pagereader.api.post.ImagePostParameters;
import com.calnobex.commons.util.BinaryFile;

public class BinaryFileImagePostParameters extends ImagePostParameters {

    public BinaryFileImagePostParameters(String imageField, BinaryFile image) {
        super(imageField, image.getData());
    }
}
