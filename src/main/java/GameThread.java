/*
 * Base for a game worker thread. start records the state to enter and launches a new Thread on
 * this object. run then calls init, calls enterState for that state unless it is -1, and sets
 * running. onReady follows only when BoxingGame reports it is paused. render, update, handleKeys
 * and reset are declared for subclasses but not called here.
 */
import javax.microedition.lcdui.Graphics;

public abstract class GameThread implements Runnable
{
    public int currentState;
    public int sleepMs;
    public int speed;
    public int score;
    public long stateTime;
    public long lastTime;
    public boolean running;
    public boolean loaded;
    public boolean dirty;
    public int loadProgress;
    public Thread thread;
    public int pendingState;
    /**
     * The state before the current one; -1 when there is none.
     */
    public int previousState;

    public GameThread()
    {
        this.currentState = 0;
        this.sleepMs = 0;
        this.speed = 0;
        this.score = 0;
        this.stateTime = 0L;
        this.lastTime = 0L;
        this.running = false;
        this.loaded = false;
        this.dirty = false;
        this.pendingState = -1;
        this.previousState = -1;
    }

    /**
     * Empty hook, as are saveReplaySnapshot and showHitMarker; subclasses may override them.
     */
    public void startShake()
    {
    }

    public final int getCurrentState()
    {
        return currentState;
    }

    public final int getLoadProgress()
    {
        return loadProgress;
    }

    public final boolean isRunning()
    {
        return running;
    }

    public abstract void init();

    public abstract void render(Graphics g);

    public abstract void update(long ms);

    public abstract void reset();

    public abstract void onReady();

    public void saveReplaySnapshot(boolean useA, final int state)
    {
    }

    public void showHitMarker(final int x, final int y, final int z)
    {
    }

    public abstract void handleKeys(final int keys, final int action);

    public abstract void enterState(final int state);

    public final void start(int initialState)
    {
        // running is cleared before the thread starts and set only after init and enterState
        // return, so isRunning is false during setup.
        this.pendingState = initialState;
        this.running = false;
        this.thread = new Thread(this);
        this.thread.start();
    }

    public synchronized void run()
    {
        // An exception from init, enterState or onReady is swallowed and ends run; one thrown
        // before running is set leaves it false.
        try
        {
            this.init();
            if (this.pendingState != -1)
            {
                this.enterState(this.pendingState);
            }
            this.running = true;
            if (BoxingGame.getInstance().isPaused())
            {
                this.onReady();
            }
        }
        catch (Exception e)
        {

        }
    }
}
