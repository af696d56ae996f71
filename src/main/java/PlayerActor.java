/*
 * Drives the player character: handleKeyPress turns key codes into numbered states, velocities and
 * camera settings on the shared GameCanvas, update advances timers, frame-timed motion and
 * end-of-animation transitions each tick, and checkTileCollision and checkEnemyCollision resolve
 * contact with the tile map and with one entry of canvas.objects. Attacks 3, 4 and 5 chain into
 * each other, jumps 2 and 26 climb until the static GameCanvas.jumpDistance reaches
 * maxJumpDistance, and falls 23 and 27 end on solid tiles. Because jump progress is static,
 * setState clears it whenever state 2 or 26 is left. Health loss from hazards ends in either a
 * purchase screen or the canvas wipe flag.
 */
import java.util.Random;

public class PlayerActor extends Sprite {
   /**
    * Set by the damaging-tile branch of checkTileCollision together with invincibleTimer 16;
    * update counts the timer down once per call and clears this flag at zero, so tile damage is
    * ignored for 16 updates.
    */
   boolean invincible = false;
   int invincibleTimer = 0;
   /**
    * Set to 10 by init and passed to dealDamage for every hit landed in checkEnemyCollision.
    */
   int attackPower;
   int jumpHeight;
   /**
    * Set whenever the fire key is pressed; while it is set, update keeps cycling attack states 3,
    * 4 and 5 instead of taking nextState.
    */
   boolean holdDown = false;
   /**
    * When set, the first finished state 22 in update clears it and fires stage zone 26 once.
    */
   boolean attackLessonPending = false;

   public PlayerActor(GameCanvas canvas) {
      super(canvas);
   }

