/**
 * Runs the per-update state logic of a sprite that acts on the player and on other Enemy2 objects
 * held by the canvas. update() first calls animate() and then branches on the current state. Some
 * states pin the player's position to this sprite's bounds. Others watch for overlap with the
 * player or with other objects and switch linked objects (kind 4, type 4, group equal to this
 * variant) between states 8 and 9, moving the camera focus when the player caused it. State 28
 * moves the sprite and carries the player along. After that, when actionDone is set, fixed
 * follow-up transitions run.
 */
public class Enemy2 extends Sprite
{

    /**
     * Compared with another Enemy2's variant: when they match and this object's type is 4, that
     * object sets this one to state 8 or 9.
     */
    byte group;
    /**
     * Link key for the objects this one switches; in state 28 a value above zero also turns on
     * movement.
     */
    byte variant;
    /**
     * Added to x in each update in state 28; it is negated together with dy when the tile under
     * the new position has value 4.
     */
    byte dx;
    byte dy;
    /**
     * True only when the player, not another object, caused the switch to state 7; it decides
     * whether the camera moves to the linked object and back.
     */
    boolean hitPlayer;

    public Enemy2(GameCanvas canvas)
    {
        super(canvas);
    }

    public void update()
    {
        animate();
        if(state == 2)
        {
            if(canvas.player.state == 9)
            {
                // The first half of the animation puts the player at one edge of the bounds and
                // the second half at the other. posY is this sprite's bottom plus the player's
                // height plus 20, e.g. bounds[3]=100 and height 30 give 150.
                if(frame < animations[state].length / 2)
                {
                    if(facing == 0)
                        canvas.player.x = bounds[2];
                    else
                        canvas.player.x = bounds[0];
                    canvas.player.posY = bounds[3] + (canvas.player.bounds[3] - canvas.player.bounds[1]) + 20;
                } else
                {
                    if(facing == 0)
                        canvas.player.x = bounds[0];
                    else
                        canvas.player.x = bounds[2];
                    canvas.player.posY = bounds[3] + (canvas.player.bounds[3] - canvas.player.bounds[1]) + 20;
                }
            } else
            {
                // The player has left state 9, so the hold ends.
                setState(1);
            }
        } else
        if(state == 27)
        {
            // Past frame 14, a player still in state 9 is set to state 23 with velocityY 15.
            if(canvas.player.state == 9 && frame > 14)
            {
                canvas.player.setState(23);
                canvas.player.velocityY = 15;
            }
        } else
        if(state == 6)
        {
            // Cleared on each update in state 6, so it reflects only contact made in this frame.
            hitPlayer = false;
            if(intersects(canvas.player))
            {
                setState(7);
                hitPlayer = true;
                if(canvas.stageNumber == 1)
                    canvas.stageTrigger.checkZone(18);
                else
                if(canvas.stageNumber == 9)
                    canvas.stageTrigger.checkZone(33);
                else
                if(canvas.stageNumber == 11)
                    canvas.stageTrigger.checkZone(37);
            }
            // Objects from objectCount onward also trigger state 7 if they overlap and are not
            // type 3, but hitPlayer stays false, so the camera does not move.
            for(int index = canvas.objectCount; index < canvas.objects.size(); index++)
                if(intersects((Sprite)canvas.objects.elementAt(index)) && ((Sprite)canvas.objects.elementAt(index)).type != 3)
                    setState(7);

            if(state == 7)
            {
                // Each kind-4 object is cast to Enemy2; linked ones go to state 8, and after a
                // player contact the camera follows that object with no vertical offset.
                for(int index = 0; index < canvas.objects.size(); index++)
                    if(((Sprite)canvas.objects.elementAt(index)).kind == 4)
                    {
                        Enemy2 other = (Enemy2)canvas.objects.elementAt(index);
                        if(other.group == variant && other.type == 4)
                        {
                            other.setState(8);
                            if(hitPlayer)
                            {
                                canvas.focus = other;
                                canvas.cameraOffsetY = 0;
                            }
                        }
                    }

            }
        } else
        if(state == 7)
        {
            // Release starts only once the player steps off; the camera goes back to the player
            // with 48-pixel offsets on both axes.
            if(!intersects(canvas.player) && hitPlayer)
            {
                canvas.focus = canvas.player;
                canvas.cameraOffsetY = 48;
                canvas.cameraOffsetX = 48;
                // If any non-type-3 object still overlaps, it returns and stays in state 7, with
                // the camera already back on the player.
                for(int index = 0; index < canvas.objects.size(); index++)
                {
                    if(!intersects((Sprite)canvas.objects.elementAt(index)) || ((Sprite)canvas.objects.elementAt(index)).type == 3)
                        continue;
                    return;
                }

                // Reverses the switch made in state 6: this object goes back to 6 and the linked
                // objects go to state 9.
                setState(6);
                for(int index = 0; index < canvas.objects.size(); index++)
                    if(((Sprite)canvas.objects.elementAt(index)).kind == 4)
                    {
                        Enemy2 other = (Enemy2)canvas.objects.elementAt(index);
                        if(other.group == variant && other.type == 4)
                            other.setState(9);
                    }

            } else
            if(!intersects(canvas.player))
            {
                // For an object-triggered switch, it stays in state 7 while any non-kind-4 object
                // from objectCount onward overlaps; those objects are cast to Enemy.
                for(int index = canvas.objectCount; index < canvas.objects.size(); index++)
                    if(((Sprite)canvas.objects.elementAt(index)).kind != 4)
                        if(intersects((Enemy)canvas.objects.elementAt(index)))
                            return;

                setState(6);
                for(int index = 0; index < canvas.objects.size(); index++)
                    if(((Sprite)canvas.objects.elementAt(index)).kind == 4)
                    {
                        Enemy2 other = (Enemy2)canvas.objects.elementAt(index);
                        if(other.group == variant && other.type == 4)
                            other.setState(9);
                    }

            }
        } else
        if(state == 28 && variant > 0)
        {
            x += dx;
            posY += dy;
            // Moves the player by the same offset until the player no longer overlaps, then sets
            // both released flags so the carrying stops.
            if(!released && !canvas.player.released)
            {
                if(!intersects(canvas.player))
                {
                    canvas.player.released = true;
                    released = true;
                } else
                {
                    canvas.player.x += dx;
                    canvas.player.posY += dy;
                }
            }
            // Tiles are 16 pixels: x=40, posY=70 reads tiles[4][2].
            if(canvas.stageMap.tiles[posY / 16][x / 16] == 4)
            {
                dx = (byte)-dx;
                dy = (byte)-dy;
            }
        } else
        if((state == 28 || state == 16 || state == 15) && !released)
        {
            // States 28 (with variant of 0 or less), 16 and 15 only release the player, without
            // moving.
            if(!canvas.player.released && !intersects(canvas.player))
            {
                canvas.player.released = true;
                released = true;
            }
        } else
        if(state == 19 && !released)
        {
            // State 19 tests touches instead of intersects before it releases.
            if(!canvas.player.released && !touches(canvas.player))
            {
                canvas.player.released = true;
                released = true;
            }
        } else
        if(state == 22 && !released && !canvas.player.released && !intersects(canvas.player))
        {
            canvas.player.released = true;
            released = true;
        }
        // Follow-ups run when the current action ends; the else-if chain applies at most one per
        // update.
        if(actionDone)
            if(state == 5)
                setState(4);
            else
            if(state == 21)
                setState(26);
            else
            if(state == 8)
                setState(10);
            else
            if(state == 9)
                setState(11);
            else
            if(state == 14)
                setState(13);
            else
            if(state == 15)
                setState(16);
            else
            if(state == 18)
                setState(19);
            else
            if(state == 27)
                setState(29);
    }
}
