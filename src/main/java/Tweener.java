/*
 * Steps a sprite's animation frame and its x/y offset through a small state machine that
 * advance(delta) drives with elapsed milliseconds. State 1 moves the offset from the origin toward
 * a target, and states 5 and 6 ease it from the target back to zero; each ends in the resting
 * state 2. States 3 and 8 loop frames 1 to cycleCount. State 4 plays frames from 3 onward once and
 * then enters state 7, the only state isFinished reports as done. The setters arm these states;
 * dirty is set whenever a step may change what is shown and is never cleared in this class.
 */
import java.util.Random;

public final class Tweener {
    public static Random random;
    public int kind;
    public int state;
    public int frame;
    public int frameCount;
    public int cycleCount;
    public int maxCycles;
    public int progress;
    private int stepAccum;
    public boolean dirty;
    public int curX;
    public int curY;
    private int targetX;
    private int targetY;
    public int duration;
    private int randomDelay;

    static {
        // One generator, seeded from the clock, is shared by every instance.
        random = new Random(System.currentTimeMillis());
    }

    public Tweener() {
        kind = 1;
        state = 0;
        frame = 0;
        frameCount = 5;
        cycleCount = 2;
        maxCycles = 2;
        progress = 0;
        stepAccum = 0;
        dirty = true;
        curX = 0;
        curY = 0;
        targetX = 0;
        targetY = 0;
        duration = 1000;
        randomDelay = 1000;
        // The draw is made non-negative, reduced mod 5000 and raised by 2000; for example, 12345
        // becomes 2345 + 2000 = 4345.
        randomDelay = random.nextInt();
        if (randomDelay < 0) {
            randomDelay = -randomDelay;
        }
        randomDelay = randomDelay % 5000 + 2000;
    }

    public final void advance(int delta) {
        switch (state) {
            case 0:
                break;
            case 1:
                // The move runs from the origin rather than from the old curX, over 125 ms, and
                // each call counts at most 125 ms. Example: target (40, -20) with 50 ms
                // accumulated gives (16, -8).
                if (curX == targetX && curY == targetY) {
                    curX = targetX;
                    curY = targetY;
                    state = 2;
                } else {
                    if (delta > 125) {
                        stepAccum += 125;
                    } else {
                        stepAccum += delta;
                    }

                    if (stepAccum >= 125) {
                        curX = targetX;
                        curY = targetY;
                        state = 2;
                    } else {
                        curX = stepAccum * targetX / 125;
                        curY = stepAccum * targetY / 125;
                    }
                }
                dirty = true;
                break;
            case 2:
                break;
            case 3:
            case 8:
                if (cycleCount > 1) {
                    progress += delta;
                    // Loops frames 1..cycleCount. With cycleCount 3 the span is 375, and progress
                    // 400 wraps to 25 and 375 to 0, giving frame 1.
                    int span = cycleCount * 125;
                    if (progress >= span) {
                        progress %= span;
                    }
                    frame = 1 + progress / 125;
                    dirty = true;
                } else {
                    frame = 1;
                }
                break;
            case 4:
                // Each frame lasts 125 ms. With maxCycles 2 the span is 250: progress 130 shows
                // frame 4, and progress 260 finishes with progress 10, frame 3. Exactly 250 gives
                // frame 5, which is clamped to frameCount - 1.
                if (maxCycles > 1) {
                    progress += delta;
                    int span = maxCycles * 125;
                    if (progress > span) {
                        state = 7;
                        progress %= span;
                    }
                    frame = 3 + progress / 125;
                    if (frame >= 3 + maxCycles) {
                        frame = frameCount - 1;
                    }
                } else {
                    // With one cycle or fewer, the sequence finishes at once.
                    state = 7;
                }
                dirty = true;
                break;
            case 5:
                // Eases from the target to zero over 125 ms, and unlike state 1 it does not cap
                // delta. Example: target 40 with 100 ms accumulated gives 40 - 32 = 8.
                if (curX == 0 && curY == 0) {
                    curX = 0;
                    curY = 0;
                    state = 2;
                } else {
                    stepAccum += delta;
                    if (stepAccum >= 125) {
                        curX = 0;
                        curY = 0;
                        state = 2;
                    } else {
                        curX = targetX - stepAccum * targetX / 125;
                        curY = targetY - stepAccum * targetY / 125;
                    }
                }
                dirty = true;
                break;
            case 6:
                // Same as state 5, but over duration. Example: duration 1000, target 30, 500 ms
                // accumulated gives 15.
                if (curX == 0 && curY == 0) {
                    curX = 0;
                    curY = 0;
                    state = 2;
                } else {
                    stepAccum += delta;
                    if (stepAccum >= duration) {
                        curX = 0;
                        curY = 0;
                        state = 2;
                    } else {
                        curX = targetX - stepAccum * targetX / duration;
                        curY = targetY - stepAccum * targetY / duration;
                    }
                }
                dirty = true;
                break;
        }
    }

    public final void setKind(int kind) {
        // Only 0..5 is accepted, and it sets the kind, not the state.
        if (kind >= 0 && kind <= 5) {
            this.kind = kind;
            frame = 0;
            progress = 0;
        }
    }

    public final boolean isFinished() {
        if (state == 7) {
            return true;
        }
        return false;
    }

    /**
     * Only the state, frame and positions are cleared; kind, progress, stepAccum and dirty are
     * kept.
     */
    public final void reset() {
        state = 0;
        frame = 0;
        curX = 0;
        curY = 0;
        targetX = 0;
        targetY = 0;
    }

    /**
     * Restarts the one-shot sequence; the frame changes on the next advance.
     */
    public final void beginCycle() {
        state = 4;
        progress = 0;
    }

    /**
     * The state is left as is, so a move in state 1 overwrites this on its next step.
     */
    public final void setPosition(int x, int y) {
        curX = x;
        curY = y;
    }

    /**
     * Restarts a 125 ms move from the origin toward (x, y).
     */
    public final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        state = 1;
        stepAccum = 0;
    }

    /**
     * Jumps straight to (x, y) and then eases back to zero over duration milliseconds in state 6.
     */
    public final void setTargetTimed(int x, int y, int duration) {
        targetX = x;
        targetY = y;
        curX = targetX;
        curY = targetY;
        state = 6;
        stepAccum = 0;
        this.duration = duration;
        frame = 0;
    }
}
