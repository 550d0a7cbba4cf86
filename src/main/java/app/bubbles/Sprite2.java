package app.bubbles;

import javax.microedition.lcdui.Graphics;

/**
 * One bubble: in the chain, dropped into it, bursting, or idle in GameEngine's pool.
 * Kinds: 0 in the chain, 1 dropped and moving into the chain, 2 stopped behind a gap,
 * 3 closing a gap back, 4 carried along by one that closes, 5 bursting, 6 idle.
 */
public final class Sprite2 {

    /** How long a burst lasts, in ms of game time. */
    private static final int BURST_TIME = 200;

    /** Live bubbles, the chain's and the dropped one. */
    public static int activeCount;
    /** Chain bubbles created in this level. */
    public static int spawnedCount;

    public int kind;
    /** The kind that the bubble takes next. */
    public int status;
    /** 0 and up a colour, -1 multicolour, -2 bomb, -3 colour blast. */
    public int color;
    public int pathPos;
    public int x;
    public int y;
    /** The bonus item it carries, 0..8, or -1. */
    public int power;
    public Sprite2 next;
    public Sprite2 prev;
    private long burstStart;

    public Sprite2(int kind, int color, int pathPos, int x, int y, int power) {
        init(kind, color, pathPos, x, y, power);
    }

    public void init(int kind, int color, int pathPos, int x, int y, int power) {
        this.kind = kind;
        this.status = kind;
        this.color = color;
        this.pathPos = pathPos;
        this.x = x;
        this.y = y;
        this.power = power;
        next = null;
        prev = null;
        if (kind != 6) {
            activeCount++;
        }
        if (kind == 0) {
            spawnedCount++;
        }
    }

    /** Unlinks the bubble from the chain and makes it idle. */
    public void release() {
        if (kind == 6) {
            return;
        }
        if (GameEngine.headSprite == this) {
            GameEngine.headSprite = next;
        }
        if (prev != null) {
            prev.next = next;
        }
        if (next != null) {
            next.prev = prev;
        }
        kind = 6;
        status = 6;
        activeCount--;
    }

    /** One tick: takes the next kind; a chain bubble sits on the path, a burst plays out. */
    public void animate() {
        if (status == 6) {
            release();
            return;
        }
        if (status == 5 && kind != 5) {
            burstStart = GameEngine.tickCount;
        }
        kind = status;
        if (kind == 5) {
            if (GameEngine.tickCount - burstStart >= BURST_TIME) {
                status = 6;
            }
        } else if (kind != 1) {
            placeOnPath();
        }
    }

    /** Sets x and y from pathPos, six steps a segment of GameEngine.pathPoints. */
    public void placeOnPath() {
        int pos = Math.max(0, Math.min(pathPos, GameEngine.trackLength - 1));
        int frac = (pos % 6 << 10) / 6;
        int segment = pos / 6 << 1;
        int[] points = GameEngine.pathPoints;
        x = GameEngine.interpolate(points[segment], points[segment + 2], 0L, 1024L, frac);
        y = GameEngine.interpolate(points[segment + 1], points[segment + 3], 0L, 1024L, frac);
    }

    /** Draws the bubble; showItems is false while a lost chain falls, which shows plain bubbles. */
    public void draw(Graphics g, boolean showItems) {
        if (kind == 6) {
            return;
        }
        if (kind == 5) {
            BubbleCanvas.explosionSprite.draw(g, 0, GameEngine.tickCount - burstStart, x, y, false);
            return;
        }
        drawIcon(g, x, y, color);
        if (showItems && power != -1) {
            BubbleCanvas.bubbleSprite.draw(g, power, GameEngine.tickCount, x, y, true);
        }
    }

    /** Draws a bubble of the given colour or kind (see color) centred on x, y. */
    public static void drawIcon(Graphics g, int x, int y, int type) {
        switch (type) {
            case -1:
                g.drawImage(BubbleCanvas.multiColorImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case -2:
                BubbleCanvas.bombSprite.draw(g, 0, GameEngine.tickCount, x, y, true);
                break;
            case -3:
                g.drawImage(BubbleCanvas.blueBubbleImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                BubbleCanvas.bubbleSprite.draw(g, 8, GameEngine.tickCount, x, y, true);
                break;
            default:
                g.drawImage(BubbleCanvas.bubbleImages[type], x, y, Graphics.HCENTER | Graphics.VCENTER);
                break;
        }
    }
}
