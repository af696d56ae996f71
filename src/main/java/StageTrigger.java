/** 场景剧情触发器：触发指定的剧情，显示提示，指导主角行为  */
public class StageTrigger {
	/**
	 * One flag per zone offset (index minus gameCanvas.indexBase). Once a flag is true, checkZone
	 * returns at once for that zone. The flag is set either in checkZone itself, for hint-only
	 * zones, or by advance when a sequence ends.
	 */
	boolean[] triggered;
	/**
	 * Shared game state that this class reads and writes directly: player, objects, focus, camera
	 * offset, flash and panel fields, and the key code read by advance.
	 */
	GameCanvas gameCanvas;
	/**
	 * Counts advance calls within the current sequence. Each branch acts when step reaches a
	 * chosen value. Every sequence end puts step back to 0, so the next sequence starts from its
	 * first action.
	 */
	int step = 0;
	/**
	 * Set to true by checkZone for zones that have a scripted sequence. advance sets it back to
	 * false when that sequence ends.
	 */
	boolean playing = false;
	//当前剧情编号
	int stage;
	
	public static final byte KIND_0 =  0;
	public static final byte KIND_1 =  1;
	public static final byte KIND_2 =  2;
	public static final byte KIND_3 =  3;
	public static final byte KIND_4 =  4;
	public static final byte KIND_5 =  5;
	public static final byte KIND_6 =  6;
	public static final byte KIND_7 =  7;
	public static final byte KIND_8 =  8;
	public static final byte KIND_9 =  9;
	public static final byte KIND_10 = 10;
	public static final byte KIND_11 = 11;
	public static final byte KIND_12 = 12;
	public static final byte KIND_13 = 13;
	public static final byte KIND_14 = 14;
	public static final byte KIND_15 = 15;
	public static final byte KIND_16 = 16;
	public static final byte KIND_17 = 17;
	public static final byte KIND_18 = 18;
	public static final byte KIND_19 = 19;
	public static final byte KIND_20 = 20;
	public static final byte KIND_21 = 21;
	public static final byte KIND_22 = 22;
	public static final byte KIND_23 = 23;
	public static final byte KIND_24 = 24;
	public static final byte KIND_25 = 25;
	public static final byte KIND_26 = 26;
	public static final byte KIND_27 = 27;
	public static final byte KIND_28 = 28;
	public static final byte KIND_29 = 29;
	public static final byte KIND_30 = 30;