   /**
    * Handles entry index of canvas.objects in two independent parts: if the attack box is active
    * and overlaps the object, the object reacts by its kind and the player's attack state; then,
    * if the bodies touch and the object is kind 4, the player reacts by the Enemy2 type. Both
    * parts can run in the same call.
    */
   public void checkEnemyCollision(int index) {
      // An all-zero attackBox means no attack hitbox; any non-zero coordinate makes the hit test
      // run.
      if ((this.attackBox[0] != 0 || this.attackBox[1] != 0 || this.attackBox[2] != 0 || this.attackBox[3] != 0) && this.attackHits((Sprite)this.canvas.objects.elementAt(index))) {
         Object target;
         if(((Sprite)this.canvas.objects.elementAt(index)).kind == 5) {
            target = (Enemy)this.canvas.objects.elementAt(index);
            // Enemies in states 8, 15 or 7 ignore the hit entirely; nothing below runs for them.
            if (((Enemy)target).state == 8 || ((Enemy)target).state == 15 || ((Enemy)target).state == 7) {
               return;
            }

            ((Enemy)target).setFacing(this.facing);
            // The attack state picks the reaction: 22 moves the enemy into 13 unless already
            // there, 24 into 9, 17 into 11 with hp zeroed at once, and 6 only affects an enemy
            // idling in state 0.
            if (this.state == 22) {
               if (((Enemy)target).state != 13) {
                  ((Enemy)target).setState(13);
                  ((Enemy)target).behavior.phase = 1;
                  ((Enemy)target).setVelocity(0, 0);
               }
            } else if (this.state == 24) {
               ((Enemy)target).setState(9);
            } else if (this.state == 17) {
               ((Enemy)target).setState(11);
               ((Enemy)target).hp = 0;
            } else if (this.state == 6 && ((Enemy)target).state == 0) {
               ((Enemy)target).setFacing(this.facing);
               ((Enemy)target).setState(6);
            } else if (this.state != 6 && ((Enemy)target).state != 1) {
               // Since state 8 already returned above, only an enemy in 13 reaches the damage
               // branch; any other enemy except one in 11 is staggered into state 4 and reset to
               // phase 1.
               if (((Enemy)target).state != 13 && ((Enemy)target).state != 8) {
                  if (((Enemy)target).state != 11) {
                     ((Enemy)target).setState(4);
                     ((Enemy)target).setVelocity(0, 0);
                     ((Enemy)target).behavior.phase = 1;
                  }
               } else {
                  this.dealDamage(this.attackPower, (Sprite)target);
                  GameCanvas.spawnHitEffect(1, index, this.hitEffect, 0);
                  // hp is clamped to zero before state 8, which the early return above then treats
                  // as finished.
                  if (((Enemy)target).hp <= 0) {
                     ((Enemy)target).hp = 0;
                     ((Enemy)target).setState(8);
                  }
               }
            }
         } else if(((Sprite)this.canvas.objects.elementAt(index)).kind == 6) {
            target = (Enemy)this.canvas.objects.elementAt(index);
            if (((Enemy)target).state == 8 || ((Enemy)target).state == 15 || ((Enemy)target).state == 7) {
               return;
            }

            ((Enemy)target).setFacing(this.facing);
            // A new Random per call, used only for the stagger choice below.
            Random random = new Random();
            if (this.state == 22) {
               if (((Enemy)target).state != 13) {
                  ((Enemy)target).setState(13);
                  ((Enemy)target).behavior.phase = 1;
                  ((Enemy)target).setVelocity(0, 0);
               }
            } else if (this.state == 24) {
               ((Enemy)target).setState(9);
            } else if (this.state == 17) {
               ((Enemy)target).setState(11);
               ((Enemy)target).hp = 0;
            } else if (this.state == 6 && ((Enemy)target).state == 0) {
               ((Enemy)target).setFacing(this.facing);
               ((Enemy)target).setState(6);
            } else if (this.state != 6 && ((Enemy)target).state != 1) {
               if (((Enemy)target).state != 6) {
                  // nextInt can be negative, so the remainder ranges from -9 to 9; only 6 to 9
                  // choose state 4, the other fifteen remainders choose 12 unless the enemy is
                  // already in 13.
                  if (random.nextInt() % 10 > 5) {
                     ((Enemy)target).setState(4);
                  } else if (((Enemy)target).state != 13) {
                     ((Enemy)target).setState(12);
                  }
               }

               ((Enemy)target).setVelocity(0, 0);
               ((Enemy)target).behavior.phase = 1;
            }

            // Damage for this kind comes after the reaction, so an enemy just moved into 12 by the
            // roll is damaged in the same call; attack 22 never deals damage here.
            if (this.state != 22 && (((Enemy)target).state == 13 || ((Enemy)target).state == 12)) {
               this.dealDamage(this.attackPower, (Sprite)target);
               GameCanvas.spawnHitEffect(1, index, this.hitEffect, 0);
               if (((Enemy)target).hp <= 0) {
                  ((Enemy)target).hp = 0;
                  ((Enemy)target).setState(8);
               }
            }
         } else if(((Sprite)this.canvas.objects.elementAt(index)).kind == 7) {
            target = (Enemy)this.canvas.objects.elementAt(index);
            // This kind takes damage in any state except 8, 7, 4, 5 and 6; a surviving hit sets
            // state 7 with counter reset, which blocks further hits until it leaves 7.
            if (((Enemy)target).state != 8 && ((Enemy)target).state != 7 && ((Enemy)target).state != 4 && ((Enemy)target).state != 5 && ((Enemy)target).state != 6) {
               this.dealDamage(this.attackPower, (Sprite)target);
               GameCanvas.spawnHitEffect(1, index, this.hitEffect, 0);
               if (((Enemy)target).hp > 0) {
                  ((Enemy)target).setState(7);
                  ((Enemy)target).behavior.counter = 0;
               } else {
                  ((Enemy)target).hp = 0;
                  ((Enemy)target).setState(8);
                  ((Enemy)target).behavior.counter = 0;
                  // Defeating this kind also fires stage zone 25.
                  this.canvas.stageTrigger.checkZone(25);
               }
            }
         } else if(((Sprite)this.canvas.objects.elementAt(index)).kind == 8) {
            target = (Enemy)this.canvas.objects.elementAt(index);
            // Kind 8 is immune while in state 1 or 3, and on defeat goes to state 0 rather than 8.
            if (((Enemy)target).state != 1 && ((Enemy)target).state != 3) {
               this.dealDamage(this.attackPower, (Sprite)target);
               GameCanvas.spawnHitEffect(1, index, this.hitEffect, 0);
               if (((Enemy)target).hp <= 0) {
                  ((Enemy)target).hp = 0;
                  ((Enemy)target).setState(0);
                  ((Enemy)target).behavior.counter = 0;
                  // Stage 10 reports zone 35 for this defeat; every other stage reports 41.
                  if (this.canvas.stageNumber == 10) {
                     this.canvas.stageTrigger.checkZone(35);
                  } else {
                     this.canvas.stageTrigger.checkZone(41);
                  }
               }
            }
         } else if(((Sprite)this.canvas.objects.elementAt(index)).kind == 4) {
            target = (Enemy2)this.canvas.objects.elementAt(index);
            // Kind 4 objects take no damage; only attack state 6 moves one in state 17 to 18.
            if (this.state == 6 && ((Sprite)target).state == 17) {
               ((Sprite)target).setState(18);
            }
         }
      }

      // Body contact is handled only for kind 4 objects, with the Enemy2 type selecting the
      // reaction.
      if (this.touches((Sprite)this.canvas.objects.elementAt(index)) && ((Sprite)this.canvas.objects.elementAt(index)).kind == 4) {
         Enemy2 other = (Enemy2)this.canvas.objects.elementAt(index);
         if (other.type == 5) {
            // Type 5 only raises the canvas wipe flag.
            if (!this.canvas.wiping) {
               this.canvas.wiping = true;
            }
         } else if (other.type == 0 && other.state == 1) {
            // mount the object and let the camera follow it
            if (this.state != 9) {
               this.setState(9);
               this.setVelocity(0, 0);
            }

            this.x = other.x;
            // The player's reference y sits one player-height from the mount's, e.g. a box from 10
            // to 42 adds 32.
            this.posY = other.posY + (this.bounds[3] - this.bounds[1]);
            // The mount is turned to face opposite the player.
            if (this.facing == 0) {
               other.setFacing(1);
            } else {
               other.setFacing(0);
            }

            other.setState(2);
            // The camera follows the mount with a 96 offset; a jump in handleKeyPress hands it back to
            // the player at 48.
            this.canvas.focus = other;
            this.canvas.cameraOffsetY = 96;
            this.canvas.cameraOffsetX = 0;
            GameCanvas.jumpDistance = 0;
         } else if (other.type == 12 && other.state == 30) {
            // Type 12 in state 30 is mounted like type 0, but turns only when the player faces 0
            // and leaves the camera focus unchanged.
            if (this.state != 9) {
               this.setState(9);
               this.setVelocity(0, 0);
            }

            this.x = other.x;
            this.posY = other.posY + (this.bounds[3] - this.bounds[1]);
            if (this.facing == 0) {
               other.setFacing(1);
            }

            other.setState(27);
            GameCanvas.jumpDistance = 0;
         } else if (other.type == 2 && !this.intersects(this.bounds[0] - this.velocityX, this.bounds[1] - this.velocityY, this.bounds[2] - this.velocityX, this.bounds[3] - this.velocityY, other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3])) {
            if (other.state == 4) {
               other.setState(5);
            }
         } else if (other.type == 9 && !this.intersects(this.bounds[0] - this.velocityX, this.bounds[1] - this.velocityY, this.bounds[2] - this.velocityX, this.bounds[3] - this.velocityY, other.bounds[0], other.bounds[1], other.bounds[2], other.bounds[3])) {
            if (other.state == 20) {
               // Math.abs of the remainder gives 0 to 9; 0 to 3, seven of the nineteen possible
               // remainders, spawn an enemy, and stage 0 never spawns. Otherwise the object moves
               // to state 21.
               if (Math.abs((new Random()).nextInt() % 10) < 4 && this.canvas.stageNumber != 0) {
                  // spawn an enemy standing on the first solid tile below
                  Enemy spawned = new Enemy(this.canvas);
                  spawned.init(5);
                  spawned.x = other.x;
                  // Scanning starts at the object's tile row and moves down one 16-pixel row per
                  // step; the loop ends only on a tile of value 1, so that column must hold one
                  // below the object.
                  int row = other.posY / 16;

                  while(true) {
                     if (this.canvas.stageMap.tiles[row][other.x / 16] == 1) {
                        // Row 7 gives posY 111, the last pixel row above the solid tile, the same
                        // resting rule checkTileCollision uses for landings.
                        spawned.posY = row * 16 - 1;
                        spawned.setFacing(1);
                        spawned.behavior.phase = 1;
                        spawned.setState(2);
                        this.canvas.objects.addElement(spawned);
                        other.setState(26);
                        break;
                     }

                     ++row;
                  }
               } else {
                  other.setState(21);
               }
            }
         } else if (other.type == 1) {
            // Type 1 hurts on contact: state 14 with downward speed 15 and 10 hp lost, so 30
            // contacts empty a full 300 hp.
            this.setState(14);
            this.velocityY = 15;
            this.hp -= 10;
            if (this.hp <= 0) {
               this.hp = 0;
               // At zero hp a bought purchase opens the second purchase on screen 13; otherwise
               // the canvas wipe starts.
               if(PurchaseScreen.bought) {
                  PurchaseScreen.openSecondPurchase();
                  this.canvas.setScreen((byte)13);
               } else {
                  this.canvas.wiping = true;
               }
            }
         } else if (other.type != 3) {
            // Type 4 blocks sideways: the player is pushed to the nearer side with a one-pixel
            // gap, e.g. left edge 100 and width 20 give x 89, or right edge 120 gives x 131.
            if (other.type == 4) {
               if (this.x < other.x) {
                  this.x = other.bounds[0] - (this.bounds[2] - this.bounds[0]) / 2 - 1;
               } else {
                  this.x = other.bounds[2] + (this.bounds[2] - this.bounds[0]) / 2 + 1;
               }
            } else if (other.type == 6) {
               // Falling with the previous posY at or above the object's top counts as landing
               // from above; the object enters 14 once and throws the player back opposite its
               // facing.
               if (this.velocityY > 0 && this.posY - this.velocityY <= other.bounds[1] && other.state != 14) {
                  other.setState(14);
                  if (other.facing == 1) {
                     this.setFacing(0);
                     this.setVelocity(-other.dx, -other.dy);
                  } else {
                     this.setFacing(1);
                     this.setVelocity(other.dx, -other.dy);
                  }

                  this.setState(20);
                  // With keyHoldState cleared, the next landing chooses standing state 0 over
                  // walking state 1.
                  this.canvas.keyHoldState = 0;
               }
            } else if (other.type != 7 && other.type != 13) {
               if (other.type == 8 || other.type == 10) {
                  // Type 8 in state 17 cannot be stood on; other type 8 and type 10 objects are
                  // landed on from above, gravity is turned off for both, and the player rests one
                  // pixel above the object's top.
                  if ((other.type != 8 || other.state != 17) && this.velocityY > 0 && this.posY - this.velocityY <= other.bounds[1]) {
                     this.gravityEnabled = false;
                     other.gravityEnabled = false;
                     if (this.canvas.keyHoldState != 0) {
                        if (this.state != 1) {
                           this.setState(1);
                        }
                     } else {
                        this.setState(0);
                        this.setVelocity(0, 0);
                     }

                     this.posY = other.bounds[1] - 1;
                     this.velocityY = 0;
                  }

                  // If the previous right edge was left of the object, x moves back by the
                  // overlap, e.g. right edge 105 against 100 moves 5 left; the mirrored case
                  // handles approach from the right.
                  if (this.velocityX != 0) {
                     if (this.bounds[2] - this.velocityX <= other.bounds[0]) {
                        this.x -= this.bounds[2] - other.bounds[0];
                     } else if (this.bounds[0] - this.velocityX >= other.bounds[2]) {
                        this.x -= this.bounds[0] - other.bounds[2];
                     }
                  }
               }
            } else if (this.velocityY > 0 && this.posY - this.velocityY <= other.bounds[1]) {
               this.gravityEnabled = false;
               other.gravityEnabled = false;
               if (this.canvas.keyHoldState != 0) {
                  if (this.state != 1) {
                     this.setState(1);
                  }
               } else {
                  this.setState(0);
                  this.setVelocity(0, 0);
               }

               this.posY = other.bounds[1];
               this.velocityY = 0;
               if (other.type == 7) {
                  other.setState(15);
               }
            }
         }
      }

   }

   /**
    * Runs once per tick: counts down invincibility, applies frame-timed motion for the current
    * state, picks the follow-up state once the animation reports done, then calls animate.
    */
   public void update() {
      if(this.invincible) {
         --this.invincibleTimer;
         if(this.invincibleTimer <= 0) {
            this.invincible = false;
         }
      }

      if (this.state == 20) {
         // Halfway through state 20's animation the fall starts at 10, e.g. frame 4 of an 8-frame
         // set.
         if (this.frame == (this.animations[this.state]).length / 2) {
            this.velocityY = 10;
         }
      } else if (this.state == 14) {
         // State 14 starts falling at 15 a third of the way in, e.g. frame 3 of 9.
         if (this.frame == (this.animations[this.state]).length / 3) {
            this.velocityY = 15;
         }
      } else if (this.state == 2) {
         // Rising velocityY is negative, so subtracting it adds the climb: at -15 jumpDistance
         // grows by 15 per update until it reaches maxJumpDistance and the jump turns into fall
         // state 23.
         if (GameCanvas.jumpDistance < GameCanvas.maxJumpDistance) {
            GameCanvas.jumpDistance -= this.velocityY;
         } else {
            this.setState(23);
            GameCanvas.jumpDistance = 0;
            this.velocityY = 15;
         }
      } else if (this.state == 23 && GameCanvas.jumpDistance != 0) {
         // Keeps jumpDistance at zero for the whole fall.
         GameCanvas.jumpDistance = 0;
      } else if (this.state == 26) {
         // State 26, the diagonal jump from keys 1 and 3, counts distance the same way and ends in
         // fall state 27.
         if (GameCanvas.jumpDistance < GameCanvas.maxJumpDistance) {
            GameCanvas.jumpDistance -= this.velocityY;
         } else {
            this.setState(27);
            GameCanvas.jumpDistance = 0;
            this.velocityY = 15;
         }
      } else if (this.state == 27 && GameCanvas.jumpDistance != 0) {
         GameCanvas.jumpDistance = 0;
      } else if (this.state == 25) {
         // Frames 1 to 5 shift x by 15, 15, 25, 15 and 15 in the facing direction, 85 in total,
         // while posY drops 100 over frames 1 and 2 and gains it back over 4 and 5.
         if (this.frame == 1) {
            if (this.facing == 0) {
               this.x -= 15;
            } else {
               this.x += 15;
            }

            this.posY -= 50;
         } else if
           (this.frame == 2) {
            if (this.facing == 0) {
               this.x -= 15;
            } else {
               this.x += 15;
            }

            this.posY -= 50;
         } else if
           (this.frame == 3) {
            if (this.facing == 0) {
               this.x -= 25;
            } else {
               this.x += 25;
            }
         } else if
           (this.frame == 4) {
            if (this.facing == 0) {
               this.x -= 15;
            } else {
               this.x += 15;
            }

            this.posY += 50;
         }else if
           (this.frame == 5) {
            if (this.facing == 0) {
               this.x -= 15;
            } else {
               this.x += 15;
            }

            this.posY += 50;
         }
      } else if (this.state == 28 && this.frame >= 37) {
         this.setState(0);
      }

      if (this.canvas.player.actionDone) {
         // Attacks 3, 4 and 5 loop while holdDown is set; otherwise the queued nextState, 0 by
         // default, is taken and reset.
         if (this.state == 3) {
            if (this.holdDown) {
               this.setState(4);
            } else {
               this.setState(this.nextState);
               this.nextState = 0;
            }

            // Finishing attack 3 also fires stage zone 27 once when the canvas has a special
            // lesson pending.
            if (this.canvas.specialLessonPending) {
               this.canvas.stageTrigger.checkZone(27);
               this.canvas.specialLessonPending = false;
            }
         } else if (this.state == 4) {
            if (this.holdDown) {
               this.setState(5);
            } else {
               this.setState(this.nextState);
               this.nextState = 0;
            }
         } else if (this.state == 5) {
            if (this.holdDown) {
               this.setState(3);
            } else {
               this.setState(this.nextState);
               this.nextState = 0;
            }
         } else if (this.state != 20) {
            // States 15, 22, 6 and 17 return to standing when finished; 24 leads into 25, and 25,
            // 14 and 28 end in 0. Walking and jumping states are left to input and collision.
            if (this.state != 15 && this.state != 22 && this.state != 6 && this.state != 17) {
               if (this.state == 24) {
                  this.setState(25);
               } else if
                 (this.state == 25) {
                  this.setState(0);
               } else if
                 (this.state == 14) {
                  this.setState(0);
               } else if
                 (this.state == 28) {
                  this.setState(0);
               }
            } else {
               if(this.attackLessonPending && this.state == 22) {
                  this.attackLessonPending = false;
                  this.canvas.stageTrigger.checkZone(26);
               }
               this.setState(0);
            }
         }
      }

      this.animate();
   }

   /**
    * Fixed player stats: 300 hp, 100 mp and attack 10; frame sets and frame data come from the
    * sprite table entry at this.kind after super.init.
    */
   public void init(int kind) {
      super.init(kind);
      this.maxHp = 300;
      this.hp = this.maxHp;
      this.maxMp = 100;
      this.mp = this.maxMp;
      this.attackPower = 10;
      // Facing 0, the direction the left keys set, selects transform 2; facing 1 selects 0.
      this.transform = this.facing == 0 ? 2 : 0;
      this.animations = this.canvas.sprites[this.kind].frameSets;
      this.frameData = this.canvas.sprites[this.kind].frameData;
   }

   /**
    * Most actions start only from standing 0, walking 1 or riding 9, so presses during attacks,
    * jumps or hurt states are ignored.
    */
   protected void handleKeyPress(int key) {
      // Direction is recorded before the action chain below, so a left or right press sets
      // keyHoldState even when movement is blocked. Keys 52 and 54 are the ASCII digits '4' and
      // '6'.
      if (key == GameCanvas.KEY_NUM4 || key == GameCanvas.KEY_LEFT) {
         this.canvas.keyHoldState = 4;
      }

      if (key == GameCanvas.KEY_NUM6 || key == GameCanvas.KEY_RIGHT) {
         this.canvas.keyHoldState = 6;
      }

      if (key == GameCanvas.KEY_NUM2 || key == GameCanvas.KEY_UP) {
         // Resetting jumpDistance lets update count the climb from zero, adding 15 per update from
         // velocityY -15.
         if (this.state == 0 || this.state == 1 || this.state == 9) {
            this.setState(2);
            GameCanvas.jumpDistance = 0;
            this.velocityY = -15;
            this.canvas.focus = this.canvas.player;
            this.canvas.cameraOffsetY = 48;
         }
      } else if (key == GameCanvas.KEY_NUM4 || key == GameCanvas.KEY_LEFT) {
         if (this.state == 0) {
            this.setState(1);
         }

         // Horizontal speed is set only outside these busy states; riding 9 and state 20 still
         // turn the player and camera below but keep their velocity.
         if (this.state != 18 && this.state != 9 && this.state != 20 && this.state != 14 && this.state != 28 && this.state != 15 && this.state != 22 && this.state != 6 && this.state != 3 && this.state != 4 && this.state != 5 && this.state != 25 && this.state != 24) {
            this.velocityX = -10;
            this.setFacing(0);
            this.canvas.cameraOffsetX = -48;
         }

         if (this.state == 9 || this.state == 20) {
            this.setFacing(0);
            this.canvas.cameraOffsetX = -48;
         }
      } else if (key == GameCanvas.KEY_NUM6 || key == GameCanvas.KEY_RIGHT) {
         if (this.state == 0) {
            this.setState(1);
         }

         if (this.state != 18 && this.state != 9 && this.state != 20 && this.state != 14 && this.state != 28 && this.state != 15 && this.state != 22 && this.state != 6 && this.state != 3 && this.state != 4 && this.state != 5 && this.state != 25 && this.state != 24) {
            this.velocityX = 10;
            this.setFacing(1);
            this.canvas.cameraOffsetX = 48;
         }

         if (this.state == 9 || this.state == 20) {
            this.setFacing(1);
            this.canvas.cameraOffsetX = 48;
         }
      } else if (key == GameCanvas.KEY_NUM8 || key == GameCanvas.KEY_DOWN) {
         // In state 18 down acts only once vertical motion has stopped, dropping into fall 23.
         if (this.state == 18 && this.velocityY == 0) {
            this.setState(23);
            this.velocityY = 15;
         }
      } else if (key == GameCanvas.KEY_NUM5 || key == GameCanvas.KEY_FIRE) {
         // attack combo: queue the next hit while an attack is playing
         this.holdDown = true;
         // From standing or walking, fire starts attack 3 and stops the player; during an attack
         // it only queues the next step, 3 to 4 to 5 and back to 3, which update takes when the
         // animation ends.
         if (this.state == 0 || this.state == 1) {
            this.setState(3);
            this.nextState = 0;
            this.setVelocity(0, 0);
         } else if (this.state == 3) {
            this.nextState = 4;
         } else if (this.state == 4) {
            this.nextState = 5;
         } else if
           (this.state == 5) {
            this.nextState = 3;
         }
      }else if(key == GameCanvas.KEY_NUM1) {
         // Key 1 jumps up and left; posY is lifted 15 at once and the camera leads 48 to the left.
         if (this.state == 0 || this.state == 1 || this.state == 9) {
            this.setFacing(0);
            this.setState(26);
            GameCanvas.jumpDistance = 0;
            this.setVelocity(-10, -15);
            this.posY -= 15;
            this.canvas.focus = this.canvas.player;
            this.canvas.cameraOffsetY = 48;
            this.canvas.cameraOffsetX = -48;
         }
      }else if(key == GameCanvas.KEY_NUM3) {
         if (this.state == 0 || this.state == 1 || this.state == 9) {
            this.setFacing(1);
            this.setState(26);
            GameCanvas.jumpDistance = 0;
            this.setVelocity(10, -15);
            this.posY -= 15;
            this.canvas.focus = this.canvas.player;
            this.canvas.cameraOffsetY = 48;
            this.canvas.cameraOffsetX = 48;
         }
      }else if(key == GameCanvas.KEY_STAR) {
         // The star key spends 50 mp on state 28, so a full 100 mp allows two uses; below 50
         // nothing happens.
         if(this.state == 0 || this.state == 1) {
            if(this.mp >= 50) {
               this.mp -= 50;
               this.setState(28);
               this.setVelocity(0, 0);
            }
         }
      }else if(key == GameCanvas.KEY_NUM9 || key == GameCanvas.KEY_NUM7) {
      }else if(key == GameCanvas.KEY_NUM0) {
         // Key 0 starts state 22 from standing or walking.
         if (this.state == 0 || this.state == 1) {
            this.setState(22);
            this.setVelocity(0, 0);
         }
      }else if(key == GameCanvas.KEY_SOFT_LEFT) {
         // The left soft key switches the canvas to screen 5.
         this.canvas.setScreen((byte) 5);
      }

   }

   /**
    * Tests the tile the player would reach with this tick's velocity on a 16-pixel grid, e.g. x 40
    * with velocityX 10 gives column 3; tile value 1 blocks movement, 2 starts state 18 and 3
    * causes damage.
    */
   public void checkTileCollision() {
      int col = (this.x + this.velocityX) / 16;
      int row = (this.posY + this.velocityY) / 16;
      // A blocked sideways move zeroes velocityX on the ground, but during jumps and falls x is
      // stepped back by one velocity, keeping the vertical motion.
      if (this.velocityX != 0 && this.canvas.stageMap.tiles[row][col] == 1) {
         if (this.state != 2 && this.state != 23 && this.state != 26 && this.state != 27) {
            this.velocityX = 0;
         } else {
            this.x -= this.velocityX;
         }
      }

      // Tile 2 snaps x to the tile's left edge, e.g. column 5 gives 80, and starts state 18 moving
      // down at 15 facing 1.
      if (this.state != 18 && this.canvas.stageMap.tiles[row][col] == 2) {
         this.x = col * 16;
         this.velocityX = 0;
         this.velocityY = 15;
         this.setState(18);
         this.setFacing(1);
      }

      // Grounded states fall when the tile below is empty or the predicted posY is off a tile's
      // last pixel row: landings set posY to row*16-1, so 79 % 16 is 15 and the player stays,
      // while 78 gives 14 and starts a fall. With gravity off, as when standing on an object, this
      // is skipped.
      if (this.gravityEnabled && (this.state == 0 || this.state == 1 || this.state == 3 || this.state == 4 || this.state == 5 || this.state == 22) && (this.canvas.stageMap.tiles[row + 1][col] == 0 || (this.posY + this.velocityY) % 16 < 15 && this.state != 23)) {
         this.setState(23);
         this.velocityY = 15;
      }

      if (this.velocityY != 0) {
         if (this.velocityY > 0) {
            // Falling states 23, 27, 17 and 20 land on a solid tile; other states moving down stop
            // only in the cases below.
            if (this.state != 23 && this.state != 27 && this.state != 17 && this.state != 20) {
               if (this.state != 18) {
                  // State 14 lands only on a solid tile with an empty tile above it.
                  if (this.state == 14 && this.canvas.stageMap.tiles[row][(this.x + this.velocityX) / 16] == 1 && this.canvas.stageMap.tiles[row - 1][(this.x + this.velocityX) / 16] == 0) {
                     this.setState(0);
                     this.posY = row * 16 - 1;
                     this.velocityY = 0;
                  }
               } else if (this.canvas.stageMap.tiles[row][(this.x + this.velocityX) / 16] == 0) {
                  this.velocityY = 0;
               }

            } else if (this.canvas.stageMap.tiles[row][(this.x + this.velocityX) / 16] == 1) {
               // Landing keeps walking if a direction is held; otherwise the player stands, and
               // the pending horizontal step is added before velocityX is cleared.
               if (this.canvas.keyHoldState != 0) {
                  this.setState(1);
               } else {
                  this.setState(0);
                  this.x += this.velocityX;
                  this.velocityX = 0;
               }

               // posY becomes the last pixel of the row above, e.g. row 6 gives 95.
               this.posY = row * 16 - 1;
               this.velocityY = 0;
            }
         } else if (this.canvas.stageMap.tiles[(this.velocityY + this.bounds[1]) / 16][(this.x + this.velocityX) / 16] == 1) {
            if (this.state != 2 && this.state != 26) {
               this.velocityY = 15;
            } else {
               if (this.state == 2) {
                  this.setState(23);
               } else {
                  this.setState(27);
               }

               GameCanvas.jumpDistance = 0;
               this.velocityY = 15;
            }
         }

      }

      // damaging tile: lose health, then stay invincible for a short while
      if (this.state != 14 && this.canvas.stageMap.tiles[(this.posY + this.velocityY) / 16][(this.x + this.velocityX) / 16] == 3 && !invincible) {
         this.hp -= 30;
         if (this.hp > 0) {
            this.setState(15);
            this.setVelocity(0, 0);
            invincible = true;
            // Gives 16 updates of invincibility, counted down in update.
            invincibleTimer = 16;
         } else {
            this.hp = 0;
            this.setState(16);
            this.setVelocity(0, 0);
            // The wiping check keeps the purchase screen from being reopened on later updates.
            if (!this.canvas.wiping) {
               if(PurchaseScreen.bought) {
                  PurchaseScreen.openSecondPurchase();
                  this.canvas.setScreen((byte)13);
               } else {
                  this.canvas.wiping = true;
               }
            }
         }
      }

   }

   /**
    * Reads the old state before replacing it, so jumpDistance is cleared whenever state 2 or 26 is
    * left, even when set again to the same state.
    */
   public void setState(int state) {
      if (this.state == 2 || this.state == 26) {
         GameCanvas.jumpDistance = 0;
      }

      super.setState(state);
   }
}
