/*
 * Static loader for images, raw byte files, animation frames, MIDI data and localized strings, all
 * read as class resources. init must run first: it creates the instance whose class opens every
 * resource, reads the string count from the language file and loads the string offsets of the
 * language stored in setting 12. Strings are read through the shared stream ds, and r_streamString
 * records which string that stream is positioned at, so strings requested in increasing order are
 * reached by skipping forward instead of reopening the file. Every method that reuses ds for
 * another purpose resets r_streamString to -2, which forces the next string read to reopen the
 * file.
 */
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
	/**
	 * Used only as the object whose class opens resources; it is created in init.
	 */
	private static ResourceLoader  instance = null;  // Экземпляр класса для доступа к ресурсам

	// Для работы с ресурсом
	private static int[] r_pointers = null;		// Список указателей строк
	private static int[] spointers = null;		// Список указателей
	private static int alen = -2;
	private static DataInputStream rds = null;	// Потоки для работы с ресурсами
	private static String astr = null;
	/**
	 * -2 means ds is not positioned on any string; any other value is the index of the string
	 * whose first byte ds is at.
	 */
	private static int r_streamString = -2;				// Номер строки, на которой стоит поток
	private static DataInputStream ds = null;
	private static Image[] images = null;		// Список картинок
	/**
	 * Language count used in every offset into the language file; it is not assigned in this
	 * class.
	 */
	public static short r_lang = 0;				// Количество языков
	private static int fileSize = 0;				// Размер
	private static int stringCount = 0;					// Общее количество строк для языков
	private static String language_file = "dialog.t";	// Файл с языками

	// Конструктор
	private ResourceLoader()
	{
	}

	// Создание экземпляра класса и загрузка данных в него
	public static void init()
	{
		if (instance == null) instance = new ResourceLoader();
		try
		{
			images = new Image[49];
			InputStream is = instance.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(is);
			// available() on a freshly opened stream is taken as the total file size and later
			// marks where the last string ends.
			fileSize = is.available();
			stringCount = ds.readShort();
			ds.close();
			ds = null;

			r_streamString = -2;
			r_pointers = new int[stringCount];
			// Fills r_pointers with the offsets of the saved language and writes the same value
			// back to setting 12.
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
					InputStream is = instance.getClass().getResourceAsStream(id + "");
					DataInputStream dis = new DataInputStream(is);
					// A single read into a 10 KB buffer, so the result holds only as many bytes as
					// that one call returned.
					byte[] buffer = new byte[10*1024];
					int room = dis.read(buffer);
					data = new byte[room];
					System.arraycopy(buffer,0,data,0,room);
					buffer = null;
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
	public static byte[][] loadFrames(String name)
	{
		byte[][] anim = null;
		DataInputStream dis = null;
		try
		{
			InputStream is = instance.getClass().getResourceAsStream(name);
			dis = new DataInputStream(is);
			// Layout: a signed frame-count byte, then per frame one skipped byte and a point-count
			// byte, then per point one skipped byte and three data bytes; anim[i] holds 3 bytes
			// per point.
			byte frames = dis.readByte(); // количество кадров
			anim = new byte[frames][];
			int imus = 0;
			for (int i = 0; i < frames; ++i)
			{
				dis.skip(1);
				byte points = dis.readByte();
				anim[i] = new byte[points*3];
				for (int j = 0; j < points; ++j)
				{
					dis.skip(1);
					for (int c = 0; c < 3; ++c)
					{
						anim[i][j*3+c] = dis.readByte();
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
	public static DataInputStream openStream(String name)
	{
		// The returned stream is not tracked here, so the caller must close it.
		DataInputStream ds = null;
		try
		{
			InputStream is = instance.getClass().getResourceAsStream(name);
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
				InputStream is = instance.getClass().getResourceAsStream(id + ".mid");
				DataInputStream dis = new DataInputStream(is);
				byte[] buffer = new byte[10*1024];
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				int room;
				// Reads until read returns 0 or -1, so files of any size are collected whole.
				while ((room = dis.read(buffer)) > 0)
					bytes.write(buffer,0,room);
				data = bytes.toByteArray();
				buffer = null;
				dis.close();
				dis = null;
				is = null;
				System.gc();
				Thread.yield();
			}
			catch(Exception e)
			{
				System.out.println("ResourceLoader.loadMidi() error:" + e);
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
			// The top bit is masked off for the cache slot, while the file name is built from the
			// full id.
			int index = id & 0x7FFFFFFF;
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
				// The image is cached only when push_in_cache is false; with true it is returned
				// without being stored.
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
			// With the top bit clear, the length is the gap to the next non-negative offset,
			// skipping negative entries; pointers {10, -3, 25} give id 0 a length of 25 - 10 = 15.
			// With the top bit set, the entry itself stores the length negated.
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
				// Resetting these markers tells later reads that the closed streams no longer have
				// a known position.
				alen = -2;
				rds.close();
				rds = null;
			}
			if (ds != null)
			{
				r_streamString = -2;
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
		String[] names = new String[ResourceLoader.r_lang];
		try
		{
			closeStreams();
			InputStream is = instance.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(is);
			// Skips the 2-byte count, r_lang entries of 7 bytes each and r_lang tables of
			// stringCount 4-byte offsets, then a length-prefixed block, leaving the stream at the
			// UTF language names.
			ds.skipBytes((2 + ResourceLoader.r_lang*7) + 4*(ResourceLoader.r_lang*stringCount));
			int temp = ds.readInt();
			ds.skipBytes(temp);
			for (int i = 0; i < ResourceLoader.r_lang; ++i)
				names[i] = ds.readUTF();
			ds.close();
			ds = null;
			r_streamString = -2;
		}
		catch(IOException ex)
		{
		}
		return names;
	}

	// Поиск индекса языка по локали устройства
	public static int findLocaleIndex()
	{
		int found = -1;
		try
		{
			closeStreams();
			InputStream is = instance.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(is);
			ds.skipBytes(2);
			for (int i = 0; i < ResourceLoader.r_lang; ++i)
				if (ds.readUTF().equals(System.getProperty("microedition.locale"))) found = i;
			ds.close();
			ds = null;
			r_streamString = -2;
		}
		catch(IOException ex)
		{
		}
		return found;
	}

	// Загрузка указателей строк выбранного языка
	public static void loadLanguage(int language)
	{
		try
		{
			// установим...
			SettingsStore.setSetting(12,language);
			closeStreams();
			InputStream stream = instance.getClass().getResourceAsStream(language_file);
			ds = new DataInputStream(stream);
			// The offset table of language n starts after the header at n * 4 * stringCount bytes;
			// with 300 strings, language 2 begins 2400 bytes past it.
			ds.skipBytes(language*4*stringCount+(2+ResourceLoader.r_lang*7));
			for (int i = 0; i < r_pointers.length; ++i)
				r_pointers[i] = ds.readInt();
			ds.close();
			ds = null;
			r_streamString = -2;
		}
		catch(Exception e)
		{
		}
	}

	// Замена первого вхождения подстроки
	private static String replaceFirst(String str, String substr, String replacement)
	{
		// Only the first occurrence is replaced, and a missing substring returns the original
		// string.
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
		String str = null;
		if (id != -1)
		{
			try
			{
				if (str == null)
				{
					// Forward requests skip the gap from the current position; after reading id 4
					// the stream stands at 5, so id 7 skips r_pointers[7] - r_pointers[5]. Earlier
					// ids reopen the file and skip from its start.
					if (r_streamString != -2)
					{
						// поток уже стоит перед нужной строкой или раньше неё
						if (id >= r_streamString)
							ds.skipBytes(r_pointers[id] - r_pointers[r_streamString]);
						else
						{
							if (ds != null)
							{
								ds.close();
								ds = null;
							}
							InputStream is = instance.getClass().getResourceAsStream(language_file);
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
						InputStream is = instance.getClass().getResourceAsStream(language_file);
						ds = new DataInputStream(is);
						ds.skipBytes(r_pointers[id]);
					}
					byte[] buffer;
					// A string runs up to the next offset, and the last string runs to the end of
					// the file.
					if (id + 1 < stringCount)
						buffer = new byte[r_pointers[id+1]-r_pointers[id]];
					else
						buffer = new byte[fileSize - r_pointers[id]];
					ds.readFully(buffer);
					str = new String(buffer,"UTF-8");
					buffer = null;
					// Recording id + 1 lets the next sequential call reuse the stream without
					// skipping anything.
					if (id < r_pointers.length - 1)
						r_streamString = id + 1;
					else
						r_streamString = -2;
				}
				if (params != null)
				{
					// One parameter replaces "%U"; several replace "%0U", "%1U" and so on in
					// order, each only at its first occurrence.
					if (params.length == 1)
						str = replaceFirst(str,"%U",params[0]);
					else
						for (int i = 0; i < params.length; ++i)
							str = replaceFirst(str,"%"+i+"U",params[i]);
				}
			}
			catch(IOException e)
			{
				System.out.println("read str error: " + e);
			}
		}
		return str;
	}
}
