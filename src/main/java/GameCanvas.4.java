import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {
	private static int[][] keyCodeMap = {{0, 109}, {1, 110}, {2, 111}, {3, 112}, {4, 103}, {5, 106}, {6, 100}, {7, 101}, {8, 104}, {9, 105}};
	/**
	 * Each row lists the key codes for one action. Negative codes are FullCanvas arrow and soft
	 * keys; the positive codes are the characters '1'..'9', '*' and '#'.
	 */
	private static int[][] actionKeyCodes = {{-1, 50}, {-2, 56}, {-3, 52}, {-4, 54}, {42}, {35}, {-6, 53, -5}, {-7}, {51}, {49}};
	private static int[][] keyCodeToId = {{-1, 109}, {-2, 110}, {-3, 111}, {-4, 112}, {42, 123}, {35, 124}, {-6, 108}, {-7, 107}, {51, 115}, {49, 113}, {50, 114}, {56, 120}, {52, 116}, {54, 118}, {53, 117}, {-5, 125}};

	private static byte[] cursorBuf = new byte[1];

	private static int cameraX3;
	private static int frameCounter;
	private static int frameCounter2;
	private static int[] bitStream;
	private static int bitStreamPos;
	private static int bitShift;
	private static final byte[][] sizeTable = {{2, 3, 4, 4}, {2, 3, 4, 4}};
	private static Image[] effectImages;
	public static int cursorX2;
	private static short[] cursorSprite;
	public static byte[][] saveData; // [spriteIdx][0: top image, 1: left column count, 2: right column count, 3+: column images]
	public static byte[][] animTable2;
	private static int menuIndex;
	private static Image[] images2;
	private static byte[][] animationTable;
	private static int cellX;
	private static int cellY;
	private static int animFrame2;
	public static short[][][] tileGrid;
	public static byte boardCols;
	public static byte boardRows;
	private static boolean dirty;
	private static int animX;
	private static int animStep;
	private static int animPhase;
	private static int panX = 0;
	private static int elapsedTicks2 = 0;
	private static int viewWidth = 176;
	private static int viewHeight = 208;
	private static int firstVisibleRow = 0;

	private static boolean busy;

	private static int bulletCount;


    
	/**
	 * Progress across a tile runs 0..10 in unit[3] or unit[4], and 5 is the tile centre where the
	 * path advances. Example: decreasing progress 7 with 4 steps uses 2 steps to reach 5, then
	 * runs advancePath. The other 2 steps are spent only if it returns true; otherwise they are
	 * dropped.
	 */
	private static void tickUnit(short[][] sprite, int steps) {
		if (steps == 0)
			return;
		short[] unit = sprite[1];
		switch (unit[8]) {
  case 0:
   short progX;
   if ((progX = unit[4]) > 5) {
    if (progX - steps <= 5) {
     steps -= (progX - 5);
     unit[4] = 5;
     if (advancePath(sprite)) {
      tickUnit(sprite, steps);
      return;
     }
    } else
     unit[4] -= steps;
   } else if (progX - steps < 0) {
    steps -= progX;
    unit[4] = 10;
    moveUnit(sprite, 0, -1, steps);
    return;
   } else
    unit[4] -= steps;
   break;
  case 1:
   short progY;
   if ((progY = unit[3]) > 5) {
    if (progY - steps <= 5) {
     steps -= (progY - 5);
     unit[3] = 5;
     if (advancePath(sprite)) {
      tickUnit(sprite, steps);
      return;
     }
    } else
     unit[3] -= steps;
   } else if (progY - steps < 0) {
    steps -= progY;
    unit[3] = 10;
    moveUnit(sprite, -1, 0, steps);
    return;
   } else
    unit[3] -= steps;
   break;
  case 2:
   short progY2;
   if ((progY2 = unit[3]) < 5) {
    if (progY2 + steps >= 5) {
     steps -= (5 - progY2);
     unit[3] = 5;
     if (advancePath(sprite)) {
      tickUnit(sprite, steps);
      return;
     }
    } else
     unit[3] += steps;
   } else if (progY2 + steps >= 10) {
    steps -= (10 - progY2);
    unit[3] = 0;
    moveUnit(sprite, 1, 0, steps);
    return;
   } else
    unit[3] += steps;
   break;
  case 3:
   short progX2;
   if ((progX2 = unit[4]) < 5) {
    if (progX2 + steps >= 5) {
     steps -= (5 - progX2);
     unit[4] = 5;
     if (advancePath(sprite)) {
      tickUnit(sprite, steps);
      return;
     }
    } else
     unit[4] += steps;
   } else if (progX2 + steps >= 10) {
    steps -= (10 - progX2);
    unit[4] = 0;
    moveUnit(sprite, 0, 1, steps);
    return;
   } else
    unit[4] += steps;
		}
	}

	/**
	 * Moves the occupant id in slot 5 to the new tile. The target must lie inside tileGrid,
	 * because no bounds check is made here.
	 */
	private static void moveUnit(short[][] sprite, int dx, int dy, int steps) {
		short[] unit = sprite[1];
		short x = unit[1];
		short y = unit[2];
		short tileValue = tileGrid[y][x][5];
		tileGrid[y][x][5] = 0;
		unit[1] += dx;
		unit[2] += dy;
		tileGrid[unit[2]][unit[1]][5] = tileValue;
		tickUnit(sprite, steps);
	}
	
	/**
	 * Spreads a budget over costMap, which is indexed [x][y] while tileGrid is indexed [y][x] and
	 * shifted by (dx, dy). A cell keeps the highest remaining cost that reached it, so a cheaper
	 * route never overwrites it, and the spread ends when cost reaches 0. Costs must fit in a
	 * byte.
	 */
	private static void floodFill(int x, int y, int cost, byte[][] costMap, int mode, int dx, int dy, short[][] sprite, int originX, int originY) {
		if (x < 0 || y < 0 || x >= costMap.length || y >= costMap[0].length)
			return;
		if (cost == 0)
			return;
		if (x + dx < 0 || y + dy < 0 || x + dx >= tileGrid[0].length || y + dy >= tileGrid.length)
			return;
		if (cost <= costMap[x][y])
			return;

		if (tileGrid[y + dy][x + dx][0] < 0) // skipped tiles
			return;
		
		// 0 blocks the cell, 1 records it and spreads on, 2 spreads without recording, and 3
		// records without spreading. Later checks override earlier ones, so in mode 2 an occupied
		// tile that is too steep still ends as 0.
		byte undeterminedValue = 1;
		switch (mode) {
		case 1:
		case 2:
			if (x == originX && y == originY) {
				undeterminedValue = 2;
				break;
			}
			if (tileGrid[y + dy][x + dx][5] != 0) {
				if (mode == 2)
					undeterminedValue = 3;
				else
					undeterminedValue = 0;
			}
			if (tileGrid[y + dy][x + dx][4] != 0
					&& (getSprite(tileGrid[y + dy][x + dx][4])[0][6] & 2) != 0)
				undeterminedValue = 0;
			short maxHeightDifference = sprite[0][5];
			// originX/originY is the cell the step came from, so the limit in sprite[0][5] applies
			// to each single step, not to the distance from the start.
			int heightDifference = tileGrid[y + dy][x + dx][0] - tileGrid[originY + dy][originX + dx][0];
			if (heightDifference < 0)
				heightDifference = -heightDifference;
			if (heightDifference > maxHeightDifference)
				undeterminedValue = 0;
			short modelIdx = tileGrid[y + dy][x + dx][1]; // terrain sprite index
			byte type = saveData[modelIdx][0];
			byte withLevel;
			if ((withLevel = animTable2[type][1]) != 0)
				undeterminedValue = 0;
			break;
		// In mode 3 obstacles do not stop the spread; such tiles are only left unrecorded.
		case 3:
			if (x == originX && y == originY) {
				undeterminedValue = 2;
				break;
			}
			if (tileGrid[y + dy][x + dx][5] != 0)
				undeterminedValue = 2;
			if (tileGrid[y + dy][x + dx][4] != 0
					&& (getSprite(tileGrid[y + dy][x + dx][4])[0][6] & 2) != 0)
				undeterminedValue = 2;
			short modelIdx2 = tileGrid[y + dy][x + dx][1]; // terrain sprite index
			byte type2 = saveData[modelIdx2][0];
			byte withLevel2;
			if ((withLevel2 = animTable2[type2][1]) != 0)
				undeterminedValue = 2;
			break;
		}
		if (undeterminedValue > 0) {
			if (undeterminedValue != 2)
				costMap[x][y] = (byte) cost;
			if (undeterminedValue != 3) {
				floodFill(x - 1, y, cost - 1, costMap, mode, dx, dy, sprite, x, y);
				floodFill(x + 1, y, cost - 1, costMap, mode, dx, dy, sprite, x, y);
				floodFill(x, y - 1, cost - 1, costMap, mode, dx, dy, sprite, x, y);
				floodFill(x, y + 1, cost - 1, costMap, mode, dx, dy, sprite, x, y);
			}
		}
	}
	
	/**
	 * Each record holds a top image index, left and right column counts, then one image index per
	 * column. Each "/<n>.png" image is loaded once, and indices must be below 59.
	 */
	private static void loadSpriteSet(DataInputStream inputStream, boolean populateAnimationTable2) {
		try {
			byte index_end;
			menuIndex = index_end = inputStream.readByte();
			saveData = new byte[menuIndex][];
			images2 = new Image[59];
			int maxImageIdx = 0; // highest top image index
			for (int index = 0; index < index_end; index++) {
				byte imgIdx;
				if (images2[imgIdx = inputStream.readByte()] == null) {
					while (images2[imgIdx] == null) {
						images2[imgIdx] = Image.createImage(
							new StringBuffer().append("/").append(imgIdx).append(".png").toString());
					}
					if (maxImageIdx < imgIdx)
						maxImageIdx = imgIdx;
				}
				
				byte cols = inputStream.readByte();
				byte rows = inputStream.readByte();
				saveData[index] = new byte[3 + cols + rows];
				saveData[index][0] = imgIdx;
				saveData[index][1] = cols;
				saveData[index][2] = rows;
				for (int k = 0, cc = (int) (cols + rows); k < cc; k++) {
					saveData[index][3 + k] = inputStream.readByte(); // column image index
					if (images2[saveData[index][3 + k]] == null) {
						while (images2[saveData[index][3 + k]] == null) {
							images2[saveData[index][3 + k]] = Image.createImage(
								new StringBuffer().append("/").append(saveData[index][3 + k]).append(".png").toString());
						}
					}
				}
			}
			// animTable2 is sized by top image indices only, which are the indices floodFill looks
			// up through saveData[..][0].
			maxImageIdx++; // table size is the highest index + 1
			animTable2 = new byte[maxImageIdx][2];
			if (!populateAnimationTable2)
				return;
			byte entryCount = inputStream.readByte();
			int index = 0;
			while (index < entryCount) {
				byte entryIdx;
				animTable2[entryIdx = inputStream.readByte()][0] = inputStream.readByte();
				animTable2[entryIdx][1] = inputStream.readByte();
				index++;
			}
		} catch (IOException e) {
		}
	}
	private static void unloadSprites() {
		menuIndex = 0;
		saveData = (byte[][]) null;
		images2 = null;
	}

	private static void drawSprite(int x, int y, int animFrame, Graphics graphics) {
		drawSpriteAt(x, y, animFrame, panX, elapsedTicks2, viewWidth, viewHeight, graphics);
	}
	
	/**
	 * The top image is clipped to its 42x22 cell within the view. Column images hang 12 pixels
	 * below it, 6 pixels apart, with the left column at x and the right column at x + 21. Anchor
	 * 20 is TOP | LEFT.
	 */
	private static void drawSpriteAt(int x, int y, int animFrame, int drawLinePos, int topAreaHeight, int viewWid, int viewHei, Graphics graphics) {
		byte[] param = saveData[animFrame];
		graphics.setClip(x, y, 42, 22);
		graphics.clipRect(drawLinePos, topAreaHeight, viewWid, viewHei);
		graphics.drawImage(images2[param[0]], x, y, 20); // top
		y += 12;
		byte rows = param[1];
		graphics.setClip(drawLinePos, topAreaHeight, viewWid, viewHei);
		for (int index1 = 0; index1 < rows; index1++)
			graphics.drawImage(images2[param[3 + index1]], x, y + index1 * 6, 20);

		byte rows2 = param[2];
		int index = 3 + param[1];
		for (int index2 = 0; index2 < rows2; index2++) {
			graphics.drawImage(images2[param[index + index2]], x + 21, y + index2 * 6, 20);
		}
	}

	/**
	 * Bit 2 in tileData[3] redraws terrain and bit 4 redraws sprites only. A tile that already has
	 * bit 2 stops the recursion. A nonzero height difference means the tile covers part of the
	 * neighbours in front, so those neighbours are forced to redraw.
	 */
	private static void markVisible(int formerX, int formerY, boolean forcePass) {
		if (formerX < 0 || formerX >= boardRows || formerY < 0 || formerY >= boardCols)
			return;
		short[] tileData;
		if ((tileData = tileGrid[formerY][formerX])[0] < 0)
			return;
		if ((tileData[3] & 2) != 0)
			return;
		if (forcePass) {
			tileData[3] |= 2;
			// -5 clears bit 4.
			tileData[3] &= -5;
		} else
			tileData[3] |= 4;
				
		// low byte and high byte of the packed height differences
		byte oppIndex = (byte)(tileGrid[formerY][formerX][2] >> 0 & 0xff);
		byte oppIndex2;
		if ((oppIndex2 = (byte)(tileGrid[formerY][formerX][2] >> 8 & 0xff)) != 0) {
			markVisible(formerX + 1, formerY, true);
			markVisible(formerX + 1, formerY + 1, true);
		}
		if (oppIndex != 0) {
			markVisible(formerX, formerY + 1, true);
			markVisible(formerX + 1, formerY + 1, true);
		}
		if (formerX != boardRows - 1 && formerY != boardCols - 1 && tileGrid[formerY][formerX][0] != tileGrid[formerY + 1][formerX + 1][0])
			markVisible(formerX + 1, formerY + 1, true);
	}
	
	private static void setViewport(int left, int top, int width, int height) {
		panX = left;
		elapsedTicks2 = top;
		viewWidth = width;
		viewHeight = height;
		layoutViewport(viewWidth, viewHeight);
	}

	/**
	 * The map file is read section by section in file order, so a skipped section is still
	 * consumed. step 5 reads the map only; 3 adds units; 2 skips entities; 1 keeps only entities
	 * with direction 0..2 and reads no spawns; 4 reads no spawns. Every path advances progress by
	 * 4 before the tile set and by 5 in total.
	 */
	private static void loadLevel(int index, int step) {
		String filename = new StringBuffer().append("/m").append(index).append("").toString();
		DataInputStream inputStream;
		try {
			byte index1 = (inputStream = new DataInputStream(Class.forName("M").getResourceAsStream(filename))).readByte();

			readMap(inputStream);
			advanceProgress(1);
			if (step == 5)
				advanceProgress(3);
			else {
				readUnits(inputStream, index1);
				advanceProgress(1);
				if (step == 3)
					advanceProgress(2);
				else {
					if (step == 2)
						skipRecords(inputStream);
					else
						readEntities(inputStream, false, step == 1);
					advanceProgress(1);
					if (step != 4 && step != 1)
						readSpawns(inputStream);
					advanceProgress(1);
				}
			}
			inputStream.close();
			System.gc();

			filename = new StringBuffer().append("/m").append(index).append("t").toString();
			byte songIdx;
			boolean populateAnimationTable2;
			// A first byte of 1 means the tile set also carries animTable2 entries.
			if ((songIdx = (inputStream = new DataInputStream(Class.forName("M").getResourceAsStream(filename))).readByte()) == 1)
				populateAnimationTable2 = true;
			else
				populateAnimationTable2 = false;
			loadSpriteSet(inputStream, populateAnimationTable2);
			advanceProgress(1);
			inputStream.close();
			System.gc();
			
			dirty = true;
			finishLoad();
			return;
		} catch (ClassNotFoundException e) {
		} catch (IOException e) {
		}
		// On a read error finishLoad is not called and the partly read level is left in place.
		return;
	}

	private static void readUnits(DataInputStream inputStream, int withLevel) {
		try {
			byte index_end;
			int index;
			byte count;
			
			for (index = 0, index_end = inputStream.readByte(); index < index_end; index++) {
				byte type = inputStream.readByte();
				byte direction = inputStream.readByte();
				byte x = inputStream.readByte();
				byte y = inputStream.readByte();
				int spriteId;
				short[][] sprite;
				(sprite = getSprite(spriteId = allocateSprite(type)))[0][1] = 1;
				sprite[0][6] = (short) direction;
				placeSprite(sprite, x, y);
				activateSprite(sprite);
			}
			if (withLevel == 1) {
				 animationTable = new byte[count = inputStream.readByte()][2];
				 for (index = 0; index < count; index++) {
					animationTable[index][0] = inputStream.readByte();
					animationTable[index][1] = inputStream.readByte();
				 }
			}
		} catch (IOException e) {
		}
	}

	private static void readEntities(DataInputStream inputStream, boolean readUnits, boolean addUnitPlayer2) {
		try {
			byte index_end = inputStream.readByte();
			int index = 0;
			while (index < index_end) {
				byte type = inputStream.readByte();
				byte direction = inputStream.readByte();
				byte x = inputStream.readByte();
				byte y = inputStream.readByte();
				int i = -1;
				if (!addUnitPlayer2) {
					i = spawnUnit(type, direction, x, y);
				} else {
					if (direction == 0 || direction == 1 || direction == 2)
						i = spawnUnit(type, direction, x, y);
				}
				if (readUnits) {
					if (i != -1)
						readUnitState(inputStream, i);
				}
				index++;
			}
		} catch (IOException e) {
		}
	}
	
	private static void skipRecords(DataInputStream inputStream) {
		try {
			byte count;
			// Entity records without state take 4 bytes, the same as readEntities reads.
			int index = (count = inputStream.readByte()) * 4;
			for (int i = 0; i < index; i++) {
				inputStream.readByte();
			}
		} catch (IOException e) {
		}
	}

	private static void readSpawns(DataInputStream inputStream) {
		try {
			byte index_end;
			int index;
			for (index = 0, index_end = inputStream.readByte(); index < index_end; index++) {
				int spriteId;
				byte x = inputStream.readByte();
				byte y = inputStream.readByte();
				byte attrib = inputStream.readByte();
				
				// The fourth byte of a spawn record is not used.
				inputStream.readByte();
				byte type = inputStream.readByte();
				short[][] sprite;
				(sprite = getSprite(
						spriteId = allocateSprite(-1)
						))[0][1] = 2;
				sprite[0][6] = (short) attrib;
				sprite[0][2] = (short) type;
				placeSprite(sprite, x, y);
			}
		} catch (IOException e) {
		}
	}

	private static void readMap(DataInputStream inputStream) {
		try {
			boardRows = inputStream.readByte();
			boardCols = inputStream.readByte();
	
			animPhase = 0;
			for (int index = 0; index < 3; index++) {
				// Three bytes, most significant first, form the 24-bit background colour that
				// paintMap fills with.
				animPhase <<= 8;
				animPhase += inputStream.readByte() & 255; // Big endian read
			}
			
			// Slots per tile: 0 height, 1 terrain sprite index, 2 packed height differences, 3
			// redraw flags, 4 and 5 sprite ids.
			tileGrid = new short[boardCols][boardRows][7];
			
			for (int index2 = 0; index2 < boardRows; index2++) {
				for (int index1 = 0; index1 < boardCols; index1++) {
					tileGrid[index1][index2][1] = (short) inputStream.readByte(); // terrain sprite index
					tileGrid[index1][index2][0] = (short) inputStream.readByte(); // height
				}
			}
			for (int index2 = 0; index2 < boardRows; index2++) {
				for (int index1 = 0; index1 < boardCols; index1++) {
					// Every negative height becomes -2, so a void tile gives 0 in the edge bytes
					// below.
					if (tileGrid[index1][index2][0] < 0)
						tileGrid[index1][index2][0] = -2;
				}
			}
			// height differences to the neighbours, packed as two bytes
			for (int index2 = 0; index2 < boardRows - 1; index2++) {
				for (int index = 0; index < boardCols - 1; index++) {
					byte byte_opp1, byte_opp2;
					// The low byte holds the height minus the next tile along the first index, and
					// the high byte the height minus the next tile along the second index. Both
					// wrap to a byte: heights 1 and 3 store -2 as 0xFE, and reading back through
					// (byte) restores the sign.
					byte_opp1 = (byte)
						(tileGrid[index][index2][0] - tileGrid[index + 1][index2][0]);
					byte_opp2 = (byte)
						(tileGrid[index][index2][0] - tileGrid[index][index2 + 1][0]);
					// Each byte is written on its own while the other byte is kept.
					tileGrid[index][index2][2] = (short)	(
							(((byte)(tileGrid[index][index2][2] >> 8 & 255)) << 8) |
							(((byte_opp1 & 255)) << 0)
						);
					tileGrid[index][index2][2] = (short)	(
							(((byte_opp2 & 255)) << 8) |
							(((byte)(tileGrid[index][index2][2] >> 0 & 255)) << 0)
						);
				}
			}
			// Tiles on the last second index have no neighbour there, so the high byte becomes
			// height + 2, which is 0 only for a void tile. A tile of height 3 stores 5, and
			// paintMap then reserves 5 * 6 + 22 = 52 pixels for it.
			for (int index = 0; index < boardCols; index++) {
				byte byte_opp1;
				byte_opp1 = (byte) (tileGrid[index][boardRows - 1][0] + 2);
				tileGrid[index][boardRows - 1][2] = (short) (
					(((byte_opp1 & 255)) << 8) |
					(((byte)(tileGrid[index][boardRows - 1][2] >> 0 & 255)) << 0)
				);
				if (index != boardCols - 1) {
					byte_opp1 = (byte) (tileGrid[index][boardRows - 1][0] - tileGrid[index+1][boardRows - 1][0]);
					tileGrid[index][boardRows - 1][2] = (short) (
						(((byte)(tileGrid[index][boardRows - 1][2] >> 8 & 255)) << 8) |
						(((byte_opp1 & 255)) << 0)
					);
				}
			}
			// The same applies along the last first index, using the low byte. The corner tile
			// gets height + 2 in both bytes.
			for (int index2 = 0; index2 < boardRows; index2++) {
				byte byte_opp1;
				byte_opp1 = (byte) (tileGrid[boardCols - 1][index2][0] + 2);
				tileGrid[boardCols - 1][index2][2] = (short) (
					(((byte)(tileGrid[boardCols - 1][index2][2] >> 8 & 255)) << 8) |
					((byte_opp1 & 255) << 0)
				);
				if (index2 != boardRows - 1) {
					byte_opp1 = (byte) (tileGrid[boardCols - 1][index2][0] - tileGrid[boardCols - 1][index2+1][0]);
					tileGrid[boardCols - 1][index2][2] = (short)	(
						(((byte)(byte_opp1 & 255)) << 8) |
						(((byte)(tileGrid[boardCols - 1][index2][2] >> 0 & 255)) << 0)
				);
				}
			}
		} catch (IOException e) {}
	}

	private static void clearLevel() {
		boardCols = 0;
		boardRows = 0;
		animPhase = 0;
		unloadSprites();
		tileGrid = (short[][][]) null;
	}

	/**
	 * Tile (c, r) sits at x = 21 * (r - c) + animX and y = 11 * (r + c) + animStep - 6 * height,
	 * relative to (panX, elapsedTicks2). Example: r 2, c 1 and height 1 give 21 and 27. Later
	 * tiles are drawn over earlier ones.
	 */
	private static void paintMap(Graphics graphics, boolean noSpritePass) {
		int renderqueue = 0;
		if (dirty) {
			graphics.setColor(animPhase);
			graphics.setClip(panX, elapsedTicks2, viewWidth, viewHeight);
			graphics.fillRect(panX, elapsedTicks2, viewWidth, viewHeight);
		}
		busy = true;
		boolean cond = false;
		for (int index2 = firstVisibleRow; index2 < boardRows; index2 += 1) {
			// render rows
			boolean flag_rendered = false;
			int px = 21 * index2;
			int py = 11 * index2;
			px += animX;
			px += 21;
			py += animStep;
			for (int index1 = 0; index1 < boardCols; index1 += 1) {
				// render cols
				short[] tileData = tileGrid[index1][index2];
				px -= 21;
				int yy = py;
				if (tileData[0] >= 0) {
					yy -= tileData[0] * 6;
				}
				py += 11;
				byte maxHeight;
				byte lh = (byte)(tileData[2] >> 0 & 0xff);
				byte rh = (byte)(tileData[2] >> 8 & 0xff);
				if (lh > rh)
					maxHeight = lh;
				else
					maxHeight = rh;
				if (maxHeight < 0)
					maxHeight = 0;

				int extent = maxHeight * 6;
				extent += 44 / 2;
				if (px < viewWidth && yy < viewHeight
						&& (px + 42 > 0)	&& (yy + extent > 0)) {
					if ((tileData[3] & 2) == 2 || dirty) {
						if (tileData[0] >= 0) {
							short modelIdx2;
							modelIdx2 = tileData[1];
							drawSprite(panX + px, elapsedTicks2 + yy, modelIdx2, graphics); // terrain
							if ((tileData[3] & 8) == 8)
								drawOverlay(graphics, cursorSprite, panX + px, elapsedTicks2 + yy);
							if (!dirty && !noSpritePass)
								checkCellCollision(px, yy, 42, extent, index2, index1);
						}
					}
					if (!flag_rendered)
						flag_rendered = true;
				} else if (px > viewWidth + 42) {
					// Past the right edge, each later column lies 21 pixels further left, so
					// columns that stay off-screen are jumped over while px and py are kept in
					// step.
					int skip = (px - viewWidth) / 21 - 1;
					index1 += skip;
					py += 11 * skip;
					px -= 21 * skip;
				} else if (px < -42)
					index1 = boardCols;
				if (!noSpritePass && index1 < boardCols) {
					// draw sprites and targets
					if ((tileData[3] & 4) == 4 || (tileData[3] & 2) == 2 || dirty) {
						short[][] occupant = null;
						if ((occupant = getSprite(tileData[4])) != null) {
							// An occupant without bit 1 is drawn after the slot 5 sprite, so it
							// ends up on top.
							if ((occupant[0][6] & 1) != 1) {
								renderqueue = 1;
							} else {
								drawSpriteEntry(graphics, occupant, px, yy);
							}
						}
						if (tileData[5] != 0)
							drawSpriteEntry(graphics, getSprite(tileData[5]), px, yy);
						if (renderqueue == 1) {
							drawSpriteEntry(graphics, occupant, px, yy);
							renderqueue = 0;
						}
						if ((tileData[3] & 1) == 1) {
							drawCursor(graphics);
						}
						// -7 clears bits 2 and 4 and keeps bits 1 and 8.
						tileData[3] = (short) (tileData[3] & -7);
					}
				}
			}
			// Later calls start at the first row that had a visible tile and never visit the rows
			// above it.
			if (!cond && flag_rendered) {
				firstVisibleRow = index2;
				cond = true;
			}
		}
		dirty = false;
		busy = false;
	}

}
