/*
 * Holds shared constants: an album name and the image file extensions jpg, jpeg and png, all
 * lowercase.
 */
package com.velterex.ccs.helpers;

import java.util.Arrays;
import java.util.List;

public class AppConstant {
    public static final String PHOTO_ALBUM = "ConTextScanner";
    public static final List<String> FILE_EXTN = Arrays.asList("jpg","jpeg","png");
}
