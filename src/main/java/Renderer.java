/*
 * The animation player in each actor's `animation` field: it plays the animations of one Sprite,
 * frame after frame as time passes, and draws the current frame where its actor stands on the
 * screen. It moves on only when it draws (render), so an actor out of view holds its frame.
 *
 * Time is in milliseconds: each render adds speed to the time the frame has been shown, and a
 * frame lasts frameDelay. At the nominal speed and delay (ScreenConfig.num3Key, 66, one
 * game frame) an animation shows one frame per game frame.
 */
final class Renderer {
    // The sprite whose animations are played.
    Sprite sprite;
    // The animation playing, -1 for none: then nothing is drawn and nothing moves on.
    int currentAnim = -1;
    // The frame of the animation on show, from 0 (applyKeyFrame draws an effect frame in step
    // with it).
    int shownFrame;
    // How long the frame has been shown.
    int frameTime;
    // How long each frame lasts; 0 holds the frame. Kinds 29, 38 and 49 take theirs from their
    // params (setup).
    int frameDelay = ScreenConfig.defaultSpeed;
    // How far the next render moves the animation on: updateAnimationSpeed sets it every frame
    // from the frame time (setSpeed); a kind may set its own just before it draws.
    int speed = ScreenConfig.defaultSpeed;
    // The transform the frame is drawn with (Sprite's bits): the actor's low three direction
    // bits, set before each draw.
    int direction;
    // The screen point the frame's anchor is drawn at: the actor's position less the view's, set
    // before each draw.
    int drawX;
    int drawY;
    // Set when the animation plays once; otherwise it plays for ever.
    private boolean once;
    // Set once the animation has played through: after its one run it holds its last frame,
    // otherwise it starts over.
    private boolean finished;

    // A renderer for an actor at (x, y) that plays nothing yet.
    Renderer(Sprite sprite, int x, int y) {
        this.sprite = sprite;
        drawX = x;
        drawY = y;
    }

    // Plays the sprite another actor kind draws with (a pooled actor taken again, in setup).
    void setSprite(Sprite sprite) {
        this.sprite = sprite;
    }

    // Plays animation anim from its first frame, once when runs is 1 (an actor waiting for the end
    // of an animation plays it so), for ever when it is -1. The animation already playing goes on
    // as it is. Animation -1 stops playing and keeps the frame and its time: playAnimation reads
    // them after stopping and puts them back after playing again.
    void play(int anim, int runs) {
        if (anim == currentAnim) {
            return;
        }
        currentAnim = anim;
        if (anim >= 0) {
            shownFrame = 0;
            frameTime = 0;
            once = runs == 1;
            finished = false;
        }
    }

    // Shows frame `frame` of the animation from its start.
    void seekFrame(int frame) {
        shownFrame = frame;
        frameTime = 0;
    }

    // The frame on show.
    int getIndex() {
        return shownFrame;
    }

    // The frames of the animation playing.
    int frameCount() {
        return sprite.frameCount(currentAnim);
    }

    // True once the animation has played through (see finished), and while none plays (-1).
    boolean isFinished() {
        return finished || currentAnim < 0;
    }

    void setSpeed(int speed) {
        this.speed = speed;
    }

    // Back to a new renderer's state, for an actor taken again from its kind's pool
    // (obtainSprite); setup then plays its first animation.
    void reset() {
        currentAnim = -1;
        shownFrame = 0;
        frameTime = 0;
        finished = false;
        frameDelay = ScreenConfig.defaultSpeed;
        speed = ScreenConfig.defaultSpeed;
    }

    // Draws the frame on show at (drawX, drawY), then moves the animation on by speed.
    void render() {
        if (currentAnim < 0) {
            return;
        }
        sprite.draw(Resources.graphics, currentAnim, shownFrame, drawX, drawY, direction, 0, 0);
        if (frameDelay <= 0 || finished && once) {
            return;
        }
        int count = sprite.frameCount(currentAnim);
        for (frameTime += speed; frameTime >= frameDelay; frameTime -= frameDelay) {
            if (++shownFrame < count) {
                continue;
            }
            finished = true;
            if (once) {
                shownFrame = count - 1;
                frameTime = 0;
                return;
            }
            shownFrame = 0;
        }
    }
}
