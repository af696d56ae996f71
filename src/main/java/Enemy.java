/*
 * An enemy sprite: init(s) resets stats and takes its frame data from game.sprites for kind s.
 * update() advances the animation and applies any active attack box to the player: damage,
 * knockback or a hit state, or the defeat path. It then steps a per-kind state machine whenever
 * the current action finishes. move() lets the EnemyAI pick actions, unless the game is paused or
 * the enemy is in certain states, then zeroes horizontal velocity against the tile map.
 */
import java.util.Random;

public class Enemy extends Sprite{	
	int attackPower;//攻击力
	int attackTimer;
	EnemyAI behavior;
	GameCanvas game;
	//敌人位置(x,y)
	int spawnPoints[][]={{50,559}, {430,559} ,{50,420},{430,420}};
	public Enemy(GameCanvas canvas){
		super(canvas);
		game=canvas;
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
		transform=facing==0?2:0;
		// These are references into the shared sprite table, so all enemies of one kind read the
		// same frame arrays.
		animations=game.sprites[kind].frameSets;
		frameData=game.sprites[kind].frameData;
		//类型不为0的敌人才有AI
		if (kind!=0){
			animate();
			behavior=new EnemyAI((byte)0,this);
		}
	}
	public void update(){
		animate();
		// An all-zero attack box means no attack is active; a player already in state 14 (set
		// below on kind 7 and 8 hits) is not struck again.
		if ((attackBox[0]!=0 ||attackBox[1]!=0 ||attackBox[2]!=0 || attackBox[3]!=0) && attackHits(game.player) && game.player.state!=14){
			if (!game.player.invincible)	dealDamage(attackPower,game.player);
			GameCanvas.spawnHitEffect(2,0,hitEffect,0);
			if (game.player.hp>0){
				if (kind==7){
					game.player.setState(14);
					// The player turns toward the enemy and is pushed (±10, -15) away from it;
					// both facing branches give the same velocity.
					if (game.player.x>x)
						if (game.player.facing==0) game.player.setVelocity(10,-15);
						else {game.player.setFacing(0); game.player.setVelocity(10,-15);}
					else	
						if (game.player.facing==1)game.player.setVelocity(-10,-15);
						else{game.player.setFacing(1); game.player.setVelocity(-10,-15);}
				}else	if (kind==8){
					game.player.setState(14);
					if (game.player.x>x)
						if (game.player.facing==0) game.player.setVelocity(10,-15);
						else {game.player.setFacing(0);  game.player.setVelocity(10,-15);}
					else	
						if (game.player.facing==1)game.player.setVelocity(-10,-15);
						else{game.player.setFacing(1); game.player.setVelocity(-10,-15);}
				}else   {
					game.player.setState(15);
					game.player.setVelocity(0,0);
				}
			}else	{
				game.player.hp=0;
				game.player.setState(16);
				game.player.setVelocity(0,0);
				if (!game.wiping){
					System.out.println("死了！！！！！");
					if(PurchaseScreen.bought){
						PurchaseScreen.openSecondPurchase();
						game.setScreen((byte)13);
					}else
						game.wiping=true;
					
				}
			
			}
		}
		if ( kind==7){
			if (state==0)	{
				if (game.player.x>x){
					if (facing!=0)	setFacing(0);
				}else   if (facing!=1)setFacing(1);
			}else	if (state==3){
				if (frame==40){//第40帧在主角位置生成新敌人
					// abs(nextInt()%3)+4 yields 4, 5 or 6; the spawned copy takes that state and
					// copies this facing unless the state is 4.
					behavior.nextAction=Math.abs(behavior.random.nextInt()%3)+4;
					Enemy enemy=new Enemy(game);
					enemy.init(7);
					enemy.x=game.player.x;
					enemy.posY=559;
					if (behavior.nextAction!=4) enemy.setFacing(facing);
					enemy.setState(behavior.nextAction);	
					game.objects.addElement(enemy);
				}else   if (frame==42)//第42帧触发事件
					game.startShake(0,4,4);
			}
			if (actionDone){
				if (state==7) 	setState(2);
				else	if (state==2){
					// n is 0–3; if it picks the current spawn point it falls back to index 2, so
					// an enemy already at {50,420} stays there.
					int n=Math.abs((new Random().nextInt()%4));
					if (x==spawnPoints[n][0] && posY==spawnPoints[n][1])
						n=2;
					x=spawnPoints[n][0];
					posY=spawnPoints[n][1];
					setState(1);
					if (game.player.x>x){
						if (facing!=0)	setFacing(0);
					}else	if (facing!=1)	setFacing(1);
				}else	if (state==1)setState(0);
				else	if (state==3)	setState(2);
			}
		}else	if (kind==8){
			if (actionDone && state==2)setState(0);
		}else{
			if (state==9 && game.player.state==25)	{
				if (game.player.facing==1)	x-=35;
				else	x+=35;
			}
			if (actionDone){
				if (state==4 || state==12 || state==13){
					setState(2);
					setVelocity(0,0);
				}else	if (state==6);
				else    if (state==11)	setState(8);
				else    if (state==9)	setState(7);
				else    if (state==7)      setState(15);
			}
		}
	}
	public void move(){
		if (!game.paused){
			if (kind==7)	behavior.think(game.player);
			else   if (kind==8){
				if (hp>0)	behavior.think(game.player);
			}else{
				if (state==6)	return;
				if (kind!=0 && state!=8 && state!=9 && state!=7&&state!=11&&state!=15)
					behavior.think(game.player);
			}
		}
		//地图碰撞，停止水平移动
		int n=(x+velocityX)/16;
		int n1=(posY+velocityY)/16;
		if (velocityX!=0 && game.stageMap.tiles[n1][n]==1)velocityX=0;
		// In states 0, 1 and 3, motion also stops over an empty tile below, or when the next y mod
		// 16 is under 15.
		if ((state==0|| state==3 || state==1) && (game.stageMap.tiles[n1+1][n]==0 || ((posY+velocityY)%16<15 && state!=6)))
			velocityX=0;
	}
}
