import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// "Script" - разбирает бинарный скрипт из ресурса "m" и ведёт игровую логику
public class ScriptRunner implements CanvasHandler
{
	// ресурс со скриптом
	static private final String dataResource = "m";

	// корневой массив данных
	static private int[] header = null;
	
	// общие
	static private int[][] mdata = null;			// пункты меню на текущей странице
	static private String[] mlabels = null;			// подписи вариантов настроек
	static private int[] adata = null;				// установки счётчиков (номер, значение)
	
	// переходы по софт-клавишам
	static private int p1 = 0;
	static private int p2 = 0;
		
	static private int msize = 0;
    
	// поток скрипта
	static private DataInputStream r_ds = null;
	
	// общие флаги
	static private boolean createMenu = false;
	static private boolean act = false;
	static private boolean back = false;
	static private int dir = 0;
	
	// вспомогательные
	static private MainCanvas canvas = null;
	static private Command[] commands = null;
	
	static private boolean changeMode = false;
	static private int mode = 0;
	
	public ScriptRunner(MainCanvas canvas)
	{
		this.canvas = canvas;
		
		// откроем скрипт
		r_ds = new DataInputStream(this.getClass().getResourceAsStream(dataResource));
		// загрузим начальные данные
		header = new int[10];
		
		int pageCount = readValue(2);
		readValue(-pageCount*2);
		// textColor
		int textColor = readValue(4);
		header[0] = textColor;
		canvas.setTextColor(textColor);
		for (int i = 1; i < 10; i++)
		{							
			header[i] = readValue(4);
		}

		// готовим счётчики
		SettingsStore.pageSelections = new int[pageCount];
		
		// начинаем с 1-й страницы
		loadScreen(1);
	}
	
	public int[] getHeader()
	{
		return header;
	}
	
	// установить страницу
	public void loadScreen(int s)
	{
		try { r_ds.close(); } catch(Exception e) {}
		r_ds = new DataInputStream(this.getClass().getResourceAsStream(dataResource));
		
		// переходим к записи смещения страницы s
		int shift = 2*s - 1;
		readValue(-shift);
		
		// читаем смещение до адреса данных и переходим к нему
		int sh = readValue(3);
		readValue(-sh);
		
		// читаем тип страницы
		type = readValue(2);
		if (type == 6)
		{	// перенаправляющая страница
			readValue(-SettingsStore.getSetting(readValue(2)));
			
			int newScreen = readValue(2);
			loadScreen(newScreen);
		}
		else
		{
			// переходы
			p1 = readValue(2);
			p2 = readValue(2);
			
			switch (type)
			{
			case 3:
				mode = 1;
				break;
			case 4:
				mode = 2;
				break;
			case 5:
				mode = 3;
				break;
			default:
				mode = 0;
				createMenu = true;
			}
			
			// проверим нужность смены режима
			if (SettingsStore.getMode() != mode)
			{
				changeMode = true;
			}
			
			// новый экран - новые значения
			SettingsStore.page = s;
		}
		
		// почистим кнопки
		if (commands != null)
		{
			for (int i = 0; i < commands.length; ++i)
			{
				if (commands[i] != null)
					canvas.removeCommand(commands[i]);
			}
		}
		commands = null;
	}

