/*
 * Stand-in for Mobile 3D Graphics (JSR 184), which no registry serves: it keeps the scene graph
 * the game reads back and draws nothing.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
}
