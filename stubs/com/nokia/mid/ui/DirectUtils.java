// Stand-in for the Nokia UI API (the phone maker's API, not served by any registry),
// written for running the game in MicroEmulator.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Unlike Nokia's DirectUtils, this stub has no createImage methods.
 */
public class DirectUtils {
    // Sprite transforms for a clockwise turn of 0, 90, 180 and 270 degrees, plain and mirrored.
    private static final int[] TURN = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270};
    private static final int[] MIRROR_TURN = {
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180,
        Sprite.TRANS_MIRROR_ROT270};
    private static final int[] ROTATIONS = {
        DirectGraphics.ROTATE_90, DirectGraphics.ROTATE_180, DirectGraphics.ROTATE_270};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        transform(manipulation), x, y, anchor);
            }
        };
    }

    /**
     * Maps a Nokia manipulation to a Sprite transform. Flips come first, then the turn.
     * ROTATE_ values ORed together (90 | 180 = 254) add up: each one whose bits are all
     * set counts, and no single value holds all the bits of another.
     */
    static int transform(int manipulation) {
        int turn = 0;
        for (int i = 0; i < ROTATIONS.length; i++) {
            if ((manipulation & ROTATIONS[i]) == ROTATIONS[i]) {
                turn += ROTATIONS[i];
            }
        }
        boolean h = (manipulation & DirectGraphics.FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & DirectGraphics.FLIP_VERTICAL) != 0;
        // A vertical flip is a mirror plus a half turn; a counter-clockwise turn of t is a
        // clockwise turn of 360 - t.
        int clockwise = ((v ? 180 : 0) + 360 - turn % 360) % 360;
        return (h != v ? MIRROR_TURN : TURN)[clockwise / 90];
    }
}
