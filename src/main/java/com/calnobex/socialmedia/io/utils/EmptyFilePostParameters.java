/*
 * A multipart post part that has a name and a fixed extra attribute text but writes no body bytes.
 * The attribute text is decoded once when the class loads and is shared by every instance through
 * getAdditionalAttributes. Because writeBytes is overridden to do nothing, streaming this part
 * sends only its headers and the separators around it.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.pagereader.api.post.PostParameters;

import java.io.DataOutputStream;
import java.io.IOException;

public class EmptyFilePostParameters extends PostParameters {
    private static final String attributes;

    static {
        // XOR-decode the stored string with a 7-byte rotating key
        String crypted = "";
        StringBuilder decryptedBuilder = new StringBuilder();
        int size = crypted.length();
        // Each character's key is chosen by its position modulo 7, so position 8 uses the same key
        // as position 1.
        for (int i = 0; i < size; i++) {
            char selectedChar = crypted.charAt(i);
            switch (i % 7) {
                case 0:
                    selectedChar = (char) (selectedChar ^ 76);
                    break;
                case 1:
                    selectedChar = (char) (selectedChar ^ 18);
                    break;
                case 2:
                    selectedChar = (char) (selectedChar ^ 5);
                    break;
                case 3:
                    selectedChar = (char) (selectedChar ^ 126);
                    break;
                case 4:
                    selectedChar = (char) (selectedChar ^ 3);
                    break;
                case 5:
                    selectedChar = (char) (selectedChar ^ 112);
                    break;
                default:
                    selectedChar = (char) (selectedChar ^ 52);
                    break;
            }
            decryptedBuilder.append(selectedChar);
        }
        attributes = decryptedBuilder.toString().intern();
    }

    public EmptyFilePostParameters(String name) {
        super(name);
    }

    /**
     * Returns the same interned string for every instance, whatever name was given to the
     * constructor.
     */
    protected String getAdditionalAttributes() {
        return attributes;
    }

    /**
     * Writes nothing, so the body of this part is zero bytes long.
     */
    @Override
    public void writeBytes(DataOutputStream outputStream) throws IOException {

    }
}
