import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Singleton class for loading resources.
 */
public final class ResourceLoader
{
	private static ResourceLoader  lrs = null;  // Экземпляр класса для доступа к ресурсам

	// Для работы с ресурсом
	private static int[] r_pointers = null;		// Список указателей строк
	private static int[] spointers = null;		// Список указателей
	private static int alen = -2;
	private static DataInputStream rds = null;	// Потоки для работы с ресурсами
	private static String astr = null;
	private static int r_cs = -2;				// Номер строки, на которой стоит поток
	private static DataInputStream ds = null;
	private static Image[] images = null;		// Список картинок
	public static short r_lang = 0;				// Количество языков
	private static int ssize = 0;				// Размер
	private static int tc = 0;					// Общее количество строк для языков
	private static String language_file = "dialog.t";	// Файл с языками

	// Конструктор
	private ResourceLoader()
	{
	}

	// Создание экземпляра класса и загрузка данных в него
	public static void init()
	{
		if (lrs == null) lrs = new ResourceLoader();
		try
		{
			images = new Image[49];
			InputStream is = lrs.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(is);
			ssize = is.available();
			tc = ds.readShort();
			ds.close();
			ds = null;

			r_cs = -2;
			r_pointers = new int[tc];
			loadLanguage(SettingsStore.getSetting(12));
			ds = null;
		}
		catch(Exception e)
		{
		}
	}

	// Метод загрузки бинарного файла
	public static byte[] loadRaw(int id)
	{
		byte[] data = null;
		if (id != -1)
		{
			try
			{
				try
				{
					InputStream is = lrs.getClass().getResourceAsStream(id + "");
					DataInputStream dis = new DataInputStream(is);
					byte[] dd = new byte[10*1024];
					int room = dis.read(dd);
					data = new byte[room];
					System.arraycopy(dd,0,data,0,room);
					dd = null;
					dis.close();
					dis = null;
					is = null;
					System.gc();
					Thread.yield();
				}
				catch(Exception e)
				{
					System.out.println("ERROR: " + e);
				}
			}
			catch(Exception e)
			{
			}
		}
		return data;
	}

	// Метод загрузки анимационного файла
	public static byte[][] loadFrames(String l)
	{
		byte[][] anim = null;
		DataInputStream dis = null;
		try
		{
			InputStream is = lrs.getClass().getResourceAsStream(l);
			dis = new DataInputStream(is);
			byte frames = (byte)dis.readByte(); // количество кадров
			anim = new byte[frames][];
			int imus = 0;
			for (int i = 0; i < frames; ++i)
			{
				dis.skip(1);
				byte points = (byte)dis.readByte();
				anim[i] = new byte[points*3];
				for (int j = 0; j < points; ++j)
				{
					dis.skip(1);
					for (int c = 0; c < 3; ++c)
					{
						anim[i][j*3+c] = (byte)dis.readByte();
					}
				}
			}
			dis.close();
			dis = null;
		}
		catch(IOException e)
		{
			dis = null;
			System.out.println("exception:" + e);
		}
		return anim;
	}

	// Метод потоковой загрузки данных
	public static DataInputStream openStream(String l)
	{
		DataInputStream ds = null;
		try
		{
			InputStream is = lrs.getClass().getResourceAsStream(l);
			ds = new DataInputStream(is);
		}
		catch(Exception e)
		{
		}
		return ds;
	}

