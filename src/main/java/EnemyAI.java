import java.util.Random;

/**
 * The enemy's mind, asked once a frame by Enemy.move() through think(player).
 * phase 0: unaware, 1: fighting. It only starts behaviours from the idle, guard and walk
 * states; the states Enemy, PlayerActor and StageTrigger set are left alone.
 */
public class EnemyAI {
	byte phase;
	int counter;
	int nextAction;
	Random random = new Random();
	private Enemy enemy;

	// soldiers (kinds 5 and 6)
	private static final int NOTICE_X = 100;	// sees the player in front within these
	private static final int NOTICE_Y = 40;
	private static final int CHASE_X = 200;	// follows him within this
	private static final int REACH_X = 36;	// strikes within these
	private static final int REACH_Y = 24;
	private static final int WALK_SPEED = 5;
	private static final int COOLDOWN = 20;	// frames between strikes
	// bosses (kinds 7 and 8)
	private static final int BOSS_NOTICE = 200;
	private static final int SAX_DELAY = 30;	// idle frames before he vanishes or summons
	private static final int DEMON_STRIKE_AT = 40;
	private static final int DEMON_SEND_AT = 80;
	private static final int DEMON_REACH = 80;

	public EnemyAI(byte phase, Enemy enemy) {
		this.phase = phase;
		this.enemy = enemy;
	}

	public void think(PlayerActor player) {
		enemy.attackTimer++;
		// scripted sequences move the actors themselves
		if (enemy.canvas.stageTrigger.playing)
			return;
		int dx = player.x - enemy.x;
		int dy = player.posY - enemy.posY;
		if (phase == 0) {
			if (enemy.kind == 7 || enemy.kind == 8) {
				if (Math.abs(dx) <= BOSS_NOTICE && Math.abs(dy) <= BOSS_NOTICE)
					phase = 1;
			} else if (enemy.state == 0 && Math.abs(dx) <= NOTICE_X && Math.abs(dy) <= NOTICE_Y
					&& (enemy.facing == 1 ? dx >= 0 : dx <= 0)) {
				phase = 1;
			}
			if (phase == 0)
				return;
		}
		if (enemy.kind == 7)
			sax();
		else if (enemy.kind == 8)
			demon(player, dx);
		else
			soldier(dx, dy);
	}

	private void soldier(int dx, int dy) {
		int s = enemy.state;
		if (s == 3) {
			if (!enemy.actionDone)
				return;
		} else if (s != 0 && s != 1 && s != 2) {
			return;
		}
		if (dx > 0)
			face(1);
		else if (dx < 0)
			face(0);
		int adx = Math.abs(dx);
		if (adx <= REACH_X) {
			enemy.setVelocity(0, 0);
			if (Math.abs(dy) <= REACH_Y && enemy.attackTimer >= COOLDOWN) {
				enemy.setState(3);
				enemy.attackTimer = 0;
			} else {
				// the hoplite raises his shield, the swordsman waits
				go(enemy.kind == 5 ? 1 : 0);
			}
		} else if (adx <= CHASE_X && canWalk()) {
			go(2);
			enemy.setVelocity(enemy.facing == 1 ? WALK_SPEED : -WALK_SPEED, 0);
		} else {
			enemy.setVelocity(0, 0);
			go(0);
		}
	}

	// no wall ahead and solid floor under the next step
	private boolean canWalk() {
		int col = (enemy.x + (enemy.facing == 1 ? WALK_SPEED : -WALK_SPEED)) / 16;
		int row = enemy.posY / 16;
		byte[][] tiles = enemy.canvas.stageMap.tiles;
		return tiles[row][col] != 1 && tiles[row + 1][col] == 1;
	}

	// Sax: after a pause he vanishes (2) or summons (3); Enemy.update does the rest
	private void sax() {
		if (enemy.state != 0)
			return;
		counter++;
		if (counter >= SAX_DELAY) {
			counter = 0;
			if (Math.abs(random.nextInt() % 3) == 0)
				enemy.setState(2);
			else
				enemy.setState(3);
		}
	}

	// the demon: strikes (2) when the player is close, then sends a strike (kind 8, state 1) at him
	private void demon(PlayerActor player, int dx) {
		if (enemy.state != 0)
			return;
		if (dx > 0)
			face(1);
		else if (dx < 0)
			face(0);
		counter++;
		if (counter == DEMON_STRIKE_AT && Math.abs(dx) <= DEMON_REACH) {
			enemy.setState(2);
		} else if (counter >= DEMON_SEND_AT) {
			counter = 0;
			Enemy strike = new Enemy(enemy.canvas);
			strike.init(8);
			strike.setPosition(player.x, player.posY);
			strike.setFacing(enemy.facing);
			strike.attackPower = enemy.attackPower;
			strike.setState(1);
			enemy.canvas.objects.addElement(strike);
		}
	}

	private void face(int f) {
		if (enemy.facing != f)
			enemy.setFacing(f);
	}

	private void go(int s) {
		if (enemy.state != s)
			enemy.setState(s);
	}
}
