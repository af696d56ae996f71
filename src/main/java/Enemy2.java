public class Enemy2 extends Sprite
{

    byte group;
    byte variant;
    byte dx;
    byte dy;
    boolean hitPlayer;
    GameCanvas menu;

    public Enemy2(GameCanvas canvas)
    {
        super(canvas);
        menu = canvas;
    }

    public void update()
    {
        animate();
        if(state == 2)
        {
            if(menu.player.state == 9)
            {
                if(frame < animations[state].length / 2)
                {
                    if(facing == 0)
                        menu.player.x = bounds[2];
                    else
                        menu.player.x = bounds[0];
                    menu.player.posY = bounds[3] + (menu.player.bounds[3] - menu.player.bounds[1]) + 20;
                } else
                {
                    if(facing == 0)
                        menu.player.x = bounds[0];
                    else
                        menu.player.x = bounds[2];
                    menu.player.posY = bounds[3] + (menu.player.bounds[3] - menu.player.bounds[1]) + 20;
                }
            } else
            {
                setState(1);
            }
        } else
        if(state == 27)
        {
            if(menu.player.state == 9 && frame > 14)
            {
                menu.player.setState(23);
                menu.player.velocityY = 15;
            }
        } else
        if(state == 6)
        {
            hitPlayer = false;
            if(intersects(menu.player))
            {
                setState(7);
                hitPlayer = true;
                if(menu.stageNumber == 1)
                    menu.battleManager.checkZone(18);
                else
                if(menu.stageNumber == 9)
                    menu.battleManager.checkZone(33);
                else
                if(menu.stageNumber == 11)
                    menu.battleManager.checkZone(37);
            }
            for(int index = menu.objectCount; index < menu.objects.size(); index++)
                if(intersects((Sprite)menu.objects.elementAt(index)) && ((Sprite)menu.objects.elementAt(index)).type != 3)
                    setState(7);

            if(state == 7)
            {
                for(int index = 0; index < menu.objects.size(); index++)
                    if(((Sprite)menu.objects.elementAt(index)).kind == 4)
                    {
                        Enemy2 other = (Enemy2)menu.objects.elementAt(index);
                        if(other.group == variant && other.type == 4)
                        {
                            other.setState(8);
                            if(hitPlayer)
                            {
                                menu.focus = other;
                                menu.cameraOffsetY = 0;
                            }
                        }
                    }

            }
        } else
        if(state == 7)
        {
            if(!intersects(menu.player) && hitPlayer)
            {
                menu.focus = menu.player;
                menu.cameraOffsetY = 48;
                menu.cameraOffsetX = 48;
                for(int index = 0; index < menu.objects.size(); index++)
                {
                    if(!intersects((Sprite)menu.objects.elementAt(index)) || ((Sprite)menu.objects.elementAt(index)).type == 3)
                        continue;
                    return;
                }

                setState(6);
                for(int index = 0; index < menu.objects.size(); index++)
                    if(((Sprite)menu.objects.elementAt(index)).kind == 4)
                    {
                        Enemy2 other = (Enemy2)menu.objects.elementAt(index);
                        if(other.group == variant && other.type == 4)
                            other.setState(9);
                    }

            } else
            if(!intersects(menu.player))
            {
                for(int index = menu.objectCount; index < menu.objects.size(); index++)
                    if(((Sprite)menu.objects.elementAt(index)).kind != 4)
                        if(intersects((Enemy)menu.objects.elementAt(index)))
                            return;

                setState(6);
                for(int index = 0; index < menu.objects.size(); index++)
                    if(((Sprite)menu.objects.elementAt(index)).kind == 4)
                    {
                        Enemy2 other = (Enemy2)menu.objects.elementAt(index);
                        if(other.group == variant && other.type == 4)
                            other.setState(9);
                    }

            }
        } else
        if(state == 28 && variant > 0)
        {
            x += dx;
            posY += dy;
            if(!released && !((Sprite) (menu.player)).released)
            {
                if(!intersects(menu.player))
                {
                    ((Sprite) (menu.player)).released = true;
                    released = true;
                } else
                {
                    menu.player.x += dx;
                    menu.player.posY += dy;
                }
            }
            if(menu.stageMap.tiles[posY / 16][x / 16] == 4)
            {
                dx = (byte)-dx;
                dy = (byte)-dy;
            }
        } else
        if((state == 28 || state == 16 || state == 15) && !released)
        {
            if(!((Sprite) (menu.player)).released && !intersects(menu.player))
            {
                ((Sprite) (menu.player)).released = true;
                released = true;
            }
        } else
        if(state == 19 && !released)
        {
            if(!((Sprite) (menu.player)).released && !touches(menu.player))
            {
                ((Sprite) (menu.player)).released = true;
                released = true;
            }
        } else
        if(state == 22 && !released && !((Sprite) (menu.player)).released && !intersects(menu.player))
        {
            ((Sprite) (menu.player)).released = true;
            released = true;
        }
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
