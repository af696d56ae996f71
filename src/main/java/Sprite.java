import javax.microedition.lcdui.Graphics;

/**
 * Base of every actor: the player, the enemies and the scene objects.
 * (x, posY) is the feet; boxes are kept in world coordinates by animate().
 */
public class Sprite {
	GameCanvas canvas;
	int kind;
	int type;
	int x;
	int posY;
	int velocityX;
	int velocityY;
	int state;
	int frame;
	int facing;
	int transform;
	int hp;
	int maxHp;
	int mp;
	int maxMp;
	int stateTimer;
	int hitEffect;
	int nextState;
	short[][] animations;
	short[][] frameData;
	int[] bounds = new int[4];
	int[] attackBox = new int[4];
	boolean actionDone;
	boolean dead;
	boolean gravityEnabled;
	boolean released;
	boolean active = true;

	public Sprite(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void init(int k) {
		kind = k;
		animations = canvas.sprites[k].frameSets;
		frameData = canvas.sprites[k].frameData;
		state = 0;
		frame = 0;
		gravityEnabled = true;
	}

	public void setState(int s) {
		state = s;
		frame = 0;
		actionDone = false;
		dead = false;
		stateTimer = 0;
	}

	// facing 1 = right as drawn, 0 = left (mirrored)
	public void setFacing(int f) {
		facing = f;
		transform = f == 0 ? 2 : 0;
	}

	public void setVelocity(int vx, int vy) {
		velocityX = vx;
		velocityY = vy;
	}

	public void setPosition(int px, int py) {
		x = px;
		posY = py;
	}

	// once per frame: move and count the frames in this state
	public void tick() {
		x += velocityX;
		posY += velocityY;
		stateTimer++;
	}

	// gravity back after a release, the next frame of the action, then its boxes in world coordinates
	public void animate() {
		if (released) {
			gravityEnabled = true;
			released = false;
		}
		actionDone = false;
		frame++;
		if (frame >= animations[state].length) {
			frame = 0;
			actionDone = true;
			dead = true;
		}
		short[] d = frameData[animations[state][frame]];
		if (transform == 2) {
			bounds[0] = x - d[8];
			bounds[2] = x - d[6];
		} else {
			bounds[0] = x + d[6];
			bounds[2] = x + d[8];
		}
		bounds[1] = posY + d[7];
		bounds[3] = posY + d[9];
		if (d[10] == 0 && d[11] == 0 && d[12] == 0 && d[13] == 0) {
			attackBox[0] = 0;
			attackBox[1] = 0;
			attackBox[2] = 0;
			attackBox[3] = 0;
		} else {
			if (transform == 2) {
				attackBox[0] = x - d[12];
				attackBox[2] = x - d[10];
			} else {
				attackBox[0] = x + d[10];
				attackBox[2] = x + d[12];
			}
			attackBox[1] = posY + d[11];
			attackBox[3] = posY + d[13];
		}
	}

	public void render(Graphics g) {
		canvas.sprites[kind].drawFrame(x - GameCanvas.cameraX + canvas.shakeOffsetX,
				posY - GameCanvas.cameraY + canvas.shakeOffsetY, state, frame, transform, g);
	}

	public boolean intersects(Sprite other) {
		return intersects(bounds[0], bounds[1], bounds[2], bounds[3],
				other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3]);
	}

	// two boxes as left, top, right, bottom; touching edges count
	public boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
		return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
	}

	// overlap or within 1 px
	public boolean touches(Sprite other) {
		return intersects(bounds[0] - 1, bounds[1] - 1, bounds[2] + 1, bounds[3] + 1,
				other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3]);
	}

	public boolean attackHits(Sprite other) {
		if (attackBox[0] == 0 && attackBox[1] == 0 && attackBox[2] == 0 && attackBox[3] == 0)
			return false;
		return intersects(attackBox[0], attackBox[1], attackBox[2], attackBox[3],
				other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3]);
	}

	public void dealDamage(int power, Sprite target) {
		target.hp -= power;
		hitEffect = power;
	}
}
