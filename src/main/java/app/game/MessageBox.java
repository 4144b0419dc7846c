package app.game;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * The message overlay of play: short notices ("bag full", "gained 5", an item's name) shown in a
 * strip at the top of the screen for about two seconds each, newest at the bottom, at most three
 * at a time. GameCanvas draws it last in every phase of play.
 */
public final class MessageBox
{

    public MessageBox(GameCanvas gamecanvas)
    {
        canvas = gamecanvas;
    }

    public void show(String text)
    {
        add(text, -1);
    }

    // A warning reads in red.
    public void warn(String text)
    {
        add(text, 0xff0000);
    }

    private void add(String text, int color)
    {
        if(text == null || text.length() == 0)
            return;
        // A fourth message drops the oldest one, keeping three lines at most.
        if(lines.size() == 3)
            lines.removeElementAt(0);
        // 40 is the number of draw calls the message stays on screen.
        lines.addElement(new Object[] {
            text, new int[] {
                color, 40
            }
        });
    }

    // Each call is one frame of the message's time.
    public void draw(Graphics g)
    {
        if(lines.size() == 0)
            return;
        int lineHeight = canvas.lineHeight;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        g.setColor(0);
        // The strip is one line per message plus 2 pixels. With three lines of 14 that is 44.
        g.fillRect(0, 0, GameCanvas.screenWidth, lineHeight * lines.size() + 2);
        for(int j = 0; j < lines.size(); j++)
        {
            Object entry[] = (Object[])lines.elementAt(j);
            String text = (String)entry[0];
            // Centred, since >> binds looser than minus. A text 100 wide on a 240 screen starts at
            // x 70.
            canvas.drawMarkupText(g, text, GameCanvas.screenWidth - canvas.textWidth(text, true) >> 1, 1 + j * lineHeight, 0, ((int[])entry[1])[0]);
        }

        // Counts down so that removing an entry does not skip the entry after it.
        for(int k = lines.size() - 1; k >= 0; k--)
        {
            int timing[] = (int[])((Object[])lines.elementAt(k))[1];
            if(--timing[1] <= 0)
                lines.removeElementAt(k);
        }

    }

    private GameCanvas canvas;
    // Each entry is {text, {colour, frames left}}.
    private Vector lines = new Vector();
}
