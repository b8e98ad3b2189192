/*
 * Holds a single screen effect in static fields. setup stores its parameters and restarts it
 * through reset; update advances the start delay, the animation step and the lifetime once a tick;
 * draw paints the current step's frame in the chosen palette. Drawing never moves the animation
 * on, so update must run every tick for it to play. While the delay counts down, draw paints
 * nothing and update only decrements it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The title/level effect: one animation of Effects.sprite played at a fixed screen position.
 */
public final class Effects {
    static Sprite sprite;
    static boolean active;
    static int palette;
    static int animation;
    /** Screen position, 8.8 fixed point. */
    static int x;
    static int y;
    /** Ticks the effect runs, 0 for no limit. */
    static int duration;
    static int startDelay;
    static boolean loop;
    static boolean flipX;
    static boolean flipY;
    static int delay;
    static int tick;
    static int step;
    static int stepTimer;

    static void setup(int palette, int animation, int x, int y, int duration, int delay,
            boolean loop, boolean flipX, boolean active, boolean flipY) {
        Effects.palette = palette;
        Effects.animation = animation;
        Effects.x = x;
        Effects.y = y;
        Effects.duration = duration;
        Effects.startDelay = delay;
        Effects.loop = loop;
        Effects.flipX = flipX;
        Effects.active = active;
        Effects.flipY = flipY;
        // Copies startDelay into the live countdown and rewinds the tick and the step.
        reset();
    }

    static void reset() {
        delay = startDelay;
        tick = 0;
        step = 0;
        stepTimer = 0;
    }

    static void draw(Graphics g) {
        if (!active || delay > 0 || sprite == null) {
            return;
        }
        short[] steps = sprite.animation(animation);
        if (steps == null || steps.length < 2) {
            return;
        }
        // A step left past the end, for example after a switch to a shorter animation, draws the
        // first pair instead of reading out of range.
        int s = step * 2 < steps.length ? step : 0;
        // x and y are 8.8, so x = 30720 draws at pixel 120.
        sprite.drawFrameTinted(palette, steps[s * 2], x >> 8, y >> 8, flipX, flipY, g, 0, -1, 0);
    }

    static void update() {
        if (!active) {
            return;
        }
        if (delay > 0) {
            delay--;
            return;
        }
        if (sprite != null) {
            short[] steps = sprite.animation(animation);
            if (steps != null && steps.length >= 2) {
                if (step * 2 >= steps.length) {
                    step = 0;
                }
                stepTimer++;
                if (stepTimer >= steps[step * 2 + 1]) {
                    stepTimer = 0;
                    step++;
                    if (step * 2 >= steps.length) {
                        step = 0;
                    }
                }
            }
        }
        tick++;
        // With loop only the lifetime count restarts; the animation keeps cycling either way
        // because steps wrap on their own.
        if (duration > 0 && tick >= duration) {
            if (loop) {
                tick = 0;
            } else {
                active = false;
            }
        }
    }
}
