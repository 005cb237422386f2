/*
 * Draws the game's map view and its in-game promotion menu on a canvas, with all state held in
 * static fields. updateView keeps a 208x192 back buffer that wraps at its edges in step with the
 * view position. It passes only the newly exposed tile strips to redrawRegion, which paints tile
 * layer 0 and then the decorations, crosses, markers and units that overlap each strip. For the
 * promotion pages, initUrls turns application properties into per-page URL arrays and enable flags
 * through readAppProperty, findParamValue and buildUrl. drawMenu, moveMenuCursor and openUrl then
 * show and follow those pages, and releaseResources drops them, so initUrls must run again before
 * the menu is reused.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable
{
	static byte[][]		textData;
	private static Graphics	screenGraphics;
	static long			frameTime;
	static int			state;
	static byte[]		keys;
	static int			gameMode;
	static int[]		valueTable;
	static int[]		indexTable;
	static int[][]		grid;
	/**
	 * Pairs of x and y indexed by point number; crossPoint and markerPoint hold indexes into this
	 * table.
	 */
	static int[][]		positions;
	static int[][]		markerInfo;
	static int			counter;
	
	/**
	 * The first ownUnitCount entries are the player's own units; redrawRegion finds them by
	 * comparing references against that prefix.
	 */
	private static Unit[]	units;
	private static int[]	decorX;
	private static int[]	decorY;
	private static int[]	decorSprite;
	private static int[]	decorFrame;
	/**
	 * Each bounds array is compared with rectsOverlap against a rectangle of left, top, right and
	 * bottom in map pixels with the 31-pixel vertical shift used by redrawRegion.
	 */
	private static int[][]	decorBounds;
	private static int[]	crossPoint;
	private static int[][]	crossBounds;
	private static int[]	markerPoint;
	private static int[][]	markerBounds;
	/**
	 * Filled by addToDrawOrder; only the first drawCount entries are valid, and the list is
	 * rebuilt for each buffer part.
	 */
	private static Unit[]	drawList;
	private static int		drawCount;
	private static byte[]	dataBuffer;
	private static byte[]	auxBuffer;
	private static int		ownUnitCount;
	static int				total;
	private static int		markerTimer;
	static int				limit;
	private static byte[][]	fontData;
	static Tiles[]			fonts;
	static Tiles[]			sprites;
	private static Image[]	images;
	private static int[]	tableCache;
	
	// Tile map
	private static Tiles[]	tileSprites;
	/**
	 * Only layer 0 is read; cells are stored row by row with layerWidths[0] cells per row.
	 */
	private static byte[][]	tileLayers;
	private static int[]	layerWidths;
	private static int[]	layerHeights;
	/**
	 * Indexed by the same cell as layer 0; only the low two bits are used, as flip flags passed to
	 * drawTile.
	 */
	private static byte[]	tileFlags;
	private static int		mapWidth;
	private static int		mapHeight;
	
	// Last view position in pixels and in tiles
	private static int		viewX;
	private static int		viewY;
	/**
	 * When both viewTileX and viewTileY are -1, updateView redraws the whole view instead of
	 * strips.
	 */
	private static int		viewTileX;
	private static int		viewTileY;
	
	/**
	 * Together with clipWidth and clipHeight this forms the screen window used by
	 * drawClippedImage, whose left edge is always x 0.
	 */
	private static int		clipY;
	private static int		clipWidth;
	private static int		clipHeight;
	private static Image	clipImage;
	private static Graphics	bufferGraphics;
	
	// In-game promotion menu
	private static int		igpPage;
	private static int		menuCursor;
	private static byte[]	promoText;
	private static String[]	promoKeys;
	private static String[]	newGameKeys;
	private static String[]	bestSellerKeys;
	private static Tiles	igpSprite;
	private static Tiles	igpLogo;
	/**
	 * Indexed as [page][entry], and each page gets as many entries as igpImageIds has for that
	 * page.
	 */
	private static String[][]	igpUrls;
	private static Image[]	igpImages;
	private static int[][]	igpTextIds;
	private static int[][]	igpImageIds;
	private static boolean[]	igpPageEnabled;
	private static boolean[]	newGameEnabled;
	private static boolean[]	bestSellerEnabled;
	private static boolean[]	portalEnabled;
	
	/**
	 * Draw the tiles that came into view on the back buffer<br>
	 * Only the new rows and columns are redrawn when the view moves a little
	 * @param x - view x position in pixels
	 * @param y - view y position in pixels
	 */
	private static void updateView(int x, int y)
	{
		// 13 tiles of 16 pixels by 12 tiles of 16 pixels gives exactly the 208x192 size that
		// redrawRegion wraps positions at.
		final int drawTilesY = 12, drawTilesX = 13;			// Number of tiles drawn in X and Y
		final int drawTileW = 16, drawTileH = 16; 
		
		// Visible edge Positions
		final int initialY = y;
		final int initialX = x;
		
		// Tile Positions (new and last)
		int iX = x / drawTileW;	
		int iY = initialY / drawTileH;

		// Tile coordinates of the previous view position, used to find which strips became
		// visible.
		final int lX = viewX / drawTileW;
		final int lY = viewY / drawTileH;

		// No tile position change
		if (iX == viewTileX && iY == viewTileY)
		{
			// The buffer already holds every tile for this tile position, so only the pixel
			// position is recorded.
			viewX = initialX;
			viewY = initialY;
			return;
		}
		
		// When no tiles are shared with the old view, strips cannot be used: for example, moving
		// from tile column 0 to 13 exposes a whole new 13-column view.
		if ((viewTileX == -1 && viewTileY == -1) || abs(iX - lX) >= drawTilesX 
												 || abs(iY - lY) >= drawTilesY)
		{			
			redrawRegion(iX, iY, iX + drawTilesX, iY + drawTilesY);
		}
		else
		{	
			// startX and endX are the smaller and larger of the old and new tile column. Example
			// moving right from lX=2 to iX=4: startX=2 and endX=4.
			int startX = initialX >= viewX ? lX : iX;
			int startY = initialY >= viewY ? lY : iY;
			int endX = iX + lX - startX;
			int endY = iY + lY - startY;
			
			// Columns that came into view
			int x1 = viewX < initialX ? startX + drawTilesX : startX;
			int x2 = x1 - startX + endX;
			
			// Equal bounds mean the tile column did not change, so the strip is widened by one
			// column on the side the view moved toward; with no x movement it stays empty and
			// redrawRegion returns at once.
			if (x1 == x2)
			{
				if (initialX > viewX)
					x1--;
				else if (initialX < viewX)
					x2++;
			}
			
			// Both branches give iY, so the column strip covers the rows of the new view.
			int y1 = viewY <= initialY ? endY : startY;
			redrawRegion(x1, y1, x2, y1 + drawTilesY);
			
			// Rows that came into view
			int x3 = endX;
			int x4 = startX + drawTilesX;
			// Moving down from lY=1 to iY=3 gives rows 13 and 14; when moving up, the rows run
			// from the new top iY up to the old top lY.
			int y3 = viewY < initialY ? startY + drawTilesY : startY;
			int y4 = viewY < initialY ? endY + drawTilesY : endY;
			
			if (y3 == y4)
			{
				if (initialY > viewY)
					y3--;
				else if (initialY < viewY)
					y4++;
			}
			
			redrawRegion(x3, y3, x4, y4);
		} 

		// Set last visible tiles
		viewTileX = iX;
		viewTileY = iY;
		
		// Set previous positions
		viewX = initialX;
		viewY = initialY;
	}
	
	/**
	 * Draw the region on the back buffer, then the decorations and units over it
	 * @param x1 Initial tile x position
	 * @param y1 Initial tile y position
	 * @param x2 Final tile x position
	 * @param y2 Final tile y position
	 */
	private static void redrawRegion(int x1, int y1, int x2, int y2)
	{
		// Only the far edges are clamped to the map size; a strip lying past the map then becomes
		// empty and is skipped below.
		if (x2 > mapWidth)
		{
			x2 = mapWidth;
		}
		if (y2 > mapHeight)
		{
			y2 = mapHeight;
		}
		if ((x1 == x2) || (y1 == y2))
		{
			return;
		}
		// The full buffer clip is set before painting tiles, because tiles wrap by modulo and need
		// no split.
		setClip(bufferGraphics, 0, 0, 208, 192);

		// Background tiles
		for (int rX = x1; rX < x2; rX++)
		{
			for (int rY = y1; rY < y2; rY++)
			{
				int tileIndex = rX + rY * mapWidth;
				// The buffer wraps, so tile column 14 (224 px) is painted at buffer x 224 % 208 =
				// 16.
				int tilePaintX = (rX << 4) % 208;
				int tilePaintY = (rY << 4) % 192;
				Graphics g = bufferGraphics;
				
				if (tileIndex >= 0)
				{
					// The loop runs once, and only layer 0 is drawn.
					for (int layer = 0; layer < 1; layer++)
					{
						int x = tilePaintX;
						int y = tilePaintY;
						int tileX = tileIndex % mapWidth;
						int tileY = tileIndex / mapWidth;
						int cell;
						
						// Cells outside the size of layer 0 get -1 and are not drawn.
						if (tileX >= layerWidths[0])
						{
							cell = -1;
						}
						else if (tileY >= layerHeights[0])
						{
							cell = -1;
						}
						else
						{
							cell = (tileX >= 0) && (tileX < layerWidths[0]) && (tileY >= 0) && (tileY < layerHeights[0])
									? tileY * layerWidths[0] + tileX : -1;
						}
						
						if (cell >= 0)
						{
							// A tile value of 255 means the cell has no tile.
							int gfxIndex = tileLayers[0][cell] & 0xFF;
							if ((gfxIndex >= 0) && (gfxIndex != 255))
							{
								int gfxAttribute = tileFlags[cell] & 0x3;
								
								// Flipped tiles are drawn from the opposite side
								if ((gfxAttribute & 0x1) != 0)
								{
									x += 16;
								}
								if ((gfxAttribute & 0x2) != 0)
								{
									y += 16;
								}
								tileSprites[0].drawTile(g, gfxIndex, x, y, gfxAttribute);
							}
						}
					}
				}
			}
		}
		
		// bufX is where the region starts in the buffer, and offsetX is the map x shown at buffer
		// column 0. Example: x1=15 gives left=240, bufX=32 and offsetX=208.
		int left = x1 << 4;
		int top = y1 << 4;
		int bufX = left % 208;
		int w = x2 - x1 << 4;
		int offsetX = left - bufX;

		// The back buffer wraps around, so the region may be split in up to 2 x 2 parts
		for (int gfxX = 0; gfxX < 2; gfxX++)
		{
			int bufY = top % 192;
			int h = y2 - y1 << 4;
			// offsetY carries the same 31-pixel shift as visibleRect's top and bottom, and
			// decorations add 31 to their y before subtracting it.
			int offsetY = top - bufY + 31;
			
			for (int gfxY = 0; gfxY < 2; gfxY++)
			{
				// Each part is clipped to its own buffer area, so sprites drawn with this part's
				// offsets do not spill into the other wrapped areas.
				setClip(bufferGraphics, bufX, bufY, w, h);
				
				// The rectangle covers the whole region for each part, and the clip set above
				// limits what actually reaches the buffer.
				int[] visibleRect = new int[4];
				
				visibleRect[0] = x1 << 4;	        // Left
				visibleRect[1] = (y1 << 4) + 31;    // Top
				visibleRect[2] = x2 << 4;			// Right
				visibleRect[3] = (y2 << 4) + 31;    // Bottom
				
				// Decorations
				int length = decorFrame.length;
				for (int i = 0; i < length; i++)
				{
					if (rectsOverlap(decorBounds[i], visibleRect))
					{
						sprites[decorSprite[i]].drawTile(bufferGraphics, decorFrame[i], 
								decorX[i] - offsetX, decorY[i] + 31 - offsetY, 0);
					}
				}	
			
				for (int i = 0; i < crossBounds.length; i++)
				{
					if (rectsOverlap(crossBounds[i], visibleRect))
					{
						sprites[25].drawTilePart(bufferGraphics, 0, 0, 
								positions[crossPoint[i]][0] - offsetX, positions[crossPoint[i]][1] - offsetY, 0);
					}
				}
				
				for (int i = 0; i < markerBounds.length; i++)
				{	
					// Markers are drawn only while markerTimer is positive, using the sprite set
					// named in markerInfo for that point.
					if (markerTimer > 0 && rectsOverlap(markerBounds[i], visibleRect))
					{
						sprites[markerInfo[markerPoint[i]][0]].drawTile(bufferGraphics, 2, 
								positions[markerPoint[i]][0] - offsetX, positions[markerPoint[i]][1] - offsetY, 0);
					}
				}
				
				drawCount = 0;
		    
				// All flags are cleared first, so units outside this region keep onScreen 0.
				for (int i = 0; i < units.length; i++)
				{
					units[i].onScreen = 0;
				}
				
				// Collect the visible units
				for (int i = 0; i < units.length; i++)
				{
					if (rectsOverlap(units[i].bounds, visibleRect))
					{
						addToDrawOrder(units[i]);
						units[i].onScreen = 1;
						propagateLinks(i, false);
					}
				}
				
				// Each unit checks whether it is its own by a linear search of the first
				// ownUnitCount units.
				for (int i = 0; i < drawCount; i++)
				{
					Unit unit = drawList[i];
					boolean isOwn = false;
					for (int q = 0; q < ownUnitCount; q++)
					{
						if (unit == units[q])
						{
							isOwn = true;
							break;
						}
					}
					
					unit.drawSprite(bufferGraphics, offsetX, offsetY, isOwn);
				}
				
				// A region running past the buffer's bottom is drawn again from buffer row 0 with
				// the map offset moved by 192. Example: bufY=160 and h=64 leaves h=32 for the
				// second part.
				if (bufY + h <= 192) break;
				
				offsetY += 192;
				h -= 192 - bufY;
				bufY = 0;
			}
			
			// The same wrap applies horizontally; once the width fits, both axes are done.
			if (bufX + w <= 208)
			{
				return;
			}
			offsetX += 208;
			w -= 208 - bufX;
			bufX = 0;
		}
	}
	
	/**
	 * Intersects the rectangle with the clip window, then draws all of clipImage at (x1, y1) with
	 * anchor TOP|LEFT (20) inside that clip. Example: x=-5 and w=20 become x=0 and w=15; nothing
	 * is drawn when the intersection is empty.
	 */
	private static void drawClippedImage(int x, int y, int w, int h, int x1, int y1)
	{
		Graphics g = screenGraphics;
		Image img = clipImage;
		int offsetY = clipY;
		int clipW = clipWidth;
		int clipH = clipHeight;
		int offsetX = 0;
		
		if (x < offsetX)
		{
			w = w - offsetX + x;
			x = offsetX;
		}
		if (y < offsetY)
		{
			h = h - offsetY + y;
			y = offsetY;
		}
		if (x + w > offsetX + clipW)
		{
			w = offsetX + clipW - x;
		}
		if (y + h > offsetY + clipH)
		{
			h = offsetY + clipH - y;
		}
		
		if ((w > 0) && (h > 0))
		{
			setClip(g, x, y, w, h);
			g.drawImage(img, x1, y1, 20);
		}
	}
	
	private static byte byteAt(byte[] b, int i)
	{
		return (byte) b[i];
	}

	/**
	 * Read the in-game promotion settings from the application properties
	 */
	private static void initUrls()
	{	
		igpPageEnabled = new boolean[7];
		igpUrls = new String[7][];
		
		for (int i = 0; i < 7; i++)
		{
			// The URL rows start as nulls and are filled in below; an entry stays null when its
			// key or template is missing.
			igpUrls[i] = new String[igpImageIds[i].length];
		}

		promoText = null;
		newGameEnabled = new boolean[5];
		bestSellerEnabled = new boolean[5];
		portalEnabled = new boolean[3];
		String url = null;
		
		for (int i = 0; i < 7; i++)
		{
			igpPageEnabled[i] = false;
		}
				
		String pt = readAppProperty("URL-PT");
		
		if (pt != null)
		{
			// Only the first two-character backslash-n sequence is turned into a real newline.
			int ind = pt.indexOf("\\n");
			if (ind != -1)
			{
				pt = pt.substring(0, ind) + "\n" + pt.substring(ind + 2, pt.length());
			}
			
			promoText = pt.getBytes();
		}
		
		String gameTemplate = readAppProperty("URL-TEMPLATE-GAME");

		String urlOperatorAppProperty = readAppProperty("URL-OPERATOR");
		
		if (urlOperatorAppProperty != null)
		{
			// Ending the operator URL in the XXXX placeholder lets buildUrl later insert a
			// category, e.g. buildUrl(url, "WN") gives ...&ctg=WN.
			url = urlOperatorAppProperty + "&ctg=" + "XXXX";
		}
		
		String categories = readAppProperty("IGP-CATEGORIES");
		
		// Each category flag is true when its key is present in IGP-CATEGORIES with a value other
		// than "0" or empty.
		String categoriesStr = findParamValue(categories, "WN");
		newGameEnabled[4] = categoriesStr != null;
		
		categoriesStr = findParamValue(categories, "BS");
		bestSellerEnabled[4] = categoriesStr != null;
		
		categoriesStr = findParamValue(categories, "PROMO");
		igpPageEnabled[3] = categoriesStr != null;
		
		categoriesStr = findParamValue(categories, "ARCADE");
		portalEnabled[1] = categoriesStr != null;
		
		categoriesStr = findParamValue(categories, "GOTW");
		portalEnabled[0] = categoriesStr != null;
		
		String wnString = readAppProperty("IGP-WN");
		
		// The first four entries take per-game URLs from the game template; the fifth comes from
		// the operator URL.
		for (int i = 0; i < 4; i++)
		{
			categoriesStr = findParamValue(wnString, newGameKeys[i]);
			igpUrls[4][i] = buildUrl(gameTemplate, categoriesStr);
			newGameEnabled[i] = categoriesStr != null;
		}
		
		categoriesStr = buildUrl(url, "WN");
		igpUrls[4][4] = categoriesStr;
		// The fifth entry needs both the category flag and an operator URL.
		newGameEnabled[4] &= categoriesStr != null;

		String bsString = readAppProperty("IGP-BS");

		for (int i = 0; i < 4; i++)
		{
			categoriesStr = findParamValue(bsString, bestSellerKeys[i]);
			igpUrls[5][i] = buildUrl(gameTemplate, categoriesStr);
			bestSellerEnabled[i] = categoriesStr != null;
		}
		
		categoriesStr = buildUrl(url, "BS");
		igpUrls[5][4] = categoriesStr;
		bestSellerEnabled[4] &= categoriesStr != null;

		String promosString = readAppProperty("IGP-PROMOS");
		
		// A whole value of "DEL" leaves pages 0 to 2 disabled. Otherwise a page is enabled unless
		// its own value is "DEL", even when its key is missing and its URL is null.
		if ((promosString == null) || (!promosString.equals("DEL")))
		{
			for (int i = 0; i < 3; i++)
			{
				categoriesStr = findParamValue(promosString, promoKeys[i]);
				igpPageEnabled[i] = (categoriesStr == null) || (!categoriesStr.equals("DEL"));
				igpUrls[i][0] = buildUrl(gameTemplate, categoriesStr);
			}
		}
		
		igpUrls[6][2] = urlOperatorAppProperty;
		portalEnabled[2] = urlOperatorAppProperty != null;

		igpUrls[6][0] = buildUrl(url, "GOTW");
		igpUrls[6][1] = buildUrl(url, "ARCADE");
		igpUrls[3][0] = buildUrl(url, "PROMO");

		// Pages 4, 5 and 6 are enabled when any one of their entries is.
		igpPageEnabled[6] = false;
		
		for (int i = 0; i < 3; i++)
		{
			igpPageEnabled[6] |= portalEnabled[i];
		}
		
		igpPageEnabled[4] = false;
		
		for (int i = 0; i < 5; i++)
		{
			igpPageEnabled[4] |= newGameEnabled[i];
		}
		
		igpPageEnabled[5] = false;
		
		for (int i = 0; i < 5; i++)
		{
			igpPageEnabled[5] |= bestSellerEnabled[i];
		}
		
		// First enabled page
		igpPage = 0;
		
		// If no page is enabled, igpPage ends at 7.
		while ((igpPage < 7) && (!igpPageEnabled[igpPage]))
		{
			igpPage += 1;
		}
		
		menuCursor = 0;
	}
	
	private static void loadImageRange(int start, int end)
	{
		// Bounds are clamped to the 16 image slots; already loaded slots are kept, and start >=
		// end loads nothing.
		int newStart = clamp(start, 0, 16);
		int newEnd = clamp(end, 0, 16);

		if (igpImages == null)
		{
			igpImages = new Image[16];
		}

		for (int i = newStart; i < newEnd; i++)
		{
			if (igpImages[i] == null)
			{
				igpImages[i] = loadImage(i);
			}
		}
	}
	
	private static void releaseResources()
	{	
		igpPageEnabled = null;
		igpUrls = null;

		igpImages = null;

		// images[0] is kept when gameMode is 1.
		if (gameMode != 1)
		{
			images[0] = null;
		}

		promoText = null;
		newGameEnabled = null;
		bestSellerEnabled = null;
		portalEnabled = null;

		igpLogo = null;
		igpSprite = null;

		fonts[4] = null;

		fontData[4] = null;
		
		dataBuffer = null;
		auxBuffer = null;
				
		tableCache = null;
		// The dropped references are followed by a garbage collection request and a 10 ms pause;
		// an interrupted sleep is ignored.
		System.gc();

		try
		{
			Thread.sleep(10L);
		}
		catch (Exception localException) {}
	}
		
	/**
	 * Read property, "0" and empty values count as missing
	 * @param property
	 * @return the trimmed value or null
	 */
	private static String readAppProperty(String property)
	{
		String result = ((MIDlet) GloftPUBM.instance).getAppProperty(property);
		
		if (result != null)
		{
			// The value is trimmed before the check, so " 0 " also counts as missing.
			result = result.trim();
			if ((result.equals("0")) || (result.length() == 0))
			{
				result = null;
			}
		}

		return result;
	}
	
	/**
	 * Find the value of key in a "key=value;key=value" list
	 */
	private static String findParamValue(String params, String key)
	{
		if (params != null && key != null)
		{
			// Matches the first occurrence of key followed by '=' anywhere in the string. Example:
			// "WN=3; BS=7" with key "BS" gives start 6 and value "7".
			int start = params.indexOf(key + "=");
			String value = null;
			
			if (start >= 0)
			{
				int end = params.indexOf(";", start + key.length() + 1);
				if (end == -1)
				{
					end = params.length();
				}
				value = params.substring(start + key.length() + 1, end).trim();
				if (value.equals("0") || value.length() == 0)
				{
					value = null;
				}
			}
			return value;
		}
		return null;
	}
	
	/**
	 * Replace the "XXXX" placeholder of the template with the category
	 */
	private static String buildUrl(String template, String category)
	{
		if (template != null && category != null)
		{
			// Only the first placeholder is replaced, and a template without one gives null.
			// Example: "a?ctg=XXXX&p=1" with "BS" gives "a?ctg=BS&p=1".
			int index = template.indexOf("XXXX");
			if (index < 0)
			{
				return null;
			}
			String prefix = template.substring(0, index);
			String url = prefix + category;
			return url + template.substring(index + "XXXX".length(), template.length());
		}
		return null;
	}
	
	private static void drawFadeBackground(int colorTo, int colorOrig)
	{
		// Fills 3-pixel bands outward from y=100 in both directions, blending from colorOrig to
		// colorTo in 12-bit fixed point.
		int cOrigR = (colorOrig >> 16 & 0xFF);
		int cOrigG = (colorOrig >> 8 & 0xFF);
		int cOrigB = (colorOrig & 0xFF);
		
		int dR = (colorTo >> 16 & 0xFF) - cOrigR;
		int dG = (colorTo >> 8 & 0xFF) - cOrigG;
		int dB = (colorTo & 0xFF) - cOrigB;
		
		int alpha = 0;

		screenGraphics.setColor(colorOrig);
		screenGraphics.fillRect(0, 100, 176, 3);
		
		while (alpha < 100)
		{
			alpha += 3;
			// alpha runs 3, 6, ..., 102, so the last step gives 4177, which is clamped to 4096 and
			// draws exactly colorTo. At alpha 51 the factor is 2088 of 4096.
			int percentage = alpha << 12; 
			percentage /= 100;
			
			percentage = clamp(percentage, 0, 4096); 
			// A channel delta may be negative; the arithmetic shift keeps the result between the
			// two channel values.
			int color = cOrigR + (percentage * dR >> 12) << 16;
			color |= (cOrigG + (percentage * dG >> 12) << 8);
			color |= cOrigB + (percentage * dB >> 12);
			
			screenGraphics.setColor(color);
			screenGraphics.fillRect(0, 100 + alpha, 176, 3);
			screenGraphics.fillRect(0, 100 - alpha, 176, 3);
		}
	}

	/**
	 * Draw menu, only the enabled options are shown
	 * @param titleText
	 * @param page
	 * @param selected
	 * @param enabled
	 */
	private static void drawMenu(int titleText, int page, int selected, boolean[] enabled)
	{
		int[] array1 = igpImageIds[page];
		int[] array2 = igpTextIds[page];
		int y1 = 65;
		
		Tiles font = fonts[4];
		drawFadeBackground(201756, 35031);
		
		drawImage(screenGraphics, 0, 88, 0, 17);
				
		font.align = 1;
		font.drawText(screenGraphics, textData[titleText], 88, 30, 17);
		
		// Disabled slots take no space, so enabled entries sit 22 pixels apart starting at y 65.
		// The highlight compares menuCursor with the slot index i, not with the row on screen.
		for (int i = 0; i < 5; i++)
		{
			if (enabled[i])
			{
				drawCachedImage(screenGraphics, array1[i], 19, y1, 6);
		
				// The fifth entry uses the same align value as the title; the others use 0.
				if (i == 4)
				{
					font.align = 1;
				}
				else
				{
					font.align = 0;
				}
						
				font.drawText(screenGraphics, textData[array2[i]], 35, y1 + 2, 6);
				
				if (i == menuCursor)
				{
					screenGraphics.setColor(16777215);
					screenGraphics.drawRect(17, y1 - 9, 142, 18);
				}

				y1 += 22;
			}
		}
	}
	
	// Draw blinking text on a red box
	private static void drawSplash(int text_pos, int y)
	{
		Tiles font = fonts[4];

		byte[] text = textData[text_pos];

		// Hidden during the first half of each 4096 cycle
		if ((frameTime & 0xfffL) < 2048L)
		{
			return;
		}
		
		font.load(text, 0, text.length);

		// The box is sized from Tiles.width and Tiles.height read after font.load, plus 7 pixels
		// on each side, and centred on x 88 and the given y.
		int rectW = Tiles.width + 14;
		int rectH = Tiles.height + 14;
		
		screenGraphics.setColor(16711680);
		screenGraphics.fillRect((176 - rectW) / 2, y - (rectH / 2), rectW, rectH);

		font.align = 0;
		font.drawLabel(screenGraphics, text, 88, y, 3);
	}

	/**
	 * Moves the cursor once per call, checking up before down, wrapping at both ends and skipping
	 * disabled entries. At least one entry below count must be enabled, or the loop never ends.
	 */
	private static void moveMenuCursor(int count, boolean[] enabled)
	{
		// Up
		if ((keys[1] == 1) || (keys[1] == 1))
		{
			do
			{
				menuCursor -= 1;
				if (menuCursor < 0)
				{
					menuCursor = (count - 1);
				}
			} while (!enabled[menuCursor]);
		}
		// Down
		else if ((keys[2] == 1) || (keys[2] == 1))
		{
			do
			{
				menuCursor += 1;
				if (menuCursor >= count)
				{
					menuCursor = 0;
				}
			} while (!enabled[menuCursor]);
		}
	}
	
	private static void openUrl(String url)
	{
		// If platformRequest throws, destroyApp is not called and the exception is ignored, so the
		// game keeps running.
		try
		{
			((MIDlet) GloftPUBM.instance).platformRequest(url);
			GloftPUBM.instance.destroyApp(true);
		}
		catch (Exception localException) {}
	}

	/**
	 * Loads an image on first use into one of 16 slots, opening the "image" archive only for that
	 * single load.
	 */
	private static void drawCachedImage(Graphics g, int index, int x, int y, int anchor)
	{
		if (igpImages == null)
		{
			igpImages = new Image[16];
		}
		if (igpImages[index] == null)
		{
			openArchive("image");
			igpImages[index] = loadImage(index);
			closeArchive();
		}
		g.drawImage(igpImages[index], x, y, anchor);
	}
}
