package app.bubbles;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation set read from an .aej file: a frame sheet image, the frames' rectangles in it,
 * and the animations, each a list of frames with their times.
 * <pre>
 * short frameCount, then per frame: short x, y, w, h
 * byte animCount, then per animation: byte length, then per step: byte frame, short time in ms
 * the rest: the frame sheet as a PNG
 * </pre>
 */
public final class Sprite {

    private Image sheet;
    private short[][] frames;
    private byte[][] animFrames;
    private int[][] animTimes;
    private final boolean centred;
    private final int speed;

    /**
     * @param sheet an image used instead of the sheet in data, or null
     * @param centred frames are drawn centred on the point given, else from their top left corner
     * @param speed the pace in 1/10000: 10000 plays the times as stored
     */
    public Sprite(byte[] data, Image sheet, boolean centred, int speed) {
        this.centred = centred;
        this.speed = speed;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            frames = new short[in.readShort()][4];
            for (int i = 0; i < frames.length; i++) {
                for (int k = 0; k < 4; k++) {
                    frames[i][k] = in.readShort();
                }
            }
            animFrames = new byte[in.readByte()][];
            animTimes = new int[animFrames.length][];
            for (int a = 0; a < animFrames.length; a++) {
                int length = in.readByte();
                animFrames[a] = new byte[length];
                animTimes[a] = new int[length];
                for (int i = 0; i < length; i++) {
                    animFrames[a][i] = in.readByte();
                    animTimes[a][i] = in.readShort() * 10000 / speed;
                }
            }
            int offset = data.length - in.available();
            this.sheet = sheet != null ? sheet : Image.createImage(data, offset, data.length - offset);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /**
     * Draws the frame of animation anim at time (ms from its start).
     * @return the frame drawn, or -1 once an animation that does not loop has ended
     */
    public int draw(Graphics g, int anim, long time, int x, int y, byte transform, boolean loop) {
        int[] times = animTimes[anim];
        int total = 0;
        for (int i = 0; i < times.length; i++) {
            total += times[i];
        }
        if (time >= total) {
            if (!loop) {
                return -1;
            }
            time %= total;
        }
        int step = 0;
        while (time >= times[step]) {
            time -= times[step++];
        }
        draw(g, animFrames[anim][step], x, y, transform);
        return animFrames[anim][step];
    }

    public int draw(Graphics g, int anim, long time, int x, int y, boolean loop) {
        return draw(g, anim, time, x, y, (byte) 0, loop);
    }

    /** Draws one frame, turned or mirrored as javax.microedition.lcdui.game.Sprite's transforms. */
    public void draw(Graphics g, int frame, int x, int y, byte transform) {
        short[] r = frames[frame];
        g.drawRegion(sheet, r[0], r[1], r[2], r[3], transform, x, y,
                centred ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
    }
}
