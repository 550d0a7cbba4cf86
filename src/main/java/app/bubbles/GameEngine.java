package app.bubbles;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.bubbles.GameMIDlet;

public final class GameEngine {

    public static long tickCount;
    public static long startTime;
    public static int levelIndex;
    public static int lives;
    public static int trackLength;
    public static int nextState;
    public static int[] pathPoints;
    public static boolean loadPending;
    public static Sprite2 headSprite;
    public Vector sprites = new Vector();
    public static long cooldownUntil;
    public long lastLaunchTime;
    public long bonusUntil;
    public long[] coinTimers;
    public long goalValue;
    public long startValue;
    public boolean paused;
    public static int levelMode;
    public int state;
    public int levelType;
    public int inputFlags;
    public int chainSpeed;
    public int scrollBase;
    public int scrollOffset;
    public int scrollStep;
    public int maxSprites;
    public int activeTypeMask;
    public int cursorColor;
    public int nextColor;
    public int cursorX;
    public int cursorY;
    public int velocityX;
    public int velocityY;
    public int gravity;
    public int pathLength;
    public int minCount;
    public int bonusGoal;
    public int maxCount;
    public int pendingAction;
    public int bonusTextX;
    public int bonusTextY;
    public int timeGoal;
    public int bonusTextPhase;
    public int comboTextX;
    public int comboTextY;
    public int comboTextPhase;
    public int comboCount;
    public int countedType;
    public int countGoal;
    public int countedHits;
    public int chainGoal;
    public int chainHits;
    public int maxReached;
    public int targetType;
    public int coinCount;
    public int progressPercent;
    public int[] coinPositions;
    public int[] sweepPositions = new int[5];
    public int textWidth;
    public int[] messageXs = new int[5];
    public int[] messageYs = new int[5];
    public int[] messagePhases = new int[5];
    public StringBuffer[] messageBuffers = new StringBuffer[5];
    public StringBuffer scratchBuffer = new StringBuffer();
    public String currentText;
    public int[][][] particles = new int[3][100][5];
    public int[] particleTypes = new int[3];

    public GameEngine() {
        BubbleCanvas.gameState = this;
        initialize();
    }

    private void initialize() {
        tickCount = 0L;
        resetLevel();
        GameMIDlet.canvas.requestRepaint();
        this.state = 1;
        nextState = this.state;
        Sprite2.activeCount = 0;
        Sprite2.spawnedCount = 0;
        for (int i = 0; i < 5; i++) {
            this.messageBuffers[i] = new StringBuffer();
        }
    }

    public static final int interpolate(int from, int to, long t0, long t1, long tick) {
        if (tick >= t1) {
            return to;
        }
        return (int) divPow2((from << 10) + (to - from) * (((tick - t0) << 10) / (t1 - t0)), 10);
    }

    public static final int isqrt(long x) {
        long root = 0L;
        long bit = 32768L;
        long shift = 15L;
        do {
            long candidate = (root << 1) + bit << (int) shift--;
            if (x >= candidate) {
                root += bit;
                x -= candidate;
            }
        } while ((bit >>= 1) > 0L);
        return (int) root;
    }

    private static int modPow2(int value, int divisor) {
        if (value < 0) {
            return -(-value & divisor - 1);
        }
        return value & divisor - 1;
    }

    public static final long divPow2(long value, int shift) {
        if (value < 0L) {
            return -(-value >> shift);
        }
        return value >> shift;
    }

    private static long squaredDistance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    public static final void resetSave() {
        levelIndex = -1;
        lives = 3;
        BubbleCanvas.score = 0L;
    }

