import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, CommandListener {

	static byte[][] texts;
	static Graphics graphics;
    public static int keys;
    public static int frameTimer;
    private static Random random;
    static Unit player;
    private static int imageSet;
    private static Image background;
    static int currentRegion;
    static int[] frameIndices;
    static int[] frameHeights;
    static int dirX;
    static int animStep;
    static int animCount;
    static int comboCount;
    static int cellCols;
    static int cellRows;
    static short[][][] cellIndex;
    static byte[] mapBytes;
    static int difficulty2;
    static int activeCount;
    static Unit[] actorsA;
    static Unit[] actorsB;
    private static boolean flagLoaded;
    static int[] columnOffsets;
    static int cursor;
    static int activeIndex;
    static int angles;
    static int bossY;
    static int[][] costTable;
    static int[][] animTable;
    static Unit[] listE;
    static Unit[] listG;
    private static int cursorX;
	private static int mapHeight;
	private static byte[][] byteTables;
	private static short[][] sfxTable;
    static Sprite[] activeSprites;
    static Sprite[] fonts;
	private static int bestLevel;
    private static int clipL;
    static int difficulty;
    private static boolean busy;
    private static int idleTimeout;
    private static int idleLimit;
	private static byte[][] bytesP;
	private static byte[][] bytesQ;
	private static boolean[][] flagsR;
	private static int[][] levelInfo;
	private static int[][] levelValues;
	private static int[][][] levelObjects;
	private static int[][][] levelGroups;
	private static int[][][] groupMembers;
	private static int[][][] groupLinks;
	private static AnimatedSprite titleSprite;
    private static int[][] levelRefs;
    private static int loadStep;
	private static int[] loadQueue;
	private static int loadCount;
	private static int sectionIndex;
	private static int levelNumber;
	private static boolean[] releaseAfterLoad;
	private static int[] spriteMasks;
	private static boolean[] imageNeeded;
	private static int[] sectionOffsets;
	private static int levelMusic;
	private static int frameCounter;
	private static int soundCount;
	private static Player[] soundPlayers;
	private static boolean soundDisabled;
	private static Player currentPlayer;
	private static int currentSound;
	private static int soundState;
	private static boolean[] channelEnabled;
	private static byte[] soundPriority;
	private static int currentChannel;

    private static void resetLoadQueue() {
        loadStep = -1;
        loadCount = 0;
        // There are 42 sprite slots and 12 tile images. Every sprite starts out marked for
        // release, so its frames get built and its raw data dropped unless a later request says
        // otherwise.
        for (int index = 0; index < 42; index++) {
            spriteMasks[index] = 0;
            releaseAfterLoad[index] = true;
        }
        for (int index = 0; index < 12; index++) {
            imageNeeded[index] = false;
        }
    }

    private static void addLoadStep(int step) {
        loadQueue[loadCount] = step;
        loadCount++;
    }

    /**
     * Runs the next queued loading step; returns true once every queued step has been run.
     */
    private static boolean runLoadStep() {
        if (loadStep == -1) {
            loadStep++;
        } else if (loadStep < loadCount) {
            int step;
            switch (step = loadQueue[loadStep]) {
                case 0:
                    openPack("misc");
                    channelEnabled = new boolean[2];
                    soundState = 0;
                    currentSound = -1;
                    currentChannel = -1;
                    soundCount = 6;
                    soundPlayers = new Player[6];
                    readEntry(0);
                    soundPriority = readEntry(1);
                    random = new Random();
                    initMiscData(0, 2);
                    closePack();
                    break;
                case 1:
                    {
                        fonts[0] = new Sprite();
                        fonts[2] = new Sprite();
                        openPack("sprite");
                        fonts[0].load(readEntry(0), 0);
                        closePack();
                        Sprite sprite = fonts[0];
                        activeSprites[0] = sprite;
                        activeSprites[0].byteTable = byteTables[0];
                        activeSprites[0].shortTable = sfxTable[0];
                        System.gc();
                        break;
                    }
                case 2:
                    accessRecordStore(false);
                    break;
                case 10:
                    openPack("misc");
                    loadMiscEntry(7, 0, 1);
                    closePack();
                    break;
                case 11:
                    requestSprite(34, -1, true);
                    requestSprite(35, -1, true);
                    requestSprite(20, -1, true);
                    requestSprite(4, -1, true);
                    requestSprite(40, -1, true);
                    requestSprite(19, -1, true);
                    requestSprite(33, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 12:
                    // This step never loads images 7 to 11, even if level parsing marked them as
                    // needed.
                    imageNeeded[7] = false;
                    imageNeeded[8] = false;
                    imageNeeded[9] = false;
                    imageNeeded[10] = false;
                    imageNeeded[11] = false;
                    loadRequestedImages();
                    break;
                case 13:
                    levelInfo = new int[levelRefs.length][5];
                    levelValues = new int[levelRefs.length][];
                    levelObjects = new int[levelRefs.length][][];
                    levelGroups = new int[levelRefs.length][][];
                    groupLinks = new int[levelRefs.length][][];
                    groupMembers = new int[levelRefs.length][][];
                    openPack("level");
                    // The read order below follows the entry's byte layout, not the array slot
                    // order. Slot 2 is read before slot 1, and the same happens in the group loop.
                    // Reordering the reads corrupts every later field.
                    for (int level = 0; level < levelRefs.length; level++) {
                        openEntry(levelRefs[level][0]);
                        levelInfo[level][0] = readShort();
                        levelInfo[level][2] = readByte();
                        levelInfo[level][1] = readByte();
                        levelInfo[level][3] = readByte();
                        levelInfo[level][4] = readByte();
                        int valueCount = readByte();
                        levelValues[level] = new int[valueCount];
                        for (int index = 0; index < valueCount; index++) {
                            levelValues[level][index] = readByte();
                        }
                        int objectCount = readByte();
                        levelObjects[level] = new int[objectCount][9];
                        for (int index = 0; index < objectCount; index++) {
                            levelObjects[level][index][0] = readShort();
                            levelObjects[level][index][1] = readShort();
                            // The (byte) casts sign-extend, so these fields range from -128 to
                            // 127. The fields without a cast keep whatever readByte returns.
                            levelObjects[level][index][2] = (byte) readByte();
                            levelObjects[level][index][3] = readShort();
                            levelObjects[level][index][4] = readByte();
                            byte image = (byte) readByte();
                            levelObjects[level][index][5] = image;
                            // An image index outside 0..11, including a negative one, is stored in
                            // the object but marks no image for loading.
                            if (image >= 0 && image < imageNeeded.length) {
                                imageNeeded[image] = true;
                            }
                            int kind = readByte();
                            levelObjects[level][index][6] = kind;
                            switch (kind) {
                                case 0:
                                    levelObjects[level][index][7] = readByte();
                                    levelObjects[level][index][8] = (byte) readByte();
                                    break;
                                case 1:
                                    levelObjects[level][index][7] = readByte();
                                    break;
                                case 2:
                                    // Multiplying by 1000 and then dividing by 1000 cancels out,
                                    // so this is value << 12. For example, 3 gives 12288. For
                                    // bytes up to 255 the product stays below 2^31.
                                    levelObjects[level][index][7] = (readByte() * 1000 << 12) / 1000;
                                    break;
                                case 3:
                                    levelObjects[level][index][7] = (readByte() * 1000 << 12) / 1000;
                                    break;
                                default:
                                    break;
                            }
                        }
                        int groupCount = readByte();
                        levelGroups[level] = new int[groupCount][5];
                        groupLinks[level] = new int[groupCount][];
                        groupMembers[level] = new int[groupCount][];
                        for (int index = 0; index < groupCount; index++) {
                            levelGroups[level][index][0] = readShort();
                            levelGroups[level][index][2] = readInt();
                            levelGroups[level][index][3] = readByte();
                            levelGroups[level][index][1] = readByte();
                            levelGroups[level][index][4] = (byte) readByte();
                            int linkCount = readByte();
                            groupLinks[level][index] = new int[linkCount];
                            for (int item = 0; item < linkCount; item++) {
                                groupLinks[level][index][item] = readByte();
                            }
                            int memberCount = readByte();
                            groupMembers[level][index] = new int[memberCount];
                            for (int item = 0; item < memberCount; item++) {
                                groupMembers[level][index][item] = readByte();
                            }
                        }
                    }
                    closePack();
                    break;
                case 14:
                    {
                        playMusic(0, 1);
                        accessRecordStore(true);
                        String version = "1.2.8";
                        if (version.length() == 0) {
                            version = "0.0.0";
                        }
                        // the version text goes at the end of text entry 196
                        byte[] bytes = version.getBytes();
                        // The version bytes overwrite the last bytes of text entry 196. The entry
                        // must be at least as long as the version, or arraycopy throws.
                        System.arraycopy(bytes, 0, texts[196], texts[196].length - bytes.length, bytes.length);
                        titleSprite = new AnimatedSprite();
                        titleSprite.sprite = fonts[4];
                        titleSprite.setAnimation(6, -1, -1);
                        titleSprite.state = 1;
                        break;
                    }
                case 15:
                    openPack("sound");
                    createMidiPlayer(0);
                    createMidiPlayer(4);
                    createMidiPlayer(5);
                    createMidiPlayer(3);
                    closePack();
                    break;
                case 20:
                    openPack("misc");
                    loadMiscEntry(6, 0, 1);
                    closePack();
                    accessRecordStore(true);
                    break;
                case 21:
                    openPack("image");
                    background = readImage(imageSet);
                    if (imageSet == 1) {
                        cursorX = 65536;
                        mapHeight = 76288;
                    } else {
                        cursorX = 98304;
                        mapHeight = 72704;
                    }
                    closePack();
                    break;
                case 22:
                    // With more than one entry in listG, every frame of sprite 17 is requested;
                    // otherwise only frame 0.
                    if (listG.length > 1) {
                        requestSprite(17, -1, false);
                    } else {
                        requestSprite(17, 0, false);
                    }
                    requestSprite(18, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 23:
                    resetWorld();
                    resetActors();
                    resetCamera();
                    player = new Unit(0, 12, 3);
                    player.parts[0].sprite = fonts[4];
                    player.parts[1].sprite = fonts[18];
                    player.parts[1].parent = player.parts[0];
                    player.parts[2].parent = player.parts[0];
                    attachPlayer();
                    resetEffects();
                    resetInterface();
                    flagLoaded = false;
                    break;
                case 24:
                    {
                        openPack("level");
                        int levelData = loadLevelData(levelNumber);
                        applySections(sectionIndex, sectionOffsets);
                        buildLevel(levelData);
                        spawnActors(17);
                        // The offsets are dropped after being applied, so they take effect for
                        // this one level load only.
                        sectionOffsets = null;
                        closePack();
                        // This only queues sprite 34. The next loadRequestedSprites call picks it
                        // up, and because release is false, that call does not build its frames.
                        requestSprite(34, -1, false);
                        break;
                    }
                case 25:
                    openPack("sound");
                    createMidiPlayer(4);
                    createMidiPlayer(5);
                    // levelMusic is both a pack entry and a slot in soundPlayers, so it must be 0
                    // to 5.
                    createMidiPlayer(levelMusic);
                    createMidiPlayer(3);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    createMidiPlayer(-1);
                    closePack();
                    playMusic(levelMusic, 1);
                    break;
                case 26:
                    requestSprite(19, -1, true);
                    requestSprite(33, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 27:
                    requestSprite(16, -1, true);
                    requestSprite(20, -1, true);
                    loadRequestedSprites(true);
                    break;
                case 28:
                    requestSprite(4, -1, true);
                    requestSprite(35, -1, true);
                    requestSprite(40, -1, true);
                    requestSprite(41, -1, true);
                    loadRequestedSprites(true);
                    break;
                default:
                    break;
            }
            System.gc();
            loadStep++;
        } else if (loadStep == loadCount) {
            loadStep++;
        }
        if (loadStep == loadCount + 1) {
            return true;
        }
        return false;
    }

    private static void drawBlankLoading() {
        if (graphics == null) {
            return;
        }
        // 16776960 is 0xFFFF00, yellow. This frame draws only the first pixel of the progress bar
        // on a 128 by 128 screen.
        int barColor = 16776960;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        graphics.setColor(barColor);
        graphics.drawLine(0, 64, 0, 64);
        flushScreen(-1, -1);
    }

    private static void drawLoadingScreen() {
        int barColor = 16776960;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);
        // progress in 12-bit fixed point, scaled to the 128 pixel width
        int progress = (loadStep << 12) / (loadCount + 1);
        graphics.setColor(barColor);
        // For example, at loadStep 2 with loadCount 3 the progress is 8192 / 4 = 2048, and 2048 <<
        // 7 >> 12 gives a bar ending at x = 64.
        graphics.drawLine(0, 64, progress << 7 >> 12, 64);
        // 32, 0, 0 are FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_MEDIUM. Anchor 33 below is HCENTER
        // | BOTTOM.
        Font font = Font.getFont(32, 0, 0);
        graphics.setFont(font);
        graphics.setColor(16777215);
        String text = "loading.";
        // The dots cycle every 8 frames: one dot for remainders 0 to 2 and 7, three dots for 3 and
        // 4, and two dots for 5 and 6.
        if (frameCounter % 8 > 6) {
            text = "loading.";
        } else if (frameCounter % 8 > 4) {
            text = "loading..";
        } else if (frameCounter % 8 > 2) {
            text = "loading...";
        }
        graphics.drawString(text, 64, 59, 33);
        flushScreen(-1, -1);
    }

    /**
     * Marks a sprite for loading; a negative frame requests all frames.
     */
    private static void requestSprite(int index, int frame, boolean release) {
        int mask;
        if (frame < 0) {
            // 65535 sets bits 0 to 15. A later request adds its bits to the mask, but the release
            // flag is simply overwritten by the last request.
            mask = 65535;
        } else {
            mask = 1 << frame;
        }
        spriteMasks[index] |= mask;
        releaseAfterLoad[index] = release;
    }

    private static void loadRequestedSprites(boolean reload) {
        openPack("sprite");
        for (int index = 0; index < 42; index++) {
            // Only whether the mask is non-zero matters here; the individual frame bits select
            // nothing.
            if (spriteMasks[index] > 0) {
                if (fonts[index] != null) {
                    // A sprite that is already loaded is neither reloaded nor rebuilt here.
                    releaseAfterLoad[index] = false;
                } else {
                    Sprite sprite = new Sprite();
                    sprite.load(readEntry(index), 0);
                    fonts[index] = sprite;
                }
            }
        }
        closePack();
        // newly loaded sprites build their frames and drop the raw data
        for (int index = 0; index < 42; index++) {
            if (spriteMasks[index] > 0 && releaseAfterLoad[index]) {
                for (int frame = 0; frame < fonts[index].frameCount; frame++) {
                    fonts[index].buildFrame(frame, 0, -1);
                }
                Sprite sprite = fonts[index];
                sprite.rawData = null;
                sprite.rawOffsets = null;
                sprite.rawLengths = null;
                System.gc();
            }
        }
        // Masks are cleared so the next batch of requests starts empty.
        for (int index = 0; index < 42; index++) {
            if (spriteMasks[index] > 0) {
                spriteMasks[index] = 0;
            }
        }
        System.gc();
    }

    private static void loadRequestedImages() {
        openPack("image");
        for (int index = 0; index < 12; index++) {
            if (imageNeeded[index]) {
                loadTileImage(index);
            }
        }
        closePack();
    }

	 private static boolean accessRecordStore(boolean save) {
        RecordStore store = null;
        RecordEnumeration enumeration = null;

        byte[] data;

		try {
			// The store is created on first use. Only the first record in the enumeration is ever
			// read or written.
			store = RecordStore.openRecordStore("rms_pubdash", true);
			enumeration = store.enumerateRecords(null, null, false);
			int pos = 0;
			if (save) {
				// Record layout: marker 16, difficulty, bestLevel, busy flag, idleTimeout and
				// idleLimit as 4 little-endian bytes each, then 100 bytes of bytesP, 100 flag
				// bytes and 100 bytes of bytesQ. That totals 312 bytes; the last byte of the 313
				// stays 0.
				data = new byte[313];
				data[pos++] = 16;
				data[pos++] = (byte) difficulty;
				// The best level only rises, and only while busy is false.
				if (!busy && clipL > bestLevel) {
					bestLevel = clipL;
				}

				data[pos++] = (byte) bestLevel;
				data[pos++] = busy ? (byte) 1 : 0;
				data[pos++] = (byte) idleTimeout;
				data[pos++] = (byte) (idleTimeout >> 8);
				data[pos++] = (byte) (idleTimeout >> 16);
				data[pos++] = (byte) (idleTimeout >> 24);
				data[pos++] = (byte) idleLimit;
				data[pos++] = (byte) (idleLimit >> 8);
				data[pos++] = (byte) (idleLimit >> 16);
				data[pos++] = (byte) (idleLimit >> 24);

				int row;
				for (row = 0; row < 10; ++row) {
					System.arraycopy(bytesP[row], 0, data, pos + row * 10, 10);
				}

				pos += 100;

				for (row = 0; row < 10; ++row) {
					for (int col = 0; col < 10; ++col) {
						data[pos++] = flagsR[row][col] ? (byte) 1 : 0;
					}
				}

				for (row = 0; row < 10; ++row) {
					System.arraycopy(bytesQ[row], 0, data, pos + row * 10, 10);
				}

				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}

				return true;
			}

			try {
				// With no stored record, nextRecordId throws, and the load reports false while
				// leaving every field untouched.
				data = store.getRecord(enumeration.nextRecordId());
			} catch (InvalidRecordIDException e) {
				enumeration.reset();
				return false;
			}

			// A record whose first byte is not 16 is ignored. difficulty and bestLevel come back
			// as signed bytes, so saved values above 127 read back negative.
			if (data[pos++] == 16) {
				difficulty = data[pos++];
				bestLevel = data[pos++];
				busy = data[pos++] == 1;
				idleTimeout = data[pos++] & 255;
				idleTimeout |= (data[pos++] & 255) << 8;
				idleTimeout |= (data[pos++] & 255) << 16;
				idleTimeout |= (data[pos++] & 255) << 24;
				idleLimit = data[pos++] & 255;
				idleLimit |= (data[pos++] & 255) << 8;
				idleLimit |= (data[pos++] & 255) << 16;
				idleLimit |= (data[pos++] & 255) << 24;

				int row;
				for (row = 0; row < 10; ++row) {
					System.arraycopy(data, pos + row * 10, bytesP[row], 0, 10);
				}

				pos += 100;

				for (row = 0; row < 10; ++row) {
					for (int col = 0; col < 10; ++col) {
						flagsR[row][col] = data[pos++] == 1;
					}
				}

				for (row = 0; row < 10; ++row) {
					System.arraycopy(data, pos + row * 10, bytesQ[row], 0, 10);
				}

				return true;
			}

			return false;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}

			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException e) {
					;
				}
			}

			System.gc();
		}
    }

    static final boolean playSound(int sound, int channel, int loops) {
        if (sound < 0) {
            return false;
        }

        // While channel 0 or 1 is playing, a new sound is refused if its channel is lower than the
        // current one. It is also refused if its priority byte is larger than the current sound's,
        // so an equal or smaller value can interrupt.
        if (currentSound >= 0 && (isPlayerPlaying(1) || isPlayerPlaying(0))) {
            if (currentChannel > channel) {
                return false;
            }

            if (soundPriority[sound] > soundPriority[currentSound]) {
                return false;
            }
        }

        if (soundDisabled) {
            return false;
        }

		// A disabled channel reports success without playing anything.
		if (!channelEnabled[channel]) {
			return true;
        }

        // State 1 (prefetched or paused) and state 2 (started) mean the current player can be
        // restarted as is. Any other state, or a different sound, goes through a fresh prefetch.
        if (currentSound != sound || soundState != 1 && soundState != 2) {
            playMusic(sound, channel);
        }

		if (currentPlayer == null) {
            return false;
        }

        try {
            currentPlayer.setLoopCount(loops);
            currentPlayer.start();
        } catch (Exception e) {
            return false;
        }

        currentChannel = channel;
	    soundState = 2;
        return true;
	}

    private static boolean isPlayerPlaying(int channel) {
        if (currentPlayer == null) {
            return false;
        } else if (soundState != 2) {
            return false;
        } else if (channel != currentChannel) {
            return false;
        } else {
            // 400 is Player.STARTED.
            return currentPlayer.getState() == 400;
        }
    }

    private static void resumePlayer(int channel) {
       // This resumes only from state 3 and only on channel 1, whatever channel is passed.
       if (currentPlayer != null && soundState == 3 && 1 == currentChannel && channelEnabled[1]) {
           try {
               currentPlayer.start();
			   soundState = 2;
            } catch (Exception e) {
               ;
			}
		}
   }

    private static void stopMusic(int channel) {
        if (soundDisabled) {
            return;
        } else if (channel != currentChannel) {
            return;
        } else {
            soundState = 0;
            if (currentPlayer != null && stopPlayer(channel)) {
                try {
                    // Only the current reference is cleared; the realized player stays in
                    // soundPlayers for reuse.
                    currentPlayer = null;
                } catch (Exception e) {
                    ;
                }

               currentSound = -1;
               System.gc();
           }
        }
    }

       private static final boolean stopPlayer(int channel) {
           if (channel != currentChannel) {
               return false;
           } else {
           try {
			    currentPlayer.stop();
                return true;
            } catch (Exception e) {
                currentPlayer = null;
				soundState = 0;
                currentSound = -1;
                soundDisabled = true;
                currentChannel = -1;
				System.gc();
                return false;
            }
        }
    }

	private static void stopSoundIfPlaying(int channel) {
		if (soundDisabled) {
            return;
        } else if (currentPlayer == null) {
            return;
        } else {
            if (isPlayerPlaying(channel)) {
                // State 1 lets playSound restart this same sound without prefetching it again.
                soundState = 1;
                stopPlayer(channel);
            }

        }
    }

    private static void stopAllSounds() {
        for (int channel = 0; channel < 2; ++channel) {
            stopMusic(channel);
        }

        for (int index = 0; index < soundCount; ++index) {
            int slot = index < 0 ? -1 : index;
            soundPlayers[slot] = null;
            System.gc();
        }

    }

	private static void playMusic(int sound, int channel) {
		if (sound < 0) {
            return;
        } else if (soundDisabled) {
            return;
        } else {
            // The current player is stopped first, so at most one sound is prepared at a time.
            stopMusic(currentChannel);
			if (prefetchPlayer(sound, channel)) {
                currentSound = sound;
				soundState = 1;
            }
        }
    }

    /**
     * A missing player returns false without side effects. A prefetch that throws turns all sound
     * off.
     */
    private static final boolean prefetchPlayer(int sound, int channel) {
        try {
            currentPlayer = null;
			currentPlayer = soundPlayers[sound];
			if (currentPlayer == null) {
                return false;
            }

           currentPlayer.prefetch();
           return true;
		} catch (Exception e) {
            e.printStackTrace();

		    try {
                if (currentPlayer != null) {
                    currentPlayer.stop();
                }
            } catch (Exception stopError) {
                ;
			}

			soundState = 0;
			currentSound = -1;
            currentChannel = -1;
           currentPlayer = null;
           soundDisabled = true;
           return false;
			}
	}

    private static void createMidiPlayer(int sound) {
       if (sound < 0) {
            return;
        }

        byte[] data = readEntry(sound);

        try {
		    // The player is built from bytes already read, so it does not depend on the pack
		    // staying open. On failure the slot is left as it was, and prefetchPlayer then finds
		    // nothing to play.
		    soundPlayers[sound] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            soundPlayers[sound].realize();
        } catch (Exception e) {
            ;
		}
    }
}
