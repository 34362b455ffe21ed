/*
 * Runs the game as a MIDlet. startApp reads the UNITYDEMOMODE application property, builds the
 * single QuestCanvas and starts its thread on first start, then shows it. pauseApp passes on to
 * the canvas's hide hook, and destroyApp passes on to thread shutdown.
 */
package com.ixtatec.jewelq2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.QuestCanvas;

public class JewelQuest2 extends MIDlet
{
    public static QuestCanvas gameView = null;
    public static boolean unityDemoMode = false;

    public void startApp()
    {
        try
        {
            String modeFlag = getAppProperty("UNITYDEMOMODE");
            if (modeFlag != null && modeFlag.equals("Y"))
            {
                unityDemoMode = true;
            }
        }
        catch (Exception e)
        {
        }

        // The guard makes a restart after pauseApp reuse the existing canvas and thread; only the
        // setCurrent call repeats.
        if (gameView == null)
        {
            gameView = new QuestCanvas(this);

            gameView.startThread();
            gameView.showNotify();
        }

        Display.getDisplay(this).setCurrent(gameView);
    }

    public void destroyApp(boolean forced)
    {
        quit();
    }

    public void pauseApp()
    {
        gameView.hideNotify();
    }

    public final void quit()
    {
        if (gameView != null)
        {
            QuestCanvas.stopThread();
        }

        notifyDestroyed();
    }
}