    public static final void loadProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("game.dat", false);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
            DataInputStream in = new DataInputStream(byteStream);
            BubbleCanvas.savedSetting = in.readByte();
            levelIndex = in.readByte();
            lives = in.readByte();
            BubbleCanvas.score = in.readLong();
            store.closeRecordStore();
        } catch (Exception e) {
            BubbleCanvas.savedSetting = -1;
            resetSave();
        }
    }

    public static final void saveProgress() {
        try {
            RecordStore store = RecordStore.openRecordStore("game.dat", true);
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                store.deleteRecord(re.nextRecordId());
            }
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeByte(BubbleCanvas.savedSetting);
            out.writeByte(levelIndex);
            out.writeByte(lives);
            out.writeLong(BubbleCanvas.score);
            byte[] data = byteStream.toByteArray();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadLevel(final int index) {
        BubbleCanvas.subtitleText = null;
        this.minCount = 20;
        this.bonusGoal = 0;
        this.maxCount = -1;
        GameMIDlet.canvas.startLoading(1, true);
        try {
            ByteArrayInputStream levelStream = new ByteArrayInputStream(ResourceLoader.getInstance()
                    .readBytes(new StringBuffer("level").append(index).append(".dat").toString()));
            DataInputStream levelInput = new DataInputStream(levelStream);
            levelMode = levelInput.readByte();
            this.levelType = levelInput.readByte();
            BubbleCanvas.titleText = new StringBuffer(GameMIDlet.strings[39]).append(" ").append(index + 1).toString();
            String sub;

            switch (this.levelType) {
                case 0:
                    this.countedType = levelInput.readByte();
                    this.countGoal = levelInput.readInt();
                    sub = BubbleCanvas.substitute(40, this.countGoal, GameMIDlet.strings[62 + this.countedType]);
                    break;
                case 1:
                    this.timeGoal = levelInput.readInt() * 1000;
                    sub = GameMIDlet.strings[46];
                    break;
                case 2:
                    this.maxCount = levelInput.readInt();
                    this.minCount = Math.min(minCount, this.maxCount);
                    sub = GameMIDlet.strings[50];
                    break;
                case 3:
                    this.bonusGoal = levelInput.readInt();
                    sub = BubbleCanvas.substitute(54, this.bonusGoal, null);
                    break;
                default:
                    this.chainGoal = levelInput.readInt();
                    sub = BubbleCanvas.substitute(58, this.chainGoal, null);
                    break;
            }

            BubbleCanvas.subtitleText = sub;

            this.pathLength = levelInput.readShort();
            pathPoints = new int[this.pathLength << 1];
            for (int i = 0; i < pathPoints.length; i += 2) {
                pathPoints[i] = levelInput.readShort() * 132 / 176;
                pathPoints[i + 1] = (levelInput.readShort() - 24) * 152 / 184 + 24;
            }

            this.coinCount = levelInput.readShort();
            this.coinPositions = new int[this.coinCount << 1];
            this.coinTimers = new long[this.coinCount];
            for (int i = 0, k = 0; i < this.coinCount; i++, k += 2) {
                this.coinPositions[k] = levelInput.readShort() * 132 / 176;
                this.coinPositions[k + 1] = levelInput.readShort() * 176 / 208;
            }

            levelInput.close();
            levelStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
        trackLength = (this.pathLength - 1) * 6;
        this.maxSprites = trackLength / 8 + 2;
        this.chainSpeed = (6 + (index >> 3)) * 20;
        drawHud(BubbleCanvas.backBuffer.getGraphics());
        BubbleCanvas.resetLoading();
    }

    private static void drawHud(Graphics g) {
        BubbleCanvas.drawSplash(g);
        g.setColor(0);
        g.drawLine(0, 3, 132, 3);
        g.setColor(16777215);
        g.drawLine(0, 4, 132, 4);
        int hudColor = 26265;
        switch (levelMode) {
            case 1: {
                hudColor = 6684723;
                break;
            }
            case 2: {
                hudColor = 26112;
                break;
            }
        }
        g.setColor(hudColor);
        g.fillRect(0, 5, 133, 18);
        g.drawImage(BubbleCanvas.headImage, 10, 23, Graphics.BOTTOM | Graphics.LEFT);
        g.setColor(16777215);
        g.drawLine(0, 23, 132, 23);
        g.setColor(0);
        g.drawLine(0, 24, 132, 24);
        g.setColor(0);
        g.fillRect(116, 167, 13, 10);
        g.setColor(16777215);
        g.fillRect(117, 168, 11, 8);
        g.setColor(hudColor);
        g.fillRect(118, 169, 9, 6);
        g.setColor(16750848);
        g.drawLine(119, 170, 125, 170);
        g.drawLine(120, 171, 124, 171);
        g.drawLine(121, 172, 123, 172);
        g.drawLine(122, 173, 122, 173);
    }

    private void resetLevel() {
        this.progressPercent = 0;
        for (int i = 0; i < this.sprites.size(); i++) {
            final Sprite2 s = (Sprite2) this.sprites.elementAt(i);
            s.release();
        }
        if (loadPending) {
            BubbleCanvas.subtitleText = "";
            BubbleCanvas.titleText = "";
            levelIndex++;
            SoundManager.getInstance().play(20, true);
            saveProgress();
            loadLevel(levelIndex);
            loadPending = false;
            if (this.sprites.capacity() < this.maxSprites) {
                final int missing = this.maxSprites - this.sprites.size();
                for (int j = 0; j < missing; j++) {
                    final Sprite2 s2 = new Sprite2(6, 0, 0, this.cursorX, this.cursorY, -1);
                    this.sprites.insertElementAt(s2, 0);
                }
            }
            BubbleCanvas.restartLevel();
        }
        for (int i = 0; i < this.coinCount; i++) {
            this.coinTimers[i] = 0L;
        }
        this.startValue = BubbleCanvas.score;
        this.goalValue = BubbleCanvas.score + this.bonusGoal;
        this.countedHits = 0;
        this.scrollBase = -(this.chainSpeed << 5);
        this.scrollOffset = 0;
        Sprite2.spawnedCount = 0;
        Sprite2.activeCount = 0;
        this.gravity = 600;
        resetCursor();
        headSprite = null;
        this.pendingAction = -1;
        this.comboCount = 1;
        this.chainHits = 0;
        this.bonusTextY = 0;
        this.bonusTextPhase = 0;
        this.comboTextY = 0;
        this.comboTextPhase = 0;
        for (int i = 0; i < this.messageYs.length; i++) {
            this.messageYs[i] = 0;
            this.messagePhases[i] = 0;
        }
        this.textWidth = 0;
        for (int i = 0; i < 3; i++) {
            this.particleTypes[i] = -1;
        }
        GameMIDlet.canvas.requestRepaint();
    }

    private void showRandomCoin() {
        if (this.coinCount > 0 && GameMIDlet.random.nextInt() % 1000 >= 999) {
            final int idx = Math.abs(GameMIDlet.random.nextInt() % this.coinCount);
            if (this.coinTimers[idx] < tickCount) {
                this.coinTimers[idx] = tickCount + 30000L;
            }
        }
    }

    private void spawnParticles(final int x, final int y, final int type) {
        for (int i = 0; i < this.particles.length; i++) {
            if (this.particleTypes[i] == -1) {
                final int[][] buf = this.particles[i];
                int maxLife;
                switch (type) {
                    case 0: {
                        maxLife = 1000;
                        break;
                    }
                    default: {
                        maxLife = 500;
                        break;
                    }
                }
                for (int j = 0; j < buf.length; j++) {
                    buf[j][0] = x << 10;
                    buf[j][1] = y << 10;
                    buf[j][2] = (int) divPow2(GameMIDlet.random.nextInt() % 1024 * 1000 * 20, 10);
                    buf[j][3] = (int) divPow2(GameMIDlet.random.nextInt() % 1024 * 1000 * 20, 10);
                    buf[j][4] = maxLife;
                }
                this.particleTypes[i] = type;
                return;
            }
        }
    }

    private void updateParticles() {
        for (int i = 0; i < this.particles.length; i++) {
            final int type = this.particleTypes[i];
            if (type != -1) {
                final int[][] buf = this.particles[i];
                boolean dead = true;
                for (int j = 0; j < buf.length; j++) {
                    if (buf[j][4] > 0) {
                        buf[j][4] -= 20;
                        if (buf[j][4] > 0) {
                            dead = false;
                            switch (type) {
                                case 0: {
                                    break;
                                }
                                default: {
                                    buf[j][0] += buf[j][2];
                                    buf[j][1] += buf[j][3];
                                    break;
                                }
                            }
                        }
                    }
                }
                if (dead) {
                    this.particleTypes[i] = -1;
                }
            }
        }
    }

    private void resetCursor() {
        this.cursorY = 16;
        this.cursorX = 66;
        updateActiveMask();
        if (this.isTypeActive(this.nextColor)) {
            this.cursorColor = this.nextColor;
        } else {
            this.cursorColor = this.randomColor();
        }
        this.nextColor = this.randomColor();
    }

    private static boolean checkBounds(final Sprite2 mover, final int position) {
        if (position < 0) {
            mover.release();
            return false;
        }
        if (position >= trackLength) {
            if (!BubbleCanvas.invincible) {
                nextState = 4;
                BubbleCanvas.textInput.reset();
                BubbleCanvas.playEffect(2);
                BubbleCanvas.lastEventFailed = true;
            } else {
                mover.release();
            }
            return false;
        }
        return true;
    }

    private static void markChain(final Sprite2 sprite, final Sprite2 prev) {
        if (sprite.kind != 5 && sprite.status != 5 && sprite.kind != 6 && sprite.status != 6) {
            if (prev != null && (prev.color == sprite.color || prev.color == -1 || sprite.color == -1)
                    && (prev.prev == null || prev.prev != null && prev.prev.kind != 5 && prev.prev.status != 5)) {
                sprite.status = 3;
                int lastPos = sprite.pathPos;
                Sprite2 current = sprite;
                while ((current = current.next) != null && current.kind != 5 && current.status != 5
                        && Math.abs(current.pathPos - lastPos) <= 12) {
                    current.status = 4;
                    lastPos = current.pathPos;
                }
                return;
            }
            sprite.status = 2;
        }
    }

    private int activateSprite(final Sprite2 s, final boolean updateTarget) {
        int action = -1;
        s.status = 5;
        if (updateTarget && s.power != -1) {
            action = s.power;
            switch (action) {
                case 0: {
                    this.pendingAction = action;
                    this.bonusUntil = tickCount + 10000L;
                    this.currentText = GameMIDlet.strings[3];
                    this.bonusTextX = this.measureTextX(this.currentText, s.x, true);
                    this.bonusTextY = s.y;
                    break;
                }
                case 1: {
                    this.currentText = GameMIDlet.strings[4];
                    this.bonusTextX = this.measureTextX(this.currentText, s.x, true);
                    this.bonusTextY = s.y;
                    if (lives < 9) {
                        lives++;
                    }
                    break;
                }
                case 2: {
                    this.pendingAction = action;
                    this.bonusUntil = tickCount + 10000L;
                    this.currentText = GameMIDlet.strings[7];
                    this.bonusTextX = this.measureTextX(this.currentText, s.x, true);
                    this.bonusTextY = s.y;
                    break;
                }
                case 3: {
                    this.cursorColor = -1;
                    break;
                }
                case 4: {
                    if (this.comboCount < 2) {
                        this.comboCount = 2;
                    }
                    break;
                }
                case 5: {
                    if (this.comboCount < 3) {
                        this.comboCount = 3;
                    }
                    break;
                }
                case 6: {
                    if (this.comboCount < 4) {
                        this.comboCount = 4;
                    }
                    break;
                }
                case 7: {
                    this.currentText = GameMIDlet.strings[5];
                    this.bonusTextX = this.measureTextX(this.currentText, s.x, true);
                    this.bonusTextY = s.y;
                    this.cursorColor = -2;
                    break;
                }
                case 8: {
                    this.currentText = GameMIDlet.strings[6];
                    this.bonusTextX = this.measureTextX(this.currentText, s.x, true);
                    this.bonusTextY = s.y;
                    this.cursorColor = -3;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (s.color == this.countedType) {
            this.countedHits++;
        }
        return action;
    }

    private int measureTextX(final String text, final int centerX, final boolean clamp) {
        if (clamp) {
            final short[][] glyphs = GameMIDlet.font.wrapLines(text.toCharArray(), 132);
            short width = glyphs[0][2];
            for (int i = 1; i < glyphs.length; i++) {
                final short w = glyphs[i][2];
                if (w > width) {
                    width = w;
                }
            }
            this.textWidth = width;
            final int left = centerX - (width >> 1);
            if (left < 0) {
                return 0;
            }
            if (width > 131 - left) {
                return 131 - width;
            }
            return left;
        } else {
            final short[][] glyphs2 = GameMIDlet.font.wrapLines(text.toCharArray(), Integer.MAX_VALUE);
            final short width = glyphs2[0][2];
            final int halfWidth = width >> 1;
            if (centerX - halfWidth < 0) {
                return halfWidth;
            }
            if (width > 131 - centerX - halfWidth) {
                return 131 - halfWidth;
            }
            return centerX;
        }
    }

    private int findLowestMessage() {
        int minY = this.messageYs[0];
        int minIndex = 0;
        for (int i = 1; i < 5 && minY > 0; i++) {
            final int y = this.messageYs[i];
            if (y < minY) {
                minY = y;
                minIndex = i;
            }
        }
        return minIndex;
    }

    private static int chainBonus(final int chainStep) {
        if (chainStep < 3) {
            return 1;
        }
        return 1 << chainStep - 2;
    }

    private static void addScore(final int points) {
        BubbleCanvas.score += points;
        if (BubbleCanvas.score > 999999L) {
            BubbleCanvas.score = 999999L;
        }
    }

    private void scoreChain(Sprite2 origin, final boolean hasOrigin) {
        Sprite2 next = origin;
        Sprite2 startNode = origin;
        final int type = origin.color;
        int totalBonus = 0;
        int step = 0;
        if (!hasOrigin) {
            this.comboCount = 1;
        } else {
            this.comboCount++;
            this.chainHits++;
        }
        while ((next = next.next) != null && (next.color == type || next.color == -1)) {
            this.activateSprite(next, true);
            totalBonus += chainBonus(step++);
        }
        while ((startNode = startNode.prev) != null && (startNode.color == type || startNode.color == -1)) {
            this.activateSprite(startNode, true);
            totalBonus += chainBonus(step++);
        }
        this.activateSprite(origin, true);
        final int points = (totalBonus + chainBonus(step)) * this.comboCount;
        addScore(points);
        final int bucket = this.findLowestMessage();
        final StringBuffer sb = this.messageBuffers[bucket];
        sb.delete(0, sb.length());
        sb.append(points);
        this.messageXs[bucket] = this.measureTextX(sb.toString(), origin.x, false);
        this.messageYs[bucket] = origin.y;
        if (this.comboCount > 1) {
            this.scratchBuffer.delete(0, this.scratchBuffer.length());
            this.scratchBuffer.append("X").append(this.comboCount);
            this.comboTextX = this.messageXs[bucket];
            this.comboTextY = this.messageYs[bucket];
            this.spawnParticles(this.comboTextX, this.comboTextY, 1);
        }
        BubbleCanvas.playEffect(1);
        BubbleCanvas.lastEventFailed = false;
    }

    private void handleSpriteEvent(final Sprite2 sprite, final boolean keepColor) {
        switch (sprite.color) {
            case -3: {
                // clears every sprite of the targeted color
                Sprite2 walker = headSprite;
                while (walker != null) {
                    if ((walker == sprite || walker.color == this.targetType) && walker.kind != 5 && walker.status != 5) {
                        this.activateSprite(walker, false);
                    }
                    walker = walker.next;
                }
                cooldownUntil = tickCount + 1000L;
                break;
            }
            case -2: {
                // bomb: clears everything within a radius of 30
                Sprite2 walker = headSprite;
                while (walker != null) {
                    if (squaredDistance(sprite.x, sprite.y, walker.x, walker.y) < 900L && walker.kind != 5 && walker.status != 5) {
                        this.activateSprite(walker, false);
                    }
                    walker = walker.next;
                }
                cooldownUntil = tickCount + 1000L;
                this.spawnParticles(sprite.x, sprite.y, 0);
                this.scratchBuffer.delete(0, this.scratchBuffer.length());
                this.scratchBuffer.append(GameMIDlet.strings[9]);
                this.comboTextX = this.measureTextX(this.scratchBuffer.toString(), sprite.x, false);
                this.comboTextY = sprite.y;
                break;
            }
            case -1: {
                // wildcard: tries the color of either neighbour
                Sprite2 check = sprite.next;
                if (check != null) {
                    sprite.color = check.color;
                    if (this.tryChainRun(sprite, keepColor)) {
                        return;
                    }
                }
                check = sprite.prev;
                if (check != null) {
                    sprite.color = check.color;
                    if (this.tryChainRun(sprite, keepColor)) {
                        return;
                    }
                }
                sprite.color = -1;
                break;
            }
            default: {
                this.tryChainRun(sprite, keepColor);
                break;
            }
        }
    }

    private boolean tryChainRun(final Sprite2 start, final boolean hasOrigin) {
        int count = 1;
        final int type = start.color;
        int prevX = start.pathPos;
        Sprite2 forward = start;
        while ((forward = forward.next) != null && (forward.color == type || forward.color == -1)
                && forward.pathPos - prevX <= 12 && count < 3) {
            count++;
            prevX = forward.pathPos;
        }
        Sprite2 backward = start;
        int prevX2 = start.pathPos;
        while ((backward = backward.prev) != null && (backward.color == type || backward.color == -1)
                && prevX2 - backward.pathPos <= 12 && count < 3) {
            count++;
            prevX2 = backward.pathPos;
        }
        if (count >= 3) {
            this.scoreChain(start, hasOrigin);
            return true;
        }
        return false;
    }

    private int findIdleSpriteIndex() {
        for (int i = 0; i < this.sprites.size(); i++) {
            final Sprite2 s = (Sprite2) this.sprites.elementAt(i);
            if (s.kind == 6) {
                return i;
            }
        }
        return -1;
    }

    private void spawnSprite(final int type, final int position) {
        if (Sprite2.activeCount < this.maxSprites) {
            final int idleIdx = this.findIdleSpriteIndex();
            Sprite2 s;
            if (idleIdx == -1) {
                s = new Sprite2(1, type, position, this.cursorX, this.cursorY, -1);
                this.sprites.insertElementAt(s, 0);
            } else {
                s = (Sprite2) this.sprites.elementAt(idleIdx);
                s.init(1, type, position, this.cursorX, this.cursorY, -1);
            }
            if (headSprite == null) {
                headSprite = s;
                return;
            }
            if (headSprite.pathPos >= position) {
                s.next = headSprite;
                headSprite.prev = s;
                headSprite = s;
                return;
            }
            Sprite2 cur;
            for (cur = headSprite; cur.next != null && cur.next.pathPos < position; cur = cur.next) {
            }
            s.next = cur.next;
            if (cur.next != null) {
                cur.next.prev = s;
            }
            s.prev = cur;
            cur.next = s;
        }
    }

    private void spawnChainBubble() {
        int type;
        if (headSprite != null && GameMIDlet.random.nextInt() % (levelIndex + 3) == 0) {
            type = headSprite.color;
        } else {
            int hi = BubbleCanvas.bubbleImageCount - 1;
            if (levelIndex <= 2) {
                hi -= 2;
            } else if (levelIndex <= 5) {
                --hi;
            }
            type = Math.abs(GameMIDlet.random.nextInt() % hi);
        }
        this.createSprite(type);
    }

    private void createSprite(final int color) {
        if (Sprite2.activeCount < this.maxSprites - 1 && (this.maxCount == -1 || Sprite2.spawnedCount < this.maxCount)) {
            int action = -1;
            if (Math.abs(GameMIDlet.random.nextInt() % 100) <= 5) {
                final int roll = Math.abs(GameMIDlet.random.nextInt() % 100);
                if (roll < 17) {
                    action = 2;
                } else if (roll < 34) {
                    action = 0;
                } else if (roll < 40) {
                    action = 1;
                } else if (roll < 53) {
                    action = 4;
                } else if (roll < 60) {
                    action = 5;
                } else if (roll < 65) {
                    action = 6;
                } else if (roll < 80) {
                    action = 3;
                } else if (roll < 82) {
                    action = 7;
                } else {
                    action = 8;
                }
            }
            final int idleIdx = this.findIdleSpriteIndex();
            Sprite2 s;
            if (idleIdx == -1) {
                s = new Sprite2(0, color, 0, 0, 0, action);
                this.sprites.insertElementAt(s, 0);
            } else {
                s = (Sprite2) this.sprites.elementAt(idleIdx);
                s.init(0, color, 0, 0, 0, action);
            }
            if (headSprite != null) {
                headSprite.prev = s;
                s.next = headSprite;
            }
            headSprite = s;
            this.lastLaunchTime = tickCount;
        }
    }

    public final void pause() {
        if (!this.paused) {
            if (BubbleCanvas.state != 1) {
                BubbleCanvas.screen = 13;
                SoundManager.getInstance().stopAll();
            }
            this.paused = true;
            GameMIDlet.canvas.resetMenu();
        }
    }

    public final void resume() {
        if (this.paused) {
            this.paused = false;
        }
    }

    private void processInput() {
        int processed = 0;
        while (BubbleCanvas.textInput.hasKey) {
            // at most three events per frame, the rest is dropped
            if (++processed > 3) {
                BubbleCanvas.textInput.reset();
                break;
            }
            final char c = BubbleCanvas.textInput.nextChar();
            switch (BubbleCanvas.textInput.state) {
                case 0: {
                    if (this.state == 3) {
                        if (c == '\u0002' || c == '5') {
                            while (headSprite != null) {
                                headSprite.release();
                            }
                            for (int pos = this.sweepPositions[this.sweepPositions.length - 1]; pos < trackLength; ++pos) {
                                if (pos >= this.maxReached + 16) {
                                    this.maxReached = pos;
                                    addScore(10);
                                }
                            }
                            if (levelIndex >= 39) {
                                BubbleCanvas.nextState = 3;
                            } else {
                                loadPending = true;
                                nextState = 1;
                            }
                        }
                    } else if (this.state == 4) {
                        if (c == '\u0002' || c == '5') {
                            while (headSprite != null) {
                                headSprite.release();
                            }
                            loseLife();
                        }
                    } else {
                        switch (c) {
                            case '\u0001': {
                                this.pause();
                                break;
                            }
                            case '\u0002':
                            case '5': {
                                this.inputFlags |= 0x10;
                                break;
                            }
                            case '\u0003':
                            case '4': {
                                this.inputFlags |= 0x8;
                                this.inputFlags &= ~0x2;
                                break;
                            }
                            case '\u0004':
                            case '6': {
                                this.inputFlags |= 0x2;
                                this.inputFlags &= ~0x8;
                                break;
                            }
                            case '\u0005':
                            case '2': {
                                this.inputFlags |= 0x1;
                                this.inputFlags &= ~0x4;
                                break;
                            }
                            case '\u0006':
                            case '8': {
                                this.inputFlags |= 0x4;
                                this.inputFlags &= ~0x1;
                                break;
                            }
                            case '#': {
                                this.inputFlags |= 0x400;
                                if (BubbleCanvas.konamiDone) {
                                    this.cursorColor = randomColor();
                                    this.nextColor = randomColor();
                                }
                                break;
                            }
                            case '*': {
                                this.inputFlags |= 0x800;
                                if (BubbleCanvas.konamiDone) {
                                    BubbleCanvas.invincible = true;
                                }
                                break;
                            }
                            case '0': {
                                this.inputFlags |= 0x20;
                                break;
                            }
                            case '1': {
                                this.inputFlags |= 0x1;
                                this.inputFlags |= 0x8;
                                this.inputFlags &= ~0x4;
                                this.inputFlags &= ~0x2;
                                if (BubbleCanvas.konamiDone) {
                                    --this.chainSpeed;
                                }
                                break;
                            }
                            case '3': {
                                this.inputFlags |= 0x1;
                                this.inputFlags |= 0x2;
                                this.inputFlags &= ~0x4;
                                this.inputFlags &= ~0x8;
                                if (BubbleCanvas.konamiDone) {
                                    ++this.chainSpeed;
                                }
                                break;
                            }
                            case '7': {
                                this.inputFlags |= 0x4;
                                this.inputFlags |= 0x8;
                                this.inputFlags &= ~0x1;
                                this.inputFlags &= ~0x2;
                                if (BubbleCanvas.konamiDone) {
                                    nextState = 3;
                                }
                                break;
                            }
                            case '9': {
                                this.inputFlags |= 0x4;
                                this.inputFlags |= 0x2;
                                this.inputFlags &= ~0x1;
                                this.inputFlags &= ~0x8;
                                if (BubbleCanvas.konamiDone) {
                                    nextState = 4;
                                    BubbleCanvas.playEffect(2);
                                    BubbleCanvas.lastEventFailed = true;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    break;
                }
                case 1: {
                    switch (c) {
                        case '\u0002':
                        case '5': {
                            this.inputFlags &= ~0x10;
                            break;
                        }
                        case '\u0003':
                        case '4': {
                            this.inputFlags &= ~0x8;
                            break;
                        }
                        case '\u0004':
                        case '6': {
                            this.inputFlags &= ~0x2;
                            break;
                        }
                        case '\u0005':
                        case '2': {
                            this.inputFlags &= ~0x1;
                            break;
                        }
                        case '\u0006':
                        case '8': {
                            this.inputFlags &= ~0x4;
                            break;
                        }
                        case '#': {
                            this.inputFlags &= ~0x400;
                            break;
                        }
                        case '*': {
                            this.inputFlags &= ~0x800;
                            break;
                        }
                        case '0': {
                            this.inputFlags &= ~0x20;
                            break;
                        }
                        case '1': {
                            this.inputFlags &= ~0x1;
                            this.inputFlags &= ~0x8;
                            break;
                        }
                        case '3': {
                            this.inputFlags &= ~0x1;
                            this.inputFlags &= ~0x2;
                            break;
                        }
                        case '7': {
                            this.inputFlags &= ~0x4;
                            this.inputFlags &= ~0x8;
                            break;
                        }
                        case '9': {
                            this.inputFlags &= ~0x4;
                            this.inputFlags &= ~0x2;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        for (int bit = 1; bit <= 2048; bit <<= 1) {
            if ((this.inputFlags & bit) != 0) {
                switch (bit) {
                    case 2: {
                        this.velocityX = 4000;
                        break;
                    }
                    case 4: {
                        this.velocityY = 6000;
                        break;
                    }
                    case 8: {
                        this.velocityX = -4000;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    private void updateActiveMask() {
        this.activeTypeMask = 0;
        for (Sprite2 s = headSprite; s != null && this.activeTypeMask != 63; s = s.next) {
            this.activeTypeMask |= 1 << s.color;
        }
    }

    private boolean isTypeActive(final int type) {
        return (type == -3 || type == -2 || type == -1 || (1 << type & this.activeTypeMask) != 0);
    }

    private int randomColor() {
        int hi = BubbleCanvas.bubbleImageCount - 1;
        if (levelIndex <= 2) {
            hi -= 2;
        } else if (levelIndex <= 5) {
            --hi;
        }
        int attempts = 0;
        int result;
        do {
            result = Math.abs(GameMIDlet.random.nextInt() % hi);
            ++attempts;
        } while (!this.isTypeActive(result) && attempts < 10);
        return result;
    }

    private void checkHits() {
        Sprite2 closest = null;
        long bestDist = Long.MAX_VALUE;
        for (Sprite2 walker = headSprite; walker != null; walker = walker.next) {
            if (walker.kind != 5 && walker.status != 5) {
                final long dist = squaredDistance(this.cursorX, this.cursorY, walker.x, walker.y);
                if (dist < 64L && bestDist > dist) {
                    bestDist = dist;
                    closest = walker;
                }
            }
        }
        if (closest != null) {
            this.targetType = closest.color;
            int targetIndex = closest.pathPos + 4;
            final int indexOffset = closest.pathPos - 4;
            if (targetIndex < trackLength) {
                if (indexOffset > 0) {
                    // insert on whichever side of the hit sprite lies nearer to the shot
                    final int xFrac = (targetIndex % 6 << 10) / 6;
                    final int segment = targetIndex / 6 << 1;
                    final int x1 = interpolate(pathPoints[segment], pathPoints[segment + 2], 0L, 1024L, xFrac);
                    final int y1 = interpolate(pathPoints[segment + 1], pathPoints[segment + 3], 0L, 1024L, xFrac);
                    final int offXFrac = (indexOffset % 6 << 10) / 6;
                    final int offSegment = indexOffset / 6 << 1;
                    final int x2 = interpolate(pathPoints[offSegment], pathPoints[offSegment + 2], 0L, 1024L, offXFrac);
                    final int y2 = interpolate(pathPoints[offSegment + 1], pathPoints[offSegment + 3], 0L, 1024L, offXFrac);
                    if (squaredDistance(this.cursorX, this.cursorY, x1, y1) > squaredDistance(this.cursorX, this.cursorY, x2, y2)) {
                        targetIndex = indexOffset;
                    }
                }
            } else {
                targetIndex = indexOffset;
            }
            this.spawnSprite(this.cursorColor, targetIndex);
            this.resetCursor();
        }
        for (int j = 0; j < this.coinCount; j++) {
            if (this.coinTimers[j] >= tickCount) {
                final int coinIndex = j << 1;
                if (squaredDistance(this.cursorX, this.cursorY, this.coinPositions[coinIndex], this.coinPositions[coinIndex + 1]) < 81L) {
                    this.coinTimers[j] = 0L;
                    addScore(25);
                    final int slot = this.findLowestMessage();
                    final StringBuffer sb = this.messageBuffers[slot];
                    sb.delete(0, sb.length());
                    sb.append("25");
                    this.messageXs[slot] = this.measureTextX(sb.toString(), this.coinPositions[coinIndex], false);
                    this.messageYs[slot] = this.coinPositions[coinIndex + 1];
                    this.spawnParticles(this.coinPositions[coinIndex], this.coinPositions[coinIndex + 1], 1);
                }
            }
        }
    }

    private void moveCursor() {
        final int dx = (int) divPow2(this.velocityX, 10);
        final int dy = (int) divPow2(this.velocityY, 10);
        this.velocityY += this.gravity;
        if (dx != 0) {
            this.velocityX %= 1024;
            this.cursorX += dx;
            if (this.cursorX < 4) {
                this.cursorX = 4;
                this.velocityX = 0;
            } else if (this.cursorX >= 127) {
                this.cursorX = 127;
                this.velocityX = 0;
            }
        }
        if (dy != 0) {
            this.velocityY = modPow2(this.velocityY, 1024);
            this.cursorY += dy;
            if (this.cursorY >= 175) {
                this.resetCursor();
            }
        }
        this.checkHits();
    }

    private int advanceSpriteOnPath(Sprite2 mover, final int prevPosition) {
        final int oldX = mover.x;
        final int oldY = mover.y;
        final int newPosition = prevPosition + 8;
        Sprite2 neighbour = mover.prev;
        if (checkBounds(mover, newPosition)) {
            final int xFrac = (newPosition % 6 << 10) / 6;
            final int segment = newPosition / 6 << 1;
            final int targetX = interpolate(pathPoints[segment], pathPoints[segment + 2], 0L, 1024L, xFrac);
            final int targetY = interpolate(pathPoints[segment + 1], pathPoints[segment + 3], 0L, 1024L, xFrac);
            int stepX = targetX - oldX;
            int stepY = targetY - oldY;
            mover.pathPos = newPosition;
            if (Math.abs(stepX) <= 4 && Math.abs(stepY) <= 4) {
                mover.status = ((neighbour != null && Math.abs(newPosition - neighbour.pathPos) <= 12) ? 0 : 2);
                this.handleSpriteEvent(mover, false);
            } else {
                if (stepX > 3) {
                    stepX = 3;
                } else if (stepX < -3) {
                    stepX = -3;
                }
                if (stepY > 3) {
                    stepY = 3;
                } else if (stepY < -3) {
                    stepY = -3;
                }
                mover.x += stepX;
                mover.y += stepY;
                if (neighbour != null && Math.abs(newPosition - neighbour.pathPos) <= 12) {
                    neighbour.placeOnPath();
                    int dx = mover.x - neighbour.x;
                    int dy = mover.y - neighbour.y;
                    final long distSq = squaredDistance(mover.x, mover.y, neighbour.x, neighbour.y);
                    int snapX = 0;
                    int snapY = 0;
                    if (distSq < 64L) {
                        int dist = isqrt(dx * dx + dy * dy);
                        if (dist == 0) {
                            dist = 1;
                        }
                        snapX = neighbour.x + dx * 8 / dist;
                        snapY = neighbour.y + dy * 8 / dist;
                        dx = snapX - neighbour.x;
                        dy = snapY - neighbour.y;
                    }
                    final int segDx = pathPoints[segment + 2] - pathPoints[segment];
                    final int segDy = pathPoints[segment + 3] - pathPoints[segment + 1];
                    final int direction = (dx * segDx + dy * segDy) / isqrt(segDx * segDx + segDy * segDy);
                    if (distSq < 64L && direction > 0) {
                        mover.x = snapX;
                        mover.y = snapY;
                        mover.pathPos = prevPosition + direction;
                    }
                }
                neighbour = mover.next;
                if (neighbour != null) {
                    // push the sprite ahead until it no longer overlaps
                    neighbour.placeOnPath();
                    if (neighbour.pathPos < mover.pathPos) {
                        neighbour.pathPos = mover.pathPos - 1;
                    }
                    do {
                        neighbour.pathPos++;
                        if (neighbour.pathPos >= trackLength) {
                            break;
                        }
                        neighbour.placeOnPath();
                    } while (squaredDistance(mover.x, mover.y, neighbour.x, neighbour.y) < 64L);
                    neighbour.pathPos--;
                    return neighbour.pathPos - 8;
                }
            }
            return mover.pathPos;
        }
        return newPosition;
    }

    private void updateSprites() {
        Sprite2 s = headSprite;
        if (s == null) {
            this.spawnChainBubble();
            this.maxReached = 0;
        } else {
            if (s.pathPos >= 8) {
                this.spawnChainBubble();
                s = headSprite;
            }
            final int offset = (int) divPow2(this.scrollOffset + this.scrollBase, 10);
            if (this.pendingAction == 2) {
                this.scrollOffset -= this.chainSpeed;
            } else if (this.pendingAction != 0) {
                this.scrollOffset += this.chainSpeed;
            }
            this.scrollStep = (int) divPow2(this.scrollOffset, 10);
            if (this.scrollStep != 0) {
                this.scrollOffset = modPow2(this.scrollOffset, 1024);
                s.pathPos += this.scrollStep;
                if (s.kind == 1) {
                    this.advanceSpriteOnPath(s, s.pathPos - 8);
                }
                while (!checkBounds(s, s.pathPos)) {
                    if (s == headSprite) {
                        break; // not released: the chain is lost (state 4)
                    }
                    s = headSprite;
                    if (s == null) {
                        this.spawnChainBubble();
                        this.moveCursor();
                        return;
                    }
                    s.pathPos += this.scrollStep;
                }
            }
            this.maxReached = s.pathPos;
            int prevX = s.pathPos;
            while ((s = s.next) != null) {
                final int nextX = s.pathPos;
                if (s.pathPos > this.maxReached) {
                    this.maxReached = s.pathPos;
                }
                if (Math.abs(nextX - prevX) > 12) {
                    switch (s.kind) {
                        case 0:
                        case 2: {
                            markChain(s, s.prev);
                            prevX = s.pathPos;
                            break;
                        }
                        case 1: {
                            int reference = prevX;
                            if (s.next != null) {
                                reference = s.next.pathPos - 16;
                            }
                            prevX = this.advanceSpriteOnPath(s, reference);
                            break;
                        }
                        case 3: {
                            s.pathPos += offset;
                            if (s.pathPos < prevX + 8) {
                                s.pathPos = prevX + 8;
                            }
                            prevX = s.pathPos;
                            break;
                        }
                        case 4: {
                            s.pathPos = prevX + 8;
                            prevX = s.pathPos;
                            break;
                        }
                        default: {
                            prevX = s.pathPos;
                            break;
                        }
                    }
                } else {
                    switch (s.kind) {
                        case 1: {
                            prevX = this.advanceSpriteOnPath(s, prevX);
                            break;
                        }
                        case 3: {
                            Sprite2 clear = s;
                            while (clear != null && (clear.kind == 4 || clear.kind == 3) && clear.status != 5 && clear.status != 6) {
                                clear.status = 0;
                                clear = clear.next;
                            }
                            final Sprite2 behind = s.prev;
                            if (behind.status != 5 && behind.kind != 5) {
                                this.handleSpriteEvent(s, true);
                            }
                            s.pathPos = prevX + 8;
                            prevX = s.pathPos;
                            break;
                        }
                        default: {
                            s.pathPos = prevX + 8;
                            prevX = s.pathPos;
                            break;
                        }
                    }
                }
                checkBounds(s, s.pathPos);
            }
        }
        this.moveCursor();
    }

    private static void tickSprites() {
        for (Sprite2 s = headSprite; s != null; s = s.next) {
            s.animate();
        }
    }

    private void updateEffects() {
        if (this.bonusTextY > 0) {
            this.bonusTextPhase += 400;
            if (this.bonusTextPhase > 1024) {
                this.bonusTextPhase = modPow2(this.bonusTextPhase, 1024);
                --this.bonusTextY;
            }
        }
        for (int i = 0; i < 5; i++) {
            if (this.messageYs[i] > 0) {
                this.messagePhases[i] += 600;
                if (this.messagePhases[i] > 1024) {
                    this.messagePhases[i] = modPow2(this.messagePhases[i], 1024);
                    --this.messageYs[i];
                }
            }
        }
        if (this.comboTextY > 0) {
            this.comboTextPhase += 800;
            if (this.comboTextPhase > 1024) {
                this.comboTextPhase = modPow2(this.comboTextPhase, 1024);
                --this.comboTextY;
            }
        }
    }

    private void applyStateChange() {
        if (this.state != nextState) {
            this.state = nextState;
            switch (this.state) {
                case 1: {
                    this.resetLevel();
                    return;
                }
                case 3: {
                    this.bonusTextY = 0;
                    this.comboTextY = 0;
                    for (int i = 0; i < this.sweepPositions.length; i++) {
                        this.sweepPositions[i] = this.maxReached;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    private static void loseLife() {
        if (!BubbleCanvas.konamiDone) {
            --lives;
        }
        if (lives <= 0) {
            if (levelIndex != 0) {
                loadPending = true;
            }
            nextState = 5;
            BubbleCanvas.nextState = 1;
            if (ScoreRequest.scoresEnabled) {
                int screen;
                if (TextDialog.choose(GameMIDlet.dialogStrings[0], GameMIDlet.textRenderer, 6967606, TextDialog.MODE_YES_NO) == 1) {
                    screen = 5;
                } else {
                    resetSave();
                    screen = 0;
                }
                BubbleCanvas.screen = screen;
            } else {
                resetSave();
                BubbleCanvas.screen = 0;
            }
        } else {
            SoundManager.getInstance().play(0, true);
            BubbleCanvas.restartLevel();
            nextState = 1;
        }
        GameMIDlet.canvas.requestRepaint();
    }

    public final void update() {
        if (this.paused) {
            return;
        }
        tickCount += 20L;
        frame: {
            switch (this.state) {
                case 1: {
                    if (Sprite2.spawnedCount < this.minCount) {
                        if (this.lastLaunchTime + 50L <= tickCount) {
                            this.spawnChainBubble();
                        }
                        break;
                    }
                    nextState = 2;
                    break;
                }
                case 3: {
                    if (headSprite != null) {
                        Sprite2 s;
                        for (s = headSprite; s != null && s.status != 6; s = s.next) {
                        }
                        if (s == null && headSprite.status != 5) {
                            headSprite.status = 5;
                        }
                        tickSprites();
                    } else {
                        // level finished: markers sweep the remaining track for bonus points
                        int arrived = this.sweepPositions.length;
                        for (int i = 0; i < this.sweepPositions.length; i++) {
                            if (this.sweepPositions[i] < trackLength) {
                                this.sweepPositions[i] += arrived;
                            }
                            --arrived;
                        }
                        final int lastSweep = this.sweepPositions[this.sweepPositions.length - 1];
                        if (lastSweep >= trackLength) {
                            int risingIndex = 0;
                            for (int j = 1; j < this.messageYs.length; j++) {
                                if (this.messageYs[j] > this.messageYs[j - 1]) {
                                    risingIndex = j;
                                }
                            }
                            if (risingIndex <= 0) {
                                if (levelIndex >= 39) {
                                    BubbleCanvas.nextState = 3;
                                } else {
                                    loadPending = true;
                                    nextState = 1;
                                }
                            }
                        } else if (lastSweep >= this.maxReached + 16) {
                            this.maxReached = lastSweep;
                            addScore(10);
                            final int xFrac = (lastSweep % 6 << 10) / 6;
                            final int segment = lastSweep / 6 << 1;
                            final int sx = interpolate(pathPoints[segment], pathPoints[segment + 2], 0L, 1024L, xFrac);
                            final int sy = interpolate(pathPoints[segment + 1], pathPoints[segment + 3], 0L, 1024L, xFrac);
                            final int slot = this.findLowestMessage();
                            final StringBuffer sb = this.messageBuffers[slot];
                            sb.delete(0, sb.length());
                            sb.append("10");
                            this.messageXs[slot] = this.measureTextX(sb.toString(), sx, false);
                            this.messageYs[slot] = sy;
                        }
                    }
                    this.updateEffects();
                    break frame;
                }
                case 4: {
                    if (headSprite != null) {
                        Sprite2 covered;
                        for (covered = headSprite; covered != null && covered.color == BubbleCanvas.bubbleImageCount - 1; covered = covered.next) {
                        }
                        if (covered != null) {
                            covered.color = BubbleCanvas.bubbleImageCount - 1;
                            break frame;
                        }
                        int drop = 10;
                        for (Sprite2 falling = headSprite; falling != null && drop > 0; falling = falling.next) {
                            falling.y += drop;
                            if (falling.y >= 175) {
                                falling.release();
                            }
                            --drop;
                        }
                        if (headSprite == null) {
                            cooldownUntil = tickCount + 2000L;
                        }
                        break frame;
                    }
                    if (cooldownUntil <= tickCount) {
                        loseLife();
                    }
                    break frame;
                }
                case 5: {
                    saveProgress();
                    break frame;
                }
                default: {
                    break;
                }
            }
            if (this.pendingAction != -1 && (this.bonusUntil < tickCount || Sprite2.activeCount <= 1)) {
                this.pendingAction = -1;
            }
            this.updateEffects();
            this.updateSprites();
            tickSprites();
            this.updateParticles();
            this.showRandomCoin();
            if (levelIndex >= 0 && this.state == 2) {
                switch (this.levelType) {
                    case 0: {
                        if (this.countGoal != 0) {
                            this.progressPercent = this.countedHits * 100 / this.countGoal;
                            if (this.progressPercent > 100) {
                                this.progressPercent = 100;
                            }
                        }
                        if (this.countedHits >= this.countGoal) {
                            nextState = 3;
                        }
                        break;
                    }
                    case 1: {
                        this.progressPercent = (int) ((tickCount - startTime) * 100L / this.timeGoal);
                        if (this.progressPercent > 100) {
                            this.progressPercent = 100;
                        }
                        if (startTime + this.timeGoal <= tickCount) {
                            nextState = 3;
                        }
                        break;
                    }
                    case 2: {
                        if (this.maxCount != 0) {
                            this.progressPercent = (Sprite2.spawnedCount - Sprite2.activeCount) * 100 / this.maxCount;
                            if (this.progressPercent > 100) {
                                this.progressPercent = 100;
                            }
                        }
                        if (Sprite2.spawnedCount == this.maxCount && Sprite2.activeCount <= 0) {
                            nextState = 3;
                        }
                        break;
                    }
                    case 3: {
                        if (this.goalValue != 0L) {
                            this.progressPercent = (int) ((BubbleCanvas.score - this.startValue) * 100L / (this.goalValue - this.startValue));
                            if (this.progressPercent > 100) {
                                this.progressPercent = 100;
                            }
                        }
                        if (BubbleCanvas.score >= this.goalValue) {
                            nextState = 3;
                        }
                        break;
                    }
                    default: {
                        if (this.chainGoal != 0) {
                            this.progressPercent = this.chainHits * 100 / this.chainGoal;
                            if (this.progressPercent > 100) {
                                this.progressPercent = 100;
                            }
                        }
                        if (this.chainHits >= this.chainGoal) {
                            nextState = 3;
                        }
                        break;
                    }
                }
            }
        }
        this.processInput();
        this.applyStateChange();
    }
}
