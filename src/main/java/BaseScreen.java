import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen engine. A screen draws into one 128x160 offscreen image, which is then shown;
 * the device's keys reach it as the game's codes; resources are read from res/ID.txt on the
 * classpath, one item a line:
 * S text, T text|text|..., I numbers, F face style size (a system font), P image file,
 * R image frameWidth (a sprite of equal frames side by side), N format hexbytes (a sound),
 * @ item (an item of another resource). An image or item named D.N is item N of the descriptor's
 * resource D, a plain N is item N of the same file. "\n" in a text is a new line; an empty line is
 * an empty item.
 */
public class BaseScreen extends Canvas
{
	public static BaseScreen splashScreen;
	public static GameMidlet midlet;
	public static Image offscreenImage;
	public static boolean resourcesLoaded;
	public static boolean splashDone;
	public static boolean repaintEnabled;
	// The area that waits to be drawn again: x, y, width and height
	public static int[] clipBounds = new int[4];

	private static Hashtable resources = new Hashtable();
	private static Object[] selected;

	public String[] softKeyLabels = new String[2];
	public int[] softKeyFlags = new int[2];
	public int[][] softKeyAreas = new int[2][];

	public static void beginLoading()
	{
		resourcesLoaded = false;
		splashDone = false;
	}

	public static void loadResources()
	{
		offscreenImage = Image.createImage(128, 160);
	}

	public static void unloadResources()
	{
		resources.clear();
		selected = null;
	}

	public static void resetState()
	{
		repaintEnabled = true;
		repaintAll();
	}

	public static void updateSplash(long elapsed)
	{
		splashDone = resourcesLoaded;
		try
		{
			Thread.sleep(20L);
		}
		catch(InterruptedException e) { }
	}

	public static void endSplash()
	{
		splashScreen = null;
	}

	public void setSoftKey(int i, String label, int[] area, int flags)
	{
		softKeyLabels[i] = label;
		softKeyFlags[i] = flags;
		softKeyAreas[i] = area;
	}

	public void update(long elapsed)
	{
		updateTimers(elapsed);
	}

	public void handleKeyDown(int keyCode)
	{
		if(keyCode == -6)
			handleKey(-9996);
		else if(keyCode == -7)
			handleKey(-9997);
		else if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
			handleKey(keyCode);
		else
		{
			int action = getGameAction(keyCode);
			handleKey(action == FIRE ? -9996 : action);
		}
	}

	public void handleKeyUp(int keyCode)
	{
	}

	public void setActive(boolean active)
	{
	}

	public void updateTimers(long elapsed)
	{
	}

	public void handleKey(int key)
	{
	}

	public void paintScreen(Graphics g)
	{
	}

	public void paintSoftKeys(Graphics g)
	{
	}

	protected void keyPressed(int keyCode)
	{
		midlet.postEvent(keyCode, 0);
	}

	protected void keyReleased(int keyCode)
	{
		midlet.postEvent(keyCode, 1);
	}

	protected void paint(Graphics g)
	{
		if(this == splashScreen)
		{
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());
			return;
		}
		if(clipBounds[2] > 0 && clipBounds[3] > 0)
		{
			Graphics screen = offscreenImage.getGraphics();
			screen.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
			clipBounds[2] = 0;
			clipBounds[3] = 0;
			paintScreen(screen);
			paintSoftKeys(screen);
		}
		g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public static void repaintAll()
	{
		repaintArea(0, 0, 128, 160);
	}

	public static void repaintArea(int x, int y, int w, int h)
	{
		if(clipBounds[2] > 0 && clipBounds[3] > 0)
		{
			int right = Math.max(clipBounds[0] + clipBounds[2], x + w);
			int bottom = Math.max(clipBounds[1] + clipBounds[3], y + h);
			x = Math.min(clipBounds[0], x);
			y = Math.min(clipBounds[1], y);
			w = right - x;
			h = bottom - y;
		}
		clipBounds[0] = x;
		clipBounds[1] = y;
		clipBounds[2] = w;
		clipBounds[3] = h;
	}

	/**
	 * The descriptor names resources already loaded whose items this one's items are made of.
	 * A resource that is loaded already stays as it is.
	 */
	public static void loadResource(short id, short[] descriptor)
	{
		Integer key = new Integer(id);
		if(resources.containsKey(key))
			return;
		Vector lines = GameMidlet.splitString(readText("/res/" + id + ".txt"), "\n");
		Object[] items = new Object[lines.size()];
		// Sprites and references are made in a second pass, from items already made.
		for(int pass = 0; pass < 2; pass++)
			for(int i = 0; i < items.length; i++)
			{
				String line = (String) lines.elementAt(i);
				boolean madeOfItems = line.startsWith("R") || line.startsWith("@");
				if(line.length() > 1 && madeOfItems == (pass == 1))
					items[i] = makeItem(line.charAt(0), line.substring(2), items, descriptor);
			}
		resources.put(key, items);
	}

	public static void selectResource(short id)
	{
		selected = (Object[]) resources.get(new Integer(id));
	}

	public static void unloadResource(short id)
	{
		resources.remove(new Integer(id));
	}

	public static Object getData(short item)
	{
		return selected[item];
	}

	public static Object[] getSprite(short item)
	{
		return (Object[]) selected[item];
	}

	public static Object[] getFont(short item)
	{
		return (Object[]) selected[item];
	}

	public static Image getImage(short item)
	{
		return (Image) selected[item];
	}

	public static Object[] loadSound(short item)
	{
		return (Object[]) selected[item];
	}

	public static byte[] soundData(Object[] sound)
	{
		return (byte[]) sound[0];
	}