	// построить страницу игры (вызывается после loadScreen)
	private void buildPage()
	{
		// параметры страницы
		int y = readValue(2);
		int x = readValue(3);
		// картинка
		Image picture;
		// доп. переменные
		int i = 0;
		int k = 0;
		
		int tmp;
		
		// индексы в списках adata и mlabels
		int m_i = 0;
		int m_s = 0;
		
		mdata = new int[1][8];
		
		if (type != 2)
		{
			// фон картинки
			picture = ResourceLoader.getImage(readValue(3), true);
			
			int menuNum = readValue(2);
			commands = new Command[menuNum];
			
			// кнопки меню
			for (int yy = 0; yy < menuNum; ++yy)
			{
				tmp = readValue(3);
				commands[yy] = new Command(ResourceLoader.getString(tmp), readValue(2), 1);
			}
			
			if (type == 1)
			{
				// страница с текстом
				int textTitle = readValue(3);
				
				mdata[0][7] = 0;
				mdata[0][1] = p1;			// страница
				int action = readValue(2);
				mdata[0][2] = action;			// действие

				k = readValue(2);
				mdata[0][5] = k;
				adata = new int[k*2];
				for (i = 0; i < k; ++i)
					adata[i] = readValue(2);
					
				Renderer.showMessage(picture, x, y, 0, 0, -1, -1);
				Renderer.setText(ResourceLoader.getString(textTitle));
			}
			else
			{
				msize = 0;
				if (SettingsStore.page == 7)
				{
					// "выбор языков"
					
					String[] langs = ResourceLoader.loadLabels();
					
					Renderer.showList(langs.length, picture, x, y, 0, 0, -1, -1);
					
					// список языков
					for (i = 0; i < langs.length; ++i)
					{
						Renderer.setItem(i, null, langs[i], 0);
						msize++;				
					}
					
					// текущий язык
					SettingsStore.pageSelections[SettingsStore.page - 1] = SettingsStore.getSetting(12);
				}
				else
				{
					// страница с пунктами меню
					
					int items = readValue(2);
					
					Renderer.showList(items, picture, x, y, 0, 0, -1, -1);
					
					mdata = new int[items][8];
					mlabels = new String[readValue(2)];
					adata = new int[readValue(2)*2];
					
					// элементы меню
					m_i = 0;
					m_s = 0;
					for (k = 0; k < items; ++k)
					{
						i = readValue(2);
						int itemType = readValue(2);
						
						if (itemType != 0)
						{
							itemType = SettingsStore.getItemType(i);
						}
						
						mdata[msize][7] = itemType;
						
						// тип 1 - пункт не показывается, его данные пропускаем
						if (itemType != 1)
						{
							mdata[msize][0] = i;									// счётчик
							
							int title = readValue(3);
							String description = ResourceLoader.getString(title);
							
							// картинка на меню
							picture = ResourceLoader.getImage(readValue(3), true);
							
							// страница
							mdata[msize][1] = readValue(2);
							
							// действие
							mdata[msize][2] = readValue(2);
							
							// варианты настройки
							tmp = readValue(2);
							mdata[msize][3] = tmp;														// сколько вариантов настройки					
							mdata[msize][4] = m_s;														// начало вариантов в списке
							
							if (tmp > 0)
							{
								// текущая настройка
								int current = m_s + SettingsStore.getSetting(i);
								
								// заполняем список
								for (int j = 0; j < tmp; ++j)
								{
									mlabels[m_s++] = description + " " + ResourceLoader.getString(readValue(3));
								}
								
								// будем рисовать такой вариант
								description = mlabels[current];
							}
							
							// установки счётчиков
							tmp = readValue(2);
							mdata[msize][5] = tmp;										// количество значений
							mdata[msize][6] = m_i;										// начало в списке
							
							if (tmp > 0)
							{
								for (int z1 = 0; z1 < tmp; ++z1)
								{
									adata[m_i++] = readValue(2);
								}
							}
							
							// добавляем в меню						
							Renderer.setItem(msize++, picture, description, itemType);
						}
						else
						{
							// счётчик, заголовок, картинка, страница, действие
							readValue(-6);
							// варианты
							readValue(-2*readValue(2));							
							// установки
							readValue(-1*readValue(2));							
						}
					}
				}
			}
			
			SettingsStore.selectedItem = SettingsStore.pageSelections[SettingsStore.page - 1];
		
			// кнопки действий
			for (i = 0; i < menuNum; ++i)
			{
				canvas.setCommand(commands[i], null);
			}
			
			Renderer.scroll(0);
		}
		else
		{
			// текстовая страница
			Renderer.showPageAt(20, 20, 136, 168, 255, y, -1);
			String txt = ResourceLoader.getString(x);
			Renderer.setText(txt);
		}
	}
	
	
	/**
	 * Вызвать действие
	 * @param action
	 */
	private void runActions(int action)
	{
		int i, j, offset;
		// биты действия разбираются от старшего к младшему
		i = 7;
		while (i >= 0)
		{
			j = 1;
			for (int k = 0; k < i; ++k) j <<= 1;
			
			if (action >= j)
			{
				// переключение страницы (бит 0) выполняется последним
				switch (i)
				{
				case 5:
					// установка счётчиков
					offset = mdata[SettingsStore.selectedItem][5];
					int m_i = mdata[SettingsStore.selectedItem][6];
					
					for (int n = 0; n < offset; n += 2)
					{
						SettingsStore.setSetting(adata[m_i+n], adata[m_i+n+1]);
					}
					break;
				case 2:
					// переключение варианта настройки
					int value = (SettingsStore.getSetting(mdata[SettingsStore.selectedItem][0]) + 1) % mdata[SettingsStore.selectedItem][3];
					SettingsStore.setSetting(mdata[SettingsStore.selectedItem][0], value);
					Renderer.setItem(SettingsStore.selectedItem, null, mlabels[mdata[SettingsStore.selectedItem][4] + value], 0);
					Renderer.scroll(0);
					break;
					
				case 1:
					// переключение режима
					mode = 4;				
					changeMode = true;
					break;
				case 0:
					// переключение страницы
					int pid = mdata[SettingsStore.selectedItem][1];
					SettingsStore.pageSelections[pid-1] = 0;
					loadScreen(pid);
					break;
				}
				action -= j;
			}					
			--i;
		}
	}
	
