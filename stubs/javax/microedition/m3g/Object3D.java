/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D implements Cloneable {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** No animation tracks are kept, so there is nothing to apply. */
    public int animate(int time) {
        return 0;
    }

    /** Copies this object; a Group copies its subtree too, user IDs included. */
    public Object3D duplicate() {
        try {
            Object3D copy = (Object3D) clone();
            copy.copied();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void copied() {
    }

    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
