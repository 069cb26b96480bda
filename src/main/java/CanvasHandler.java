import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public interface CanvasHandler {
   public abstract void tick();
   public abstract void hide();
   public abstract void scrollBy(int dx, int dy);
   public abstract void paint(Graphics g, boolean flag);
   public abstract void setSize(int width, int height);
   public abstract void moveTo(int x, int y);
   public abstract void onPointer(int x, int y);
   public abstract void handleCommand(Command command);
}
