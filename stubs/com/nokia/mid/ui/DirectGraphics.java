/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws an image turned
 * by 90, 180 or 270 degrees anticlockwise through MIDP 2.0's drawRegion. Only what this game calls
 * is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