	// реагируем на нажатие "soft key"
	public void onSoftKey(int side)
	{
		// сброс
		SettingsStore.setMode(0);
		
		// установка
		switch (side)
		{
		case 1:
			loadScreen(p1);
			break;
		case 2:
			loadScreen(p2);
			break;
		}
	}
	
	// смена режима, если требуется
	public void tick()
	{
		if (changeMode)
		{
			Renderer.reset();
			SettingsStore.setMode(mode);
			changeMode = false;
		}
	}

	// стали текущим обработчиком
	public void show()
	{
	}
	
	// обработка ввода и построение страницы
	public void update(int frameDelta, int totalTime)
	{
		if (createMenu)
		{
			buildPage();
			
			createMenu = false;
			
			dir = 0;
			act = false;
		}
		if (dir != 0)
		{
			if (type == 0)
			{
				// двигаем меню
				if (((SettingsStore.selectedItem + dir) >= 0) && ((SettingsStore.selectedItem + dir) < msize))
				{
					SettingsStore.selectedItem += dir;
					Renderer.scroll(dir);
					SettingsStore.pageSelections[SettingsStore.page-1] = SettingsStore.selectedItem;
				}
			}
			else if ((type == 2) && (dir == 1) && Renderer.isLastPage())
			{
				// прокрутили до конца - следующая страница
				Renderer.reset();
				loadScreen(p2);					
			}
			else
			{
				Renderer.scroll(dir);
			}
			dir = 0;
		}
		
		// обработка действий
		if (act)
		{
			act = false;	
			if (type == 2)
			{
				// переход на следующую страницу
				Renderer.reset();
				loadScreen(p2);						
			}
			else if (SettingsStore.page == 7)
			{
				// загрузка языкового пакета
				ResourceLoader.loadLanguage(SettingsStore.selectedItem);
				Renderer.reset();
				// переходим на следующую страницу
				loadScreen(p1);						
			}
			else if (mdata[SettingsStore.selectedItem][7] == 0)
			{
				// обычное действие
				runActions(mdata[SettingsStore.selectedItem][2]);
			}
		}
		if (back)
		{
			back = false;
			loadScreen(p2);
		}
	}
	
	// рисует сцену
	public void paint(Graphics g, boolean fullRepaint)
	{
		Renderer.paint(g);
	}
	
	// обработчик нажатия
	public void onKeyPressed(int key, int gameAction)
	{
		if (key == '2' || gameAction == Canvas.UP)
		{
			// вверх
			dir = -1;
		}
		else
		if (key == '8' || gameAction == Canvas.DOWN)
		{
			// вниз
			dir = 1;
		}
		else
		if (key == '5' || gameAction == Canvas.FIRE)
		{
			act = true;
		}
	}
	public void onKeyRepeated(int key, int gameAction) {
		
	}
	
	public void onKeyReleased(int key, int gameAction)
	{
		
	}
	
	public void handleCommand(Command c)
	{
		switch (c.getCommandType())
		{
		case Command.BACK:
		case Command.CANCEL:
			if ((type == 0) || (type == 1)) back = true;
			break;
		case Command.OK:
			act = true;
			break;
		case Command.EXIT:
			runActions(2);
			break;
		}
	}

	// тип текущей страницы
	private static int type = 0;
	
	// чтение значения из скрипта; отрицательный размер - пропуск байт
	private static int readValue(int s)
	{
		int result = 0;
		try
		{
			switch (s)
			{
			case 4:
				result = r_ds.readInt();
				break;						
			case 3:
				result = r_ds.readShort();
				break;	
			case 2:
				result = r_ds.readUnsignedByte();
				break;
			case 1:
				result = r_ds.readByte();
				break;
			default:
				r_ds.skipBytes(-s);
			}				
		}
		catch(Exception e) {}
		return result;
	}
}
