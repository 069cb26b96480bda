/*
 * Full-screen canvas that passes painting and key events on to a GameMidlet and draws two soft-key
 * labels over the game's frame. setCommand files each command into a left or right slot by its
 * type, and keyPressed turns the soft keys -6 and -7 into commandAction calls for those slots. The
 * exception is while the game is suspended or its menuStep is 3, when the raw key code goes to the
 * game instead. Show and hide notifications resume or pause the game, except the one notification
 * that setVisible marks to skip. setGame must be called before any event arrives, or every handler
 * fails inside its empty catch.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends FullCanvas
{
	// Основной класс игры
	protected GameMidlet game = null;

	// Служебные переменные
	private boolean skipShowNotify = false;
	/**
	 * One-shot flags armed by setVisible and cleared by the next showNotify or hideNotify, so that
	 * single notification neither resumes nor pauses the game.
	 */
	private boolean skipHideNotify = false;

	// Описание функций софтовых клавиш
	private Command leftCommand = null;
	private Command rightCommand = null;
	private Image leftIcon = null;
	private Image rightIcon = null;
	private int textColor = 0;
	private Font font = null;
	/**
	 * Top edge of each soft-key label or icon, computed in setCommand when the command is
	 * assigned.
	 */
	private int leftY = 0;
	private int rightY = 0;

	// Идентификаторы софтовых клавиш
	private final static int softLeftKey = -6;
	/**
	 * Compared with the raw keyCode, not a game action, so only devices that report these codes
	 * for the soft keys reach the command slots.
	 */
	private final static int softRightKey = -7;

	// Конструктор класса
	public MainCanvas()
	{
		// Служебные переменные
		game = null;
		skipShowNotify = false;
		skipHideNotify = false;

		// Описание функций софтовых клавиш
		leftCommand = null;
		rightCommand = null;
		leftIcon = null;
		rightIcon = null;
		// Graphics.setColor ignores the top byte, so this default is drawn as white.
		setTextColor(0xFFFFFFFF);
		font = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);
	}

	public void setGame(GameMidlet game)
	{
		this.game = game;
	}

	// Перепосылка события отрисовки объекту основного игрового класса
	public void paint(Graphics g)
	{
		// The game paints first and the soft keys are drawn on top of it; any exception drops the
		// rest of this frame rather than reaching the platform.
		try
		{
			game.paintGame(g);
			if (!game.suspended)
			{
				drawSoftKeys(g);
			}
		}
		catch(Throwable ex)
		{
		}
	}

	// Передаём приложению нажатые клавиши
	protected void keyPressed(int keyCode)
	{
		try
		{
			if (game.suspended)
			{
				// Игра приостановлена
				game.keyPressed(keyCode);
			}
			else
			{
				// Обработка нажатия на софтовые клавиши
				if (keyCode == softLeftKey)
				{
					if (leftCommand != null)
					{
						// When menuStep is 3, the soft key goes to the game as an ordinary key
						// code instead of running the stored command.
						if (game.menuStep == 3)
							game.keyPressed(keyCode);
						else
							game.commandAction(leftCommand,this);
					}
				}
				else if (keyCode == softRightKey)
				{
					if (rightCommand != null)
					{
						if (game.menuStep == 3)
							game.keyPressed(keyCode);
						else
							game.commandAction(rightCommand,this);
					}
				}
				else
				{
					// передача приложению
					game.keyPressed(keyCode);
				}
			}
		}
		catch(Throwable ex)
		{
		}
	}

	// Клавиша нажата не первый раз
	protected void keyRepeated(int keyCode)
	{
		try
		{
			// Soft keys never reach the game as repeat or release events; only their press is
			// handled, in keyPressed.
			if (!(keyCode == softLeftKey || keyCode == softRightKey))
				game.keyRepeated(keyCode);
		}
		catch(Throwable ex)
		{
		}
	}

	// Клавиша отпущена
	protected void keyReleased(int keyCode)
	{
		try
		{
			if (!(keyCode == softLeftKey || keyCode == softRightKey))
				game.keyReleased(keyCode);
		}
		catch(Throwable ex)
		{
		}
	}

	// Когда холст скрывается
	protected void hideNotify()
	{
		System.out.println("hideNotify()");
		try
		{
			if (skipHideNotify) skipHideNotify = false;
			else
				game.pauseApp();
		}
		catch(Throwable ex)
		{

		}
	}

	// Когда холст показывается
	protected void showNotify()
	{
		System.out.println("showNotify()");
		try
		{
			if (skipShowNotify) skipShowNotify = false;
			else
				game.resume();
		}
		catch(Throwable ex)
		{

		}
	}

	// Показать и спрятать холст
	public void setVisible(boolean show)
	{
		System.out.println("showCanvas().");
		// The skip flag is set before setCurrent so the showNotify caused by this switch does not
		// call resume; hiding only arms the flag and leaves the display unchanged.
		if (show)
		{
			skipShowNotify = true;
			Display.getDisplay(game).setCurrent(this);
		}
		else
		{
			skipHideNotify = true;
		}
	}

	// Назначить команду
	public void setCommand(Command command, Image icon)
	{
		// Координата для установки softkey по Y
		int sk_y = GameMidlet.screenHeight - 20;
		// Centres the label or icon inside a 20-pixel strip at the bottom of the screen; with
		// screenHeight 208 and a 12-pixel font, sk_y = 188 + (8 >> 1) = 192.
		if (icon == null)
			sk_y += (20 - font.getHeight()) >> 1;
		else
			sk_y += (20 - icon.getHeight()) >> 1;

		// Каким из типов выставлять команду
		switch(command.getCommandType())
		{
		// Positive types go to the left slot and dismissing types to the right; a new command
		// replaces whatever the slot held, and any other type is ignored.
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			leftCommand = command;
			leftIcon = icon;
			leftY = sk_y;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			rightCommand = command;
			rightIcon = icon;
			rightY = sk_y;
			break;
		default:
			break;
		}
	}

	// Удалить команду
	public void removeCommand(Command command)
	{
		// Каким из типов выставлять команду
		switch(command.getCommandType())
		{
		// Clears the whole slot for the command's type even when a different command of that side
		// is stored; leftY and rightY keep their old values.
		case Command.SCREEN:
		case Command.OK:
		case Command.HELP:
		case Command.ITEM:
			leftCommand = null;
			leftIcon = null;
			break;
		case Command.BACK:
		case Command.CANCEL:
		case Command.STOP:
		case Command.EXIT:
			rightCommand = null;
			rightIcon = null;
			break;
		default:
			break;
		}
	}

	// Установить цвет текста для отрисовки softkeys
	public void setTextColor(int rgb)
	{
		textColor = rgb;
	}

	// Отрисовать софт-кнопки
	private void drawSoftKeys(Graphics g)
	{
		// The clip covers the bottom of the screen from one pixel above the higher label down, and
		// is left set on g after drawing.
		int clearY = Math.min(leftY,rightY) - 1;
		g.setClip(0,clearY,GameMidlet.screenWidth,GameMidlet.screenHeight - clearY);
		int x, y;

		g.setFont(font);
		g.setColor(textColor);
		if (leftCommand != null)
		{
			if (leftIcon != null)
				g.drawImage(leftIcon,2,leftY, Graphics.LEFT | Graphics.TOP);
			else
			{
				// Four black copies shifted one pixel left, up, right and down form an outline,
				// and the label in textColor is drawn over them.
				x = 3;
				y = leftY;
				g.setColor(0x000000);
				g.drawString(leftCommand.getLabel(),x - 1,y,Graphics.LEFT | Graphics.TOP);
				g.drawString(leftCommand.getLabel(),x,y - 1,Graphics.LEFT | Graphics.TOP);
				g.drawString(leftCommand.getLabel(),x + 1,y,Graphics.LEFT | Graphics.TOP);
				g.drawString(leftCommand.getLabel(),x,y + 1,Graphics.LEFT | Graphics.TOP);
				g.setColor(textColor);
				g.drawString(leftCommand.getLabel(),x,y,Graphics.LEFT | Graphics.TOP);
			}
		}
		if (rightCommand != null)
		{
			if (rightIcon != null)
				g.drawImage(rightIcon,GameMidlet.screenWidth - 2,rightY, Graphics.RIGHT | Graphics.TOP);
			else
			{
				// Right-aligned against a 2-pixel margin, matching the icon anchor above.
				x = GameMidlet.screenWidth - 2;
				y = rightY;
				g.setColor(0x000000);
				g.drawString(rightCommand.getLabel(),x - 1,y,Graphics.RIGHT | Graphics.TOP);
				g.drawString(rightCommand.getLabel(),x,y - 1,Graphics.RIGHT | Graphics.TOP);
				g.drawString(rightCommand.getLabel(),x + 1,y,Graphics.RIGHT | Graphics.TOP);
				g.drawString(rightCommand.getLabel(),x,y + 1,Graphics.RIGHT | Graphics.TOP);
				g.setColor(textColor);
				g.drawString(rightCommand.getLabel(),x,y,Graphics.RIGHT | Graphics.TOP);
			}
		}
	}
}
