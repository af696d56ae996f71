import java.util.Random;

/**
 * Type 7 teleports between these four (x,y) points at the end of action 2.
 */
public class Enemy extends Sprite{	
	int attackPower;//攻击力
	int cooldown;
	EnemyAI ai;
	//敌人位置(x,y)
	int spawnPoints[][]={{50,559}, {430,559} ,{50,420},{430,420}};
	boolean active=true;
	public Enemy(GameCanvas canvas){
		super(canvas);
	}
	//{s}:敌人类型
	public void init(int s){
		super.init(s);
		maxHp=100;
		maxMp=100;
		hp=maxHp;
		mp=maxMp;
		attackPower=10;		
		facing=1;
		shakeX=facing==0?2:0;
		frameSet=game.animations[type].frameSet;
		actionSet=game.animations[type].actionSet;
		//类型不为0的敌人才有AI
		if (type!=0){
			updateBoxes();
			ai=new EnemyAI((byte)0,this);
		}
	}
	public void update(){
		updateBoxes();
		// An all-zero attack box means no hit this frame. A player already in action 14 takes no
		// further hit.
		if ((attackBox[0]!=0 ||attackBox[1]!=0 ||attackBox[2]!=0 || attackBox[3]!=0) && hits(game.player) && game.player.action!=14){
			if (!game.player.invincible)	dealDamage(attackPower,game.player);
			GameCanvas.playEffect(2,0,hitEffect,0);
			if (game.player.hp>0){
				if (type==7){
					game.player.setAction(14);
					// Knock the player away from this enemy: facing 0 and +10 when on its right,
					// otherwise facing 1 and -10.
					if (game.player.x>x)
						if (game.player.facing==0) game.player.setVelocity(10,-15);
						else {game.player.setFacing(0); game.player.setVelocity(10,-15);}
					else	
						if (game.player.facing==1)game.player.setVelocity(-10,-15);
						else{game.player.setFacing(1); game.player.setVelocity(-10,-15);}
				}else	if (type==8){
					game.player.setAction(14);
					if (game.player.x>x)
						if (game.player.facing==0) game.player.setVelocity(10,-15);
						else {game.player.setFacing(0);  game.player.setVelocity(10,-15);}
					else	
						if (game.player.facing==1)game.player.setVelocity(-10,-15);
						else{game.player.setFacing(1); game.player.setVelocity(-10,-15);}
				}else   {
					game.player.setAction(15);
					game.player.setVelocity(0,0);
				}
			}else	{
				game.player.hp=0;
				game.player.setAction(16);
				game.player.setVelocity(0,0);
				if (!game.gameOver){
					System.out.println("死了！！！！！");
					// After a purchase, death opens the second purchase screen in state 13 instead
					// of ending the game.
					if(PurchaseScreen.bought){
						PurchaseScreen.openSecondPurchase();
						game.setState((byte)13);
					}else
						game.gameOver=true;
					
				}
			
			}
		}
		if ( type==7){
			if (action==0)	{
				if (game.player.x>x){
					if (facing!=0)	setFacing(0);
				}else   if (facing!=1)setFacing(1);
			}else	if (action==3){
				if (actionFrame==40){//第40帧在主角位置生成新敌人
					// The abs of a remainder by 3 is 0..2, so the spawned enemy's action is 4, 5
					// or 6.
					ai.nextAction=Math.abs(ai.random.nextInt()%3)+4;
					Enemy enemy=new Enemy(game);
					enemy.init(7);
					enemy.x=game.player.x;
					enemy.y=559;
					if (ai.nextAction!=4) enemy.setFacing(facing);
					enemy.setAction(ai.nextAction);	
					game.sprites.addElement(enemy);
				}else   if (actionFrame==42)//第42帧触发事件
					game.startEvent(0,4,4);
			}
			if (actionDone){
				if (action==7) 	setAction(2);
				else	if (action==2){
					// Index is 0..3. Landing on the current point falls back to index 2, so only
					// index 2 can repeat.
					int n=Math.abs((new Random().nextInt()%4));
					if (x==spawnPoints[n][0] && y==spawnPoints[n][1])
						n=2;
					x=spawnPoints[n][0];
					y=spawnPoints[n][1];
					setAction(1);
					if (game.player.x>x){
						if (facing!=0)	setFacing(0);
					}else	if (facing!=1)	setFacing(1);
				}else	if (action==1)setAction(0);
				else	if (action==3)	setAction(2);
			}
		}else	if (type==8){
			if (actionDone && action==2)setAction(0);
		}else{
			if (action==9 && game.player.action==25)	{
				if (game.player.facing==1)	x-=35;
				else	x+=35;
			}
			if (actionDone){
				if (action==4 || action==12 || action==13){
					setAction(2);
					setVelocity(0,0);
				}else	if (action==6);
				else    if (action==11)	setAction(8);
				else    if (action==9)	setAction(7);
				else    if (action==7)      setAction(15);
			}
		}
	}
	public void move(){
		if (!game.pauseControl.paused){
			// Pausing skips only the AI. Collision below still clamps velocity.
			if (type==7)	ai.think(game.player);
			else   if (type==8){
				if (hp>0)	ai.think(game.player);
			}else{
				if (action==6)	return;
				if (action!=8 && action!=9 && action!=7&&action!=11&&action!=15)
					ai.think(game.player);
			}
		}
		//地图碰撞，停止水平移动
		int n=(x+velocityX)/16;
		int n1=(y+velocityY)/16;
		if (velocityX!=0 && game.map.tiles[n1][n]==1)velocityX=0;
		// Actions 0, 1 and 3 stop at a ledge, or unless y is on a tile's last pixel row, e.g. 559
		// % 16 = 15.
		if ((action==0|| action==3 || action==1) && (game.map.tiles[n1+1][n]==0 || ((y+velocityY)%16<15 && action!=6)))
			velocityX=0;
	}
}
