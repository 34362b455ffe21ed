/*
 * Declares the two calls a scene supplies: a no-argument update and a paint onto a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameScene
{
    public abstract void update();

    public abstract void paint(Graphics g);
}
