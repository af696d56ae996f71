/*
 * Holds one stage's collision tile grid and draws the scrolling background and the stage art. The
 * game field is not set by the constructor and must be assigned before load() or render(). load()
 * reads the tile rows for stage stageNumber*3, sets cameraY and places the player. render() draws
 * the background, the stage sprite and, when showGrid is set, an outline for each visible tile.
 * unload() releases the grid.
 */
import javax.microedition.lcdui.Graphics;

public class MapRenderer {
	boolean showGrid=false;//是否显示网格
	int mapWidth=0,mapHeight=0;//地图的宽和高
	GameCanvas game;
	int levelIndex;//跟资源索引有关
	int mapAction;
	int scrollSpeed=120;
	int mapOffsetX,mapOffsetY;//地图偏移量
	byte tiles[][];//地图块布局
	//每张地图的纵坐标偏移值
	int levelOffsetY[]={0,0,0,0,12,0,9,17,18,1,26,0,0,0,4,28};
	//每张地图主角的起始位置
	int startPositions[][]={{50,543,1},{50,335,1},{50,367,1},{50,239,1},{50,559,1},{50,559,1},
				{50,559,1},{50,575,1},{50,319,1},{50,607,1},{50,575,1},{70,543,1},
                {70,527,1},{50,559,1},{70,591,1},{50,527,1}};
	short bgOffset;//背景偏移量X
	
	public MapRenderer(int s){
		levelIndex=s;
	}

	public void setMapAction(int y){
		mapAction=y;
	}

	public void load(){
		ResourceReader reader=new ResourceReader();
		reader.open("/mapData");
		tiles = reader.readMap(game.stageNumber*3);
		mapHeight = tiles.length*16;
		mapWidth = tiles[0].length*16;
		// levelOffsetY counts 16-pixel rows. Any offset of 20 rows or fewer gives cameraY 0 (stage
		// 7: 17*16 = 272). Larger offsets are capped at mapHeight-320, so one screen of 320 pixels
		// always fits.
		if (levelOffsetY[game.stageNumber]*16>mapHeight-320){//偏移量在极限位置
			GameCanvas.cameraY=mapHeight-320;
		}else if (levelOffsetY[game.stageNumber]*16<=320){
			GameCanvas.cameraY=0;
		}else{
			GameCanvas.cameraY=levelOffsetY[game.stageNumber]*16;
		}
		//设置主角的横坐标和纵坐标
		game.player.x=startPositions[game.stageNumber][0];
		game.player.posY=startPositions[game.stageNumber][1];
		game.player.setFacing(startPositions[game.stageNumber][2]);
		game.centerCamera(game.player);//插入主角(layer)
	}
//绘制背景
	private void drawBackground(short n, Graphics g){
		g.setClip(0, 0, 240, 320);
		short bgWidth = (short)game.backgroundImage.getWidth();
		// The background scrolls at a quarter of camera speed and wraps every 1.5 image widths.
		// For example, with cameraX 400 and bgWidth 160: -400>>2 = -100, and -100 % 240 = -100,
		// since Java keeps the sign. The three copies are then drawn at -100, 60 and 220.
		this.bgOffset = (short)((n >> 2) % (bgWidth + (bgWidth >> 1)));//平移量
		g.drawImage(game.backgroundImage, bgOffset, 0,0);
		// Transform 2 is Sprite.TRANS_MIRROR, so the middle copy is flipped horizontally to hide
		// the seams.
		g.drawRegion(game.backgroundImage, 0, 0, bgWidth, game.backgroundImage.getHeight(), 2, bgOffset + bgWidth, 0,0); //水平镜像
		g.drawImage(game.backgroundImage, bgOffset + (bgWidth << 1), 0,0);
	}
//绘制地图
	public void render(Graphics g){
		drawBackground((short)-GameCanvas.cameraX,g);//绘制背景
		//绘制地图(前景、动画)
		game.sprites[levelIndex].draw(1048-GameCanvas.cameraX+game.shakeOffsetX, 1048-GameCanvas.cameraY+levelOffsetY[game.stageNumber]*16+game.shakeOffsetY, mapAction, 0, g);		
		if (!showGrid) return;//不显示网格
		// Only visible tiles are scanned, with indices clamped to the grid. Tile 1 is outlined
		// blue, 2 cyan, and any other nonzero value white.
		int beginIndexY = GameCanvas.cameraY/16;
		if (beginIndexY<=0)	beginIndexY=0;
		int endIndexY = (GameCanvas.cameraY + 320)/16;
		if (endIndexY>=this.tiles.length)	endIndexY=this.tiles.length;
			
		int beginIndexX = GameCanvas.cameraX/16;
		if (beginIndexX<=0)	beginIndexX=0;
		
		int endIndexX = (GameCanvas.cameraX + 240)/16;
		if (endIndexX>=this.tiles[0].length)	endIndexX=this.tiles[0].length;		
		for (int i=beginIndexY; i<endIndexY;)
		{
                    int j=beginIndexX;
                    while (j<endIndexX) {
                        if (tiles[i][j]!=0)
                           { if (tiles[i][j]== 1)
                            {
                             g.setColor(0x00ff);
                             // Positions are relative to the first visible tile, shifted back by
                             // the camera's offset within a tile.
                             g.drawRect((j-beginIndexX)*16-GameCanvas.cameraX%16, (i-beginIndexY)*16-GameCanvas.cameraY%16, 16, 16);
                            }else
                             { if (tiles[i][j]== 2)
                               {
                                g.setColor(0xffff);
                                g.drawRect((j-beginIndexX)*16-GameCanvas.cameraX%16, (i-beginIndexY)*16-GameCanvas.cameraY%16, 16, 16);
                               }else
                                {
                                 g.setColor(0xffffff);
                                 g.drawRect((j-beginIndexX)*16-GameCanvas.cameraX%16, (i-beginIndexY)*16-GameCanvas.cameraY%16, 16, 16);
                               }
                           }
                        }
                       ++j;
                    }
			++i;
		}
	}	
	
	public void unload(){
		tiles=null;
	}
}
