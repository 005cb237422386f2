import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener
{
	public static int frameTimer;

	private static int imageSet;

	private static int[][] clipRects;

	static int currentRegion;

	static int[] frameIndices;
	static int[] frameHeights;

	static int dirX;

	static int cellCols;
	static int cellRows;
	static short[][][] cellIndex;

	static byte[] packedData;
	static int[][] entryBounds;

	static int[][] attackRanges;
	static int[][] entryData;

	private static int[] bodyX;
	private static int[] bodyY;

	static int difficulty2;

	static int activeCount;

	private static int[] animIds;

	static Unit[] actorsA;
	static Unit[] actorsB;

	static int[] columnOffsets;

	static int[][] costTable;
	private static int[][] allowedSlots;
	private static int[][] blockedSlots;
	private static int defaultFrame;

	static int[][] animTable;

	private static Unit[] actors;

	private static Unit[] cacheB;

	static Unit[] listE;
	static Unit[] listF;
	static Unit[] listG;
	private static Unit[] decoys;
	static Unit[] listH;

	private static int cursorX;
	private static int mapHeight;
	private static int chunkLength;

	static int flagMask;

	static int[] attackFlags;

	static Sprite[] fonts;

	private static void loadLevel(int entry, int[] enabled)
	{
		seekEntry(entry);

		int pending = 0;
		flagMask = readUnsignedShort();

		int count5 = readByte();
		for (int k = 0; k < count5; k++)
		{
			int val = readUnsignedShort();
			if (enabled != null && enabled.length > k && enabled[k] > 0)
				flagMask |= val;
		}
		imageSet = readByte();
		bodyX = new int[readByte()];
		bodyY = new int[bodyX.length];
		for (int k = 0; k < bodyX.length; k++)
		{
			// Raw units become 12-bit fixed point divided by 8, so eight raw units are one grid
			// cell: 16 becomes (16 << 12) / 8 = 8192, which is two cells.
			bodyX[k] = (readUnsignedShort() << 12) / 8;
			bodyY[k] = (readUnsignedShort() << 12) / 8;
			// The trailing byte of each body record is read and dropped.
			readByte();
		}
		clipRects = new int[readByte()][4];
		for (int k = 0; k < clipRects.length; k++)
		{
			clipRects[k][0] = (readUnsignedShort() << 12) / 8;
			clipRects[k][1] = (readUnsignedShort() << 12) / 8;
			clipRects[k][2] = (readUnsignedShort() << 12) / 8;
			clipRects[k][3] = (readUnsignedShort() << 12) / 8;
		}
		int listECount = 0;
		int listGCount = 0;
		int listFCount = 0;
		int nodeTotal = 0;
		int chunkTotal = 0;
		int[][] sectionNodes = new int[readByte()][20];
		int[][] sectionPoints = new int[sectionNodes.length][];
		int[][] sectionPaths = new int[sectionNodes.length][];
		for (int s1 = 0; s1 < sectionNodes.length; s1++)
		{
			int[] section = sectionNodes[s1];
			int nodeCount = readByte();
			section[0] = nodeCount;
			for (int n1 = 0; n1 < nodeCount; n1++)
			{
				section[1 + n1] = readShort();
				section[5 + n1] = readShort();
				section[9 + n1] = readByte();
				// Cast to byte so this field is sign-extended.
				section[13 + n1] = (byte) readByte();
			}
			section[17] = readByte();
			section[18] = readByte();
			section[19] = readByte();
			sectionPoints[s1] = new int[readByte()];
			sectionPaths[s1] = new int[readByte() << 2];
			int p1 = 0;
			for (int q1 = 0; q1 < sectionPoints[s1].length; q1++)
			{
				sectionPoints[s1][q1] = p1;
				int pathCount = readByte();
				for (int r1 = 0; r1 < pathCount; r1++)
				{
					sectionPaths[s1][p1] = readShort();
					sectionPaths[s1][p1 + 1] = readShort();
					sectionPaths[s1][p1 + 2] = readShort();
					sectionPaths[s1][p1 + 3] = readShort();
					p1 += 4;
				}
			}
		}
		int entryCount = readByte();
		int enabledCount = 0;
		// Kind bytes are stored twice: first as a list used only to count enabled entries so the
		// arrays below can be sized, then again at the start of every record read in the next
		// loop.
		boolean[] entryEnabled = new boolean[entryCount];
		for (int e = 0; e < entryCount; e++)
		{
			byte kind = (byte) readByte();
			boolean enabledFlag = true;
			// A negative kind, one beyond enabled, or a null enabled array leaves the entry
			// enabled.
			if (kind >= 0 && enabled != null && kind < enabled.length)
				enabledFlag = enabled[kind] > 0;
			entryEnabled[e] = enabledFlag;
			if (enabledFlag)
				enabledCount++;
		}
		packedData = new byte[enabledCount];
		entryBounds = new int[enabledCount][4];
		attackRanges = new int[enabledCount][2];
		entryData = new int[enabledCount][];
		int sectionCount = 0;
		int pathTotal = 0;
		int[][] links = new int[enabledCount][3];
		int enabledIndex = 0;
		for (int e = 0; e < entryCount; e++)
		{
			byte kind = (byte) readByte();
			// -1 means the slot holds no placed section; only an enabled kind 0 entry sets a
			// source section here.
			links[enabledIndex][2] = -1;
			if (entryEnabled[e])
			{
				packedData[enabledIndex] = kind;
				entryBounds[enabledIndex][0] = (readUnsignedShort() << 12) / 8;
				entryBounds[enabledIndex][1] = (readUnsignedShort() << 12) / 8;
				entryBounds[enabledIndex][2] = (readUnsignedShort() << 12) / 8;
				entryBounds[enabledIndex][3] = (readUnsignedShort() << 12) / 8;
				attackRanges[enabledIndex][0] = readUnsignedShort();
				attackRanges[enabledIndex][1] = readUnsignedShort();
			}
			else
			{
				// Bounds and attack ranges take six unsigned shorts, 12 bytes, and are skipped so
				// the kind-specific payload below still lines up.
				skipBytes(12);
			}
			switch (kind)
			{
				case 0:
				{
					int dx = readUnsignedShort();
					int dy = readUnsignedShort();
					int sourceIndex = readByte();
					if (!entryEnabled[e])
					{
						// Each sprite record is a two-byte flag word plus one byte.
						skipBytes(readByte() * 3);
						break;
					}
					links[enabledIndex][0] = dx;
					links[enabledIndex][1] = dy;
					links[enabledIndex][2] = sourceIndex;
					// Layout: [0] node count (at most 4), [1..4] x, [5..8] y, [9..16] per-node
					// bytes, [25..26] offset, [27..29] section tail bytes, [30] first index into
					// listH, [32] kept sprite count, [33..36] flag bits, [37..40] sprite bytes.
					int[] node = new int[41];
					node[0] = sectionNodes[sourceIndex][0];
					for (int m1 = 0; m1 < node[0]; m1++)
					{
						node[1 + m1] = sectionNodes[sourceIndex][1 + m1] + dx;
						node[5 + m1] = sectionNodes[sourceIndex][5 + m1] + dy;
						node[9 + m1] = sectionNodes[sourceIndex][9 + m1];
						node[13 + m1] = sectionNodes[sourceIndex][13 + m1];
					}
					node[25] = dx;
					node[26] = dy;
					node[27] = sectionNodes[sourceIndex][17];
					node[28] = sectionNodes[sourceIndex][18];
					node[29] = sectionNodes[sourceIndex][19];
					node[30] = pathTotal;

					// Only sprites whose flag bits match the active mask are kept
					int spriteCount = readByte();
					int usedCount = 0;
					for (int u1 = 0; u1 < spriteCount; u1++)
					{
						int flagBits = readUnsignedShort();
						if ((flagBits & flagMask) != 0)
						{
							node[33 + usedCount] = flagBits;
							node[37 + usedCount] = readByte();
							usedCount++;
						}
						else
						{
							skipBytes(1);
						}
					}
					node[32] = usedCount;
					pathTotal += node[0];
					entryData[enabledIndex] = node;
					requestResource(entryData[enabledIndex][27], -1, true);
					sectionCount++;
					nodeTotal += sectionPaths[sourceIndex].length >> 2;
					chunkTotal += sectionPoints[sourceIndex].length;
					break;
				}

				case 1:
					if (entryEnabled[e])
					{
						int[] one = new int[1];
						one[0] = listECount;
						entryData[enabledIndex] = one;
						listECount++;
					}
					break;

				case 2:
				{
					int pairCount = readByte();
					if (entryEnabled[e])
					{
						int limit = pairCount;
						// Only enabled entries among the first pairCount entries are counted: with
						// pairCount 3 and entry 1 disabled, 2 is stored.
						for (int j = 0; j < limit; j++)
							if (!entryEnabled[j])
								pairCount--;
						int[] pair = new int[2];
						pair[0] = listGCount;
						pair[1] = pairCount;
						entryData[enabledIndex] = pair;
						listGCount++;
					}
					break;
				}

				case 3:
					if (entryEnabled[e])
					{
						int[] three = new int[1];
						three[0] = listFCount;
						entryData[enabledIndex] = three;
						listFCount++;
					}
					break;

				case 4:
				{
					byte fieldA = (byte) readByte();
					byte fieldB = (byte) readByte();
					if (entryEnabled[e])
					{
						entryData[enabledIndex] = new int[2];
						entryData[enabledIndex][0] = fieldA;
						entryData[enabledIndex][1] = fieldB;
					}
					break;
				}

				case 5:
				{
					int pairCount = readByte();
					int valueA = readUnsignedShort();
					int valueB = readUnsignedShort();
					if (entryEnabled[e])
					{
						int limit = pairCount;
						for (int j = 0; j < limit; j++)
							if (!entryEnabled[j])
								pairCount--;
						entryData[enabledIndex] = new int[3];
						entryData[enabledIndex][0] = pairCount;
						entryData[enabledIndex][1] = (valueA << 12) / 8;
						entryData[enabledIndex][2] = (valueB << 12) / 8;
					}
					break;
				}

				case 6:
					if (!entryEnabled[e])
					{
						skipBytes(5);
						break;
					}
					entryData[enabledIndex] = new int[5];
					entryData[enabledIndex][0] = readByte();
					entryData[enabledIndex][1] = readByte();
					entryData[enabledIndex][2] = readByte();
					entryData[enabledIndex][3] = readByte();
					entryData[enabledIndex][4] = readByte();
					requestResource(entryData[enabledIndex][0], -1, true);
					requestResource(entryData[enabledIndex][4], -1, true);
					break;

				// Kinds 1, 3 and unknown kinds carry no payload past the common 12 bytes.
				default:
					break;
			}
			if (entryEnabled[e])
				enabledIndex++;
		}
		int propCount = readByte();
		int enabledCount2 = 0;
		boolean[] secondEnabled = new boolean[propCount];
		for (int e = 0; e < propCount; e++)
		{
			byte kind = (byte) readByte();
			boolean enabledFlag = true;
			if (kind >= 0 && enabled != null && kind < enabled.length)
				enabledFlag = enabled[kind] > 0;
			secondEnabled[e] = enabledFlag;
			if (enabledFlag)
				enabledCount2++;
		}
		int listHBase = sectionCount;
		actors = new Unit[enabledCount2 + listHBase];
		for (int e = 0; e < enabledCount2 + listHBase; e++)
		{
			actors[e] = new Unit(7, 12, 0);
			for (int q = 0; q < 3; q++)
				actors[e].values[9 + q] = -1;
		}
		// Placed sections fill the leading actor slots; chunkLength records how many, and
		// renderActors recomputes values[6] only for those.
		int eIndex = -1;
		int eFill = 0;
		while ((eIndex = findTileKind(0, eIndex + 1)) != -1)
		{
			Unit unit = actors[eFill];
			int[] node = entryData[eIndex];
			unit.values[4] = node[25];
			unit.values[5] = node[26];
			unit.values[6] = 0;
			unit.values[7] = node[27];
			unit.values[8] = node[28];
			eFill++;
		}
		chunkLength = eFill;
		for (int e = 0; e < propCount; e++)
		{
			if (secondEnabled[e])
			{
				Unit unit = actors[eFill];
				unit.values[4] = readUnsignedShort();
				unit.values[5] = readUnsignedShort();
				unit.values[6] = readUnsignedShort();
				unit.values[7] = readByte();
				unit.values[8] = readByte();
				requestResource(unit.values[7], -1, true);
				eFill++;
			}
			else
			{
				// A prop record is three unsigned shorts and two bytes, 8 bytes.
				skipBytes(8);
			}
		}
		int spriteCount2 = readByte();
		int enabledCount3 = 0;
		boolean[] thirdEnabled = new boolean[spriteCount2];
		for (int e = 0; e < spriteCount2; e++)
		{
			byte kind = (byte) readByte();
			boolean enabledFlag = true;
			if (kind >= 0 && enabled != null && kind < enabled.length)
				enabledFlag = enabled[kind] > 0;
			thirdEnabled[e] = enabledFlag;
			if (enabledFlag)
				enabledCount3++;
		}
		int fIndex = 0;
		cacheB = new Unit[enabledCount3];
		for (int e = 0; e < spriteCount2; e++)
		{
			if (thirdEnabled[e])
			{
				cacheB[fIndex] = new Unit(8, 8, 1);
				cacheB[fIndex].values[0] = readUnsignedShort();
				cacheB[fIndex].values[1] = readUnsignedShort();
				cacheB[fIndex].values[2] = readShort();
				cacheB[fIndex].values[4] = readByte();
				cacheB[fIndex].values[3] = readByte();
				cacheB[fIndex].values[5] = (byte) readByte();
				// Equal to value << 12 for any byte (255 * 1000 << 12 still fits an int), so 3
				// becomes 12288.
				cacheB[fIndex].values[6] = ((readByte() * 1000) << 12) / 1000;
				requestResource(cacheB[fIndex].values[4], -1, true);
				fIndex++;
			}
			else
			{
				// A record is three shorts and four bytes, 10 bytes.
				skipBytes(10);
			}
		}
		int extraNodes = readByte();
		int extraPaths = readByte();
		int pointCursor = 0;
		int nodeLimit = chunkTotal + extraNodes;
		int pathLimit = nodeTotal + extraPaths;
		// One start index per outline plus a final entry holding the total point count, which
		// buildCellGrid uses to find where the last outline ends.
		frameIndices = new int[nodeLimit + 1];
		// Four ints per point: fixed-point x and y, then two raw shorts.
		frameHeights = new int[pathLimit << 2];
		for (int e = 0; e < extraNodes; e++)
		{
			int pathCountX = readByte();
			frameIndices[e] = pointCursor;
			for (int j = 0; j < pathCountX; j++)
			{
				int px = readShort();
				int py = readShort();
				frameHeights[pointCursor << 2] = (px << 12) / 8;
				frameHeights[(pointCursor << 2) + 1] = (py << 12) / 8;
				frameHeights[(pointCursor << 2) + 2] = readShort();
				frameHeights[(pointCursor << 2) + 3] = readShort();
				pointCursor++;
			}
		}
		// Append the outlines of placed sections, shifted by their offsets
		for (int e = 0; e < links.length; e++)
		{
			if (links[e][2] >= 0)
			{
				for (int j = 0; j < sectionPoints[links[e][2]].length; j++)
				{
					frameIndices[extraNodes] = pointCursor;
					for (int q = 0; q < sectionPaths[links[e][2]].length; q += 4)
					{
						int ox = links[e][0] + sectionPaths[links[e][2]][q];
						int oy = links[e][1] + sectionPaths[links[e][2]][q + 1];
						frameHeights[pointCursor << 2] = (ox << 12) / 8;
						frameHeights[(pointCursor << 2) + 1] = (oy << 12) / 8;
						frameHeights[(pointCursor << 2) + 2] = sectionPaths[links[e][2]][q + 2];
						frameHeights[(pointCursor << 2) + 3] = sectionPaths[links[e][2]][q + 3];
						pointCursor++;
					}
					extraNodes++;
				}
			}
		}
		frameIndices[extraNodes] = pointCursor;
		// One unit per node of all placed sections; node[30] gives each section's first index.
		listH = new Unit[pathTotal];
		for (int e = 0; e < pathTotal; e++)
			listH[e] = new Unit(3, 5, 1);
		actorsB = new Unit[10];
		for (int e = 0; e < 10; e++)
		{
			actorsB[e] = new Unit(1, 14, 2);
			actorsB[e].values[0] = e;
			// e * 4 is the index of the first of the four actorsA units whose values[0] is e.
			actorsB[e].values[7] = e << 2;
		}
		actorsA = new Unit[40];
		for (int e = 0; e < 40; e++)
		{
			actorsA[e] = new Unit(2, 4, 1);
			// Four units per group, groups 0 to 9.
			actorsA[e].values[0] = e / 4;
		}
		columnOffsets = new int[difficulty2];
		decoys = new Unit[40];
		listE = new Unit[listECount];
		for (int e = 0; e < listECount; e++)
			listE[e] = new Unit(4, 20, 1);
		listF = new Unit[listFCount];
		for (int e = 0; e < listFCount; e++)
			listF[e] = new Unit(5, 11, 1);
		listG = new Unit[listGCount];
		for (int e = 0; e < listGCount; e++)
			listG[e] = new Unit(6, 34, 1);
		attackFlags = new int[5];
		System.gc();
	}

	private static void renderActors()
	{
		int length = actors.length;
		for (int e = 0; e < length; e++)
		{
			Unit unit = actors[e];
			fonts[unit.values[7]].applyValues(unit.values, unit.values[8], unit.values[4], unit.values[5], 0);
			if (unit.values[7] == 22)
				unit.values[1] -= (2);
			if (e < chunkLength)
				unit.values[6] = unit.values[3] - unit.values[5];
		}
	}

	private static void linkNeighbors()
	{
		int length = actors.length;
		// Quadratic in actor count; each actor records at most three overlapping others in
		// values[9..11].
		for (int e = 0; e < length; e++)
		{
			int found = 0;
			int[] own = actors[e].values;
			int reach = actors[e].values[5] + actors[e].values[6];
			for (int j = 0; j < length; j++)
			{
				if (e != j)
				{
					if (found == 3)
						break;
					if (actors[j].overlaps(reach, own))
					{
						actors[e].values[9 + found] = j;
						found++;
					}
				}
			}
		}
	}

	private static void buildCellGrid()
	{
		// One cell per 4096 fixed-point units, plus one so the far edge has a cell.
		cellCols = (mapHeight >> 12) + 1;
		cellRows = (cursorX >> 12) + 1;
		cellIndex = new short[cellCols][cellRows][4];
		for (int c = 0; c < cellCols; c++)
			for (int r = 0; r < cellRows; r++)
				for (int k = 0; k < 4; k++)
					cellIndex[c][r][k] = -1;

		int segCount = frameHeights.length >> 2;
		int segPos = 0;
		for (int k = 0; k < segCount; k++)
		{
			int nextPos;
			// A point's successor is the next point, except at the end of an outline, where it
			// wraps to that outline's first point, so every outline is closed.
			if ((nextPos = k + 1) == frameIndices[segPos + 1])
			{
				nextPos = frameIndices[segPos];
				segPos++;
			}
			int ax = frameHeights[k << 2];
			int ay = frameHeights[(k << 2) + 1];
			int bx = frameHeights[nextPos << 2];
			int by = frameHeights[(nextPos << 2) + 1];
			int minCol, maxCol;
			if (ax < bx)
			{
				minCol = ax >> 12;
				maxCol = bx >> 12;
			}
			else
			{
				minCol = bx >> 12;
				maxCol = ax >> 12;
			}
			int minRow, maxRow;
			if (ay < by)
			{
				minRow = ay >> 12;
				maxRow = by >> 12;
			}
			else
			{
				minRow = by >> 12;
				maxRow = ay >> 12;
			}
			// Segments reaching outside the grid are clamped to its edge cells.
			int colFrom = max(0, minCol);
			int colTo = min(cellCols - 1, maxCol);
			int rowFrom = max(0, minRow);
			int rowTo = min(cellRows - 1, maxRow);
			for (int c = colFrom; c <= colTo; c++)
			{
				for (int r = rowFrom; r <= rowTo; r++)
				{
					int slot = 0;
					int length = cellIndex[c][r].length;
					// Filled slots come first; the first -1 ends the list.
					for (; slot < length && cellIndex[c][r][slot] != -1; slot++)
					{
						;
					}
					// Grow the cell's slot list when it is full
					if ((slot) >= length)
					{
						short[] old = cellIndex[c][r];
						// New slots are set to -1 so the scan above stops at them.
						cellIndex[c][r] = new short[length + 2];
						System.arraycopy(old, 0, cellIndex[c][r], 0, length);
						for (int x = length; x < length + 2; x++)
							cellIndex[c][r][x] = -1;
					}
					// Segment stored as start index in the low byte, end index above it
					cellIndex[c][r][slot] = (short) (k | (nextPos << 8));
				}
			}
		}
		System.gc();
	}

	private static void loadMonsters(int entry)
	{
		seekEntry(entry);
		costTable = new int[readByte()][];
		allowedSlots = new int[costTable.length][];
		blockedSlots = new int[costTable.length][];
		for (int m = 0; m < costTable.length; m++)
		{
			int used = 0;
			// Only monsters used by one of the first activeCount anim ids are parsed; the rest are
			// skipped by size.
			for (int j = 0; j < activeCount; j++)
				if (animIds[j] == m)
					used = 1;

			if (used != 0)
			{
				int[] monster = new int[30];
				monster[4] = readShort();
				monster[5] = readByte();
				// At most four actions fit: ids in [6..9], modes in [10..13].
				for (int j = 0; j < monster[5]; j++)
				{
					int actionId = readByte();
					readByte();
					int special = 0;
					int mode = 0;
					// Actions 6, 7, 10 and 11 are requested in mode 1, all others in mode 0.
					if (actionId == 6 || actionId == 7 || actionId == 10 || actionId == 11)
						mode = 1;
					monster[6 + j] = actionId;
					monster[10 + j] = mode;
					requestResource(actionId, mode, true);
				}
				requestResource(15, 0, true);
				requestResource(14, 0, true);
				monster[14] = ((readByte() * 1000) << 12) / 1000;
				monster[15] = ((readByte() * 1000) << 12) / 1000;
				monster[16] = ((readByte() * 1000) << 12) / 1000;
				monster[17] = readByte();
				monster[18] = readUnsignedShort();
				monster[19] = readUnsignedShort();
				costTable[m] = monster;
				int[] allowed = new int[readByte()];
				for (int j = 0; j < allowed.length; j++)
					allowed[j] = readByte();
				allowedSlots[m] = allowed;
				int[] blocked = new int[readByte()];
				for (int j = 0; j < blocked.length; j++)
					blocked[j] = readByte();
				blockedSlots[m] = blocked;
				for (int j = 0; j < 10; j++)
					costTable[m][20 + j] = readShort();
			}
			else
			{
				// Skip sizes match the parsed branch: short, two bytes per action, eight bytes of
				// stats, the two slot lists, then ten shorts.
				skipBytes(2);
				skipBytes(readByte() << 1);
				skipBytes(8);
				skipBytes(readByte());
				skipBytes(readByte());
				skipBytes(20);
			}
		}
	}

	private static void loadSpawns(int entry)
	{
		seekEntry(17);
		requestResource(defaultFrame = readByte(), -1, true);
		animTable = new int[readByte()][];
		for (int s = 0; s < animTable.length; s++)
		{
			int[] spawn = new int[9];
			// Stream order of the nine bytes differs from index order: 6, 7, 0, 1, 4, 2, 3, 5, 8.
			spawn[6] = readByte();
			spawn[7] = readByte();
			spawn[0] = readByte();
			spawn[1] = readByte();
			spawn[4] = readByte();
			spawn[2] = readByte();
			spawn[3] = readByte();
			spawn[5] = readByte();
			spawn[8] = readByte();
			animTable[s] = spawn;
		}
	}

}