	public static String soundFormat(Object[] sound)
	{
		return (String) sound[1];
	}

	public static int[] makeRect(int x, int y, int w, int h)
	{
		return new int[] {x, y, w, h};
	}

	public static void drawFrame(Graphics g, Object[] sprite, int x, int y, int frame)
	{
		Image image = (Image) sprite[0];
		int width = ((int[]) sprite[1])[0];
		g.drawRegion(image, frame * width, 0, width, image.getHeight(), 0, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public static void positionSprite(Object[] sprite, int x, int y)
	{
		((int[]) sprite[1])[1] = x;
		((int[]) sprite[1])[2] = y;
	}

	public static void drawSprite(Graphics g, Object[] sprite)
	{
		drawFrame(g, sprite, ((int[]) sprite[1])[1], ((int[]) sprite[1])[2], 0);
	}

	public static int getSpriteWidth(Object[] sprite)
	{
		return ((int[]) sprite[1])[0];
	}

	public static int getSpriteHeight(Object[] sprite)
	{
		return ((Image) sprite[0]).getHeight();
	}

	public static int getFrameWidth(Object[] sprite, int frame)
	{
		return ((int[]) sprite[1])[0];
	}

	public static void drawString(Graphics g, Object[] font, String text, int[] point, int anchor)
	{
		// The text takes the colour that the screen set last
		g.setFont((Font) font[0]);
		g.drawString(text, point[0], point[1], anchor);
	}

	public static int textWidth(Object[] font, String text)
	{
		return ((Font) font[0]).stringWidth(text);
	}

	public static int fontHeight(Object[] font)
	{
		return ((Font) font[0]).getHeight();
	}

	/**
	 * Breaks the text at its new lines and between words into lines no wider than area[2]. With
	 * paged set the lines are dealt into pages of as many lines as fit area[3], else all stand on
	 * one page.
	 */
	public static Vector wrapText(String text, int[] area, Object[] font, boolean paged)
	{
		Font f = (Font) font[0];
		int linesPerPage = paged ? Math.max(1, area[3] / f.getHeight()) : Integer.MAX_VALUE;
		Vector pages = new Vector();
		Vector paragraphs = GameMidlet.splitString(text, "\n");
		for(int p = 0; p < paragraphs.size(); p++)
		{
			Vector words = GameMidlet.splitString((String) paragraphs.elementAt(p), " ");
			String line = (String) words.elementAt(0);
			for(int w = 1; w < words.size(); w++)
			{
				String longer = line + " " + words.elementAt(w);
				if(f.stringWidth(longer) > area[2])
				{
					addLine(pages, line, linesPerPage);
					line = (String) words.elementAt(w);
				}
				else
					line = longer;
			}
			addLine(pages, line, linesPerPage);
		}
		return pages;
	}

	private static void addLine(Vector pages, String line, int linesPerPage)
	{
		if(pages.isEmpty() || ((Vector) pages.lastElement()).size() == linesPerPage)
			pages.addElement(new Vector());
		((Vector) pages.lastElement()).addElement(line);
	}

	private static String readText(String name)
	{
		try
		{
			InputStream in = BaseScreen.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for(int b = in.read(); b != -1; b = in.read())
				bytes.write(b);
			in.close();
			return new String(bytes.toByteArray(), "UTF-8");
		}
		catch(Exception e)
		{
			throw new RuntimeException("resource " + name + ": " + e);
		}
	}

	private static Object makeItem(char kind, String value, Object[] items, short[] descriptor)
	{
		Vector words = GameMidlet.splitString(value, " ");
		switch(kind)
		{
			case 'S':
				return unescape(value);

			case 'T':
			{
				Vector texts = GameMidlet.splitString(value, "|");
				Object[] table = new Object[texts.size()];
				for(int i = 0; i < table.length; i++)
					table[i] = unescape((String) texts.elementAt(i));
				return table;
			}

			case 'I':
			{
				int[] numbers = new int[words.size()];
				for(int i = 0; i < numbers.length; i++)
					numbers[i] = parseNumber((String) words.elementAt(i));
				return numbers;
			}

			case 'F':
				return new Object[] {Font.getFont(parseNumber((String) words.elementAt(0)), parseNumber((String) words.elementAt(1)), parseNumber((String) words.elementAt(2)))};

			case 'P':
				return GameMidlet.loadImage("res/" + value);

			case 'R':
				return new Object[] {findItem((String) words.elementAt(0), items, descriptor), new int[] {parseNumber((String) words.elementAt(1)), 0, 0}};

			case 'N':
			{
				String hex = (String) words.elementAt(1);
				byte[] data = new byte[hex.length() / 2];
				for(int i = 0; i < data.length; i++)
					data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				return new Object[] {data, words.elementAt(0)};
			}

			case '@':
				return findItem(value, items, descriptor);

			default:
				throw new RuntimeException("unknown resource item " + kind);
		}
	}

	private static Object findItem(String name, Object[] items, short[] descriptor)
	{
		int dot = name.indexOf('.');
		if(dot < 0)
			return items[Integer.parseInt(name)];
		Object[] other = (Object[]) resources.get(new Integer(descriptor[Integer.parseInt(name.substring(0, dot))]));
		return other[Integer.parseInt(name.substring(dot + 1))];
	}

	private static int parseNumber(String number)
	{
		if(number.startsWith("0x"))
			return Integer.parseInt(number.substring(2), 16);
		return Integer.parseInt(number);
	}

	private static String unescape(String text)
	{
		int at = text.indexOf("\\n");
		if(at < 0)
			return text;
		return text.substring(0, at) + "\n" + unescape(text.substring(at + 2));
	}
}
