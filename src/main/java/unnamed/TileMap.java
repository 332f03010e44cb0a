/*
 * Loads one map from a resource stream into row-major tile and tile-flag byte arrays, plus flat
 * short arrays with fixed strides: spawns 6, links 4, areas 10 and actors 7. It also loads lookup
 * tables and per-type Layer/Frame sprite data. Collision queries convert pixel rectangles to
 * 16-pixel cells by shifting by 4 and test tile flags against a bit pattern, treating off-map
 * cells by fixed defaults. paint turns the 16.16 fixed scrollX/scrollY into pixels and either
 * draws the clipped viewport straight from the tileset or goes through a wrap-around offscreen
 * buffer. That buffer is patched from the scroll change since the previous frame, so view size,
 * scroll, buffer offsets and last scroll are shared state between calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
	/**
	 * Tiles and collision cells are both 16 pixels (1<<4), so the shift and size getters describe
	 * the same grid and are used interchangeably below.
	 */
	public static final int getTileShift() {
		return 4;
	}

	public static final int getCollisionShift() {
		return 4;
	}

	public static final int getTileSize() {
		return 16;
	}

	public static final int getCollisionSize() {
		return 16;
	}

	/**
	 * Row-major index; for a 20-wide map, (3,2) gives 20*2+3 = 43; any coordinate off the map
	 * gives -1 instead of wrapping into another row.
	 */
	public final int toIndex(int x, int y) {
		if (x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight)
			return this.mapWidth*y + x;
		else
			return -1;
	}

	/**
	 * Drops 16 fraction bits and 4 pixel bits at once; 35 pixels in fixed point (0x230000) shifts
	 * right 20 to tile 2.
	 */
	public static int fixedToTile(int x) {
		return x>>(TileMap.getTileShift() + 16);
	}

	/**
	 * Each area occupies 10 shorts in areas.
	 */
	public final int getAreaCount() {
		return (areas != null) ? areas.length/10 : 0;
	}

	public final int getTileFlags(int x, int y) {
		return getTileFlagsAt(this.toIndex(x, y));
	}

	/**
	 * Both defaults are 1, so a negative index and an index past the flag array both read as flag
	 * 1, which makes off-map cells count as blocked for any pattern that includes bit 0.
	 */
	public final int getTileFlagsAt(int index) {
		return getFlagOrDefault(index, 1, 1);
	}

	// マップ外: 上はtop(0なら最上段のフラグ)、下はbottomを返す
	private int getFlagsOrDefault(int x, int y, int top, int bottom) {
		if (y < 0)
			return (top != 0) ? top : this.getTileFlags(x, 0);
		if (y >= this.mapHeight) return bottom;
		// A column outside the map still gives index -1 here and returns top, even when top is 0;
		// only the y<0 case substitutes the first row's flags.
		return this.getFlagOrDefault(this.toIndex(x, y), top, bottom);
	}

	/**
	 * The stored byte is sign-extended to int before it is masked by callers.
	 */
	private int getFlagOrDefault(int index, int top, int bottom) {
		if (index < 0) return top;
		if (index < this.tileFlags.length) return this.tileFlags[index];
		return bottom;
	}

	/**
	 * Out-of-range indices are ignored; the value is truncated to its low 8 bits.
	 */
	public final void setTileFlags(int index, int flag) {
		if (index >= 0 && index < this.mapWidth*this.mapHeight) {
			this.tileFlags[index] = (byte)flag;
		}
	}

	/**
	 * Six shorts per spawn record, matching the stride used when loading.
	 */
	public final int getSpawnCount() {
		return (this.spawns != null) ? this.spawns.length/6 : 0;
	}

	public final int getLinkCount() {
		return (links != null) ? links.length/4 : 0;

	}

	public final int getActorCount() {
		return (actors != null) ? actors.length/7 : 0;
	}

	/**
	 * Slot 4 of each 7-short actor record holds the active flag; id must be below getActorCount()
	 * and actors must be loaded, as no bounds check is made.
	 */
	public final boolean isActorActive(int id) {
		return this.actors[id*7 + 4] == 1;
	}

	public final void activateActor(int id) {
		this.actors[id*7 + 4] = 1;
	}

	public final void deactivateActor(int id) {
		this.actors[id*7 + 4] = 0;
	}

	public final void resetActors() {
		if (this.actors == null) return;

		// Starting at slot 4 and stepping by the record size touches only the active flag of every
		// actor, leaving the other six fields intact.
		for (int i = 4; i < this.actors.length; i += 7) {
			this.actors[i] = 0;
		}
	}

	/**
	 * Each table row is a pair of shorts and only the first of the pair is returned; id 3 reads
	 * index 6.
	 */
	public final int getLookupValue(int lookupId, int id) {
		return this.lookup[lookupId][(id<<1) + 0];
	}

	/**
	 * データ
	 * Map
	 * 1: (読み飛ばし)
	 * 2: マップ幅
	 * 2: マップ高
	 * 2: (読み飛ばし)
	 * 幅*高: マップタイル
	 * 2: (読み飛ばし)
	 * 幅*高: タイルフラグ
	 * 1: プロップ数
	 * 12*n: プロップ(スポーン)
	 * 1: リンク数
	 * 8*n: リンク(ワープ)
	 * 1: エリア数
	 * 20*n: エリア
	 * 1: アクター数
	 * 12*n: アクター
	 * 1: ルックアップ数
	 * (1+4*m)*n: ルックアップ
	 * 1: スプライトタイプ数
	 * 可変: スプライトタイプ
	 */
	private byte[] tiles;
	/**
	 * One flag byte per cell, same row-major layout and size as tiles; null until loadMap reads
	 * it.
	 */
	private byte[] tileFlags = null;
	//マップデータ
	public short[] spawns;//[id, xFine, yFine, linkId, params, flags][...]
	/**
	 * Four shorts per link; slot 0 is the destination map id already translated through
	 * CodeTables.codeMapB.
	 */
	public short[] links;
	/**
	 * Slots 0-1 are tile coordinates times 16 and slots 2-3 are (tile+1) times 16, so a right
	 * column of 5 is stored as 96; slot 6 equal to -1 marks the area disabled.
	 */
	public short[] areas;//[xL, yF, xR, yB, _, _, _, _, _, _][...]
	/**
	 * Slot 4 is not in the stream; it is zeroed on load and toggled by the activate methods, and
	 * slot 5 is translated through CodeTables.codeMapA.
	 */
	public short[] actors = null;//[id, xFine, yFine, dir, active, spriteType, params][...]
	/**
	 * One array per table, holding two shorts per row.
	 */
	private short[][] lookup = null;
	/**
	 * Indexed by sprite type id; each Layer's kind equals its index.
	 */
	private Layer[] spriteTypes;

	/**
	 * Viewport rectangle on screen in pixels; paint draws only inside it.
	 */
	public int viewX, viewY;
	private int viewWidth, viewHeight;

	/**
	 * Scroll position of the viewport's top-left in the map, in 16.16 fixed-point pixels.
	 */
	public int scrollX;
	public int scrollY;

	private Image tileset;
	/**
	 * Set once loadMap has run, so a second load attempt returns false without reading.
	 */
	private boolean loaded;

	private int mapWidth;
	private int mapHeight;

	// Double buffering
	private Image buffer;
	/**
	 * Drawing context for buffer, used by drawTileRegion when double buffering is on.
	 */
	private Graphics bufferGraphics;
	private boolean buffered;
	/**
	 * Forces drawScrolled to repaint the whole buffer on the next frame instead of patching edges.
	 */
	private boolean needsRedraw;

	// Track scroll for incremental updates
	private int lastScrollX;
	/**
	 * Scroll in whole pixels at the last buffered paint; drawScrolled measures the new frame's
	 * movement from these.
	 */
	private int lastScrollY;
	/**
	 * Buffer position that holds the map pixel at the viewport's top-left; the buffer is used as a
	 * ring, so map pixel (lastScrollX+u, lastScrollY+v) sits at buffer ((bufferOffsetX+u) mod
	 * viewWidth, (bufferOffsetY+v) mod viewHeight).
	 */
	private int bufferOffsetX;
	private int bufferOffsetY;


	// コンストラクタ //---------------------------------------
	// デフォルトコンストラクタ
	public TileMap() {
		// Builds an empty map without reading any stream; tiles, flags and tileset stay unset.
		spawns = null;
		tileset = null;
		loaded = false;
		viewX = viewY = 0;
		viewWidth = viewHeight = 0;
		scrollX = scrollY = 0;
	}

	// マップデータの読み込み
	public TileMap(int mapId, Image tileset) {
		spawns = null;
		this.tileset = null;
		loaded = false;
		viewX = viewY = 0;
		viewWidth = viewHeight = 0;
		scrollX = scrollY = 0;
		// The map is read before the tileset is stored; a null tileset argument leaves the tileset
		// unset.
		this.loadMap(mapId);
		if (tileset != null) {
			this.tileset = tileset;
		}
	}

	// 画面位置とサイズを設置
	public final void setViewport(int x, int y, int width, int height) {
		// Only a size change while buffered reallocates the buffer and forces a full repaint; a
		// pure move just changes where the buffer is copied. Buffering may be enabled before or
		// after this call, since a zero-sized buffer is skipped in setBuffered and created here
		// once the size differs.
		if (buffered && (viewWidth != width || viewHeight != height)) {
			buffer = null;
			buffer = Image.createImage(width, height);
			bufferGraphics = buffer.getGraphics();

			needsRedraw = true;
		}
		this.viewX = x;
		this.viewY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * Draws the map for the current scroll into the viewport, honouring the caller's clip on the
	 * direct path.
	 */
	public final void paint(Graphics g) {
		int scrX = g.getClipX();
		int scrY = g.getClipY();
		int scrWidth = g.getClipWidth();
		int scrHeight = g.getClipHeight();

		// Integer pixel scroll; fractional parts are dropped.
		int srcX = this.scrollX >> 16;//Fixed>>16
		int srcY = this.scrollY >> 16;

		if (buffered) {
			drawScrolled(g, srcX, srcY);
		} else {
			// バッファリングではない
			int dstX = scrX;
			// The clip is intersected with the viewport: the left and top edges are pulled in
			// first, then width and height are trimmed against the right and bottom edges using
			// the moved origin. With clip x=0, width 240 and a viewport at 8 with width 224, dstX
			// becomes 8 and width becomes 224.
			int dstY = scrY;
			int width = scrWidth;
			int height = scrHeight;
			//右と下のはみ出し処理
			if (dstX < viewX) dstX = viewX;
			if (dstY < viewY) dstY = viewY;
			if (dstX + width > this.viewX + this.viewWidth) {
				width -= dstX + width - (this.viewX + this.viewWidth);
			}
			if (dstY + height > this.viewY + this.viewHeight) {
				height -= dstY + height - (this.viewY + this.viewHeight);
			}
			// The source point is the map pixel under the first drawn screen pixel, for example
			// scroll 100 plus an offset of 0 gives map x 100.
			this.drawTileRegion(g, srcX + dstX - viewX, srcY + dstY - viewY, dstX, dstY, width, height);
		}
		// Re-applies the clip read on entry.
		g.setClip(scrX, scrY, scrWidth, scrHeight);
	}

	// マップデータの読み込み
	private final boolean loadMap(int mapId) {
		// Yields and collects garbage before and between large allocations.
		GameCanvas.gcAndYield();
		if (loaded) {
			//すでにロードされてるよ
			return false;
		} else {
			//ロードされてないぞ
			GameCanvas midlet = GameCanvas.getInstance();
			InputStream stream = midlet.loader.openStream(mapId);
			GameCanvas.gcAndYield();
			DataInputStream dis = new DataInputStream(stream);

			try {
				// Header fields other than width and height are read only to advance the stream.
				int walkCategory = dis.readUnsignedByte();

				int mapWidth = dis.readShort();
				int mapHeight = dis.readShort();

				int toolCategory = dis.readUnsignedByte();
				int monsterCategory = dis.readUnsignedByte();
				this.mapWidth = mapWidth;
				this.mapHeight = mapHeight;

				//タイルの詳細データ
				GameCanvas.gcAndYield();
				// One byte per cell naming its tileset tile.
				byte[] tiles = new byte[mapWidth*mapHeight];//マップタイル計算
				for (int i = 0; i < mapWidth*mapHeight; i++) {
					tiles[i] = dis.readByte();
				}
				this.tiles = tiles;

				// Two more single bytes sit between the tile and flag blocks and are skipped.
				int caseCategory = dis.readUnsignedByte();
				int hidding = dis.readUnsignedByte();

				//タイルフラグ
				GameCanvas.gcAndYield();
				byte[] tileFlags = new byte[mapWidth*mapHeight];//マップフラグ計算
				for (int i = 0; i < mapWidth*mapHeight; i++) {
					tileFlags[i] = dis.readByte();
				}
				this.tileFlags = tileFlags;

				//マップデータ

				//プロップ数
				int spawnCount = dis.readUnsignedByte();
				// Each spawn record is six shorts; only its first field is remapped.
				if (spawnCount > 0) {
					short[] spawns = new short[spawnCount*6];
					for (int i = 0; i < spawns.length; i++) {
						if (i % 6 == 0) {
							short id = dis.readShort();
							// The stored id is used as an index into CodeTables.codeMapC and the
							// mapped value is kept.
							spawns[i] = CodeTables.codeMapC[id];
						} else {
							spawns[i] = dis.readShort();
						}
					}
					this.spawns = spawns;//最後に挿入
				}

				// リンク(ワープ)
				int linkCount = dis.readByte();
				// The count is read as a signed byte, so only a positive count builds the array.
				if (linkCount > 0) {
					short[] links = new short[linkCount*4];
					for (int i = 0; i < links.length; i++) {
						if (i % 4 == 0) {
							short dstMapID = dis.readShort();
							links[i] = CodeTables.codeMapB[dstMapID];
						} else {
							links[i] = dis.readShort();
						}
					}
					this.links = links;
				}

				// エリア
				int areaCount = dis.readUnsignedByte();
				if (areaCount > 0) {
					GameCanvas.gcAndYield();
					short[] areas = new short[areaCount*10];
					for (int i = 0; i < areas.length; i++) {
						// Left and top are tile numbers scaled by 16.
						if (i % 10 < 2) {
							areas[i] = (short)(dis.readShort() << 4);//[xL, yF, xR, yB, _, _, _, _, _, _][...]
						} else if (i % 10 < 4) {
							// Addition binds tighter than shift, so this is (value+1)<<4: the edge
							// just past the right or bottom tile.
							areas[i] = (short)(dis.readShort() + 1 << 4);//[xL, yF, xR, yB, _, _, _, _, _, _][...]
						} else {
							areas[i] = dis.readShort();//[xL, yF, xR, yB, _, _, _, _, _, _][...]
						}
					}
					this.areas = areas;
				}

				//アクター(モンスター・NPC)
				int actorCount = dis.readUnsignedByte();
				if (actorCount > 0) {
					short[] actors = new short[actorCount*7];
					for (int i = 0; i < actors.length; i++) {
						// The active slot consumes no stream data, so each actor takes six shorts
						// from the stream.
						if (i % 7 == 4) {//active
							actors[i] = 0;
						} else if (i % 7 == 5) {//sprite
							short spriteType = dis.readShort();
							actors[i] = CodeTables.codeMapA[spriteType];
						} else {
							actors[i] = dis.readShort();
						}
					}
					this.actors = actors;
				}

				//lookup
				int lookupCount = dis.readByte();
				// Signed count like the link count; each table then gives an unsigned row count
				// and two shorts per row.
				if (lookupCount > 0) {
					GameCanvas.gcAndYield();
					this.lookup = new short[lookupCount][];
					for (int lookupId = 0; lookupId < lookupCount; lookupId++) {
						int rowCount = dis.readUnsignedByte();
						GameCanvas.gcAndYield();
						short[] rows = new short[rowCount<<1];
						for (int i = 0; i < rowCount<<1; i++) {
							rows[i] = dis.readShort();
						}
						this.lookup[lookupId] = rows;
					}
				}

				//spriteType
				int spriteTypeCount = dis.readUnsignedByte();
				if (spriteTypeCount > 0) {
					this.spriteTypes = new Layer[spriteTypeCount];
					for (int spriteId = 0; spriteId < spriteTypeCount; spriteId++) {
						this.spriteTypes[spriteId] = new Layer();
						// Each frame is read in order: pose and palette ids remapped through code
						// tables, delay, halt and cyclic bytes (any positive value is true), then
						// camera rects, boxes, switches and tiles, each preceded by its own count.
						this.spriteTypes[spriteId].kind = spriteId;//ID
						int frameCount = dis.readUnsignedByte();
						this.spriteTypes[spriteId].setFrameCount(frameCount);
						for (int frameId = 0; frameId < frameCount; frameId++) {
							Frame frame = new Frame();

							//初期ポーズ
							short poseId = dis.readShort();
							frame.pose = CodeTables.codeMapA[poseId];//画像
							short paletteId = dis.readShort();
							frame.palette = CodeTables.codeMapB[paletteId];//パレット
							frame.delay = dis.readShort();//delay
							frame.halt = dis.readByte()>0;//halt
							frame.cyclic = dis.readByte()>0;//cyclic

							//sprites
							int spriteCount = dis.readUnsignedByte();
							// Four shorts per camera rect: left, top, width and height.
							frame.setCameraRectCount(spriteCount);
							for (int i = 0; i < spriteCount; i++) {
								frame.addCameraRect(
										dis.readShort(),//xL
										dis.readShort(),//yF
										dis.readShort(),//width
										dis.readShort()//height

										);
							}

							//boxes
							int boxCount = dis.readUnsignedByte();
							frame.setBoxCount(boxCount);
							for (int i = 0; i < boxCount; i++) {
								short localId = dis.readShort();
								short hitMask = dis.readShort();
								short reactMask = dis.readShort();
								short xL = dis.readShort();
								short yF = dis.readShort();
								short width = dis.readShort();
								short height = dis.readShort();
								short attack = dis.readShort();
								boolean enabled = dis.readBoolean();

								// The box's local id is remapped through codeMapB and the boolean
								// is passed on as 1 or 0.
								frame.addBox(CodeTables.codeMapB[localId], hitMask, reactMask, xL, yF, width, height, attack, enabled ? 1 : 0);
							}

							//points
							int pointCount = dis.readUnsignedByte();
							frame.setSwitchCount(pointCount);
							for (int i = 0; i < pointCount; i++) {
								int typeID = dis.readUnsignedByte();
								short xFine = dis.readShort();
								short yFine = dis.readShort();
								short width = dis.readShort();
								short height = dis.readShort();
								// Switch records end with a full 4-byte int of flags, unlike the
								// other short fields.
								int flags = dis.readInt();
								frame.addSwitch(
										typeID,
										xFine,
										yFine,
										width,
										height,
										flags);
							}

							//spriteTiles
							byte tileCount = dis.readByte();
							// The tile count is a signed byte and each entry is a pair of shorts.
							frame.setTileCount(tileCount);
							for (int i = 0; i < tileCount; i++) {
								short localId = dis.readShort();
								short tileID = dis.readShort();
								frame.addTile(localId, tileID);
							}
							// The frame is attached only after all its parts are read.
							this.spriteTypes[spriteId].addFrame(frame);
						}
					}
				}

				// The stream is closed only when every section was read; an IOException ends
				// parsing where it occurred, keeping any arrays already assigned to fields.
				stream.close();//閉じるぞ
			} catch (IOException e) {
			}
		}
		GameCanvas.gcAndYield();
		// The map is marked loaded and true is returned whether or not the read completed.
		loaded = true;
		return true;
	}

	/**
	 * Slot 6 holding -1 marks the area disabled; areaID must index an existing area.
	 */
	public final boolean isAreaDisabled(int areaID) {
		if (areas[areaID*10 + 6] == -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Ids at or past getAreaCount() report false, including when no areas were loaded.
	 */
	public final boolean isInsideArea(int areaID, int x, int y) {
		if (areaID >= this.getAreaCount()) return false;
		int areaTop = this.areas[areaID*10 + 1];
		int areaLeft = this.areas[areaID*10 + 0];
		int areaBottom = this.areas[areaID*10 + 3];
		int areaRight = this.areas[areaID*10 + 2];

		// All four edges are inclusive, so with a stored right edge of 96 a point at x 96 still
		// counts as inside.
		if (x >= areaLeft && x <= areaRight && y >= areaTop && y <= areaBottom) {
			return true;
		} else {
			return false;
		}
	}

	public final Layer getLayer(int spriteId) {
		return this.spriteTypes[spriteId];
	}

	/**
	 * Walks the rectangle's outline clockwise: top edge left to right, right edge at x2 downward,
	 * bottom edge at y2 leftward, left edge at x upward. It samples every 8 pixels, half a cell,
	 * so no cell along an edge is skipped, and returns on the first cell whose flags share a bit
	 * with flagPattern. Off-map cells read as flag 1.
	 */
	public final boolean intersectsFlags(int x, int y, int width, int height, int flagPattern) {
		int x2 = x + width;
		int y2 = y + height;

		// With x=20 and width 20 this samples x 20, 28 and 36, which fall in cells 1, 1 and 2.
		for (int i = x; i < x2; i += 1<<(TileMap.getCollisionShift()-1)) {
			int flag = this.getTileFlags(i>>TileMap.getCollisionShift(), y>>TileMap.getCollisionShift());
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		// x2 is x+width, one past the last covered pixel, so the right and bottom edges test the
		// neighbouring cell when width or height is a multiple of 16.
		for (int j = y; j < y2; j += 1<<(TileMap.getCollisionShift()-1)) {
			int flag = this.getTileFlags(x2>>TileMap.getCollisionShift(), j>>TileMap.getCollisionShift());
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		for (int i = x2; i > x; i -= 1<<(TileMap.getCollisionShift()-1)) {
			int flag = this.getTileFlags(i>>TileMap.getCollisionShift(), y2>>TileMap.getCollisionShift());
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		for (int j = y2; j > y; j -= 1<<(TileMap.getCollisionShift()-1)) {
			int flag = this.getTileFlags(x>>TileMap.getCollisionShift(), j>>TileMap.getCollisionShift());
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tests only the left and right columns, every 8 pixels down the rectangle, and then both
	 * bottom corners at y2; the top and bottom edges between the corners are not walked.
	 */
	public final boolean intersectsFlagsSides(int x, int y, int width, int height, int flagPattern) {
		int x2 = x + width;
		int y2 = y + height;


		for (int j = y; j < y2; j += 1<<(TileMap.getCollisionShift()-1)) {
			// Rows above the map are clamped to row 0, so a rectangle poking above the top tests
			// the first row's flags instead of the off-map default of 1.
			int j2 = Math.max(j>>TileMap.getCollisionShift(), 0);
			int flag = this.getTileFlags(x2>>TileMap.getCollisionShift(), j2);
			flag |= this.getTileFlags(x>>TileMap.getCollisionShift(), j2);
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		{
			int flag = this.getTileFlags(x2>>TileMap.getCollisionShift(), y2>>TileMap.getCollisionShift());
			flag |= this.getTileFlags(x>>TileMap.getCollisionShift(), y2>>TileMap.getCollisionShift());
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Samples the single row at y2 every 4 pixels from x2 leftward, then at x. Below the map and
	 * beside it (index -1) the default is 0, so nothing matches there; above the map the first
	 * row's flags are used.
	 */
	public final boolean intersectsFlagsBottom(int x, int y, int width, int height, int flagPattern) {
		int x2 = x + width;
		int y2 = y + height;

		for (int i = x2; i > x; i -= 1<<(TileMap.getCollisionShift()-2)) {
			int flag = this.getFlagsOrDefault(i>>TileMap.getCollisionShift(), y2>>TileMap.getCollisionShift(), 0, 0);
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		{
			int flag = this.getFlagsOrDefault(x>>TileMap.getCollisionShift(), y2>>TileMap.getCollisionShift(), 0, 0);
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Samples the row at y every 8 pixels from x to x2 inclusive. Above the map it returns
	 * outsideFlags, or the first row's flags when outsideFlags is 0; below the map it returns 1,
	 * and beside the map outsideFlags.
	 */
	public final boolean intersectsFlagsTop(int x, int y, int width, int flagPattern, int outsideFlags) {
		int x2 = x + width;

		for (int i = x; i < x2; i += 1<<(TileMap.getCollisionShift()-1)) {
			int flag = this.getFlagsOrDefault(i>>TileMap.getCollisionShift(), y>>TileMap.getCollisionShift(), outsideFlags, 1);
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		{
			int flag = this.getFlagsOrDefault(x2>>TileMap.getCollisionShift(), y>>TileMap.getCollisionShift(), outsideFlags, 1);
			if ((flag & flagPattern) != 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Clears the low 4 bits, giving the start of the containing cell: 37 gives 32, and -5 gives
	 * -16 because the shift rounds toward negative infinity.
	 */
	public static int snapDown(int x) {
		return (x>>(TileMap.getCollisionShift()))<<(TileMap.getCollisionShift());
	}

	/**
	 * Start of the next cell, even on an exact boundary: 37 and 32 both give 48.
	 */
	public static int snapUp(int x) {
		return ((x>>(TileMap.getCollisionShift()))<<(TileMap.getCollisionShift())) + (1<<TileMap.getCollisionShift());
	}

	/**
	 * Copies the map area starting at pixel (srcX, srcY), width by height, to (dstX, dstY). The
	 * area is split into a partial leading column and row, whole 16-pixel cells, and a partial
	 * trailing column and row, drawn as up to nine groups of drawRegion calls.
	 */
	private void drawTileRegion(Graphics g, int srcX, int srcY, int dstX, int dstY, int width, int height) {
		int toppedW = 0, centerW = 0, bottomedW = 0;
		int toppedH = 0, centerH = 0, bottomedH = 0;

		//サイズ
		int cX = (srcX & 0xf);
		// Offsets into the first tile; the 0xf mask matches the 16-pixel tile size.
		int cY = (srcY & 0xf);
		// With srcX 37 and width 100: cX is 5, the leading part is 11, the remaining 89 gives 5
		// whole tiles and a trailing 9, and 11+80+9 = 100.
		toppedW = (cX > 0) ? (TileMap.getTileSize()) - cX : 0;
		toppedH = (cY > 0) ? (TileMap.getTileSize()) - cY : 0;

		// When the leading part alone covers the width, for example width 6 with cX 5, it is cut
		// to 6 and no whole or trailing tiles are drawn.
		if (toppedW > width) toppedW = width;
		else {
			//継続判定
			int tmpR = width - toppedW;
			centerW = (tmpR>>TileMap.getCollisionShift());
			bottomedW = (tmpR&(TileMap.getCollisionSize()-1));
		}
		if (toppedH > height) toppedH = height;
		else {
			//継続判定
			int tmpR = height - toppedH;
			centerH = (tmpR>>TileMap.getCollisionShift());
			bottomedH = (tmpR&(TileMap.getCollisionSize()-1));
		}

		// Index of the top-left tile; rowIndex remembers the start of the current row so each row
		// restarts from the same column.
		int tileIndex = (srcY>>TileMap.getCollisionShift()) * this.mapWidth
				+ (srcX>>TileMap.getCollisionShift());
		int rowIndex = tileIndex;
		int tmpTileID = 0;
		int tmpTX = 0;
		int tmpTY = 0;
		int drawX = dstX;
		int drawY = dstY;


		// Reading stops, and the whole draw returns, as soon as an index passes the last tile; a
		// negative index skips drawing but still advances the destination.
		int len = this.tiles.length - 1;
		byte[] tiles = this.tiles;
		Image img = this.tileset;

		if (toppedH > 0) {
			//左上段
			if (toppedW > 0) {
				if (tileIndex >= 0) {
					if (tileIndex > len) return;
					tmpTileID = tiles[tileIndex++]&0xff;

					// Tile ids lay out the tileset eight tiles per row: id 19 is column 3, row 2,
					// at source (48, 32).
					tmpTX = (tmpTileID)&0b111;
					tmpTY = (tmpTileID)>>3;

					// The leading column starts cX pixels into its tile, and the top row starts cY
					// pixels into its tile.
					tmpTX = (tmpTX<<(TileMap.getCollisionShift())) + cX;
					tmpTY = (tmpTY<<(TileMap.getCollisionShift())) + cY;
					g.drawRegion(
							img, //タイルセット
							tmpTX,//左座標
							tmpTY,//上座標
							toppedW,//描画幅
							toppedH,//描画高
							0, drawX, drawY, //Sprite.TRANS_NONE,
							Graphics.TOP|Graphics.LEFT);//配置
				}
				// The destination advances even when the tile was skipped, keeping later tiles
				// aligned.
				drawX += toppedW;
			}
			//中央上段
			for (int i = 0; i < centerW; i++) {
				if (tileIndex >= 0) {
					if (tileIndex > len) return;
					tmpTileID = tiles[tileIndex++]&0xff;

					tmpTX = (tmpTileID)&0b111;
					tmpTY = (tmpTileID)>>3;

					tmpTX = tmpTX<<(TileMap.getCollisionShift());
					tmpTY = (tmpTY<<(TileMap.getCollisionShift())) + cY;
					g.drawRegion(
							img, //タイルセット
							tmpTX,//左座標
							tmpTY,//上座標
							TileMap.getTileSize(),//描画幅
							toppedH,//描画高
							0, drawX, drawY, //Sprite.TRANS_NONE,
							Graphics.TOP|Graphics.LEFT);//配置
				}
				drawX += TileMap.getTileSize();
			}
			//右上段
			if (bottomedW > 0 && tileIndex >= 0) {
				// The trailing tile is read without advancing the index, since the next row resets
				// it from rowIndex.
				if (tileIndex > len) return;

				tmpTileID = tiles[tileIndex]&0xff;
				tmpTX = (tmpTileID)&0b111;
				tmpTY = (tmpTileID)>>3;

				tmpTX = tmpTX<<(TileMap.getCollisionShift());
				tmpTY = (tmpTY<<(TileMap.getCollisionShift())) + cY;
				g.drawRegion(
						img, //タイルセット
						tmpTX,//左座標
						tmpTY,//上座標
						bottomedW,//描画幅
						toppedH,//描画高
						0, drawX, drawY, //Sprite.TRANS_NONE,
						Graphics.TOP|Graphics.LEFT);//配置
			}
			drawY += toppedH;
			// Moves both the row start and the current index down one map row.
			tileIndex = rowIndex += this.mapWidth;
		}

		// Whole rows use full tile height and no vertical source offset; the leading column still
		// uses cX.
		for (int i = 0; i < centerH; i++) {
			drawX = dstX;
			//左中段
			if (toppedW > 0) {
				if (tileIndex >= 0) {
					if (tileIndex > len) return;
					tmpTileID = tiles[tileIndex++]&0xff;

					tmpTX = (tmpTileID)&0b111;
					tmpTY = (tmpTileID)>>3;

					tmpTX = (tmpTX<<(TileMap.getCollisionShift())) + cX;
					tmpTY = (tmpTY<<(TileMap.getCollisionShift()));
					g.drawRegion(
							img, //タイルセット
							tmpTX,//左座標
							tmpTY,//上座標
							toppedW,//描画幅
							TileMap.getTileSize(),//描画高
							0, drawX, drawY, //Sprite.TRANS_NONE,
							Graphics.TOP|Graphics.LEFT);//配置
				}
				drawX += toppedW;
			}
			//中央
			for (int i2 = 0; i2 < centerW; i2++) {
				if (tileIndex >= 0) {
					if (tileIndex > len) return;
					tmpTileID = tiles[tileIndex++]&0xff;

					tmpTX = (tmpTileID)&0b111;
					tmpTY = (tmpTileID)>>3;

					tmpTX = (tmpTX<<(TileMap.getCollisionShift()));
					tmpTY = (tmpTY<<(TileMap.getCollisionShift()));
					g.drawRegion(
							img, //タイルセット
							tmpTX,//左座標
							tmpTY,//上座標
							TileMap.getTileSize(),//描画幅
							TileMap.getTileSize(),//描画高
							0, drawX, drawY, //Sprite.TRANS_NONE,
							Graphics.TOP|Graphics.LEFT);//配置
				}
				drawX += TileMap.getTileSize();
			}
			//右中段
			if (bottomedW > 0 && tileIndex >= 0) {
				if (tileIndex > len) return;
				tmpTileID = tiles[tileIndex]&0xff;

				tmpTX = (tmpTileID)&0b111;
				tmpTY = (tmpTileID)>>3;

				tmpTX = (tmpTX<<(TileMap.getCollisionShift()));
				tmpTY = (tmpTY<<(TileMap.getCollisionShift()));
				g.drawRegion(
						img, //タイルセット
						tmpTX,//左座標
						tmpTY,//上座標
						bottomedW,//描画幅
						TileMap.getCollisionSize(),//描画高
						0, drawX, drawY, //Sprite.TRANS_NONE,
						Graphics.TOP|Graphics.LEFT);//配置
			}
			drawY += TileMap.getTileSize();
			// Same row advance as for the top partial row.
			tileIndex = rowIndex += this.mapWidth;
		}
		// The bottom partial row is taken from the top of its tiles, bottomedH pixels high.
		if (bottomedH > 0) {
			drawX = dstX;
			//左下段
			if (toppedW > 0) {
				if (tileIndex >= 0) {
					if (tileIndex > len) return;
					tmpTileID = tiles[tileIndex++]&0xff;

					tmpTX = (tmpTileID)&0b111;
					tmpTY = (tmpTileID)>>3;

					tmpTX = (tmpTX<<(TileMap.getCollisionShift())) + cX;
					tmpTY = (tmpTY<<(TileMap.getCollisionShift()));
					g.drawRegion(
							img, //タイルセット
							tmpTX,//左座標
							tmpTY,//上座標
							toppedW,//描画幅
							bottomedH,//描画高
							0, drawX, drawY, //Sprite.TRANS_NONE,
							Graphics.TOP|Graphics.LEFT);//配置
				}
				drawX += toppedW;
			}
			//中央下段
			for (int i = 0; i < centerW; i++) {
				if (tileIndex >= 0) {
					if (tileIndex > len) return;
					tmpTileID = tiles[tileIndex++]&0xff;

					tmpTX = (tmpTileID)&0b111;
					tmpTY = (tmpTileID)>>3;

					tmpTX = (tmpTX<<(TileMap.getCollisionShift()));
					tmpTY = (tmpTY<<(TileMap.getCollisionShift()));
					g.drawRegion(
							img, //タイルセット
							tmpTX,//左座標
							tmpTY,//上座標
							TileMap.getTileSize(),//描画幅
							bottomedH,//描画高
							0, drawX, drawY, //Sprite.TRANS_NONE,
							Graphics.TOP|Graphics.LEFT);//配置
				}
				drawX += TileMap.getTileSize();
			}
			//右下段
			if (bottomedW > 0 && tileIndex >= 0) {
				if (tileIndex > len) return;
				tmpTileID = tiles[tileIndex]&0xff;

				tmpTX = (tmpTileID)&0b111;
				tmpTY = (tmpTileID)>>3;

				tmpTX = (tmpTX<<(TileMap.getCollisionShift()));
				tmpTY = (tmpTY<<(TileMap.getCollisionShift()));
				g.drawRegion(
						img, //タイルセット
						tmpTX,//左座標
						tmpTY,//上座標
						bottomedW,//描画幅
						bottomedH,//描画高
						0, drawX, drawY, //Sprite.TRANS_NONE,
						Graphics.TOP|Graphics.LEFT);//配置
			}
		}
	}

	// === Double Buffering ===

	public final void setBuffered(boolean b) {
		// Enabling sizes the buffer to the viewport when a size is known, forces a full repaint
		// and takes the current scroll as the baseline; disabling drops the buffer image.
		if (b && !buffered) {
			if (viewWidth > 0 && viewHeight > 0) {
				buffer = Image.createImage(viewWidth, viewHeight);
				bufferGraphics = buffer.getGraphics();
			}
			needsRedraw = true;
			lastScrollX = scrollX >> 16;
			lastScrollY = scrollY >> 16;
			bufferOffsetX = 0;
			bufferOffsetY = 0;
			buffered = true;
		} else if (!b && buffered) {
			buffer = null;
			buffered = false;
		}
	}

	/**
	 * Keeps the buffer in step with the scroll position by patching only the strips that came into
	 * view, then copies it to the viewport in up to four pieces to undo the ring-buffer wrap.
	 */
	private void drawScrolled(Graphics g, int scrollTileX, int scrollTileY) {
		Graphics bg = bufferGraphics;
		int deltaX = scrollTileX - lastScrollX;
		int deltaY = scrollTileY - lastScrollY;

		// A pending repaint, or a jump larger than the view in either axis, repaints the whole
		// buffer with its origin reset to 0.
		if (needsRedraw || Math.abs(deltaX) > viewWidth || Math.abs(deltaY) > viewHeight) {
			// Full redraw
			needsRedraw = false;
			drawTileRegion(bg, scrollTileX, scrollTileY, 0, 0, viewWidth, viewHeight);
			bufferOffsetX = 0;
			bufferOffsetY = 0;
		} else {
			// Incremental update: redraw only the newly revealed edges
			int newOffsetX = bufferOffsetX + deltaX;

			// Horizontal scrolling
			if (deltaX > 0) {
				// Scrolling right: new content on right edge
				int srcX = scrollTileX + viewWidth - deltaX;
				// Moving right exposes map columns lastScrollX+viewWidth onward, which go into the
				// buffer columns starting at the old offset; with width 128, offset 100 and delta
				// 10, buffer columns 100-110 receive map x scroll+118 to scroll+128.
				if (newOffsetX > viewWidth) {
					// Wraps around - need two redraws
					// First: draw wrapped part from right
					drawTileRegion(bg, srcX, lastScrollY, bufferOffsetX, bufferOffsetY, viewWidth - bufferOffsetX, viewHeight - bufferOffsetY);
					drawTileRegion(bg, srcX, lastScrollY + viewHeight - bufferOffsetY, bufferOffsetX, 0, viewWidth - bufferOffsetX, bufferOffsetY);
					// Then: draw wrapped part from left
					srcX += viewWidth - bufferOffsetX;
					drawTileRegion(bg, srcX, lastScrollY, 0, bufferOffsetY, newOffsetX - viewWidth, viewHeight - bufferOffsetY);
					drawTileRegion(bg, srcX, lastScrollY + viewHeight - bufferOffsetY, 0, 0, newOffsetX - viewWidth, bufferOffsetY);
					newOffsetX -= viewWidth;
				} else {
					// Simple case: only drawing at right edge
					drawTileRegion(bg, srcX, lastScrollY, bufferOffsetX, bufferOffsetY, deltaX, viewHeight - bufferOffsetY);
					drawTileRegion(bg, srcX, lastScrollY + viewHeight - bufferOffsetY, bufferOffsetX, 0, deltaX, bufferOffsetY);
				}
			} else if (deltaX < 0) {
				// Scrolling left: new content on left edge
				if (newOffsetX < 0) {
					// Wraps around
					// First: draw wrapped part from left
					int srcX = lastScrollX - bufferOffsetX;
					// Moving left past buffer column 0: buffer columns 0 to the old offset take
					// the map columns just left of the old view, and the remainder goes to the
					// right end of the buffer, ending at viewWidth.
					drawTileRegion(bg, srcX, lastScrollY, 0, bufferOffsetY, bufferOffsetX, viewHeight - bufferOffsetY);
					drawTileRegion(bg, srcX, lastScrollY + viewHeight - bufferOffsetY, 0, 0, bufferOffsetX, bufferOffsetY);
					// Then: draw wrapped part from right
					srcX += newOffsetX;
					drawTileRegion(bg, srcX, lastScrollY, viewWidth + newOffsetX, bufferOffsetY, -newOffsetX, viewHeight - bufferOffsetY);
					drawTileRegion(bg, srcX, lastScrollY + viewHeight - bufferOffsetY, viewWidth + newOffsetX, 0, -newOffsetX, bufferOffsetY);
					// Wraps the negative offset back into range, for example -10 with width 128
					// gives 118.
					newOffsetX = viewWidth + newOffsetX;
				} else {
					// Simple case
					drawTileRegion(bg, scrollTileX, lastScrollY, newOffsetX, bufferOffsetY, -deltaX, viewHeight - bufferOffsetY);
					drawTileRegion(bg, scrollTileX, lastScrollY + viewHeight - bufferOffsetY, newOffsetX, 0, -deltaX, bufferOffsetY);
				}
			}
			// The horizontal offset is committed before the vertical pass so the row strips below
			// split their columns at the new wrap point.
			bufferOffsetX = newOffsetX;

			// Vertical scrolling
			int newOffsetY = bufferOffsetY + deltaY;

			if (deltaY > 0) {
				// Scrolling down: new content at bottom
				int srcY = scrollTileY + viewHeight - deltaY;
				if (newOffsetY > viewHeight) {
					// Wraps around
					// First part
					drawTileRegion(bg, scrollTileX, srcY, bufferOffsetX, bufferOffsetY, viewWidth - bufferOffsetX, viewHeight - bufferOffsetY);
					// Each row strip is drawn in two horizontal parts: buffer columns from
					// bufferOffsetX to the right edge hold map x from scrollTileX, and columns
					// left of it hold the map x that follows.
					drawTileRegion(bg, scrollTileX + viewWidth - bufferOffsetX, srcY, 0, bufferOffsetY, bufferOffsetX, viewHeight - bufferOffsetY);
					// Wrapped part
					srcY += viewHeight - bufferOffsetY;
					// The part of the new rows past the buffer's bottom edge continues at buffer
					// row 0.
					drawTileRegion(bg, scrollTileX, srcY, bufferOffsetX, 0, viewWidth - bufferOffsetX, newOffsetY - viewHeight);
					drawTileRegion(bg, scrollTileX + viewWidth - bufferOffsetX, srcY, 0, 0, bufferOffsetX, newOffsetY - viewHeight);
					newOffsetY -= viewHeight;
				} else {
					// Simple case
					drawTileRegion(bg, scrollTileX, srcY, bufferOffsetX, bufferOffsetY, viewWidth - bufferOffsetX, deltaY);
					drawTileRegion(bg, scrollTileX + viewWidth - bufferOffsetX, srcY, 0, bufferOffsetY, bufferOffsetX, deltaY);
				}
			} else if (deltaY < 0) {
				// Scrolling up: new content at top
				if (newOffsetY < 0) {
					// Wraps around
					// First part: draw wrapped part from top
					int srcY = lastScrollY - bufferOffsetY;
					// Moving up past buffer row 0 fills rows 0 to the old offset first and then
					// the bottom rows the wrap lands on.
					drawTileRegion(bg, scrollTileX, srcY, bufferOffsetX, 0, viewWidth - bufferOffsetX, bufferOffsetY);
					drawTileRegion(bg, scrollTileX + viewWidth - bufferOffsetX, srcY, 0, 0, bufferOffsetX, bufferOffsetY);
					// Wrapped part from bottom
					srcY += newOffsetY;
					drawTileRegion(bg, scrollTileX, srcY, bufferOffsetX, viewHeight + newOffsetY, viewWidth - bufferOffsetX, -newOffsetY);
					drawTileRegion(bg, scrollTileX + viewWidth - bufferOffsetX, srcY, 0, viewHeight + newOffsetY, bufferOffsetX, -newOffsetY);
					// Wraps the negative vertical offset back into 0..viewHeight.
					newOffsetY = viewHeight + newOffsetY;
				} else {
					// Simple case
					drawTileRegion(bg, scrollTileX, scrollTileY, bufferOffsetX, newOffsetY, viewWidth - bufferOffsetX, -deltaY);
					// Without a wrap, the newly exposed rows occupy buffer rows from the new
					// offset for -deltaY rows.
					drawTileRegion(bg, scrollTileX + viewWidth - bufferOffsetX, scrollTileY, 0, newOffsetY, bufferOffsetX, -deltaY);
				}
			}
			bufferOffsetY = newOffsetY;
		}

		// Draw buffer to screen with wrapping
		int partW = viewWidth - bufferOffsetX;
		int partH = viewHeight - bufferOffsetY;
		// Resets the buffer's own clip to its full area.
		bg.setClip(0, 0, viewWidth, viewHeight);

		// Top-left part
		g.drawRegion(buffer, bufferOffsetX, bufferOffsetY, partW, partH, 0, viewX, viewY, Graphics.TOP|Graphics.LEFT);
		// Top-right part
		g.drawRegion(buffer, 0, bufferOffsetY, bufferOffsetX, partH, 0, viewX + partW, viewY, Graphics.TOP|Graphics.LEFT);
		// Bottom-left part
		g.drawRegion(buffer, bufferOffsetX, 0, partW, bufferOffsetY, 0, viewX, viewY + partH, Graphics.TOP|Graphics.LEFT);
		// Bottom-right part
		g.drawRegion(buffer, 0, 0, bufferOffsetX, bufferOffsetY, 0, viewX + partW, viewY + partH, Graphics.TOP|Graphics.LEFT);

		// The next frame's delta is measured from the scroll drawn here.
		lastScrollX = scrollTileX;
		lastScrollY = scrollTileY;
	}
}