	/**
	 * The array length is zoneCount, so every index passed to checkZone must satisfy 0 <= index -
	 * indexBase < zoneCount. Otherwise the array access throws ArrayIndexOutOfBoundsException.
	 */
	public StageTrigger(GameCanvas gameCanvas, int zoneCount) {
		triggered = new boolean[zoneCount];
		this.gameCanvas = gameCanvas;
	}
	//检查当前处于哪个场景（index - gameCanvas.indexBase）
	//执行相应的剧情动作或提示
	public void checkZone(int index) {
		if(triggered[index-gameCanvas.indexBase]) return;				// avoid repeat play
		// The offset uses gameCanvas.indexBase as it is at call time. stage is only ever assigned
		// here, and advance picks its branch from it.
		stage = index-gameCanvas.indexBase;
		if(stage==1){
			// The hint-only stages give flashTimer a finite count, 30 here. The sequences in
			// advance set it to -1 instead and write 0 only when the awaited key arrives.
			gameCanvas.flashEffect = 2;
			gameCanvas.flashTimer = 30;
			// The panel fields are reset as a group before showMessage: visible, state 0, step 0
			// and a timer. Stages 6, 10 and 17 repeat this block with their own timer and flash
			// values.
			gameCanvas.panelVisible = true;
			gameCanvas.panelState = 0;
			gameCanvas.panelStep = 0;
			gameCanvas.panelTimer = 20;
			gameCanvas.showMessage("按1,3可进行左右斜跳，跳上高处。", 220, 0);
			// Hint-only stages (1, 6, 10, 17 and 19) are marked done here and leave playing
			// untouched, so they have no timed sequence.
			triggered[stage] = true;
		}else if(stage==19){
			gameCanvas.flashEffect = 2;
			gameCanvas.flashTimer = 30;
			triggered[stage] = true;
		}else if(stage == 4 || stage == 12 || stage == 20){
			// Stages 4, 12 and 20 start their sequence only if the player is in state 18 at this
			// moment. The zone is marked done either way. Example: a player in state 1 entering
			// zone 12 gets triggered[12] = true with playing still false, so that sequence never
			// starts for the zone.
			if(gameCanvas.player.state == 18)
				playing = true;
			triggered[stage] = true;
		}else if(stage == 6){
			gameCanvas.flashEffect = 2;
			gameCanvas.flashTimer = 40;
			gameCanvas.panelVisible = true;
			gameCanvas.panelState = 0;
			gameCanvas.panelStep = 0;
			gameCanvas.panelTimer = 20;
			gameCanvas.showMessage("拽住藤条时会随着惯性左右摇摆，找准时机按1,3跳跃到安全的地方。", 220, 0);
			triggered[stage] = true;
		}else if(stage == 10){// 碎石台
			// Stage 10 is the only hint here with flashEffect 1 and a panel timer of 30. The
			// others use flashEffect 2 and a timer of 20.
			gameCanvas.flashEffect = 1;
			gameCanvas.flashTimer = 40;
			gameCanvas.panelVisible = true;
			gameCanvas.panelState = 0;
			gameCanvas.panelStep = 0;
			gameCanvas.panelTimer = 30;
			gameCanvas.showMessage("碎石台：一旦被踩会在短时间内碎裂，所以只能短暂踏足。", 220, 0);
			triggered[stage] = true;
		}else if(stage == 17){// 危险
			gameCanvas.flashEffect = 2;
			gameCanvas.flashTimer = 40;
			gameCanvas.panelVisible = true;
			gameCanvas.panelState = 0;
			gameCanvas.panelStep = 0;
			gameCanvas.panelTimer = 20;
			gameCanvas.showMessage("危险！！下方有地刺！！", 220, 0);
			triggered[stage] = true;
		}else{
			// Every other offset starts a sequence without being marked done. advance sets
			// triggered[stage] only at the sequence's end. Until then, repeated checkZone calls
			// for the same zone just set stage and playing again and leave step as it is.
			playing = true;
		}
	}
	//处于某个场景 执行某个剧情
	public void advance() {
		// Each call performs at most one scripted action for the current stage, then increments
		// step. When a branch ends the sequence, it resets step to 0, clears playing, sets
		// triggered[stage] and returns before the increment. A stage with no branch here only
		// increments step.
		if(stage==0){
			// Stage 0 is a timed cut scene. The walk started at step 0 lasts until step 9. The
			// object at gameCanvas.objectCount then acts at steps 10 and 12 and is removed at step
			// 20.
			if(step == 0){// start walking
				gameCanvas.player.setState(1);
				gameCanvas.player.setVelocity(10, 0);
			}
			else if(step == 9){
				gameCanvas.player.setState(6);
				gameCanvas.player.setVelocity(0, 0);
			}
			else if(step == 10){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(7);
			}
			else if(step == 12){
				gameCanvas.player.setState(0);
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(8);
			}
			else if(step == 20){
				// Removing at objectCount shifts the following enemy into that slot, and that enemy
				// becomes the new focus. With removals at steps 20, 40 and 225, at least three
				// enemies must sit at objectCount and after it when this sequence starts.
				gameCanvas.objects.removeElementAt(gameCanvas.objectCount);
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				// cameraOffsetY is 0 while the focus is an enemy and 48 when the focus returns to
				// the player. Every focus switch in this class uses this pairing.
				gameCanvas.cameraOffsetY = 0;
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(3);
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setVelocity(-10, 0);
			}
			else if(step == 28){
				gameCanvas.player.setState(22);
			}
			else if(step == 32){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(7);
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setVelocity(0, 0);
			}
			else if(step == 35){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(8);
				gameCanvas.player.setState(0);
			}
			else if(step == 40){
				// This second removal shifts the next enemy into objectCount. That enemy is the
				// focus for the dialogue from step 60 and is removed at step 225.
				gameCanvas.objects.removeElementAt(gameCanvas.objectCount);
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 60){
				// Dialogue lines open at steps 60, 130 and 190. Camera switches sit at 100 and
				// 160, and the key check below can cut each wait short.
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("塞克斯：回去!这里不属于你小矮子，击败魔王的功劳是我的，我一个人就可以", 220, 0);
			}
			else if(step == 100){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 130){
				gameCanvas.showMessage("罗杰：塞克斯冷静一点，魔王正在窥探你的心灵。", 220, 0);
			}
			else if(step == 160){
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 190){
				gameCanvas.showMessage("塞克斯：少废话，如果你跟过来我就杀了你", 220, 0);
			}
			else if(step == 220){
				// The last line's wait ends here: the panel gets state 2, and the speaking enemy
				// gets state 2 one step before it is removed.
				gameCanvas.panelState=2;
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(2);
			}
			else if(step == 225){
				// Third removal at objectCount. The player takes the focus back with offset 48,
				// since no enemy is followed after this.
				gameCanvas.objects.removeElementAt(gameCanvas.objectCount);
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 255){
				// Step 255 ends stage 0, thirty calls after the last removal.
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
			// 按键跳过当前对话的等待
			if(gameCanvas.keyCode == GameCanvas.KEY_FIRE || 
					gameCanvas.keyCode == GameCanvas.KEY_NUM5){
				// Fire or 5 during a wait jumps to the step just before the next action, and the
				// step++ at the end lands on it. Example: a press at step 75 sets step to 99, the
				// increment makes it 100, and the next call runs the step-100 camera switch. The
				// ranges are open, so a press exactly on 60, 100 or 130 changes nothing.
				if(step>60 && step< 100){
					step = 99;
				}
				else if(step>130 && step< 160){
					step = 159;
				}
				else if(step>190 && step< 220){
					step = 219;
				}
			}
		}	
		else if(stage==2){
			if(step == 0){// 未站立时先进入下落状态，否则直接进入第5步
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					// resetCounter is zeroed whenever the player is put in state 23 here. The same
					// opening block repeats for stages 3, 5, 7, 9, 11, 18, 21, 22, 25, 26, 27 and
					// 28.
					gameCanvas.resetCounter=0;
				}else{
					// The next test is a separate if, not an else, so the step-5 action runs in
					// this same call. A player in any other state sits through steps 0 to 4 and
					// reaches step 5 on the sixth call.
					step=5;
				}
			}
			if(step == 5){// start walking
				gameCanvas.player.setState(1);
				gameCanvas.player.setVelocity(10, 0);
			}
			else if(step == 8){
				// The walk from step 5 stops at step 8, three calls later. The player then stands
				// while the sneak-attack hint shows. The -1 flashTimer set below stays until the
				// key branch writes 0.
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("如果有敌人在专心的看风景，没有察觉到你的出现，你可以在背后偷袭他。", 220, 0);
			}
			else if(step >8 && gameCanvas.keyCode == GameCanvas.KEY_NUM7){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(6);
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				return;
			}
		}
		else if(stage==3){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			// Stage 3 has no walk: the player stops and the hint shows as soon as step 5 is
			// reached.
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.flashEffect = 2;
				gameCanvas.flashTimer = -1;
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("当墙壁上有战争残留下来的木板，可以尝试滑行下落，以减少直接跳下对主角的伤害", 220, 0);
			}
			else if(gameCanvas.keyCode == GameCanvas.KEY_NUM3){
				gameCanvas.player.setState(26);
				gameCanvas.player.setVelocity(10, -15);
				gameCanvas.flashTimer = 0;
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				return;
			}
		}else if(stage==4){
			// Stage 4 has no fall check, because checkZone starts it only with the player in state
			// 18.
			if(step == 0){
				gameCanvas.resetCounter=0;
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("当滑落下方有敌人时，根据提示按键可偷袭敌人", 220, 0);
			}
			else if(gameCanvas.keyCode == GameCanvas.KEY_NUM7){
				gameCanvas.flashTimer = 0;
				// stateTimer is assigned after setState(17), so 15 is the value it holds when this
				// call returns.
				gameCanvas.player.setState(17);
				gameCanvas.player.stateTimer = 15;
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				return;
			}
		}else if(stage==5){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.flashEffect = 4;
				gameCanvas.flashTimer = -1;
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("跳板：玩家可通过它弹射到远处或高处。", 220, 0);
			}
			else if(gameCanvas.keyCode == GameCanvas.KEY_NUM5 || 
					gameCanvas.keyCode == GameCanvas.KEY_FIRE){
				gameCanvas.flashTimer = 0;
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				return;
			}
		}else if(stage==7){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			// Here the actions start at step 8, so a standing player who was jumped to step 5
			// still waits three calls. At step 18 the Enemy at fixed index 6 gets state 10, so
			// that slot of objects must hold an Enemy when this stage runs.
			if(step == 8){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("古代机关门，可通过压住机关开启。", 220, 0);
			}
			else if(step == 18){
				((Enemy)gameCanvas.objects.elementAt(6)).setState(10);
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				gameCanvas.showMessage("主角可以使用锁链把远处的敌人拉过来，压住机关。", 220, 0);
				gameCanvas.flashEffect = 5;
				gameCanvas.flashTimer = -1;
			}
			else if(step >18 && gameCanvas.keyCode == GameCanvas.KEY_NUM9){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(24);
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				return;
			}
		}else if(stage==22){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			// The Enemy at fixed index 2 is set to state 10 at steps 5 and 10, so that slot must
			// hold an Enemy when this stage runs.
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				((Enemy)gameCanvas.objects.elementAt(2)).setState(10);
			}
			else if(step == 10){
				((Enemy)gameCanvas.objects.elementAt(2)).setState(10);
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				gameCanvas.flashEffect = 5;
				gameCanvas.flashTimer = -1;
			}
			else if(step >10 && gameCanvas.keyCode == GameCanvas.KEY_NUM9){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(24);
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==26){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			// The Enemy at fixed index 8 is set to state 10 at steps 5 and 10, so that slot must
			// hold an Enemy when this stage runs.
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(0);
				((Enemy)gameCanvas.objects.elementAt(8)).setState(10);
			}
			else if(step == 10){
				((Enemy)gameCanvas.objects.elementAt(8)).setState(10);
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(0);
				gameCanvas.flashEffect = 5;
				gameCanvas.flashTimer = -1;
			}
			else if(step >10 && gameCanvas.keyCode == GameCanvas.KEY_NUM9){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(24);
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==8){
			// Stage 8 ends on the first advance call. Only the zone flag changes, with no player,
			// camera or panel update.
			step = 0;
			playing = false;
			triggered[stage] = true;
			return;
		}else if(stage==9){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			if(step==5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("按0键：释放地震术来击晕敌人（眩晕时无法招架）。", 220, 0);
				gameCanvas.flashEffect = 8;
				gameCanvas.flashTimer = -1;
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(3);
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setVelocity(-10, 0);
			}else if(step==15){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(0);
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setVelocity(0, 0);
			}
			else if(step > 15 && gameCanvas.keyCode == GameCanvas.KEY_NUM0){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(22);
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				gameCanvas.player.attackLessonPending = true;
				return;
			}
		}else if(stage==15){
			if(step == 0){
				// Stage 15 skips the fall check: on the first call the player is stopped and
				// turned to facing 1.
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("按5键：可进行攻击，连点可3连击（持盾怪只在眩晕时可受到伤害）。", 220, 0);
				gameCanvas.flashEffect = 4;
				gameCanvas.flashTimer = -1;
			}
			else if(step>0&&(gameCanvas.keyCode == GameCanvas.KEY_NUM5 || 
					gameCanvas.keyCode == GameCanvas.KEY_FIRE)){
				// With the step>0 guard, the key is read from the second call on. On acceptance
				// holdDown is set before setState(3), specialLessonPending is raised, and the
				// attackTimer of the enemy at objectCount is zeroed.
				gameCanvas.flashTimer = 0;
				gameCanvas.player.holdDown = true;
				gameCanvas.player.setState(3);
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				gameCanvas.specialLessonPending = true;
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).attackTimer = 0;
				return;
			}
		}else if(stage==16){
			if(step == 0){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.player.setFacing(1);
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("按*键：释放强力攻击技能。", 220, 0);
				gameCanvas.flashEffect = 9;
				gameCanvas.flashTimer = -1;
			}
			else if(step>0&&gameCanvas.keyCode == GameCanvas.KEY_STAR){
				// Stage 16 follows the stage-15 pattern with the * key and player state 28, and
				// raises no pending flag.
				gameCanvas.flashTimer = 0;
				gameCanvas.player.holdDown = true;
				gameCanvas.player.setState(28);
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).attackTimer = 0;
				return;
			}
		}else if(stage==11){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.resetCounter=0;
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
				gameCanvas.panelVisible = true;
				gameCanvas.panelState = 0;
				gameCanvas.panelStep = 0;
				gameCanvas.showMessage("当有木头挡住了你的去路，不用着急，你的力量足够踢倒它。", 220, 0);
			}
			else if(step>5 && gameCanvas.player.state!=23 
					 && gameCanvas.keyCode == GameCanvas.KEY_NUM7){
				// The 7 key is ignored while the player is in state 23, the state set at step 0,
				// and before step 6.
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(6);
				step = 0;
				playing = false;
				triggered[stage] = true;
				gameCanvas.panelState=2;
				return;
			}
		}else if(stage==18){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.resetCounter=0;
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
			}
			else if(step>5 && gameCanvas.player.state!=23 
					 && gameCanvas.keyCode == GameCanvas.KEY_NUM7){
				// Stage 18 is stage 11 without the hint panel, and it writes no panelState on
				// exit.
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(6);
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==21 || stage==25 || stage==27 || stage==28){
			if(step == 0){
				if( gameCanvas.player.state!=1){
					gameCanvas.player.setState(23);
					gameCanvas.player.setVelocity(0, 15);
					gameCanvas.resetCounter=0;
				}else{
					step=5;
				}
			}
			if(step == 5){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.resetCounter=0;
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
			}
			else if(step>5){
				// This runs on every call after step 5 while waiting. On any map other than
				// stageNumber 12, a player turned to facing 0 is turned back to facing 1.
				if(gameCanvas.stageNumber != 12 && gameCanvas.player.facing == 0){
					gameCanvas.player.setFacing(1);
				}
				if(gameCanvas.player.state != 23 && gameCanvas.keyCode == GameCanvas.KEY_NUM7){
					gameCanvas.flashTimer = 0;
					gameCanvas.player.setState(6);
					step = 0;
					playing = false;
					triggered[stage] = true;
					return;
				}
			}
		}else if(stage==12){
			if(step == 0){
				// Stages 12 and 20 repeat stage 4 without the hint panel. Step 0 zeroes
				// resetCounter and starts the flash, then the 7 key on any later call ends the
				// sequence with state 17 and stateTimer 15.
				gameCanvas.resetCounter=0;
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
			}
			else if(gameCanvas.keyCode == GameCanvas.KEY_NUM7){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(17);
				gameCanvas.player.stateTimer = 15;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==20){
			if(step == 0){
				gameCanvas.resetCounter=0;
				gameCanvas.flashEffect = 7;
				gameCanvas.flashTimer = -1;
			}
			else if(gameCanvas.keyCode == GameCanvas.KEY_NUM7){
				gameCanvas.flashTimer = 0;
				gameCanvas.player.setState(17);
				gameCanvas.player.stateTimer = 15;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==13){
			if(step == 0){// start walking
				gameCanvas.player.setState(1);
				gameCanvas.player.setVelocity(10, 0);
			}
			else if(step == 20){
				// Stage 13 walks for 20 calls, then focuses the enemy at objectCount. Lines show
				// at 30 and 90, the camera returns to the player at 80, and the sequence ends at
				// 140. Unlike stage 0, it has no key skip.
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 30){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("塞克斯：罗杰你果然跟了过来，我现在是魔王大人的奴仆，受死吧。", 220, 0);
			}
			else if(step == 80){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 90){
				gameCanvas.showMessage("罗杰：看来非战不可了，但我必须得赢，因为这不是关系到我一个人。", 220, 0);
			}
			else if(step == 140){
				gameCanvas.panelState=2;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==14){
			if(step == 0){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(0);
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("塞克斯：你做的很好，谢谢你！只能怪我意志与信仰不够坚定。", 220, 0);
				// The loop removes by index. After removeElementAt(i), later elements shift down
				// one, so i-- makes the next pass test the element that moved into slot i.
				// Example: kinds [7, 7, 3] with both 7s in state 5 removes index 0 twice and
				// leaves [3]. Every object of kind 7 is cast to Enemy, so each must be an Enemy.
				for(int i=0; i<gameCanvas.objects.size(); i++){
					if(((Sprite)gameCanvas.objects.elementAt(i)).kind==7){
						Sprite enemy = (Enemy) gameCanvas.objects.elementAt(i);
						if(enemy.kind == 7 && 
							 (enemy.state==4 || enemy.state == 5 || enemy.state==6)){
							gameCanvas.objects.removeElementAt(i);
							i--;
						}
					}
				}
			}
			else if(step == 50){
				gameCanvas.showMessage("罗杰：对不起，塞克斯。", 220, 0);
			}
			else if(step == 80){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(8);
				gameCanvas.panelState=2;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==23){
			if(step == 0){// start walking
				gameCanvas.player.setState(1);
				gameCanvas.player.setVelocity(10, 0);
			}
			else if(step == 20){
				// Stage 23 has the same walk-and-talk frame as stage 13, plus a second exchange.
				// The focus returns to the enemy at 140, a third line shows at 150, the player
				// gets the focus at 200, and the sequence ends at 210.
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 30){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("魔王:几百年来，你是唯一一个能见到我的凡人，不过今天你休想活着回去。", 220, 0);
			}
			else if(step == 80){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 90){
				gameCanvas.showMessage("罗杰:今天我是报着视死如归的信念来消灭你的，就算死，我也要把你送回地狱。", 220, 0);
			}
			else if(step == 140){
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 150){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("魔王:哈哈，笑死人了，你真以为你能打败我，我马上把你烧成焦炭。", 220, 0);
			}
			else if(step == 200){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 210){
				gameCanvas.panelState=2;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==24){
			if(step == 0){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;

				// Same removal pattern as stage 14, here for kind-8 objects in state 1. Each
				// kind-8 object is cast to Enemy, so each must be one.
				for(int i=0; i<gameCanvas.objects.size(); i++){
					if(((Sprite)gameCanvas.objects.elementAt(i)).kind==8){
						Sprite enemy = (Enemy) gameCanvas.objects.elementAt(i);
						if(enemy.kind == 8 && 
							 (enemy.state==1)){
							gameCanvas.objects.removeElementAt(i);
							i--;
						}
					}
				}
			}
			else if(step == 20){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("魔王:有两下子，不过今天耗费了这么多力量，如果继续打下去，可能真的会输。", 220, 0);
			}
			else if(step == 70){
				gameCanvas.showMessage("魔王:我要毁灭这个世界不能就这样失败。", 220, 0);
			}
			else if(step == 100){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 120){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("罗杰:可恶，你这个恶魔，无论你跑到天涯海角我也会找到并消灭你，记住！天涯海角！", 220, 0);
			}
			else if(step == 170){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(3);
				gameCanvas.panelState=2;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==29){
			if(step == 0){// start walking
				gameCanvas.player.setState(1);
				gameCanvas.player.setVelocity(10, 0);
			}
			else if(step == 20){
				// Stage 29 repeats the stage-23 timing exactly (20, 30, 80, 90, 140, 150, 200,
				// 210) with different lines.
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 30){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("魔王:你来的太迟了，我的力量已经恢复了，没人能阻止我。", 220, 0);
			}
			else if(step == 80){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 90){
				gameCanvas.showMessage("罗杰:就算你现在非常强大，我也不会退缩，如果我死了，这个世界就将毁灭。", 220, 0);
			}
			else if(step == 140){
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;
			}
			else if(step == 150){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("魔王:来吧！让你看看我真正的实力。", 220, 0);
			}
			else if(step == 200){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 210){
				gameCanvas.panelState=2;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}else if(stage==30){
			if(step == 0){
				gameCanvas.player.setState(0);
				gameCanvas.player.setVelocity(0, 0);
				// Stage 30 uses the stage-24 frame: the player stops, the enemy is focused, kind-8
				// objects in state 1 are removed at step 0, and the sequence ends at 170.
				gameCanvas.focus = (Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount);
				gameCanvas.cameraOffsetY = 0;

				for(int i=0; i<gameCanvas.objects.size(); i++){
					if(((Sprite)gameCanvas.objects.elementAt(i)).kind==8){
						Sprite enemy = (Enemy) gameCanvas.objects.elementAt(i);
						if(enemy.kind == 8 && 
							 (enemy.state==1)){
							gameCanvas.objects.removeElementAt(i);
							i--;
						}
					}
				}
			}
			else if(step == 20){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("魔王:不可能！我竟然会失败！可恶！！！", 220, 0);
			}
			else if(step == 60){
				gameCanvas.showMessage("魔王:我一定会东山再起，那时候我会把你撕成碎片！", 220, 0);
			}
			else if(step == 100){
				gameCanvas.focus = gameCanvas.player;
				gameCanvas.cameraOffsetY = 48;
			}
			else if(step == 120){
				gameCanvas.panelVisible = true;
				gameCanvas.showMessage("罗杰:我会阻止你无论是现在还是未来，只要我活着，我就不会让你猖狂下去。", 220, 0);
			}
			else if(step == 170){
				((Enemy)gameCanvas.objects.elementAt(gameCanvas.objectCount)).setState(3);
				gameCanvas.panelState=2;
				step = 0;
				playing = false;
				triggered[stage] = true;
				return;
			}
		}
		// This is reached only when no branch ended the sequence. The stage-0 key skip and the
		// step=5 jumps rely on this increment coming after them in the same call.
		step++;
	}
}
