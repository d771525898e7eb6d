// Stand-in for the multi-photo picker's picked image: the path of the picked file.
package com.nui.multiphotopicker.model;

import java.io.Serializable;

public class ImageItem implements Serializable {

    private static final long serialVersionUID = 1L;

    public String sourcePath;
}
