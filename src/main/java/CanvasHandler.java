/*
 * Declares the callbacks a screen supplies: tick and update with frame delta and total time,
 * painting with a full-repaint flag, key press, repeat and release, and commands.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface CanvasHandler {
   public abstract void tick();
   public abstract void show();
   public abstract void update(int frameDelta, int totalTime);
   public abstract void paint(Graphics g, boolean fullRepaint);
   public abstract void onKeyPressed(int keyCode, int gameAction);
   public abstract void onKeyRepeated(int keyCode, int gameAction);
   public abstract void onKeyReleased(int keyCode, int gameAction);
   public abstract void handleCommand(Command command);
}
