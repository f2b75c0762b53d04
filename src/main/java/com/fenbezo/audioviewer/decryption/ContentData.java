/*
 * Plain holder of a name, a link and image links.
 */
package com.fenbezo.audioviewer.decryption;

import java.util.List;

public class ContentData {
    String name;
    String link;
    List<String> images_link;
}