	// Метод загрузки MIDI
	public static byte[] loadMidi(int id)
	{
		byte[] data = null;
		if (id != -1)
		{
			try
			{
				InputStream is = lrs.getClass().getResourceAsStream(id + ".mid");
				DataInputStream dis = new DataInputStream(is);
				byte[] dd = new byte[10*1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int room;
				while ((room = dis.read(dd)) > 0)
					bytes.write(dd,0,room);
				data = bytes.toByteArray();
				dd = null;
				dis.close();
				dis = null;
				is = null;
				System.gc();
				Thread.yield();
			}
			catch(Exception e)
			{
				System.out.println("ResourceLoader.getMID() error:" + e);
			}
		}
		return data;
	}

	// Метод загрузки картинки
	public static Image getImage(int id, boolean push_in_cache)
	{
		Image img = null;
		if (id != -1)
		{
			int index = (id & 0x7FFFFFFF) - 0;
			try
			{
				img = images[index];
			}
			catch(Exception e)
			{
				System.out.println("ResourceLoader.getImage() error:" + e);
			}
			if (img == null)
			{
				try
				{
					img = Image.createImage("/" + id + ".png");
				}
				catch(Exception e)
				{
					img = null;
				}
				if (!push_in_cache) images[index] = img;
			}
		}
		return img;
	}

	// Удаление картинок для освобождения памяти
	public static void clearImageCache()
	{
		for (int i = 0; i < images.length; ++i)
			if (images[i] != null)
			{
				images[i] = null;
			}
		System.gc();
		Thread.yield();
	}

	// Получение длины текстовых данных
	public static int getStringLength(int id, String className)
	{
		int len = 0;
		if (id != -1)
		{
			if ((id & 0x80000000) == 0)
			{
				int next = id + 1;
				while (r_pointers[next] < 0)
					next++;
				len = r_pointers[next] - r_pointers[id];
			}
			else
			{
				len = -r_pointers[id & 0x7FFFFFFF];
			}
		}
		return len;
	}

	// Закрыть все потоки для работы с данными
	public static void closeStreams()
	{
		try
		{
			if (rds != null)
			{
				alen = -2;
				rds.close();
				rds = null;
			}
			if (ds != null)
			{
				r_cs = -2;
				ds.close();
				ds = null;
			}
		}
		catch(Exception e)
		{
		}
	}

	// Загрузка названий языков
	public static String[] loadLabels()
	{
		String[] xx = new String[ResourceLoader.r_lang];
		try
		{
			closeStreams();
			InputStream is = lrs.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(is);
			ds.skipBytes((2 + ResourceLoader.r_lang*7) + 4*(ResourceLoader.r_lang*tc));
			int temp = ds.readInt();
			ds.skipBytes(temp);
			for (int i = 0; i < ResourceLoader.r_lang; ++i)
				xx[i] = ds.readUTF();
			ds.close();
			ds = null;
			r_cs = -2;
		}
		catch(IOException ex)
		{
		}
		return xx;
	}

	// Поиск индекса языка по локали устройства
	public static int findLocaleIndex()
	{
		int dd = -1;
		try
		{
			closeStreams();
			InputStream is = lrs.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(is);
			ds.skipBytes(2);
			for (int i = 0; i < ResourceLoader.r_lang; ++i)
				if (ds.readUTF().equals(System.getProperty("microedition.locale"))) dd = i;
			ds.close();
			ds = null;
			r_cs = -2;
		}
		catch(IOException ex)
		{
		}
		return dd;
	}

	// Загрузка указателей строк выбранного языка
	public static void loadLanguage(int language)
	{
		try
		{
			// установим...
			SettingsStore.setSetting(12,language);
			closeStreams();
			InputStream stream = lrs.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(stream);
			ds.skipBytes(language*4*tc+(2+ResourceLoader.r_lang*7));
			for (int i = 0; i < r_pointers.length; ++i)
				r_pointers[i] = ds.readInt();
			ds.close();
			ds = null;
			r_cs = -2;
		}
		catch(Exception e)
		{
		}
	}

	// Замена первого вхождения подстроки
	private static String replaceFirst(String str, String substr, String replacement)
	{
		int pos = str.indexOf(substr);
		if (pos < 0) return str;
		return str.substring(0,pos) + replacement + str.substring(pos+substr.length());
	}

	// Получение строки по id
	public static synchronized String getString(int id)
	{
		return getFormattedString(id,(String[])null);
	}

	// Получение строки по id с подстановкой параметров
	public static synchronized String getFormattedString(int id, String[] params)
	{
		String a = null;
		if (id != -1)
		{
			try
			{
				if (a == null)
				{
					if (r_cs != -2)
					{
						// поток уже стоит перед нужной строкой или раньше неё
						if (id >= r_cs)
							ds.skipBytes(r_pointers[id] - r_pointers[r_cs]);
						else
						{
							if (ds != null)
							{
								ds.close();
								ds = null;
							}
							InputStream is = lrs.getClass().getResourceAsStream(language_file);
							ds = new DataInputStream(is);
							ds.skipBytes(r_pointers[id]);
						}
					}
					else
					{
						if (ds != null)
						{
							ds.close();
							ds = null;
						}
						InputStream is = lrs.getClass().getResourceAsStream(language_file);
						ds = new DataInputStream(is);
						ds.skipBytes(r_pointers[id]);
					}
					byte[] dd;
					if (id + 1 < tc)
						dd = new byte[r_pointers[id+1]-r_pointers[id]];
					else
						dd = new byte[ssize - r_pointers[id]];
					ds.readFully(dd);
					a = new String(dd,"UTF-8");
					dd = null;
					if (id < r_pointers.length - 1)
						r_cs = id + 1;
					else
						r_cs = -2;
				}
				if (params != null)
				{
					if (params.length == 1)
						a = replaceFirst(a,"%U",params[0]);
					else
						for (int i = 0; i < params.length; ++i)
							a = replaceFirst(a,"%"+i+"U",params[i]);
				}
			}
			catch(IOException e)
			{
				System.out.println("read str error: " + e);
			}
		}
		return a;
	}
}
